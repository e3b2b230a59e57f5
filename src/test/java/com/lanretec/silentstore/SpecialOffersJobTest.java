package com.lanretec.silentstore;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lanretec.framework.ui.layout.LayoutContainerItem;
import com.lanretec.framework.ui.layout.LayoutListItem;
import com.lanretec.framework.ui.layout.MainControl;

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
		host = AppHost.startWithStub(MallProcess.class);
		host.runUntil("the EULA text", new Callable<Boolean>() { public Boolean call() { return host.currentViewId() == 12
				&& ((MainControl.ItemContainer) host.item("eula1").getItem()).itemCount() > 0; } });
		host.tap("accept_button");
		host.waitForView(1);
		host.tap("search_button");
		host.waitForView(21);
		host.tap("search_field");
		edit(host.activity.get().getWindow().getDecorView()).setText("Chess");
		host.tap("do_search");
		host.runUntil("results", new Callable<Boolean>() { public Boolean call() { return host.item("items_list") != null
				&& ((LayoutListItem) host.item("items_list")).getModel().getElementCount() > 0; } });
		host.idleFor(500);
		for (int i = 0; i < 3 && host.currentViewId() != 8; i++)
			tapRow((LayoutListItem) host.item("items_list"), 0);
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
			tapRow(offers, 0);
		host.waitForView(3);
	}

	private void tapRow(LayoutListItem list, int index) throws Exception
	{
		MainControl.Rect r = list.getElementRect(index);
		int x = list.getItem().getAbsoluteX() + r.getCenterX(), y = list.getItem().getAbsoluteY() + r.getCenterY();
		View view = layoutView(host.activity.get().getWindow().getDecorView());
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		host.idleFor(100);
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
		host.idleFor(300);
	}

	private static View layoutView(View v)
	{
		if (v.getClass().getName().startsWith("com.lanretec.framework.ui.layout.impl.OSMainControl"))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
		{
			View found = layoutView(((ViewGroup) v).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	private static EditText edit(View v)
	{
		if (v instanceof EditText)
			return (EditText) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
		{
			EditText e = edit(((ViewGroup) v).getChildAt(i));
			if (e != null)
				return e;
		}
		return null;
	}
}
