package com.appflood.e;

import android.util.SparseArray;

import org.json.JSONObject;

public class CommonUtils {
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static void logError(Throwable e, String message) {
	}

	public static void logException(Throwable e, String message) {
	}

	public static void logDebug(String message) {
	}

	public static String optString(JSONObject json, String key, String def) {
		return json.optString(key, def);
	}

	public static int optInt(JSONObject json, String key, int def) {
		return json.optInt(key, def);
	}

	public static SparseArray<Integer> parseSparseArray(String s) {
		return new SparseArray<Integer>();
	}

	public static String sparseArrayToString(SparseArray<Integer> a) {
		return "";
	}
}
