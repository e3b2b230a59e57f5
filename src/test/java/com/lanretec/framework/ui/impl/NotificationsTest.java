package com.lanretec.framework.ui.impl;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lanretec.framework.ui.NotificationManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * An alert posted through the notification manager becomes an Android notification; tapping it
 * runs OSNotificationActivity, which hands the alert's data to the listener of the running UI, or
 * starts the main activity with it when no UI runs; clearing it is recorded.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest
{
	/**
	 * The data that the listener received, one entry per tap.
	 */
	private final List<String> opened = new ArrayList<String>();

	/**
	 * Runs OSNotificationActivity on the intent and checks that it finished itself. Returns it so
	 * the caller can read what it started.
	 */
	private static Activity runTrampoline(Intent intent)
	{
		Activity activity = Robolectric.buildActivity(OSNotificationActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		return activity;
	}

	@Test
	public void tappedNotificationReachesTheListenerAndClearingIsRecorded() throws Exception
	{
		Activity ui = Robolectric.buildActivity(Activity.class).setup().get();
		OSUIApplication.setCurrentActivity(ui);
		OSNotificationManager manager = (OSNotificationManager) FactoryNotificationManager.getNotificationManager();
		manager.setListener(new NotificationManager.NotificationListener()
		{
			public void onNotificationOpened(String userData) { opened.add(userData); }
		});
		NotificationManager.AlertNotification alert = new NotificationManager.AlertNotification();
		alert.id = 7;
		alert.title = "New app";
		alert.text = "Ready to install";
		alert.iconSmall = "app_icon";
		alert.userData = "app:42";
		manager.showNotification(alert);

		Context context = RuntimeEnvironment.getApplication();
		ShadowNotificationManager shadow = shadowOf((android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
		Notification posted = shadow.getNotification(7);
		assertEquals("New app", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Ready to install", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue(opened.isEmpty());

		// tapped while the UI runs: the listener gets the alert's data
		Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
		runTrampoline(tap);
		assertEquals("[app:42]", opened.toString());

		// tapped with no UI: the main activity is started with the data, marked as started by the system
		OSUIApplication.setCurrentActivity(null);
		Activity trampoline = runTrampoline(tap);
		Intent started = shadowOf(trampoline).getNextStartedActivity();
		assertNotNull(started.getComponent());
		assertEquals(OSUIApplication.getMainActivityUIComponent(), started.getComponent());
		assertEquals("app:42", started.getStringExtra(OSNotificationManager.EXTRA_NOTIF_CALLBACK));
		assertTrue(OSUIApplication.getApplication().startedBySystem());
		// Still one entry, so the tap with no UI did not reach the listener.
		assertEquals(1, opened.size());

		// cleared by the user
		runTrampoline(shadowOf(posted.deleteIntent).getSavedIntent());
		// The flag is private to NotificationManager, so it is read by reflection.
		Field cleared = NotificationManager.class.getDeclaredField("wasNotificationCleared");
		cleared.setAccessible(true);
		assertTrue(cleared.getBoolean(manager));

		manager.hideNotification(alert);
		// Hiding cancels the posted notification with id 7, leaving none.
		assertEquals(0, shadow.size());
	}
}
