/*
 * Stand-in for the GCM client library's base service: it keeps the registration id that GCM
 * delivers and hands each intent to the app's callbacks.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService() {
		super("GCMIntentService");
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	/** Public, so that the host that runs the service here can hand it an intent. */
	@Override
	public final void onHandleIntent(Intent intent) {
		if (GCMRegistrar.ACTION_MESSAGE.equals(intent.getAction())) {
			onMessage(this, intent);
		} else if (intent.getStringExtra("error") != null) {
			onError(this, intent.getStringExtra("error"));
		} else if (intent.getStringExtra("unregistered") != null) {
			String regId = GCMRegistrar.getRegistrationId(this);
			GCMRegistrar.prefs(this).edit().remove(GCMRegistrar.REG_ID).commit();
			onUnregistered(this, regId);
		} else {
			String regId = intent.getStringExtra("registration_id");
			GCMRegistrar.prefs(this).edit().putString(GCMRegistrar.REG_ID, regId).commit();
			onRegistered(this, regId);
		}
	}
}
