/*
 * Declares a session-based messaging channel between named peers. A client sets an IPCListener,
 * opens a session by name, creates messages with createMessage and sends them with sendMessage,
 * passing a reply message alongside. Incoming messages, peer connects and disconnects, and errors
 * arrive through the listener.
 */
package com.lanretec.framework.ui;

public interface IPC {
	public static final String LOG_TAG = "ENG_IPC";
	
	/**
	 * Integer status codes for results such as those of openSession and sendMessage.
	 */
	public static final int IPC_ERROR_SUCCESS = 0;
	public static final int IPC_ERROR_GENERAL = -1;

	public static class IPCMessage {
		public int intPayload;
		public byte[] payload;
		public String targetPeer;
		public String sourcePeer;

		/**
		 * The constructors are protected, so code outside this package obtains instances through
		 * createMessage.
		 */
		protected IPCMessage() {}
		
		protected IPCMessage(int intPayload, byte[] payload, String targetPeer, String sourcePeer) {
			this.intPayload = intPayload;
			this.payload = payload;
			this.targetPeer = targetPeer;
			this.sourcePeer = sourcePeer;
		}
	}

	public static interface IPCListener{
		public void onSessionOpened();
		public void IPCOnMessage(IPCMessage msg, IPCMessage reply);
		public void IPCOnPeerConnected(String peerId);
		public void IPCOnPeerDisconnected(String peerId);
		public void IPCOnError(int code);
	}

	public int openSession(String sessionName);
	public void closeSession();
	
	public boolean peerConnected();
	public boolean peerConnected(String sessionName);
	public int sendMessage(IPCMessage msg, IPCMessage reply);

	public void setListener(IPCListener listener);
	public IPCMessage createMessage();
	public IPCMessage createMessage(int intPayload, byte[] payload, String targetPeer);
	
}
