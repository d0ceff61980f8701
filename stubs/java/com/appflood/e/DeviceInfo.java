/*
 * Stand-in for the ad SDK's DeviceInfo: the device's screen size in pixels and its SDK level.
 */
package com.appflood.e;

import android.content.res.Resources;
import android.os.Build;

public class DeviceInfo {
	public static final int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
	public static final int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
	public static final int sdkVersion = Build.VERSION.SDK_INT;
}
