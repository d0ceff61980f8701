package com.appflood.d;

public class AdConfig {
	public static String token;
	public static String staticUrl;
	public static String tickerText;
	public static String notificationSetting;
	public static String dialogBannerImage;
	public static String negativeButtonImage;
	public static String negativeButtonPressedImage;
	public static String positiveButtonImage;
	public static String positiveButtonPressedImage;
}
