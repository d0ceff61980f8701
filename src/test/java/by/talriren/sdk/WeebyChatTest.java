package by.talriren.sdk;

import static org.junit.Assert.*;

import com.calderix.plugin.plugins.WeebyPlugin;
import com.mivovel.kittyninjabeta3.Apps;

import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The game's chat through WeebyPlugin, against the chat server of stubs/prosody/start.sh. */
@RunWith(RobolectricTestRunner.class)
public class WeebyChatTest {
	private static final String LOGIN = "{\"id\":\"player1\",\"host\":\"localhost\",\"key\":";
	/** Not ASCII, so that a wrong charset on the way shows. */
	private static final String BODY = "\u0413\u043e\u0442\u043e\u0432? \u5fcd\u8005";

	private static boolean connectEvent() {
		return Apps.awaitEvent("WeebyChatConnect").optBoolean("isConnected");
	}

	private static WeebyPlugin connect(String key) {
		WeebyPlugin.get().connectToChatServer(LOGIN + "\"" + key + "\"}");
		return WeebyPlugin.get();
	}

	private static void disconnect(WeebyPlugin weeby) {
		weeby.disconnectFromChatServer("{}");
		assertFalse(connectEvent());
	}

	/** Sends to that account; returns the uuid. */
	private static String send(WeebyPlugin weeby, String to) {
		String uuid = UUID.randomUUID().toString();
		weeby.sendChatMessageTo("{\"uuid\":\"" + uuid
				+ "\",\"id\":\"" + to + "\",\"message\":\"" + BODY + "\",\"dataStr\":\"{\\\"a\\\":1}\"}");
		return uuid;
	}

	/** The next event of that name for that uuid, skipping others (of earlier runs). */
	private static JSONObject await(String name, String uuid) {
		JSONObject event;
		while (!uuid.equals((event = Apps.awaitEvent(name)).optString("uuid"))) {
		}
		return event;
	}

	private static void assertReceived(String uuid, boolean delayed) {
		JSONObject message = await("WeebyChatMessage", uuid);
		assertEquals("player1", message.optString("from"));
		assertEquals(BODY, message.optString("message"));
		assertEquals("{\"a\":1}", message.optString("data"));
		assertEquals(delayed, message.optLong("timestamp") != 0);
	}

	@Test
	public void connectsOnlyWithHostAndPasswordThenDisconnects() {
		Apps.start();
		WeebyPlugin weeby = WeebyPlugin.get();
		weeby.connectToChatServer("{\"id\":\"player1\",\"key\":\"secret1\"}");
		connect("wrong");
		assertFalse(connectEvent());
		connect("secret1");
		assertTrue(connectEvent());
		disconnect(weeby);
		String uuid = send(weeby, "player1");
		assertFalse(await("WeebyChatMessageSuccess", uuid).optBoolean("success"));
	}

	@Test
	public void sendsBodyAndDataAndTellsOfErrors() {
		Apps.start();
		WeebyPlugin weeby = connect("secret1");
		assertTrue(connectEvent());
		weeby.online("{}");
		String uuid = send(weeby, "player1");
		assertTrue(await("WeebyChatMessageSuccess", uuid).optBoolean("success"));
		assertReceived(uuid, false);
		uuid = send(weeby, "nobody");
		assertTrue(await("WeebyChatMessageSuccess", uuid).optBoolean("success"));
		assertFalse(await("WeebyChatMessageSuccess", uuid).optBoolean("success"));
		disconnect(weeby);
	}

	@Test
	public void holdsMessagesWhileOfflineAndDeliversThemStamped() {
		Apps.start();
		WeebyPlugin weeby = connect("secret1");
		assertTrue(connectEvent());
		weeby.offline("{}");
		String uuid = send(weeby, "player1");
		assertTrue(await("WeebyChatMessageSuccess", uuid).optBoolean("success"));
		weeby.online("{}");
		assertReceived(uuid, true);
		disconnect(weeby);
	}
}
