/*
 * Handles a tap on the ad notification when the market-flag extra is set. It closes itself at
 * once, restores AdConfig's token and static URL from stored config if they are empty, and
 * requests the back URL through ImageRequest. It requests the close URL too when
 * NotificationHelper no longer holds a cache, then opens the download URL with ACTION_VIEW. For
 * launches of ad type 32, the value NotificationHelper.show puts in, it then marks the ad closed
 * through changeStatus. Without the flag only super.onCreate runs.
 */
package com.appflood.notification;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.appflood.a.AdCache;
import com.appflood.b.BitmapPool;
import com.appflood.b.ImageRequest;
import com.appflood.d.AdConfig;
import com.appflood.e.CommonUtils;
import com.appflood.e.PrefsStore;
import com.appflood.e.UrlResolver;

public class NotificationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		boolean show_detail = getIntent().getExtras().getBoolean(NotificationHelper.EXTRA_MARKET_FLAG, false);
		if (show_detail) {
			// finish() only schedules the close, so the rest of onCreate still runs.
			finish();
			int adType = getIntent().getIntExtra(NotificationHelper.EXTRA_AD_TYPE, 0);
			// An empty token means AdConfig was not filled in this process, so the values
			// NotificationHelper.saveConfig stored are read back.
			if (CommonUtils.isEmpty(AdConfig.token)) {
				AdConfig.token = PrefsStore.getConfig(this, "token");
				AdConfig.staticUrl = PrefsStore.getConfig(this, "static_url");
			}
			
			String backUrl = getIntent().getStringExtra(NotificationHelper.EXTRA_BACK_URL);
			String downloadUrl = getIntent().getStringExtra(NotificationHelper.EXTRA_DOWNLOAD_URL);
			String closeUrl = getIntent().getStringExtra(NotificationHelper.EXTRA_CLOSE_URL);
			int cid = getIntent().getIntExtra(NotificationHelper.EXTRA_CID, 0);

			if (backUrl != null && downloadUrl != null) {
				try {
					AdCache cache = NotificationHelper.getInstance().getCache();
					BitmapPool pool = NotificationHelper.getInstance().getPool();
					// The helper's cache and pool are null before a show and after
					// changeStatus(false), so local ones are made to let the requests still run.
					if (cache == null) {
						cache = new AdCache("ppy_cross", this);
					}
					if (pool == null) {
						pool = new BitmapPool();
					}
					// While the helper holds the shown ad's cache, changeStatus(false) below sends
					// the close callback itself.
					if (!CommonUtils.isEmpty(closeUrl) && NotificationHelper.getInstance().getCache() == null) {
						ImageRequest closeRequest = new ImageRequest(closeUrl, cache, pool);
						closeRequest.send();
					}
					ImageRequest backRequest = new ImageRequest(backUrl, cache, pool);
					backRequest.send();
					// A URL with no scheme separator is rebuilt through UrlResolver.buildUrl
					// before it is parsed.
					if (!downloadUrl.contains("://")) {
						downloadUrl = UrlResolver.buildUrl(downloadUrl, null).toString();
					}
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
					startActivity(intent);
				} catch (Throwable e) {
					CommonUtils.logError(e, "error in handleClick");
				}
			}
			// This runs even when a URL extra was missing or the block above threw.
			if (adType == 32) {
				NotificationHelper.getInstance().changeStatus(this, false, cid);
			}
		}
	}

}
