package by.talriren.sdk;

import android.content.Context;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * Gets the push service's registration callback and hands the registration id to the API server.
 */
public class GCMIntentService extends GCMBaseIntentService {
	/** The GCM sender id (the push project's number) that the app registers with. */
	public static final String gcmKey = "403712345678";

	@Override
	protected void onRegistered(Context context, String registrationId) {
		NotificationManager.get().registerOnServer(context, registrationId);
	}
}
