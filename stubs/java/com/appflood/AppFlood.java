/*
 * Stand-in for the ad SDK's AppFlood class: the notification style constant the helper starts with.
 */
package com.appflood;

public class AppFlood {
	public static final int NOTIFICATION_STYLE_TEXT = 1;
}
