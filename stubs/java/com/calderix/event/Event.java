/* Stand-in for the game engine's event base class: an event has a name, and its fields go to the game. */
package com.calderix.event;

public class Event {
	protected String name;

	public Event(String name) {
		this.name = name;
	}
}
