package com.appflood.notification;

import android.graphics.Bitmap;

import com.appflood.d.AdConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A loopback ad server, set in AdConfig: a PNG for .png/.jpg paths, else "ok"; records paths. */
final class AdServer {
	final List<String> paths = new CopyOnWriteArrayList<>();
	final HttpServer http;
	final String url;

	AdServer() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		http.createContext("/", x -> {
			String path = x.getRequestURI().getPath();
			paths.add(path);
			byte[] body = path.matches(".*\\.(png|jpg)") ? png.toByteArray() : "ok".getBytes();
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		http.start();
		url = "http://localhost:" + http.getAddress().getPort() + "/";
		AdConfig.serverUrl = url;
		AdConfig.staticUrl = url + "s/";
	}
}
