/*
 * Receives GCM broadcasts and hands them to the intent service class whose name
 * getGCMIntentServiceClassName returns.
 */
package com.prirerio;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class CorePushBroadcastReceiver extends GCMBroadcastReceiver {
	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		// GCMIntentService で宣言した IntentService の class 名をここで指定します。
		return "com.prirerio.CorePushIntentService";
	}
}
