/*
 * Stand-in for Cordova 2.x's CallbackContext (see DroidGap): the first answer to a call reaches the
 * page as cordova.callbackSuccess('<id>', message) or cordova.callbackError('<id>', message).
 */
package org.apache.cordova.api;

import org.apache.cordova.DroidGap;
import org.json.JSONObject;

public class CallbackContext
{
	private String callbackId;

	private DroidGap droidGap;

	private boolean finished;

	public CallbackContext(String callbackId, DroidGap droidGap)
	{
		this.callbackId = callbackId;
		this.droidGap = droidGap;
	}

	public void success()
	{
		// Sends an empty string, whereas Cordova's success() sends an OK result with no message.
		this.success("");
	}

	public void success(String message)
	{
		this.answer("callbackSuccess", message);
	}

	public void error(String message)
	{
		this.answer("callbackError", message);
	}

	private synchronized void answer(String function, String message)
	{
		if(!this.finished)
		{
			this.finished = true;
			this.droidGap.sendJavascript("cordova." + function + "('" + this.callbackId + "', " + JSONObject.quote(message) + ")");
		}
	}
}
