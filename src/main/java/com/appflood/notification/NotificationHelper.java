/*
 * Singleton that shows one ad at a time as a custom RemoteViews notification and tracks which ad
 * is showing. init must succeed first; it needs the app icon and a layout named
 * af_notification_type plus the style number. show fills that layout from the ad JSON and loads
 * images asynchronously into its views. It routes a tap to NotificationActivity and the close
 * button and swipe-removal to broadcasts, posts the notification and calls changeStatus(true).
 * changeStatus keeps the shown cid, the stored show_list and a per-cid show time in PrefsStore. On
 * close it sends the close callback and drops the cache and pool.
 */
package com.appflood.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.SparseArray;
import android.widget.RemoteViews;

import com.appflood.AppFlood;
import com.appflood.ResourceIds;
import com.appflood.a.AdCache;
import com.appflood.b.BitmapPool;
import com.appflood.b.ImageRequest;
import com.appflood.b.ImageRequest.ImageCallback;
import com.appflood.d.AdConfig;
import com.appflood.e.CommonUtils;
import com.appflood.e.DeviceInfo;
import com.appflood.e.PrefsStore;

import org.json.JSONObject;

final public class NotificationHelper {
	
	/**
	 * Extra keys shared with NotificationActivity, which reads back what show writes.
	 */
	public static String EXTRA_MARKET_FLAG = "com.appflood.market";
	public static String EXTRA_DOWNLOAD_URL = "com.appflood.noti.downloadurl";
	public static String EXTRA_CLOSE_URL = "com.appflood.noti.closeurl";
	public static String EXTRA_BACK_URL = "com.appflood.noti.backurl";
	public static String EXTRA_CID  = "com.appflood.noti.cid";
	public static String EXTRA_AD_TYPE  = "com.appflood.noti.adtype";
	
	/**
	 * A single id, so each show replaces the notification already posted.
	 */
	private static int NOTIFICATION_ID  = -5517841;
	

	private static NotificationHelper instance;
	/**
	 * Set in init: true from Honeycomb up, where the close button image and the ongoing flag are
	 * used.
	 */
	private boolean supportsRichStyle = false;
	/**
	 * isShowing and shownCid together are the state changeStatus compares against.
	 */
	private boolean isShowing = false;
	private int shownCid = 0;
	private boolean initialized = false;

	private int layoutId = 0;
	
	/**
	 * Must be set before init, which picks the layout from it. show also branches on it, and
	 * saveConfig stores it.
	 */
	private int style = AppFlood.NOTIFICATION_STYLE_TEXT;
	private Notification notification;
	private NotificationManager notificationManager;
	/**
	 * Created in show and cleared on close. NotificationActivity reads them through the getters to
	 * tell whether an ad is still held.
	 */
	private AdCache cache;
	private BitmapPool pool;
	private BroadcastReceiver clickReceiver;
	/**
	 * Taken from the latest shown ad's JSON and requested when changeStatus closes it.
	 */
	private String closeCallbackUrl = null;
	
	private NotificationHelper() {
	}
	
	public static NotificationHelper getInstance() {
		if (instance == null) {
			instance = new NotificationHelper();
		}
		return instance;
	}
	
	public final void setStyle(int style) {
		this.style = style;
	}
	
