/*
 * Checks in Robolectric that starting MainActivity leaves the page ready: the splash is showing,
 * the device and audio objects are attached, the bridge and plugins are set up, and the start page
 * is loaded.
 */
package com.mobileacademy.classics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.HashSet;

import org.apache.cordova.plugin.AndroidDevice;
import org.apache.cordova.plugin.AudioPlayer;
import org.apache.cordova.plugin.GCMPlugin;
import org.apache.cordova.plugin.Splash;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Test
	public void startShowsTheSplashHandsTheObjectsToThePageAndLoadsIt()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowWebView page = shadowOf(activity.appView);

		assertTrue(((Splash) page.getJavascriptInterface("Splash")).dialog.isShowing());
		assertTrue(page.getJavascriptInterface("AndroidDevice") instanceof AndroidDevice);
		assertTrue(page.getJavascriptInterface("AudioPlayer") instanceof AudioPlayer);
		// MainActivity never registers cordovaBridge itself; it comes from the parent's init, so
		// this shows that init ran before the page loaded.
		assertSame(activity, page.getJavascriptInterface("cordovaBridge"));
		// The names come from res/xml/config.xml as init reads it, so adding or removing a plugin
		// entry there breaks this equality.
		assertEquals(new HashSet<String>(Arrays.asList("ExtractZipFilePlugin", "AssetManagerPlugin", "GCMPlugin")), activity.plugins.keySet());
		assertTrue(activity.plugins.get("GCMPlugin") instanceof GCMPlugin);
		// init gives every plugin the activity as its cordova, which the plugin uses to send
		// answers to the page.
		assertSame(activity, activity.plugins.get("GCMPlugin").cordova);
		assertEquals("file:///android_asset/www/index.html", page.getLastLoadedUrl());
	}
}
