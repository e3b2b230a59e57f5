/*
 * Schedules one wake-up alarm through the Android AlarmManager that broadcasts ACTION_SYNC_ENGINE
 * to OSReceivers, and passes that receiver's callback on to the base class onAlarm.
 */
package com.lanretec.framework.os.impl;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lanretec.framework.os.AlarmManager;

class OSAlarmManager  extends AlarmManager implements OSReceivers.ReceiversCallback {

	public static final String ACTION_SYNC_ENGINE = "com.lanretec.osutils.ALARM_ALERT";
	private static PendingIntent mAlarmSender;

	protected void registerAlarm(long time) {
		Context context = OSContext.getContext();
		android.app.AlarmManager am = (android.app.AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(context, OSReceivers.class);
		i.setAction(ACTION_SYNC_ENGINE);
		// Same request code, target and action with FLAG_CANCEL_CURRENT replaces any earlier
		// matching PendingIntent, so at most one such alarm stays pending.
		mAlarmSender = PendingIntent.getBroadcast(context, 0, i,
				PendingIntent.FLAG_CANCEL_CURRENT);
		am.cancel(mAlarmSender);
		// The time is wall-clock milliseconds and wakes the device.
		am.set(android.app.AlarmManager.RTC_WAKEUP, time, mAlarmSender);
		OSReceivers.setAlarmListener(this); 
	}

	protected void unRegisterAlarm() {
		Context context = OSContext.getContext();
		android.app.AlarmManager am = (android.app.AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(context, OSReceivers.class);
		i.setAction(ACTION_SYNC_ENGINE);
		// An equal intent is rebuilt so cancel matches the alarm registerAlarm set.
		mAlarmSender = PendingIntent.getBroadcast(context, 0, i,
				PendingIntent.FLAG_CANCEL_CURRENT);
		am.cancel(mAlarmSender);
	}

	@Override
	public void receiversOnEvent(int type) {
		// Every event type is treated as the alarm firing.
		super.onAlarm();
		
	}
	
}
