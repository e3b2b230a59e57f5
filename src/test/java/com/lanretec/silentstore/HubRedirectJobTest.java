package com.lanretec.silentstore;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The Mall's Ringtones store hands its item to Music Hub, which starts in a process of its own and opens it. */
@RunWith(RobolectricTestRunner.class)
public class HubRedirectJobTest
{
	@Test
	public void ringtonesOnMallHomeOpenInMusicHub() throws Exception
	{
		final AppHost mall = BrowseJobTest.startToHome(MallProcess.class, null);
		final Application app = RuntimeEnvironment.getApplication();
		// Earlier starts are cleared so the next started activity seen is the hand-over.
		shadowOf(app).clearNextStartedActivities();
		BrowseJobTest.tapElement(mall, "stores_list", MyStuffWalk.rowIndex(mall, "stores_list", "Ringtones"));
		// peek leaves the intent queued; getNextStartedActivity then takes it off.
		mall.runUntil("hand-over", new Callable<Boolean>() { public Boolean call() { return shadowOf(app).peekNextStartedActivity() != null; } });
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(MusicHubProcess.class.getName(), started.getComponent().getClassName());
		List<String> args = Arrays.asList(started.getStringArrayExtra("com.lanretec.arguments"));
		StoreEngine.AppStoreItem item = new StoreEngine.AppStoreItem();
		// The word after "-si" carries the item in the form assign reads.
		item.assign(args.get(args.indexOf("-si") + 1));
		assertEquals("ringtones", item.id);
		assertTrue(args.contains("-se"));

		// The host's part: Android starts the Hub in the process its manifest entry names. A process
		// other than the Mall's has none of the Mall's state: the Mall's activity, and its app, end here.
		PackageManager pm = app.getPackageManager();
		// The Mall's activity ends only when the manifest puts the Hub in a different process, as
		// Android would do.
		if (!pm.getActivityInfo(started.getComponent(), 0).processName.equals(pm.getActivityInfo(new ComponentName(app, MallProcess.class), 0).processName))
			mall.activity.pause().stop().destroy();
		AppHost hub = new AppHost();
		// The Hub is built from the started intent, so it receives the Mall's arguments.
		hub.activity = Robolectric.buildActivity(MusicHubProcess.class, started).setup();
		assertEquals(StoreApp.APP_TYPE_HUB, hub.app().getAppType());
		// the registration welcome first (a new user), then the Ringtones store the Mall handed over
		hub.runUntil("registration welcome", new Callable<Boolean>() { public Boolean call() { return BrowseJobTest.global("negative") != null; } });
		assertEquals(20, hub.currentViewId());
		hub.idleFor(300);
		hub.tap(BrowseJobTest.global("negative").getItem());
		// The handed-over Ringtones store opens on its categories view.
		BrowseJobTest.waitForList(hub, 18, "categories_list");
		assertEquals(Arrays.asList("Classic", "Fun"), MallStartJobTest.texts(hub.item("categories_list")));
	}
}
