package com.lanretec.silentstore;

import android.os.Environment;

import com.lanretec.framework.ui.layout.LayoutListItem;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/** Gifts in Music Hub (where Accept acts on music items): My Stuff -> Gifts -> Received -> accept a track; it is delivered. */
@RunWith(RobolectricTestRunner.class)
public class GiftAcceptJobTest
{
	@Test
	public void receivedMusicGiftIsAcceptedAndDelivered() throws Exception
	{
		final AppHost host = BrowseJobTest.startToHome(MusicHubProcess.class, null);
		// My Stuff ends the Hub's stores; its second entry is Gifts
		host.tapRow((LayoutListItem) host.item("stores_list"), ((LayoutListItem) host.item("stores_list")).getModel().getElementCount() - 1);
		host.waitForView(11);
		// Row 1 of that list is the one that opens view 10.
		host.tapRow((LayoutListItem) host.item("items_list"), 1);
		host.waitForView(10);
		host.idleFor(1000);
		host.tap("received_gift");
		host.runUntil("received gifts", new Callable<Boolean>() { public Boolean call()
		{
			return MyStuffWalk.rows(host, "items_list").contains("Morning Sun");
		} });
		host.tapRow((LayoutListItem) host.item("items_list"), MyStuffWalk.rowIndex(host, "items_list", "Morning Sun"));
		host.waitForView(17);
		host.idleFor(500);
		host.tap("btn_accept");
		// the track is delivered as a gift (the billing stand-in answers unpaid for anything bought) and its file lands
		final File track = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "morning_sun.wav");
		// The wait ends only at exactly 16044 bytes, so a file still being written does not count.
		host.runUntil("track downloaded", new Callable<Boolean>() { public Boolean call() { return track.length() == 44 + 2 * 8000; } });
		// Once accepted, the track is in the locker and no longer among received gifts.
		assertTrue(MyStuffWalk.proxy("page=myAccount&inventoryListTypes=locker").contains("T#100##1"));
		assertFalse(MyStuffWalk.proxy("page=myAccount&inventoryListTypes=receivedGifts").contains("T#100##1"));
	}
}
