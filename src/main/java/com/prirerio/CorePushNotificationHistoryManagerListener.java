/*
 * Two no-argument callbacks an implementer receives, one for success, one for failure.
 */
package com.prirerio;

public interface CorePushNotificationHistoryManagerListener {
	
	public void notificationHistoryManagerSuccess();
	
	public void notificationHistoryManagerFail();

}
