/*
 * Exposes the platform IPC service binder unchanged under this package.
 */
package com.lanretec.silentstore;

import com.lanretec.framework.ui.impl.OSIPCServiceBinder;

public class IPCBinder extends OSIPCServiceBinder {
}
