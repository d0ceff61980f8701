/*
 * Stand-in for the ad SDK's AFListActivity$1: the app's resources and views found by name.
 */
package com.appflood;

import android.content.Context;

public class AFListActivity$1 {
	public static int getResourceId(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int getViewId(Context context, String name) {
		return getResourceId(context, name, "id");
	}
}
