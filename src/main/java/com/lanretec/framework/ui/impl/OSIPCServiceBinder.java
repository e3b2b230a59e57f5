/*
 * Gives the engine process the binder of the IPC service implementation.
 */
package com.lanretec.framework.ui.impl;

import android.os.IBinder;

import com.lanretec.framework.os.impl.OSEngineProcess;

public class OSIPCServiceBinder implements OSEngineProcess.IBindable {

	public IBinder getBinder() {
		return OSIPCServiceImpl.getBinder();
	}

}
