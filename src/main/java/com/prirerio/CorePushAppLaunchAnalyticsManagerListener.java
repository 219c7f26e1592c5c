/*
 * Callbacks the launch analytics task uses to report success or failure.
 */
package com.prirerio;

public interface CorePushAppLaunchAnalyticsManagerListener {
	
	//起動アナリティクス送信成功時
	public void appLaunchAnalyticsManagerSuccess();
	//起動アナリティクス送信失敗時
	public void appLaunchAnalyticsManagerFail();
	
}
