/*
 * Reports how many bytes this app's UID moved since the previous successful reading. It reads two
 * per-UID counters by reflection and compares them with baselines kept in shared preferences. Each
 * positive reading overwrites the stored baselines, so at least two calls are needed before a
 * TrafficSample comes back. Index 0 of the counter array becomes the rx value and index 1 the tx
 * value.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;

import java.lang.reflect.Method;

public class TrafficMeter {
    private static short[] encodedChars = {6064, 6074, 6048, 6054, 9440, 9445, 9441, 9447, 3896, 3866, 3863, 3862, 3865, 3868,
            3862, 3870, 3892, 3858, 3856, 3867, 3841, 7354, 7341, 7330, 7401, 7333, 7340, 7354, 7354, 7401, 7357, 7329,
            7336, 7335, 7401, 7419, 7399, 7419, 7401, 7329, 7336, 7354, 7401, 7342, 7340, 7357, 7401, 7335, 7334, 7401,
            7357, 7355, 7336, 7343, 7343, 7328, 7338, 3507, 3516, 3510, 3488, 3517, 3515, 3510, 3580, 3516, 3511, 3494,
            3580, 3462, 3488, 3507, 3508, 3508, 3515, 3505, 3457, 3494, 3507, 3494, 3489, 7205, 7207, 7222, 7191, 7211,
            7206, 7184, 7226, 7168, 7227, 7222, 7207, 7217, 6610, 6608, 6593, 6624, 6620, 6609, 6625, 6605, 6647, 6604,
            6593, 6608, 6598, 4664, 4669, 4665, 4671, 6909, 6903, 6893, 6891};

    /**
     * Decoded once at class load from the last eight table entries, four chars each.
     */
    private static String spareKeyAlpha = decode(0x6b, 0x6f, 0x124d);
    private static String spareKeyBeta = decode(0x6f, 0x73, 0x1a99);

    public static TrafficSample measureTraffic(Context context) {
        String rxKey = decode(0x0, 0x4, 0x17d4);
        String txKey = decode(0x4, 0x8, 0x2495);
        
        try {
            TrafficSample sample = new TrafficSample();
            long[] trafficData = readUidTraffic(context);
            
            // Both counters must be positive. Otherwise nothing is stored and null is returned.
            if (trafficData[0] > 0L && trafficData[1] > 0L) {
                SharedPreferences prefs = PreferenceHelper.getPreferences(context);
                // A default of -1 marks that no baseline has been stored yet.
                long prevUpload = prefs.getLong(txKey, -1L);
                long prevDownload = prefs.getLong(rxKey, -1L);
                
                // Baselines are replaced before the delta is checked, so the next call measures
                // from this reading even when this call returns null.
                prefs.edit()
                        .putLong(txKey, trafficData[1])
                        .putLong(rxKey, trafficData[0])
                        .commit();
                
                // Example: stored 1,000 rx and 400 tx, with current readings of 1,500 and 450,
                // give a sample of 500 rx and 50 tx.
                if (prevUpload > 0L && prevDownload > 0L) {
                    trafficData[0] -= prevDownload;
                    trafficData[1] -= prevUpload;
                    
                    // A counter lower than its stored baseline gives a negative delta, and then no
                    // sample is returned.
                    if (trafficData[0] >= 0L && trafficData[1] >= 0L) {
                        sample.setRxBytes(trafficData[0]);
                        sample.setTxBytes(trafficData[1]);
                        return sample;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception from reflection, invocation or preference access is logged with a
            // fixed decoded tag and message, and the method returns null.
            AppLog.warn(decode(0x8, 0x15, 0xf75), decode(0x15, 0x39, 0x1cc9));
        }
        return null;
    }

    private static long[] readUidTraffic(Context context) throws Exception {
        // Both the class and its two method names come from decode and are looked up at runtime,
        // each method taking one int.
        Class<?> trafficStatsClass = Class.forName(decode(0x39, 0x51, 0xdd2));
        Method getUidRxBytesMethod = trafficStatsClass.getMethod(decode(0x51, 0x5e, 0x1c42), int.class);
        Method getUidTxBytesMethod = trafficStatsClass.getMethod(decode(0x5e, 0x6b, 0x19b5), int.class);
        int uid = context.getApplicationInfo().uid;
        
        // Process.INVALID_UID is -1.
        if (uid == Process.INVALID_UID)
            return null;
        
        // invoke is called with a null receiver, so both methods must be static. Their boxed Long
        // results are unboxed into the array.
        return new long[]{
            (Long) getUidRxBytesMethod.invoke(null, uid),
            (Long) getUidTxBytesMethod.invoke(null, uid)
        };
    }

    // XORs the chars between start and end with the given key.
    private static String decode(int start, int end, int key) {
        // The end index is exclusive: decode(0x0, 0x4, key) yields four chars.
        char[] result = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            result[i] = (char) (encodedChars[start + i] ^ key);
        }
        return new String(result);
    }
}
