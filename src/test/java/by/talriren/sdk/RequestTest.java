package by.talriren.sdk;

import static by.talriren.sdk.NotificationManagerTest.*;
import static org.junit.Assert.*;

import com.calderix.plugin.plugins.WeebyPlugin;
import com.mivovel.kittyninjabeta3.Apps;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {
	final List<Object> results = new ArrayList<Object>();
	final Request.RequestHandler handler = new Request.RequestHandler() {
		public void onSuccess(JSONObject result) {
			results.add(result);
		}

		public void onFailure(Throwable error) {
			results.add(error);
		}
	};

	@Before
	public void setUp() throws IOException {
		fresh();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void requestsQueuedSinceStartGoOutWhenAuthed() {
		gcm().edit().putString("regId", "r2").commit();
		Apps.start();
		Apps.waitFor(() -> !requests.isEmpty());
		WeebyPlugin.get().setAuthed("{\"authed\":true}");
		Apps.waitFor(() -> gcm().getBoolean("onServer", false));
		assertEquals("r2", server.getToken("alice", "kittyninja"));
	}

	@Test
	public void authKeyComesFromGlobalStorageWhenNoneIsSet() {
		started();
		Request.setAuthKey(null);
		GlobalStorage.writeKey(app, "WEEBY.DATA", "{\"authKey\":\"carol\"}", null);
		GlobalStorage.writeKey(app, "apidata", "{\"authKey\":\"dave\"}", null);
		Request.rpc("notifications.register-gcm", new Object[] {"token", "t"}, null);
		Apps.waitFor(() -> server.getToken("carol", "kittyninja") != null);
	}

	@Test
	public void callersOwnKeyGoesAloneAndNoKeyIsLogged() {
		started();
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		try {
			Request request = new Request("notifications.get-notifications").putUrlParam("key", "bob")
					.send((Request.RequestHandler) null);
			Apps.waitFor(request::isComplete);
		} finally {
			System.setOut(out);
		}
		assertTrue(log.toString(), log.toString().contains("get-notifications?key=***&app=kittyninja"));
	}

	@Test
	public void timeoutFailsTheCallbackOnce() {
		started();
		Request request = new Request("notifications.get-notifications");
		request.setTimeout(1);
		synchronized (server) { // the server answers only after the timeout
			request.send(handler);
			ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
		}
		Request later = new Request("notifications.get-notifications").send((Request.RequestHandler) null);
		Apps.waitFor(later::isComplete);
		assertEquals(1, results.size());
		assertTrue(results.get(0) instanceof TimeoutException);
	}

	@Test
	public void badRequestsFail() {
		started();
		new Request("PATCH", "/v1/notifications.get-notifications").send(handler);
		assertTrue(results.get(0) instanceof IllegalArgumentException);
		assertThrows(RuntimeException.class,
				() -> Request.rpc("notifications.register-gcm", new Object[] {"token"}, null));
	}
}
