/*
 * Builds HTTP calls to a JSON API and sends them through one shared asynchronous client, reporting
 * each outcome once to a RequestHandler. Static setters hold the host, port, auth key, app id and
 * Android context for every request, while each instance holds its own method, path, URL
 * parameters and JSON body, filled by chained put calls. send either dispatches at once through
 * sendNow or parks the request in a static queue until flushQueue, and in both cases arms a
 * timeout. sendNow adds the key and app parameters, builds the URI, picks the HTTP verb and routes
 * responses, errors and timeouts into fireSuccess or fireFailure.
 */
package by.talriren.sdk;

import android.content.Context;
import android.os.Handler;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.calderix.logger;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.TimeoutException;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Weeby RPC calls wrapper. To make RPC call create this by the name of remote
 * function, then add parameters, and call send with callback handler.
 * <p>
 * Parameters value can be string, long, boolean, JSONArray, JSONObject or any
 * other value accepted by JSONObject.
 * <p>
 * This class using static fields to setup some global parameters such as API
 * domain, API key and Application ID. These parameters must be setup one time
 * at application startup.
 *
 */
public class Request {
	/**
	 * One client instance is shared by every request, so headers added to it in sendNow stay on it
	 * for all later calls.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();
	private static String host = "api.talriren.by";
	private static Context context;
	private static int port = 80;
	private static String authKey;
	/**
	 * Holds requests sent while queueing is on. flushQueue and the timeout runnable both lock on
	 * this object, so a timed-out request cannot be copied out and removed at the same moment.
	 */
	private static Vector<Request> queue = new Vector<Request>();
	private static boolean isQueueEnabled = false;
	private static String appId;
	private String method;
	private String path;
	private JSONObject jsonBody;
	private ArrayList<NameValuePair> urlParams;
	private RequestHandler callback;
	/**
	 * Set by the first fireSuccess or fireFailure call. Because a timeout, a late response and an
	 * early error can all report, this flag makes only the first one reach the callback.
	 */
	private boolean complete;
	/**
	 * Timeout in milliseconds, measured from send. A value of zero or less arms no timeout, and
	 * send then relies on the HTTP client alone to end the call.
	 */
	private long timeout = 45000L;
	private Handler timeoutHandler;

	/**
	 * Construct POST RPC call
	 * 
	 * @param function
	 *            REST API method name
	 */
	public Request(String function) {
		this.method = "POST";
		this.path = "/v1/" + function;
		urlParams = new ArrayList<NameValuePair>();
		jsonBody = new JSONObject();
	}

	/**
	 * Construct call by method and path
	 * 
	 * @param method
	 *            http method
	 * @param path
	 *            path in api
	 */
	public Request(String method, String path) {
		this.method = method;
		this.path = path;
		urlParams = new ArrayList<NameValuePair>();
		jsonBody = new JSONObject();
	}

	/**
	 * Allows set parameters in json body, using array as argument map
	 * 
	 * @param method
	 *            RPC function name
	 * @param argumentMap
	 *            is arry of pairs name=value. names must be `String`, values
	 *            any value accepted by JSONObject
	 * @param callback
	 *            is handler for RPC call
	 */
	public static void rpc(String method, Object[] argumentMap,
			RequestHandler callback) {
		Request r = new Request(method);
		// An odd length would leave the last name without a value and make the loop below read
		// past the end, so it is rejected up front. For example, {"a", 1, "b", true} gives the
		// body {"a":1,"b":true}.
		if ((argumentMap.length % 2) == 1)
			throw new RuntimeException("Argument map should be even numbered");
		for (int i = 0; i < argumentMap.length; i += 2) {
			// Each name must be a String; any other type throws ClassCastException, and the call
			// is then never sent.
			String name = (String) argumentMap[i];
			Object value = argumentMap[i + 1];
			r.putBodyParam(name, value);
		}
		r.send(callback);
	}

	public static void setContext(Context context) {
		Request.context = context;
	}

	/**
	 * Setup API key
	 * 
	 * @param authKey
	 *            API key
	 */
	public static void setAuthKey(String authKey) {
		Request.authKey = authKey;
	}

	/**
	 * Setup default app Id for all requests
	 * 
	 * @param appId
	 */
	public static void setAppId(String appId) {
		Request.appId = appId;
	}

	/**
	 * Setup API server location
	 * 
	 * @param host
	 * @param port
	 */
	public static void setServerHost(String host, int port) {
		Request.host = host;
		Request.port = port;
	}

	/**
	 * Add parameter into URL string
	 * 
	 * @param name
	 * @param value
	 * @return this Request for chain
	 */
	public Request putUrlParam(String name, String value) {
		this.urlParams.add(new BasicNameValuePair(name, value));
		return this;
	}

