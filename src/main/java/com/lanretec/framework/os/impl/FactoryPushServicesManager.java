package com.lanretec.framework.os.impl;

import com.lanretec.framework.os.PushServicesManager;

/**
 * Manages the push notification services the client listen to. 
 *
 */
public class FactoryPushServicesManager
{
    /**
     * Single manager shared by all callers, created on first request.
     */
    private static OSPushServicesManager manager;
    
    /**
     * 
     * @return
     *        A reference to the services for the given operating system.
     */
    public static synchronized PushServicesManager getPushServicesManager() 
	{
        if(manager == null)
            manager = new OSPushServicesManager();
        return manager;
	}
    /**
     * Private constructor; access goes only through the static getter.
     */
    private FactoryPushServicesManager() 
	{
	}
}
