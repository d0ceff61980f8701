package com.appflood;

public class AppFlood {
	public static final int NOTIFICATION_STYLE_TEXT = 1;
}
