/*
 * Lazily creates one OSTelephonyObserver; the getter is synchronized, so first calls cannot race.
 */
package com.lanretec.framework.os.impl;

import com.lanretec.framework.os.Telephony;

public class FactoryTelephony {

	private FactoryTelephony() {

	}

	private static OSTelephonyObserver observer;

	public static synchronized Telephony getTelephonyObserver() {
		if (observer == null) {
			observer = new OSTelephonyObserver();
		}
		return observer;
	}
}
