/*
 * Immutable name and duration pair; its subclasses differ only in how they are built, TimingRecord
 * from values and StoredEntry from stored JSON text.
 */
package app.core;

/**
 * A named interval and its duration in milliseconds: an element of TimingRecorder.loadRecords.
 */
public class StatsEntry {
    final String name;
    final long duration;

    public StatsEntry(String name, long duration) {
        this.name = name;
        this.duration = duration;
    }

    public String getName() {
        return name;
    }

    public long getDuration() {
        return duration;
    }
}
