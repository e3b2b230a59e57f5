/*
 * Lazily creates one OSMediaManager and hands it out; onDestroy closes it if one was ever created.
 */
package com.lanretec.framework.ui.impl;

/**
 * Implementation of factory for media manager
 */
public class FactoryMediaManager {
	private static OSMediaManager media;				
	
	public static synchronized com.lanretec.framework.ui.MediaManager getMediaManager() {
		if (media == null) {
			media = new OSMediaManager();
		}
						
		return media;
	}
		
	public static void onDestroy() {
		if (media != null)
			media.close();
	}
}
