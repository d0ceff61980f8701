/*
 * Stand-in for the ad SDK's UrlResolver: a URL resolved against the ad server's address
 * (AdConfig.serverUrl). The one caller passes no parameters.
 */
package com.appflood.e;

import com.appflood.d.AdConfig;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class UrlResolver {
	public static URL buildUrl(String url, Map<String, String> params) throws MalformedURLException {
		return new URL(new URL(AdConfig.serverUrl), url);
	}
}
