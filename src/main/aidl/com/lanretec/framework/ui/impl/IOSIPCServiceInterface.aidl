package com.lanretec.framework.ui.impl;

import com.lanretec.framework.ui.impl.IOSIPCClientInterface;
import com.lanretec.framework.ui.impl.OSIPCMessage;

/**
 * IPC service: connects the peers of one session and passes messages between them.
 */
interface IOSIPCServiceInterface {
	void register(IOSIPCClientInterface cb, String sessionKey, String peerName);
	void unRegister(String sessionKey, String peerName);
	/**
	 * Sends msg to msg.targetPeer (null: to the other peers) and returns its answer, or -1.
	 */
	int sendMessage(in OSIPCMessage msg, inout OSIPCMessage reply, String sessionKey);
}
