/*
 * Callback through which a running task reports progress as a percentage.
 */
package org.rentario.cordova.listeners;

import java.util.EventListener;

public interface ProgressListener extends EventListener
{
	public abstract void onProgress(float percent);
}
