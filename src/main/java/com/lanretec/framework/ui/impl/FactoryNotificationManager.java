/*
 * Lazily creates one OSNotificationManager on first request and returns that same instance
 * afterwards; the private constructor prevents instances of the factory.
 */
package com.lanretec.framework.ui.impl;

import com.lanretec.framework.ui.NotificationManager;

/**
 * Implementation of factory for notification manager
 */
public class FactoryNotificationManager {
	private static OSNotificationManager mgr;
	
	
	public static synchronized NotificationManager getNotificationManager() {
		if (mgr == null) {
			mgr = new OSNotificationManager();
		}
		
		return mgr;
	}
	
	private FactoryNotificationManager() {
		
	}

}
