package com.lanretec.framework.os.impl;

import android.content.Context;
import android.content.Intent;

import com.lanretec.framework.os.PushServicesManager;

/**
 * No push service is available on this platform: it reports unsupported and handles no intent.
 */
public class OSPushServicesManager extends PushServicesManager {

	public OSPushServicesManager() {
	}

	@Override
	public boolean isSupported() {
		return false;
	}

	/**
	 * Returns true if the intent was a push intent it handled.
	 */
	public boolean handleIntent(Context context, Intent intent) {
		// Always false: no intent is treated as a push intent.
		return false;
	}
}
