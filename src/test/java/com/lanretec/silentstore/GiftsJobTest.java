package com.lanretec.silentstore;

import android.view.KeyEvent;

import com.lanretec.framework.ui.layout.LayoutContainerItem;
import com.lanretec.framework.ui.layout.LayoutTextEditItem;
import com.lanretec.framework.ui.layout.LayoutButtonItem;
import com.lanretec.resource.ResourceBundle;
import com.lanretec.framework.ui.layout.LayoutListItem;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/** My Stuff -> Gifts: sent and received lists, decline a gift; send a gift and recommend an item (unpaid). */
@RunWith(RobolectricTestRunner.class)
public class GiftsJobTest
{
	@Test
	public void giftsAreListedDeclinedSentAndRecommended() throws Exception
	{
		final AppHost host = MyStuffWalk.toMyStuffEntry(1, 10);
		host.idleFor(1000);
		// The sent tab is the one shown on arrival, so the received list has not been asked for
		// yet.
		assertEquals("the sent tab comes first and nothing was sent", "", MyStuffWalk.rows(host, "items_list"));
		host.tap("received_gift");
		// Received gifts come from the server after the tab switch, so the test polls for the row
		// instead of asserting at once.
		host.runUntil("received gifts", new Callable<Boolean>() { public Boolean call()
		{
			return MyStuffWalk.rows(host, "items_list").contains("Sunset");
		} });
		host.tapRow((LayoutListItem) host.item("items_list"), 0);
		host.waitForView(17);
		host.idleFor(500);
		host.tap("btn_decline");
		host.waitForView(10);
		// Declining also removes the gift on the server: the received-gifts inventory no longer
		// names its wallpaper.
		assertFalse(MyStuffWalk.proxy("page=myAccount&inventoryListTypes=receivedGifts").contains("wp_sunset"));

		// item details of the first banner's item -> More Options -> gift it, then recommend it
		back(host);
		back(host);
		host.waitForView(1);
		host.tap("large_promotion1");
		// The gift needs a second press to confirm and the recommendation does not. Both end on
		// the insufficient-credit dialog.
		sendFromMoreOptions(host, 1, true);
		sendFromMoreOptions(host, 0, false);
		// Neither send was paid, so the purchased-gifts inventory stays an empty object.
		assertTrue(MyStuffWalk.proxy("page=myAccount&inventoryListTypes=purchasedGifts").equals("{}"));
	}

	/** Opens a More Options entry of the item details, types a number and sends; the billing stand-in answers unpaid. */
	static void sendFromMoreOptions(final AppHost host, int option, boolean confirm) throws Exception
	{
		host.waitForView(8);
		host.idleFor(2000);
		// Row 0 of "buttons" opens More Options; only then can one of its rows be picked.
		host.tapRow((LayoutListItem) host.item("buttons"), 0);
		host.tapRow((LayoutListItem) host.item("more_options"), option);
		host.waitForView(17);
		host.idleFor(500);
		((LayoutTextEditItem) host.item("number_field")).setText("5551234567");
		host.tap("button0");
		if (confirm)
			host.tap("button0"); // the first press asks to confirm the purchase
		host.runUntil("insufficient-credit dialog", new Callable<Boolean>() { public Boolean call() throws Exception
		{
			return ResourceBundle.getString("TXT_TEXT_REFILL_BTN").equals(refillButton(host));
		} });
		// Dismissing the refill offer leaves the item details, where the next call starts by
		// waiting for view 8.
		host.tap(dialog(host).findItem("negative").getItem());
	}

	/** The phone's Back key. */
	static void back(AppHost host) throws Exception
	{
		// A key press is a down and an up event; both go through the activity so the app handles
		// Back as on a device.
		host.activity.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		host.activity.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		host.idleFor(500);
	}

	static LayoutContainerItem dialog(AppHost host) throws Exception
	{
		// dialogContainer is private, so it is read by reflection on each call and always reflects
		// the current dialog.
		Field f = StoreApp.class.getDeclaredField("dialogContainer");
		f.setAccessible(true);
		return (LayoutContainerItem) f.get(host.app());
	}

	/** The label of the shown dialog's positive button (the refill offer of the insufficient-credit dialog). */
	static String refillButton(AppHost host) throws Exception
	{
		LayoutContainerItem d = dialog(host);
		// A missing or hidden dialog answers null, so the polling condition keeps waiting instead
		// of throwing.
		return d == null || !d.getVisible() ? null : ((LayoutButtonItem) d.findItem("positive")).getLabel();
	}
}