	public final void init(Context context) {
		// Only a successful init is final. A failed one leaves initialized false, so init can run
		// again.
		if (initialized) {
			return;
		}
		if (DeviceInfo.sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
			supportsRichStyle = true;
		} else {
			supportsRichStyle = false;
		}
		notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		long when = System.currentTimeMillis();
		
		PackageManager pm = context.getPackageManager();
		int icon  = 0;
		try {
			ApplicationInfo aInfo = pm.getApplicationInfo(context.getPackageName(), 0);
			icon = aInfo.icon;
		} catch (NameNotFoundException e) {
			CommonUtils.logError(e, "get icon id  failed");
		}
		
		// Without a launcher icon the notification cannot be built, so init stops here.
		if (icon <= 0) {
			initialized = false;
			CommonUtils.logDebug("init failed! appflood_noti_icon.png not found!");
			return;
		}
		
		notification = new Notification(icon, AdConfig.tickerText, when);
		// For example, style 2 resolves the layout resource af_notification_type2.
		String layoutStr = "af_notification_type" + style;
		layoutId = ResourceIds.getResourceId(context, layoutStr, "layout");
		if (layoutId <= 0) {
			initialized = false;
			CommonUtils.logDebug("init failed! " + layoutStr + ".xml not found!");
			return;
		}
		
		if (supportsRichStyle) {
			// An ongoing notification cannot be cleared by the user. On these versions the close
			// button, whose image loads only when supportsRichStyle is true, is the way to remove
			// it.
			notification.flags = Notification.FLAG_AUTO_CANCEL|Notification.FLAG_ONGOING_EVENT;
		} else {
			notification.flags = Notification.FLAG_AUTO_CANCEL;
		}
		
		initialized = true;
	}
	
	public final void dismiss(Context context,int cid) {
		// The state change runs first, so the close callback and show_list update happen before
		// the notification is cancelled.
		changeStatus(context, false, cid);
		notificationManager.cancel(NOTIFICATION_ID);
	}
	
	public final void show(Context context, JSONObject json) {
		// A style of zero or below turns notifications off; calls before a successful init are
		// ignored too.
		if (style <= 0 || !initialized || json == null || context == null) {
			return;
		}
		if (cache == null) {
			cache = new AdCache("ppy_cross", context);
		}
		if (pool == null) {
			pool = new BitmapPool();
		}
		// A fresh RemoteViews replaces the content view. The image callbacks write into
		// notification.contentView, so they update whichever views are current when they finish.
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutId);
		notification.contentView = remoteViews;
		
		Intent clickIntent = new Intent("com.appflood.af_click");
		// Broadcast sent by the close button; the receiver from registerClickReceiver turns it
		// into dismiss.
		PendingIntent clickPending = PendingIntent.getBroadcast(context, 0, clickIntent, 0);
		int close;
			
		// The text style shows the ad icon, title and description over fixed background images,
		// with the host app's own icon in af_emo.
		if (style == AppFlood.NOTIFICATION_STYLE_TEXT) {
			close= ResourceIds.getViewId(context, "af_close1");
			int icon = ResourceIds.getViewId(context, "af_icon");
			int title = ResourceIds.getViewId(context, "af_title");
			int desc = ResourceIds.getViewId(context, "af_desc");
			int bg1 = ResourceIds.getViewId(context, "af_bg1");
			int bg2 = ResourceIds.getViewId(context, "af_bg2");
			String iconStr = CommonUtils.optString(json, "icon_url", "");
			String closeStr = AdConfig.staticUrl + "noti_close1.png";
			
			String bgStr1 = AdConfig.staticUrl + "noti_bg1.jpg";
			String bgStr2 = AdConfig.staticUrl + "noti_bg2.jpg";
			String rightStr = AdConfig.staticUrl + "noti_right.png";
			String titleStr = CommonUtils.optString(json, "name", "");
			String descStr = CommonUtils.optString(json, "desc", "");
		
			loadImage(iconStr , icon);

			PackageManager pm = context.getPackageManager();
			int appIcon = 0;
			try {
				ApplicationInfo aInfo = pm.getApplicationInfo(context.getPackageName(), 0);
				appIcon = aInfo.icon;
			} catch (NameNotFoundException e) {
				CommonUtils.logException(e, "can't find packagename");
			}
			if (supportsRichStyle) {
				loadImage(closeStr, close);
			}
			int emoIcon = ResourceIds.getViewId(context, "af_emo");
			int emoIconRL = ResourceIds.getViewId(context, "af_emo_rl");
			notification.contentView.setImageViewResource(emoIcon, appIcon);
			loadImage(rightStr, emoIconRL);
			loadImage(bgStr2, bg2);
			loadImage(bgStr1, bg1);
			notification.contentView.setTextViewText(title, titleStr);
			notification.contentView.setTextViewText(desc, descStr);
		} else {
			int banner = ResourceIds.getViewId(context, "af_banner");
			close = ResourceIds.getViewId(context, "af_close2");
			String closeStr = AdConfig.staticUrl + "noti_close2.png";
			String bannerStr = CommonUtils.optString(json, "banner_small_img", "");
		
			PackageManager pm = context.getPackageManager();
		
			String label = "";
			try {
				ApplicationInfo aInfo = pm.getApplicationInfo(context.getPackageName(), 0);
				label = (String) aInfo.loadLabel(pm);
			} catch (NameNotFoundException e) {
				CommonUtils.logException(e, "can't find the app");
			}
			loadImage(bannerStr, banner);
			int publisher = ResourceIds.getViewId(context, "af_publisher");
			notification.contentView.setTextViewText(publisher, "Ad by: " + label);
			if (supportsRichStyle) {
				loadImage(closeStr, close);
			}
		}
		
