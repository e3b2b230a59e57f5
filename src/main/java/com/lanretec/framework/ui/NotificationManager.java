package com.lanretec.framework.ui;

/**
 * Status-bar alerts; the "opened" callbacks of alerts go to the listener.
 */
public abstract class NotificationManager {

	public interface NotificationListener {
		public void onNotificationOpened(String userData);
	}

	public static class AlertNotification {
		public int id;
		public String title;
		public String text;
		public String iconSmall;
		public String sound;
		public int number;
		public String userData;
		/**
		 * Also report the alert as opened when an activity is running.
		 */
		public boolean showAlways;
	}

	private NotificationListener listener;
	private boolean wasNotificationCleared;

	protected abstract void showNotification(AlertNotification alert);

	protected abstract void hideNotification(AlertNotification alert);

	public abstract void soundNotification(String sound);

	public void setListener(NotificationListener listener) {
		this.listener = listener;
	}

	protected NotificationListener getListener() {
		return listener;
	}

	/**
	 * Records that the user cleared the notifications.
	 */
	public void setWasNotificationCleared(boolean cleared) {
		wasNotificationCleared = cleared;
	}
}
