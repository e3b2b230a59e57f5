/*
 * Receives notification actions in an activity that shows nothing and finishes at the end of
 * onCreate. A callback action goes to the notification manager when the application already has a
 * current activity. Otherwise the application is marked as started by the system, and the main
 * activity is started with the same extra. A clear action only records that a notification was
 * cleared.
 */
package com.lanretec.framework.ui.impl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanretec.framework.os.Logger;
import com.lanretec.framework.os.impl.FactoryLogger;

public class OSNotificationActivity extends Activity {
	static final String LOG_TAG = "FW_OS";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
        	String action = intent.getAction();
        	if (action != null) {
		        // startsWith lets the action carry text after the prefix; the extra under the same
		        // key is still required.
		        if (action.startsWith("com.lanretec.notificationCallback") && intent.getExtras() != null &&  
		        			intent.getExtras().containsKey("com.lanretec.notificationCallback")){
					String extra = intent.getExtras().getString("com.lanretec.notificationCallback");
					
						FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "OSNotificationActivity: extra is " + extra);
						
				        if (OSUIApplication.getCurrentActivity() != null) {
							FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "OSNotificationActivity: application has activity");
				        	((OSNotificationManager)FactoryNotificationManager.getNotificationManager()).triggerNotification(extra);
					    } else {
							FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "OSNotificationActivity: application has no activity");
							// The launch is marked as system-started before the main activity is
							// started.
							OSUIApplication.setStartedBySystem(true);
					    	Intent notificationIntent = new Intent();
					    	notificationIntent.setComponent(OSUIApplication.getMainActivityUIComponent());
					    	notificationIntent.putExtra("com.lanretec.notificationCallback", extra);
					    	startActivity(notificationIntent);
					    }
		        } else if (action.equals("com.lanretec.notificationClearCallback")) {
					FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "OSNotificationActivity: clear");
		        	FactoryNotificationManager.getNotificationManager().setWasNotificationCleared(true);
		        }
	        }
	        
		}
        
		// Finishes in every case, including an intent with no action or an unknown one.
		finish();
	}
}
