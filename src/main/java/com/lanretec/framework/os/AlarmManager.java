package com.lanretec.framework.os;

/**
 * One wall-clock alarm at a time; setting a new one replaces the pending one.
 */
public abstract class AlarmManager {

	public interface AlarmListener {
		void alarmOnAlarm();
	}

	private AlarmListener listener;

	/**
	 * @param time wall-clock time in milliseconds
	 */
	public void setAlarm(long time, AlarmListener listener) {
		// Stored before registering, so an alarm that fires at once finds its listener.
		this.listener = listener;
		registerAlarm(time);
	}

	public void cancelAlarm() {
		unRegisterAlarm();
		listener = null;
	}

	protected void onAlarm() {
		if (listener != null)
			listener.alarmOnAlarm();
	}

	/**
	 * The alarm stays set, so it can still start the application.
	 */
	public void onDestroy() {
		// Only the listener is dropped; a later alarm reaches onAlarm and is ignored there.
		listener = null;
	}

	protected abstract void registerAlarm(long time);

	protected abstract void unRegisterAlarm();
}
