/*
 * Measures named spans of wall-clock time and appends the finished ones to a single delimited
 * string in shared preferences. startTiming stores a start time per name. stopTiming removes that
 * entry and turns it into a TimingRecord kept in memory. saveRecords appends those records to the
 * stored string and clears the list, and loadRecords splits the stored string back into
 * StoredEntry objects. activeTimers and finishedRecords are each guarded by locking on the
 * collection itself.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimingRecorder {
    /**
     * Maps each name to its start time in ms. Starting a name that is already running overwrites
     * its earlier start.
     */
    private final Map<String, Long> activeTimers = new HashMap<>();
    /**
     * Source of every format string, separator, log tag and preference key used here, read in
     * slices by decode.
     */
    private static short[] encodedChars = {3082, 3080, 3103, 3074, 3101, 3074, 3103, 3074, 3086, 3096, 4133, 4185, 4187, 4172,
            4177, 4174, 4177, 4172, 4177, 4189, 4171, 3623, 8920, 8865, 8870, 8944, 8865, 8879, 8870, 8935, 8926, 939,
            4289, 4291, 4308, 4297, 4310, 4297, 4308, 4297, 4293, 4307, 3231, 3229, 3210, 3223, 3208, 3223, 3210, 3223,
            3227, 3213, 483, 511, 502, 498, 480, 502, 435, 496, 498, 511, 511, 435, 436, 508, 509, 451, 498, 500, 502,
            448, 487, 498, 481, 487, 443, 438, 480, 442, 436, 435, 497, 502, 501, 508, 481, 502, 435, 508, 509, 451,
            498, 500, 502, 470, 509, 503, 5558, 5524, 5529, 5528, 5527, 5522, 5528, 5520, 5562, 5532, 5534, 5525, 5519,
            3207, 3205, 3218, 3215, 3216, 3215, 3218, 3215, 3203, 3221};

    private static String spareKey = decode(0x6f, 0x79, 0xce6);
    private final ArrayList<TimingRecord> finishedRecords = new ArrayList<TimingRecord>();

    public void startTiming(String key) {
        // Null or empty names are ignored here and in stopTiming.
        if (TextUtils.isEmpty(key))
            return;
        synchronized (activeTimers) {
            activeTimers.put(key, System.currentTimeMillis());
        }
    }

    public void stopTiming(String key) {
        if (TextUtils.isEmpty(key))
            return;
        
        Long startTime;
        synchronized (activeTimers) {
            startTime = activeTimers.remove(key);
        }
        
        // No running timer under this name, including a second stop of the same name: a warning is
        // logged with the name formatted into a decoded message, and nothing is recorded.
        if (startTime == null) {
            String message = String.format(
                    decode(0x34, 0x62, 0x193), key);
            AppLog.warn(decode(0x62, 0x6f, 0x15fb), message);
        } else {
            // For example, a start at 1,000 and a stop at 1,250 record 250 ms.
            long duration = System.currentTimeMillis() - startTime;
            synchronized (finishedRecords) {
                finishedRecords.add(new TimingRecord(key, duration));
            }
        }
    }

    // Stops the timer that was started most recently.
    public void stopLatest() {
        String latestKey = null;
        // Starting from 0 lets any real timestamp win. On equal start times, the first entry met
        // wins, and HashMap iteration order is unspecified.
        long latestStartTime = 0L;
        synchronized (activeTimers) {
            for (Map.Entry<String, Long> entry : activeTimers.entrySet()) {
                if (entry.getValue() > latestStartTime) {
                    latestStartTime = entry.getValue();
                    latestKey = entry.getKey();
                }
            }
        }
        if (latestKey != null) {
            // The activeTimers lock is released before this call, so stopTiming takes it again to
            // remove the entry.
            stopTiming(latestKey);
        }
    }

    /**
     * Locks this instance, not finishedRecords, so it does not block stopTiming except inside the
     * inner block. Existing text gets a decoded separator, then each record is formatted with its
     * name and duration and followed by a one-char terminator.
     */
    public synchronized void saveRecords(Context context) {
        SharedPreferences prefs = PreferenceHelper.getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        
        if (finishedRecords.size() > 0) {
            String existing = prefs.getString(decode(0xb, 0x15, 0x1038), "");
            StringBuilder sb = new StringBuilder();
            
            if (!TextUtils.isEmpty(existing)) {
                sb.append(existing);
                sb.append(decode(0x15, 0x16, 0xe1c));
            }
            
            synchronized (finishedRecords) {
                for (TimingRecord record : finishedRecords) {
                    sb.append(String.format(decode(0x16, 0x1f, 0x2283),
                            record.name, record.duration));
                    sb.append(decode(0x1f, 0x20, 0x390));
                }
                finishedRecords.clear();
            }
            
            // Removes the terminator after the last record. The list was non-empty at the size
            // check above, so at least one char is present.
            sb.deleteCharAt(sb.length() - 1);
            // The removal and the put go through the same editor and are applied together by the
            // single commit below.
            editor.remove(decode(0x20, 0x2a, 0x10a0));
            editor.putString(decode(0x2a, 0x34, 0xcfe), sb.toString());
        }
        
        // Runs even when no records were added.
        editor.commit();
    }

    public static List<StatsEntry> loadRecords(SharedPreferences prefs) {
        String stored = prefs.getString(decode(0x0, 0xa, 0xc6b), "");
        
        // No stored data returns null rather than an empty list, so callers must check for null.
        if ("".equals(stored)) {
            return null;
        }
        
        ArrayList<StatsEntry> entries = new ArrayList<StatsEntry>();
        
        // An exception from splitting or from building an entry is printed and ends the loop.
        // Entries parsed before it are kept.
        try {
            String[] parts = stored.split(decode(0xa, 0xb, 0x101e));
            for (String part : parts) {
                if (!TextUtils.isEmpty(part)) {
                    entries.add(new StoredEntry(part));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // Also returns null when every split part was empty.
        return entries.size() > 0 ? entries : null;
    }

    // XORs the chars between start and end with the given key.
    private static String decode(int start, int end, int key) {
        char[] result = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            result[i] = (char) (encodedChars[start + i] ^ key);
        }
        return new String(result);
    }
}
