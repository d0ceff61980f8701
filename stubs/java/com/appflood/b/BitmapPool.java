/*
 * Stand-in for the ad SDK's BitmapPool: the bitmaps loaded so far, by URL, in memory.
 */
package com.appflood.b;

import android.graphics.Bitmap;

import java.util.HashMap;

public class BitmapPool {
	private final HashMap<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();

	public synchronized Bitmap get(String url) {
		return bitmaps.get(url);
	}

	public synchronized void put(String url, Bitmap bitmap) {
		bitmaps.put(url, bitmap);
	}

	/** Drops every bitmap. */
	public synchronized void release() {
		bitmaps.clear();
	}
}
