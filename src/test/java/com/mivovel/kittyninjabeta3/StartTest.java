package com.mivovel.kittyninjabeta3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import by.talriren.sdk.GCMIntentService;

import com.calderix.plugin.plugins.WeebyPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startsTheEngineThenTheGame() {
		kittyninjabeta3Activity activity = Apps.start();
		assertSame(activity, WeebyPlugin.get().getActivity());
		Intent register = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals(GCMIntentService.gcmKey, register.getStringExtra("sender"));
		assertTrue(activity.gameStarted);
	}
}
