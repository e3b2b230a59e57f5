/*
 * Hands out one OSFileManager, created on the first call and returned by every later call.
 */
package com.lanretec.framework.os.impl;

import com.lanretec.framework.os.FileManager;

public class FactoryFileManager {
	
	private static OSFileManager sInstance;
	
	public static FileManager getFileManager(){
		if(sInstance == null){
			sInstance = new OSFileManager();
		}
		return sInstance;
	}

}
