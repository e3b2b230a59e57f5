/*
 * Walks from Home through the first store, category and item to the item page, then follows its
 * "promo_bg" strip to a list holding one bundle. It opens the bundle in view 3, checks its name,
 * description and contained items, then presses buy and waits until the refill text appears
 * anywhere on screen.
 */
package com.lanretec.silentstore;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.lanretec.silentstore.BrowseJobTest.*;
import static org.junit.Assert.*;

/** The bundle page (view 3), reached from an item's special-offers strip; buying it meets the unpaid billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BundleJobTest
{
	@Test
	public void bundlePageShowsItsItemsAndBuys() throws Exception
	{
		final AppHost host = startToHome(MallProcess.class, null);
		tapElement(host, "stores_list", 0);
		waitForList(host, 18, "categories_list");
		tapElement(host, "categories_list", 0);
		waitForList(host, 2, "items_list");
		tapElement(host, "items_list", 0);
		// The strip appears after view 8 itself, so the wait covers both.
		host.runUntil("promotion strip", new Callable<Boolean>() { public Boolean call() { return host.currentViewId() == 8 && host.item("promo_bg") != null; } });
		host.tap("promo_bg");
		waitForList(host, 16, "items_list");
		assertEquals("Starter Bundle", names(host, "items_list"));
		tapElement(host, "items_list", 0);
		waitForList(host, 3, "items_list");
		assertEquals("Starter Bundle", text(host, "bundle_name"));
		assertEquals("Notes, Torch and Chess together.", text(host, "bundle_description"));
		assertEquals("Quick Notes,Torch,Pocket Chess", names(host, "items_list"));
		// texts[0] of element 1 holds the title drawn on that row.
		assertEquals("Torch", ((com.lanretec.framework.ui.layout.LayoutListItem) host.item("items_list")).getModel().getElementAt(1).texts[0]);

		host.tap("buy_button");
		// The whole main container is searched because the message comes up in a dialog, not in
		// the view's own items.
		host.runUntil("insufficient credit dialog", new Callable<Boolean>() { public Boolean call() {
			return shows(com.lanretec.framework.ui.layout.MainControl.getInstance().mainContainer(),
					com.lanretec.resource.ResourceBundle.getString("TXT_TEXT_REFILL_TXT")); } });
	}
}
