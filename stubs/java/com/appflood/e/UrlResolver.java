package com.appflood.e;

import java.net.URL;
import java.util.Map;

public class UrlResolver {
	public static URL buildUrl(String path, Map<String, String> params) throws Exception {
		return new URL(path);
	}
}
