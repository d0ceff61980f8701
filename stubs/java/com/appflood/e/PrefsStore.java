/*
 * Stand-in for the ad SDK's PrefsStore: its config values and its plain strings, each in a
 * SharedPreferences file of the app.
 */
package com.appflood.e;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {
	public static String getConfig(Context c, String key) {
		return config(c).getString(key, null);
	}

	public static void putConfig(Context c, String key, String value) {
		config(c).edit().putString(key, value).apply();
	}

	public static String getString(Context c, String key) {
		return strings(c).getString(key, null);
	}

	public static void putString(Context c, String key, String value) {
		strings(c).edit().putString(key, value).apply();
	}

	public static void remove(Context c, String key) {
		strings(c).edit().remove(key).apply();
	}

	private static SharedPreferences config(Context c) {
		return c.getSharedPreferences("appflood_config", Context.MODE_PRIVATE);
	}

	private static SharedPreferences strings(Context c) {
		return c.getSharedPreferences("appflood_strings", Context.MODE_PRIVATE);
	}
}
