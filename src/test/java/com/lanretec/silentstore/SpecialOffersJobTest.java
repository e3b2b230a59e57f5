package com.lanretec.silentstore;


import com.lanretec.framework.ui.layout.LayoutListItem;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/**
 * Special offers (view 16): the promotion strip of an item that a subscription offer covers opens
 * the list of those offers, and a bundle offer there opens its bundle page (view 3).
 */
@RunWith(RobolectricTestRunner.class)
public class SpecialOffersJobTest
{
	private AppHost host;

	@Test
	public void promotionStripListsTheOffersAndOpensTheBundle() throws Exception
	{
		host = BrowseJobTest.startToHome(MallProcess.class, null);
		host.tap("search_button");
		host.waitForView(21);
		host.tap("search_field");
		AppHost.edit(host.activity.get().getWindow().getDecorView()).setText("Chess");
		host.tap("do_search");
		host.runUntil("results", new Callable<Boolean>() { public Boolean call() { return host.item("items_list") != null
				&& ((LayoutListItem) host.item("items_list")).getModel().getElementCount() > 0; } });
		host.idleFor(500);
		for (int i = 0; i < 3 && host.currentViewId() != 8; i++)
			host.tapRow((LayoutListItem) host.item("items_list"), 0);
		host.waitForView(8);
		host.runUntil("the promotion strip", new Callable<Boolean>() { public Boolean call() { return host.item("promo_bg") != null; } });
		host.idleFor(500);
		host.tap("promo_bg");
		host.waitForView(16);
		final LayoutListItem offers = (LayoutListItem) host.item("items_list");
		host.runUntil("the offers", new Callable<Boolean>() { public Boolean call() { return offers.getModel().getElementCount() > 0; } });
		ListModelEx model = (ListModelEx) offers.getModel();
		assertEquals(1, model.getElementCount());
		assertEquals("Starter Bundle", model.getAppStoreItemAt(0).name);
		assertEquals(12, model.getAppStoreItemAt(0).type);
		host.idleFor(500);
		for (int i = 0; i < 3 && host.currentViewId() != 3; i++)
			host.tapRow(offers, 0);
		host.waitForView(3);
	}
}
