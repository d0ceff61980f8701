package by.talriren.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.PowerManager;

import by.talriren.stub.ApiServer;

import com.calderix.plugin.plugins.WeebyPlugin;
import com.mivovel.kittyninjabeta3.Apps;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NotificationManagerTest {
	static Context app;
	static ApiServer server;
	static ArrayList<String> pushes;
	static Vector<?> requests;

	@Before
	public void setUp() throws IOException {
		fresh();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Each test's app is a new process: the static push worker keeps the context of the first
	 * broadcast, so it is left waiting on the old queue and a new one starts; requests that earlier
	 * apps left queued are dropped.
	 */
	static void fresh() throws IOException {
		pushes = new ArrayList<String>();
		ReflectionHelpers.setStaticField(NotificationManager.class, "notificationQueue", pushes);
		ReflectionHelpers.setStaticField(NotificationManager.class, "messageThread", null);
		requests = ReflectionHelpers.getStaticField(Request.class, "queue");
		requests.clear();
		app = RuntimeEnvironment.getApplication();
		server = new ApiServer(0, app.getCacheDir());
		Request.setServerHost("localhost", server.getPort());
		Request.setAuthKey("alice");
	}

	static Activity started() {
		Activity activity = Apps.start();
		WeebyPlugin.get().setAuthed("{\"authed\":true}");
		return activity;
	}

	static SharedPreferences gcm() {
		return app.getSharedPreferences("com.google.android.gcm", 0);
	}

	/** Sends a notification as alice to bob, then goes on as bob's device. */
	static void post(String json) {
		Request.setAuthKey("alice");
		Request request = new Request("notifications.send-targeted-notification").putBody(Apps.json(json))
				.send((Request.RequestHandler) null);
		Apps.waitFor(request::isComplete);
		Request.setAuthKey("bob");
	}

	/** The push service's broadcast, delivered in its place. */
	static void push() {
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("ID", "1"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void background() {
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
	}

	static ShadowNotificationManager statusBar() {
		return shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	static String text(Notification n) {
		return n.extras.getString(Notification.EXTRA_TEXT);
	}

	static Notification shown(String text) {
		Apps.waitFor(() -> statusBar().size() > 0 && text.equals(text(statusBar().getNotification(0))));
		return statusBar().getNotification(0);
	}

	static String png(String name, int width, int height) throws IOException {
		try (FileOutputStream out = new FileOutputStream(new File(app.getCacheDir(), name))) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return "http://localhost:" + server.getPort() + "/files/" + name;
	}

	@Test
	public void registrationIdReachingTheAppIsKeptOnTheServer() {
		started();
		Robolectric.buildIntentService(GCMIntentService.class, new Intent("com.google.android.c2dm.intent.REGISTRATION")
				.putExtra("registration_id", "r1")).create().handleIntent();
		Apps.waitFor(() -> gcm().getBoolean("onServer", false));
		assertEquals("r1", server.getToken("alice", "kittyninja"));
	}

	@Test
	public void targetedNotificationIsHeldForTheTarget() throws Exception {
		started();
		NotificationManager.get().sendTargetedNotification("bob", "\u041f\u0440\u0438\u0432\u0435\u0442", "Play?");
		Apps.waitFor(() -> server.getPending("bob").size() == 1);
		JSONObject n = Apps.json(server.getPending("bob").get(0).toString());
		assertEquals("alice", n.getJSONObject("source").getString("id"));
		assertEquals("\u041f\u0440\u0438\u0432\u0435\u0442", n.getJSONObject("opts").getString("title"));
		assertEquals("Play?", n.getJSONObject("opts").getString("message"));
	}

	@Test
	public void pushInTheBackgroundIsShownAndTapOpensTheAppOrMarket() throws Exception {
		Activity activity = started();
		background();
		post("{targetId:'bob',data:{type:'invite'},opts:{title:'',message:'Play?'}}");
		push();
		Notification n = shown("Play?");
		assertEquals("Kitty Ninja", n.extras.getString(Notification.EXTRA_TITLE));
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(activity.getComponentName(), tap.getComponent());
		ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(activity, tap);
		JSONObject event = Apps.awaitEvent("WeebyNotification");
		assertTrue(event.getBoolean("fromStatusBar"));
		assertEquals("alice", event.getString("source"));
		assertEquals("invite", event.getString("type"));

		post("{targetId:'bob',data:{},opts:{message:'Get it',"
				+ "data:{package:{android:'com.other.game'},referrer:'kitty'}}}");
		push();
		tap = shadowOf(shown("Get it").contentIntent).getSavedIntent();
		assertEquals("market://details?id=com.other.game&referrer=kitty", tap.getDataString());
	}

	@Test
	public void imageOfAPushIsItsLargeIcon() throws Exception {
		started();
		background();
		post("{targetId:'bob',data:{},opts:{message:'Look',image:'" + png("a.png", 30, 20) + "'}}");
		push();
		Bitmap icon = shown("Look").getLargeIcon().getBitmap();
		assertEquals(30, icon.getWidth());
		assertEquals(20, icon.getHeight());
	}

	@Test
	public void richPushIsCompositedIntoABigPicture() throws Exception {
		started();
		background();
		String base = png("b.png", 128, 128), layer = "{url:'" + png("c.png", 8, 8) + "',op:'multiply'}";
		String layers = "{layers:[{url:'" + base + "',bounds:{width:128,height:128}}," + layer + "]}";
		post("{targetId:'bob',opts:{message:'Rich',image:'" + base + "'},data:{rich_info:{icon:" + layers
				+ ",picture:" + layers + ",actions:[{text:'Play',icon:'icon',uri:'http://localhost/play'}]}}}");
		push();
		Notification n = shown("Rich");
		assertNotNull(n.getLargeIcon());
		Bitmap picture = n.extras.getParcelable(Notification.EXTRA_PICTURE);
		assertEquals(300, picture.getWidth());
		assertEquals(196, picture.getHeight());
		assertEquals("Play", n.actions[0].title);
		assertEquals("http://localhost/play", shadowOf(n.actions[0].actionIntent).getSavedIntent().getDataString());
		assertTrue(((Map<?, ?>) ReflectionHelpers.getStaticField(BatchedImageFetcher.class, "_fetchInfoMap")).isEmpty());
	}

	@Test
	public void richPushWithoutActionsOrPictureIsStillShown() throws Exception {
		started();
		background();
		String base = png("b.png", 128, 128), layers = "{layers:[{url:'" + base + "'}]}";
		post("{targetId:'bob',opts:{message:'Rich',image:'" + base + "'},data:{rich_info:{icon:" + layers
				+ ",picture:" + layers + "}}}");
		push();
		assertNotNull(shown("Rich").extras.getParcelable(Notification.EXTRA_PICTURE));
		post("{targetId:'bob',opts:{message:'Icon',image:'" + base + "'},data:{rich_info:{icon:" + layers + "}}}");
		push();
		assertNotNull(shown("Icon").getLargeIcon());
	}

	@Test
	public void compositeScalesANestedBaseOnceAndLeavesOutMissingImages() throws Exception {
		HashMap<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();
		bitmaps.put("b", Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888));
		Bitmap picture = NotificationBitmapCompositor.Composite(new JSONArray("[{layers:[{url:'b'}],"
				+ "bounds:{width:128,height:128}},{url:'missing'}]"), bitmaps, 64, 64);
		assertEquals(64, picture.getWidth());
	}

	@Test
	public void pushInTheForegroundGoesToTheGame() throws Exception {
		Activity activity = started();
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = activity.getComponentName();
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
		post("{targetId:'bob',data:{},opts:{title:'Hi',message:'Now'}}");
		push();
		JSONObject event = Apps.awaitEvent("WeebyNotification");
		assertFalse(event.getBoolean("fromStatusBar"));
		assertEquals("Now", event.getString("message"));
		assertEquals(0, statusBar().size());
	}

	@Test
	public void pushesAreFetchedInTurnAndSeenEventsDropped() {
		started();
		background();
		Request.setAuthKey(null); // no key set or stored: the server refuses the fetch
		push();
		Apps.waitFor(pushes::isEmpty);
		post("{targetId:'bob',data:{event_id:'e1'},opts:{message:'One'}}");
		push();
		push();
		shown("One");
		Apps.waitFor(pushes::isEmpty);
		post("{targetId:'bob',data:{event_id:'e1'},opts:{message:'Two'}}");
		push();
		Apps.waitFor(pushes::isEmpty);
		assertEquals(0, server.getPending("bob").size());
		assertEquals("One", text(statusBar().getNotification(0)));
	}
}
