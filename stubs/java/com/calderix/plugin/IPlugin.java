/* Stand-in for the game engine's plug-in interface: the calls a plug-in gets from its host. */
package com.calderix.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public interface IPlugin {
	void onCreateApplication(Context applicationContext);
	void onCreate(Activity activity, Bundle savedInstanceState);
	void onStart();
	void onStop();
	void onDestroy();
	void onNewIntent(Intent intent);
	void setInstallReferrer(String referrer);
	void onActivityResult(Integer request, Integer result, Intent data);
	boolean consumeOnBackPressed();
	void onBackPressed();
	void onRenderPause();
	void onRenderResume();
	void onPause();
	void onResume();
}
