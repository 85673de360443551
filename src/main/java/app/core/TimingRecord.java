/*
 * Built directly from a name and a duration, unlike StoredEntry, which parses stored text.
 */
package app.core;

/**
 * A finished interval waiting in TimingRecorder until saveRecords stores it.
 */
public class TimingRecord extends StatsEntry {
    public TimingRecord(String name, long duration) {
        super(name, duration);
    }
}
