/*
 * Connects this process to an IPC service and keeps a session for one peer name. openSession binds
 * the service by action name. Once it is bound, the callback object is registered with the session
 * key and peer name, and the listener hears onSessionOpened. The service then calls back into
 * IPCClientCallback to report peers joining and leaving, kept in the peers list, and to deliver
 * messages to the listener. Outgoing messages and closeSession go through the bound service, so
 * they return -1 or do nothing while it is not connected.
 */
package com.lanretec.framework.ui.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;

import com.lanretec.framework.os.Logger;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.OSContext;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.IPC;

import java.util.Vector;

public class OSIPC implements IPC {

	private String sessionKey;
	private String peerName;
	
	/**
	 * Names of peers reported as connected; onPeerConnected adds a name only when it is absent.
	 */
	private Vector<String> peers;
	
	public OSIPC(String sessionKey, String peerName) {
		this.sessionKey = sessionKey;
		this.peerName = peerName;
		
		this.peers = new Vector<String>();
		
		// One callback object per instance; it is the one registered on every connect.
		this.callback = new IPCClientCallback();
	}
	
	private class IPCClientCallback extends IOSIPCClientInterface.Stub {
		
		private IPCClientCallback() {
		}
		
		public void onPeerConnected(final String peer) throws RemoteException {
			FactoryLogger.getLogger().write(Logger.LOG_LEVEL_INFO, "ENG_IPC", "Got onPeerConnected from " + peer);
			boolean found = false;
			for (int i = 0; i < peers.size(); ++i) {
				if (peers.elementAt(i).equals(peer)) {
					found = true;
					break;
				}
			}

			// A repeated connect for a known peer is logged but neither stored nor reported.
			if (!found) {
				peers.addElement(peer);
			
				if (listener != null) {
					// Listener calls are posted to UtilsOS.runSerially rather than run on the
					// binder thread.
					UtilsOS.runSerially(new Runnable() {
						public void run() {
							listener.IPCOnPeerConnected(peer);
						}					
					});
				}
			}
			
		}

		public void onPeerDisconnected(final String peer) throws RemoteException {
			FactoryLogger.getLogger().write(Logger.LOG_LEVEL_INFO, "ENG_IPC", "Got onPeerDisconnected from " + peer);
			for (int i = 0; i < peers.size(); ++i) {
				if (peers.elementAt(i).equals(peer)) {
					// The post-decrement keeps i on the slot that just received the next element:
					// with [a, b, b] and peer b, removing index 1 shifts the second b into index
					// 1, which is checked again, so both copies go.
					peers.removeElementAt(i--);
				}
			}
			
			// The listener hears the disconnect even for a peer that was not in the list.
			if (listener != null) {
				UtilsOS.runSerially(new Runnable() {
					public void run() {
						listener.IPCOnPeerDisconnected(peer);
					}					
				});
			}
		}

		@Override
		public int sendMessage(final OSIPCMessage message, final OSIPCMessage response)
				throws RemoteException {
			int result = -1;
				
			if (listener != null) {
				// On the main thread the listener is called directly. Posting the work and waiting
				// for it there would block the thread it needs. So is a peer's call from this
				// process: its thread may hold what the main thread is waiting for.
				if (Looper.getMainLooper().getThread().getId() == Thread.currentThread().getId()
						|| Binder.getCallingPid() == Process.myPid()) {
					listener.IPCOnMessage(message, response);
				} else {
					// Hand the message to the serial runner and block until it has been handled
					final Object sync = new Object();
					// The lock is held while posting, and the runnable needs it to notify, so the
					// notify cannot happen until this thread is inside wait, which releases the
					// lock; a runner that finished first would otherwise notify nobody and leave
					// this thread waiting.
					synchronized (sync) {
						UtilsOS.runSerially(new Runnable() {
							public void run() {
								try {
									listener.IPCOnMessage(message, response);
								} catch (Exception e) {
									// A failing handler is only logged, so the notify below still
									// runs and the caller is released.
									FactoryLogger.getLogger().write(Logger.LOG_LEVEL_ERROR, "ENG_IPC", "IPCOnMessage failed " + e);
									FactoryLogger.getLogger().write(Logger.LOG_LEVEL_ERROR, "ENG_IPC", e);
								} 
				
								synchronized (sync) {
									sync.notify();
								}
							}					
						});
						
						try {
							sync.wait();
						} catch (InterruptedException e) {
						}
					}
				}
				// 0 means a listener received the message and may have filled response; with no
				// listener the call returns -1.
				result = 0;
			}
			
			return result;
		}
	}
	
