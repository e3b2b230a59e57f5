/*
 * Builds a new OSSocketConnector on every call; nothing is cached.
 */
package com.lanretec.framework.os.impl;

import com.lanretec.framework.os.SocketConnector;

public class FactorySocketConnector {
	
	public static SocketConnector getSocketConnector(){
		return new OSSocketConnector(); 
	}

}
