package com.lanretec.silentstore;

import android.app.Activity;
import android.app.AlertDialog;

import com.lanretec.app.TheApp;
import com.lanretec.framework.os.ProcessAccess;
import com.lanretec.framework.ui.ControlBase;
import com.lanretec.framework.ui.DialogBase;
import com.lanretec.framework.ui.ViewBase;
import com.lanretec.framework.ui.impl.FactoryUIManager;
import com.lanretec.framework.ui.impl.OSUIApplication;
import com.lanretec.framework.utils.JSONParser;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import storestub.StoreStub;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules StoreApp parses server answers with, fed with what the store stub sends. The login and
 * query dialogs are drawn from layouts, so this StoreApp only records the requests to show them.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreAppRulesTest
{
	private StoreStub stub;
	private StoreApp app;
	private String login, query;
	private Object retried;
	private final Vector updates = new Vector();

	@Before
	public void setUp() throws Exception
	{
		stub = StoreStub.start(0);
		OSUIApplication.setCurrentActivity(Robolectric.buildActivity(Activity.class).setup().get());
		// the UI manager reads its window flags from TheApp's app; the app under test is the one below
		TheApp.createAppBase(RuntimeEnvironment.getApplication());
		app = new StoreApp((ProcessAccess) RuntimeEnvironment.getApplication())
		{
			public void showLogin(Object action, String description, StoreApp.PageInfo page, DialogBase.DialogListener l)
			{
				retried = action;
				login = description;
			}

			public boolean showQueryDialog(String layout, String title, String message, String positive, String negative, DialogBase.DialogListener l, Object userData)
			{
				query = message;
				return true;
			}
		};
		app.setApplicationName("TMOMall");
		app.onSessionCookieUpdated("JSESSIONID=s0");
		new PageView(1);
		new PageView(2);
	}

	@After
	public void tearDown()
	{
		StoreStub.setLoginRequired(false);
		stub.stop();
		FactoryUIManager.onDestroy();
	}

	@Test
	public void checkJsonErrorSortsTheServerCodes() throws Exception
	{
		StoreEngine.Action action = new StoreEngine.Action(StoreEngine.Action.ACTION_FETCH_CATEGORY, null, null);
		StoreStub.setLoginRequired(true);
		Vector signIn = fetch("page=category&catalogObjectId=apps");
		signIn.addElement(action);
		assertTrue(app.checkJsonError(signIn, false, 0));
		assertEquals("Please sign in", login);
		assertSame(action, retried);
		StoreStub.setLoginRequired(false);

		assertTrue(app.checkJsonError(fetch("page=contentPurchase&catalogObjectId=app_weather&doDelivery=true"), true, 0));
		assertEquals("You do not have sufficient funds to complete your purchase.", query);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		assertTrue(app.checkJsonError(fetch("page=category&catalogObjectId=nothing"), true, 0));
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(error).getMessage().toString().endsWith("No such catalogue object nothing"));

		assertFalse(app.checkJsonError(fetch("page=acceptServiceTerms"), true, 0));
		assertSame(error, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void homePageBecomesStoresAndSliderIds() throws Exception
	{
		call("setConfig", JSONParser.JSONObject.class, JSONParser.parse(get("/config.json")));
		app.jumpSetView(1, null);
		StoreApp.PageInfo page = app.SendPageToCurrentView(new StoreApp.PageInfo(), 0,
				fetch("page=portalRoot&catalogMappingKey=tmo_us&maxItems=10"), "portalRoot", 1);
		assertEquals("[0]", updates.toString());
		assertEquals("home_new", page.newReleasesCatalogId);
		assertEquals("home_popular", page.mostPopularCatalogId);
		assertEquals("home_offers", page.specialOffersCatalogId);
		assertEquals("home_banners", page.bannerCategoryId);
		String[] stores = { "apps", "music", "ringtones", "wallpapers" };
		int[] appTypes = { StoreApp.APP_TYPE_MALL, StoreApp.APP_TYPE_HUB, StoreApp.APP_TYPE_HUB, StoreApp.APP_TYPE_MALL };
		assertEquals(stores.length, page.items.length);
		for (int i = 0; i < stores.length; i++)
		{
			assertEquals(stores[i], page.items[i].id);
			assertEquals(appTypes[i], app.getAppTypeForItem(page.items[i]));
		}
	}

	@Test
	public void packagePageBecomesTypedItemsForMallAndHub() throws Exception
	{
		app.jumpSetView(2, null);
		StoreApp.PageInfo page = app.SendPageToCurrentView(new StoreApp.PageInfo(), 0,
				fetch("page=package&catalogObjectId=home_new&maxItems=10"), "package", 0);
		assertEquals("[0]", updates.toString());
		assertEquals("home_new", page.currentNode.id);
		assertEquals(4, page.size);
		StoreEngine.AppStoreItem chess = page.items[0], album = page.items[1], ringtone = page.items[2], wallpaper = page.items[3];
		assertEquals("Pocket Chess", chess.name);
		assertEquals("Board Games Co", chess.company);
		assertEquals(2.99f, chess.suggestedPrice, 0.001f);
		assertEquals(130, chess.type);
		assertEquals(15, album.type);
		assertEquals(9, ringtone.type);
		assertEquals(10, wallpaper.type);
		assertEquals(StoreApp.APP_TYPE_MALL, app.getAppTypeForItem(chess));
		assertEquals(StoreApp.APP_TYPE_HUB, app.getAppTypeForItem(album));
		assertEquals(StoreApp.APP_TYPE_HUB, app.getAppTypeForItem(ringtone));
		assertEquals(StoreApp.APP_TYPE_MALL, app.getAppTypeForItem(wallpaper));

		app.SendPageToCurrentView(page, 0, fetch("page=package&catalogObjectId=nothing"), "package", 0);
		assertEquals("[0, 100]", updates.toString());
	}

	@Test
	public void mallAndHubHomeViewsBelongToTheirApps() throws Exception
	{
		assertEquals(StoreApp.APP_TYPE_MALL, call("getAppTypeForView", int.class, 22));
		assertEquals(StoreApp.APP_TYPE_HUB, call("getAppTypeForView", int.class, 24));
		assertEquals(StoreApp.APP_TYPE_HUB, call("getAppTypeForView", int.class, 14));
		assertEquals(-1, call("getAppTypeForView", int.class, 8));
		app.setApplicationName(null);
		assertEquals(0, call("getAppTypeForView", int.class, 24));
	}

	private Object call(String name, Class type, Object arg) throws Exception
	{
		Method m = StoreApp.class.getDeclaredMethod(name, type);
		m.setAccessible(true);
		return m.invoke(app, arg);
	}

	private String get(String path) throws Exception
	{
		InputStream in = new URL("http://127.0.0.1:" + stub.port() + path).openStream();
		return new String(in.readAllBytes(), "UTF-8");
	}

	/** One proxy answer as StoreEngine hands it to its listeners: the parsed JSON first. */
	private Vector fetch(String query) throws Exception
	{
		Vector items = new Vector();
		items.addElement(JSONParser.parse(get("/proxy?" + query)));
		return items;
	}

	/** A current view that records the updates StoreApp sends it (empty updates as -1 - type). */
	private class PageView extends ViewBase implements StoreApp.PageUpdateListenerEx
	{
		private final int id;
		PageView(int id) { this.id = id; }
		public void onActivate(Object arg) { }
		public void onDeactivate() { }
		public ControlBase getControl() { return null; }
		public int getId() { return id; }
		public void onUpdate(int updateType, StoreApp.PageInfo pageInfo) { updates.addElement(Integer.valueOf(updateType)); }
		public void onEmptyUpdate(int updateType) { updates.addElement(Integer.valueOf(-1 - updateType)); }
	}
}