	private ServiceConnection connection;

	private IOSIPCServiceInterface service;
	
	private IPCClientCallback callback;

	private IPCListener listener;
	
	/**
	 * Unregisters this peer from the session; does nothing before the service is connected.
	 */
	public void closeSession() {
		try {
			if (service != null) {
				service.unRegister(sessionKey, peerName);
			}
		} catch (RemoteException e) {
			FactoryLogger.getLogger().write(Logger.LOG_LEVEL_INFO, "ENG_IPC", e);
		}
	}

	public IPCMessage createMessage() {		
		return createMessage(0, null, null);
	}

	/**
	 * The source peer is always this instance's peer name; the target is passed as given, null
	 * included.
	 */
	public IPCMessage createMessage(int intPayload, byte[] payload, String targetPeer) {
		return new OSIPCMessage(intPayload, payload, targetPeer, peerName);
	}

	public int openSession(String binderClass) {
		return doOpenSession(binderClass);
	}

	public boolean peerConnected() {
		return peers.size() > 0;
	}

	public boolean peerConnected(String peer) {
		for (int i = 0; i < peers.size(); ++i) {
			if (peers.elementAt(i).equals(peer)) {
				return true;
			}
		}
		
		return false;
	}

	public int sendMessage(IPCMessage mess, IPCMessage response) {
		try {
			if (service != null) {
				// The casts need messages made by createMessage; the service's own result is
				// returned, and -1 means no service or a remote failure.
				return service.sendMessage((OSIPCMessage) mess, (OSIPCMessage) response, sessionKey);
			}
		} catch (RemoteException e) {
			FactoryLogger.getLogger().write(Logger.LOG_LEVEL_INFO, "ENG_IPC", e);
		}
		return -1;
	}

	public void setListener(IPCListener listener) {
		this.listener = listener;
	}

	private int doOpenSession(String binderClass) {
		FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "ENG_IPC", "openSession " + sessionKey);
		
		// The platform calls these after bindService; the service field stays null until
		// onServiceConnected.
		connection = new ServiceConnection() {
			public void onServiceConnected(ComponentName className, IBinder ib) {
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "ENG_IPC", "onServiceConnected " + sessionKey);
				OSIPC.this.service = IOSIPCServiceInterface.Stub.asInterface(ib);
				try {
					OSIPC.this.service.register(callback, sessionKey, peerName);
					if (listener != null) {
						listener.onSessionOpened();
					}
				} catch (RemoteException e) {
					FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "ENG_IPC", e);
					// A failed registration reports error -1 to the listener instead of
					// onSessionOpened.
					if (listener != null) {
						listener.IPCOnError(-1);
					}
				}
			}

			public void onServiceDisconnected(ComponentName className) {
		    	FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "ENG_IPC", "onServiceDisconnected " + sessionKey);
				OSIPC.this.service = null;
				connection = null;
				
				// Every known peer is reported as disconnected, then the list is emptied, so
				// peerConnected returns false until the service reports peers again.
				if (listener != null) {
					for (int i = 0; i < peers.size(); ++i) {
						listener.IPCOnPeerDisconnected(peers.elementAt(i));
					}
				}
				
				peers.removeAllElements();
			}
		};

		if (OSContext.getContext() != null) {
			Intent intent = new Intent();
			intent.setAction(binderClass);
			// BIND_AUTO_CREATE starts the service if needed; no context or a false return gives
			// -1, and 0 only means the bind was accepted, not that the session is open yet.
			boolean ret = OSContext.getContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);
			FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "ENG_IPC", "bindService " + ret);
			if (ret) {
				return 0;
			}
		}
		
		return -1;
	}
}
