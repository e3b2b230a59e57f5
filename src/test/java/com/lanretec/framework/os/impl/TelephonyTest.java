/*
 * Sets the state that Robolectric's ConnectivityManager shadow reports and checks the status the
 * Telephony observer derives from it. getNetworkStatus follows the current state on each call,
 * while listeners hear a status only when a connectivity broadcast is delivered. net and
 * setNetwork are also used by other tests in this package.
 */
package com.lanretec.framework.os.impl;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanretec.framework.os.Telephony;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TelephonyTest
{
	/**
	 * A NetworkInfo of the given type whose state and detailed state are both connected or both
	 * disconnected, with subtype 0 and marked available.
	 */
	static NetworkInfo net(int type, boolean connected)
	{
		return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	/**
	 * Sets the active network (null for none) and the MMS route.
	 */
	static void setNetwork(NetworkInfo active, boolean mmsUp)
	{
		ShadowConnectivityManager scm = shadowOf((ConnectivityManager) OSContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE));
		scm.setActiveNetworkInfo(active);
		scm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE_MMS, net(ConnectivityManager.TYPE_MOBILE_MMS, mmsUp));
	}

	private static void broadcastConnectivity()
	{
		// Idling the main looper lets the broadcast reach its receivers before the caller checks
		// what was heard.
		OSContext.getContext().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Status 4 for Wi-Fi, 4|1 while the MMS route is up beside Wi-Fi, 1 for mobile, 0 for no
	 * network; listeners hear each change that a connectivity broadcast to OSReceivers brings,
	 * and nothing when the status stayed the same.
	 */
	@Test
	public void networkStatusForWifiMobileAndNone()
	{
		setNetwork(net(ConnectivityManager.TYPE_MOBILE, true), false);
		Telephony tel = FactoryTelephony.getTelephonyObserver();
		assertEquals(1, tel.getNetworkStatus());
		final Vector<Integer> heard = new Vector<Integer>();
		tel.addNetworkListener(new Telephony.NetworkListener()
		{
			public void onNetworkStatusChange(int status)
			{
				heard.add(status);
			}
		});

		setNetwork(net(ConnectivityManager.TYPE_WIFI, true), false);
		assertEquals(4, tel.getNetworkStatus());
		broadcastConnectivity();
		// The second broadcast finds Wi-Fi unchanged, so the listener hears 4 only once.
		broadcastConnectivity();
		assertEquals(Arrays.asList(4), heard);

		setNetwork(net(ConnectivityManager.TYPE_WIFI, true), true);
		// Status 5 is never heard, because no broadcast is sent while it holds.
		assertEquals(5, tel.getNetworkStatus());

		setNetwork(null, false);
		assertEquals(0, tel.getNetworkStatus());
		setNetwork(net(ConnectivityManager.TYPE_WIFI, false), false);
		// A disconnected Wi-Fi counts as no network, like a null active network.
		assertEquals(0, tel.getNetworkStatus());
		broadcastConnectivity();
		assertEquals(Arrays.asList(4, 0), heard);
	}
}
