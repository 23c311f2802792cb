/*
 * Stand-in for Cordova 2.x's CordovaPlugin (see DroidGap): DroidGap creates each plugin named in
 * res/xml/config.xml, sets its cordova and calls execute for the page.
 */
package org.apache.cordova.api;

import org.apache.cordova.DroidGap;
import org.json.JSONArray;
import org.json.JSONException;

public abstract class CordovaPlugin
{
	/**
	 * Typed DroidGap here; Cordova's is CordovaInterface.
	 */
	public DroidGap cordova;

	public abstract boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException;
}
