package com.lanretec.silentstore;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lanretec.framework.ui.layout.LayoutContainerItem;
import com.lanretec.framework.ui.layout.LayoutListItem;
import com.lanretec.framework.ui.layout.LayoutTextItem;
import com.lanretec.framework.ui.layout.MainControl;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/**
 * Search from the header (view 21): typed letters bring suggestions from the dictionary file the
 * configuration names, a picked suggestion is searched, and a keyword's results come grouped by
 * store; a result opens its item page.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchJobTest
{
	private AppHost host;

	@Test
	public void suggestionsAndGroupedResults() throws Exception
	{
		host = AppHost.startWithStub(MallProcess.class);
		host.runUntil("the EULA text", new Callable<Boolean>() { public Boolean call() { return host.currentViewId() == 12
				&& ((MainControl.ItemContainer) host.item("eula1").getItem()).itemCount() > 0; } });
		host.tap("accept_button");
		host.waitForView(1);
		host.tap("search_button");
		host.waitForView(21);

		type("Su");
		host.runUntil("suggestions", new Callable<Boolean>() {
			public Boolean call() { return host.item("suggestions_list_container").getItem().getVisible(); } });
		ListModelEx suggestions = (ListModelEx) ((LayoutListItem) host.item("suggestions_list")).getModel();
		assertEquals(2, suggestions.getElementCount());
		assertEquals("Summer Lights", suggestions.getOtherItem(0));
		assertEquals("Sunset", suggestions.getOtherItem(1));
		tapRow((LayoutListItem) host.item("suggestions_list"), 1);
		assertEquals("Wallpapers", waitForGroup(4));
		assertEquals(1, group(4).getModel().getElementCount());
		assertNull(((LayoutContainerItem) host.item("results_container0")).findItem("items_list"));

		type("sun");
		host.tap("do_search");
		assertEquals("Music", waitForGroup(0));
		assertEquals("Morning Sun", ((ListModelEx) group(0).getModel()).getAppStoreItemAt(0).name);
		assertEquals("Sunset", ((ListModelEx) group(4).getModel()).getAppStoreItemAt(0).name);
		for (int i = 0; i < 3 && host.currentViewId() != 8; i++)
			tapRow(group(4), 0);
		host.waitForView(8);
	}

	private void type(String text) throws Exception
	{
		host.tap("search_field");
		edit(host.activity.get().getWindow().getDecorView()).setText(text);
	}

	/** Waits for the results of one store's group and gives the group's title. */
	private String waitForGroup(final int n) throws Exception
	{
		host.runUntil("group " + n, new Callable<Boolean>() { public Boolean call() { return group(n) != null && group(n).getModel().getElementCount() > 0; } });
		host.idleFor(500);
		return ((LayoutTextItem) ((LayoutContainerItem) host.item("results_container" + n)).findItem("title")).getText();
	}

	private LayoutListItem group(int n)
	{
		return (LayoutListItem) ((LayoutContainerItem) host.item("results_container" + n)).findItem("items_list");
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
