package com.appflood.b;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.appflood.a.AdCache;

public class ImageRequest {
	public ImageCallback callback;

	public ImageRequest(String url) {
	}

	public ImageRequest(String url, AdCache cache, BitmapPool pool) {
	}

	public ImageRequest(String url, AdCache cache, BitmapPool pool, boolean isImage) {
	}

	public void start() {
	}

	public void send() {
	}

	public Bitmap getBitmap() {
		return null;
	}

	public void loadInto(ImageView view, boolean a, boolean b) {
	}

	public interface ImageCallback {
		void onSuccess(ImageRequest request);

		void onFailure(int reason);
	}
}
