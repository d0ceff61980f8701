package by.talriren.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads a batch of images in parallel. The listener gets them once every URL has finished,
 * with failed downloads mapped to null.
 */
public class BatchedImageFetcher {

	private static int _fetchId = 0;
	private static HashMap<Integer, BatchedFetchInfo> _fetchInfoMap = new HashMap<Integer, BatchedFetchInfo>();

	private static void log(String s) {
		System.out.println("BatchedImageFetcher: " + s);
	}

	public static void Fetch(ArrayList<String> urls, BatchedImageFetcherListener listener) {
		if (urls == null || listener == null)
			return;

		int fetchId = _fetchId++;
		// The caller's list is stored, not copied, and its entries are removed as downloads
		// finish. An empty list starts no task, so onComplete never fires.
		_fetchInfoMap.put(fetchId, new BatchedFetchInfo(urls, listener));

		for (String url : urls) {
			log("fetch image -> " + url);
			fetchImage(url, fetchId);
		}
	}

	private static void fetchImage(String url, int fetchId) {

		LoadItem item = new LoadItem(url, fetchId);

		new AsyncTask<LoadItem, Integer, LoadItem>() {
			Bitmap bitmap;

			protected LoadItem doInBackground(LoadItem... items) {
				LoadItem item = items[0];

				log("Downloading an item! -> " + item.url);

				try {
					URL aURL = new URL(item.url);
					URLConnection conn = aURL.openConnection();
					conn.connect();
					InputStream is = conn.getInputStream();
					BufferedInputStream bis = new BufferedInputStream(is);
					bitmap = BitmapFactory.decodeStream(bis);
					bis.close();
					is.close();
				} catch (Exception e) {
					// A failed download leaves bitmap null. The item still completes and counts
					// toward the batch.
					log("" + e);
				}

				item.bitmap = bitmap;
				return item;
			}

			protected void onPostExecute(LoadItem item) {
				super.onPostExecute(item);
				log("Completed an item! -> " + item.url);
				completeImageFetch(item);
			}
		}.execute(item);

	}

	/**
	 * Runs from onPostExecute on the UI thread. A duplicate URL keeps one map entry but is removed
	 * once per completion.
	 */
	private static void completeImageFetch(LoadItem item) {

		BatchedFetchInfo info = _fetchInfoMap.get(item.fetchId);

		info.loadedBitmaps.put(item.url, item.bitmap);
		info.urls.remove(item.url);

		if (item.bitmap != null) {
			log("Downloading Item Complete! " + item.bitmap.getWidth() + " " + item.bitmap.getHeight());
		}

		if (info.urls.size() == 0) {
			log("done...");

			for (Map.Entry<String, Bitmap> entry : info.loadedBitmaps.entrySet()) {
				log(entry.getKey());
			}

			_fetchInfoMap.remove(item.fetchId);
			info.listener.onComplete(info.loadedBitmaps);
		}

	}

	private static class LoadItem {
		public String url;
		public Bitmap bitmap;
		public int fetchId;

		public LoadItem(String url, int fetchId) {
			this.url = url;
			this.fetchId = fetchId;
		}

	}

	private static class BatchedFetchInfo {

		public ArrayList<String> urls = new ArrayList<String>();
		public HashMap<String, Bitmap> loadedBitmaps = new HashMap<String, Bitmap>();
		public BatchedImageFetcherListener listener;

		public BatchedFetchInfo(ArrayList<String> urls, BatchedImageFetcherListener listener) {
			this.urls = urls;
			this.listener = listener;
		}
	}

	public static abstract class BatchedImageFetcherListener {
		public void onComplete(HashMap<String, Bitmap> loadedBitmaps) {}
	}
}
