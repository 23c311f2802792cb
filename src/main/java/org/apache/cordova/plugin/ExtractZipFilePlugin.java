package org.apache.cordova.plugin;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class ExtractZipFilePlugin extends CordovaPlugin
{

	@Override
	public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext)
	{
		// execute always returns true at once; argument and I/O errors are reported later through
		// callbackContext from this thread.
		new Thread(new Runnable()
		{
			public void run()
			{
				AssetManager assetManager = cordova.getActivity().getAssets();
				long start = System.currentTimeMillis();

				String androidAssets = "/android_asset/";

				String ignore = null;
				String tag = "ExtractZipFile";

				String zipFilePath;

				try
				{
					zipFilePath = args.getString(0);
				}
				catch(JSONException e)
				{
					callbackContext.error("Unable to parse zip file path " + e.getMessage());
					return;
				}

				String extractPath;
				try
				{
					extractPath = args.getString(1);
					extractPath = extractPath.replace("file://", "");
				}
				catch(JSONException e)
				{
					callbackContext.error("Unable to parse destination path " + e.getMessage());
					return;
				}
				
				// optional regular expression of entry names to skip
				try
				{
					// A missing third argument throws here and leaves ignore null, which turns
					// filtering off.
					ignore = args.getString(2);
				}
				catch(JSONException e)
				{
					
				}

				String path = null;
				InputStream inputStream = null;
				if(zipFilePath.startsWith(androidAssets))
				{
					// Stripping the prefix leaves a path relative to the asset root, which is the
					// form AssetManager.open takes.
					path = zipFilePath.replace(androidAssets, "");
					try
					{
						inputStream = assetManager.open(path);
					}
					catch(IOException e)
					{
						e.printStackTrace();
						callbackContext.error("Unable to open asset file (" + path + "): " + e.getMessage());
						return;
					}
				}
				else
				{
					path = zipFilePath.replace("file://", "");
					try
					{
						inputStream = new FileInputStream(path);
					}
					catch(FileNotFoundException e)
					{
						callbackContext.error("Unable to open external file (" + path + "): " + e.getMessage());
						return;
					}
				}
				
				ZipInputStream zipInputStream = new ZipInputStream(inputStream);
				
				int BUFFER = 4096;
				
				File extractDirectory = new File(extractPath + "/");
				
				try
				{
					ZipEntry zipEntry;
					while((zipEntry = zipInputStream.getNextEntry()) != null)
					{
						// matches needs the whole entry name to fit the pattern, not just part of
						// it.
						if(ignore != null && zipEntry.getName().matches(ignore))
						{
							continue;
						}
						String destination = extractPath + "/" + zipEntry.getName();
						File zipEntryFile = new File(destination);
						// An entry name with ".." segments that resolves outside the target stops
						// the whole extraction.
						if(!isInsideDirectory(extractDirectory, zipEntryFile))
						{
							throw new IOException("Zip entry is outside of the extraction folder: " + zipEntry.getName());
						}
						if(zipEntry.isDirectory())
						{
							zipEntryFile.mkdirs();
						}
						else
						{
							// The zip stream returns -1 at the end of the current entry, so the
							// loop below copies exactly one entry. This wrapper is left open
							// because closing it would also close the zip stream.
							BufferedInputStream bufferedInputStream = new BufferedInputStream(zipInputStream);

							// Parent folders are made here because an archive need not contain
							// separate directory entries.
							if(!zipEntryFile.getParentFile().exists())
							{
								zipEntryFile.getParentFile().mkdirs();
							}

							int count;
							byte[] data = new byte[BUFFER];
							
							FileOutputStream fileOutputStream = new FileOutputStream(zipEntryFile);
							BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream, BUFFER);
		
							while((count = bufferedInputStream.read(data, 0, BUFFER)) != -1)
							{
								bufferedOutputStream.write(data, 0, count);
							}
							bufferedOutputStream.flush();
							bufferedOutputStream.close();
						}
					}
					zipInputStream.close();
					
					long end = System.currentTimeMillis();
					Log.i(tag, "Time take to complete zip file extraction: " + (end - start) + "ms");
				}
				catch(IOException e)
				{
					callbackContext.error("IOException: " + e.getMessage());
					return;
				}

				callbackContext.success();
			}
		}).start();

		return true;
	}

	/**
	 * Compares canonical paths, so "..", "." and symbolic links are resolved before the check. A
	 * separator is appended to the directory so that "/data/out2" does not count as inside
	 * "/data/out". The second test accepts the directory itself, such as an entry "./" that
	 * resolves to the root.
	 */
	private static boolean isInsideDirectory(File directory, File file) throws IOException
	{
		String directoryPath = directory.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		if(!directoryPath.endsWith(File.separator))
		{
			directoryPath += File.separator;
		}
		return filePath.startsWith(directoryPath) || (filePath + File.separator).equals(directoryPath);
	}

}
