/*
 * Hosts the framework's UI activity, tying Android lifecycle callbacks to a process-wide
 * application object held by TheApp and to the UI manager from FactoryUIManager. On a first create
 * it builds the application object, gives it launch arguments and the activity name from manifest
 * metadata, and applies window features before the super call. The application's onCreate runs
 * only after that super call. Resume and pause move the UI manager's activity state between 1 and
 * 2, so the application's onResume and onPause fire once per transition. Menu calls go to the UI
 * manager, activity results are dispatched by request code, and input events update the
 * last-user-activity time.
 */
package com.lanretec.framework.ui.impl;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.lanretec.app.TheApp;
import com.lanretec.framework.os.impl.FactoryAppsManager;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.FactoryPhonebook;
import com.lanretec.framework.os.impl.OSAppsManager;
import com.lanretec.framework.os.impl.OSPhonebook;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.AppBase;
import com.lanretec.framework.ui.ControlBase;
import com.lanretec.framework.ui.UIManager;
import com.lanretec.framework.ui.layout.MainControl;

public class OSUIProcess extends PreferenceActivity {

	static final String LOG_TAG = "FW_OS";	

	private OSUIManager uiManager;	
	/**
	 * Set by onKeyDown only for the back key and cleared by any other key down, so onKeyUp passes
	 * back handling to the UI manager only for a press whose down event reached this activity.
	 */
	private boolean wasBackKeyDown = false;	
	/**
	 * Debug-only flag held true while the menu key is down; the volume keys start or stop method
	 * tracing only together with it.
	 */
	boolean isMenuPressed = false;
	
    public static final int INSTALL_COMPLETE = 1001;    
    public static final int UNINSTALL_COMPLETE = 1002;
    
    public static final String EXTRA_ARGUMENTS = "com.lanretec.arguments";
    
    public static final int CHOOSE_CONTACT_RESULT = 2000;
    public static final int BROWSE_FOR_FILE_RESULT = 3000;
    public static final int REQUEST_VIDEO_CAPTURED = 4000;
    public static final int CHOOSE_CONTACT_RESULT_RETURN_FIELD = 5000;
    public static final int NOTIFICATION_TONE_RESULT = 6000;
    
