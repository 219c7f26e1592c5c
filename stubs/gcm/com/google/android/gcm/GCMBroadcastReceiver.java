/*
 * Stand-in for Google's GCM client library (see GCMRegistrar): hands each GCM broadcast on to the
 * app's intent service, as named by getGCMIntentServiceClassName.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		// This stub takes no wake lock, unlike the GCM library's receiver.
		context.startService(new Intent(intent).setClassName(context, getGCMIntentServiceClassName(context)));
	}

	protected String getGCMIntentServiceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}
}
