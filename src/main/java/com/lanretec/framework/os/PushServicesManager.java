package com.lanretec.framework.os;

/**
 * Push notification services the client listens to.
 */
public abstract class PushServicesManager {

	/**
	 * False means no push service can be used here.
	 */
	public abstract boolean isSupported();
}
