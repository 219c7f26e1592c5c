/*
 * Stand-in for Google's GCM client library (com.google.android.gcm), which no registry serves, and
 * for Google's GCM service, which no longer exists. Only the members that com.prirerio calls.
 * Registration makes a new id on this device and delivers it to the app's own package as the
 * REGISTRATION broadcast that the service would send; no message ever leaves the device.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public final class GCMRegistrar {

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	// A new id for these senders, or the error INVALID_SENDER when no sender id is given.
	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName());
		// An empty senderIds gives the INVALID_SENDER broadcast in this stub, unlike the GCM
		// library, which throws IllegalArgumentException.
		boolean valid = senderIds.length > 0;
		for (String senderId : senderIds) {
			valid &= senderId != null && !senderId.trim().equals("");
		}
		if (valid) {
			intent.putExtra("registration_id", UUID.randomUUID().toString());
		} else {
			intent.putExtra("error", "INVALID_SENDER");
		}
		context.sendBroadcast(intent);
	}

	public static void unregister(Context context) {
		context.sendBroadcast(new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName())
				.putExtra("unregistered", context.getPackageName()));
	}

	// The stored id, or "" when not registered.
	public static String getRegistrationId(Context context) {
		// This stub keeps the id across app version changes, unlike the GCM library, which then
		// clears it and returns an empty string.
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(PROPERTY_REG_ID, "");
	}

	public static boolean isRegistered(Context context) {
		return getRegistrationId(context).length() > 0;
	}

	static void setRegistrationId(Context context, String regId) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(PROPERTY_REG_ID, regId).commit();
	}
}
