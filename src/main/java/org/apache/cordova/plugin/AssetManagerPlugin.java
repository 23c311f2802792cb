/*
 * Copies a directory tree from the app's bundled assets to external storage on a background
 * thread, sending a percentage to a script callback as each entry finishes. execute reads the
 * source, destination and callback id from the arguments. If default preferences already hold a
 * completion time for the source path, it reports that time and copies nothing. Otherwise
 * copyAssetDirectory recurses through the tree and records per-directory counts in hashMap, and
 * getProgress combines those counts into one overall percentage. Reaching 100 stores the elapsed
 * time under the source path.
 */
package org.apache.cordova.plugin;

import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import org.rentario.cordova.listeners.ProgressListener;
import org.apache.cordova.DroidGap;
import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class AssetManagerPlugin extends CordovaPlugin
{
	private static String LOG_FILE = "amplogs";
	
	private String progressCallback;
	
	/**
	 * Maps each asset directory path to its done and total entry counts. It is reset at the start
	 * of every copy run and read by getProgress to weight nested directories.
	 */
	private HashMap<String, Progress> hashMap = new HashMap<String, Progress>();

	private SharedPreferences sharedPreferences;

	private SharedPreferences.Editor editor;

	private long startTime;

	/**
	 * Kept on the instance so the worker thread and its listener can read them; getProgress also
	 * uses the segment count of sourcePath as the root depth.
	 */
	private String sourcePath;

	private String destinationPath;
	
	@Override
	public boolean execute(final String action, final JSONArray jsonArray, final CallbackContext callbackContext) throws JSONException
	{	
		try
		{
			this.sourcePath = jsonArray.getString(0);
		}
		catch(JSONException e)
		{
			callbackContext.error("Unable to parse source path");
			return false;
		}
		try
		{
			this.destinationPath = jsonArray.getString(1);
		}
		catch(JSONException e)
		{
			callbackContext.error("Unable to parse destination path");
			return false;
		}
		
		this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.cordova.getActivity());
		this.editor = this.sharedPreferences.edit();
		// The key is the source path itself, and -1 means the copy has never finished; any stored
		// value skips the copy.
		long timeTaken = this.sharedPreferences.getLong(sourcePath, -1);
		if(timeTaken != -1)
		{
			callbackContext.success("time taken: " + timeTaken + "ms");
			return true;
		}
		
		// execute returns true at once, and the result arrives later through callbackContext from
		// this thread.
		new Thread(new Runnable()
		{
			public void run()
			{
				hashMap = new HashMap<String, Progress>();
				AssetManager assetManager = cordova.getActivity().getAssets();
				
				try
				{
					progressCallback = jsonArray.getString(2);
				}
				catch(JSONException e)
				{
					callbackContext.error("Unable to parse progress callback id");
					return;
				}
				
				ProgressListener progressListener = new ProgressListener()
				{
					public void onProgress(float progress)
					{
						// At 100 the elapsed time is stored and success is sent, and the script
						// progress callback still receives the value as well.
						if(progress >= 100)
						{
							long timeTaken = System.currentTimeMillis() - startTime;
							editor.putLong(sourcePath, timeTaken);
							editor.commit();
							
							Log.i("chromium", "ASMP sending complete event to javascript");
							callbackContext.success("time taken: " + timeTaken + "ms");
						}
						((DroidGap) cordova.getActivity()).sendJavascript("cordova.callbacks['"+progressCallback+"']("+progress+")");
					}
				};
				
				// Set just before copying, so the time the listener stores covers only the copy
				// itself.
				startTime = System.currentTimeMillis();
				
				try
				{
					// The destination is appended directly to the external storage root, so it is
					// expected to begin with a separator.
					copyAssetDirectory(assetManager, sourcePath, Environment.getExternalStorageDirectory() + destinationPath, progressListener);
				}
				catch(Exception e)
				{
					callbackContext.error("Unable to copy asset folder: " + e.getMessage());
				}
			}
		}).start();
		
		return true;
	}
	
	/**
	 * Done and total entry counts for one directory; getProgress here returns a fraction from 0 to
	 * 1, not a percentage.
	 */
	public class Progress
	{
		public int files;
		public int totalFiles;
		
		public float getProgress()
		{
			return (float) this.files / this.totalFiles;
		}

		public void setProgress(int files, int totalFiles)
		{
			this.files = files;
			this.totalFiles = totalFiles;
		}
	}
	
	private void updateHashMap(String path, int files, int totalFiles)
	{
		if(!hashMap.containsKey(path))
		{
			hashMap.put(path, new Progress());
		}
		hashMap.get(path).setProgress(files, totalFiles);
	}
	
	/**
	 * Turns a directory's own fraction into an overall percentage by walking up through its
	 * ancestors to the root source directory. At each level the value is scaled by 1/parent total
	 * and then added to the parent's completed fraction. Example: the root has 4 entries with 1
	 * done, and its child "a" has 2 entries with 1 done. That gives 0.5 × 1/4 + 1/4 = 0.375,
	 * returned as 37.5.
	 */
	private float getProgress(String path, int files, int totalFiles)
	{
		String[] parts = path.split("/");
		float percentage = (float) files / totalFiles;
		for(int i=parts.length-1; i >= this.sourcePath.split("/").length; i--)
		{
			String parent = "";
			
			for(int j=0; j<i; j++)
			{
				// Joins the first i segments with "/" so the key matches the one updateHashMap
				// stored for that ancestor.
				parent += parts[j] + (j == i - 1 ? "" : "/");
			}
			
			percentage *= (1.0f / hashMap.get(parent).totalFiles);
			percentage += hashMap.get(parent).getProgress();
			
		}
		return percentage * 100;
	}
	
	/**
	 * Registers the entry count for a directory before visiting any child, so getProgress can find
	 * every ancestor in hashMap. Names containing a dot are copied as files and all other names
	 * are treated as directories. After each entry the count goes up and the overall percentage
	 * goes to the listener. A file that fails to copy aborts the whole run.
	 */
	private void copyAssetDirectory(AssetManager assetManager, String sourcePath, String destinationPath, ProgressListener progressListener) throws IOException
	{
		try
		{
			String assets[] = assetManager.list(sourcePath);
			int totalFiles = assets.length;
			int files = 0;
			
			updateHashMap(sourcePath, files, totalFiles);
			
			new File(destinationPath).mkdirs();
			
			for(String asset : assets)
			{
				if(asset.contains("."))
				{
					if(!copyAssetFile(assetManager, sourcePath + "/" + asset, destinationPath + "/" + asset))
					{
						throw new IOException(sourcePath + "/" + asset + " was not copied");
					}
				}
				else
				{
					copyAssetDirectory(assetManager, sourcePath + "/" + asset, destinationPath + "/" + asset, progressListener);
				}
				
				files += 1;
				updateHashMap(sourcePath, files, totalFiles);
				progressListener.onProgress(getProgress(sourcePath, files, totalFiles));
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Reports failure by returning false instead of throwing, and the caller turns false into an
	 * IOException.
	 */
	private boolean copyAssetFile(AssetManager assetManager, String sourcePath, String destinationPath)
	{
		boolean succeed = false;

		try
		{
			InputStream in = assetManager.open(sourcePath);
			
			new File(destinationPath).createNewFile();
			OutputStream out = new FileOutputStream(destinationPath);
			
			copyFile(in, out);
			
			in.close();
			
			out.flush();
			out.close();

			succeed = true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return succeed;
	}

	private void copyFile(InputStream in, OutputStream out) throws IOException
	{
		// Copies in 64 KiB chunks until read returns -1, writing only the bytes actually read.
		byte[] buffer = new byte[65536];
		int read;
		while((read = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, read);
		}
	}
}
