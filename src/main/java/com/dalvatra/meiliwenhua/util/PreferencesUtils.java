/*
 * Writes one long to the default shared preferences synchronously and returns commit's success
 * flag.
 */
package com.dalvatra.meiliwenhua.util;

import android.content.Context;
import android.preference.PreferenceManager;

public class PreferencesUtils {

	public static boolean putLong(Context context, String key, long value) {
		return PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(key, value).commit();
	}
}
