/*
 * Stand-in for the ad SDK's UiThread: runs work on the app's main thread.
 */
package com.appflood.d;

import android.os.Handler;
import android.os.Looper;

public class UiThread {
	/** Posts the runnable to the main looper. */
	public static void runOnUiThread(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
