/*
 * Lets page scripts play the device's default notification sound once; the string argument is
 * ignored.
 */
package org.apache.cordova.plugin;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.webkit.JavascriptInterface;

public class AudioPlayer
{
	private Context context;

	public AudioPlayer(Context context)
	{
		this.context = context;
	}
	
	@JavascriptInterface
	public void Play(String str)
	{
		// The default is looked up on every call, so a changed notification setting takes effect
		// on the next play.
		Uri notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		
		Ringtone ringTone = RingtoneManager.getRingtone(this.context, notificationUri);
		ringTone.play();
	}
}
