package com.lanretec.silentstore;

import com.lanretec.framework.ui.layout.LayoutListItem;
import com.lanretec.framework.ui.layout.MainControl;

import java.io.InputStream;
import java.net.URL;

/** Walks of the My Stuff job tests: from the app's start through the EULA to a My Stuff entry, by taps. */
class MyStuffWalk
{
	/** Starts Mall with the server stand-in, accepts the EULA, opens My Stuff and taps its entry. */
	static AppHost toMyStuffEntry(int entry, int view) throws Exception
	{
		AppHost host = BrowseJobTest.startToHome(MallProcess.class, null);
		// My Stuff is the entry before Music Hub at the end of the Mall's stores
		host.tapRow((LayoutListItem) host.item("stores_list"), ((LayoutListItem) host.item("stores_list")).getModel().getElementCount() - 2);
		host.waitForView(11);
		host.tapRow((LayoutListItem) host.item("items_list"), entry);
		host.waitForView(view);
		host.idleFor(300);
		return host;
	}

	/** The texts of a list's rows as the view's model gives them to the list. */
	static String rows(AppHost host, String list)
	{
		LayoutListItem l = (LayoutListItem) host.item(list);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; l.getModel() != null && i < l.getModel().getElementCount(); i++)
			sb.append(java.util.Arrays.toString(l.getModel().getElementAt(i).texts)).append('\n');
		return sb.toString();
	}

	/** The index of the first row whose texts begin with the given text. */
	static int rowIndex(AppHost host, String list, String first)
	{
		String rows = rows(host, list);
		return rows.substring(0, rows.indexOf("[" + first)).split("\n", -1).length - 1;
	}

	/** A GET to the server stand-in's proxy (what the server has stored). */
	static String proxy(String query) throws Exception
	{
		InputStream in = new URL("http://127.0.0.1:" + AppHost.stub.port() + "/proxy?" + query).openStream();
		String s = new String(in.readAllBytes(), "UTF-8");
		in.close();
		return s;
	}

	/** The button of the list's selected row (the selected-row copy of its template) with that id. */
	static MainControl.Item rowButton(AppHost host, String list, String button)
	{
		MainControl.Item it = host.item(list).getItem();
		for (String id : new String[] { "elements", "selected_item", button })
		{
			MainControl.ItemContainer c = (MainControl.ItemContainer) it;
			for (int i = 0; i < c.itemCount() && it == c; i++)
				if (id.equals(c.getItem(i).getId()))
					it = c.getItem(i);
			if (it == c)
				throw new AssertionError("no " + id + " in " + c.getId());
		}
		return it;
	}
}
