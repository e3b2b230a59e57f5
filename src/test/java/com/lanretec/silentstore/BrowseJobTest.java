/*
 * Drives the Mall app under Robolectric from Home to a store, one of its categories, a subcategory
 * and its paged item list, then back again, checking list names, header and breadcrumb texts at
 * each level. Its static helpers are also used by other tests in the package through a static
 * import. startToHome boots the app against the stub server and passes the EULA. waitForList polls
 * until a given view shows a non-empty list. tapElement and drag turn an element's drawn rectangle
 * into touch events on the framework's main view, and each helper idles afterwards so the next
 * check sees a settled screen.
 */
package com.lanretec.silentstore;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lanretec.framework.ui.AppBase;
import com.lanretec.framework.ui.layout.LayoutItem;
import com.lanretec.framework.ui.layout.LayoutListItem;
import com.lanretec.framework.ui.layout.LayoutTextItem;
import com.lanretec.framework.ui.layout.MainControl;
import com.lanretec.framework.ui.layout.impl.OSMainControl;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import static org.junit.Assert.*;

/** Home, store front, categories, item list with "show more", breadcrumbs and back. */
@RunWith(RobolectricTestRunner.class)
public class BrowseJobTest
{
	/** Starts the app with the stub server (plus extra settings lines), accepts the EULA and waits for Home's stores. */
	static AppHost startToHome(Class<? extends Activity> launcher, String extraSettings) throws Exception
	{
		// A null extraSettings becomes "", so startWithStub always gets a string.
		final AppHost host = AppHost.startWithStub(launcher, extraSettings == null ? "" : extraSettings);
		// Accept is tapped only once view 12 is current and the "eula1" container has at least one
		// child, so the tap lands on a terms screen that has finished loading.
		host.runUntil("eula text", new Callable<Boolean>() { public Boolean call() { return host.currentViewId() == 12
				&& host.item("eula1") != null && ((MainControl.ItemContainer) host.item("eula1").getItem()).itemCount() > 0; } });
		host.tap("accept_button");
		// Only a MusicHubProcess launch waits for view 20 and its "negative" button; the Mall goes
		// straight on to Home.
		if (launcher == MusicHubProcess.class)
		{
			// Music Hub's registration gate: "Continue" on its welcome skips it
			host.runUntil("registration welcome", new Callable<Boolean>() { public Boolean call() { return host.currentViewId() == 20 && global("negative") != null; } });
			// The pause lets the dialog settle before it is tapped.
			host.idleFor(300);
			host.tap(global("negative").getItem());
		}
		// Home counts as ready once view 1 shows at least one store.
		waitForList(host, 1, "stores_list");
		return host;
	}

	/**
	 * Keeps polling while an earlier view is still current, the list or its model is missing, or
	 * the model has zero elements; the failure label names both the list and the view.
	 */
	static void waitForList(final AppHost host, final int view, final String list) throws Exception
	{
		host.runUntil(list + " in view " + view, new Callable<Boolean>() { public Boolean call() { return host.currentViewId() == view
				&& host.item(list) != null && ((LayoutListItem) host.item(list)).getModel() != null && ((LayoutListItem) host.item(list)).getModel().getElementCount() > 0; } });
		host.idleFor(300);
	}

