/*
 * Robolectric tests of the plugin that links the game activity to the SDK. Each test starts the
 * game through Apps.start and calls a plugin method with a JSON argument string. It then checks
 * the method's answer, the activity the game starts, or an event the game receives, read from the
 * shared EventQueue with Apps.awaitEvent. Lifecycle steps on an activity that is already running
 * go through host instead of building a new activity.
 */
package com.calderix.plugin.plugins;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.telephony.TelephonyManager;

import by.talriren.sdk.NotificationManager;
import by.talriren.sdk.OverrideActivity;
import by.talriren.sdk.R;
import by.talriren.sdk.Request;

import com.mivovel.kittyninjabeta3.Apps;
import com.mivovel.kittyninjabeta3.kittyninjabeta3Activity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class WeebyPluginTest {
	private final Instrumentation host = ShadowInstrumentation.getInstrumentation();

	@Test
	public void globalStorageKeepsValuesAcrossRestarts() {
		Apps.start();
		WeebyPlugin.get().writeToGlobalStorage("{\"key\":\"k\",\"value\":\"v\"}");
		// A malformed argument must not throw. After the restart the stored value is read back,
		// while a malformed read or a read without a key gives null.
		WeebyPlugin.get().writeToGlobalStorage("{bad");
		Apps.start();
		assertEquals("v", WeebyPlugin.get().readFromGlobalStorage("{\"key\":\"k\"}"));
		assertNull(WeebyPlugin.get().readFromGlobalStorage("{bad"));
		assertNull(WeebyPlugin.get().readFromGlobalStorage("{}"));
	}

	@Test
	public void openSmsOpensTheSmsScreen() {
		Activity game = Apps.start();
		WeebyPlugin.get().openSMS("{\"address\":\"5550123\",\"body\":\"hi\"}");
		Intent sms = shadowOf(game).getNextStartedActivity();
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals("5550123 hi", sms.getStringExtra("address") + " " + sms.getStringExtra("sms_body"));
		// With no fields, both extras are expected to be empty strings: joined with a space they
		// give a single space, whereas missing extras would give null null.
		WeebyPlugin.get().openSMS("{}");
		sms = shadowOf(game).getNextStartedActivity();
		assertEquals(" ", sms.getStringExtra("address") + " " + sms.getStringExtra("sms_body"));
	}

	@Test
	public void openPackageLaunchesTheAppElseItsStorePage() {
		Activity game = Apps.start();
		ShadowPackageManager pm = shadowOf(game.getPackageManager());
		ComponentName other = new ComponentName("com.other", "com.other.Main");
		// Registering a MAIN/LAUNCHER filter gives com.other a launch intent, which openPackage is
		// expected to start.
		pm.addActivityIfNotPresent(other);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(other, launcher);
		WeebyPlugin.get().openPackage("{\"packageName\":\"com.other\"}");
		assertEquals(other, shadowOf(game).getNextStartedActivity().getComponent());

		// From here startActivity throws when nothing resolves the intent, so a store page can be
		// opened only once it is registered below.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		String[] pages = { "http://play.google.com/store/apps/details?id=com.absent", "market://details?id=com.absent" };
		// The first pass registers only the http page and expects it to open. The second pass adds
		// the market page while the http page stays registered, and expects the market page, so
		// the market page wins when both resolve.
		for (String page : pages) {
			ResolveInfo store = new ResolveInfo();
			store.activityInfo = new ActivityInfo();
			store.activityInfo.packageName = "com.store";
			store.activityInfo.name = "com.store.Main";
			pm.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), store);
			WeebyPlugin.get().openPackage("{\"packageName\":\"com.absent\"}");
			assertEquals(page, shadowOf(game).getNextStartedActivity().getDataString());
		}
	}

	@Test
	public void requestsCountryAndNumberOfTheDevice() {
		Activity game = Apps.start();
		TelephonyManager phone = game.getSystemService(TelephonyManager.class);
		shadowOf(phone).setSimCountryIso("gb");
		shadowOf(phone).setLine1Number("+447400123456");
		assertEquals("{\"iso\":\"gb\"}", WeebyPlugin.get().requestCountryIso("{}"));
		assertEquals("{\"number\":\"+447400123456\"}", WeebyPlugin.get().requestPhoneNumber("{}"));
	}

	@Test
	public void externalGameReturnsItsStateToTheGame() throws Exception {
		kittyninjabeta3Activity game = Apps.start();
		WeebyPlugin.get().launchExternalGame("{\"state\":{}}");
		// A call without gameType is expected to start nothing.
		assertNull(shadowOf(game).getNextStartedActivity());
		for (String end : new String[] { "WeebyFinishGame", "WeebyCancelGame" }) {
			WeebyPlugin.get().launchExternalGame("{\"gameType\":\"quiz\",\"state\":{\"level\":2}}");
			// The game's view is expected to be detached as soon as the call returns.
			assertFalse(game.glView.attached);
			Intent start = shadowOf(game).getNextStartedActivity();
			assertEquals(OverrideActivity.class.getName(), start.getComponent().getClassName());
			// Pauses the game as the system would before the override screen comes up.
			host.callActivityOnPause(game);
			OverrideActivity screen = Robolectric.buildActivity(OverrideActivity.class, start).setup().get();
			// The done button ends the external game with the finish event; back ends it with the
			// cancel event.
			if (end.equals("WeebyFinishGame")) screen.findViewById(R.id.done_button).performClick();
			else screen.onBackPressed();
			assertTrue(screen.isFinishing());
			Intent back = shadowOf(screen).getNextStartedActivity();
			assertEquals(game.getComponentName(), back.getComponent());
			// The reply targets the game's component with REORDER_TO_FRONT, so the existing
			// instance is brought forward; the test therefore hands it to the same game through
			// onNewIntent.
			assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
			host.callActivityOnNewIntent(game, back);
			host.callActivityOnResume(game);
			assertTrue(game.glView.attached);
			// The state object comes back unchanged, carried as a string inside the event.
			assertEquals("{\"level\":2}", Apps.awaitEvent(end).getString("state"));
		}
		// A plain resume, with no external game returning, must not re-attach the view.
		game.glView.attached = false;
		host.callActivityOnResume(game);
		assertFalse(game.glView.attached);
	}

	@Test
	public void notificationTapReachesTheGame() throws Exception {
		Intent tap = new Intent(RuntimeEnvironment.getApplication(), kittyninjabeta3Activity.class)
				.putExtra(NotificationManager.ID, "n1").putExtra(NotificationManager.SOURCE, "s")
				.putExtra(NotificationManager.TITLE, "t").putExtra(NotificationManager.MESSAGE, "m")
				.putExtra(NotificationManager.TYPE, "gift").putExtra(NotificationManager.DATA, "{}");
		// Delivers the tap to a game that is already running; Apps.start has drained older events
		// first.
		host.callActivityOnNewIntent(Apps.start(), tap);
		JSONObject event = Apps.awaitEvent("WeebyNotification");
		assertEquals("n1 {} true", event.getString("id") + " " + event.getString("jsonExtras") + " "
				+ event.getBoolean("fromStatusBar"));
		// A cold start with the same intent must also report that the tap came from the status
		// bar.
		Robolectric.buildActivity(kittyninjabeta3Activity.class, tap).setup();
		assertTrue(Apps.awaitEvent("WeebyNotification").getBoolean("fromStatusBar"));
	}

	@Test
	public void overridesFileMovesRequestsInADebuggableBuild() throws Exception {
		// Port 0 lets the system choose a free port; the handler records the path of each request.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		String[] path = new String[1];
		server.createContext("/", exchange -> {
			path[0] = exchange.getRequestURI().getPath();
			exchange.close();
		});
		server.start();
		File dir = new File("/sdcard");
		// made records whether the test created the folder, so the finally block removes only what
		// the test added.
		boolean made = dir.mkdir();
		File file = new File(dir, ".weeby.overrides");
		String text = "{\"apiHost\":\"localhost\",\"apiPort\":" + server.getAddress().getPort() + "}";
		Files.write(file.toPath(), text.getBytes());
		try {
			Apps.start();
			// Without the debuggable flag the overrides file is ignored; once the flag is set, the
			// next start returns the file's text exactly as written.
			assertNull(WeebyPlugin.get().getOverrides(null));
			RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
			Apps.start();
			assertEquals(text, WeebyPlugin.get().getOverrides(null));
			Request.sendNow(new Request("ping"));
			Apps.waitFor(() -> path[0] != null);
			// The request is expected to go to the host and port named in the file, with its path
			// under /v1/.
			assertEquals("/v1/ping", path[0]);
		} finally {
			file.delete();
			if (made) dir.delete();
			server.stop(0);
		}
	}

	@Test
	public void pauseAndResumeSetBackground() {
		Activity game = Apps.start();
		host.callActivityOnPause(game);
		assertTrue(WeebyPlugin.get().isInBackground());
		host.callActivityOnResume(game);
		assertFalse(WeebyPlugin.get().isInBackground());
	}

	@Test
	public void connectivityChangeReachesTheGame() throws Exception {
		Activity game = Apps.start();
		game.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The test expects the device to count as online.
		assertTrue(Apps.awaitEvent("WeebyNetworkChange").getBoolean("isOnline"));
	}
}
