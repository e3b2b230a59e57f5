/*
 * Posts Android status-bar notifications for framework alerts and can play an alert's sound
 * through the media manager. showNotification builds an intent to OSNotificationActivity that
 * carries the alert's userData. When the alert has a sound and the call status is 4, it also wakes
 * the screen and adds lights and, in some audio modes, vibration. It then replaces any
 * notification with the same id. The probablyPlaying flag is shared by both play paths and by the
 * player and telephony callbacks, which stop playback. The constructor registers this object for
 * call-status changes.
 */
package com.lanretec.framework.ui.impl;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.PowerManager;

import com.lanretec.framework.os.Telephony;
import com.lanretec.framework.os.impl.FactoryTelephony;
import com.lanretec.framework.os.impl.OSContext;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.MediaManager;
import com.lanretec.framework.ui.NotificationManager;

public class OSNotificationManager extends NotificationManager implements MediaManager.MediaManagerListener, Telephony.TelephonyListener
{
	/**
	 * Serves both as the extra key for userData and as the prefix of the content intent's action.
	 * Appending alert.id gives each alert its own action, so FLAG_UPDATE_CURRENT on one alert's
	 * PendingIntent does not overwrite another alert's extras; intents that differ only in extras
	 * resolve to the same PendingIntent.
	 */
	public static final String EXTRA_NOTIF_CALLBACK = "com.lanretec.notificationCallback";
	/**
	 * Used as a fixed action, so every notification shares one delete PendingIntent.
	 */
	public static final String EXTRA_NOTIF_DELETE = "com.lanretec.notificationClearCallback";
	
	private MediaManager mediaManager = FactoryMediaManager.getMediaManager();
	private Telephony telephonyObserver = FactoryTelephony.getTelephonyObserver();
	/**
	 * Set when startPlay succeeds and cleared when playerUpdate or onCallStatusChange stops the
	 * player. It keeps onCallStatusChange from stopping a player this class did not start.
	 */
	private boolean probablyPlaying;		// Consider stopping player
	
	OSNotificationManager()
	{
		telephonyObserver.addTelephonyListener(this);
	}

	@Override
	protected void showNotification(NotificationManager.AlertNotification alert)
	{
		Context context = OSContext.getContext();
        android.app.NotificationManager nm = (android.app.NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        
        String contentTitle = alert.title;
        String contentText = alert.text;

		// Create Intent
        Intent notificationIntent = new Intent(EXTRA_NOTIF_CALLBACK + alert.id, null, context, OSNotificationActivity.class);        
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notificationIntent.putExtra(EXTRA_NOTIF_CALLBACK, alert.userData);
		
		// Request code 0 is reused for every alert; the id-suffixed action keeps the
		// PendingIntents apart.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Ticker text is passed only when the alert has a sound; silent alerts get a null ticker.
        Notification notif = new Notification(OSImages.getIcon(alert.iconSmall), alert.sound != null ? alert.text : null, System.currentTimeMillis());
        notif.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
        notif.number = alert.number;

        int audioMode = mediaManager.getMode();
        int callStatus = telephonyObserver.getCallStatus();

        if (alert.sound != null && callStatus == 4)
        {
        	// Wake up
            PowerManager pm = (PowerManager) OSContext.getContext().getSystemService(Context.POWER_SERVICE);
            // acquire(5000L) releases the wake lock by itself after five seconds, so no release
            // call is needed here.
            pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "FW_NOT").acquire(5000L);

        	// Add the lights and, in normal or ringtone mode, the vibrate
            notif.ledARGB = Color.GREEN;
            notif.ledOnMS = 300;
            notif.ledOffMS = 1000;
            notif.flags |= Notification.FLAG_SHOW_LIGHTS;
            
            // Vibration is added in MODE_NORMAL and MODE_RINGTONE.
            if (audioMode == AudioManager.MODE_NORMAL || audioMode == AudioManager.MODE_RINGTONE)
            	notif.defaults |= Notification.DEFAULT_VIBRATE;
        }
        
        // Register pending intent for when Clear is clicked/swiped
        Intent deleteIntent = new Intent(EXTRA_NOTIF_DELETE, null, context, OSNotificationActivity.class);        
        deleteIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingDeleteIntent = PendingIntent.getActivity(context, 0, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notif.deleteIntent = pendingDeleteIntent;

        // Sound is played only in MODE_NORMAL, which is narrower than the vibrate test. In
        // ringtone mode the alert therefore vibrates but plays no sound.
        if (alert.sound != null && audioMode == AudioManager.MODE_NORMAL && callStatus == 4)
        {
        	// Passing this as the listener routes player state changes to playerUpdate.
        	if (mediaManager.startPlay(alert.sound, this, false))
            {
        		probablyPlaying = true;
        		mediaManager.setSpeaker(true);				// force ringtone to speaker
            }
        }
        
		// Cancelling first posts the notification afresh instead of updating the one with the same
		// id in place.
		nm.cancel(alert.id);
        nm.notify(alert.id, notif);
        
        // If there is an activity running
		if (alert.showAlways && OSUIApplication.getCurrentActivity() != null)
			triggerNotification(alert.userData);
	}

	
	@Override
	public void soundNotification(String sound)
	{
        // Same gating as the play step in showNotification: a non-null sound, MODE_NORMAL and call
        // status 4. Nothing is posted.
        int audioMode = mediaManager.getMode();
        int callStatus = telephonyObserver.getCallStatus();

        if (sound != null && audioMode == AudioManager.MODE_NORMAL && callStatus == 4)
        {
        	if (mediaManager.startPlay(sound, this, false))
            {
        		probablyPlaying = true;
        		mediaManager.setSpeaker(true);				// force ringtone to speaker
            }
        }
	}
	
	/**
	 * Execute the listener callback that a notification has been opened
	 * @param userData
	 */
	public void triggerNotification(final String userData)
	{
		// The listener is read inside run, so whichever listener is set when the runnable executes
		// receives the call.
		UtilsOS.runSerially(new Runnable()
		{
			public void run()
			{
				if (getListener() != null)
					getListener().onNotificationOpened(userData);
			}
		});
	}

    /**
	 * @see com.lanretec.framework.ui.MediaManager.MediaManagerListener#playerUpdate(int)
	 */
	public void playerUpdate(int playerstate)
	{
		// States 1, 2 and 4 stop the player and clear the flag; any other state is ignored.
		switch (playerstate)
		{
		case 1:
		case 2:
		case 4:
			mediaManager.stopPlayer();
    		probablyPlaying = false;
			break;
		}
	}

	@Override
	protected void hideNotification(NotificationManager.AlertNotification alert)
	{
		// Removes only the status-bar entry; a sound already playing is not stopped here.
		android.app.NotificationManager nm = (android.app.NotificationManager)OSContext.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(alert.id);
	}

	
	/**
	 * @see com.lanretec.framework.os.Telephony.TelephonyListener#onCallStatusChange(int)
	 */
	public void onCallStatusChange(int status)
	{
		// Any status other than 4 stops playback started by this class, but only while the flag is
		// set.
		if (status != 4 && probablyPlaying)
		{
    		// Call in progress and sound playing - stop it
			mediaManager.stopPlayer();
    		probablyPlaying = false;
		}
	}
}
