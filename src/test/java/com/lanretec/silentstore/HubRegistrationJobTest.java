/*
 * Drives Music Hub past the EULA and its welcome dialog into the registration form. It submits
 * twice to see the missing-data and bad e-mail refusals, then fills a name, an e-mail, one genre,
 * one platform and location use, and registers. Afterwards it checks the local settings and the
 * subscriber attributes the stub server now holds. Form items are looked up under
 * "registration_dialog" and message dialogs under "dialog". type opens the native editor with a
 * tap, pick selects a drop-down row with raw touch events, and submit reports the message shown.
 */
package com.lanretec.silentstore;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.lanretec.framework.ui.layout.LayoutButtonItem;
import com.lanretec.framework.ui.layout.LayoutItem;
import com.lanretec.framework.ui.layout.LayoutListItem;
import com.lanretec.framework.ui.layout.LayoutTextEditItem;
import com.lanretec.framework.ui.layout.LayoutTextItem;
import com.lanretec.framework.ui.layout.MainControl;
import com.lanretec.resource.ResourceBundle;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/** The Music Hub registration form; missing data and a bad e-mail are refused. Skip: MusicHubStartJobTest. */
@RunWith(RobolectricTestRunner.class)
public class HubRegistrationJobTest
{
	/**
	 * Set by the test before any helper runs; every helper uses it.
	 */
	AppHost host;

	LayoutItem form(String id)
	{
		return MusicHubStartJobTest.overlay("registration_dialog", id);
	}

	/** Opens a drop-down of the form, touches a row (which selects it), ticks its box and closes the drop-down. */
	void pick(String button, String list, int index) throws Exception
	{
		host.tap(form(button).getItem());
		LayoutListItem l = (LayoutListItem) form(list);
		MainControl.Rect r = l.getElementRect(index);
		float x = l.getItem().getAbsoluteX() + (r.left + r.right) / 2f, y = l.getItem().getAbsoluteY() + (r.top + r.bottom) / 2f;
		View v = host.activity.get().findViewById(android.R.id.content);
		// Follows first children down from the content view until it reaches the framework's
		// OSMainControl view, which receives the touches.
		while (!v.getClass().getName().startsWith("com.lanretec.framework.ui.layout.impl.OSMainControl"))
			v = ((android.view.ViewGroup) v).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		// A down and an up 100 ms apart at the same point select the row, which the assertion that
		// follows checks.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
		host.idleFor(300);
		assertEquals(index, l.getSelectedIndex());
		// The list's own "button1" ticks the selected row; tapping the drop-down button again
		// closes it.
		host.tap(((MainControl.ItemContainer) l.getItem()).findItem("button1").getItem());
		host.tap(form(button).getItem());
	}

	/** Taps a field of the form as a finger would and types into the editor that the tap opens. */
	void type(String field, String text) throws Exception
	{
		host.tap(form(field).getItem());
		EditText edit = AppHost.edit(host.activity.get().getWindow().getDecorView());
		// A null editor means the tap did not open one for this field.
		assertNotNull(field + ": no editor open after the tap", edit);
		edit.setText(text);
	}

	/** Submits the form and returns the error shown, closing it; null when none is shown. */
	String submit() throws Exception
	{
		host.tap(form("positive").getItem());
		LayoutItem text = MusicHubStartJobTest.overlay("dialog", "text");
		// No "text" item under "dialog" means no error message is shown.
		if (text == null)
			return null;
		String shown = EulaJobTest.shownText(text);
		host.tap(MusicHubStartJobTest.overlay("dialog", "single_positive").getItem());
		// Confirms that single_positive closed the message before the form is used again.
		assertNull(MusicHubStartJobTest.overlay("dialog", "text"));
		return shown;
	}

	@Test
	public void registrationRefusesMissingDataAndABadEmailThenRegisters() throws Exception
	{
		host = AppHost.startWithStub(MusicHubProcess.class);
		host.waitForView(12);
		host.tap("accept_button");
		host.waitForView(20);
		host.runUntil("welcome dialog", new Callable<Boolean>() {
			public Boolean call() { return MusicHubStartJobTest.overlay("dialog", "positive") != null; } });
		host.tap(MusicHubStartJobTest.overlay("dialog", "positive").getItem());
		host.runUntil("registration form", new Callable<Boolean>() {
			public Boolean call() { return form("firstname") != null; } });

		assertNull("no fallback heading", ((LayoutTextItem) form("reg_title")).getText());
		// Prefilled with the subscriber's e-mail from the server; no name yet.
		assertEquals("user@example.test", ((LayoutTextEditItem) form("email")).getText());
		// The e-mail is prefilled but the name is empty, so the missing-data message is expected.
		assertEquals(ResourceBundle.getString("TXT_MH_WELCOME_MISSING_DATA"), submit());
		type("firstname", "Ann");
		type("email", "ann@example");
		// The address is refused and the form stays in view 20.
		assertEquals(ResourceBundle.getString("TXT_MH_WELCOME_INCORRECT_EMAIL"), submit());
		assertEquals(20, host.currentViewId());
		type("email", "ann@example.com");
		// Done must close the editor; the next line checks that no EditText remains.
		AppHost.edit(host.activity.get().getWindow().getDecorView()).onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertNull("Done closes the editor", AppHost.edit(host.activity.get().getWindow().getDecorView()));

		// Genres and platforms offered by the server, location use.
		pick("genres_button", "genres_list", 1);
		// The selection list has five rows; picking genre index 1 fills the first row with "Rock"
		// and leaves the other four empty.
		assertEquals(Arrays.asList("Rock", "", "", "", ""), MallStartJobTest.texts(form("selected_genres_list")));
		pick("prefs_button", "prefs_list", 1);
		assertEquals("Computer", MallStartJobTest.texts(form("selected_prefs_list")).get(0));
		assertFalse(((LayoutButtonItem) form("check_location")).getValue());
		host.tap(form("check_location").getItem());
		assertTrue(((LayoutButtonItem) form("check_location")).getValue());

		// null means the form raised no message, so registration proceeds to Home and the form
		// closes.
		assertNull(submit());
		host.waitForView(1);
		assertNull(form("firstname"));
		assertEquals(1, StoreSettings.get("SETTINGS_HUB_REGISTERED", -1));
		assertEquals("Ann", StoreSettings.get("STORE_MH_REG_NAME", null));
		// The login answer carries the subscriber's e-mail, and serverAttribute reads the named
		// attributes from the same answer.
		String subscriber = MyStuffWalk.proxy("page=subscriberOperation&opName=login");
		assertTrue(subscriber, subscriber.contains("\"email\":\"ann@example.com\""));
		assertEquals("Ann", EulaJobTest.serverAttribute("FirstName"));
		assertEquals("Rock", EulaJobTest.serverAttribute("Favourite Genres"));
		assertEquals("Computer", EulaJobTest.serverAttribute("Music Platform Preferences"));
		assertEquals("true", EulaJobTest.serverAttribute("Use Location"));
		assertEquals("true", EulaJobTest.serverAttribute("Registered To Music Hub"));
	}
}
