package com.appflood.b;

public class BitmapPool {
	public void release() {
	}
}
