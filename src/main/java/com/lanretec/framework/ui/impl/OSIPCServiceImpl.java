package com.lanretec.framework.ui.impl;

import android.os.IBinder;
import android.os.RemoteException;

import com.lanretec.framework.os.Logger;
import com.lanretec.framework.os.impl.FactoryLogger;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Service side of the IPC: per session key, the registered peers by name. Peers learn of each
 * other's connecting and disconnecting, and messages are passed to the target peer.
 */
public class OSIPCServiceImpl extends IOSIPCServiceInterface.Stub {

	private static OSIPCServiceImpl instance;

	/**
	 * sessionKey -> (peerName -> IOSIPCClientInterface)
	 */
	private Hashtable sessions = new Hashtable();

	/**
	 * The one service binder of the process.
	 */
	public static synchronized IBinder getBinder() {
		if (instance == null) {
			instance = new OSIPCServiceImpl();
		}
		return instance;
	}

	private synchronized Hashtable getPeers(String sessionKey) {
		Hashtable peers = (Hashtable) sessions.get(sessionKey);
		if (peers == null) {
			peers = new Hashtable();
			sessions.put(sessionKey, peers);
		}
		return peers;
	}

	/**
	 * Tells the new peer about the peers already there, and them about the new one.
	 */
	public void register(IOSIPCClientInterface cb, String sessionKey, String peerName) throws RemoteException {
		FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "ENG_IPC", "register " + peerName + " in " + sessionKey);
		Hashtable peers = getPeers(sessionKey);
		Hashtable others;
		synchronized (peers) {
			peers.remove(peerName);
			others = (Hashtable) peers.clone();
			peers.put(peerName, cb);
		}
		for (Enumeration en = others.keys(); en.hasMoreElements();) {
			String name = (String) en.nextElement();
			((IOSIPCClientInterface) others.get(name)).onPeerConnected(peerName);
			cb.onPeerConnected(name);
		}
	}

	/**
	 * Tells the remaining peers that the peer has left.
	 */
	public void unRegister(String sessionKey, String peerName) throws RemoteException {
		FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "ENG_IPC", "unRegister " + peerName + " in " + sessionKey);
		Hashtable peers = getPeers(sessionKey);
		Hashtable others;
		synchronized (peers) {
			if (peers.remove(peerName) == null)
				return;
			others = (Hashtable) peers.clone();
		}
		for (Enumeration en = others.elements(); en.hasMoreElements();) {
			((IOSIPCClientInterface) en.nextElement()).onPeerDisconnected(peerName);
		}
	}

	/**
	 * Passes the message to msg.targetPeer and returns its answer; with no target, to every peer
	 * but the sender, answering 0 if one of them handled it. -1 when no peer handled it.
	 */
	public int sendMessage(OSIPCMessage msg, OSIPCMessage reply, String sessionKey) throws RemoteException {
		Hashtable peers = getPeers(sessionKey);
		int result = -1;
		if (msg.targetPeer != null) {
			IOSIPCClientInterface target = (IOSIPCClientInterface) peers.get(msg.targetPeer);
			if (target != null)
				result = target.sendMessage(msg, reply);
		} else {
			Hashtable others = (Hashtable) peers.clone();
			if (msg.sourcePeer != null)
				others.remove(msg.sourcePeer);
			for (Enumeration en = others.elements(); en.hasMoreElements();) {
				if (((IOSIPCClientInterface) en.nextElement()).sendMessage(msg, reply) == 0)
					result = 0;
			}
		}
		return result;
	}
}