	/**
	 * Joins element names in model order, e.g. "Nature,All Wallpapers"; an empty model yields "".
	 * The cast requires the list's model to be a ListModelEx.
	 */
	static String names(AppHost host, String list)
	{
		ListModelEx model = (ListModelEx) ((LayoutListItem) host.item(list)).getModel();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < model.getElementCount(); i++)
			sb.append(i == 0 ? "" : ",").append(model.getAppStoreItemAt(i).name);
		return sb.toString();
	}

	/** Taps element index of a layout list where it is drawn (at its template item's place when one is named). */
	static void tapElement(AppHost host, String listId, int index) throws Exception
	{
		tapElement(host, listId, index, null);
	}

	/**
	 * Element rectangles are relative to the container's children origin, so that origin is added
	 * to the rectangle's centre. With a template item named, the item's offset inside the row
	 * template is added to the row's top-left corner instead. For example, with the row at left 0,
	 * the template at absolute x 10 and the item at absolute x 210 with width 80, x = childrenX +
	 * 0 + 200 + 40.
	 */
	static void tapElement(AppHost host, String listId, int index, String templateItem) throws Exception
	{
		LayoutListItem list = (LayoutListItem) host.item(listId);
		// The element is scrolled into view before its rectangle is read, so the rectangle is on
		// screen; the idle lets the scroll finish.
		list.makeElementVisible(index);
		host.idleFor(300);
		MainControl.Rect r = list.getElementRect(index);
		MainControl.ItemContainer c = (MainControl.ItemContainer) list.getItem();
		float x = c.getChildrenAbsoluteX() + (r.left + r.right) / 2f, y = c.getChildrenAbsoluteY() + (r.top + r.bottom) / 2f;
		if (templateItem != null)
		{
			MainControl.Item template = child(child(c, "elements"), "template"), it = ((MainControl.ItemContainer) template).findItem(templateItem).getItem();
			x = c.getChildrenAbsoluteX() + r.left + it.getAbsoluteX() - template.getAbsoluteX() + it.getWidth() / 2f;
			y = c.getChildrenAbsoluteY() + r.top + it.getAbsoluteY() - template.getAbsoluteY() + it.getHeight() / 2f;
		}
		// A drag of zero length is delivered as a tap.
		drag(host, x, y, x, y);
	}

	/** A finger put down at (fromX, fromY), moved to (toX, toY) and lifted; a tap when both are the same. */
	static void drag(AppHost host, float fromX, float fromY, float toX, float toY) throws Exception
	{
		// MainControl's instance must be an OSMainControl, or this cast fails.
		View view = ((OSMainControl) MainControl.getInstance()).getMainView();
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		host.idleFor(100);
		// The loop is skipped for a tap; otherwise five moves cover 20% of the distance each, e.g.
		// from x 0 to 100 they go through 20, 40, 60, 80 and 100.
		for (int i = 1; i <= 5 && (fromX != toX || fromY != toY); i++)
		{
			// All events share down time t; the moves are stamped t+120 to t+200, before the lift
			// at t+300.
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 + 20 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, fromY + (toY - fromY) * i / 5, 0));
			host.idleFor(20);
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, toX, toY, 0));
		// The long idle gives any navigation the gesture starts time to settle.
		host.idleFor(800);
	}

	/**
	 * Looks only at direct children and returns the first one whose id matches, or null; the
	 * parent must be an ItemContainer.
	 */
	private static MainControl.Item child(MainControl.Item parent, String id)
	{
		MainControl.ItemContainer c = (MainControl.ItemContainer) parent;
		for (int i = 0; i < c.itemCount(); i++)
			if (id.equals(c.getItem(i).getId()))
				return c.getItem(i);
		return null;
	}

	/** An item anywhere on screen, dialogs included. */
	static LayoutItem global(String id)
	{
		return MainControl.getInstance().mainContainer().findItem(id);
	}

	/** Taps the title bar's Back button. */
	static void back(AppHost host) throws Exception
	{
		host.tap(AppBase.getApp().getUIManager().findGlobalLayoutItem("app_back").getItem());
	}

	/** Whether some text item under it shows that text. */
	static boolean shows(MainControl.Item it, String s)
	{
		// Depth-first: the item's own text is checked, then each child in order, stopping at the
		// first match.
		if (it.getLayoutItem() instanceof LayoutTextItem && s.equals(((LayoutTextItem) it.getLayoutItem()).getText()))
			return true;
		if (it instanceof MainControl.ItemContainer)
			for (int i = 0; i < ((MainControl.ItemContainer) it).itemCount(); i++)
				if (shows(((MainControl.ItemContainer) it).getItem(i), s))
					return true;
		return false;
	}

	static String text(AppHost host, String id)
	{
		return ((LayoutTextItem) host.item(id)).getText();
	}

	@Test
	public void browseStoreCategoriesAndPagedItemList() throws Exception
	{
		// A page size of 4 makes the five Nature wallpapers span two pages.
		final AppHost host = startToHome(MallProcess.class, "STORE_PROXY_MAX_ITEMS=4\n");
		assertEquals("Apps,Music,Ringtones,Wallpapers,My Stuff,Music Hub", names(host, "stores_list"));

		// Index 3 is Wallpapers, going by the order asserted above.
		tapElement(host, "stores_list", 3);
		waitForList(host, 18, "categories_list");
		assertEquals("Wallpapers", text(host, "header_title"));
		assertEquals("Nature,All Wallpapers", names(host, "categories_list"));

		tapElement(host, "categories_list", 1);
		waitForList(host, 19, "categories_list");
		assertEquals("Nature", names(host, "categories_list"));
		assertEquals("All Wallpapers", text(host, "bread_crumbs_cont"));

		tapElement(host, "categories_list", 0);
		waitForList(host, 2, "items_list");
		assertEquals("All Wallpapers | Nature", text(host, "bread_crumbs_cont"));
		// a full page (STORE_PROXY_MAX_ITEMS) offers "show more", which fetches the next page
		assertEquals("Sunset,Mountain,Sea,Forest", names(host, "items_list"));
		assertEquals("a priced item's row shows its price", " $0.99", ((LayoutListItem) host.item("items_list")).getModel().getElementAt(1).texts[4]);
		host.tap("show_more_button");
		// Show more appends to the same list, so the wait is for the fifth name after the first
		// four.
		host.runUntil("next page", new Callable<Boolean>() { public Boolean call() { return names(host, "items_list").equals("Sunset,Mountain,Sea,Forest,Lake"); } });
		host.idleFor(300);
		// The second page returned fewer than 4 items, so no further page is offered.
		assertNull("a short page ends the paging", host.item("show_more_button"));

		// Each Back goes up one level: 19 with its breadcrumb restored, then 18, then Home.
		back(host);
		waitForList(host, 19, "categories_list");
		assertEquals("All Wallpapers", text(host, "bread_crumbs_cont"));
		back(host);
		waitForList(host, 18, "categories_list");
		back(host);
		waitForList(host, 1, "stores_list");
	}
}
