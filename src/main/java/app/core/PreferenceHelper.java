/*
 * Gives the private SharedPreferences file named by the fixed constant, asked of the Context on
 * each call; timing records are loaded from it.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceHelper {
	private static final String PREFERENCES_NAME = "app.core";

	/** The library's one SharedPreferences file. */
	public static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
}
