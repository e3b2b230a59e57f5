/*
 * Settings view that lets the user toggle notification opt-in and shows the parental setting
 * read-only. optIn holds the current choice: onActivate loads it from StoreSettings only on the
 * first entry with a given params object, and onLayout copies it onto "radio1". Toggling that
 * button pushes any change to the server before storing it. Back repeats the server check, and any
 * engine callback rebuilds the layout.
 */
package com.lanretec.silentstore;

import com.lanretec.framework.ui.ControlBase;
import com.lanretec.framework.ui.ControlLayout;
import com.lanretec.framework.ui.MenuItemWrapper;
import com.lanretec.framework.ui.ViewBase;
import com.lanretec.framework.ui.layout.LayoutButtonItem;
import com.lanretec.framework.ui.layout.LayoutTextItem;
import com.lanretec.resource.ResourceBundle;

import java.util.Vector;

public class PersonalSettings extends ViewBase implements ControlLayout.LayoutListener,StoreEngine.AppStoreListener,StoreApp.PageUpdateListener
	{
	/**
	 * In-memory opt-in choice, compared with the stored SETTINGS_GET_NOTIFIED value to decide
	 * whether the server must be told.
	 */
	private boolean optIn;
	private ControlLayout control;
	
	@Override
	public void onDeactivate() 
		{
		control = null;
		StoreApp.getStoreApp().onViewClosedCleanup();
		}

	@Override
	public MenuItemWrapper[] getMenu(Object parentAction) 
		{
		MenuItemWrapper list[] = StoreApp.getStoreApp().getMenu(parentAction);
		
		return list;
		}

	@Override
	public void onMenu(final int id, Object action) 
		{
		switch(id)
			{
			case StoreApp.MENU_BACK: 
				{
				updateServerOptIn();
				StoreApp.getStoreApp().goBack();
				break;
				}
	
			default:
				StoreApp.getStoreApp().onMenu(id, action);
				break;
			}
		}

	/**
	 * Calls changeOptIn only when optIn differs from the stored value. For example, stored 0 with
	 * optIn true triggers a call; once 1 is saved, a later call on back sees equal values and
	 * skips it.
	 */
	private void updateServerOptIn()
		{
		boolean oldOpt = StoreSettings.get(StoreApp.SETTINGS_GET_NOTIFIED, 0)==1;
		if (optIn!=oldOpt)
			{
			StoreApp.getStoreApp().changeOptIn(null, optIn);
			}
		}


	@Override
	public void onMenuOpened() 
		{
		//Do nothing
		}


	@Override
	public void onMenuClosed() 
		{
		//Do nothing
		}

	
	
	@Override
	public boolean onKey(int action, int keyCode) 
		{
		return false;
		}

	
	@Override
	public boolean onTouch(int action, int x, int y) 
		{
		return false;
		}

	
	@Override
	public boolean onAction(String widgetUid, int sourceType) 
		{
		boolean result = false;
		
		if(((StoreApp) StoreApp.getApp()).handleSearchAndHomeButtons(widgetUid, sourceType, null))
			{
			result = true;
			}
		else if (sourceType==2)
			{
			if (widgetUid.equals("radio1")||widgetUid.equals("radio1_text"))
				{
				LayoutButtonItem notifyRadio = (LayoutButtonItem)control.getContainer().findItem("radio1");
				optIn = notifyRadio.getValue();
				// The server check must run before the new value is saved, because saving first
				// makes both values equal and the change would never be sent.
				updateServerOptIn();
				StoreSettings.set(StoreApp.SETTINGS_GET_NOTIFIED, optIn?1:0);
				StoreSettings.saveSettings();
				}
			}
		
		return result;
		}

	@Override
	public void onLayout() 
		{
		updateValues();
		StoreApp.getStoreApp().hideWaitDialog();
		}

	private void updateValues()
		{
		if (control!=null)
			{
			LayoutButtonItem notifyRadio = (LayoutButtonItem)control.getContainer().findItem("radio1");
			if (notifyRadio != null)
				notifyRadio.setValue(optIn);
			LayoutButtonItem parentalRadio = (LayoutButtonItem)control.getContainer().findItem("radio2");
			if (parentalRadio != null)
				{
				parentalRadio.setValue((StoreSettings.get(StoreApp.SETTINGS_PARENTAL, 0)==1));
				// Parental control is shown but disabled here; the MP3 description text below
				// follows the same setting.
				parentalRadio.setEnabled(false);
				}
			LayoutTextItem mp3Descr = (LayoutTextItem)control.getContainer().findItem("mp3_descr");
			if (mp3Descr != null)
				{
				mp3Descr.setText((StoreSettings.get(StoreApp.SETTINGS_PARENTAL, 0) == 1)?ResourceBundle.getString("TXT_DISABLED_MP3_DESCR"):ResourceBundle.getString("TXT_ENABLED_MP3_DESCR"));
				}
			StoreApp.getStoreApp().setHeaderLogo(control, ResourceBundle.getString("TXT_MY_STUFF"),false);
			}
		}

	@Override
	public int getId() 
		{
		return UIDefines.VIEW_ID_SETTINGS;
		}

	@Override
	public void onActivate(Object parentView) 
		{
		control = getUIManager().createControlLayout(ResourceBundle.getString("TXT_HOME_TITLE"), "settings", this);
		control.initControl();

		StoreSettings.loadSettings();
		
		StoreApp.Params params = (StoreApp.Params)parentView;
		if (params!=null)
			{
			// reentry marks the params as used, so returning to this view keeps the unsaved optIn
			// instead of reloading it; with null params optIn is not reloaded.
			if (!params.reentry)
				{
				params.reentry = true;
				optIn = StoreSettings.get(StoreApp.SETTINGS_GET_NOTIFIED, 0)==1;
				}
			}
		}

	@Override
	public ControlBase getControl() 
		{
		return control;
		}

	@Override
	public void onUpdate(int updateType,	StoreApp.PageInfo currentPageInfo) 
		{
		
		}
	
	@Override
	public void onCallback(int cbType, Vector params, Object userData) 
		{
		// Rebuilds the layout after an engine callback; once onDeactivate has cleared control, the
		// callback is ignored.
		if (control!=null)
			control.initControl();
		}
	
	}
