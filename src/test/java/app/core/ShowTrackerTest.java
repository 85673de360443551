/*
 * Checks that ShowTracker state outlives the object: a second tracker on the same Context sees
 * what the first saved. Robolectric starts each test with empty preferences, so neverShown and
 * isFirstLaunch begin true.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShowTrackerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savedCountsAndDurationAreReadBack() throws Exception {
        ShowTracker tracker = new ShowTracker(context);
        assertTrue(tracker.neverShown());
        tracker.markStart();
        tracker.recordShow();
        tracker.recordShow();
        tracker.recordClick();
        Thread.sleep(20);
        tracker.markEnd();
        tracker.save();

        // The new tracker reads the saved values on construction, so two shows, one click and at
        // least the 20 ms slept come back, and loadStats agrees.
        ShowTracker again = new ShowTracker(context);
        assertEquals(2, again.showCount);
        assertEquals(1, again.clickCount);
        assertFalse(again.neverShown());
        assertTrue(again.getCappedDuration() >= 20);

        ShowStats stats = ShowTracker.loadStats(context);
        assertEquals(2, stats.getShowCount());
        assertEquals(1, stats.getClickCount());
        assertEquals(again.getCappedDuration(), stats.getLastDuration());
    }

    @Test
    public void durationIsCappedAtOneHour() throws Exception {
        ShowTracker tracker = new ShowTracker(context);
        // Reflection puts startTime two hours back, so markEnd measures about 7200000 ms and
        // getCappedDuration gives the 3600000 cap.
        Field startTime = ShowTracker.class.getDeclaredField("startTime");
        startTime.setAccessible(true);
        startTime.setLong(tracker, System.currentTimeMillis() - 2 * 3600000L);
        tracker.markEnd();
        assertEquals(3600000, tracker.getCappedDuration());
    }

    @Test
    public void firstLaunchUntilTheShownTimeIsSaved() {
        ShowTracker tracker = new ShowTracker(context);
        assertTrue(tracker.isFirstLaunch());
        long before = System.currentTimeMillis();
        // before and after bracket the save, so the stored first-launch time must fall between
        // them; saving the shown time is what ends isFirstLaunch.
        tracker.saveLastShownTime();
        long after = System.currentTimeMillis();

        ShowTracker next = new ShowTracker(context);
        assertFalse(next.isFirstLaunch());
        long stored = next.getFirstLaunchTime();
        assertTrue(stored >= before && stored <= after);
    }
}
