package com.lanretec.silentstore;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import com.lanretec.framework.ui.layout.LayoutListItem;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import storestub.StoreStub;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A purchased ringtone becomes the phone's ringtone, a purchased wallpaper is opened, from My Purchases. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneJobTest
{
	@Test
	public void purchasedRingtoneAndWallpaperAreSet() throws Exception
	{
		AppHost.stub = StoreStub.start(0);
		MyStuffWalk.proxy("page=contentDelivery&catalogObjectId=rt_beep");
		MyStuffWalk.proxy("page=contentDelivery&catalogObjectId=wp_sunset");
		final AppHost host = MyStuffWalk.toMyStuffEntry(0, 7);
		host.runUntil("locker", new Callable<Boolean>() { public Boolean call()
		{
			return MyStuffWalk.rows(host, "items_list").contains("Sunset");
		} });
		press(host, 0, "Set Ringtone");
		host.tapRow((LayoutListItem) host.item("items_list"), 0);
		// the Set Ringtone button opens the bubble: phone ringtone or a contact's
		host.tap(MyStuffWalk.rowButton(host, "items_list", "button0"));
		host.idleFor(300);
		assertTrue(host.item("contacts_container").getVisible());
		host.tapRow((LayoutListItem) host.item("contacts_menu_list"), 0);
		Uri tone = RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_RINGTONE);
		assertNotNull(tone);
		assertTrue(tone.toString(), tone.toString().endsWith("Ringtones/classic_beep.wav"));

		press(host, 1, "Set Wallpaper");
		host.tapRow((LayoutListItem) host.item("items_list"), 1);
		host.tap(MyStuffWalk.rowButton(host, "items_list", "button0"));
		Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, shown.getAction());
		assertTrue(shown.getDataString(), shown.getDataString().endsWith("sunset.png"));
	}

	/** Selects a row by a tap, taps its Download button and waits for the engine to finish (the button's next word). */
	static void press(final AppHost host, final int row, final String next) throws Exception
	{
		host.tapRow((LayoutListItem) host.item("items_list"), row);
		host.tap(MyStuffWalk.rowButton(host, "items_list", "button0"));
		host.runUntil(next, new Callable<Boolean>() { public Boolean call()
		{
			return next.equals(((LayoutListItem) host.item("items_list")).getModel().getElementAt(row).buttons[0]);
		} });
	}
}
