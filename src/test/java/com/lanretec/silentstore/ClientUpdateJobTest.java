/*
 * Sets the stub server's latest client version above the app's own, then passes the EULA and waits
 * for the "Update Available" dialog. Answering Update must lead to a system install request for a
 * non-empty .apk, and the client must then appear in the stub's locker. The dialog is read by
 * reflection from StoreApp's dialogContainer field. The version is a static on StoreStub, so it is
 * cleared after each test.
 */
package com.lanretec.silentstore;

import android.app.Application;
import android.content.Intent;

import com.lanretec.framework.ui.layout.LayoutContainerItem;
import com.lanretec.framework.ui.layout.LayoutTextItem;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import storestub.StoreStub;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClientUpdateJobTest
{
	@After
	public void reset()
	{
		// null clears the static version, so later tests in the same JVM get no update offer.
		StoreStub.setLatestClientVersion(null);
	}

	@Test
	public void newerVersionIsOfferedAndUpdateDownloadsAndInstallsIt() throws Exception
	{
		StoreStub.setLatestClientVersion("1.06.00");
		final AppHost host = AppHost.startWithStub(MallProcess.class);
		host.waitForView(12);
		host.tap("accept_button");
		host.waitForView(1);
		// setAccessible lets the field be read whatever its declared access.
		final Field f = StoreApp.class.getDeclaredField("dialogContainer");
		f.setAccessible(true);
		host.runUntil("update offer", new Callable<Boolean>() { public Boolean call() throws Exception {
			LayoutContainerItem d = (LayoutContainerItem) f.get(host.app());
			return d != null && d.findItem("title") != null && "Update Available".equals(((LayoutTextItem) d.findItem("title")).getText()); } });
		// let Home finish loading (the offer is shown again while its data arrive), then answer Update
		host.idleFor(1500);
		final Application app = RuntimeEnvironment.getApplication();
		// Clears earlier start requests, so the first activity seen afterwards is the one the
		// update triggers.
		shadowOf(app).clearNextStartedActivities();
		host.tap(((LayoutContainerItem) f.get(host.app())).findItem("positive").getItem());

		// the client item is bought (free) and delivered, the engine downloads it and installs the package
		host.runUntil("installer", new Callable<Boolean>() { public Boolean call() { return shadowOf(app).peekNextStartedActivity() != null; } });
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install Intent's data path is the downloaded package file.
		File apk = new File(install.getData().getPath());
		assertTrue(apk.getName().endsWith(".apk") && apk.length() > 0);
		// The "\A" delimiter makes next() return the whole response body.
		Scanner locker = new Scanner(new URL("http://127.0.0.1:" + AppHost.stub.port()
				+ "/proxy?page=myAccount&inventoryListTypes=locker&maxItems=40&startIndex=0").openStream()).useDelimiter("\\A");
		assertTrue(locker.next().contains("odp_client"));
	}
}
