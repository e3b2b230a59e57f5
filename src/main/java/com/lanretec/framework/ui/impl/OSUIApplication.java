/*
 * Application subclass that runs at process start. It publishes itself as the global context and
 * enables the framework's SMS-services and receivers components. When the engine must always run,
 * it also enables and starts the engine service. Static fields hold the current activity, a
 * started-by-system flag and an optional main activity class, which other framework code reads and
 * writes through static accessors. Two lookups resolve activity components from the package's
 * declared activities: one by a "name" meta-data value, and one by the registered main class or
 * else the first declared activity.
 */
package com.lanretec.framework.ui.impl;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lanretec.engine.TheEngine;
import com.lanretec.framework.os.Logger;
import com.lanretec.framework.os.ProcessAccess;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.OSContext;
import com.lanretec.framework.os.impl.OSEngineProcess;

public class OSUIApplication extends Application implements ProcessAccess
{
	static final String LOG_TAG = "FW_OS";
	private static OSUIApplication _this;
	private static Activity currentActivity;
	private static boolean isStartedBySystem;
	private static Class mainActivityClass;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set first so the static lookups can work; both component lookups return null until
		// onCreate has run.
		_this = this;
		OSContext.setContext(this);

		// Called on every start; enableComponent writes the setting only when the component is not
		// already enabled.
		enableComponent("com.lanretec.framework.os.impl.OSSMSServices");
		enableComponent("com.lanretec.framework.os.impl.OSReceivers");

		if (TheEngine.hasToRunAlways())
		{
			// Enabled before startService, because a disabled service component cannot be resolved
			// and would not start.
			enableComponent("com.lanretec.framework.os.impl.OSEngineProcess");
			
			// Start the engine process
			Intent intent = new Intent(this, OSEngineProcess.class);
			
			startService(intent);
		}
	}
	
	public static OSUIApplication getApplication()
	{
		return _this;
	}
	
	/**
	 * Finishes only the current activity; other activities and the process keep running.
	 */
	public void exit()
	{
		// Kill the current activity
		if (currentActivity != null)
			currentActivity.finish();
	}
	
	public void showForeground(boolean foreground)
	{
		// Not implemented
		
	}
	
	public static Activity getCurrentActivity()
	{
		return currentActivity;
	}
	
	public static void setCurrentActivity(Activity activity)
	{
		FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "OSUIApplication::setCurrentActivity " + activity);
		// OSNotificationManager reads this value to decide whether to fire the opened callback at
		// once.
		currentActivity = activity;
	}

	public boolean startedBySystem()
	{
		return isStartedBySystem;
	}

	public void systemTaskFinished()
	{
		// Clears the flag that setStartedBySystem sets.
		isStartedBySystem = false;
	}

	public static void setStartedBySystem(boolean isStartedBySystem)
	{
		OSUIApplication.isStartedBySystem = isStartedBySystem;
	}

	static void setMainActivityClass(Class activityClass)
	{
		mainActivityClass = activityClass;
	}
	
	public static Class getMainActivityClass()
	{
		return mainActivityClass;
	}
	
	/**
	 * Attempts to get the activity component by matching the metadata name to the parameter.
	 * @param metadataName
	 * @return
	 */
	public static ComponentName getActivityUIComponent(String metadataName)
	{
		// For each declared activity, its ActivityInfo is fetched with meta-data and its "name"
		// string is compared; the first match wins. For example, if only the second activity has
		// name "x", asking for "x" returns that activity's component. The result is null when
		// nothing matches, no activities are declared, or an exception is logged at info level.
		ComponentName ret = null;
		
		// Get the UI type that is registered
		if (_this != null)
		{
			try {
				PackageManager pm = _this.getPackageManager();
				String appName = _this.getPackageName();

				PackageInfo pi = pm.getPackageInfo(appName, 
									PackageManager.GET_ACTIVITIES);
	        	
				for (int i = 0; pi != null && pi.activities != null && i < pi.activities.length; i++) 
	        	{
	        		ComponentName compName = new ComponentName(appName, 
	        								pi.activities[i].name);

	        	
		        	// Get the MetaData and its name
		        	ActivityInfo ai = pm.getActivityInfo(compName, 
		        											PackageManager.GET_META_DATA);

		        	if (ai != null && ai.metaData != null)
		        	{
			        	String an = ai.metaData.getString("name");
			        	
		        		if (an != null && an.equals(metadataName))
		        		{
		        			ret = compName;
		        			break;
			        	}
		        	}
	        	}
			}
			catch (Exception e)
			{
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_INFO, LOG_TAG, e);
			}
		}

		return ret;
	}

	/**
	 * Gets the main activity component: the registered main activity class,
	 * or else the first activity of the package.
	 * @return
	 */
	public static ComponentName getMainActivityUIComponent()
	{
		ComponentName compName = null;
		
		if (_this != null)
		{
			String appName = _this.getPackageName();
			// A registered main class takes precedence over the manifest order.
			if (mainActivityClass != null)
				compName = new ComponentName(appName, mainActivityClass.getCanonicalName());
			else
			{
				PackageManager packageManager = _this.getPackageManager();
				try {
					PackageInfo pi = packageManager.getPackageInfo(appName, PackageManager.GET_ACTIVITIES);

					// The loop body breaks on its first pass, so it yields activities[0] when the
					// array is non-empty and null otherwise.
					for (int i = 0; pi != null && pi.activities != null && i < pi.activities.length; i++) 
		        	{
						// Get the first activity!
						compName = new ComponentName(appName, pi.activities[i].name);
						break;
		        	}
				}
				catch(Exception e)
				{
					FactoryLogger.getLogger().write(Logger.LOG_LEVEL_INFO, LOG_TAG, e);
				}
			}
		}

		return compName;
	}

	
	/**
	 * Enable a specified component.
	 * The component is the fully qualified classname
	 */
	private void enableComponent(String name)
	{
        String appName = this.getPackageName();
        
        PackageManager pm = getPackageManager();
        ComponentName compName = new ComponentName(appName, name);
        
        // Reading the setting first avoids a needless write. DONT_KILL_APP keeps the running
        // process alive when the state changes.
        if (pm.getComponentEnabledSetting(compName) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
        	pm.setComponentEnabledSetting(compName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
	}
}
