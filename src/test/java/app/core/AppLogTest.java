/*
 * Checks AppLog's on/off switch and its five levels through ShadowLog, which records each
 * android.util.Log call. logEveryLevel makes a plain call and one with an exception at each level,
 * in the order the second test walks. AppLog.enabled is static, so @After turns it off for the
 * next test.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppLogTest {
    private static final String TAG = "AppLogTest";

    @After
    public void disable() {
        AppLog.enabled = false;
    }

    private static void logEveryLevel(Exception e) {
        AppLog.info(TAG, "i");
        AppLog.info(TAG, "i", e);
        AppLog.error(TAG, "e");
        AppLog.error(TAG, "e", e);
        AppLog.debug(TAG, "d");
        AppLog.debug(TAG, "d", e);
        AppLog.verbose(TAG, "v");
        AppLog.verbose(TAG, "v", e);
        AppLog.warn(TAG, "w");
        AppLog.warn(TAG, "w", e);
    }

    @Test
    public void nothingIsLoggedWhileDisabled() {
        AppLog.enabled = false;
        logEveryLevel(null);
        assertTrue(ShadowLog.getLogsForTag(TAG).isEmpty());
    }

    @Test
    public void everyLevelLogsAndErrorAndWarnAddTheFrames() {
        AppLog.enabled = true;
        Exception e = new IllegalStateException("boom");
        // The frame count depends on the runner's call depth, so it is read from the exception,
        // not fixed.
        int frames = e.getStackTrace().length;
        logEveryLevel(e);

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(TAG);
        int[] expected = {Log.INFO, Log.INFO, Log.ERROR, Log.ERROR, Log.DEBUG, Log.DEBUG, Log.VERBOSE, Log.VERBOSE,
                Log.WARN, Log.WARN};
        // Only error and warn with an exception log one item per stack frame after the summary, so
        // at advances by 1 + extraLines[i].
        int[] extraLines = {0, 0, 0, frames, 0, 0, 0, 0, 0, frames};
        int at = 0;
        for (int i = 0; i < expected.length; i++) {
            ShadowLog.LogItem summary = logs.get(at++);
            assertEquals(expected[i], summary.type);
            if (i % 2 == 0) {
                // Plain calls sit at even indexes and log the level letter: i=4 gives charAt(2),
                // d.
                assertEquals(Character.toString("iedvw".charAt(i / 2)), summary.msg);
            } else {
                assertTrue(summary.msg.contains(e.toString()));
            }
            for (int f = 0; f < extraLines[i]; f++) {
                ShadowLog.LogItem frame = logs.get(at++);
                assertEquals(expected[i], frame.type);
                assertTrue(frame.msg.endsWith(e.getStackTrace()[f].toString()));
            }
        }
        assertEquals(at, logs.size());
    }
}
