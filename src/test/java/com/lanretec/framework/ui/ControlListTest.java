/*
 * Builds a ControlList through the UI manager on a Robolectric activity, finds the ListView it
 * shows, and clicks its rows as a user would. Items are sorted and grouped under one header per
 * first letter, so row positions shift as groups collapse and expand. The listener only records
 * selected items.
 */
package com.lanretec.framework.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lanretec.app.TheApp;
import com.lanretec.framework.ui.impl.FactoryUIManager;
import com.lanretec.framework.ui.impl.OSUIApplication;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

/**
 * A click on an entry of the list that OSUIManager builds, as its ListView hands it to
 * ControlList.handleContextClick: a header collapses its group, an item reaches the listener.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlListTest
{
	private final List<Object> selected = new ArrayList<Object>();

	private class Listener implements ControlList.ListListener
	{
		public void onListEntrySelected(ControlList.ListEntry e) { selected.add(e.getItem()); }
		public MenuItemWrapper[] getMenu(Object context) { return null; }
		public void onMenu(int id, Object context) { }
		public void onMenuOpened() { }
		public void onMenuClosed() { }
		public boolean onKey(int keyEvent, int keyCode) { return false; }
		public boolean onTouch(int event, int x, int y) { return false; }
	}

	/** Groups by the first letter, sorted. */
	private static class Recognizer implements ControlList.ItemRecognizer
	{
		public boolean sameItems(Object a, Object b) { return a.equals(b); }
		/**
		 * Compares first characters only, so an empty string would throw; every item here has at
		 * least one character.
		 */
		public boolean sameHeader(Object a, Object b) { return ((String) a).charAt(0) == ((String) b).charAt(0); }
		public int compare(Object a, Object b) { return ((String) a).compareTo((String) b); }
		public boolean needsHeaders() { return true; }
		public boolean needsSort() { return true; }
		public String getItemText(Object item, int id) { return (String) item; }
		public String getItemIcon(Object item, int id) { return null; }
		/**
		 * Casts the header object to String and shows its first character, giving the a and b
		 * headers.
		 */
		public String getHeaderText(Object h, int id, boolean collapsed) { return ((String) h).substring(0, 1); }
		public String getHeaderIcon(Object h, int id, boolean collapsed) { return null; }
	}

	/**
	 * Depth-first search of the view tree for the first ListView that already has an adapter.
	 * ListViews without one are skipped, and null comes back when none is found.
	 */
	private static ListView findList(View v)
	{
		if (v instanceof ListView && ((ListView) v).getAdapter() != null)
			return (ListView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
		{
			ListView l = findList(((ViewGroup) v).getChildAt(i));
			if (l != null)
				return l;
		}
		return null;
	}

	@Test
	public void headerClickCollapsesItemClickSelects()
	{
		TheApp.createAppBase(RuntimeEnvironment.getApplication());
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		OSUIApplication.setCurrentActivity(activity);
		UIManager ui = FactoryUIManager.getUIManager();
		ControlList list = ui.createControlList("list", new Listener(), new Recognizer());
		list.setItems(new Object[] { "b1", "a2", "a1" });
		ui.setControl(list);
		ListView view = findList(activity.getWindow().getDecorView());

		// visible: [a] a1 a2 [b] b1
		assertEquals(5, view.getAdapter().getCount());
		// No row view is passed; the click carries only the position and the adapter's id for it.
		view.performItemClick(null, 0, view.getAdapter().getItemId(0));
		// Collapsing a hides a1 and a2, leaving [a] [b] b1.
		assertEquals(3, view.getAdapter().getCount());
		assertTrue(((ControlList.ListEntry) view.getAdapter().getItem(0)).getCollapsed());
		assertTrue(selected.isEmpty());

		// Position 2 is now b1.
		view.performItemClick(null, 2, view.getAdapter().getItemId(2));
		assertEquals("[b1]", selected.toString());

		// a second click on the header expands the group again
		view.performItemClick(null, 0, view.getAdapter().getItemId(0));
		// Expanding restores all five rows, and no header click reached the listener.
		assertEquals(5, view.getAdapter().getCount());
		assertEquals("[b1]", selected.toString());
	}
}
