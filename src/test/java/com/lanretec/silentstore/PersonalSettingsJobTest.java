package com.lanretec.silentstore;

import com.lanretec.framework.ui.layout.LayoutButtonItem;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/** My Stuff -> Personal settings; the opt-in box is sent to the server and kept there. */
@RunWith(RobolectricTestRunner.class)
public class PersonalSettingsJobTest
{
	@Test
	public void optInToggleReachesTheServer() throws Exception
	{
		final AppHost host = MyStuffWalk.toMyStuffEntry(2, 9);
		assertTrue("the EULA's opt-in (checked by default) is stored", optIn("true"));
		LayoutButtonItem box = (LayoutButtonItem) host.item("radio1");
		assertTrue(box.getValue());
		host.tap("radio1");
		assertFalse(box.getValue());
		host.runUntil("opt-out stored", new Callable<Boolean>() { public Boolean call() throws Exception
		{
			return optIn("false");
		} });
		assertEquals(0, StoreSettings.get(StoreApp.SETTINGS_GET_NOTIFIED, 1));
		host.tap("radio1");
		host.runUntil("opt-in stored", new Callable<Boolean>() { public Boolean call() throws Exception
		{
			return optIn("true");
		} });
		assertEquals(1, StoreSettings.get(StoreApp.SETTINGS_GET_NOTIFIED, 0));
	}

	/** Whether the server keeps that opt-in attribute (a sign-in answer carries the subscriber's attributes). */
	static boolean optIn(String value) throws Exception
	{
		return MyStuffWalk.proxy("page=subscriberOperation&opName=login").contains("{\"name\":\"Opt In\",\"value\":\"" + value + "\"}");
	}
}
