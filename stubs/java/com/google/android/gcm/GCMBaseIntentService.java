/*
 * Stand-in for the GCM client library's GCMBaseIntentService: handles the push service's
 * registration intent (action com.google.android.c2dm.intent.REGISTRATION, extra
 * registration_id), keeps the id and calls onRegistered.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService() {
		super("GCMIntentService");
	}

	/**
	 * Handles only registration; the library also calls onMessage and onError.
	 */
	@Override
	protected final void onHandleIntent(Intent intent) {
		String regId = intent.getStringExtra("registration_id");
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction()) && regId != null) {
			GCMRegistrar.setRegistrationId(this, regId);
			onRegistered(this, regId);
		}
	}

	protected abstract void onRegistered(Context context, String registrationId);
}
