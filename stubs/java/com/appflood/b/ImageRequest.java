/*
 * Stand-in for the ad SDK's ImageRequest: an HTTP GET of a URL, read into a Bitmap when it is an
 * image request. An image is taken from the BitmapPool, then the AdCache, before the network, and
 * kept in both when they are given. Requests run one after another on one background thread.
 */
package com.appflood.b;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.appflood.a.AdCache;
import com.appflood.d.UiThread;
import com.appflood.e.CommonUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageRequest {
	private static final ExecutorService worker = Executors.newSingleThreadExecutor();

	public ImageCallback callback;
	private final String url;
	private final AdCache cache;
	private final BitmapPool pool;
	private final boolean isImage;
	private Bitmap bitmap;

	public ImageRequest(String url) {
		this(url, null, null, true);
	}

	public ImageRequest(String url, AdCache cache, BitmapPool pool) {
		this(url, cache, pool, false);
	}

	public ImageRequest(String url, AdCache cache, BitmapPool pool, boolean isImage) {
		this.url = url;
		this.cache = cache;
		this.pool = pool;
		this.isImage = isImage;
	}

	/** Runs the request in the background, then calls the callback, if any, there. */
	public void start() {
		worker.execute(new Runnable() {
			public void run() {
				int code = fetch();
				if (callback == null) {
					return;
				}
				if (code == HttpURLConnection.HTTP_OK) {
					callback.onSuccess(ImageRequest.this);
				} else {
					callback.onFailure(code);
				}
			}
		});
	}

	/** Runs the request in the background with no callback. */
	public void send() {
		worker.execute(new Runnable() {
			public void run() {
				fetch();
			}
		});
	}

	/** The image read, or null when none was read or this is no image request. */
	public Bitmap getBitmap() {
		return bitmap;
	}

	/** Loads the image in the background, then sets it as the view's image on the UI thread. */
	public void loadInto(final ImageView view, boolean asBackground, boolean fitView) {
		worker.execute(new Runnable() {
			public void run() {
				if (fetch() != HttpURLConnection.HTTP_OK || bitmap == null) {
					return;
				}
				UiThread.runOnUiThread(new Runnable() {
					public void run() {
						view.setImageBitmap(bitmap);
					}
				});
			}
		});
	}

	/** The HTTP status, HTTP_OK for an image from the pool or cache, or -1 when no answer came. */
	private int fetch() {
		if (isImage && pool != null) {
			bitmap = pool.get(url);
			if (bitmap != null) {
				return HttpURLConnection.HTTP_OK;
			}
		}
		byte[] data = isImage && cache != null ? cache.get(url) : null;
		if (data == null) {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				try {
					int code = connection.getResponseCode();
					if (code / 100 != 2) {
						return code;
					}
					data = connection.getInputStream().readAllBytes();
				} finally {
					connection.disconnect();
				}
			} catch (IOException e) {
				CommonUtils.logException(e, "request failed: " + url);
				return -1;
			}
			if (isImage && cache != null) {
				cache.put(url, data);
			}
		}
		if (isImage) {
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bitmap != null && pool != null) {
				pool.put(url, bitmap);
			}
		}
		return HttpURLConnection.HTTP_OK;
	}

	public interface ImageCallback {
		void onSuccess(ImageRequest request);

		void onFailure(int reason);
	}
}
