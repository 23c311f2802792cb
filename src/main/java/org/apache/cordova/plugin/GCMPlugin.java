/*
 * Gets a Google Cloud Messaging registration id and passes it to a script callback whose id is the
 * first argument. The id is cached in the "GoogleCloudMessaging" preferences file. A cached id is
 * sent at once; otherwise registration runs on a background thread and the result is stored, then
 * sent. Failure goes to callbackContext.error, while success is delivered only through the script
 * callback.
 */
package org.apache.cordova.plugin;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import org.apache.cordova.DroidGap;
import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class GCMPlugin extends CordovaPlugin
{
	private static String SENDER_ID = "YOUR_GCM_SENDER_ID";

	@Override
	public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext)
	{
		final String progressCallback;
		try
		{
			progressCallback = args.getString(0);
		}
		catch(JSONException e1)
		{
			// Without a callback id, execute returns false and reports nothing through
			// callbackContext.
			return false;
		}
		
		final SharedPreferences sharedPreferences = this.cordova.getActivity().getSharedPreferences("GoogleCloudMessaging", Context.MODE_PRIVATE);
		String registerationId = sharedPreferences.getString("registerationId", null);
		if(registerationId == null)
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(cordova.getActivity().getApplicationContext());
					String regid;
					try
					{
						regid = gcm.register(SENDER_ID);
					}
					catch(IOException e)
					{
						e.printStackTrace();
						callbackContext.error("Unable to register with Google Cloud Messaging: " + e.getMessage());
						return;
					}
					// Stored before sending so the next call takes the cached path and skips
					// registration.
					sharedPreferences.edit().putString("registerationId", regid).commit();
					sendRegisterationId(progressCallback, regid);
				}
			}).start();
		}
		else
		{
			sendRegisterationId(progressCallback, registerationId);
		}
		
		return true;
	}
	
	/**
	 * Runs script in the page that calls the function registered under the callback id, passing
	 * the id as a quoted string.
	 */
	public void sendRegisterationId(final String progressCallback, String registerationId)
	{
		((DroidGap) this.cordova.getActivity()).sendJavascript("cordova.callbacks['"+progressCallback+"']('"+registerationId+"')");
	}
}
