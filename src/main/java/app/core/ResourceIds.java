/*
 * Singleton that turns resource names into integer ids within the app's own package through
 * Resources.getIdentifier. Each public getter passes a decoded category string to
 * lookupIdentifier. The instance is built on the first getInstance call from the application
 * context and reused afterwards. A name that is not found logs two error lines and yields 0.
 */
package app.core;

import android.content.Context;
import android.content.res.Resources;

/**
 * Resolves application resource names to integer ids.
 */
public class ResourceIds {

	private static short[] encoded = {2458, 2444, 2463, 2441, 2463, 2460, 2450, 2459, 2531, 2542, 4688, 4701, 4677, 4691,
			4681, 4680, 7505, 7518, 7513, 7517, 4448, 4455, 4458, 4479, 4470, 8212, 8211, 8213, 8206, 8201, 8192, 9104,
			9091, 9091, 9104, 9096, 7988, 7990, 7975, 7937, 7990, 7968, 8059, 7456, 7471, 429, 9939, 9956, 9956, 9977,
			9956, 9910, 9969, 9971, 9954, 9954, 9983, 9976, 9969, 9910, 9956, 9971, 9957, 9977, 9955, 9956, 9973, 9971,
			9912, 9910, 9947, 9975, 9981, 9971, 9910, 9957, 9955, 9956, 9971, 9910, 9967, 9977, 9955, 9910, 9982, 9975,
			9952, 9971, 9910, 9973, 9977, 9958, 9983, 9971, 9970, 9910, 9975, 9978, 9978, 9910, 9956, 9971, 9957, 9977,
			9955, 9956, 9973, 9971, 9957, 9910, 9918, 9956, 9971, 9957, 9913, 9919, 9910, 9968, 9956, 9977, 9979, 9910,
			9925, 9938, 9949, 9910, 9954, 9977, 9910, 9967, 9977, 9955, 9956, 9910, 9958, 9956, 9977, 9980, 9971, 9973,
			9954, 9912, 9910, 1202, 1213, 1210, 1214, 8168, 8165, 8328, 8350, 8333, 8347, 8333, 8334, 8320, 8329, 6002,
			6015, 5991, 6001, 5995, 5994, 6294, 6289, 6300, 6281, 6272, 3399, 3392, 3398, 3421, 3418, 3411, 7108, 7127,
			7127, 7108, 7132};

	private final String typeName = decode(0,8,2558);
	private final String typeLabel = decode(8,10,2442);
	private final String typeKey = decode(10,16,4668);
	private final String typeTag = decode(16,20,7472);
	private final String typeString = decode(20,25,4371);
	private final String typeText = decode(25,31,8295);
	private final String typeWord = decode(31,36,9201);

	private final static String TAG = ResourceIds.class.getName();
	private static ResourceIds instance = null;
	private Resources resources;
	private final String packageName;

	private ResourceIds(Context context) {
		resources = context.getResources();
		packageName = context.getPackageName();
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance. Holding the
	 * application context keeps no Activity alive, and the context passed to any later call is
	 * ignored.
	 */
	public static synchronized ResourceIds getInstance(Context context) {
		if (instance == null) instance = new ResourceIds(context.getApplicationContext());
		return instance;
	}

	public int getAnimId(String name) {
		return lookupIdentifier(name, decode(143,147,1235));
	}

	public int getIdId(String name) {
		return lookupIdentifier(name, decode(147,149,8065));
	}

	public int getDrawableId(String name) {
		return lookupIdentifier(name, decode(149,157,8428));
	}

	public int getLayoutId(String name) {
		return lookupIdentifier(name, decode(157,163,5918));
	}

	public int getStyleId(String name) {
		return lookupIdentifier(name, decode(163,168,6373));
	}

	public int getStringId(String name) {
		return lookupIdentifier(name, decode(168,174,3380));
	}

	public int getArrayId(String name) {
		return lookupIdentifier(name, decode(174,179,7077));
	}

	/**
	 * getIdentifier returns 0 when nothing matches, and that 0 is passed straight back. Callers
	 * must check for 0 before using the result as a resource id.
	 */
	private int lookupIdentifier(String name, String category) {
		int id = resources.getIdentifier(name, category, packageName);
		if (id == 0) {
			AppLog.error(TAG, decode(36,43,8019) + category + decode(43,45,7439) + name + decode(45,46,388));
			AppLog.error(TAG, decode(46,143,9878));
			return 0;
		}
		return id;
	}
	/**
	 * Turns encoded[i] through encoded[j - 1] into characters by XOR with key. The ranges used by
	 * the getters and by lookupIdentifier must stay within the table.
	 */
	private static String decode(int i, int j, int key) {
		int[] ai = new int[j - i];
		int k = 0;
		for (int l = i; l < j; l++)
			ai[k++] = (char)(encoded[l] ^ key);

		return new String(ai, 0, ai.length);
	}

}
