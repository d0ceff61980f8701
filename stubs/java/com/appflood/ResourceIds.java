/*
 * Stand-in for the ad SDK's resource lookup: the app's resources and views found by name.
 */
package com.appflood;

import android.content.Context;

public class ResourceIds {
	public static int getResourceId(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int getViewId(Context context, String name) {
		return getResourceId(context, name, "id");
	}
}
