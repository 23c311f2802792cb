/*
 * Starts the app's web page: once the parent activity has built its web view, three native objects
 * are exposed to the page's script under fixed names, and then the bundled start page loads.
 */
package com.mobileacademy.classics;

import android.os.Bundle;

import org.apache.cordova.DroidGap;
import org.apache.cordova.plugin.AndroidDevice;
import org.apache.cordova.plugin.AudioPlayer;
import org.apache.cordova.plugin.Splash;

public class MainActivity extends DroidGap
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// init must come first, because it creates appView, which the next lines use.
		super.init();
		this.appView.addJavascriptInterface(new Splash(this), "Splash");
		this.appView.addJavascriptInterface(new AndroidDevice(this), "AndroidDevice");
		this.appView.addJavascriptInterface(new AudioPlayer(this), "AudioPlayer");
		super.loadUrl("file:///android_asset/www/index.html");
	}
}
