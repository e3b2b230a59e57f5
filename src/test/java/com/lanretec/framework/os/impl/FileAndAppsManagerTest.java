/*
 * Robolectric tests of the file and apps managers taken from their factories. Files are written
 * through openForWriting and checked with java.io.File, listings through getFiles patterns, and
 * media scans through ShadowMediaScannerConnection. A package is added to the shadow package
 * manager for the queries; install and uninstall are seen as activity starts on a built Activity,
 * and then completed by passing results to OSUIProcess.handleActivityResult, with callbacks
 * recorded in heard.
 */
package com.lanretec.framework.os.impl;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;

import com.lanretec.framework.os.AppsManager;
import com.lanretec.framework.os.FileManager;
import com.lanretec.framework.ui.impl.OSUIApplication;
import com.lanretec.framework.ui.impl.OSUIProcess;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileAndAppsManagerTest
{
	private final List<String> heard = new ArrayList<String>();

	private static void write(FileManager fm, String path, String text, boolean append) throws Exception
	{
		// Closing the stream makes the bytes reach the file before its length is read.
		OutputStream out = fm.openForWriting(path, append);
		out.write(text.getBytes("US-ASCII"));
		out.close();
	}

	private static List<String> sorted(String[] files)
	{
		// Sorts in place, so the comparisons do not depend on the order of the listing.
		Arrays.sort(files);
		return Arrays.asList(files);
	}

	/**
	 * Special folders are the public music, ringtone and download folders ending with a separator;
	 * writing makes the missing folders; patterns match the last part with '*' and '?' only.
	 */
	@Test
	public void fileManagerFoldersWritingAndPatterns() throws Exception
	{
		FileManager fm = FactoryFileManager.getFileManager();
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) + "/", fm.getSpecialFolderName(0));
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/", fm.getSpecialFolderName(7));
		// Special folder 1 has no folder and gives null.
		assertNull(fm.getSpecialFolderName(1));
		String dir = fm.getSpecialFolderName(2) + "new/";
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES) + "/new/", dir);

		String tone = dir + "a+b.mp3";
		// For a missing file both fileExists and getFileUri report nothing.
		assertFalse(fm.fileExists(tone));
		assertNull(fm.getFileUri(tone));
		// "ab" plus an appended "c" gives 3 bytes; writing "d" without append truncates the file
		// to 1 byte.
		write(fm, tone, "ab", false);
		write(fm, tone, "c", true);
		assertEquals(3, new File(tone).length());
		write(fm, tone, "d", false);
		assertEquals(1, new File(tone).length());
		assertTrue(fm.fileExists(tone));
		// For an existing file the URI is the path itself.
		assertEquals(tone, fm.getFileUri(tone));

		write(fm, dir + "a+b.ogg", "x", false);
		write(fm, dir + "aab.mp3", "x", false);
		// A folder whose name matches a+b.* must be left out of the listing.
		assertTrue(new File(dir + "a+b.dir").mkdir());
		// '+' is literal, folders are not files, '?' is one character
		assertEquals(Arrays.asList(dir + "a+b.mp3", dir + "a+b.ogg"), sorted(fm.getFiles(dir + "a+b.*")));
		assertEquals(Arrays.asList(dir + "a+b.mp3", dir + "aab.mp3"), sorted(fm.getFiles(dir + "a?b.mp3")));
		// A missing folder gives an empty array, not null.
		assertEquals(0, fm.getFiles(dir + "none/a.*").length);

		fm.notifyMediaFileChange(tone);
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(tone));
	}

	private AppsManager.AppsManagerListener listener(final String event)
	{
		return new AppsManager.AppsManagerListener()
		{
			public void callback()
			{
				heard.add(event);
			}
		};
	}

	/**
	 * Installed packages are queried from the package manager; install and uninstall start the
	 * system installer for results 1001/1002, whose return reaches the listener once.
	 */
	@Test
	public void appsManagerQueriesInstallsAndUninstalls()
	{
		PackageInfo game = new PackageInfo();
		game.packageName = "com.example.game";
		game.versionName = "2.1";
		game.versionCode = 21;
		game.applicationInfo = new ApplicationInfo();
		game.applicationInfo.packageName = game.packageName;
		game.applicationInfo.sourceDir = "/data/app/game.apk";
		// The package's version name, version code and sourceDir are what getAppDetails must
		// report.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(game);

		AppsManager am = FactoryAppsManager.getAppsManager();
		assertTrue(am.checkInstalled("com.example.game"));
		assertFalse(am.checkInstalled("com.example.none"));
		assertNull(am.getAppDetails("com.example.none"));
		AppsManager.AppDescriptor d = am.getAppDetails("com.example.game");
		assertEquals("2.1 21 /data/app/game.apk", d.version + " " + d.versionCode + " " + d.fileName);
		List<String> ids = new ArrayList<String>();
		for (AppsManager.AppDescriptor app : am.getInstalledApps())
			ids.add(app.id);
		assertTrue(ids.contains("com.example.game"));

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// With a current activity, install and uninstall start the installer for a result on it.
		OSUIApplication.setCurrentActivity(activity);
		am.install("/sdcard/Download/game.apk", listener("installed"));
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(OSUIProcess.INSTALL_COMPLETE, started.requestCode);
		assertEquals(Intent.ACTION_VIEW, started.intent.getAction());
		assertEquals("file:///sdcard/Download/game.apk", started.intent.getDataString());
		assertEquals("application/vnd.android.package-archive", started.intent.getType());
		am.uninstall("com.example.game", listener("uninstalled"));
		started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(OSUIProcess.UNINSTALL_COMPLETE, started.requestCode);
		assertEquals(Intent.ACTION_DELETE, started.intent.getAction());
		assertEquals("package:com.example.game", started.intent.getDataString());

		// Three results come back, uninstall first, yet each listener appears once, in the order
		// the results arrive.
		OSUIProcess.handleActivityResult(OSUIProcess.UNINSTALL_COMPLETE, Activity.RESULT_OK, null);
		OSUIProcess.handleActivityResult(OSUIProcess.INSTALL_COMPLETE, Activity.RESULT_CANCELED, null);
		OSUIProcess.handleActivityResult(OSUIProcess.INSTALL_COMPLETE, Activity.RESULT_OK, null);
		// Callbacks are posted to the main looper, so it is idled before heard is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[uninstalled, installed]", heard.toString());

		// with no activity on screen the installer opens a URL in a new task
		OSUIApplication.setCurrentActivity(null);
		// With no activity and a null listener, the start goes through the application context,
		// which needs FLAG_ACTIVITY_NEW_TASK.
		am.install("http://store/game.apk", null);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("http://store/game.apk", intent.getDataString());
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}
}
