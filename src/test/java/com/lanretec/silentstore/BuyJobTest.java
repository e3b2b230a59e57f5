package com.lanretec.silentstore;


import com.lanretec.framework.ui.layout.LayoutButtonItem;
import com.lanretec.framework.ui.layout.LayoutContainerItem;
import com.lanretec.framework.ui.layout.LayoutListItem;
import com.lanretec.framework.ui.layout.MainControl;
import com.lanretec.resource.ResourceBundle;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/**
 * Buy from an item's page: a paid ringtone reaches the billing stand-in, which answers unpaid (code
 * 4241), and the app shows its insufficient-credit dialog; a free wallpaper is delivered, the engine
 * downloads it over IPC into the download folder, and it is listed in My Purchases.
 */
@RunWith(RobolectricTestRunner.class)
public class BuyJobTest
{
	private AppHost host;

	@Test
	public void paidItemMeetsBillingAndFreeItemIsDownloadedToMyPurchases() throws Exception
	{
		host = BrowseJobTest.startToHome(MallProcess.class, null);

		openFromSearch("Mountain");
		tapPriceButtonTwice();
		// The dialog counts as the refill one only when its positive button carries the refill
		// label.
		host.runUntil("the refill dialog", new Callable<Boolean>() {
			public Boolean call() throws Exception { return dialog() != null && dialog().findItem("positive") != null
					&& ResourceBundle.getString("TXT_TEXT_REFILL_BTN").equals(((LayoutButtonItem) dialog().findItem("positive")).getLabel()); } });
		// The item page stays underneath the dialog; "negative" closes it without leaving.
		assertEquals(8, host.currentViewId());
		host.tap(dialog().findItem("negative").getItem());

		openFromSearch("Sunset");
		tapPriceButtonTwice();
		host.waitForView(7);
		// The file is polled by length, so a file still being written, or not yet created, keeps
		// the wait going.
		final File file = new File(StoreApp.getDownloadPath("sunset.png", 11));
		host.runUntil("the downloaded file", new Callable<Boolean>() { public Boolean call() { return file.length() > 0; } });
		LayoutListItem list = (LayoutListItem) host.item("items_list");
		ListModelEx model = (ListModelEx) list.getModel();
		// My Purchases must list just the one free item; the paid one never got there.
		assertEquals(1, model.getElementCount());
		assertEquals("Sunset", model.getAppStoreItemAt(0).name);
	}

	/** The layout dialog StoreApp shows last. */
	private LayoutContainerItem dialog() throws Exception
	{
		// The dialog is read from StoreApp's private field by reflection; it is null while no
		// dialog is shown.
		Field f = StoreApp.class.getDeclaredField("dialogContainer");
		f.setAccessible(true);
		return (LayoutContainerItem) f.get(host.app());
	}

	/** Searches from the header's search button and opens the first result. */
	private void openFromSearch(String keyword) throws Exception
	{
		host.tap("search_button");
		host.waitForView(21);
		host.tap("search_field");
		AppHost.edit(host.activity.get().getWindow().getDecorView()).setText(keyword);
		host.tap("do_search");
		host.runUntil("results", new Callable<Boolean>() { public Boolean call() { return host.item("items_list") != null
				&& ((LayoutListItem) host.item("items_list")).getModel().getElementCount() > 0; } });
		// The idle lets the result list finish laying out before its first row's rect is read.
		host.idleFor(1000);
		LayoutListItem list = (LayoutListItem) host.item("items_list");
		MainControl.Rect r = list.getElementRect(0);
		// the first tap selects the row, the next one opens it
		for (int i = 0; i < 3 && host.currentViewId() != 8; i++)
			host.tapAt(list.getItem().getAbsoluteX() + r.getCenterX(), list.getItem().getAbsoluteY() + r.getCenterY());
		host.waitForView(8);
		host.idleFor(1500);
	}

	/** The first press on the price button asks for confirmation, the second buys. */
	private void tapPriceButtonTwice() throws Exception
	{
		// Only button0 to button5 are checked; the first one that is visible and enabled gets both
		// presses, 1 s apart.
		for (int i = 0; i < 6; i++)
		{
			LayoutButtonItem b = (LayoutButtonItem) host.item("button" + i);
			if (b.getItem().getVisible() && b.getItem().getEnabled())
			{
				host.tap(b.getItem());
				host.idleFor(1000);
				host.tap(b.getItem());
				return;
			}
		}
		fail("no price button");
	}
}
