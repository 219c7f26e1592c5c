/*
 * Receives push-service callbacks on the device and talks to the token registration server. On
 * registration it saves the app's notification settings to shared preferences, then posts the
 * device token with device, category, location and user fields. On unregistration it posts the
 * same token with mode 2. On each incoming message it reads title, message, url and push id from
 * the intent and shows a status-bar notification, a dialog activity, or both. Settings come from
 * the CorePushManager singleton, falling back to the saved preferences when the singleton's values
 * are unset, and the notification extras use the cp_ keys that CorePushManager's getters read
 * back.
 */
package com.prirerio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CorePushIntentService extends GCMBaseIntentService 
{

	private static final String LOG_TAG = "COREPUSH";
	
	/**
	 * Extra names the push payload carries. onMessage reads each with getStringExtra, which gives
	 * null when a key is absent.
	 */
	private static final String COREPUSH_DATA_TITLE = "title";
	private static final String COREPUSH_DATA_MESSAGE = "message";
	private static final String COREPUSH_DATA_URL = "url";
	private static final String COREPUSH_DATA_PUSH_ID = "push_id";

	public CorePushIntentService() 
	{
		// The sender id is read once, when the system constructs the service, so setSenderId must
		// have run in this process beforehand or the base class receives null.
		super(CorePushManager.getInstance().getSenderId());
	}

	/**
	 * Called by the base class with a new registration id. Settings are saved first, then the
	 * token is posted; a failed post is dropped quietly, with nothing retried in this method.
	 */
	@Override
	protected void onRegistered(Context context, String registrationId) 
	{

		Log.d(LOG_TAG, "device token (onRegistered): " + registrationId);
		
		// Same preference file and keys that onMessage reads. The singleton keeps its values only
		// in memory, so these copies let onMessage show notifications in a process where the app's
		// setters have not run.
		SharedPreferences pref = context.getSharedPreferences("CORE_PUSH_PREFERENCE", Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = pref.edit();
		
		Class<?> activity = CorePushManager.getInstance().getActivity();
		
		int iconResourceId = CorePushManager.getInstance().getIconResourceId();
		
		int notificationStyle = CorePushManager.getInstance().getNotificationStyle();
		
		// Each setting is stored only when set: a null activity, icon id 0 and style -1 count as
		// unset, so an earlier stored value is left in place.
		if ( activity != null ) {
			
			editor.putString("CORE_PUSH_ACTIVITY_CLASS", activity.getName());
			
		}
		
		if ( iconResourceId != 0 ) {
			
			editor.putInt("CORE_PUSH_ICON_RESOURCE_ID", iconResourceId);
			
		}
		
		if ( notificationStyle != -1 ) {
			
			editor.putInt("CORE_PUSH_NOTIFICATION_STYLE", notificationStyle);
		}
		
		// commit writes synchronously, so the settings are on disk before the blocking request
		// below starts.
		editor.commit();
		
		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		nameValuePair.add(new BasicNameValuePair("config_key", CorePushManager.getInstance().getConfigKey()));
		nameValuePair.add(new BasicNameValuePair("device_token", registrationId));
		
		// device_id is the hashed or raw id from CorePushDeviceInfoManager when ids are enabled,
		// otherwise the fixed value "1".
		if ( CorePushManager.getInstance().isDeviceIdEnabled() ) {
			
			if ( CorePushManager.getInstance().isHashedDeviceIdEnabled() ) {
				
				String hashedDeviceId = CorePushDeviceInfoManager.getHashedDeviceId(context);
				
				nameValuePair.add(new BasicNameValuePair("device_id", hashedDeviceId));
				
			}else{
				
				String deviceId = CorePushDeviceInfoManager.getDeviceId(context);
				
				nameValuePair.add(new BasicNameValuePair("device_id", deviceId));
				
			}
			
		}else{
			
			nameValuePair.add(new BasicNameValuePair("device_id", "1"));
			
		}
		
		
		// The multi-category map takes priority over the plain list. For a map {area: [1, 2]} the
		// field is the JSON text {"area":"1,2"}; for a list [3, 7] it is "3,7"; with neither, or
		// an empty result, it is "1".
		String categoryId = "1";
		
		Map<String, List<String>> multiCategoryIds = CorePushManager.getInstance().getMultiCategoryIds();
		
		if (multiCategoryIds != null && !multiCategoryIds.isEmpty()) {
			
			categoryId = getMultiCategoryIds(multiCategoryIds);
			
			if (categoryId == null || categoryId.equals("")) {
				
				categoryId = "1";
				
			}
			
		}else{
			
			List<String> categoryIds = CorePushManager.getInstance().getCategoryIds();
			
			if ( categoryIds != null && (categoryIds.size() != 0) ) {
				
				categoryId = getCategoryIds(categoryIds);
				
			}else{
				
				categoryId = "1";
				
			}
			
		}
		
		nameValuePair.add(new BasicNameValuePair("category_id", categoryId));
		
		// mode is 1 here and in CorePushManager's location report, and 2 in onUnregistered, which
		// posts to the same URL.
		nameValuePair.add(new BasicNameValuePair("mode", "1"));
		nameValuePair.add(new BasicNameValuePair("last_use", CorePushDeviceInfoManager.getLastUpdatedDate()));
		
		nameValuePair.add(new BasicNameValuePair("device_name", CorePushDeviceInfoManager.getDeviceName()));
		nameValuePair.add(new BasicNameValuePair("os_version", CorePushDeviceInfoManager.getOSVersion()));
		
		Location location = CorePushManager.getInstance().getCurrentLocation();		
		
		// Without a known fix, lat and lon are sent as "0". The fix comes from
		// CorePushManager.reportCurrentLocation, so it stays null until that listener has received
		// one.
		if (location == null) {
			
			nameValuePair.add(new BasicNameValuePair("lat", "0"));
			nameValuePair.add(new BasicNameValuePair("lon", "0"));
			
		}else{
			
			double latitude = CorePushManager.getInstance().getCurrentLocation().getLatitude();
			double longitude = CorePushManager.getInstance().getCurrentLocation().getLongitude();			
			
			nameValuePair.add(new BasicNameValuePair("lat", String.valueOf(latitude)));
			nameValuePair.add(new BasicNameValuePair("lon", String.valueOf(longitude)));
		}
		
		String appUserId = CorePushManager.getInstance().getAppUserId();
		
		// app_user_id is left out entirely when it is null or only whitespace.
		if ( ( appUserId != null ) && ( !appUserId.trim().equals("") ) ) {
			
			nameValuePair.add(new BasicNameValuePair("app_user_id", appUserId));
		}
		
		try {
			String ret = "";

			URI uri = new URI(CorePushManager.getInstance().getTokenRegistUrl());
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(uri);

			// This body is UTF-8, as are the unregistration and location requests.
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair, "UTF-8"));

			// This blocking request runs on the intent service's worker thread, not the main
			// thread.
			HttpResponse response = httpclient.execute(httpPost);
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			response.getEntity().writeTo(byteArrayOutputStream);
			// The body is decoded with the platform default charset and must be a JSON object, or
			// the JSONObject constructor throws and the outer catch returns.
			ret += byteArrayOutputStream.toString();

			JSONObject json = new JSONObject(ret);

			try {

				// status is read but not acted on, so a reply with any integer status ends the
				// method the same way; only a missing or non-integer status takes the early
				// return.
				json.getInt("status");

			} catch (JSONException e) {

				return;

			} catch (Exception e) {

				return;
			}

		} catch (Exception e) {

			return ;

		}
		
		
		
	}

	/**
	 * Called after GCMRegistrar.unregister, which CorePushManager.removeToken triggers. It posts
	 * the token with mode 2 and the fixed device_id and category_id "1", plus app_user_id when
	 * set; the reply is handled as in onRegistered.
	 */
	@Override
	protected void onUnregistered(Context context, String registrationId) 
	{
		
		Log.d(LOG_TAG, "device token (onUnregistered): " + registrationId);
		
		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		nameValuePair.add(new BasicNameValuePair("config_key", CorePushManager.getInstance().getConfigKey()));
		nameValuePair.add(new BasicNameValuePair("device_token", registrationId));
		nameValuePair.add(new BasicNameValuePair("device_id", "1"));
		nameValuePair.add(new BasicNameValuePair("category_id", "1"));
		nameValuePair.add(new BasicNameValuePair("mode", "2"));
		
		String appUserId = CorePushManager.getInstance().getAppUserId();
		
		if ( ( appUserId != null ) && ( !appUserId.trim().equals("") ) ) {
			
			nameValuePair.add(new BasicNameValuePair("app_user_id", appUserId));
		}
		
		try {
			String ret = "";

			URI uri = new URI(CorePushManager.getInstance().getTokenRegistUrl());
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(uri);

			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair, "UTF-8"));

			HttpResponse response = httpclient.execute(httpPost);
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			response.getEntity().writeTo(byteArrayOutputStream);
			ret += byteArrayOutputStream.toString();

			JSONObject json = new JSONObject(ret);

			try {

				json.getInt("status");

			} catch (JSONException e) {

				return;

			} catch (Exception e) {

				return;
			}

		} catch (Exception e) {

			return ;

		}
		
	}

	/**
	 * Builds and shows the notification for one push. Any exception, including from the
	 * notification calls, is caught at the end and dropped, so that push is then neither shown nor
	 * logged.
	 */
	@Override
	protected void onMessage(Context context, Intent intent) 
	{

		try {
			
			String title = intent.getStringExtra(COREPUSH_DATA_TITLE);
			String message = intent.getStringExtra(COREPUSH_DATA_MESSAGE);
			String url = intent.getStringExtra(COREPUSH_DATA_URL);
			String pushId = intent.getStringExtra(COREPUSH_DATA_PUSH_ID);
			
			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			
			SharedPreferences pref = context.getSharedPreferences("CORE_PUSH_PREFERENCE", Context.MODE_PRIVATE);
			
			// The icon id comes from the singleton when non-zero, else from the copy onRegistered
			// saved, or 0 when none was saved.
			int iconResourceId = 0;
			
			if ( CorePushManager.getInstance().getIconResourceId() != 0 ) {
				
				iconResourceId = CorePushManager.getInstance().getIconResourceId();
				
			}else{
				
				iconResourceId = pref.getInt("CORE_PUSH_ICON_RESOURCE_ID", 0);
				
			}
			
			int notificationStyle = CorePushManager.NOTIFICATION_STYLE_STATUS_BAR;
			
			// -1 means unset. The stored fallback defaults to the status-bar style.
			if ( CorePushManager.getInstance().getNotificationStyle() != -1 ) {
			
				notificationStyle = CorePushManager.getInstance().getNotificationStyle();
				
			}else{
				
				notificationStyle = pref.getInt("CORE_PUSH_NOTIFICATION_STYLE", CorePushManager.NOTIFICATION_STYLE_STATUS_BAR);
				
			}
			
			// Name saved by onRegistered; null when it was never saved.
			String activityName = pref.getString("CORE_PUSH_ACTIVITY_CLASS", null);
			

			Class<?> activity = null;
			
			// With no activity in the singleton, the class is loaded by its stored name. If the
			// name is null or the class is missing, the exception is swallowed and activity stays
			// null.
			if ( CorePushManager.getInstance().getActivity() == null ) {
				
				try {
					
					activity = Class.forName(activityName);
					
				} catch (ClassNotFoundException e) {

					
				} catch (Exception e) {
					
				}
				
			}else{
				
				activity = CorePushManager.getInstance().getActivity();
				
			}
			
			
			Date date = new Date();
	        // Receive time in the device's default time zone, passed along as the cp_date extra.
	        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	        String dateStr = sdf.format(date);
	        
	        // Style 0 gives a status-bar notification, 1 a dialog, 2 both; any other value shows
	        // nothing but still reaches the log line.
	        if ( notificationStyle == CorePushManager.NOTIFICATION_STYLE_STATUS_BAR ) {
	        	
	        	notificationStatusBar(context, dateStr, title, message, url, pushId, notificationManager, iconResourceId, activity);
	        	
	        }else if ( notificationStyle == CorePushManager.NOTIFICATION_STYLE_DIALOG ) {
	        	
	        	notificationDialog(context, dateStr, title, message, url, pushId);
	        	
	        }else if ( notificationStyle == CorePushManager.NOTIFICATION_STYLE_DIALOG_AND_STATUS_BAR ) {
	        	
	        	notificationStatusBar(context, dateStr, title, message, url, pushId, notificationManager, iconResourceId, activity);
	        	notificationDialog(context, dateStr, title, message, url, pushId);
	        	
	        }
	        
	        // Reached only when nothing above threw.
	        Log.i(LOG_TAG, title + ":" + message + ":" + url);
	        
		} catch (Exception e) {

		}

	}

	/**
	 * Opens CorePushDialog directly with the same cp_ extras the notification carries.
	 * FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context; CLEAR_TOP
	 * reuses an instance already in the task, closing activities above it.
	 */
	private void notificationDialog(Context ctx, String date, String title, String message, String url, String pushId)
	{
		
		Intent intent = new Intent(ctx, CorePushDialog.class); 
		intent.putExtra("cp_date", date);
		intent.putExtra("cp_title", title);
		intent.putExtra("cp_message", message);
		intent.putExtra("cp_url", url);
		intent.putExtra("cp_push_id", pushId);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		ctx.startActivity(intent);
		
	}
	
	/**
	 * Posts a notification that opens the given activity with the push's cp_ extras when tapped.
	 * The legacy Notification constructor and setLatestEventInfo supply the icon, the ticker text
	 * (the message) and the content title and text, and FLAG_AUTO_CANCEL removes the notification
	 * on tap.
	 */
	private void notificationStatusBar(Context ctx, String date, String title, String message, String url, String pushId, NotificationManager notificationManager, int iconResourceId, Class<?> activity)
	{
		
		Notification notification = new Notification(iconResourceId, message,
				System.currentTimeMillis());
		Intent notificationIntent = new Intent(ctx, activity);
		notificationIntent.putExtra("cp_date", date);
		notificationIntent.putExtra("cp_title", title);
		notificationIntent.putExtra("cp_message", message);
		notificationIntent.putExtra("cp_url", url);
		notificationIntent.putExtra("cp_push_id", pushId);
		// Collapsed mode reuses id 0, so each push replaces the previous one and the one
		// notification opens the newest push. Otherwise a random id lets notifications stack, and
		// as the request code it gives each one its own PendingIntent and its own push.
		int notificationId = CorePushManager.getInstance().isCollapsed() ? 0 : new Random(System.nanoTime()).nextInt();
		PendingIntent pi = PendingIntent.getActivity(ctx, notificationId,
				notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(ctx, title, message, pi);
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		
		notificationManager.notify(notificationId, notification);
		
		
	}
	
	/**
	 * Server-side deletions of pending messages are ignored and total is unused.
	 */
	@Override
	protected void onDeletedMessages(Context context, int total) 
	{

	}

	/**
	 * Registration errors are only logged; nothing is sent to the server or reported to the app.
	 */
	@Override
	public void onError(Context context, String errorId) 
	{

		Log.d(LOG_TAG, "errorId:" + errorId);


	}

	/**
	 * The base class decides whether the failed operation is retried.
	 */
	@Override
	protected boolean onRecoverableError(Context context, String errorId) 
	{
		return super.onRecoverableError(context, errorId);
	}
	
	/**
	 * Joins the ids with commas and trims the trailing one: [3, 7] gives "3,7", [5] gives "5", an
	 * empty list gives "". A null element is appended as the text "null".
	 */
	private String getCategoryIds(List<String> categoryIds)
	{
		
		
		StringBuffer sb = new StringBuffer();
		
		for (int i = 0; i < categoryIds.size(); i++) {

			String categoryId = categoryIds.get(i);

			sb.append(categoryId + ",");

		}
		
		String result;

		if (sb.length() > 0) {

			result = sb.substring(0, sb.length() - 1);

		} else {

			result = sb.toString();

		}
		
		return result;
		
	}
	
	/**
	 * Maps each key to its joined id string and returns the JSON text, e.g. {area: [1, 2], tier:
	 * [4]} gives an object with "area":"1,2" and "tier":"4".
	 */
	private String getMultiCategoryIds(Map<String, List<String>> multiCategoryIds)
	{
		
		Iterator<String> it = multiCategoryIds.keySet().iterator();
		
		JSONObject obj = new JSONObject();
		
		while(it.hasNext()){
			
			String key = it.next();
			List<String> values = multiCategoryIds.get(key);
			
			String value = getCategoryIds(values);
			
			if (value != null) {
				
				try {
					
					obj.put(key, value);
					
				} catch (JSONException e) {
					
					
				}
				
			}
			
		}
		
		return obj.toString();
		
	}

}
