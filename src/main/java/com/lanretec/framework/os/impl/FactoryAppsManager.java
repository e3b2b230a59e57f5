/*
 * Hands out one OSAppsManager, created on the first call and returned by every later call.
 */
package com.lanretec.framework.os.impl;

import com.lanretec.framework.os.AppsManager;

public class FactoryAppsManager {
	
	private static OSAppsManager sInstance;
	
	public static AppsManager getAppsManager(){
		if(sInstance == null){
			sInstance = new OSAppsManager();
		}
		return sInstance;
	}

}
