/*
 * Supplies a device identifier to page scripts through a JavaScript interface. The first call
 * tries the telephony id, then the secure Android ID, then a random UUID, and caches the result in
 * a private preferences file. Later calls return the cached value.
 */
package org.apache.cordova.plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.JavascriptInterface;

import java.util.UUID;

import org.apache.cordova.DroidGap;

public class AndroidDevice
{
	public static String PREFNAME = "deviceData";
	
	public DroidGap droidGap;

	public SharedPreferences sharedPreferences;
	
	public AndroidDevice(DroidGap droidGap)
	{
		this.droidGap = droidGap;
		// Every instance uses the same "deviceData" preferences file, so the cached id survives
		// new instances and app restarts.
		this.sharedPreferences = droidGap.getSharedPreferences(AndroidDevice.PREFNAME, Context.MODE_PRIVATE);
	}

	@JavascriptInterface
	public String getDeviceId()
	{
		String deviceId = this.sharedPreferences.getString("deviceId", null);
		if(deviceId == null)
		{
			TelephonyManager manager = (TelephonyManager) this.droidGap.getContext().getSystemService(Context.TELEPHONY_SERVICE);
			
			deviceId = manager.getDeviceId();
			if(deviceId == null)
			{
				deviceId = Settings.Secure.getString(this.droidGap.getContentResolver(), Settings.Secure.ANDROID_ID);
				// This one ANDROID_ID value is handled like a missing one and falls through to a
				// random UUID.
				if(deviceId == null || deviceId.equals("9774d56d682e549c")) // Android bug
				{
					deviceId = UUID.randomUUID().toString();
				}
			}
			// commit writes before the id is returned, so a generated UUID is reused on later
			// calls instead of being made again.
			this.sharedPreferences.edit().putString("deviceId", deviceId).commit();
		}
		return deviceId;
	}
}
