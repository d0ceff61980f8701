/*
 * Starts the game against a local ApiServer. It checks that startup registers the activity with
 * the plugin, starts GCM registration with the SDK's sender key, and starts the game.
 */
package com.mivovel.kittyninjabeta3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import by.talriren.sdk.GCMIntentService;
import by.talriren.sdk.Request;
import by.talriren.stub.ApiServer;

import com.calderix.plugin.plugins.WeebyPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startsTheEngineThenTheGame() throws Exception {
		// Port 0 picks a free port; files are served from the app's cache dir.
		ApiServer server = new ApiServer(0, RuntimeEnvironment.getApplication().getCacheDir());
		Request.setServerHost("localhost", server.getPort());
		kittyninjabeta3Activity activity = Apps.start();
		// Only requests made while the activity was starting can reach the server.
		server.stop();
		assertSame(activity, WeebyPlugin.get().getActivity());
		Intent register = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals(GCMIntentService.gcmKey, register.getStringExtra("sender"));
		assertTrue(activity.gameStarted);
	}
}
