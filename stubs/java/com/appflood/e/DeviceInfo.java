package com.appflood.e;

public class DeviceInfo {
	public static int screenWidth;
	public static int screenHeight;
	public static int sdkVersion;
}
