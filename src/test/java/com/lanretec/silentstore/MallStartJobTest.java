package com.lanretec.silentstore;

import com.lanretec.framework.ui.layout.LayoutContainerItem;
import com.lanretec.framework.ui.layout.LayoutImageItem;
import com.lanretec.framework.ui.layout.LayoutItem;
import com.lanretec.framework.ui.layout.LayoutListItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/** The Mall starts its engine, gates on the EULA the first time, then shows Home from the server. */
@RunWith(RobolectricTestRunner.class)
public class MallStartJobTest
{
	static List<String> texts(LayoutItem list)
	{
		LayoutItem.ListModel model = ((LayoutListItem) list).getModel();
		List<String> res = new ArrayList<String>();
		for (int i = 0; model != null && i < model.getElementCount(); i++)
			res.add(model.getElementAt(i).texts[0]);
		return res;
	}

	@Test
	public void mallStartsTheEngineShowsTheEulaThenHomeWithTheCatalogue() throws Exception
	{
		final AppHost host = AppHost.startWithStub(MallProcess.class, "STORE_PROXY_MAX_ITEMS_SMALL=4\n");
		assertEquals(StoreApp.APP_TYPE_MALL, host.app().getAppType());
		host.runUntil("engine connected", new Callable<Boolean>() {
			public Boolean call() { return host.app().ipc.engineConnected(); } });
		host.waitForView(12);
		host.tap("accept_button");
		host.waitForView(1);
		host.runUntil("stores listed", new Callable<Boolean>() {
			public Boolean call() { return texts(host.item("stores_list")).size() > 0; } });
		// The catalogue's stores, then the My Stuff and Music Hub tiles the Mall adds.
		assertEquals(Arrays.asList("Apps", "Music", "Ringtones", "Wallpapers", "My Stuff", "Music Hub"), texts(host.item("stores_list")));
		// Promotions: the server's banner category (home_banners) fills the slideshow tabs and images.
		host.runUntil("promotions", new Callable<Boolean>() {
			public Boolean call() { return texts(host.item("tab_promotions_list")).contains("Featured: Sunset"); } });
		assertEquals(Arrays.asList("Featured: Quick Notes", "Featured: Summer Lights", "Featured: Sunset"), texts(host.item("tab_promotions_list")));
		host.runUntil("promotion image", new Callable<Boolean>() {
			public Boolean call() { return String.valueOf(((LayoutImageItem) host.item("large_promotion1")).getImage()).endsWith("/img/app_notes_banner.png"); } });
		// A tap on the New Releases tab opens the drawer on the server's new releases; a tap on another
		// tab switches the open drawer's list (a closed drawer has no tab selected).
		final LayoutListItem tabs = (LayoutListItem) host.item("buttons");
		host.runUntil("drawer settled closed", new Callable<Boolean>() {
			public Boolean call() { return tabs.getSelectedIndex() == -1; } });
		host.tapRow(tabs, 0);
		host.idleFor(1000);
		assertEquals(0, tabs.getSelectedIndex());
		assertTrue(host.item("new_releases_list").getVisible());
		assertTrue(Arrays.asList(((LayoutListItem) host.item("new_releases_list")).getModel().getElementAt(0).texts).contains("Pocket Chess"));
		host.tapRow(tabs, 1);
		host.idleFor(1000);
		assertEquals(1, tabs.getSelectedIndex());
		assertTrue(host.item("most_popular_list").getVisible());
		// A second start goes straight to Home: the acceptance was stored.
		assertEquals(1, StoreSettings.get("EULA_ACCEPTED", 0));
		// A full page of new releases (4) offers "show more"; when the next page fails (the server is
		// gone), the paging ends.
		host.tapRow(tabs, 0);
		host.idleFor(1000);
		final LayoutContainerItem newReleases = (LayoutContainerItem) host.item("new_releases_list_cont");
		assertNotNull(newReleases.findItem("show_more"));
		AppHost.stub.stop();
		AppHost.stub = null;
		host.tap(newReleases.findItem("show_more").getItem());
		host.runUntil("show more removed", new Callable<Boolean>() {
			public Boolean call() { return newReleases.findItem("show_more") == null; } });
	}
}
