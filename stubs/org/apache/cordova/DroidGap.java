/*
 * Stand-in for Cordova 2.x's DroidGap, which no registry reached here serves: the activity with its
 * WebView appView, the plugins named in res/xml/config.xml, and the bridge that the page calls as
 * cordovaBridge.exec(service, action, callbackId, argumentsJson). Only what the project calls.
 */
package org.apache.cordova;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.HashMap;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;

public class DroidGap extends Activity
{
	public WebView appView;

	public HashMap<String, CordovaPlugin> plugins = new HashMap<String, CordovaPlugin>();

	public void init()
	{
		this.appView = new WebView(this);
		this.appView.getSettings().setJavaScriptEnabled(true);
		this.setContentView(this.appView);
		this.appView.addJavascriptInterface(this, "cordovaBridge");
		try
		{
			XmlResourceParser xml = this.getResources().getXml(this.getResources().getIdentifier("config", "xml", this.getPackageName()));
			for(int event = xml.getEventType(); event != XmlResourceParser.END_DOCUMENT; event = xml.next())
			{
				if(event == XmlResourceParser.START_TAG && xml.getName().equals("plugin"))
				{
					// Every plugin is created at start, whereas Cordova 2.x creates most plugins
					// only on first use.
					CordovaPlugin plugin = (CordovaPlugin) Class.forName(xml.getAttributeValue(null, "value")).getDeclaredConstructor().newInstance();
					plugin.cordova = this;
					this.plugins.put(xml.getAttributeValue(null, "name"), plugin);
				}
			}
		}
		catch(Exception e)
		{
			throw new RuntimeException("Unable to read res/xml/config.xml", e);
		}
	}

	public void loadUrl(String url)
	{
		this.appView.loadUrl(url);
	}

	public Activity getActivity()
	{
		return this;
	}

	public Context getContext()
	{
		return this;
	}

	public void sendJavascript(final String statement)
	{
		this.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Each script is sent straight through loadUrl, whereas Cordova 2.x passes plugin
				// results through its message queue instead.
				appView.loadUrl("javascript:" + statement);
			}
		});
	}

	@JavascriptInterface
	public void exec(String service, String action, String callbackId, String argumentsJson)
	{
		CallbackContext callbackContext = new CallbackContext(callbackId, this);
		try
		{
			if(!this.plugins.get(service).execute(action, new JSONArray(argumentsJson), callbackContext))
			{
				callbackContext.error("Invalid action: " + service + "." + action);
			}
		}
		catch(Exception e)
		{
			callbackContext.error(e.toString());
		}
	}
}
