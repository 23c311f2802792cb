/*
 * Stand-in for Google Cloud Messaging, a push service whose play-services-gcm is not served here:
 * register hands back a new registration id made from the sender id, with no server behind it.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging
{
	public static GoogleCloudMessaging getInstance(Context context)
	{
		return new GoogleCloudMessaging();
	}

	public String register(String... senderIds) throws IOException
	{
		// Makes a local id, while real GCM obtains one from Google's servers.
		return senderIds[0] + ":" + UUID.randomUUID();
	}
}
