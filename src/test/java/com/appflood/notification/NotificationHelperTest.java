/*
 * Robolectric tests of the notification ad helper. Each test drops the helper singleton and starts
 * an AdServer whose url is the base of every image and callback URL in the ad. It then shows ads
 * and inspects the results: the first notification on the shadow NotificationManager, its
 * RemoteViews inflated to read texts and images, the show_list and per-cid preferences, and how
 * often each callback path reached the server. Results that arrive asynchronously are checked
 * through Apps.waitFor.
 */
package com.appflood.notification;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.appflood.ResourceIds;
import com.appflood.d.AdConfig;
import com.appflood.e.CommonUtils;
import com.appflood.e.PrefsStore;
import com.mivovel.kittyninjabeta3.Apps;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {
	final Application app = RuntimeEnvironment.getApplication();
	NotificationHelper helper;
	AdServer server;

	/** The helper is a process-wide singleton: each test starts as a fresh process would. */
	@Before
	public void freshProcess() throws Exception {
		// With the static instance set to null, getInstance builds a new helper, so no init or
		// style from an earlier test carries over.
		Field instance = NotificationHelper.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		helper = NotificationHelper.getInstance();
		server = new AdServer();
	}

	@After
	public void stop() {
		server.http.stop(0);
	}

	/**
	 * The literal has unquoted names and single quotes, which the lenient org.json parser accepts.
	 * Only click_url is relative: for cid 7 it is go/7, and the tap test expects it to open as
	 * server.url plus go/7.
	 */
	JSONObject ad(int cid) {
		String u = server.url;
		return Apps.json("{cid:" + cid + ",name:'Ninja Run',desc:'Run fast',icon_url:'" + u + "i.png',banner_small_img:'" + u
				+ "b.png',click_url:'go/" + cid + "',back_url:'" + u + "back',close_cb_url:'" + u + "close',show_cb_url:'" + u + "shown'}");
	}

	Notification shown() {
		List<Notification> all = shadowOf((NotificationManager) app.getSystemService("notification")).getAllNotifications();
		return all.isEmpty() ? null : all.get(0);
	}

	View view(String name) {
		// Inflates the content RemoteViews under a throwaway FrameLayout, so each call reads a
		// fresh copy of the current notification. ResourceIds finds the id by name among the app's
		// id resources.
		View root = shown().contentView.apply(app, new FrameLayout(app));
		return root.findViewById(ResourceIds.getViewId(app, name));
	}

	/**
	 * True only when every named ImageView already has a drawable. It serves as a waitFor
	 * condition because the images are set only after they load.
	 */
	boolean images(String... names) {
		for (String name : names) {
			if (((ImageView) view(name)).getDrawable() == null) return false;
		}
		return true;
	}

	/**
	 * An absent or empty show_list counts as not listed.
	 */
	boolean listed(int cid) {
		String list = PrefsStore.getString(app, "show_list");
		return !CommonUtils.isEmpty(list) && CommonUtils.parseSparseArray(list).get(cid) != null;
	}

	/**
	 * Waits for exactly that count, so a path requested more often than expected also runs into
	 * the timeout.
	 */
	void requested(String path, int times) {
		Apps.waitFor(() -> Collections.frequency(server.paths, path) == times);
	}

	@Test
	public void showsTextAdOnlyOnceInitializedWithAStyle() {
		helper.show(app, ad(7));
		helper.init(app);
		helper.setStyle(0);
		helper.show(app, ad(7));
		// Covers both earlier calls: a show before init and a show with style 0 must both post
		// nothing.
		assertNull(shown());
		helper.setStyle(1);
		helper.show(app, ad(7));
		Apps.waitFor(() -> images("af_icon", "af_bg1", "af_bg2", "af_emo", "af_emo_rl", "af_close1"));
		assertEquals("Ninja Run", ((TextView) view("af_title")).getText().toString());
		assertEquals("Run fast", ((TextView) view("af_desc")).getText().toString());
		assertTrue(listed(7));
		// The preference named by the cid holds the show time in milliseconds, so it can't be
		// later than now.
		assertTrue(Long.parseLong(PrefsStore.getString(app, "7")) <= System.currentTimeMillis());
		requested("/shown", 1);
	}

	@Test
	public void showsBannerStyle() {
		helper.setStyle(2);
		helper.init(app);
		helper.show(app, ad(8));
		Apps.waitFor(() -> images("af_banner", "af_close2"));
		assertEquals("Ad by: Kitty Ninja", ((TextView) view("af_publisher")).getText().toString());
	}

	@Test
	public void tapOpensTheDownloadAndResetsTheAd() {
		// No setStyle call here, so these tests rely on the style the helper starts with; the
		// later ones click af_close1 of that layout.
		helper.init(app);
		helper.show(app, ad(7));
		// The intent inside the content PendingIntent; starting NotificationActivity with it acts
		// as the user's tap.
		Intent tap = shadowOf(shown().contentIntent).getSavedIntent();
		NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class, tap).create().get();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse(server.url + "go/7"), view.getData());
		assertFalse(listed(7));
		assertNull(PrefsStore.getString(app, "7"));
		requested("/back", 1);
		requested("/close", 1);
	}

	@Test
	public void closeCancelsTheNotificationButSwipeOnlyResets() throws Exception {
		helper.init(app);
		helper.show(app, ad(7));
		// Idling the main looper lets whatever the click sets off run before the checks.
		view("af_close1").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shown());
		assertFalse(listed(7));
		helper.show(app, ad(9));
		// A swipe sends the delete intent. The notification is expected to stay posted while cid 9
		// leaves the list, and the close callback then totals two, one per ad.
		shown().deleteIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(shown());
		assertFalse(listed(9));
		requested("/close", 2);
	}

	@Test
	public void adShownOverAnotherTakesItsPlace() {
		helper.init(app);
		helper.show(app, ad(7));
		// Showing cid 9 over cid 7 is expected to clear 7's entry and timestamp at once, without
		// any close click.
		helper.show(app, ad(9));
		assertFalse(listed(7));
		assertNull(PrefsStore.getString(app, "7"));
		assertTrue(listed(9));
		view("af_close1").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(listed(9));
		assertNull(PrefsStore.getString(app, "9"));
	}

	@Test
	public void savedConfigIsKeptAndReadBackInAFreshProcess() {
		String staticUrl = AdConfig.staticUrl;
		AdConfig.notificationSetting = "1";
		AdConfig.token = "t1";
		// The first save, holding t1 and the starting static URL, is expected to survive the
		// second save, which holds t2 and the server's URL.
		NotificationHelper.saveConfig(app);
		AdConfig.token = "t2";
		AdConfig.staticUrl = server.url;
		NotificationHelper.saveConfig(app);
		AdConfig.token = null;
		AdConfig.staticUrl = null;
		// Started with the market flag, the activity is expected to load the saved config back
		// into the AdConfig fields cleared above.
		Intent tap = new Intent(app, NotificationActivity.class).putExtra(NotificationHelper.EXTRA_MARKET_FLAG, true);
		Robolectric.buildActivity(NotificationActivity.class, tap).create();
		assertEquals("t1", AdConfig.token);
		assertEquals(staticUrl, AdConfig.staticUrl);
	}
}
