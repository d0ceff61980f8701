/*
 * Stand-in for the ad SDK's UrlResolver: a URL resolved against the ad server's address
 * (AdConfig.serverUrl), with the parameters, if any, added as its query.
 */
package com.appflood.e;

import com.appflood.d.AdConfig;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class UrlResolver {
	public static URL buildUrl(String url, Map<String, String> params) throws MalformedURLException {
		URL full = new URL(new URL(AdConfig.serverUrl), url);
		if (params == null || params.isEmpty()) {
			return full;
		}
		StringBuilder query = new StringBuilder(full.getQuery() == null ? "" : full.getQuery());
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (query.length() > 0) {
				query.append('&');
			}
			query.append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8));
		}
		return new URL(full, full.getPath() + "?" + query);
	}
}
