package com.lanretec.silentstore;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OptionsMenuJobTest
{
	@Test
	public void optionsMenuOpensPagesBrowserAndHubBackAndExit() throws Exception
	{
		AppHost host = AppHost.startWithStub(MallProcess.class);
		host.waitForView(12);
		host.tap("accept_button");
		host.waitForView(1);
		Activity activity = host.activity.get();
		Application app = RuntimeEnvironment.getApplication();

		// the options menu lists the titled entries only; Back (flag 2) and Exit (flag 8) have no text
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		int[] ids = new int[menu.size()];
		for (int i = 0; i < menu.size(); i++)
			ids[i] = menu.getItem(i).getItemId();
		assertArrayEquals(new int[] { 10, 1, 11, 9, 3 }, ids);
		assertEquals("My Stuff", String.valueOf(menu.findItem(1).getTitle()));

		shadowOf(activity).clickMenuItem(1);
		host.waitForView(11);
		shadowOf(activity).clickMenuItem(11);
		host.waitForView(9);
		// the Back key runs the menu's back entry: the page stack was cleared by the jump, so Home
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		host.waitForView(1);

		// Help and CallerTunes open the browser with the shipped addresses
		shadowOf(app).clearNextStartedActivities();
		shadowOf(activity).clickMenuItem(3);
		Intent help = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals("http://127.0.0.1:8180/text/help.txt", help.getDataString());
		shadowOf(activity).clickMenuItem(9);
		assertEquals("http://127.0.0.1:8180/text/callertunes.txt", shadowOf(app).getNextStartedActivity().getDataString());

		// Music Hub home from the Mall hands over to the Music Hub launcher, at its home view
		shadowOf(activity).clickMenuItem(10);
		host.idleFor(300);
		Intent hub = shadowOf(app).getNextStartedActivity();
		assertEquals(MusicHubProcess.class.getName(), hub.getComponent().getClassName());
		String[] args = hub.getStringArrayExtra("com.lanretec.arguments");
		assertEquals("1", args[Arrays.asList(args).indexOf("-vid") + 1]);

		assertFalse(activity.isFinishing());
		shadowOf(activity).clickMenuItem(8);
		host.idleFor(300);
		assertTrue(activity.isFinishing());
	}
}
