package by.talriren.sdk;

import android.content.Context;
import android.os.Environment;

import com.calderix.logger;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Key/value store that the SDK's apps on the device share: a JSON file on external storage, so
 * values outlive the app. Production and development keep separate files.
 */
public class GlobalStorage {
	private static String appId;
	private static boolean production = false;

	public static void setAppId(String appId) {
		GlobalStorage.appId = appId;
	}

	public static void setProduction(boolean production) {
		GlobalStorage.production = production;
	}

	private static File file() {
		return new File(Environment.getExternalStorageDirectory(),
				production ? ".weeby.globalstorage" : ".weeby.globalstorage.dev");
	}

	private static JSONObject load() throws IOException, JSONException {
		File file = file();
		return file.exists() ? new JSONObject(IO.toString(new FileReader(file))) : new JSONObject();
	}

	/**
	 * Returns null for a key that was never written.
	 */
	public static synchronized String readKeySync(Context context, String key) throws IOException, JSONException {
		return load().optString(key, null);
	}

	/**
	 * Writes at once; the callback, when given, gets true or the error.
	 */
	public static synchronized void writeKey(Context context, String key, String value, Callback<Boolean> callback) {
		try {
			JSONObject values = load();
			values.put(key, value);
			FileWriter writer = new FileWriter(file());
			try {
				writer.write(values.toString());
			} finally {
				writer.close();
			}
			logger.log("{weeby} global storage key written:", key, "app", appId);
			if (callback != null) callback.fire(true);
		} catch (Exception e) {
			logger.log("'GlobalStorage.writeKey'", e);
			if (callback != null) callback.fire(e);
		}
	}
}
