package com.lanretec.framework.os;

/**
 * Sends SMS and receives those that match a registration by port or by text prefix.
 * Registrations are kept across restarts.
 */
public abstract class SMSConnector {

	public interface SMSListener {
		/**
		 * @param resultCode 0 sent, otherwise failed
		 */
		void smsOnSent(int resultCode);

		void smsOnIncomingMessage(byte[] body, int port, String prefix, String from);

		void smsOnStartListening(int resultCode);
	}

	private SMSListener listener;

	public void startListen(SMSListener listener) {
		// Stored before doStartListen, so a start result reported synchronously reaches this
		// listener.
		this.listener = listener;
		doStartListen();
	}

	public void stopListen() {
		// Listening stops before the listener is cleared, so callbacks raised while stopping still
		// arrive.
		doStopListen();
		listener = null;
	}

	/**
	 * @param binary true sends data to the port, false sends the data as text
	 * @param listener gets smsOnSent, may be null
	 */
	public void sendSms(String to, byte[] data, boolean binary, int port, SMSListener listener) {
		doSendSms(to, data, binary, port, listener);
	}

	/**
	 * Sent results go to the listener given to sendSms, not the one from startListen.
	 */
	protected void smsOnSent(int resultCode, SMSListener listener) {
		if (listener != null)
			listener.smsOnSent(resultCode);
	}

	protected void smsOnIncomingMessage(byte[] body, int port, String prefix, String from) {
		// Messages that arrive while no listener is set are dropped here.
		if (listener != null)
			listener.smsOnIncomingMessage(body, port, prefix, from);
	}

	protected void smsOnStartListening(int resultCode) {
		if (listener != null)
			listener.smsOnStartListening(resultCode);
	}

	public abstract void register(int port, String from);

	public abstract void register(String prefix, String from);

	public abstract void unregister(int port);

	public abstract void unregister(String prefix);

	public abstract void unregisterAll();

	/**
	 * Ends start-up: messages received before it get one more match.
	 */
	public abstract void allRegistered();

	protected abstract void doStartListen();

	protected abstract void doStopListen();

	protected abstract void doSendSms(String to, byte[] data, boolean binary, int port, SMSListener listener);
}
