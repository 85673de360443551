/*
 * Plain holder with a getter and setter per value: show count, click count and last duration,
 * which ShowTrackerTest finds equal to getCappedDuration, so it is in milliseconds and capped at
 * one hour.
 */
package app.core;

/**
 * The counts and last duration that ShowTracker.loadStats reads back.
 */
public class ShowStats {
    private int showCount;
    private int clickCount;
    private int lastDuration;

    public int getShowCount() {
        return showCount;
    }

    public void setShowCount(int showCount) {
        this.showCount = showCount;
    }

    public int getClickCount() {
        return clickCount;
    }

    public void setClickCount(int clickCount) {
        this.clickCount = clickCount;
    }

    public int getLastDuration() {
        return lastDuration;
    }

    public void setLastDuration(int lastDuration) {
        this.lastDuration = lastDuration;
    }
}
