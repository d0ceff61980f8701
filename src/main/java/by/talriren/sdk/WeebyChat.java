/*
 * Wraps a native XMPP chat library for Java callers and turns its callbacks into events on the
 * shared EventQueue. The native libraries load once when the class is first used, and every xmpp
 * method below is a static native entry point. The public connect, send and presence methods
 * forward straight to those entry points and discard their int results. The on-prefixed methods
 * build WeebyChatConnectEvent, WeebyChatMessageEvent and WeebyChatMessageSuccessEvent objects and
 * push them to the queue.
 */
package by.talriren.sdk;

import com.calderix.EventQueue;
import com.calderix.event.Event;

import java.text.SimpleDateFormat;
import java.util.Date;

public class WeebyChat {
	private static boolean debug = false;

	public static void LOG(String s) {
		if (!debug)
			System.out.println("WeebyChat: " + s);
	}

	static {
		// Class initialization loads these libraries, so a missing one throws UnsatisfiedLinkError
		// the first time the class is used, before any native method can run.
		System.loadLibrary("gcl");
		System.loadLibrary("expat");
		System.loadLibrary("strophe");

		System.loadLibrary("weeby");
	}

	public void init() {
		// Passes this instance to the native side; the status code it returns is not checked.
		xmppInit(this);
	}

	public void online() {
		xmppOnline();
	}

	public void offline() {
		xmppOffline();
	}

	public void connect(String login, String password, String host) {
		xmppConnect(login, password, host);
	}

	public void disconnect() {
		xmppStop();
	}

	public void onConnect() {
		EventQueue.pushEvent(new WeebyChatConnectEvent(true));
	}

	public void onDisconnect() {
		EventQueue.pushEvent(new WeebyChatConnectEvent(false));
	}

	public void sendMessage(String id, String to, String body, String data) {
		try {
			// The body is handed over as UTF-8 bytes. Any exception, including a null body, is
			// swallowed, so a failed send leaves no trace here.
			xmppSendMessage(id, to, body.getBytes("UTF-8"), data);
		} catch (Exception e) {}
	}

	public void onMessage(String from, byte[] body, String data, String stamp,
			String id) {
		String msg_body = "";
		try {
			// Decodes with the platform default charset. A null body throws, and the message text
			// then stays "".
			msg_body = new String(body);
		} catch (Exception e) {
		}
		// Messages without a sender are dropped and produce no event.
		if (from != null) {
			long timestamp = 0;

			if (stamp != null) {
				try {
					// A stamp that is missing or does not match this pattern leaves the timestamp
					// at 0, which listeners receive as the time value.
					Date d = new SimpleDateFormat(
							"yyyy-MM-dd'T'HH:mm:ssZ").parse(stamp);
					if(d != null) timestamp = d.getTime();
				} catch (Exception e) {}

			}

			EventQueue.pushEvent(new WeebyChatMessageEvent(id, from,
					msg_body, data, timestamp));
		}
	}

	public void onMessageSent(String id, boolean success) {
		EventQueue.pushEvent(new WeebyChatMessageSuccessEvent(id, success));
	}

	private static native int xmppSendMessage(String uuid, String to,
			byte[] body, String data);

	private static native int xmppInit(WeebyChat chat);

	private static native int xmppOnline();

	private static native int xmppOffline();

	private static native int xmppConnect(String login, String password,
			String host);

	private static native boolean xmppIsConnected();

	private static native int xmppStop();

	public static class WeebyChatConnectEvent extends Event {
		/**
		 * Carries true when built by onConnect and false when built by onDisconnect.
		 */
		protected boolean isConnected;

		public WeebyChatConnectEvent(boolean state) {
			super("WeebyChatConnect");
			this.isConnected = state;
		}
	}

	public static class WeebyChatMessageEvent extends Event {
		/**
		 * Message id as passed to onMessage; it is the same value the sender gave to sendMessage
		 * only if the native side carries it through.
		 */
		protected String uuid;
		protected long timestamp;
		protected String from;
		protected String message;
		protected String data;

		public WeebyChatMessageEvent(String uuid, String from, String message,
				String data, long timestamp) {
			super("WeebyChatMessage");
			this.uuid = uuid;
			this.timestamp = timestamp;
			this.from = from;
			this.message = message;
			this.data = data;
		}
	}

	public static class WeebyChatMessageSentEvent extends Event {
		protected String uuid;
		protected String to;
		protected String message;

		public WeebyChatMessageSentEvent(String uuid, String to, String message) {
			super("WeebyChatMessageSent");
			this.uuid = uuid;
			this.message = message;
			this.to = to;
		}
	}

	/**
	 * Pairs a message id with the success flag reported to onMessageSent.
	 */
	public static class WeebyChatMessageSuccessEvent extends Event {
		protected String uuid;
		protected boolean success;

		public WeebyChatMessageSuccessEvent(String uuid, boolean success) {
			super("WeebyChatMessageSuccess");
			this.uuid = uuid;
			this.success = success;
		}
	}

}
