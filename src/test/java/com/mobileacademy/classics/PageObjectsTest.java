/*
 * Exercises the native objects that MainActivity hands to the page, fetched back from the web view
 * by the names the script uses. The tests cover the splash's progress, text and delayed hide, the
 * device id with its fallbacks and storage, and the notification sound. Each test builds its own
 * activity.
 */
package com.mobileacademy.classics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.cordova.plugin.AndroidDevice;
import org.apache.cordova.plugin.AudioPlayer;
import org.apache.cordova.plugin.Splash;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PageObjectsTest
{
	/**
	 * JUnit creates a new test instance for each test method, so every test starts from a freshly
	 * set-up activity and web view.
	 */
	private MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

	private ShadowWebView page = shadowOf(this.activity.appView);

	@Test
	public void splashShowsProgressAndTextThenFadesOut()
	{
		Splash splash = (Splash) this.page.getJavascriptInterface("Splash");
		splash.setMaxProgress(4);
		splash.setProgress(1);
		splash.setLoadingText("Loading books");
		// The bar is expected to hold a percentage: progress 1 out of a maximum of 4 gives 1 / 4 *
		// 100 = 25.
		assertEquals(25, splash.progressBar.getProgress());
		assertEquals("Loading books", splash.loadingText.getText().toString());

		// hide leaves the dialog on screen at first. It closes only after the main looper has run
		// through a second of queued time, which a fade-out would need.
		splash.hide();
		assertTrue(splash.dialog.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(splash.dialog.isShowing());
	}

	@Test
	public void deviceIdIsThePhonesAndIsKept()
	{
		shadowOf(this.activity.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
		assertEquals("356938035643809", ((AndroidDevice) this.page.getJavascriptInterface("AndroidDevice")).getDeviceId());
		// The phone's id now changes, yet a new AndroidDevice still reports the first one, so the
		// id is stored on first use rather than read again.
		shadowOf(this.activity.getSystemService(TelephonyManager.class)).setDeviceId("another");
		assertEquals("356938035643809", new AndroidDevice(this.activity).getDeviceId());
	}

	@Test
	public void deviceIdFallsBackToAndroidIdElseToARandomUuid()
	{
		// No phone id is set in this test, so ANDROID_ID is the value expected to be used.
		Settings.Secure.putString(this.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		assertEquals("a1b2c3d4e5f60718", new AndroidDevice(this.activity).getDeviceId());

		// The stored id is cleared first; otherwise the id kept from the line above would be
		// returned and the fallback would never be reached.
		this.activity.getSharedPreferences(AndroidDevice.PREFNAME, 0).edit().clear().commit();
		// With this particular ANDROID_ID the class is expected to ignore it and make a random
		// UUID instead.
		Settings.Secure.putString(this.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		String deviceId = new AndroidDevice(this.activity).getDeviceId();
		// The parse and re-format returns the same text only when the id is a well-formed UUID in
		// canonical form.
		assertEquals(deviceId, UUID.fromString(deviceId).toString());
	}

	@Test
	public void audioPlayerPlaysTheNotificationSound()
	{
		// the host's part: a device with a notification sound and the ringer's volume up, as a phone has
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(this.activity, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// A ringer volume of 5, which is above zero, stands in for a phone whose sound is not
		// muted.
		this.activity.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Every MediaPlayer the code creates is collected here, so the test can inspect the one
		// that Play built.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

		((AudioPlayer) this.page.getJavascriptInterface("AudioPlayer")).Play("ding");
		// The first player created must have reached STARTED, which means it was prepared and
		// started, not just created.
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
	}
}
