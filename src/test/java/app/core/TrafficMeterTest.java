/*
 * Sets the totals that the DeviceTrafficStats shadow reports, then reads them through
 * TrafficMeter.measureTraffic; measure bundles both steps. The baseline carries over between calls
 * within a test, so each call depends on the one before.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import stub.DeviceTrafficStats;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceTrafficStats.class)
public class TrafficMeterTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private TrafficSample measure(long received, long sent) {
        DeviceTrafficStats.receivedBytes = received;
        DeviceTrafficStats.sentBytes = sent;
        return TrafficMeter.measureTraffic(context);
    }

    @Test
    public void firstCallSeedsTheBaselineThenDeltasAreReported() {
        assertNull(measure(1000, 400));
        TrafficSample sample = measure(1500, 700);
        assertEquals(500, sample.getRxBytes());
        assertEquals(300, sample.getTxBytes());
    }

    @Test
    public void countersBelowTheBaselineGiveNull() {
        assertNull(measure(1000, 400));
        // Received bytes falling from 1000 to 200 give null, not a delta of -800.
        assertNull(measure(200, 100));
        // the lower totals are the new baseline
        assertEquals(50, measure(250, 150).getRxBytes());
    }
}
