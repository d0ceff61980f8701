package by.talriren.sdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds notification bitmaps from a JSON layer tree: the first drawable layer is the base, and
 * each later layer is drawn over it with an optional Porter-Duff blend.
 */
public class NotificationBitmapCompositor {

	/**
	 * The scale comes from the first layer's bounds against the target size, e.g. bounds 128x128
	 * and a 64x64 target give 0.5 on both axes. Returns null when there are no layers or the first
	 * entry is not an object.
	 */
	public static Bitmap Composite(JSONArray layers, HashMap<String, Bitmap> bitmapMap, int width, int height) {
		Bitmap bmp = null;
		if (layers != null) {
			// Use the bounds of the first layer to derive the scale
			JSONObject layer = layers.optJSONObject(0);
			if (layer != null) {
				// Generate the bitmap with the layers onto it
				RectF bounds = getLayerBounds(layer, width, height, 1.0f, 1.0f);
				float scaleX = width / bounds.width();
				float scaleY = height / bounds.height(); 
				bmp = Composite(layers, bitmapMap, scaleX, scaleY);
			}
		}
		return bmp;
	}

	private static Bitmap Composite(JSONArray layers, HashMap<String, Bitmap> bitmapMap, float scaleX, float scaleY) {
		Bitmap bitmap = null;
		Canvas canvas = null;
		for (int i = 0; i < layers.length(); i++) {
			JSONObject layer = layers.optJSONObject(i);
			Bitmap layerBitmap = null;
			if (layer.has("layers")) {
				layerBitmap = Composite(layer.optJSONArray("layers"), bitmapMap, scaleX, scaleY);
			} else if (layer.has("url")) {
				layerBitmap = bitmapMap.get(layer.optString("url", null));
			} else {
				// Entries with neither nested layers nor a url are skipped, so they never become
				// the base.
				continue;
			}
			if (layerBitmap == null) {
				// An image that failed to download (or an empty group) is left out likewise.
				continue;
			}
			if (bitmap == null) {
				// The base is resized by the scale, unless it is a nested group that its own
				// Composite already scaled, and then copied to a mutable ARGB_8888 bitmap so a
				// Canvas can draw on it. With scale 0.5, a 128x128 image becomes 64x64.
				if (!layer.has("layers"))
					layerBitmap = Bitmap.createScaledBitmap(layerBitmap, (int)(layerBitmap.getWidth() * scaleX), (int)(layerBitmap.getHeight() * scaleY), true);
				bitmap = layerBitmap.copy(Bitmap.Config.ARGB_8888, true);
				canvas = new Canvas(bitmap);
			} else {
				// Bounds are in unscaled units. Without bounds, the default size is the base
				// divided back by the scale (64 / 0.5 = 128), and getLayerBounds scales it again
				// to cover the whole base.
				RectF destRect = getLayerBounds(layer, (int)(bitmap.getWidth() / scaleX), (int)(bitmap.getHeight() / scaleY), scaleX, scaleY);
				String op = layer.optString("op", null);
				Paint paint = new Paint();
				if (op != null) {
					try {
						op = op.toUpperCase();
						// Op names are uppercased to match PorterDuff.Mode constants, e.g.
						// "src_over" becomes SRC_OVER. An unknown name keeps the default paint.
						paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.valueOf(op)));
					} catch (Exception e) {
						/*do nothing*/
					}
				}
				canvas.drawBitmap(layerBitmap, null, destRect, paint);
			}
		}
		return bitmap;
	}

	/**
	 * Collects urls depth-first in layer order, with duplicates kept, so one batch fetch can serve
	 * Composite.
	 */
	public static ArrayList<String> GetImageUrls(JSONArray layers) {
		ArrayList<String> urls = new ArrayList<String>();
		if (layers == null) {
			return urls;
		}
		for (int i = 0; i < layers.length(); i++) {
			JSONObject layer = layers.optJSONObject(i);
			if (layer.has("layers")) {
				urls.addAll(GetImageUrls(layer.optJSONArray("layers")));
			} else if (layer.has("url")) {
				urls.add(layer.optString("url", null));
			}
		}
		return urls;
	}
	
	/**
	 * x, y, width and height are scaled by sx/sy. A missing field reads as 0.
	 */
	private static RectF getLayerBounds(JSONObject layer, int defaultWidth, int defaultHeight, float sx, float sy) {
		RectF destRect = new RectF();
		JSONObject bounds = layer.optJSONObject("bounds");
		if (bounds == null) {
			destRect.left = 0;
			destRect.top = 0;
			destRect.right = defaultWidth * sx;
			destRect.bottom = defaultHeight * sy;
		} else {
			destRect.left = bounds.optInt("x") * sx;
			destRect.top = bounds.optInt("y") * sy;
			destRect.right = destRect.left + bounds.optInt("width")  * sx;
			destRect.bottom = destRect.top + bounds.optInt("height") * sy;
		}
		return destRect;
	}

}
