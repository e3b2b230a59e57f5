package com.lanretec.framework.os.impl;

import android.content.Context;

/**
 * Holds the process-wide Context.
 */
public class OSContext {

	private static Context context;

	private OSContext() {
	}

	public static Context getContext() {
		return context;
	}

	/**
	 * Keeps the application context, so a receiver's restricted context is never stored.
	 */
	public static void setContext(Context c) {
		// When getApplicationContext returns null, the given context is stored as it is.
		Context app = c.getApplicationContext();
		context = (app != null) ? app : c;
	}
}
