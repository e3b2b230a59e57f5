/*
 * Keeps one OSLogger, created on the first getLogger call and reused afterwards.
 */
package com.lanretec.framework.os.impl;

import com.lanretec.framework.os.Logger;

public class FactoryLogger {
	
	private static Logger logger;
	
	private FactoryLogger(){
		
	}
	
	public static Logger getLogger(){
		if(logger == null){
			logger = new OSLogger();
		}
		return logger;
	}

}