		String downloadUrl = CommonUtils.optString(json, "click_url", "");
		String backUrl = CommonUtils.optString(json, "back_url", "");
		closeCallbackUrl = CommonUtils.optString(json, "close_cb_url", "");
		int cid = CommonUtils.optInt(json, "cid", 0);
		Intent intent = new Intent(context,NotificationActivity.class);
		intent.putExtra(EXTRA_MARKET_FLAG, true);
		intent.putExtra(EXTRA_DOWNLOAD_URL, downloadUrl);
		intent.putExtra(EXTRA_BACK_URL, backUrl);
		intent.putExtra(EXTRA_CID, cid);
		intent.putExtra(EXTRA_CLOSE_URL, closeCallbackUrl);
		intent.putExtra(EXTRA_AD_TYPE, 32);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// FLAG_UPDATE_CURRENT makes the pending intent with request code 1 carry this ad's extras,
		// replacing the previous ad's.
		PendingIntent adcontentIntent = PendingIntent.getActivity(context, 1, intent,PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentIntent = adcontentIntent;
		
		notification.contentView.setOnClickPendingIntent(close, clickPending);
		
		Intent cancelIntent = new Intent("com.appflood.af_cancel");
		PendingIntent cancelPending = PendingIntent.getBroadcast(context, 0, cancelIntent, 0);
		// Fires when the user clears the notification. The receiver then records the close without
		// cancelling again.
		notification.deleteIntent = cancelPending;
		notificationManager.notify(NOTIFICATION_ID, notification);
		
		String cbUrl = CommonUtils.optString(json, "show_cb_url", "");
		ImageRequest request = new ImageRequest(cbUrl, cache, pool, false);
		// Reports the show to the ad's show callback URL.
		request.start();
		
		// Runs after notify. From here on, image callbacks that finish re-post the notification so
		// late bitmaps appear.
		changeStatus(context, true, cid);
	}
	
