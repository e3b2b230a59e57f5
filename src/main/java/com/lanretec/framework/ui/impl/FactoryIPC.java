/*
 * Keeps one IPC session for each name and type pair, creating an OSIPC lazily and closing it when
 * it is removed. All three methods are synchronized on the class, so the shared table is created,
 * read and cleared under one lock.
 */
package com.lanretec.framework.ui.impl;

import com.lanretec.framework.ui.IPC;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Implementation of factory for IPC
 */
public class FactoryIPC {
	private static Hashtable ipcHash;
	
	public static synchronized IPC getIPC(String name, String type) {
		if (ipcHash == null) {
			ipcHash = new Hashtable();
		}
		
		String key = name + type;
		IPC instance = (IPC) ipcHash.get(key);
		
		if (instance == null) {
			instance = new OSIPC(name, type);
						
			ipcHash.put(key, instance);
		}
		
		return instance;
	}
	
	public static synchronized void destroyInstance(String name, String type) {
		if (ipcHash != null) {
			String key =  name + type;
	
			// The entry is removed before its session is closed, so a later getIPC call for the
			// same pair builds a fresh session.
			IPC instance = (IPC)ipcHash.remove(key);
			
			if (instance != null) {
				instance.closeSession();
			}
		}
	}
	
	public static synchronized void destroyAll() {
		if (ipcHash != null) {
			Enumeration en = ipcHash.elements();
			
			while (en.hasMoreElements()) {
				IPC instance = (IPC)en.nextElement();
				instance.closeSession();
			}
			
			ipcHash.clear();
		}								
	}
	
	private FactoryIPC() {
		
	}
}
