/*
 * Checks that TimingRecorder keeps named timers, that saveRecords appends finished intervals to
 * those already stored rather than replacing them, and that loadRecords gives them back oldest
 * first. All tests read the PreferenceHelper file, which Robolectric empties between tests, so
 * each starts with nothing stored.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TimingRecorderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceHelper.getPreferences(context);

    @Test
    public void savedIntervalsAreAppendedAndLoadedBack() throws Exception {
        TimingRecorder recorder = new TimingRecorder();
        recorder.startTiming("first");
        // Two timers run at once under different names; both span the 20 ms sleep, so both
        // durations are at least 20.
        recorder.startTiming("second");
        Thread.sleep(20);
        recorder.stopTiming("first");
        recorder.stopTiming("second");
        recorder.saveRecords(context);

        // A second recorder saves to the same store; three entries prove its save added to the
        // first two instead of overwriting them.
        TimingRecorder later = new TimingRecorder();
        later.startTiming("third");
        later.stopTiming("third");
        later.saveRecords(context);

        List<StatsEntry> entries = TimingRecorder.loadRecords(prefs);
        assertEquals(3, entries.size());
        assertEquals("first", entries.get(0).getName());
        assertEquals("second", entries.get(1).getName());
        assertEquals("third", entries.get(2).getName());
        assertTrue(entries.get(0).getDuration() >= 20);
        assertTrue(entries.get(1).getDuration() >= 20);
    }

    @Test
    public void concurrentSavesKeepEveryRecord() throws Exception {
        TimingRecorder recorder = new TimingRecorder();
        // Two threads share one recorder, each doing 1000 start, stop and save rounds under names
        // unique to the thread, so 2000 records mean no save lost another's.
        Runnable timeAndSave = () -> {
            for (int i = 0; i < 1000; i++) {
                String key = Thread.currentThread().getName() + i;
                recorder.startTiming(key);
                recorder.stopTiming(key);
                recorder.saveRecords(context);
            }
        };
        Thread other = new Thread(timeAndSave);
        other.start();
        timeAndSave.run();
        other.join();
        assertEquals(2000, TimingRecorder.loadRecords(prefs).size());
    }

    @Test
    public void stopLatestStopsTheNewestTimer() throws Exception {
        TimingRecorder recorder = new TimingRecorder();
        recorder.startTiming("older");
        Thread.sleep(5);
        recorder.startTiming("newer");
        // Only newer is stopped, and a timer still open is not saved, so one entry comes back.
        recorder.stopLatest();
        recorder.saveRecords(context);

        List<StatsEntry> entries = TimingRecorder.loadRecords(prefs);
        assertEquals(1, entries.size());
        assertEquals("newer", entries.get(0).getName());
    }

    @Test
    public void stopWithoutStartWarnsAndRecordsNothing() {
        // Before any save, loadRecords gives null, not an empty list.
        assertNull(TimingRecorder.loadRecords(prefs));
        AppLog.enabled = true;
        try {
            TimingRecorder recorder = new TimingRecorder();
            recorder.stopTiming("never-started");
            recorder.saveRecords(context);
        } finally {
            AppLog.enabled = false;
        }
        assertNull(TimingRecorder.loadRecords(prefs));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        // The warning is the last log item of any tag, and it names the timer that was never
        // started.
        ShadowLog.LogItem last = logs.get(logs.size() - 1);
        assertEquals(Log.WARN, last.type);
        assertTrue(last.msg.contains("never-started"));
    }
}
