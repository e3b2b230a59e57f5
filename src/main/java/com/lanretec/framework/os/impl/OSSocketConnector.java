/*
 * Empty Android socket connector; adds nothing to SocketConnector.
 */
package com.lanretec.framework.os.impl;

import com.lanretec.framework.os.SocketConnector;

class OSSocketConnector extends SocketConnector {

	public OSSocketConnector() {
	}
}
