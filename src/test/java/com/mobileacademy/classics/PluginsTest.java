/*
 * Drives the three config plugins through the activity's cordovaBridge just as the page's script
 * would. After each call it runs the main looper until the expected script reaches the web view,
 * then checks the answer text, the files written and the preferences kept. exec collects each
 * distinct URL the page loads, and answer reduces the last callback script to its function name
 * and decoded message. zip and read build the inputs and read back the outputs under the app's
 * files folder. The asset tests swap in PhoneAssetManager so that folder listings behave as they
 * do on a device.
 */
package com.mobileacademy.classics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.cordova.DroidGap;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest
{
	private MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

	private ShadowWebView page = shadowOf(this.activity.appView);

	private File out = new File(this.activity.getFilesDir(), "out");

	@Test
	public void extractZipFilePluginExtractsSkippingTheEntriesThatMatch() throws Exception
	{
		// Each entry holds its own name as its content, so reading two.txt back must give
		// "book/two.txt".
		File zip = zip("book/", "book/one.txt", "book/two.txt");
		// A plain success has an empty message, which answer turns into "callbackSuccess " with a
		// trailing space.
		assertEquals("callbackSuccess ", answer("ExtractZipFilePlugin", "z1", zip.getPath(), this.out.getPath()));
		assertEquals("book/two.txt", read(new File(this.out, "book/two.txt")));

		File skipped = new File(this.activity.getFilesDir(), "skipped");
		assertEquals("callbackSuccess ", answer("ExtractZipFilePlugin", "z2", "file://" + zip.getPath(), "file://" + skipped.getPath(), ".*two.*"));
		assertTrue(new File(skipped, "book/one.txt").exists());
		assertFalse(new File(skipped, "book/two.txt").exists());
	}

	@Test
	public void extractZipFilePluginAnswersErrors() throws Exception
	{
		File zip = zip("../outside.txt");
		// The "../" entry would resolve outside out, so the whole call fails, and the check below
		// shows nothing was written next to out.
		assertEquals("callbackError IOException: Zip entry is outside of the extraction folder: ../outside.txt", answer("ExtractZipFilePlugin", "e1", zip.getPath(), this.out.getPath()));
		assertFalse(new File(this.activity.getFilesDir(), "outside.txt").exists());
		// A path under /android_asset/ is read from the APK's assets with that prefix dropped,
		// while any other path is opened as a file; each case has its own error text.
		assertTrue(answer("ExtractZipFilePlugin", "e2", "/no/such.zip", this.out.getPath()).startsWith("callbackError Unable to open external file (/no/such.zip)"));
		assertTrue(answer("ExtractZipFilePlugin", "e3", "/android_asset/www/none.zip", this.out.getPath()).startsWith("callbackError Unable to open asset file (www/none.zip)"));
		assertTrue(answer("ExtractZipFilePlugin", "e4", zip.getPath()).startsWith("callbackError Unable to parse destination path"));
	}

	@Test
	@Config(shadows = PhoneAssetManager.class)
	public void assetManagerPluginCopiesAFolderTreeWithProgressAndKeepsTheTimeTaken() throws Exception
	{
		// The wait is for the 100.0 progress script, which comes last, after the success answer.
		List<String> scripts = exec("AssetManagerPlugin", "a1", "cordova.callbacks['p'](100.0)", "www/books", "/classics/books", "p");
		// The copy time is kept in the default preferences under the asset folder's path, with -1
		// only when nothing was stored.
		long timeTaken = PreferenceManager.getDefaultSharedPreferences(this.activity).getLong("www/books", -1);
		// subList(1, …) drops the first entry, the start page URL that was still the last one
		// loaded. The order shows success is sent before the final 100% progress.
		assertEquals(Arrays.asList("javascript:cordova.callbacks['p'](25.0)", "javascript:cordova.callbacks['p'](50.0)", "javascript:cordova.callbackSuccess('a1', \"time taken: " + timeTaken + "ms\")", "javascript:cordova.callbacks['p'](100.0)"), scripts.subList(1, scripts.size()));
		File books = new File(Environment.getExternalStorageDirectory(), "classics/books");
		assertEquals("one\n", read(new File(books, "preface.txt")));
		assertEquals("three\n", read(new File(books, "chapters/second.txt")));

		// A second copy of the same asset folder, even to another destination, answers with the
		// same stored time.
		assertEquals("callbackSuccess time taken: " + timeTaken + "ms", answer("AssetManagerPlugin", "a2", "www/books", "/elsewhere", "p"));
	}

	@Test
	@Config(shadows = PhoneAssetManager.class)
	public void assetManagerPluginAnswersAFailedCopyAndCopiesAFolderThreeDeep() throws Exception
	{
		File shelf = new File(Environment.getExternalStorageDirectory(), "classics/shelf");
		shelf.getParentFile().mkdirs();
		// A plain file where the destination folder must go makes the copy fail.
		shelf.createNewFile();
		assertEquals("callbackError Unable to copy asset folder: www/shelf/books/chapters/first.txt was not copied", answer("AssetManagerPlugin", "a1", "www/shelf/books", "/classics/shelf", "p"));

		shelf.delete();
		// Once the blocking file is gone, the same copy succeeds, reaching files nested three
		// levels deep.
		assertTrue(answer("AssetManagerPlugin", "a2", "www/shelf/books", "/classics/shelf", "p").startsWith("callbackSuccess time taken: "));
		assertEquals("four\n", read(new File(shelf, "chapters/first.txt")));
	}

	@Test
	public void assetManagerPluginAnswersAMissingArgumentWithAnError() throws Exception
	{
		assertEquals("callbackError Unable to parse destination path", answer("AssetManagerPlugin", "a1", "www/books"));
		// The three arguments are required in order, and the first one missing is the one
		// reported.
		assertEquals("callbackError Unable to parse progress callback id", answer("AssetManagerPlugin", "a2", "www/books", "/classics/books"));
	}

	@Test
	public void gcmPluginSendsTheRegistrationIdAndKeepsIt() throws Exception
	{
		List<String> scripts = exec("GCMPlugin", "g1", "cordova.callbacks['r']", "r");
		// The id is kept under the key spelled "registerationId"; a stored id with a different key
		// spelling would not be found.
		String registrationId = this.activity.getSharedPreferences("GoogleCloudMessaging", 0).getString("registerationId", null);
		assertEquals("javascript:cordova.callbacks['r']('" + registrationId + "')", scripts.get(scripts.size() - 1));

		List<String> again = exec("GCMPlugin", "g2", "cordova.callbacks['s']", "s");
		// The stub register makes a new random id on every call, so this second answer matching
		// the first proves the kept id was reused.
		assertEquals("javascript:cordova.callbacks['s']('" + registrationId + "')", again.get(again.size() - 1));

		// exec always passes an empty action, which is why the message ends in "GCMPlugin." With
		// no arguments, execute returns false and DroidGap reports the action as invalid.
		assertEquals("callbackError Invalid action: GCMPlugin.", answer("GCMPlugin", "g3"));
	}

	/** The host's part: lists an asset folder as a phone does, by its direct children; Robolectric lists nested files by their paths. */
	@Implements(AssetManager.class)
	public static class PhoneAssetManager extends ShadowArscAssetManager14
	{
		@Implementation
		protected static String[] nativeList(long ptr, String path) throws IOException
		{
			LinkedHashSet<String> children = new LinkedHashSet<String>();
			for(String name : ShadowArscAssetManager14.nativeList(ptr, path))
			{
				// Keeps only the first path segment, and the LinkedHashSet drops repeats in
				// listing order: "chapters/first.txt" and "chapters/second.txt" yield a single
				// "chapters".
				children.add(name.split("/")[0]);
			}
			return children.toArray(new String[0]);
		}
	}

	/** The answer to the call that reached the page: "callbackSuccess message" or "callbackError message". */
	private String answer(String service, String callbackId, Object... args) throws Exception
	{
		// The awaited text "('id'" occurs only in callbackSuccess or callbackError scripts, never
		// in progress scripts such as cordova.callbacks['p'](25.0).
		List<String> scripts = exec(service, callbackId, "('" + callbackId + "'", args);
		Matcher answer = Pattern.compile("javascript:cordova\\.(\\w+)\\('" + callbackId + "', (.*)\\)").matcher(scripts.get(scripts.size() - 1));
		assertTrue(answer.matches());
		// The message is JSON-quoted, so wrapping it in [ ] lets JSONArray decode it. For example,
		// "" becomes an empty string and \" becomes ".
		return answer.group(1) + " " + new JSONArray("[" + answer.group(2) + "]").getString(0);
	}

	/** Calls the plugin through the bridge as the page would; returns what reached the page, up to the script holding awaited. */
	private List<String> exec(String service, String callbackId, String awaited, Object... args) throws Exception
	{
		DroidGap bridge = (DroidGap) this.page.getJavascriptInterface("cordovaBridge");
		// The action is always empty, so plugins are told apart by service name and arguments
		// alone.
		bridge.exec(service, "", callbackId, new JSONArray(Arrays.asList(args)).toString());
		List<String> scripts = new ArrayList<String>();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// The deadline is 10 seconds of wall-clock time, since plugins may answer from other
		// threads that the looper does not control.
		for(long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; )
		{
			String url = this.page.getLastLoadedUrl();
			// Only changes are recorded, so the same script loaded twice in a row appears once in
			// the list.
			if(scripts.isEmpty() || !url.equals(scripts.get(scripts.size() - 1)))
			{
				scripts.add(url);
			}
			if(url.contains(awaited))
			{
				return scripts;
			}
			// When the looper is idle, the loop sleeps so background threads can post work.
			// Otherwise it runs one task, such as a posted sendJavascript, and checks the URL
			// again.
			if(looper.isIdle())
			{
				Thread.sleep(10);
			}
			else
			{
				looper.runOneTask();
			}
		}
		throw new AssertionError("no " + awaited + " in " + scripts);
	}

	private File zip(String... names) throws Exception
	{
		// Every call overwrites the same test.zip, so each test sees only the entries from its
		// latest call.
		File zip = new File(this.activity.getFilesDir(), "test.zip");
		try(ZipOutputStream stream = new ZipOutputStream(new FileOutputStream(zip)))
		{
			for(String name : names)
			{
				stream.putNextEntry(new ZipEntry(name));
				stream.write(name.getBytes("UTF-8"));
			}
		}
		return zip;
	}

	private static String read(File file) throws Exception
	{
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}
}
