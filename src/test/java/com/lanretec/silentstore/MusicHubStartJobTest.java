package com.lanretec.silentstore;

import com.lanretec.framework.ui.layout.LayoutButtonItem;
import com.lanretec.framework.ui.layout.LayoutItem;
import com.lanretec.framework.ui.layout.LayoutTextItem;
import com.lanretec.framework.ui.layout.MainControl;
import com.lanretec.resource.ResourceBundle;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/** The Music Hub starts like the Mall, with the registration gate between the EULA and Home. */
@RunWith(RobolectricTestRunner.class)
public class MusicHubStartJobTest
{
	/** An item of a layout the app put over the view (dialogs), found by the container's id. */
	static LayoutItem overlay(String container, String id)
	{
		// Searching from the last item finds the topmost container with that id; null when none is
		// shown.
		MainControl.ItemContainer main = MainControl.getInstance().mainContainer();
		for (int i = main.itemCount() - 1; i >= 0; i--)
			if (container.equals(main.itemAt(i).getId()))
				return ((MainControl.ItemContainer) main.itemAt(i)).findItem(id);
		return null;
	}

	@Test
	public void hubShowsTheEulaThenTheRegistrationWelcomeAndSkippingLeadsHome() throws Exception
	{
		final AppHost host = AppHost.startWithStub(MusicHubProcess.class);
		assertEquals(StoreApp.APP_TYPE_HUB, host.app().getAppType());
		host.runUntil("engine connected", new Callable<Boolean>() {
			public Boolean call() { return host.app().ipc.engineConnected(); } });
		host.waitForView(12);
		host.tap("accept_button");
		// The server says the subscriber has not registered: the welcome of the registration view.
		host.waitForView(20);
		host.runUntil("welcome dialog", new Callable<Boolean>() {
			public Boolean call() { return overlay("dialog", "title") != null; } });
		assertEquals("Welcome to Music Hub", ((LayoutTextItem) overlay("dialog", "title")).getText());
		assertEquals(ResourceBundle.getString("TXT_MH_CONTINUE"), ((LayoutButtonItem) overlay("dialog", "negative")).getLabel());
		// Continue skips registration.
		host.tap(overlay("dialog", "negative").getItem());
		host.waitForView(1);
		assertNull(overlay("dialog", "title"));
		// Skipping still stores the flag as 1; the default of -1 tells an unset flag apart.
		assertEquals(1, StoreSettings.get("SETTINGS_HUB_REGISTERED", -1));
		assertEquals("false", EulaJobTest.serverAttribute("No Registration To Music Hub"));
		// Hub Home: the hub's stores from the server, the third-party music app from the config, My Stuff.
		host.runUntil("stores listed", new Callable<Boolean>() {
			public Boolean call() { return MallStartJobTest.texts(host.item("stores_list")).size() > 0; } });
		// The server's stores come first, then the configured player, then My Stuff.
		assertEquals(Arrays.asList("Music", "Tune Player", ResourceBundle.getString("TXT_MY_STUFF")), MallStartJobTest.texts(host.item("stores_list")));
	}
}
