package com.appflood.e;

import android.content.Context;

public class PrefsStore {
	public static String getConfig(Context c, String key) {
		return null;
	}

	public static void putConfig(Context c, String key, String value) {
	}

	public static String getString(Context c, String key) {
		return null;
	}

	public static void putString(Context c, String key, String value) {
	}

	public static boolean remove(Context c, String key) {
		return false;
	}
}
