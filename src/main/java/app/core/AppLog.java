/*
 * Sends tagged messages to the Android log at info, error, debug, verbose and warn levels, and
 * every call does nothing unless the static enabled flag is true. The overloads that take an
 * exception put e.toString() first and wrap the message in text built by decode. The error and
 * warn overloads also log one extra line for each stack trace element.
 */
package app.core;

import android.util.Log;

public class AppLog {
	private static short[] encoded = {8517, 8543, 8543, 8484, 5506, 490, 496, 496, 395, 2089, 7895, 7895, 7895, 7895, 7895,
			7895, 7895, 7895, 7830, 7811, 7934, 7895, 9332, 9326, 9326, 9237, 5389, 4538, 4512, 4512, 4571, 7465, 9056,
			9082, 9082, 8961, 737, 9127, 9127, 9127, 9127, 9127, 9127, 9127, 9127, 9190, 9203, 9102, 9127};
	/**
	 * Defaults to false, so every method here stays silent until some caller sets it to true.
	 */
	public static boolean enabled;

	public static void info(String tag, String msg) {
		if (enabled) Log.i(tag, msg);
	}

	public static void info(String tag, String msg, Exception e) {
		if (enabled) Log.i(tag, e.toString() + decode(0,4,8575) + msg + decode(4,5,5599));
	}

	public static void error(String tag, String msg) {
		if (enabled) Log.e(tag, msg);
	}

	public static void error(String tag, String msg, Exception e) {
		if (enabled) {
			Log.e(tag, e.toString() + decode(5,9,464) + msg + decode(9,10,2164));
			// Each frame is logged with its own Log.e call, so a deep stack trace produces that
			// many separate log lines under the same tag.
			for (StackTraceElement el : e.getStackTrace()) {
				Log.e(tag, decode(10,22,7927) + el.toString());
			}
		}
	}

	public static void debug(String tag, String msg) {
		if (enabled) Log.d(tag, msg);
	}

	public static void debug(String tag, String msg, Exception e) {
		if (enabled) Log.d(tag, e.toString() + decode(22,26,9294) + msg + decode(26,27,5456));
	}

	public static void verbose(String tag, String msg) {
		if (enabled) Log.v(tag, msg);
	}

	public static void verbose(String tag, String msg, Exception e) {
		if (enabled) Log.v(tag, e.toString() + decode(27,31,4480) + msg + decode(31,32,7540));
	}

	public static void warn(String tag, String msg) {
		if (enabled) Log.w(tag, msg);
	}

	public static void warn(String tag, String msg, Exception e) {
		if (enabled) {
			Log.w(tag, e.toString() + decode(32,36,9050) + msg + decode(36,37,700));
			for (StackTraceElement el : e.getStackTrace()) {
				Log.w(tag, decode(37,49,9095) + el.toString());
			}
		}
	}
	/**
	 * Builds a string of j - i characters from encoded[i] through encoded[j - 1], XOR-ing each
	 * entry with key and keeping the low 16 bits as a char. Passing i == j yields an empty string.
	 */
	private static String decode(int i, int j, int key) {
		int[] ai = new int[j - i];
		int k = 0;
		for (int l = i; l < j; l++)
			ai[k++] = (char)(encoded[l] ^ key);

		return new String(ai, 0, ai.length);
	}

}
