/*
 * Turns incoming push broadcasts into status-bar notifications or in-app events, and also
 * registers the device for GCM and sends targeted notifications through Request. onReceive queues
 * each broadcast's ID, and a single worker thread waits on that queue and, one entry at a time,
 * posts a fetch of all pending notifications onto the main-thread handler. Each fetched item is
 * skipped if its event_id was seen before, then pushed as an event when the app is in front, or
 * shown in the status bar, with a downloaded large icon or with images composited by
 * NotificationBitmapCompositor. The static queue, the requestSending flag, the handler and
 * eventIds are shared between the receiver, the worker thread and the request callbacks, so
 * onReceive must run before getNotifications.
 */
package by.talriren.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;

import com.google.android.gcm.GCMRegistrar;
import com.calderix.EventQueue;
import com.calderix.event.Event;
import com.calderix.logger;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationManager extends BroadcastReceiver {
	/**
	 * Shared across all instances. It is created in onReceive on the thread that delivers the
	 * broadcast, and getNotifications posts every fetch through it.
	 */
	private static NotificationManager instance;
	private static Handler handler;
	/**
	 * Every status-bar notification is posted with this same id, so each new one replaces the
	 * previous one instead of stacking.
	 */
	private static final int PUSH_GROUP_ID = 0;
	
	private android.app.NotificationManager notifyManager;
	private AsyncTask<Void, Void, Void> gcmRegisterTask;
	private Handler uiHandler;
	private static String weebyAppId = null;
	/**
	 * Event ids already handled. The set only grows, so a notification repeated in a later fetch
	 * is shown once. Items without an event_id are never recorded or skipped.
	 */
	private static HashSet<String> eventIds = new HashSet<String>();
	
	/**
	 * Extra keys put on the intent that opens the app, so the launched activity can read back the
	 * notification fields.
	 */
	public static String TITLE = "TITLE";
	public static String MESSAGE = "MESSAGE";
	public static String IS_LOCAL = "IS_LOCAL";
	public static String ID = "ID";
	public static String SOURCE = "SOURCE";
	public static String TYPE = "TYPE";
	public static String DATA = "DATA";
	public static String EXTRAS = "EXTRAS";
	
	/**
	 * Lazily creates the shared instance on first call and returns the same object afterwards.
	 */
	public static NotificationManager get() {

		if (instance == null) {
			instance = new NotificationManager();
		}
		return instance;
	}
	
	public void initialize(Activity activity) {
		// init notification manager
		notifyManager = (android.app.NotificationManager) activity.getSystemService(
	            Context.NOTIFICATION_SERVICE);
		// Created on the caller's thread. registerOnServer later posts the server request back to
		// this thread.
		uiHandler = new Handler();
		try {
			GCMRegistrar.checkDevice(activity);
			GCMRegistrar.checkManifest(activity);
			
			final String regId = GCMRegistrar.getRegistrationId(activity);
			
			// An empty id means no GCM registration exists yet, so one is requested. Otherwise the
			// stored id is sent straight to the server.
			if (regId.equals("")) {
				GCMRegistrar.register(activity, GCMIntentService.gcmKey);
			} else {
				logger.log("###################");
				logger.log("Already registered - id: " + regId);
				logger.log("###################");
				registerOnServer(activity, regId);
			}
			
		} catch (UnsupportedOperationException e) {
			logger.log(e.toString());
		}
	}
	
	public void registerOnServer(final Context context, final String regId) {
		gcmRegisterTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				logger.log("########### Try to register on server");
				PackageManager manager = context.getPackageManager();
				try {
					// The app id comes from the manifest meta-data WEEBY_APP_ID. It is read off
					// the main thread, and it stays null if the meta-data or key is absent.
					Bundle metaData = manager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
					if (metaData != null) {
						weebyAppId = metaData.getString("WEEBY_APP_ID");
					}
				} catch (Exception e) {
					logger.log(e);
				}
				Request.setAppId(weebyAppId);
				GlobalStorage.setAppId(weebyAppId);
				// The request itself is built and sent on the handler's thread, not in the
				// background task. On success, GCM is told the device is registered on the server.
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						Request request = new Request("notifications.register-gcm");
						request.putBodyParam("token", regId);
						request.send(new Request.RequestHandler() {
							@Override
							public void onSuccess(JSONObject result) {
								GCMRegistrar.setRegisteredOnServer(context, true);
							}

							@Override
							public void onFailure(Throwable e) {
								logger.log("########### Registration failed");
							}
						});
					}
				});
		                return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Drops the reference once the task finishes, so gcmRegisterTask is non-null only
				// while a registration is running.
				gcmRegisterTask = null;
			}
			
		};
		gcmRegisterTask.execute(new Void[]{});
	}
	
	// send notification to target
	public void sendTargetedNotification(String targetId, String title, String message) {
		final Request request = new Request("notifications.send-targeted-notification");
		request.putBodyParam("targetId", targetId);
		JSONObject opts = new JSONObject();
		try {
			opts.put("title", title);
			opts.put("message", message);
		} catch (JSONException e) {
		}
		// The target id is sent twice, under both "targetId" and "target-id", together with an
		// empty data object and an opts object holding title and message.
		request.putBodyParam("target-id", targetId);
		request.putBodyParam("data", new JSONObject());
		request.putBodyParam("opts", opts);
		
		request.send(new Request.RequestHandler() {
			
			@Override
			public void onSuccess(JSONObject result) {
				logger.log("Notification sent");
				
			}
			
			@Override
			public void onFailure(Throwable e) {
				logger.log("Failed to send notification");
			}
		});
	}
	
	// show notification
	public void showNotificationInStatusBar(Context context, BasicNotificationInfo basicInfo, RichNotificationInfo richInfo) {
		logger.log("showNotificationInStatusBar:", basicInfo.id);
		if (basicInfo != null) {
			String json = (basicInfo.data != null) ? basicInfo.data.toString() : null;
			
			// The small icon is looked up by the drawable name "icon" in the host app's resources.
			// Sound, vibration and lights use the system defaults.
			NotificationCompat.Builder mBuilder =
			        new NotificationCompat.Builder(context)
			        .setAutoCancel(true)
			        .setSmallIcon(context.getResources().getIdentifier("icon", "drawable", context.getPackageName()))
			        .setLargeIcon(basicInfo.largeIcon)
			        .setContentTitle(basicInfo.title)
			        .setContentText(basicInfo.message)
			        .setTicker(basicInfo.title + ": " + basicInfo.message)
			        .setOnlyAlertOnce(false)        
			        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
			
			Intent resultIntent = null;
			// The tap target is chosen in order: the rich uri if given, else a market link for
			// packageName (with referrer appended when non-empty), else the host app's own launch
			// intent, brought to front as a single top activity.
			if (richInfo != null && richInfo.uri != null) {
				resultIntent = new Intent(Intent.ACTION_VIEW);
				resultIntent.setData(Uri.parse(richInfo.uri));
			} else if (basicInfo.packageName != null && basicInfo.packageName.length() > 0) {
				String url = "market://details?id=" + basicInfo.packageName;
				if (basicInfo.referrer != null && basicInfo.referrer.length() > 0) {
					url += "&referrer=" + basicInfo.referrer;
				}
				resultIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			} else {
				resultIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
				resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
			
			// All the notification fields are attached to whichever intent was chosen. DATA is the
			// data object serialized to a string, or null.
			resultIntent.putExtra(ID, basicInfo.id);
			resultIntent.putExtra(SOURCE, basicInfo.source);
			resultIntent.putExtra(TITLE, basicInfo.title);
			resultIntent.putExtra(MESSAGE, basicInfo.message);
			resultIntent.putExtra(IS_LOCAL, basicInfo.isLocal);
			resultIntent.putExtra(TYPE, basicInfo.type);
			resultIntent.putExtra(DATA, json);
			if (basicInfo.extras != null) {
				resultIntent.putExtra(EXTRAS, basicInfo.extras);
			}
			
			// Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent and
			// replaces its extras, so the latest notification's fields win.
			PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(resultPendingIntent);

			Notification notification;
			if (richInfo != null) {
				// Each action button opens its uri with ACTION_VIEW, and its icon is resolved by
				// drawable name in the host app.
				for (ActionItem action : richInfo.actions) {
					Intent actionIntent = new Intent(Intent.ACTION_VIEW);
					actionIntent.setData(Uri.parse(action.uri));
					PendingIntent actionPendingIntent = PendingIntent.getActivity(context, 0, actionIntent, 0);
					mBuilder.addAction(context.getResources().getIdentifier(action.icon, "drawable", context.getPackageName()), 
							action.text, actionPendingIntent);
				}
				// Rich notifications always use the big picture style, with the composited icon
				// and picture filled in by the caller.
				notification = new NotificationCompat.BigPictureStyle(mBuilder)
						.setSummaryText(basicInfo.message)
					    .setBigContentTitle(basicInfo.title)
					    .bigLargeIcon(richInfo.bigLargeIcon)
					    .bigPicture(richInfo.bigPicture)
					    .build();
			} else {
				notification = mBuilder.build();
			}
			// A badge number is set only for counts above one. getNotifications sets count to 0,
			// so fetched notifications show no number.
			if (basicInfo.count > 1) {
				notification.number = basicInfo.count;
			}
			android.app.NotificationManager notifyMgr = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notifyMgr.notify(PUSH_GROUP_ID, notification);
		}
	}
	
	public static class WeebyPushNotificationEvent extends Event {
		protected String id;
	 	protected String source;
	 	protected String title;
		protected String message;
		protected boolean isLocal;
		protected boolean fromStatusBar;
		protected String type;
		protected String jsonExtras;
	
		public WeebyPushNotificationEvent(String id, String source, String title, String message, boolean isLocal, 
				 boolean fromStatusBar, String type, String jsonExtras) {
			// Pushed to EventQueue under the name "WeebyNotification" when a notification arrives
			// while the app is in front. jsonExtras carries the notification's data object as a
			// string.
			super("WeebyNotification");
			this.id = id;
			this.source = source;
			this.title = title;
			this.message = message;
			this.isLocal = isLocal;
			this.fromStatusBar = fromStatusBar;
			this.type = type;
			this.jsonExtras = jsonExtras;
		}
	}
	
	private static class ActionItem {
		String text;
		String icon;
		String uri;
		
		public ActionItem(String text, String icon, String uri) {
			this.text = text;
			this.icon = icon;
			this.uri = uri;
		}
	}
	
	/**
	 * Built only when rich_info has both icon and picture. The bitmaps are filled in after
	 * BatchedImageFetcher completes.
	 */
	private static class RichNotificationInfo {
		Bitmap bigLargeIcon;
		Bitmap bigPicture;
		String bigPictureUri;
		String uri;
		ArrayList<ActionItem> actions = new ArrayList<ActionItem>();
	}

	private static class BasicNotificationInfo {
		String id;
		String source;
		String title;
	 	String message;
		String type;
		Bitmap largeIcon;
		Bundle extras;
		JSONObject data;
		int count;
		boolean isLocal;
		
		String packageName;
		String referrer;
	}
	
	/**
	 * One worker thread for the whole process. It is started by the first onReceive and loops
	 * forever.
	 */
	private static Thread messageThread = null;
	/**
	 * Holds one entry per received broadcast. It doubles as the lock and wait/notify monitor
	 * between the worker thread and onFinishRequest. Only the count of entries drives fetching;
	 * the stored IDs are not otherwise read.
	 */
	private static ArrayList<String> notificationQueue = new ArrayList<String>();
	/**
	 * True while a fetch is in flight. The worker thread and onFinishRequest both act on the
	 * instance whose onReceive started the thread, since the callbacks that clear it are created
	 * inside that instance's getNotifications.
	 */
	private boolean requestSending = false;

	// queue the received message and let the worker thread fetch notifications
	@Override
	    public void onReceive(Context context, Intent intent)  {
		// A receiver can run before initialize, so the app id is read from manifest meta-data here
		// too, the first time it is still unknown.
		if (weebyAppId == null) {
			PackageManager manager = context.getPackageManager();
			try {
				Bundle metaData = manager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
				if (metaData != null) {
					weebyAppId = metaData.getString("WEEBY_APP_ID");
				}
			} catch (Exception e) {
				logger.log(e);
			}
		}
		Request.setAppId(weebyAppId);

		if (messageThread == null) {
			handler = new Handler();
			messageThread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					// The lock is held for the whole loop and released only inside wait().
					// getNotifications merely posts to the handler, so holding the lock while
					// calling it is brief. A new fetch starts only when entries remain and none is
					// in flight.
					synchronized (notificationQueue) {
						while (true) {
							if (notificationQueue.size() > 0 && requestSending == false) {
								requestSending = true;
								getNotifications(context);
							} else {
								try {
									notificationQueue.wait();
								} catch (InterruptedException e) {
									logger.log(e);
								}
							}
						}
					}
				}
			});
			messageThread.start();
		}
		// Queues the broadcast's ID and wakes the worker. For example, three broadcasts arriving
		// together give three sequential fetches, each started after the previous one calls
		// onFinishRequest.
		synchronized (notificationQueue) {
			Bundle extras = intent.getExtras();
			notificationQueue.add(extras.getString("ID"));
			notificationQueue.notify();
		}
    }
	
	/**
	 * Depends on the static handler set in onReceive. The request runs on that handler's thread,
	 * and its callbacks always end with onFinishRequest to release the worker for the next queued
	 * entry.
	 */
	public void getNotifications(final Context context) {
		System.out.println("getting notifications...");
			// fetch push notifications
			handler.post(
				new Runnable() {
					@Override
					public void run() {
						final Request request = new Request("notifications.get-notifications");
						request.send(new Request.RequestHandler() {
						
							@Override
							public void onSuccess(JSONObject result) {
								logger.log("Got all notifications:");

								try {
									JSONArray notifications = result.getJSONArray("items");
									for (int i = 0; i < notifications.length(); i++) {
										try {
											JSONObject notificationJson = notifications.getJSONObject(i);
											// getJSONObject throws when data is missing. The
											// per-item catch then skips only that notification and
											// keeps processing the rest.
											JSONObject data = notificationJson.getJSONObject("data");
											
											String eventId = data.optString("event_id", null);
											if (eventId != null) {
												if (eventIds.contains(eventId)) {
													continue;
												} else {
													eventIds.add(eventId);
												}
											}
											
											JSONObject richInfoJson = data.optJSONObject("rich_info");
											JSONObject opts = notificationJson.getJSONObject("opts");
											String id = notificationJson.getString("id");
											String source = notificationJson.getJSONObject("source").optString("id");
											// optString returns an empty string rather than null
											// when a key is absent, so the title falls back to the
											// app label below. packageName and referrer likewise
											// end up empty, which showNotificationInStatusBar
											// treats as not set.
											String title = opts.optString("title");
											String message = opts.optString("message");
											String image = opts.optString("image");
											
											String type = (data != null) ? data.optString("type") : null;
											String dataStr = (data != null) ? data.toString() : null;
											
											JSONObject optsData = opts.optJSONObject("data");
											String packageName = null;
											String referrer = null;
											if (optsData != null) {
												JSONObject packageObj = optsData.optJSONObject("package");
												if (packageObj != null) {
													packageName = packageObj.optString("android");
												}
												referrer = optsData.optString("referrer");
											}
											
											// get title from notification opts, if title is not specified use application name
											int stringId = context.getApplicationInfo().labelRes;
											if (title == null || title.equals("")) {
												title = context.getString(stringId);
											}
											
											final BasicNotificationInfo basicInfo = new BasicNotificationInfo();
											basicInfo.id = id;
											basicInfo.source = source;
											basicInfo.title = title;
											basicInfo.message = message;
											basicInfo.type = type;
											basicInfo.data = data;
											basicInfo.count = 0;
											basicInfo.isLocal = false;
											basicInfo.extras = null;
											basicInfo.packageName = packageName;
											basicInfo.referrer = referrer;

											// fetch image
											if (!isAppInBackground(context)) {
												EventQueue.pushEvent(new WeebyPushNotificationEvent(id, source, title, message, false, false, type, dataStr));
											} else if (image == null || image.length() == 0) {
												showNotificationInStatusBar(context, basicInfo, null);
											} else if (richInfoJson != null && richInfoJson.optJSONObject("icon") != null
													&& richInfoJson.optJSONObject("picture") != null) {
												final RichNotificationInfo richInfo = new RichNotificationInfo();
												richInfo.uri = richInfoJson.optString("uri", null);
												JSONObject iconLayerInfo = richInfoJson.optJSONObject("icon");
												if (iconLayerInfo != null) {
													final JSONArray iconLayer = iconLayerInfo.optJSONArray("layers");

													JSONObject pictureInfo = richInfoJson.optJSONObject("picture");
													if (pictureInfo != null) {
														final JSONArray pictureLayer = pictureInfo.optJSONArray("layers");
														
														JSONObject pictureAction = pictureInfo.optJSONObject("action");
														if (pictureAction != null) {
															richInfo.bigPictureUri = pictureAction.optString("uri", "");
														}
														
														ArrayList<ActionItem> actions = new ArrayList<ActionItem>();
														JSONArray actionsList = richInfoJson.optJSONArray("actions");
														for (int a = 0; actionsList != null && a < actionsList.length(); a++) {
															JSONObject action = actionsList.optJSONObject(a);
															if (action != null) {
																String actionText = action.optString("text", "");
																String actionIcon = action.optString("icon", "");
																String actionUri = action.optString("uri", "");
																actions.add(new ActionItem(actionText, actionIcon, actionUri));
															}
														}
														richInfo.actions = actions;
														
														// The icon and picture URLs are fetched in one
														// batch. Both composites then look their images up
														// in the same map by URL.
														ArrayList<String> iconUrls = NotificationBitmapCompositor.GetImageUrls(iconLayer);
														ArrayList<String> pictureUrls = NotificationBitmapCompositor.GetImageUrls(pictureLayer);
														iconUrls.addAll(pictureUrls);
														BatchedImageFetcher.Fetch(iconUrls, new BatchedImageFetcher.BatchedImageFetcherListener(){
															@Override
															public void onComplete(HashMap<String, Bitmap> bitmapMap) {
																// The icon is composited to a 64dp square and the
																// picture to 300dp wide by 196dp high. Horizontal
																// sizes use xdpi and vertical ones use ydpi.
																int iconSize = dpToPx(context, 64, true); 
																richInfo.bigLargeIcon = NotificationBitmapCompositor.Composite(iconLayer, bitmapMap, iconSize, iconSize);
																int sx = dpToPx(context, 300, true);
																int sy = dpToPx(context, 196, false);
																richInfo.bigPicture = NotificationBitmapCompositor.Composite(pictureLayer, bitmapMap, sx, sy);
																basicInfo.largeIcon = richInfo.bigLargeIcon;
																showNotificationInStatusBar(context, basicInfo, richInfo);
															}
														});
													}
												}
											} else {
												// download the image and use it as large icon
												new AsyncTask<String, Integer, Bitmap>() {
													// Stays null if the download or decoding fails, and
													// the notification is then shown without a large
													// icon.
													Bitmap bm;
													@Override
													protected Bitmap doInBackground(String... arg0) {
														try {
															URL aURL = new URL(arg0[0]);
															URLConnection conn = aURL.openConnection();
															conn.connect();
															InputStream is = conn.getInputStream();
															BufferedInputStream bis = new BufferedInputStream(is);
															bm = BitmapFactory.decodeStream(bis);
															bis.close();
															is.close();
														} catch (Exception e) {
															logger.log(e);
														}
														return bm;
													}
													
													@Override
													protected void onPostExecute(Bitmap result) {
														super.onPostExecute(result);
														basicInfo.largeIcon = result;
														showNotificationInStatusBar(context, basicInfo, null);
													}
													
												}.execute(image);
											}
										} catch (JSONException e) {
											logger.log("Error parsing notification json", e);
										}
									}
								} catch (Exception e) {
									logger.log("Error parsing json", e);
								}
								
								onFinishRequest();
							
							}
						
							@Override
							public void onFailure(Throwable e) {
								// handle failure
								logger.log("failed to get notifications");
								onFinishRequest();
							}
						});
					}
				}
			);
	}
	
	
	/**
	 * Converts dp to pixels with the screen's physical dpi instead of the density bucket. For
	 * example, xdpi 320 and dp 64 give 320 / 160 * 64 = 128 pixels, rounded to the nearest
	 * integer.
	 */
	public int dpToPx(Context context, int dp, boolean xdpi) {
	    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
	    return Math.round((xdpi ? displayMetrics.xdpi : displayMetrics.ydpi) / DisplayMetrics.DENSITY_DEFAULT * dp);
	}
	
	/**
	 * Removes the head entry for the fetch that just ended, clears the in-flight flag and wakes
	 * the worker, which starts another fetch if entries remain.
	 */
	public void onFinishRequest() {
		synchronized (notificationQueue) {
			if (notificationQueue.size() > 0) {
				notificationQueue.remove(0);
			}
			requestSending = false;
			notificationQueue.notify();
		}
	}
	
	/**
	 * A screen that is off counts as background. Otherwise the app is in front only when the top
	 * activity of the most recent running task belongs to this package, compared ignoring case.
	 */
	public boolean isAppInBackground(Context c) {
		if (!((PowerManager)c.getSystemService(Context.POWER_SERVICE)).isScreenOn()) {
			return true;
		}
		ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
		List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(1);
		return !c.getPackageName().equalsIgnoreCase(taskInfo.get(0).topActivity.getPackageName());
	}

}
