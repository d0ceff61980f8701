package com.appflood.a;

import android.content.Context;

public class AdCache {
	public AdCache(String name, Context context) {
	}
}
