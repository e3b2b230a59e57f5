/*
 * Builds a new OSSMSConnector on every call; nothing is cached.
 */
package com.lanretec.framework.os.impl;

import com.lanretec.framework.os.SMSConnector;

public class FactorySMSConnector {
	
	public static SMSConnector getSMSConnector(){
		return new OSSMSConnector();
	}

}
