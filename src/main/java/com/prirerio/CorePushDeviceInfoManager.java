/*
 * Static helpers that read device facts from Android: the ANDROID_ID setting, its SHA-256 digest
 * as hex, the model, the OS release and the current time as text. They share no state, so they can
 * be called in any order.
 */
package com.prirerio;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Device fields sent with every request: device_id, device_name, os_version and last_use.
 */
public class CorePushDeviceInfoManager 
{
	
	//端末の個体識別ID
	public static String getDeviceId(Context context) 
	{
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	//個体識別IDを SHA-256 でハッシュ化した16進文字列 (ID そのものは送信しない)
	public static String getHashedDeviceId(Context context) 
	{
		try {
			
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(getDeviceId(context).getBytes("UTF-8"));
			
			StringBuffer sb = new StringBuffer();
			
			for (int i = 0; i < digest.length; i++) {
				
				// Masking with 0xff turns each signed byte into 0..255, so %02x always gives two
				// digits; the 32-byte digest becomes 64 lowercase hex characters.
				sb.append(String.format("%02x", digest[i] & 0xff));
				
			}
			
			return sb.toString();
			
		} catch (Exception e) {
			
			throw new IllegalStateException(e);
			
		}
	}
	
	//端末名
	public static String getDeviceName() 
	{
		return Build.MODEL;
	}
	
	//OSバージョン
	public static String getOSVersion() 
	{
		return Build.VERSION.RELEASE;
	}
	
	//最終利用日時 (onMessage と同じ書式)
	public static String getLastUpdatedDate() 
	{
		// A new formatter is made on each call, in the device's default time zone and locale.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

}