    /**
     * Time of the first volume-up down event in debug mode; onKeyUp compares it with the release
     * time to tell a press longer than 5000 ms from a short one.
     */
    long dumpKeyTime;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {

    	// Records this instance for the identity check in onDestroy; a newer instance overwrites
    	// it, so only the most recently created activity can run the global teardown.
    	OSUIProcess._this = this;
    	
    	OSUIApplication.setCurrentActivity(this);
    	
    	boolean init = false;
    	
    	FactoryLogger.getLogger().write(Log.DEBUG, LOG_TAG, "OSUIProcess::onCreate start");
    	
        Class mainActivityClass = getMainActivityClass();        
        OSUIApplication.setMainActivityClass(mainActivityClass);
        
    	Intent intent = getIntent();
    	    	
        UIManager.setPresentComponents(2);

    	this.uiManager = (OSUIManager)FactoryUIManager.getUIManager();
    	
    	// An existing application object means the activity is being recreated while the process
    	// lives on, so only the window features are reapplied and the stored arguments and name
    	// are kept.
    	if (TheApp.getAppBase() != null) {
    		// application already exists - do nothing    		
            applyWindowFeatures();    		
    	}
    	else {
    		TheApp.createAppBase(OSUIApplication.getApplication());
    		init = true;
    		
    		AppBase app = TheApp.getAppBase();    		

    		// check to see if application arguments exist
            if (intent != null && 
            	intent.getExtras() != null &&
            	intent.getExtras().containsKey(EXTRA_ARGUMENTS) &&
            	(intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0)
            {
            	// ignore arguments when the activity is launched from history
            	app.setApplicationArguments(intent.getExtras().getStringArray(EXTRA_ARGUMENTS));
            }
            else {
            	// Reached when the intent is null, has no extras, lacks the arguments key, or was
            	// launched from history; in each case the new application starts with null
            	// arguments.
            	app.setApplicationArguments(null);
            }
    		
            String activityName = getActivityNameFromMetadata();            
            app.setApplicationName(activityName);
            
            // Window features must be requested before the super call sets up the window content,
            // which is why this runs ahead of super.onCreate.
            applyWindowFeatures();
    	}

        super.onCreate(savedInstanceState);
        
        if (init) {
    		// must be after call to super.onCreate, in order to get proper initialization of context
            FactoryLogger.getLogger().write(Log.DEBUG, LOG_TAG, "OSUIProcess::onCreate - before appBase.onCreate");
            TheApp.getAppBase().onCreate();
    	}        
        
        // process pending notification, if exists
        if (intent != null && 
        	intent.getExtras() !=null &&
        	intent.getExtras().containsKey("com.lanretec.notificationCallback")) 
        {
			// An intent carrying the notification callback key triggers that callback after the
			// application is set up, on a first create and on a recreate alike.
			OSNotificationManager notificationManager = (OSNotificationManager)FactoryNotificationManager.getNotificationManager();
			notificationManager.triggerNotification(intent.getExtras().getString("com.lanretec.notificationCallback"));
        }
    }
    
    private void applyWindowFeatures() {    	
    	AppBase app = TheApp.getAppBase();    	
        // Bit 1 of the application flags removes the title bar and bit 2 makes the window
        // fullscreen; for example, flags 3 apply both.
        if ((app.getAppFlags() & 1) != 0) {
        	this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);        	
        }
        if ((app.getAppFlags() & 2) != 0) {
        	this.getWindow().setFlags(
        			WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        			WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }    	    	
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);

    	FactoryLogger.getLogger().write(Log.DEBUG, LOG_TAG, "OSUIProcess::onNewIntent");

    	OSUIApplication.setCurrentActivity(this);

    	// Replaces the stored intent so later getIntent calls see this one rather than the intent
    	// the activity was first created with.
    	this.setIntent(intent);
    	
		// Unlike onCreate there is no else branch here, so an intent without arguments keeps the
		// arguments already stored.
		AppBase app = TheApp.getAppBase();
		
		// check to see if application arguments exist
        if (intent != null && 
        	intent.getExtras() != null &&
        	intent.getExtras().containsKey(EXTRA_ARGUMENTS) &&
        	(intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0)
        {
        	// ignore arguments when the activity is launched from history
        	app.setApplicationArguments(intent.getExtras().getStringArray(EXTRA_ARGUMENTS));
        }
    }
	
    /**
     * The returned class is passed to OSUIApplication and its canonical name is used to find the
     * manifest entry whose metadata getMetadataParam reads.
     */
    protected Class getMainActivityClass() {
		return OSUIProcess.class;
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// The framework's handling runs before the super call, and it ignores whether this
    	// activity's own result handling does anything.
    	handleActivityResult(requestCode, resultCode, data);
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Static and using only its parameters; the work is handed to UtilsOS.runSerially rather than
     * run on the calling thread directly.
     */
    public static void handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
    	
    	FactoryLogger.getLogger().write(Log.DEBUG, LOG_TAG, "handleActivityResult request=" + requestCode + " result=" + resultCode);
    	
		UtilsOS.runSerially(new Runnable() {

			public void run() {

				switch (requestCode) {

				    case INSTALL_COMPLETE: {
				    	((OSAppsManager)FactoryAppsManager.getAppsManager()).onInstall();
				    		break;
				    }
				
				    case UNINSTALL_COMPLETE: {
				    	((OSAppsManager)FactoryAppsManager.getAppsManager()).onUninstall();
				    		break;
				    }
				
				    // Both contact request codes go to the same phonebook handler, which receives
				    // the request code so it can tell the plain choice from the return-field
				    // choice.
				    case CHOOSE_CONTACT_RESULT: {
				    	((OSPhonebook)FactoryPhonebook.getPhonebook()).handleContactChoiceCallback(data, requestCode);
				    		break;
				    }
				    
				    case BROWSE_FOR_FILE_RESULT: {
				    	UtilsOS.browseComplete(data, resultCode);
				    		break;
				    }

				    case REQUEST_VIDEO_CAPTURED: {
						UtilsOS.videoRecordComplete(data, resultCode);
				            break;
				    }                    
				
				    case CHOOSE_CONTACT_RESULT_RETURN_FIELD: {
				    	((OSPhonebook)FactoryPhonebook.getPhonebook()).handleContactChoiceCallback(data, requestCode);
				    		break;
				    }
				    
				    case NOTIFICATION_TONE_RESULT: {
				    	 UtilsOS.notificationToneComplete(data, resultCode);
				        	break;
				    }
				    
				    // Unknown request codes are ignored.
				    default: break;
				}
			}
		});
    }
    
	static private OSUIProcess _this;

    @Override
	protected void onResume() {
		FactoryLogger.getLogger().write(Log.DEBUG, LOG_TAG, "OSUIProcess::onResume");
		
    	OSUIApplication.setCurrentActivity(this);
    	
    	// tell phonebook that activity resumed
    	((OSPhonebook)(FactoryPhonebook.getPhonebook())).onActivityResume();
    	
    	// Fetched again when unset before the calls below use it.
    	if (this.uiManager == null) {
    		this.uiManager = (OSUIManager)FactoryUIManager.getUIManager();
    	}
    
		// Re-applying the current control and its title restores the screen content when the
		// activity comes back.
		ControlBase currentControl = this.uiManager.getCurrentControl();
		if (currentControl != null) {
			this.uiManager.setTitle(currentControl.getTitle());
			this.uiManager.setControl(currentControl);
		}
		
        if (UtilsOS.isRTL()) {
        	UtilsOS.setRightAlignment((ViewGroup)this.getWindow().getDecorView());
        }
        
		// The engine dialog lives in its own activity, so it is started again with
		// brought-to-front and new-task flags to sit above this one; only without it is an
		// in-activity dialog re-shown.
		if (OSEngineDialogActivity.isShowingDialog()) {
			FactoryLogger.getLogger().write(Log.DEBUG, LOG_TAG, "Engine dialog exists - re-showing dialog");
			
			// a dialog exists - make sure it comes to the top
			Intent intent = new Intent(this, OSEngineDialogActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
			
			this.startActivity(intent);
		}
		else if (this.uiManager.getCurrentDialog() != null) {
			FactoryLogger.getLogger().write(Log.DEBUG, LOG_TAG, "Dialog exists - re-showing dialog");

			this.uiManager.reshowCurrentDialog();			
		}
		
		// State 2 is recorded by onPause, so the application's onResume runs only when a pause was
		// recorded, and state 1 then marks the activity as running.
		if (this.uiManager.getActivityState() == 2 &&
			TheApp.getAppBase() != null)
		{
			TheApp.getAppBase().onResume();
		}

		this.uiManager.setActivityState(1);
		
		super.onResume();
	}

    @Override
	protected void onPause() {
		FactoryLogger.getLogger().write(Log.DEBUG, LOG_TAG, "OSUIProcess::onPause");
		
		// Only a change from state 1 to 2 notifies the application, so a repeated pause does not
		// call its onPause twice.
		if (this.uiManager.getActivityState() == 1) {		
			this.uiManager.setActivityState(2);

			if (TheApp.getAppBase() != null) {
				TheApp.getAppBase().onPause();
			}
		}
		
		// ensure media is closed
		FactoryMediaManager.getMediaManager().close();
		
		super.onPause();
	}

	/**
	 * Teardown of the shared objects runs after the super call and only when this instance is the
	 * last one created and the current activity is still an OSUIProcess; otherwise the application
	 * and managers stay alive for the newer activity.
	 */
	public void onDestroy() {
    	FactoryLogger.getLogger().write(Log.DEBUG, LOG_TAG, "OSUIProcess::onDestroy");
    	
        super.onDestroy();
        
    	// final sanity test - is the destroyed activity the current one?
        if (_this == this) {
        	Activity currentActivity = OSUIApplication.getCurrentActivity();

			if (currentActivity instanceof OSUIProcess) 
			{
				if (TheApp.getAppBase() != null) {
					TheApp.getAppBase().onDestroy();
					// Clearing the application object makes the next onCreate take the
					// first-launch branch and build a fresh one.
					TheApp.resetAppBase();
				}
		        
				FactoryMediaManager.onDestroy();
		        FactoryUIManager.onDestroy();
		        OSUIApplication.setCurrentActivity(null);
		        
			}
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {    	
    	// Returning false before a UI manager exists shows no menu.
    	if (this.uiManager == null) {
    		return false;
    	}
    	
    	// Creation uses the UI manager's prepare method, so the menu is built the same way as in
    	// onPrepareOptionsMenu.
    	return this.uiManager.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return this.uiManager.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	super.onOptionsItemSelected(item);
    	
    	return this.uiManager.onOptionsItemSelected(item);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	super.onContextItemSelected(item);
    	
    	return this.uiManager.onContextItemSelected(item);
    }
    
    @Override
    public void onOptionsMenuClosed(Menu menu) {
    	super.onOptionsMenuClosed(menu);
 
    	this.uiManager.onOptionsMenuClosed(menu);
    }
    
    @Override
    public void onContextMenuClosed(Menu menu) {
    	super.onContextMenuClosed(menu);
 
    	this.uiManager.onContextMenuClosed(menu);
    }
    
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
 
    	// Debug-only key gestures run before normal handling and never consume the event
    	// themselves.
    	if (UtilsOS.isDebug()) {
	    	switch (keyCode) {
	    		case KeyEvent.KEYCODE_MENU: {
	    			this.isMenuPressed = false;
	    				break;
	    		}
        		
        		case KeyEvent.KEYCODE_VOLUME_UP: {
        			// long press dumps the items, short press stops tracing
        			if (System.currentTimeMillis() - this.dumpKeyTime > 5000) {
        				MainControl mainControl = MainControl.getInstance();        				
        				if (mainControl != null) {
        					mainControl.dumpItems();
        				}
        				break;
	    			}
        			
	    			if (this.isMenuPressed) Debug.stopMethodTracing();
    					break;
    			}

        		case KeyEvent.KEYCODE_VOLUME_DOWN: {
        			// Menu plus volume down starts method tracing under the product identifier,
        			// with a buffer size of 20000000 bytes.
        			if (this.isMenuPressed) Debug.startMethodTracing(TheApp.PRODUCT_IDENTIFIER, 20000000);
        				break;
        		}
    		}
    	}
    	
		switch (keyCode) {
		
		case KeyEvent.KEYCODE_BACK: {
		    	// The flag is cleared first so one press is handled once; the UI manager's boolean
		    	// is returned as the handled result, and super sees the back release only when no
		    	// matching down was recorded.
		    	if (this.wasBackKeyDown) {
		    		this.wasBackKeyDown = false;

			    	// check if can allow pass back key through - if false, then do not allow event to propagate further
			        return this.uiManager.onBackKey();
		    	}
		    		
		    	break; 
		    }
		}
    	
		return super.onKeyUp(keyCode, event);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
    	if (UtilsOS.isDebug()) {
	    	switch (keyCode) {
	    		case KeyEvent.KEYCODE_VOLUME_UP: {
	    			if (event.getRepeatCount() == 0) {
	    				this.dumpKeyTime = System.currentTimeMillis();
	    			}
		    				break;
	    		}
	    		
	    		case KeyEvent.KEYCODE_MENU: {
	    			this.isMenuPressed = true;
	    				break;
	    		}
	    	}
    	}
    	
    	// Cleared before the switch so any other key pressed after back cancels the pending back
    	// press.
    	this.wasBackKeyDown = false;
    	boolean ret = false;
    	
    	switch (keyCode) {
    	
	        case KeyEvent.KEYCODE_BACK: {
	        	// The back down event is not passed to super and returns false, so the back action
	        	// is decided only at release in onKeyUp.
	        	this.wasBackKeyDown = true;
	        		break;
	        }
	        
	        default: { ret = super.onKeyDown(keyCode, event); break; }
    	}
    	
    	return ret;
    }
    

    @Override
    public boolean dispatchTrackballEvent(MotionEvent ev) {
    	// Trackball movement counts as non-touch user activity.
    	UtilsOS.updateLastUserActivityTime(false);
    	
		return super.dispatchTrackballEvent(ev);
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	switch (event.getKeyCode()) {
	    	case KeyEvent.KEYCODE_DPAD_UP:
	    	case KeyEvent.KEYCODE_DPAD_DOWN:
	    	case KeyEvent.KEYCODE_DPAD_RIGHT:
	    	case KeyEvent.KEYCODE_DPAD_LEFT:
	    	case KeyEvent.KEYCODE_DPAD_CENTER:
	    		// navigation keys - treat same as trackball movement
	        	UtilsOS.updateLastUserActivityTime(false);
    			break;
    		
    		default:
    			// all other keys
    			UtilsOS.updateLastUserActivityTime(UtilsOS.isLastUserActivityTouch());
    				break;
    	}    	
    	
        return super.dispatchKeyEvent(event);
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
    	// Any touch counts as touch user activity before normal dispatch.
    	UtilsOS.updateLastUserActivityTime(true);
    	
    	return super.dispatchTouchEvent(ev);
    }
    
	private String getTargetActivityFromMetadata() {
		return getMetadataParam("targetActivity");		
	}
	
	private String getActivityNameFromMetadata() {
		return getMetadataParam("name");		
	}
	
	/**
	 * Reads a string from the manifest metadata of the main activity class in this package; a
	 * missing entry, metadata bundle or key gives null, and any exception is logged at verbose
	 * level and also gives null.
	 */
	private String getMetadataParam(String paramName) {
		try {			
			String formalAppName = this.getPackageName();

			PackageManager pm = this.getPackageManager();
			ComponentName compName = new ComponentName(formalAppName, this.getMainActivityClass().getCanonicalName());
			ActivityInfo ai = pm.getActivityInfo(compName, PackageManager.GET_META_DATA);

			if (ai != null &&
				ai.metaData != null)
			{
				return ai.metaData.getString(paramName);
			}
		}
		catch (Exception e) {
			FactoryLogger.getLogger().write(Log.VERBOSE, LOG_TAG, e);
		}
		
		return null;
	}


    /**
     * Returns the picked ringtone URI as this activity's result.
     */
    public void setRingtone(Uri ringUri) {

		// A null URI leaves the activity's result unchanged.
		if (ringUri != null) {
		    Intent ringToneIntent = new Intent();
		    ringToneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, ringUri);
		    this.setResult(RESULT_OK, ringToneIntent);
		}
    }
    
}
