/*
 * PreferenceActivity wired into the framework's UI manager. On create and resume it registers
 * itself as the current activity. On resume it also restores the manager's current control and any
 * pending dialog. It drives the app's onResume and onPause through the manager's activity state:
 * the app is resumed when the state is 2, which is then set to 1, and paused when the state is 1,
 * which is then set to 2. Menu callbacks are forwarded to the manager. The back key is consumed on
 * key-down and turned into menu callbacks on key-up. Key, trackball and touch events update the
 * last-user-activity record. Teardown on destroy happens only when this instance is the newest one
 * and still the current activity.
 */
package com.lanretec.framework.ui.impl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.lanretec.app.TheApp;
import com.lanretec.framework.os.Logger;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.FactoryPhonebook;
import com.lanretec.framework.os.impl.OSPhonebook;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.ControlBase;
import com.lanretec.framework.ui.MenuItemWrapper;
import com.lanretec.framework.ui.UIManager;

public class OSUIPreferences extends PreferenceActivity
{
	static final String LOG_TAG = "FW_OS";
	private static OSUIPreferences _this;
	private OSUIManager uiManager;
	
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Marks the newest instance. onDestroy compares against it, so destroying an older
		// instance after a newer one was created leaves the app running.
		_this = this;
		FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "OSUIPreferences::onCreate start");

        OSUIApplication.setCurrentActivity(this);
        
        UIManager.setPresentComponents(2);
        // Assumes the factory returns an OSUIManager; any other implementation throws
        // ClassCastException here.
        uiManager = (OSUIManager)FactoryUIManager.getUIManager();
	}
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// Results go to OSUIProcess before the superclass sees them.
    	OSUIProcess.handleActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
    }
    
	protected void onResume()
	{
		FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "OSUIPreferences::onResume");
		
		// Set again on resume because another activity may have become current while this one was
		// paused.
		OSUIApplication.setCurrentActivity(this);
        
        ((OSPhonebook)FactoryPhonebook.getPhonebook()).onActivityResume();
        
		// Reapplies the manager's current control and its title so the screen matches the
		// manager's state.
		ControlBase control = uiManager.getCurrentControl();
		if (control != null)
		{
			uiManager.setTitle(control.getTitle());
			uiManager.setControl(control);
		}
	 		
		if (UtilsOS.isRTL())
		{
			// Right alignment is applied to the whole decor view on every resume in RTL locales.
			UtilsOS.setRightAlignment((ViewGroup)getWindow().getDecorView());
		}
		
		// Check to see if we have to re-show the dialog.
		if (OSEngineDialogActivity.isShowingDialog())
		{
			// An engine dialog takes precedence; the manager's own dialog is reshown only when no
			// engine dialog is showing.
			FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "Engine dialog exists - re-showing dialog");			
			Intent intent = new Intent(this, OSEngineDialogActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
        }
		else if (uiManager.getCurrentDialog() != null)
		{
			FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "Dialog exists - re-showing dialog");
			uiManager.reshowCurrentDialog();
		}

		// Resume the app
		if (uiManager.getActivityState() == 2)
			TheApp.getAppBase().onResume();
		// State becomes 1 whether or not the app was resumed. For example, a pause moves the state
		// from 1 to 2 and calls the app's onPause, and the next resume moves it back to 1 and
		// calls the app's onResume. A second onPause without a resume in between finds state 2 and
		// does nothing.
		uiManager.setActivityState(1);
		
		super.onResume();
	}
	
	protected void onPause()
	{
		FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "OSUIPreferences::onPause");

		// Pause the App
		if (uiManager.getActivityState() == 1)
		{
			uiManager.setActivityState(2);
			TheApp.getAppBase().onPause();
		}
		
		// The media manager is closed on every pause, whatever the activity state.
		FactoryMediaManager.getMediaManager().close();		
		
		super.onPause();
	}
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Creation and preparation both delegate to the manager's onPrepareOptionsMenu; before
		// uiManager is set, false is returned and no menu appears.
		return uiManager == null? false : uiManager.onPrepareOptionsMenu(menu);
	}
    
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return uiManager == null? false : uiManager.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The superclass runs first, but its result is ignored; the manager's answer is returned.
		super.onOptionsItemSelected(item);
		return uiManager == null? false : uiManager.onOptionsItemSelected(item);
    }

    @Override
	public boolean onContextItemSelected(MenuItem item)
	{
		super.onContextItemSelected(item);
		return uiManager == null? false : uiManager.onContextItemSelected(item);
    }
    
    @Override
	public void onOptionsMenuClosed(Menu menu)
	{
    	// When uiManager is null, the superclass callback is skipped as well.
    	if (uiManager != null)
    	{
			super.onOptionsMenuClosed(menu);
			uiManager.onOptionsMenuClosed(menu);
    	}
	}
    
    @Override
	public void onContextMenuClosed(Menu menu)
	{
    	if (uiManager != null)
    	{
			super.onContextMenuClosed(menu);
			uiManager.onContextMenuClosed(menu);
    	}
	}
    
	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	protected void onDestroy()
	{
		FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "OSUIPreferences::onDestroy");

		super.onDestroy();
		
		if (_this == this)
		{
			// Only tear down the app and managers if the current Activity
			// is still a preferences activity
			Activity activity = OSUIApplication.getCurrentActivity();
			if (activity instanceof OSUIPreferences)
			{
				// The app's onDestroy runs before the reset. After that, the media and UI
				// factories are destroyed and the current activity is cleared.
				if (TheApp.getAppBase() != null)
				{
					TheApp.getAppBase().onDestroy();
					TheApp.resetAppBase();
				}
				
				FactoryMediaManager.onDestroy();
				FactoryUIManager.onDestroy();
				OSUIApplication.setCurrentActivity(null);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onKeyUp(int, android.view.KeyEvent)
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean ret = true;
		
		// Check what's the current key Code
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
	        {
	        	// On back release, every menu item of the preferences control whose flags have bit
	        	// 2 set gets onMenu with its id. The event is consumed whether or not such a
	        	// control exists.
	        	OSControlValues controlValues = uiManager.getControlForPreferences();
	        	if (controlValues != null)
	        	{
	        		// Notify the control of the back action.
	        		MenuItemWrapper menuItems[] = controlValues.getMenu();

	        		for (MenuItemWrapper menuItem : menuItems)
	        		{
	        			// If back item then notify control that it was called
        				if ((menuItem.flags & 2) != 0)
        					controlValues.onMenu(menuItem.id);
	        		}
	        	}
	        }
	        
	        break;
	        
		default:
			ret = super.onKeyUp(keyCode, event);
		}

		return ret;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back returns false on key-down without calling the superclass, so the default back
		// handling never starts; the back action is handled in onKeyUp.
		boolean ret = true;
		// Check what's the current key Code
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
	        {
	        	// Very important! Otherwise the activity goes back!
	        	ret = false;
	        }
	        
	        break;
	        
		default:
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}
	
	public boolean dispatchTrackballEvent(MotionEvent ev)
	{
		// Trackball input is recorded as non-touch activity.
		UtilsOS.updateLastUserActivityTime(false);
		return super.dispatchTrackballEvent(ev);
	}
	
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		switch (event.getKeyCode())
		{
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				// Any other key keeps the previous touch or non-touch flag and only refreshes the
				// time.
				UtilsOS.updateLastUserActivityTime(false);		// means cursor key press
				break;

			default:
				// Any other key press keeps the last touch/trackball state
				UtilsOS.updateLastUserActivityTime(UtilsOS.isLastUserActivityTouch());
				break;
		}
		
		return super.dispatchKeyEvent(event);
	}
	

	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// Touch input is recorded with the touch flag set.
		UtilsOS.updateLastUserActivityTime(true);
		return super.dispatchTouchEvent(ev);
	}

}
