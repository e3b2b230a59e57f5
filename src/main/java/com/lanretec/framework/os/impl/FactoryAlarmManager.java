/*
 * Lazily creates one shared OSAlarmManager behind the AlarmManager type; onDestroy forwards only
 * when it exists and keeps the field.
 */
package com.lanretec.framework.os.impl;

import com.lanretec.framework.os.AlarmManager;

public class FactoryAlarmManager {
	
	
	private static AlarmManager alarmManager;

	private FactoryAlarmManager() {

	}

	public static synchronized AlarmManager getAlarmManager() {
		if (alarmManager == null)
			alarmManager = new OSAlarmManager();
		return alarmManager;
	}

	public static void onDestroy() {
		if(alarmManager!=null)
			alarmManager.onDestroy();
		
	}
}
