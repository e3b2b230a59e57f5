package com.lanretec.silentstore;


import com.lanretec.framework.ui.layout.LayoutContainerItem;
import com.lanretec.framework.ui.layout.MainControl;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/**
 * Grouped search in Music Hub (view 21): results are grouped by store, and only the music stores
 * are searched. (A class of its own: each class runs in its own JVM, and the app lives in statics.)
 */
@RunWith(RobolectricTestRunner.class)
public class SearchHubJobTest
{
	private AppHost host;

	@Test
	public void hubGroupsOnlyMusicStores() throws Exception
	{
		host = AppHost.startWithStub(MusicHubProcess.class);
		host.runUntil("the EULA text", new Callable<Boolean>() { public Boolean call() { return host.currentViewId() == 12
				&& ((MainControl.ItemContainer) host.item("eula1").getItem()).itemCount() > 0; } });
		host.tap("accept_button");
		host.waitForView(20);
		host.runUntil("the welcome dialog", new Callable<Boolean>() { public Boolean call() throws Exception { return dialog() != null && dialog().findItem("negative") != null; } });
		host.idleFor(500);
		host.tap(dialog().findItem("negative").getItem());
		host.waitForView(1);
		host.tap("search_button");
		host.waitForView(21);
		SearchJobTest.type(host, "sun");
		host.tap("do_search");
		assertEquals("Music", SearchJobTest.waitForGroup(host, 0));
		assertEquals("Morning Sun", ((ListModelEx) SearchJobTest.group(host, 0).getModel()).getAppStoreItemAt(0).name);
		for (int n = 1; n < 6; n++)
			assertNull(SearchJobTest.group(host, n));

		// a track opens its album's page with the album's title and tracks
		for (int i = 0; i < 3 && host.currentViewId() != 14; i++)
			host.tapRow(SearchJobTest.group(host, 0), 0);
		BrowseJobTest.waitForList(host, 14, "items_list_track");
		assertEquals("Summer Lights", BrowseJobTest.text(host, "item_title"));
		assertEquals("Morning Sun,Open Road,Free Sample", BrowseJobTest.names(host, "items_list_track"));
	}

	/** The layout dialog StoreApp shows last (here the Music Hub welcome with its skip button). */
	private LayoutContainerItem dialog() throws Exception
	{
		Field f = StoreApp.class.getDeclaredField("dialogContainer");
		f.setAccessible(true);
		return (LayoutContainerItem) f.get(host.app());
	}
}
