package com.appflood.d;

import android.content.Context;

public class UiThread {
	public static Context appContext;

	public static void runOnUiThread(Runnable runnable) {
		runnable.run();
	}
}
