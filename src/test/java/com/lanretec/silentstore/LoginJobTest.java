/*
 * Runs the Mall against the store stub, accepts the EULA to reach Home, then has the stub demand
 * login so that returning to Home from My Stuff meets a 403 and the login dialog shows. The dialog
 * is read by reflection from StoreApp's private dialogContainer field; the test checks that a
 * missing password sends nothing, then logs in and waits for the refused request to be repeated.
 * The stub's login switch is set through a static method, so the @After step clears it whatever
 * the test's outcome.
 */
package com.lanretec.silentstore;

import android.app.Activity;
import android.view.KeyEvent;

import com.lanretec.framework.ui.layout.LayoutContainerItem;
import com.lanretec.framework.ui.layout.LayoutListItem;
import com.lanretec.framework.ui.layout.LayoutTextEditItem;
import com.lanretec.framework.ui.layout.LayoutTextItem;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import storestub.StoreStub;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginJobTest
{
	@After
	public void reset()
	{
		StoreStub.setLoginRequired(false);
	}

	@Test
	public void serverAsksForLoginAndTheActionIsRepeatedAfterIt() throws Exception
	{
		final AppHost host = AppHost.startWithStub(MallProcess.class);
		host.waitForView(12);
		host.tap("accept_button");
		host.waitForView(1);
		// Lets Home's first requests finish before the stub starts refusing them.
		host.idleFor(1500);

		// the session is gone: opening Home again meets a 403 and the login dialog shows
		StoreStub.setLoginRequired(true);
		Activity activity = host.activity.get();
		shadowOf(activity).clickMenuItem(StoreApp.MENU_MY_STUFF);
		host.waitForView(11);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		host.waitForView(1);
		final Field f = StoreApp.class.getDeclaredField("dialogContainer");
		f.setAccessible(true);
		// The dialog appears asynchronously after the refused request, so the field is polled; the
		// username check tells the login dialog from any other dialog held there.
		host.runUntil("login dialog", new Callable<Boolean>() { public Boolean call() throws Exception {
			LayoutContainerItem d = (LayoutContainerItem) f.get(host.app());
			return d != null && d.findItem("username") != null; } });
		host.idleFor(500);
		LayoutContainerItem dialog = (LayoutContainerItem) f.get(host.app());
		LayoutTextItem status = (LayoutTextItem) dialog.findItem("status_txt");
		assertEquals("Please sign in", status.getText());
		final LayoutListItem stores = (LayoutListItem) host.item("stores_list");
		// An empty list shows the refused request filled nothing.
		assertEquals(0, stores.getModel().getElementCount());

		// a missing password is refused in the dialog: nothing is sent
		((LayoutTextEditItem) dialog.findItem("username")).setText("alice");
		host.tap(dialog.findItem("positive").getItem());
		assertEquals("Please sign in", status.getText());

		// logging in keeps the user name and repeats the refused request: Home fills with the stores
		((LayoutTextEditItem) dialog.findItem("password")).setText("secret");
		host.tap(dialog.findItem("positive").getItem());
		host.runUntil("stores after login", new Callable<Boolean>() { public Boolean call() {
			return stores.getModel().getElementCount() > 0; } });
		// The typed user name is stored under STORE_SUBSCRIBER.
		assertEquals("alice", StoreSettings.get("STORE_SUBSCRIBER", ""));
		assertEquals(1, host.currentViewId());
	}
}
