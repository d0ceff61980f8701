/*
 * Stand-in for the SDK's API server (the maker's hosted service, which can't be reached here): an
 * HTTP server on loopback with the calls the app makes, POST /v1/<function> with a JSON body and
 * the URL params key and app, kept in memory, and GET /files/<name> of the files of a folder, so
 * the image URLs of a notification point at this machine. The auth key stands for the user: the
 * key is the user's id, so a notification sent with key "alice" to targetId "bob" waits for the
 * calls made with key "bob". A call without a key is refused.
 * Run: mvn -q compile exec:java -Dexec.mainClass=by.talriren.stub.ApiServer -Dexec.args="PORT FOLDER"
 */
package by.talriren.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class ApiServer {
	private final HttpServer server;
	private final File folder;
	/** Push tokens by user and app ("user app"). */
	private final Map<String, String> tokens = new HashMap<String, String>();
	/** Notifications sent to each user and not fetched yet. */
	private final Map<String, JsonArray> pending = new HashMap<String, JsonArray>();
	private int lastId = 0;

	public ApiServer(int port, File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/v1/", this::call);
		server.createContext("/files/", this::file);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		ApiServer server = new ApiServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("API server on http://localhost:" + server.getPort() + "/, files of " + args[1]);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The push token that the user's app registered, or null. */
	public synchronized String getToken(String user, String app) {
		return tokens.get(user + " " + app);
	}

	/** The user's notifications waiting to be fetched, as the fetch would give them. */
	public synchronized JsonArray getPending(String user) {
		JsonArray items = pending.get(user);
		return items != null ? items.deepCopy() : new JsonArray();
	}

	private void call(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query != null ? query.split("&") : new String[0]) {
			String[] nameValue = pair.split("=", 2);
			params.putIfAbsent(URLDecoder.decode(nameValue[0], "UTF-8"),
					nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
		}
		String user = params.get("key");
		String function = exchange.getRequestURI().getPath().substring("/v1/".length());
		if (!exchange.getRequestMethod().equals("POST")) {
			reply(exchange, 405, "{\"error\":\"POST only\"}");
			return;
		}
		if (user == null) {
			reply(exchange, 401, "{\"error\":\"no key\"}");
			return;
		}
		JsonObject result = new JsonObject();
		try {
			JsonObject body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(),
					StandardCharsets.UTF_8)).getAsJsonObject();
			synchronized (this) {
				if (function.equals("notifications.register-gcm")) {
					tokens.put(user + " " + params.get("app"), body.get("token").getAsString());
				} else if (function.equals("notifications.send-targeted-notification")) {
					JsonObject source = new JsonObject();
					source.addProperty("id", user);
					JsonObject item = new JsonObject();
					item.addProperty("id", String.valueOf(++lastId));
					item.add("source", source);
					item.add("opts", body.get("opts"));
					item.add("data", body.get("data"));
					pending.computeIfAbsent(body.get("targetId").getAsString(), k -> new JsonArray()).add(item);
					result.addProperty("id", item.get("id").getAsString());
				} else if (function.equals("notifications.get-notifications")) {
					JsonArray items = pending.remove(user);
					result.add("items", items != null ? items : new JsonArray());
				} else {
					reply(exchange, 404, "{\"error\":\"no such function\"}");
					return;
				}
			}
		} catch (RuntimeException e) {
			reply(exchange, 400, "{\"error\":\"bad request\"}");
			return;
		}
		reply(exchange, 200, result.toString());
	}

	private void file(HttpExchange exchange) throws IOException {
		File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		send(exchange, 200, Files.readAllBytes(file.toPath()));
	}

	private static void reply(HttpExchange exchange, int status, String json) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		send(exchange, status, json.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