	public boolean hasUrlParam(String name) {
		// Linear scan by exact, case-sensitive name. sendNow uses it so that a caller's own key or
		// app parameter is not overridden or duplicated.
		for (NameValuePair param : urlParams) {
			if (param.getName().equals(name))
				return true;
		}
		return false;
	}

	/**
	 * Add parameter into JSON RPC body
	 * 
	 * @param name
	 * @param value
	 * @return this Request for chain
	 */
	public Request putBodyParam(String name, String value) {
		try {
			// putOpt skips the write when the name or the value is null, so passing null leaves
			// any earlier value for that name in place.
			jsonBody.putOpt(name, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return this;
	}

	/**
	 * Add parameter into JSON RPC body
	 * 
	 * @param name
	 * @param value
	 * @return this Request for chain
	 */
	public Request putBodyParam(String name, long value) {
		try {
			jsonBody.putOpt(name, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return this;
	}

	/**
	 * Add parameter into JSON RPC body
	 * 
	 * @param name
	 * @param value
	 * @return this Request for chain
	 */
	public Request putBodyParam(String name, boolean value) {
		try {
			jsonBody.putOpt(name, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return this;
	}

	/**
	 * Add parameter into JSON RPC body
	 * 
	 * @param name
	 * @param value
	 * @return this Request for chain
	 */
	public Request putBodyParam(String name, JSONArray value) {
		try {
			jsonBody.putOpt(name, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return this;
	}

	/**
	 * Add parameter into JSON RPC body
	 * 
	 * @param name
	 * @param value
	 * @return this Request for chain
	 */
	public Request putBodyParam(String name, JSONObject value) {
		try {
			jsonBody.putOpt(name, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return this;
	}

	/**
	 * Add parameter into JSON RPC body
	 * 
	 * @param name
	 * @param value
	 * @return this Request for chain
	 */
	public Request putBodyParam(String name, Object value) {
		try {
			jsonBody.putOpt(name, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return this;
	}

	/**
	 * Replace body with JSON object
	 * 
	 * @param map
	 * @return this Request for chain
	 */
	public Request putBody(JSONObject map) {
		// The passed object is used by reference, so later putBodyParam calls write into the
		// caller's object.
		jsonBody = map;
		return this;
	}

	/**
	 * Set request handler before request
	 * 
	 * @param cb
	 * @return this Request for chain
	 */
	public Request setRequestHandler(RequestHandler cb) {
		this.callback = cb;
		return this;
	}

	/**
	 * Send RPC request
	 * 
	 * @param cb
	 * @return this Request for chain
	 */
	public Request send(RequestHandler cb) {
		this.callback = cb;
		// Resolves to the static send(Request), so queueing and the timeout apply to this call
		// too.
		send(this);
		return this;
	}

	public boolean isComplete() {
		return complete;
	}

	private void fireSuccess(JSONObject result) {
		// A second outcome is dropped. For example, when the timeout fires first, a response that
		// arrives later does not reach the callback.
		if (complete)
			return;
		complete = true;
		if (callback != null)
			callback.onSuccess(result);
	}

	private void fireFailure(Throwable e) {
		if (complete)
			return;
		complete = true;
		if (callback != null)
			callback.onFailure(e);
	}

	/**
	 * Set timeout for a request
	 * 
	 * @param timeout
	 */
	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	/**
	 * Abstract response handler
	 */
	public static abstract class RequestHandler extends
			Callback<JSONObject> {

	}

	/**
	 * Send request, or put it into the queue when the queue is enabled
	 * 
	 * @param request
	 */
	public static void send(final Request request) {
		// The timeout below is armed even for queued requests, so time spent waiting in the queue
		// counts against it.
		if (isQueueEnabled) {
			queue.add(request);
		} else {
			sendNow(request);
		}

		if (request.timeout > 0) {
			// new Handler() binds to the calling thread's Looper, so send must run on a thread
			// that has one, such as the main thread.
			request.timeoutHandler = new Handler();
			request.timeoutHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					synchronized (Request.queue) {
						// Removing the request from the queue stops a later flushQueue from
						// dispatching a request that has already failed by timeout.
						queue.remove(request);
						request.fireFailure(new TimeoutException());
					}
				}
			}, request.timeout);
		}
	}

	public static void sendNow(final Request request) {
		// Runs only when no key is configured and the request carries none. Three storage keys are
		// tried in order, each read failure being logged and the next key tried.
		if (authKey == null && !request.hasUrlParam("key")) {
			// fall back to the auth key saved in global storage
			String res = null;
			try {
				res = GlobalStorage.readKeySync(context, "__WEEBY_GLOBAL_STORAGE____WEEBY__DATA__");
			} catch (Exception e) {
				logger.log(e);
			}
			if (res == null) {
				try {
					res = GlobalStorage.readKeySync(context, "WEEBY.DATA");
				} catch (Exception e) {
					logger.log(e);
				}
			}
			if (res == null) {
				try {
					res = GlobalStorage.readKeySync(context, "apidata");
				} catch (Exception e) {
					logger.log(e);
				}
			}
			try{
				// When no stored value was found, or it lacks authKey, the parse throws and is
				// logged; authKey then stays null and the request goes out without a key
				// parameter.
				JSONObject json = new JSONObject(res);
				String key = json.getString("authKey");
				Request.setAuthKey(key);
			}catch(Exception e){
				logger.log("could not read json object for authkey in Reqeust.java", e);
			}
		}
		

		if (authKey != null && !request.hasUrlParam("key"))
			request.putUrlParam("key", authKey);
		if (appId != null && !request.hasUrlParam("app"))
			request.putUrlParam("app", appId);
		System.out.println("auth key is " + (authKey != null ? "set" : "null"));
		System.out.println("appid key is " + appId);
		client.addHeader("connection", "close");

		URI uri = null;
		try {
			// The query is the URL parameters encoded as UTF-8; the scheme is always plain http.
			uri = URIUtils.createURI("http", host, port, request.path,
					URLEncodedUtils.format(request.urlParams, "UTF-8"), null);
		} catch (URISyntaxException e) {
			request.fireFailure(e);
			return;
		}
		// the logged URL leaves out the auth key's value
		final String uriFinal = uri.toString().replaceAll("([?&]key=)[^&]*", "$1***");
		logger.log("WeebyHttp     -> {} {}", request.method, uriFinal);
		AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String responseBody) {
				// Cancelling the pending timeout keeps it from holding the request until it fires;
				// even if it fired, complete would already block the callback.
				if (request.timeoutHandler != null)
					request.timeoutHandler.removeCallbacksAndMessages(null);
				logger.log("WeebyHttp 200 <- {} {}", request.method,
						uriFinal);
				logger.log("content: {}", responseBody);
				JSONObject json = null;
				try {
					// A literal "null" body or a missing body counts as success with an empty
					// object, while any other text that is not a JSON object is reported as a
					// failure.
					if ("null".equals(responseBody) || responseBody == null) json = new JSONObject();
					else json = new JSONObject(responseBody);
				} catch (JSONException e) {
					request.fireFailure(e);
					return;
				}
				request.fireSuccess(json);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				logger.log("WeebyHttp ERROR: {} {}", request.method,
						uriFinal);
				logger.log("exception: {}", error);
				logger.log("content: {}", content);
				if (request.timeoutHandler != null)
					request.timeoutHandler.removeCallbacksAndMessages(null);
				request.fireFailure(error);
			}
		};
		// GET and DELETE send no body, so whatever was put into jsonBody is ignored for them; POST
		// and PUT send it as UTF-8 application/json.
		if (request.method.equalsIgnoreCase("GET")) {
			client.get(uri.toString(), handler);
		} else if (request.method.equalsIgnoreCase("POST")) {
			try {
				StringEntity entity = new StringEntity(
						request.jsonBody.toString(), "UTF-8");
				client.post(null, uri.toString(), entity, "application/json",
						handler);
			} catch (UnsupportedEncodingException e) {
				request.fireFailure(e);
			}
		} else if (request.method.equalsIgnoreCase("PUT")) {
			try {
				StringEntity entity = new StringEntity(
						request.jsonBody.toString(), "UTF-8");
				client.put(null, uri.toString(), entity, "application/json",
						handler);
			} catch (UnsupportedEncodingException e) {
				request.fireFailure(e);
			}
		} else if (request.method.equalsIgnoreCase("DELETE")) {
			client.delete(uri.toString(), handler);
		} else {
			// An unsupported method fails at once; the timeout armed in send then finds complete
			// already set and does nothing.
			request.fireFailure(new IllegalArgumentException("HTTP method "
					+ request.method + " is not supported."));
		}
	}

	/**
	 * Send RPC request or batch of requests
	 * 
	 * @param requests
	 */
	public static void send(Request... requests) {
		// Each request is sent separately with its own timeout; nothing groups them into one HTTP
		// call.
		for (Request r : requests) {
			send(r);
		}
	}

	public static void enableQueue() {
		isQueueEnabled = true;
	}

	public static void flushQueue() {
		Vector<Request> q;
		synchronized (queue) {
			// Queueing is turned off inside the lock, so a send made during the flush goes out
			// directly instead of being left in the emptied queue.
			isQueueEnabled = false;
			q = new Vector<Request>(queue);
			queue.clear();
		}
		// The copy is dispatched outside the lock, so slow dispatching does not block a timeout
		// runnable waiting on the queue.
		for (Request r : q) {
			sendNow(r);
		}
	}
}
