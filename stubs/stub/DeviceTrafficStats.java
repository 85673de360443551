/*
 * Stand-in for the device's per-app traffic counters. Robolectric's own TrafficStats shadow
 * reports them as unsupported; given in @Config(shadows = ...), this one answers every uid with the
 * totals that its caller sets, the way a device's counters grow with the app's traffic.
 */
package stub;

import android.net.TrafficStats;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(TrafficStats.class)
public class DeviceTrafficStats {
    public static long receivedBytes;
    public static long sentBytes;

    /**
     * Ignores uid, unlike Android's TrafficStats, which counts that uid's bytes only.
     */
    @Implementation
    protected static long getUidRxBytes(int uid) {
        return receivedBytes;
    }

    @Implementation
    protected static long getUidTxBytes(int uid) {
        return sentBytes;
    }
}
