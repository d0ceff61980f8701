/*
 * Stand-in for the game engine's event queue. Each pushed event is kept as the game would get it,
 * its name and fields as JSON, until the game (or a run) pops it.
 */
package com.calderix;

import com.calderix.event.Event;
import com.google.gson.Gson;

import java.util.LinkedList;

public class EventQueue {
	private static final Gson gson = new Gson();
	private static final LinkedList<String> events = new LinkedList<String>();

	public static void pushEvent(Event event) {
		String json = gson.toJson(event);
		synchronized (events) {
			events.add(json);
		}
		logger.log("{engine} event", json);
	}

	/** The oldest event not yet read, or null. */
	public static String popEvent() {
		synchronized (events) {
			return events.poll();
		}
	}
}
