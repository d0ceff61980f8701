/*
 * Test helpers that share the game's static EventQueue: start drains it, and awaitEvent pops from
 * it. waitFor is the polling loop that both awaitEvent and the tests build on. Events popped while
 * looking for another name are dropped, so a test must await events in the order they are sent.
 */
package com.mivovel.kittyninjabeta3;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calderix.EventQueue;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/** Starts the app as its launcher does, and waits for what it hands to the game. */
public final class Apps {
	private Apps() {
	}

	/** Starts kittyninjabeta3Activity with the events of earlier runs dropped. */
	public static kittyninjabeta3Activity start() {
		// Without this drain, an event left over from an earlier test could satisfy awaitEvent.
		while (EventQueue.popEvent() != null) {
		}
		return Robolectric.buildActivity(kittyninjabeta3Activity.class).setup().get();
	}

	/** Runs the main looper and waits until the condition holds, failing after ten seconds. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			// Idling runs the work posted to the main looper between checks, so the condition can
			// see its effects.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The next event of that name that the game gets, skipping others; fails after ten seconds. */
	public static JSONObject awaitEvent(String name) {
		JSONObject[] found = new JSONObject[1];
		waitFor(() -> {
			// Stops popping once a match is found, so any events after it stay queued.
			for (String json; found[0] == null && (json = EventQueue.popEvent()) != null;) {
				JSONObject event = json(json);
				if (name.equals(event.optString("name"))) found[0] = event;
			}
			return found[0] != null;
		});
		return found[0];
	}

	public static JSONObject json(String text) {
		try {
			return new JSONObject(text);
		} catch (org.json.JSONException e) {
			throw new AssertionError(e);
		}
	}
}
