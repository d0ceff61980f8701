/*
 * Stand-in for the ad SDK's AdCache: a disk cache of fetched bytes by URL, in a folder of the app's
 * cache dir named after the cache.
 */
package com.appflood.a;

import android.content.Context;

import com.appflood.e.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;

public class AdCache {
	private final File dir;

	public AdCache(String name, Context context) {
		dir = new File(context.getCacheDir(), name);
	}

	/** The bytes kept for the URL, or null. */
	public byte[] get(String url) {
		File file = fileOf(url);
		if (!file.exists()) {
			return null;
		}
		try {
			return Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			CommonUtils.logException(e, "cache read failed");
			return null;
		}
	}

	public void put(String url, byte[] data) {
		dir.mkdirs();
		try {
			Files.write(fileOf(url).toPath(), data);
		} catch (IOException e) {
			CommonUtils.logException(e, "cache write failed");
		}
	}

	private File fileOf(String url) {
		return new File(dir, UUID.nameUUIDFromBytes(url.getBytes()).toString());
	}
}
