package com.lanretec.silentstore;


import com.lanretec.framework.ui.layout.LayoutContainerItem;
import com.lanretec.framework.ui.layout.LayoutListItem;
import com.lanretec.framework.ui.layout.LayoutTextItem;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/**
 * Search from the header (view 21): typed letters bring suggestions from the dictionary file the
 * configuration names, a picked suggestion is searched, and a keyword's results come grouped by
 * store; a result opens its item page.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchJobTest
{
	private AppHost host;

	@Test
	public void suggestionsAndGroupedResults() throws Exception
	{
		host = BrowseJobTest.startToHome(MallProcess.class, null);
		host.tap("search_button");
		host.waitForView(21);

		type(host, "Su");
		host.runUntil("suggestions", new Callable<Boolean>() {
			public Boolean call() { return host.item("suggestions_list_container").getItem().getVisible(); } });
		ListModelEx suggestions = (ListModelEx) ((LayoutListItem) host.item("suggestions_list")).getModel();
		assertEquals(2, suggestions.getElementCount());
		assertEquals("Summer Lights", suggestions.getOtherItem(0));
		assertEquals("Sunset", suggestions.getOtherItem(1));
		host.tapRow((LayoutListItem) host.item("suggestions_list"), 1);
		assertEquals("Wallpapers", waitForGroup(host, 4));
		assertEquals(1, group(host, 4).getModel().getElementCount());
		assertNull(((LayoutContainerItem) host.item("results_container0")).findItem("items_list"));

		type(host, "sun");
		host.tap("do_search");
		assertEquals("Music", waitForGroup(host, 0));
		assertEquals("Morning Sun", ((ListModelEx) group(host, 0).getModel()).getAppStoreItemAt(0).name);
		assertEquals("Sunset", ((ListModelEx) group(host, 4).getModel()).getAppStoreItemAt(0).name);
		for (int i = 0; i < 3 && host.currentViewId() != 8; i++)
			host.tapRow(group(host, 4), 0);
		host.waitForView(8);
	}

	static void type(AppHost host, String text) throws Exception
	{
		host.tap("search_field");
		AppHost.edit(host.activity.get().getWindow().getDecorView()).setText(text);
	}

	/** Waits for the results of one store's group and gives the group's title. */
	static String waitForGroup(final AppHost host, final int n) throws Exception
	{
		host.runUntil("group " + n, new Callable<Boolean>() { public Boolean call() { return group(host, n) != null && group(host, n).getModel().getElementCount() > 0; } });
		host.idleFor(500);
		return ((LayoutTextItem) ((LayoutContainerItem) host.item("results_container" + n)).findItem("title")).getText();
	}

	static LayoutListItem group(AppHost host, int n)
	{
		return (LayoutListItem) ((LayoutContainerItem) host.item("results_container" + n)).findItem("items_list");
	}
}
