/*
 * Stand-in for the ad SDK's AdConfig: the ad service's settings and what the SDK's init would set.
 * Settings, as Java system properties with loopback defaults:
 *   appflood.server_url  the ad server's address, against which URLs without a scheme are resolved
 *                        (default http://localhost:8080/)
 *   appflood.static_url  where the notification's and the dialog's images are served
 *                        (default http://localhost:8080/static/)
 */
package com.appflood.d;

public class AdConfig {
	public static String serverUrl = System.getProperty("appflood.server_url", "http://localhost:8080/");
	public static String staticUrl = System.getProperty("appflood.static_url", "http://localhost:8080/static/");
	public static String tickerText = "An app you may like";
	public static String dialogBannerImage = "dialog_banner.png";
	public static String negativeButtonImage = "dialog_no.png";
	public static String negativeButtonPressedImage = "dialog_no_pressed.png";
	public static String positiveButtonImage = "dialog_yes.png";
	public static String positiveButtonPressedImage = "dialog_yes_pressed.png";
	/** Set from the ad service's answers; null until then. */
	public static String token;
	public static String notificationSetting;
}
