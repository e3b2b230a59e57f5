/*
 * Shows a text control built from one markup string on a Robolectric activity, then taps its items
 * with real touch events at their laid-out positions. The first markup line becomes the activity
 * title, the body becomes an item container, and the trailing commands become a two-button row.
 * The listener logs links and menu commands as text.
 */
package com.lanretec.framework.ui.impl;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lanretec.app.TheApp;
import com.lanretec.framework.ui.ControlText;
import com.lanretec.framework.ui.MenuItemWrapper;
import com.lanretec.framework.ui.layout.MainControl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The text control that OSUIManager builds from the text_control layout: setContent shows it, and
 * a tap on a link, a text button or a command button reaches the TextListener.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlTextTest
{
	private final List<String> events = new ArrayList<String>();

	private class Listener implements ControlText.TextListener
	{
		public void onLink(String url) { events.add("link " + url); }
		public MenuItemWrapper[] getMenu(Object context) { return null; }
		public void onMenu(int id, Object context) { events.add("menu " + id + " " + context); }
		public void onMenuOpened() { }
		public void onMenuClosed() { }
		public boolean onKey(int keyEvent, int keyCode) { return false; }
		public boolean onTouch(int event, int x, int y) { return false; }
	}

	@Test
	public void linksButtonsAndCommandsReachTheListener()
	{
		TheApp.createAppBase(RuntimeEnvironment.getApplication());
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		OSUIApplication.setCurrentActivity(activity);
		// The cast gives the OSControlText type that textViewItem, buttonsContainer and
		// getLayoutItem are read from below.
		OSControlText text = (OSControlText) FactoryUIManager.getUIManager().createConttrolText(new Listener());
		text.setContent("Terms\nRead {L^the terms^terms1} then {A^Agree^button_blue_idle^button_blue_pressed^button_blue_idle_focus^agree1}[Cancel|no][OK|yes]");
		// Runs the work posted to the main looper, so the control is current and the title is set
		// before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(text, FactoryUIManager.getUIManager().getCurrentControl());
		assertEquals("Terms", activity.getTitle().toString());

		// "Read ", link, " then ", button
		MainControl.ItemContainer body = (MainControl.ItemContainer) text.textViewItem.getItem();
		assertEquals(4, body.itemCount());
		View view = layoutView(activity.getWindow().getDecorView());
		// Items 1 and 3 are the link and the button. Each tap reports its last markup field,
		// terms1 or agree1.
		tap(view, body.itemAt(1));
		tap(view, body.itemAt(3));
		assertEquals("[link terms1, link agree1]", events.toString());

		// both commands give the two-button row; each button reports its command's data
		assertEquals(1, text.buttonsContainer.getContainer().itemCount());
		MainControl.ItemContainer row = (MainControl.ItemContainer) text.getLayoutItem().findItem("two_buttons").getItem();
		tap(view, row.itemAt(0));
		tap(view, row.itemAt(1));
		// The row's first item reports yes and the second reports no, each with its own menu id as
		// asserted, so the row order is the reverse of the markup order.
		assertEquals("[link terms1, link agree1, menu 419586 yes, menu 419585 no]", events.toString());
	}

	/** A finger press and release on the middle of the item. */
	private static void tap(View view, MainControl.Item it)
	{
		// A zero-size item has no middle to hit, so a tap on an item that was not laid out fails
		// here.
		assertTrue(it.getWidth() > 0 && it.getHeight() > 0);
		// The middle from the item's absolute position and size, e.g. an item at x 10 with width
		// 40 is tapped at x 30.
		float x = it.getAbsoluteX() + it.getWidth() / 2f, y = it.getAbsoluteY() + it.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// Press at t, idle 100 ms of looper time, release at t + 100, then idle 300 ms. This lets
		// work the control schedules with a delay run before the next tap.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	/** The view that the layout engine draws into. */
	private static View layoutView(View v)
	{
		// Matches the MainControl instance's class and any class whose name extends it, such as
		// its nested classes named with a $ suffix.
		if (v.getClass().getName().startsWith(MainControl.getInstance().getClass().getName()))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
		{
			View found = layoutView(((ViewGroup) v).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}
}
