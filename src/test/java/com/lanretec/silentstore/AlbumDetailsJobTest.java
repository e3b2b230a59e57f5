package com.lanretec.silentstore;

import com.lanretec.framework.ui.layout.LayoutButtonItem;
import com.lanretec.framework.ui.layout.LayoutListItem;
import com.lanretec.framework.ui.layout.MainControl;
import com.lanretec.resource.ResourceBundle;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import static com.lanretec.silentstore.BrowseJobTest.*;
import static org.junit.Assert.*;

/** Album details in Music Hub: tracks, preview play and stop, buying a track or the album (billing answers unpaid). */
@RunWith(RobolectricTestRunner.class)
public class AlbumDetailsJobTest
{
	/**
	 * The label of the first button of the track row at this index; it reads "Confirm" once a
	 * purchase waits for confirmation.
	 */
	static String trackButton(AppHost host, int index)
	{
		return ((ListModelEx) ((LayoutListItem) host.item("items_list_track")).getModel()).getElementAt(index).buttons[0];
	}

	static void waitForRefillDialog(final AppHost host) throws Exception
	{
		// The refill dialog is detected by its text in the main container. The looper then runs
		// 300 ms more before the caller taps it.
		host.runUntil("insufficient credit dialog", new Callable<Boolean>() { public Boolean call() {
			return shows(MainControl.getInstance().mainContainer(), ResourceBundle.getString("TXT_TEXT_REFILL_TXT")); } });
		host.idleFor(300);
	}

	@Test
	public void tracksPreviewAndBuyTrackOrAlbum() throws Exception
	{
		// the device plays what it is given (the preview file comes from the server)
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		final AppHost host = startToHome(MusicHubProcess.class, null);
		// the Hub home's second promotion is the album "Summer Lights"
		host.runUntil("album promotion", new Callable<Boolean>() { public Boolean call() { return host.item("large_promotion2").getVisible(); } });
		host.tap("large_promotion2");
		waitForList(host, 14, "items_list_track");
		assertEquals("Summer Lights", text(host, "item_title"));
		assertEquals("3 Tracks", text(host, "item_tracks_num"));
		assertEquals("Morning Sun,Open Road,Free Sample", names(host, "items_list_track"));

		// preview: play fetches the track's preview and plays it, pause stops it
		tapElement(host, "items_list_track", 0, "button2");
		host.runUntil("preview playing", new Callable<Boolean>() { public Boolean call() { return host.app().isMediaPlay(); } });
		tapElement(host, "items_list_track", 0, "button3");
		assertFalse(host.app().isMediaPlay());

		// a track: the first tap asks to confirm, the second buys; the billing stand-in answers unpaid
		tapElement(host, "items_list_track", 1, "button0");
		host.runUntil("confirm", new Callable<Boolean>() { public Boolean call() { return "Confirm".equals(trackButton(host, 1)); } });
		tapElement(host, "items_list_track", 1, "button0");
		waitForRefillDialog(host);
		// Dismissing the refill dialog returns to the track list.
		host.tap(global("negative").getItem());
		waitForList(host, 14, "items_list_track");

		// the album, the same way
		LayoutButtonItem buy = (LayoutButtonItem) host.item("buttonBuy");
		// The label holds three spaces before the price.
		assertEquals("Buy   $7.99", buy.getLabel());
		host.tap("buttonBuy");
		host.runUntil("confirm", new Callable<Boolean>() { public Boolean call() { return "Confirm".equals(((LayoutButtonItem) host.item("buttonBuy")).getLabel()); } });
		host.tap("buttonBuy");
		waitForRefillDialog(host);
	}
}
