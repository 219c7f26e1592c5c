/*
 * Holds the push settings in one process-wide instance that the app configures through setters and
 * CorePushIntentService reads on each callback. It starts and ends registration through
 * GCMRegistrar, whose results arrive in the service, and gives the app getters for the cp_ extras
 * the service puts on notification intents. reportCurrentLocation listens for a location fix on
 * its own thread and posts it to the token registration URL with most of the fields the service
 * sends, keeping the last fix for later registrations.
 */
package com.prirerio;

import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;

import com.google.android.gcm.GCMRegistrar;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CorePushManager 
{
	private String configKey = null;
	private String senderId = null;
	/**
	 * 0 means unset; the service then uses the icon id saved in preferences.
	 */
	private int iconResourceId;
	/**
	 * null means unset; the service then loads the class named in preferences.
	 */
	private Class<?> activity = null;
	private String appUserId = null;
	private List<String> categoryIds = null;
	private Map<String, List<String>> multiCategoryIds = null;
	/**
	 * false by default, in which case device_id is sent as "1".
	 */
	private boolean isDeviceIdEnabled;
	/**
	 * Consulted only when isDeviceIdEnabled is true.
	 */
	private boolean isHashedDeviceIdEnabled;
	private LocationManager locationManager;
	/**
	 * Last fix from reportCurrentLocation's listener, written on the listener thread; null until
	 * one arrives.
	 */
	private Location currentLocation;
	/**
	 * -1 means unset; otherwise one of the NOTIFICATION_STYLE_ values below.
	 */
	private int notificationStyle = -1;
	/**
	 * true makes every status-bar notification share id 0.
	 */
	private boolean isCollapsed = true;
	//トークン登録APIのURL
	private String tokenRegistUrl = "https://api.core-asp.com/android_token_regist.php";
	//起動アナリティクスAPIのURL
	private String analyticsUrl = "https://api.analytics-host.example/push_analytics.php";
	
	/**
	 * Created lazily by getInstance and kept for the life of the process, so values set before a
	 * process restart are gone afterwards.
	 */
	static CorePushManager instance_ = null;
	
	/**
	 * Values for setNotificationStyle, compared against in the service's onMessage.
	 */
	public final static int NOTIFICATION_STYLE_STATUS_BAR = 0;
	public final static int NOTIFICATION_STYLE_DIALOG = 1;
	public final static int NOTIFICATION_STYLE_DIALOG_AND_STATUS_BAR = 2;
	
	public static CorePushManager getInstance() 
	{

		if (instance_ == null) 
		{
			instance_ = new CorePushManager();
		}

		return instance_;

	}
	
	private CorePushManager() 
	{
		
	}
	
	/**
	 * Sent as config_key in every post; null until set.
	 */
	public void setConfigKey(String configKey)
	{
		this.configKey = configKey;
	}
	
	public String getConfigKey()
	{
		return this.configKey;
	}
	
	public void setSenderId(String senderId)
	{
		this.senderId = senderId;
	}
	
	public String getSenderId()
	{
		return this.senderId;
	}
	
	/**
	 * Sent as app_user_id only when non-blank.
	 */
	public void setAppUserId(String appUserId)
	{
		this.appUserId = appUserId;
	}
	
	public String getAppUserId()
	{
		return this.appUserId;
	}
	
	public boolean isDeviceIdEnabled() 
	{
		return isDeviceIdEnabled;
	}
	
	public void setDeviceIdEnabled(boolean isDeviceIdEnabled) 
	{
		this.isDeviceIdEnabled = isDeviceIdEnabled;
	}
	
	public boolean isHashedDeviceIdEnabled() 
	{
		return isHashedDeviceIdEnabled;
	}
	
	public void setHashedDeviceIdEnabled(boolean isHashedDeviceIdEnabled) 
	{
		this.isHashedDeviceIdEnabled = isHashedDeviceIdEnabled;
	}
	
	/**
	 * Used at registration only when no non-empty multi-category map is set; the location report
	 * uses only this list.
	 */
	public void setCategoryIds(List<String> categoryIds) 
	{
		this.categoryIds = categoryIds;
	}
	
	public List<String> getCategoryIds() 
	{
		return this.categoryIds;
	}
	
	/**
	 * Takes priority over the category list at registration and is sent there as JSON text.
	 */
	public void setMultiCategoryIds(Map<String, List<String>> multiCategoryIds) 
	{
		this.multiCategoryIds = multiCategoryIds;
	}
	
	public Map<String, List<String>> getMultiCategoryIds() 
	{
		return this.multiCategoryIds;
	}
	
	public void setActivity(Class<?> activity)
	{
		this.activity = activity;
	}
	
	public Class<?> getActivity()
	{
		return this.activity;
	}
	
	public void setIconResourceId(int iconResourceId)
	{
		this.iconResourceId = iconResourceId;
	}
	
	public int getIconResourceId()
	{
		return this.iconResourceId;
	}
	
	/**
	 * -1 clears the style so the service falls back to the saved one, or to the status bar.
	 */
	public void setNotificationStyle(int notificationStyle) 
	{
		this.notificationStyle = notificationStyle;
	}
	
	public int getNotificationStyle() 
	{
		return this.notificationStyle;
	}
	
	/**
	 * Used by the register, unregister and location posts alike.
	 */
	public void setTokenRegistUrl(String tokenRegistUrl)
	{
		this.tokenRegistUrl = tokenRegistUrl;
	}
	
	public String getTokenRegistUrl()
	{
		return this.tokenRegistUrl;
	}
	
	public void setAnalyticsUrl(String analyticsUrl)
	{
		this.analyticsUrl = analyticsUrl;
	}
	
	public String getAnalyticsUrl()
	{
		return this.analyticsUrl;
	}
	
	/**
	 * Registers only when no id is stored, since getRegistrationId then returns "". The new id
	 * reaches CorePushIntentService.onRegistered, which posts it; an already registered device
	 * sends nothing here. senderId must be set first.
	 */
	public void registToken(Context context) 
	{
		final String regId = GCMRegistrar.getRegistrationId(context);
		
		if ( regId.equals( "" ) ) {
			GCMRegistrar.register(context, senderId); 
		}
		
	}

	/**
	 * Unregisters only when registered; the service's onUnregistered then posts the token with
	 * mode 2.
	 */
	public void removeToken(Context context) 
	{
		if (GCMRegistrar.isRegistered(context)) 
		{
			GCMRegistrar.unregister(context);
		}
	}

 /**
  * Getters for the cp_ extras the service sets on the notification and dialog intents; each gives
  * null when the intent lacks that extra.
  */
 public String getDate(Intent intent) 
 {
		return intent.getStringExtra("cp_date");
	}
 
 /**
  * Stored registration id, "" when not registered.
  */
 public String getToken(Context context) {
		return GCMRegistrar.getRegistrationId(context);
	}
		
	public String getTitle(Intent intent) 
	{
		return intent.getStringExtra("cp_title");
	}
	
	public String getMessage(Intent intent) 
	{
		return intent.getStringExtra("cp_message");
	}
	
	public String getUrl(Intent intent) 
	{
		return intent.getStringExtra("cp_url");
	}
	
	public String getPushId(Intent intent) 
	{
		return intent.getStringExtra("cp_push_id");
	}
	
	/**
	 * Requests updates from the best enabled provider on a new HandlerThread. Each fix is stored
	 * and posted. After a post whose reply is JSON with an integer status, the listener
	 * unregisters and quits the thread's looper. A post that fails, or whose reply is not such
	 * JSON, returns first, so listening goes on and the next fix is posted again.
	 */
	public void reportCurrentLocation(final Context context) 
	{
		

		
		Criteria criteria = new Criteria();

		// Kept in the field so the listener can remove itself later.
		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);

		String str_provider = locationManager.getBestProvider(criteria, true);
		
		// 位置情報がすべてオフなら何もしない
		if ( str_provider == null ) {
			return;
		}

		LocationListener locationListener = new LocationListener() 
		{
			public void onLocationChanged(Location location) 
			{
				// Stored before the form is built, so the lat and lon sent below are this fix's
				// coordinates.
				currentLocation = location;
				
				
				List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
				nameValuePair.add(new BasicNameValuePair("config_key", CorePushManager.getInstance().getConfigKey()));
				// device_token is the stored registration id, which is "" before registration
				// completes.
				nameValuePair.add(new BasicNameValuePair("device_token", CorePushManager.getInstance().getToken(context)));
				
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
				
				// Only the plain category list is used here; unlike onRegistered, the
				// multi-category map is not sent.
				String categoryId = "1";
				
				List<String> categoryIds = CorePushManager.getInstance().getCategoryIds();
				
				if ( categoryIds != null && (categoryIds.size() != 0) ) {
					
					categoryId = CorePushManager.this.getCategoryIds(categoryIds);
					
				}else{
					
					categoryId = "1";
					
				}
				
				nameValuePair.add(new BasicNameValuePair("category_id", categoryId));
				
				nameValuePair.add(new BasicNameValuePair("mode", "1"));
				nameValuePair.add(new BasicNameValuePair("last_use", CorePushDeviceInfoManager.getLastUpdatedDate()));
				
				nameValuePair.add(new BasicNameValuePair("device_name", CorePushDeviceInfoManager.getDeviceName()));
				nameValuePair.add(new BasicNameValuePair("os_version", CorePushDeviceInfoManager.getOSVersion()));
				
				// Always takes the else branch, since currentLocation was set at the top of this
				// callback.
				if (CorePushManager.this.currentLocation == null) {
					
					nameValuePair.add(new BasicNameValuePair("lat", "0"));
					nameValuePair.add(new BasicNameValuePair("lon", "0"));
					
				}else{
					
					double latitude = CorePushManager.getInstance().getCurrentLocation().getLatitude();
					double longitude = CorePushManager.getInstance().getCurrentLocation().getLongitude();			
					
					nameValuePair.add(new BasicNameValuePair("lat", String.valueOf(latitude)));
					nameValuePair.add(new BasicNameValuePair("lon", String.valueOf(longitude)));
				}
				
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

					}

				} catch (Exception e) {

					return ;

				}
				
				if ( locationManager != null ) {
					
					locationManager.removeUpdates(this);
					// The callback runs on the listener thread's looper, so quitting it lets that
					// HandlerThread end; each reportCurrentLocation call starts a new one.
					Looper.myLooper().quit();
					
				}
				
			}

			public void onProviderDisabled(String provider) 
			{

			}

			public void onProviderEnabled(String provider) 
			{

			}

			public void onStatusChanged(String provider, int status,Bundle extras) 
			{

			}

		};

		// Updates come at most every 5000 ms and only after 10 m of movement. They arrive on a
		// thread of their own, since the report is a blocking network call.
		HandlerThread locationThread = new HandlerThread("CorePushLocation");
		locationThread.start();
		locationManager.requestLocationUpdates(str_provider, 5000, 10,
				locationListener, locationThread.getLooper());
	}
	
	public Location getCurrentLocation() 
	{
		return this.currentLocation;
	}
	
	/**
	 * Same comma join as the service's copy: [3, 7] gives "3,7", an empty list gives "".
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
	 * Read by the service to pick notification id 0 or a random one.
	 */
	public boolean isCollapsed()
	{
		return isCollapsed;
	}

	
	public void setCollapsed(boolean isCollapsed)
	{
		this.isCollapsed = isCollapsed;
	}
}
