package com.lanretec.silentstore;

import com.lanretec.framework.ui.layout.LayoutButtonItem;
import com.lanretec.framework.ui.layout.LayoutItem;
import com.lanretec.framework.ui.layout.MainControl;

import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/** Read the terms from the server, the accept gate, opt-in, accept. Decline: EulaDeclineJobTest. */
@RunWith(RobolectricTestRunner.class)
public class EulaJobTest
{
	/** A subscriber attribute as the server now holds it (the login answer lists them). */
	static String serverAttribute(String name) throws Exception
	{
		// name goes into the pattern unescaped, so it must hold no regex metacharacters; null is
		// returned when the attribute is absent.
		Matcher m = Pattern.compile("\"name\":\"" + name + "\",\"value\":\"([^\"]*)\"").matcher(MyStuffWalk.proxy("page=subscriberOperation&opName=login"));
		return m.find() ? m.group(1) : null;
	}

	/** The text shown in a rich text view item. */
	static String shownText(LayoutItem textView)
	{
		MainControl.ItemContainer c = (MainControl.ItemContainer) textView.getItem();
		// null until the text view has its first child, which is how the wait below tells the
		// terms have arrived.
		return c.itemCount() == 0 ? null : ((MainControl.ItemText) c.itemAt(0)).getText();
	}

	@Test
	public void theTermsFromTheServerAreShownAndAcceptingSendsTheOptInChoice() throws Exception
	{
		final AppHost host = AppHost.startWithStub(MallProcess.class);
		// Opt-in is set to true on the server before the terms load, so the "false" read at the
		// end can only come from Accept.
		MyStuffWalk.proxy("page=subscriberOperation&opName=updateAttributes&uda_name%7Copt_in=true");
		host.waitForView(12);
		host.runUntil("terms shown", new Callable<Boolean>() {
			public Boolean call() { return shownText(host.item("eula1")) != null; } });
		assertTrue(shownText(host.item("eula1")).startsWith("STORE TERMS OF USE\n\n1. You may download"));
		LayoutButtonItem agree = (LayoutButtonItem) host.item("radio1"), optIn = (LayoutButtonItem) host.item("radio2");
		assertTrue(agree.getValue());
		assertTrue(optIn.getValue());

		// Without the agreement box, accept does nothing.
		host.tap("radio1_text");
		assertFalse(agree.getValue());
		host.tap("accept_button");
		host.idleFor(500);
		// Without the agreement, Accept leaves the terms page in place.
		assertEquals(12, host.currentViewId());
		host.tap("radio1");
		assertTrue(agree.getValue());

		// Opt out, then accept: the server gets the choice and the settings keep it.
		host.tap("radio2");
		assertFalse(optIn.getValue());
		host.tap("accept_button");
		host.waitForView(1);
		assertEquals(1, StoreSettings.get("EULA_ACCEPTED", 0));
		assertEquals(1700000000000L, StoreSettings.get("EULA_TIME", 0L));
		// The opt-out is kept as 0; 1 is passed as the default so a missing key would fail.
		assertEquals(0, StoreSettings.get(StoreApp.SETTINGS_GET_NOTIFIED, 1));
		assertEquals("false", serverAttribute("Opt In"));
	}
}