	/**
	 * If the state is already toShow for this cid, the call returns at once. This way the close
	 * callback and the list updates run once per shown ad. A new ad shown over another takes the
	 * other's place in the list.
	 */
	public final void changeStatus(Context mContext, boolean toShow, int cid) {
		if (isShowing == toShow && shownCid == cid) {
			return;
		}
		// Example: with cid 7 showing, showing cid 9 gives replacedCid 7, whose list entry and
		// time key are removed below. In every other case replacedCid equals cid.
		int replacedCid = isShowing && toShow ? shownCid : cid;
		isShowing = toShow;
		shownCid = cid;
		if (!toShow) {
			// The close callback is sent only while cache and pool are held. They are cleared just
			// after, so it goes out at most once per show.
			if (!CommonUtils.isEmpty(closeCallbackUrl) && cache != null && pool != null) {
				ImageRequest request = new ImageRequest(closeCallbackUrl, cache, pool, false);
				request.send();
			}
			cache = null;
			if (pool != null) {
				pool.release();
				pool = null;
			}
			SparseArray<Integer> showList;
			String showListStr = PrefsStore.getString(mContext, "show_list");
			if (!CommonUtils.isEmpty(showListStr)) {
				showList = CommonUtils.parseSparseArray(showListStr);
				// Only the closed cid is removed; other entries in the stored list remain.
				showList.delete(cid);
			} else {
				showList = new SparseArray<Integer>(1);
			}
			// Drops the show time stored under this cid's key.
			PrefsStore.remove(mContext, String.valueOf(cid));
			PrefsStore.putString(mContext, "show_list", CommonUtils.sparseArrayToString(showList));
		} else {
			// The receiver captures the cid it was made with, so a new show always registers a
			// fresh one.
			if (clickReceiver == null) {
				registerClickReceiver(mContext, cid);
			} else {
				mContext.unregisterReceiver(clickReceiver);
				registerClickReceiver(mContext, cid);
			}
			SparseArray<Integer> showList;
			String showListStr = PrefsStore.getString(mContext, "show_list");
			if (CommonUtils.isEmpty(showListStr)) {
				showList = new SparseArray<Integer>(5);
			} else {
				showList = CommonUtils.parseSparseArray(showListStr);
			}
			if (replacedCid != cid) {
				showList.delete(replacedCid);
				PrefsStore.remove(mContext, String.valueOf(replacedCid));
			}
			// Each entry maps a cid to itself; the list is stored back as a string.
			showList.append(cid, cid);
			String listStr = CommonUtils.sparseArrayToString(showList);
			PrefsStore.putString(mContext, "show_list", listStr);
			long now = System.currentTimeMillis();
			// Show time in milliseconds, kept under the cid as the key.
			PrefsStore.putString(mContext, String.valueOf(cid), String.valueOf(now));
		}
	}
	
	/**
	 * The close-button broadcast goes through dismiss, which also cancels the notification. The
	 * delete broadcast only records the close, because the system has already removed it.
	 */
	private void registerClickReceiver(final Context context, final int cid) {
		clickReceiver =  new BroadcastReceiver() {
			public void onReceive(Context receiverContext, Intent intent) {
				String action = intent.getAction();
				if (action.equals("com.appflood.af_click")) {
					dismiss(receiverContext, cid);
				} else if (action.equals("com.appflood.af_cancel")) {
					changeStatus(receiverContext, false, cid);
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.appflood.af_click");
		filter.addAction("com.appflood.af_cancel");
		context.registerReceiver(clickReceiver, filter);
	}
	
	/**
	 * Uses the cache and pool show set up. A bitmap for a view id of zero or below, one
	 * ResourceIds did not find, is dropped.
	 */
	private void loadImage(String imageUrl,final int viewId){
		ImageRequest request = new ImageRequest(imageUrl, cache, pool, true);
		request.callback = new ImageCallback() {
			
			public void onSuccess(ImageRequest req) {
				Bitmap bp = req.getBitmap();
				if (bp == null) {
					return;
				}
				if (viewId > 0) {
					notification.contentView.setImageViewBitmap(viewId, bp);
					// While no ad is marked showing, the bitmap only updates the content view for
					// the next notify.
					if (isShowing) {
						notificationManager.notify(NOTIFICATION_ID, notification);
					}
				}
			}
			
			public void onFailure(int reason) {
				CommonUtils.logDebug("notificaion bitmap request failed statusCode = " + reason);
			}
		};
		request.start();
	}
	
	public final boolean isInitialized() {
		return initialized;
	}

	public final AdCache getCache() {
		// Null before the first show and after an ad is closed.
		return cache;
	}

	public final BitmapPool getPool() {
		return pool;
	}
	
	
	/**
	 * Writes only when no get_notification entry is stored yet. The token and static_url saved
	 * here are what NotificationActivity restores.
	 */
	public static void saveConfig(Context context) {
		String config = PrefsStore.getConfig(context, "get_notification");
		if (CommonUtils.isEmpty(config)) {
			PrefsStore.putConfig(context, "get_notification", AdConfig.notificationSetting);
			PrefsStore.putConfig(context, "token", AdConfig.token);
			PrefsStore.putConfig(context, "noti_type", String.valueOf(NotificationHelper.getInstance().style));
			PrefsStore.putConfig(context, "static_url", AdConfig.staticUrl);
		}
	}
}
