/*
 * Keeps counts of shows and clicks, the last show time and the last measured duration, and stores
 * them in shared preferences obtained through PreferenceHelper. The constructor reads the stored
 * values. Callers then bracket a display with markStart and markEnd, count it with recordShow and
 * recordClick, and write everything back with save. recordShow copies the time taken by markStart,
 * so markStart must run first; otherwise lastShownTime stays 0 and neverShown keeps returning
 * true. Every preference key comes from decode, which XORs a slice of the encodedChars table with
 * a per-call key.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

public class ShowTracker {
    /**
     * Code units behind every key string in this class. Each decode call reads a fixed index range
     * of this table, so inserting or removing entries shifts every range after the change.
     */
    private static short[] encodedChars = {320, 327, 335, 330, 323, 322, 377, 340, 323, 343, 339, 323, 341, 338, 341, 262, 6563,
            6574, 6588, 6587, 6544, 6589, 6570, 6590, 6586, 6570, 6588, 6587, 6544, 6588, 6591, 6570, 6561, 6587, 6544,
            6562, 6588, 2799, 2793, 2815, 2815, 2809, 2799, 2799, 2810, 2793, 2800, 2755, 2798, 2809, 2797, 2793, 2809,
            2799, 2792, 1158, 1152, 1174, 1174, 1168, 1158, 1158, 1171, 1152, 1177, 1194, 1159, 1168, 1156, 1152, 1168,
            1158, 1153, 8195, 8196, 8204, 8201, 8192, 8193, 8250, 8215, 8192, 8212, 8208, 8192, 8214, 8209, 8214, 8261,
            165, 168, 186, 189, 150, 187, 172, 184, 188, 172, 186, 189, 150, 186, 185, 172, 167, 189, 150, 164, 186,
            8445, 8432, 8418, 8421, 8398, 8419, 8436, 8416, 8420, 8436, 8418, 8421, 8398, 8421, 8440, 8444, 8436, 5368,
            5374, 5352, 5352, 5358, 5368, 5368, 5357, 5374, 5351, 5332, 5369, 5358, 5370, 5374, 5358, 5368, 5375, 699,
            700, 692, 689, 696, 697, 642, 687, 696, 684, 680, 696, 686, 681, 686, 765, 1338, 1335, 1317, 1314, 1289,
            1316, 1331, 1319, 1315, 1331, 1317, 1314, 1289, 1317, 1318, 1331, 1336, 1314, 1289, 1339, 1317, 474, 471,
            453, 450, 489, 452, 467, 455, 451, 467, 453, 450, 489, 450, 479, 475, 467, 2807, 2808, 2787, 2786, 2789,
            2766, 2800, 2802, 2789, 2808, 2791, 2800, 2789, 2804, 2766, 2789, 2808, 2812, 2804, 6785, 6798, 6805, 6804,
            6803, 6840, 6790, 6788, 6803, 6798, 6801, 6790, 6803, 6786, 6840, 6803, 6798, 6794, 6786, 6844, 6842, 6828,
            6828, 6826, 6844, 6844, 6825, 6842, 6819, 6800, 6845, 6826, 6846, 6842, 6826, 6844, 6843, 7765, 7762, 7770,
            7775, 7766, 7767, 7788, 7745, 7766, 7746, 7750, 7766, 7744, 7751, 7744, 7699, 4003, 4014, 4028, 4027, 3984,
            4029, 4010, 4030, 4026, 4010, 4028, 4027, 3984, 4028, 4031, 4010, 4001, 4027, 3984, 4002, 4028, 920, 917,
            903, 896, 939, 902, 913, 901, 897, 913, 903, 896, 939, 896, 925, 921, 913, 6466, 6477, 6486, 6487, 6480,
            6523, 6469, 6471, 6480, 6477, 6482, 6469, 6480, 6465, 6523, 6480, 6477, 6473, 6465};
    private static String spareKeyAlpha = decode(0xed, 0xff, 0x1acf);
    private static String spareKeyBeta = decode(0xff, 0x10f, 0x1e33);
    private static String spareKeyGamma = decode(0x10f, 0x124, 0xfcf);
    private static String spareKeyDelta = decode(0x124, 0x135, 0x3f4);
    private static String spareKeyEpsilon = decode(0x135, 0x148, 0x1924);

    private Context appContext;
    public int showCount;
    public int clickCount;
    private int lastDuration;
    public long lastShownTime;
    private long startTime = 0L;
    private long firstLaunchTime = 0L;
    /**
     * One hour in milliseconds. HOUR_IN_MILLIS is 3,600,000, so the int cast keeps the value
     * exactly.
     */
    private final int intervalMillis = (int) DateUtils.HOUR_IN_MILLIS;

    public ShowTracker(Context context) {
        loadPreferences(context);
    }

    private void loadPreferences(Context context) {
        // save, saveLastShownTime and isFirstLaunch later read preferences through this
        // application context, not through the context passed in.
        appContext = context.getApplicationContext();
        SharedPreferences prefs = PreferenceHelper.getPreferences(context);
        // A missing entry reads as 0. For lastShownTime, 0 is the value that neverShown treats as
        // never shown.
        showCount = prefs.getInt(decode(0x37, 0x49, 0x4f5), 0);
        clickCount = prefs.getInt(decode(0x49, 0x59, 0x2065), 0);
        lastDuration = prefs.getInt(decode(0x59, 0x6e, 0xc9), 0);
        lastShownTime = prefs.getLong(decode(0x6e, 0x7f, 0x2091), 0L);
    }

    public int getCappedDuration() {
        // Clamps to one hour. A stored duration of 5,000,000 ms returns 3,600,000, while 90,000 ms
        // comes back unchanged.
        return lastDuration > intervalMillis ? intervalMillis : lastDuration;
    }

    public boolean neverShown() {
        return lastShownTime == 0L;
    }

    public void recordShow() {
        showCount++;
        // Takes the start time set by markStart, not the current clock. If markStart was never
        // called, this stores 0.
        lastShownTime = startTime;
    }

    public void recordClick() {
        clickCount++;
    }

    public void markStart() {
        startTime = System.currentTimeMillis();
    }

    public void markEnd() {
        // Elapsed milliseconds since markStart, narrowed to int. The span must stay under
        // Integer.MAX_VALUE ms, about 24.8 days, to keep its value.
        lastDuration = (int) (System.currentTimeMillis() - startTime);
    }

    public void save() {
        // All four values go into one edit. commit writes synchronously and blocks until the write
        // finishes.
        PreferenceHelper.getPreferences(appContext)
                .edit()
                .putInt(decode(0x7f, 0x91, 0x148b), showCount)
                .putInt(decode(0x91, 0xa1, 0x2dd), clickCount)
                .putInt(decode(0xa1, 0xb6, 0x556), lastDuration)
                .putLong(decode(0xb6, 0xc7, 0x1b6), lastShownTime)
                .commit();
    }

    /**
     * Writes the current clock time under its own key. The lastShownTime field is left untouched.
     */
    public void saveLastShownTime() {
        PreferenceHelper.getPreferences(appContext)
                .edit()
                .putLong(decode(0xc7, 0xda, 0xa91), System.currentTimeMillis())
                .commit();
    }

    public boolean isFirstLaunch() {
        // Caches the stored first-launch time. While the stored value is missing or 0, the cache
        // stays 0 and preferences are read again on every call.
        if (firstLaunchTime == 0L) {
            firstLaunchTime = PreferenceHelper.getPreferences(appContext)
                    .getLong(decode(0xda, 0xed, 0x1ae7), 0L);
        }
        return firstLaunchTime == 0L;
    }

    public long getFirstLaunchTime() {
        // On a first launch this returns the current time; otherwise it returns the cached stored
        // time.
        return isFirstLaunch() ? System.currentTimeMillis() : firstLaunchTime;
    }

    /**
     * Static reader that fills a new ShowStats straight from preferences without building a
     * tracker. Missing entries become 0.
     */
    public static ShowStats loadStats(Context context) {
        SharedPreferences prefs = PreferenceHelper.getPreferences(context);
        ShowStats stats = new ShowStats();
        stats.setClickCount(prefs.getInt(decode(0x0, 0x10, 0x126), 0));
        stats.setLastDuration(prefs.getInt(decode(0x10, 0x25, 0x19cf), 0));
        stats.setShowCount(prefs.getInt(decode(0x25, 0x37, 0xa9c), 0));
        return stats;
    }

    // XORs the chars between start and end with the given key.
    private static String decode(int start, int end, int key) {
        // The end index is exclusive: start 0x10 and end 0x25 give a 21-char string, each char
        // being a table entry XOR the key.
        char[] result = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            result[i] = (char) (encodedChars[start + i] ^ key);
        }
        return new String(result);
    }
}
