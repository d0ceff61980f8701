/*
 * Connects the CaldeRix game engine's plugin hooks to the talriren SDK, which handles requests,
 * global storage, notifications, contacts and chat. onCreate sets the SDK up: it reads the app id
 * from manifest metadata, applies any debug server overrides, starts chat, and then feeds the
 * launch intent through onNewIntent so notification or game-result extras become queued events.
 * Most public methods take a JSON string, parse their arguments, call the SDK, and either log
 * failures or return null or a small JSON string. Launching an external game takes several steps:
 * launchExternalGame stores pauseIntent and calls pauseGL, the next onRenderPause detaches the GL
 * view and starts that intent, and onResume reattaches the view while glPaused is set.
 */
package com.calderix.plugin.plugins;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;

import by.talriren.sdk.ContactList;
import by.talriren.sdk.Device;
import by.talriren.sdk.GlobalStorage;
import by.talriren.sdk.IO;
import by.talriren.sdk.NetworkChangeReceiver;
import by.talriren.sdk.NotificationManager;
import by.talriren.sdk.Request;
import by.talriren.sdk.WeebyChat;

import com.calderix.EventQueue;
import com.calderix.CaldeRix;
import com.calderix.event.Event;
import com.calderix.logger;
import com.calderix.plugin.IPlugin;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class WeebyPlugin implements IPlugin {
	WeebyChat chat;
	Activity activity;
	ContactList contactList;
	NetworkChangeReceiver networkChangeReceiver;
	/**
	 * True from the moment onRenderPause detaches the GL view until onResume posts the reattach.
	 */
	boolean glPaused;
	boolean isInBackground;
	/**
	 * Set by launchExternalGame, then started and cleared by onRenderPause.
	 */
	Intent pauseIntent;
	/**
	 * Holds the most recently constructed plugin; get returns null until a constructor has run,
	 * and each new construction replaces it.
	 */
	private static WeebyPlugin instance = null;
	/**
	 * Raw text of the overrides file, kept even when it is not valid JSON; stays null if no file
	 * was read.
	 */
	private String overridesStr;


	/**
	 * Queued when the app is reopened with a "result" extra, carrying that string.
	 */
	public static class WeebyFinishGameEvent extends Event {
		protected String state;
		public WeebyFinishGameEvent (String state) {
			super("WeebyFinishGame");
			this.state = state;
		}
	}
	/**
	 * Queued when the app is reopened with a "cancel" extra, carrying that string.
	 */
	public static class WeebyCancelGameEvent extends Event {
		protected String state;
		public WeebyCancelGameEvent(String state) {
			super("WeebyCancelGame");
			this.state = state;
		}
	}

	public static WeebyPlugin get() {
		return instance;
	}

	public WeebyPlugin() {
		instance = this;
	}

	public void onCreateApplication(Context applicationContext) {}

	public void onCreate(Activity activity, Bundle savedInstanceState) {
		this.activity = activity;
		Request.setContext(activity);
		// Requests are queued from here on; setAuthed is what calls Request.flushQueue.
		Request.enableQueue();
		PackageManager pm = activity.getPackageManager();
		String appId = null;
		// Passed inverted to setGSDebug below, so disableLogs=true gives setGSDebug(false) and
		// then GlobalStorage.setProduction(true).
		boolean disableLogs = CaldeRix.get().getOptions().get("disableLogs", false);
		networkChangeReceiver = new NetworkChangeReceiver();
		activity.registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		try {
			// If this lookup fails, the error is logged and appId stays null, and that null is
			// still handed to Request and GlobalStorage.
			ApplicationInfo ai=pm.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle=ai.metaData;
			if (bundle != null) {
				appId = bundle.getString("WEEBY_APP_ID");
			}
		} catch (Exception e ) {
			logger.log(e);
		}
		// Needs this.activity, which was set above; without it isDebuggableBuild returns false and
		// the overrides file is never read.
		startDebugging();
		Request.setAppId(appId);
		GlobalStorage.setAppId(appId);
		NotificationManager.get().initialize(activity);
		ContactList.initialize(activity);
		setGSDebug(!disableLogs);
		chat = new WeebyChat();
		chat.init();

		// check if we got started with an intent
		Intent intent = activity.getIntent();
		// Replays the launch intent so a cold start from a notification or a returning game is
		// handled the same way as a later onNewIntent.
		if (intent != null) { onNewIntent(intent); }
	}

	public Activity getActivity() { return activity; }

	public void onStart() {
	}

	public void onStop() {}

	public void onDestroy() {}

	public void onNewIntent(Intent intent) {
		// check if we got started from a notification
		if (intent.getStringExtra(NotificationManager.ID) != null) {
			String id = intent.getStringExtra(NotificationManager.ID);
			String source = intent.getStringExtra(NotificationManager.SOURCE);
			String title = intent.getStringExtra(NotificationManager.TITLE);
			String message = intent.getStringExtra(NotificationManager.MESSAGE);
			boolean isLocal = intent.getBooleanExtra(NotificationManager.IS_LOCAL, false);
			String type = intent.getStringExtra(NotificationManager.TYPE);
			String dataStr = intent.getStringExtra(NotificationManager.DATA);
			EventQueue.pushEvent(new NotificationManager.WeebyPushNotificationEvent(id, source, title, message, isLocal, true, type, dataStr));
		}
		// check if we got started back from an external game
		else if (intent.getExtras() != null) {
			String result = intent.getExtras().getString("result");
			if (result != null) {
				logger.log("{weeby} Got finish game intent");
				EventQueue.pushEvent(new WeebyFinishGameEvent(result));
			} else {
				String cancel = intent.getExtras().getString("cancel");
				if (cancel != null) {
					logger.log("{weeby} Got cancel game intent");
					EventQueue.pushEvent(new WeebyCancelGameEvent(cancel));
				}
			}
		}
	}

	public void setInstallReferrer(String referrer) {}

	public void onActivityResult(Integer request, Integer result, Intent data) {}

	public boolean consumeOnBackPressed() { return true; }
	public void onBackPressed() {}

	/**
	 * Expects {"key": ...}; returns the stored value, or null when any exception occurs, including
	 * bad JSON.
	 */
	public String readFromGlobalStorage(String jsonData) {
		String key;
		String retStr = null;
		try {
			JSONObject jsObj = new JSONObject(jsonData);
			key = jsObj.getString("key");
			retStr = GlobalStorage.readKeySync(this.activity,key);
		} catch (Exception e) {
			logger.log("'WeebyPlugin.readFromGlobalStorage'", e);
		}
		return retStr;
	}

	/**
	 * Both "key" and "value" are required; if either is missing, the JSONException is logged and
	 * nothing is written.
	 */
	public void writeToGlobalStorage(String jsonData) {
		String key, value;
		try {
			JSONObject jsObj = new JSONObject(jsonData);
			key = jsObj.getString("key");
			value = jsObj.getString("value");
			GlobalStorage.writeKey(this.activity, key, value, null);
		} catch (JSONException e) {
			logger.log("'WeebyPlugin.writeToGlobalStorage'", e);
		} catch (NullPointerException e) {
			logger.log("'WeebyPlugin.writeToGlobalStorage'", e);
		}
	}

	/**
	 * Flushes the request queue only when "authed" is present and boolean, whatever its value;
	 * otherwise the JSONException is logged and requests stay queued.
	 */
	public void setAuthed(String jsonData) {
		try {
			JSONObject jsObj = new JSONObject(jsonData);
			jsObj.getBoolean("authed");
			Request.flushQueue();
		} catch (JSONException e) {
			logger.log("'WeebyPlugin.setAuthed'", e);
		} catch (NullPointerException e) {
			logger.log("'WeebyPlugin.setAuthed'", e);
		}
	}

	/**
	 * Missing "address" or "body" becomes an empty string; any failure, including no activity to
	 * handle the intent, is logged.
	 */
	public void openSMS(String jsonData) {
		try {
			JSONObject jsObj = new JSONObject(jsonData);
			Intent sendIntent = new Intent(Intent.ACTION_VIEW);
			sendIntent.setType("vnd.android-dir/mms-sms");
			sendIntent.putExtra("address", jsObj.optString("address", ""));
			sendIntent.putExtra("sms_body", jsObj.optString("body", ""));
			activity.startActivity(sendIntent);
		} catch (Exception e) {
			logger.log("'WeebyPlugin.openSMS'", e);
		}
	}

	public void readContactList(String jsonData) {
		ContactList.readContactList();
	}


	private void setGSDebug(boolean enabled) {
		// enabled=true turns production off, and enabled=false turns it on.
		GlobalStorage.setProduction(!enabled);
	}

	private void setDebug(boolean enabled) {
		// false leaves the server host unchanged.
		if (enabled) {
			Request.setServerHost("staging.example", 80);
		}
	}

	public void disconnectFromChatServer(String jsonData) {
		chat.disconnect();
	}

	/**
	 * "id", "key" and "host" are all required; a missing one skips connect and logs the error.
	 */
	public void connectToChatServer(String jsonData) {
		try {
			JSONObject jsObj = new JSONObject(jsonData);
			String id   = jsObj.getString("id");
			String key  = jsObj.getString("key");
			String host = jsObj.getString("host");
			logger.log("WEEBY CONNECTING TO CHAT" + id + " to host " +host);
			chat.connect(id, key, host);
		} catch (Exception e) {
			logger.log("could not connect to chat server", e);
		}
	}

	public void sendChatMessageTo(String jsonData) {
		try {
			JSONObject jsObj = new JSONObject(jsonData);
			String uuid = jsObj.getString("uuid");
			String id   = jsObj.getString("id");
			String message  = jsObj.getString("message");
			// "dataStr" is optional and is passed as null when it is absent.
			String dataStr  = jsObj.optString("dataStr", null);
			chat.sendMessage(uuid, id, message, dataStr);
		} catch (Exception e) {
			logger.log("could not send to chat server", e);
		}
	}

	public void openPackage(final String jsonData) {
		// Parsing happens inside the posted Runnable, so bad JSON is logged on the UI thread
		// instead of being thrown to the caller.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					String packageName = new JSONObject(jsonData).getString("packageName");
					PackageManager pm = activity.getPackageManager();
					Intent sendIntent = pm.getLaunchIntentForPackage(packageName);
					if (sendIntent != null) {
						activity.startActivity(sendIntent);
					} else {
						// package not installed, open Market page
						try {
							activity.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=" + packageName)));
						} catch (ActivityNotFoundException anfe) {
							activity.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
						}
					}
				} catch (Exception e) {
					logger.log("could not open package", e);
				}
			}
		});
	}

	/**
	 * Returns {"iso": ...}; org.json's put removes the key for a null value, so a null iso yields
	 * "{}".
	 */
	public String requestCountryIso(String jsonData) {
		String iso = Device.requestCountryIso(activity);
		JSONObject obj = new JSONObject();
		try {
			obj.put("iso", iso);
		} catch (JSONException e) {
			logger.log("'WeebyPlugin.requestCountryIso'", e);
		}
		return obj.toString();
	}

	/**
	 * Same shape as requestCountryIso: {"number": ...}, or "{}" when the number is null.
	 */
	public String requestPhoneNumber(String jsonData) {
		String num = Device.requestPhoneNumber(activity);
		JSONObject obj = new JSONObject();
		try {
			obj.put("number", num);
		} catch (JSONException e) {
			logger.log("'WeebyPlugin.requestPhoneNumber'", e);
		}
		return obj.toString();
	}

	public boolean isInBackground() {
		return isInBackground;
	}

	public void online(String jsonData) {
		chat.online();
	}

	public void offline(String jsonData) {
		chat.offline();
	}

	public void onRenderPause() {
		logger.log("{Weeby} onRenderPause");
		// Copies the intent to a final local and clears the field at once, so later render pauses
		// do not start the activity again; the detach and start run on the UI thread.
		if (pauseIntent != null) {
			final Intent intent = pauseIntent;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					logger.log("{Weeby} Detaching GL view from window");
					CaldeRix.get().glView.onDetachedFromWindow();
					glPaused = true;
					logger.log("{Weeby} Starting override activity");
					activity.startActivity(intent);		
				}
			});
			pauseIntent = null;
		}
	}

	public void onRenderResume() {}

	@Override
	public void onPause() {
		logger.log("{Weeby} onPause");
		isInBackground = true;
	}

	@Override
	public void onResume() {
		logger.log("{Weeby} onResume");
		isInBackground = false;
		// glPaused is cleared on the calling thread right away, while the reattach itself is
		// posted to the UI thread.
		if (glPaused) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					logger.log("{Weeby} Attaching GL view to window");
					CaldeRix.get().glView.onAttachedToWindow();
				}
			});
			glPaused = false;
		}
	}

	public void launchExternalGame(final String jsonData) {
		// The launch is deferred: the intent is only stored here, and onRenderPause starts it
		// after pauseGL.
		logger.log("LAUNCHING AN EXTERNAL GAME NOW", activity.getClass().getCanonicalName());
		try {
			JSONObject o = new JSONObject(jsonData);
			// "gameType" must be present or the launch aborts, and "state" must be a JSON object,
			// which is passed on as a string.
			o.getString("gameType");		
			String state = o.getJSONObject("state").toString();
			
			Intent intent = new Intent();
			intent.setClassName(activity.getPackageName(), "by.talriren.sdk.OverrideActivity");
			intent.putExtra("activity", activity.getClass().getCanonicalName());
			intent.putExtra("state", state);
			// REORDER_TO_FRONT brings an existing instance of the target activity forward instead
			// of creating a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			pauseIntent = intent;
			CaldeRix.get().pauseGL();
		} catch (Exception e) {
			logger.log(e);
		}
	}
	public void startDebugging() {
		// Fixed path on external storage, read only in debuggable builds.
		File devfile = new File("/sdcard/.weeby.overrides");
		JSONObject o = null;
		if (isDebuggableBuild() && devfile.exists()) {
			logger.log("found weeby overrides file");
			try {
				// overridesStr is assigned before parsing, so getOverrides returns the raw text
				// even when parsing fails.
				overridesStr = IO.toString(new FileReader(devfile));
				o = new JSONObject(overridesStr);
			}	catch (JSONException e) {
				logger.log("JSON exception reading debug overrides");
				logger.log(e);
			} catch (FileNotFoundException e) { 
			} catch (IOException e) {
				logger.log(e);
			}
		}
		if (o != null) {
			logger.log("parsed overrides file");
			// Both "apiHost" and "apiPort" are needed; if either is missing, the default host is
			// kept.
			try {
				String host = o.getString("apiHost");	
				int port = o.getInt("apiPort");
				Request.setServerHost(host, port);
			} catch (JSONException e) {
				//do nothing, options not found
			}
		}
	}

	/**
	 * The argument is ignored; returns null when no overrides file was read.
	 */
	public String getOverrides(String dummy) {
		logger.log("get overrides" + overridesStr);
		return overridesStr;
	}

	private boolean isDebuggableBuild() {
		// Returns false when called before onCreate has set the activity.
		if (activity == null) {
			return false;
		}
		ApplicationInfo ai = activity.getApplicationInfo();
		return ai != null && (ai.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}
}
