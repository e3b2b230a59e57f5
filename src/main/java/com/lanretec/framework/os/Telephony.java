package com.lanretec.framework.os;

/**
 * Network and call state of the device. Network status bits: 1 home mobile network, 2 roaming,
 * 4 Wi-Fi, 0 no network. Call status 4 is idle.
 */
public abstract class Telephony {

	public interface NetworkListener {
		void onNetworkStatusChange(int status);
	}

	public interface TelephonyListener {
		void onCallStatusChange(int status);
	}

	/**
	 * Bits can combine: Wi-Fi with a home mobile route gives 4 | 1 = 5.
	 */
	public abstract int getNetworkStatus();

	/**
	 * Any value other than 4 means a call is ringing or active.
	 */
	public abstract int getCallStatus();

	public abstract void addNetworkListener(NetworkListener listener);

	public abstract void removeNetworkListener(NetworkListener listener);

	public abstract void addTelephonyListener(TelephonyListener listener);

	/**
	 * Brings up the mobile route while Wi-Fi is up.
	 */
	public abstract void bypassWiFi();
}
