package com.mivovel.kittyninjabeta3;

import static org.junit.Assert.*;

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
		assertTrue(activity.gameStarted);
	}
}
