package com.lanretec.framework.ui.impl;

import com.lanretec.framework.ui.impl.OSIPCMessage;

/**
 * Callback of one IPC peer, called by the service.
 */
interface IOSIPCClientInterface {
	void onPeerConnected(String peer);
	void onPeerDisconnected(String peer);
	/**
	 * Returns 0 when the peer handled the message; the peer fills in reply.
	 */
	int sendMessage(in OSIPCMessage msg, inout OSIPCMessage reply);
}
