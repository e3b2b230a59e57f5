/*
 * Hands out one OSPhonebook, created on the first call and reused by later calls.
 */
package com.lanretec.framework.os.impl;

import com.lanretec.framework.os.Phonebook;

public class FactoryPhonebook {
	
	private static OSPhonebook sInstance;
	
	public static Phonebook getPhonebook(){
		if(sInstance == null){
			sInstance = new OSPhonebook();
		}
		
		return sInstance;
	}
}
