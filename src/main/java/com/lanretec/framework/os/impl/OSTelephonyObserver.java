/*
 * Maps Android connectivity and call state to the framework's Telephony status codes and relays
 * changes to listeners. The constructor records the current statuses and then registers with
 * OSReceivers for network and phone events. Each event rereads the state and notifies only when it
 * differs from the last value. Package-private static helpers answer questions about MMS, mobile
 * data, host addresses and phone type.
 */
package com.lanretec.framework.os.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.lanretec.framework.os.Logger;
import com.lanretec.framework.os.Telephony;

import java.net.InetAddress;
import java.util.Vector;

/**
 * Reads network and call state from ConnectivityManager and TelephonyManager. Changes come in
 * through the OSReceivers broadcasts, so nothing is bound to the creating thread.
 */
class OSTelephonyObserver extends Telephony implements OSReceivers.ReceiversCallback {

	static final String LOG_TAG = "FW_TEL";

	/**
	 * Framework call codes. Any Android call state other than ringing or off-hook, including idle,
	 * maps to 4.
	 */
	private static final int CALL_STATUS_RINGING = 1;
	private static final int CALL_STATUS_OFFHOOK = 2;
	private static final int CALL_STATUS_IDLE = 4;

	private Vector<NetworkListener> networkListeners = new Vector<NetworkListener>();
	private Vector<TelephonyListener> telephonyListeners = new Vector<TelephonyListener>();
	/**
	 * Last reported values; receiversOnEvent compares against them to drop broadcasts that change
	 * nothing.
	 */
	private int lastNetworkStatus;
	private int lastCallStatus;

	OSTelephonyObserver() {
		// Statuses are read before registering with OSReceivers, so the first event is compared
		// against the state at construction. OSContext must already hold a context.
		lastNetworkStatus = getNetworkStatus();
		lastCallStatus = getCallStatus();
		OSReceivers.setNetworkListener(this);
		OSReceivers.setPhoneListener(this);
	}

	/**
	 * The active network gives one bit: 4 Wi-Fi, 2 mobile roaming, 1 mobile home. While Wi-Fi is
	 * active, a mobile MMS route brought up by bypassWiFi adds its bit.
	 */
	@Override
	public int getNetworkStatus() {
		ConnectivityManager cm = (ConnectivityManager) OSContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		int status = 0;
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null && ni.isConnected()) {
			if (ni.getType() == ConnectivityManager.TYPE_WIFI)
				status = 4;
			else
				status = ni.isRoaming() ? 2 : 1;
		}
		// The MMS route is checked only while Wi-Fi is the active network. For example, Wi-Fi plus
		// a connected, non-roaming MMS route gives 4 | 1 = 5.
		if (status == 4) {
			NetworkInfo mms = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_MMS);
			if (mms != null && mms.isConnected())
				status |= mms.isRoaming() ? 2 : 1;
		}
		return status;
	}

	@Override
	public int getCallStatus() {
		TelephonyManager tm = (TelephonyManager) OSContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		switch (tm.getCallState()) {
		case TelephonyManager.CALL_STATE_RINGING:
			return CALL_STATUS_RINGING;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			return CALL_STATUS_OFFHOOK;
		default:
			return CALL_STATUS_IDLE;
		}
	}

	@Override
	public void addNetworkListener(NetworkListener listener) {
		// contains uses equals, so adding the same listener twice keeps a single entry and it is
		// notified once.
		if (!networkListeners.contains(listener))
			networkListeners.addElement(listener);
	}

	@Override
	public void removeNetworkListener(NetworkListener listener) {
		networkListeners.removeElement(listener);
	}

	@Override
	public void addTelephonyListener(TelephonyListener listener) {
		if (!telephonyListeners.contains(listener))
			telephonyListeners.addElement(listener);
	}

	@Override
	public void bypassWiFi() {
		ConnectivityManager cm = (ConnectivityManager) OSContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			// Any exception is logged at info level and not passed on; callers see no failure.
			cm.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableMMS");
		} catch (Exception e) {
			FactoryLogger.getLogger().write(Logger.LOG_LEVEL_INFO, LOG_TAG, e);
		}
	}

	/**
	 * Listeners hear only real changes; a broadcast that leaves the status as it was is dropped.
	 */
	@Override
	public void receiversOnEvent(int eventType) {
		if (eventType == EVENT_TYPE_NETWORK) {
			int status = getNetworkStatus();
			if (status != lastNetworkStatus) {
				lastNetworkStatus = status;
				// The listeners are copied to an array first, so a listener that adds or removes
				// listeners during its callback does not disturb the loop.
				Object[] listeners = networkListeners.toArray();
				for (int i = 0; i < listeners.length; i++)
					((NetworkListener) listeners[i]).onNetworkStatusChange(status);
			}
		} else if (eventType == EVENT_TYPE_PHONE) {
			int status = getCallStatus();
			if (status != lastCallStatus) {
				lastCallStatus = status;
				Object[] listeners = telephonyListeners.toArray();
				for (int i = 0; i < listeners.length; i++)
					((TelephonyListener) listeners[i]).onCallStatusChange(status);
			}
		}
	}

	static boolean isMMSAvailable() {
		ConnectivityManager cm = (ConnectivityManager) OSContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_MMS);
		// isAvailable means the MMS route could be brought up, not that it is connected.
		return ni != null && ni.isAvailable();
	}

	static boolean isMobileDataEnabled() {
		ConnectivityManager cm = (ConnectivityManager) OSContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			// Any exception from the call is logged and reported as disabled.
			return cm.getMobileDataEnabled();
		} catch (Exception e) {
			FactoryLogger.getLogger().write(Logger.LOG_LEVEL_INFO, LOG_TAG, e);
			return false;
		}
	}

	/**
	 * Returns the IPv4 address as the int that requestRouteToHost takes (first byte lowest), or
	 * -1 if it can't be resolved.
	 */
	static int lookupHost(String hostAddress) {
		byte[] b;
		try {
			b = InetAddress.getByName(hostAddress).getAddress();
		} catch (Exception e) {
			return -1;
		}
		return ((b[3] & 0xff) << 24) | ((b[2] & 0xff) << 16) | ((b[1] & 0xff) << 8) | (b[0] & 0xff);
	}

	static boolean isCDMAFamily() {
		TelephonyManager tm = (TelephonyManager) OSContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		// Only the CDMA phone type counts; GSM, SIP and no-phone all return false.
		return tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA;
	}
}
