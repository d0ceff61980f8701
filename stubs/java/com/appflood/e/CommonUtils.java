/*
 * Stand-in for the ad SDK's CommonUtils: JSON and text helpers, the show list as text, and logging
 * to android.util.Log.
 */
package com.appflood.e;

import android.util.Log;
import android.util.SparseArray;

import org.json.JSONObject;

public class CommonUtils {
	private static final String TAG = "AppFlood";

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static void logError(Throwable e, String message) {
		Log.e(TAG, message, e);
	}

	public static void logException(Throwable e, String message) {
		Log.w(TAG, message, e);
	}

	public static void logDebug(String message) {
		Log.d(TAG, message);
	}

	public static String optString(JSONObject json, String key, String def) {
		return json.optString(key, def);
	}

	public static int optInt(JSONObject json, String key, int def) {
		return json.optInt(key, def);
	}

	/** Reads back the text that sparseArrayToString wrote. */
	public static SparseArray<Integer> parseSparseArray(String text) {
		SparseArray<Integer> array = new SparseArray<Integer>();
		for (String entry : text.split(",")) {
			int colon = entry.indexOf(':');
			array.put(Integer.parseInt(entry.substring(0, colon)), Integer.valueOf(entry.substring(colon + 1)));
		}
		return array;
	}

	/** The entries as "key:value", separated by commas; empty for no entries. */
	public static String sparseArrayToString(SparseArray<Integer> array) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < array.size(); i++) {
			if (i > 0) {
				text.append(',');
			}
			text.append(array.keyAt(i)).append(':').append(array.valueAt(i));
		}
		return text.toString();
	}
}
