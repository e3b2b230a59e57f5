/*
 * Checks how external links reach a running Music Hub and where they lead. The test starts the app
 * through AppHost and steps past its first screens and dialog. It then creates MusicHubAPI
 * activities with view and ringtone-picker intents. callApi takes each launcher intent such an
 * activity started, and that intent is delivered to the host's activity. The test then checks the
 * page shown, the picker's result, and the hand-over of an application link to the Mall launcher.
 */
package com.lanretec.silentstore;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.RingtoneManager;
import android.net.Uri;

import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.layout.LayoutContainerItem;
import com.lanretec.framework.ui.layout.MainControl;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkJobTest
{
	/** The item of the dialog the app shows, once the dialog is up. */
	static MainControl.Item dialogItem(AppHost host, final Object owner, String id) throws Exception
	{
		// Reads the owner's private dialogContainer field by reflection. The field is null until
		// the dialog is shown, so it is polled through runUntil.
		final Field f = owner.getClass().getDeclaredField("dialogContainer");
		f.setAccessible(true);
		host.runUntil("dialog", new Callable<Boolean>() { public Boolean call() throws Exception { return f.get(owner) != null; } });
		return ((LayoutContainerItem) f.get(owner)).findItem(id).getItem();
	}

	/** The launcher intent MusicHubAPI started: Music Hub with the link as its argument. */
	static Intent callApi(String link)
	{
		// Takes the started intent off the queue, so each call consumes exactly one launch. This
		// is why started activities are cleared after startup.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MusicHubProcess.class.getName(), started.getComponent().getClassName());
		// The launcher carries the link as a one-element argument array.
		assertEquals(Arrays.asList(link), Arrays.asList(started.getStringArrayExtra("com.lanretec.arguments")));
		return started;
	}

	@Test
	public void linksAndRingtonePickerOpenHubPagesAndMallItemsGoToTheMall() throws Exception
	{
		final AppHost host = AppHost.startWithStub(MusicHubProcess.class);
		// Steps through the first views, accepting on one and dismissing the dialog with its
		// negative button, so that the links below reach a Music Hub that is already running.
		host.waitForView(12);
		host.tap("accept_button");
		host.waitForView(20);
		host.tap(dialogItem(host, host.app(), "negative"));
		host.waitForView(1);
		final Application app = RuntimeEnvironment.getApplication();
		// Drops launches made during startup, so that callApi sees only the intents MusicHubAPI
		// starts.
		shadowOf(app).clearNextStartedActivities();

		// a musichub:// link is handed to Music Hub, which opens the page the link names
		ActivityController<MusicHubAPI> view = Robolectric.buildActivity(MusicHubAPI.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("musichub://mystuff.mypurchases"))).create();
		// For a view link, the activity only forwards the link and finishes at once.
		assertTrue(view.get().isFinishing());
		// The forwarded intent is delivered to the running host, followed by a pause and resume,
		// before the page is awaited.
		host.activity.newIntent(callApi("musichub://mystuff.mypurchases")).pause().resume();
		host.waitForView(7);
		view.destroy();

		// the ringtone picker opens My Purchases in set-ringtone mode and returns the ringtone set there
		ActivityController<MusicHubAPI> picker = Robolectric.buildActivity(MusicHubAPI.class,
				new Intent(RingtoneManager.ACTION_RINGTONE_PICKER)).create();
		// The picker stays open until a ringtone is set, because it has to return a result.
		assertFalse(picker.get().isFinishing());
		host.activity.newIntent(callApi("musichub://MyPurchasesPage.Ringtone")).pause().resume();
		host.runUntil("ringtone mode", new Callable<Boolean>() { public Boolean call() { return host.app().arrivedFromSetRingtone; } });
		host.waitForView(7);
		// another app's broadcast of the same action is not taken as the pick
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		shadowOf(app.getPackageManager()).installPackage(other);
		// The same broadcast action, sent from another package's context, must not end the picker.
		app.createPackageContext(other.packageName, 0).sendBroadcast(new Intent(MusicHubAPI.BROADCAST).putExtra("uri", "content://media/internal/audio/media/9"));
		host.idleFor(200);
		assertFalse(picker.get().isFinishing());
		// Setting the ringtone inside the app is what ends the picker, with the URI that was set
		// as its result.
		UtilsOS.setRingtone("content://media/internal/audio/media/7");
		host.idleFor(200);
		assertTrue(picker.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker.get()).getResultCode());
		assertEquals(Uri.parse("content://media/internal/audio/media/7"),
				shadowOf(picker.get()).getResultIntent().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI));

		// an application link belongs to the Mall: Music Hub hands the item over to the Mall launcher
		Robolectric.buildActivity(MusicHubAPI.class, new Intent(Intent.ACTION_VIEW, Uri.parse("musichub://app?id=app_notes"))).create();
		host.activity.newIntent(callApi("musichub://app?id=app_notes")).pause().resume();
		host.runUntil("hand-over", new Callable<Boolean>() { public Boolean call() { return shadowOf(app).peekNextStartedActivity() != null; } });
		Intent mall = shadowOf(app).getNextStartedActivity();
		assertEquals(MallProcess.class.getName(), mall.getComponent().getClassName());
		List<String> args = Arrays.asList(mall.getStringArrayExtra("com.lanretec.arguments"));
		StoreEngine.AppStoreItem item = new StoreEngine.AppStoreItem();
		// The value after "-si" is the serialized store item, which is read back to check its id
		// and type.
		item.assign(args.get(args.indexOf("-si") + 1));
		assertEquals("app_notes", item.id);
		assertEquals(129, item.type);
		assertTrue(args.contains("-se"));
	}
}
