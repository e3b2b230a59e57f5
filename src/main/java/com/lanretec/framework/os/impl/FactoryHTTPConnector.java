/*
 * Builds a new OSHTTPConnector on every call; nothing is cached.
 */
package com.lanretec.framework.os.impl;

import com.lanretec.framework.os.HTTPConnector;

public class FactoryHTTPConnector {
	
	public static HTTPConnector getHTTPConnector(){
		return new OSHTTPConnector();
	}

}
