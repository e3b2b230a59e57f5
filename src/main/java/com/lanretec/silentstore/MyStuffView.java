/*
 * Shows a fixed four-entry list and routes a selection either to another store view or to the
 * native browser. onActivate records the caller's page, shows a wait dialog, builds the "mystuff"
 * layout and creates the list model. onLayout then binds that model to the "items_list" item, sets
 * the header and closes the wait dialog. onAction reads the selected index, whose order follows
 * myStaffMenu, and onDeactivate drops the view's references before StoreApp cleans up.
 */
package com.lanretec.silentstore;

import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.ControlBase;
import com.lanretec.framework.ui.ControlLayout;
import com.lanretec.framework.ui.MenuItemWrapper;
import com.lanretec.framework.ui.ViewBase;
import com.lanretec.framework.ui.layout.LayoutItem;
import com.lanretec.framework.ui.layout.LayoutListItem;
import com.lanretec.resource.ResourceBundle;

public class MyStuffView extends ViewBase implements ControlLayout.LayoutListener
	{
	/**
	 * The order of these labels fixes the indexes that onAction switches on, so reordering entries
	 * changes which target each row opens.
	 */
	final String[] myStaffMenu = 
	    {
	    ResourceBundle.getString("TXT_MY_PURCHASES"),
	    ResourceBundle.getString("TXT_TITLE_GIFTS"),
	    ResourceBundle.getString("TXT_PERSONAL_SETTINGS_FIRST_LINE"),
	    ResourceBundle.getString("TXT_TEXT_MANAGE_CALLERTUNES")
	    };
	
	/**
	 * Page info from the activation params, passed on to the search/home handling and to each view
	 * opened from this list.
	 */
	private StoreApp.PageInfo currentPage;
	private ControlLayout control;

	private LayoutListItem itemsList;
	private ItemsModel itemsModel;
	
	
	@Override
	public void onDeactivate() 
		{
		control = null;
		currentPage = null;
		itemsModel = null;
		itemsList = null;
		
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
			case StoreApp.MENU_BACK: {
				StoreApp.getStoreApp().goBack();
				break;
				}

			default:
				StoreApp.getStoreApp().onMenu(id, action);
				break;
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
		
		// Search and home buttons are tried first; the list action runs only when StoreApp did not
		// consume the event.
		if(((StoreApp) StoreApp.getApp()).handleSearchAndHomeButtons(widgetUid, sourceType, currentPage))
			{
			result = true;
			}
		else if(
			((sourceType == 5)||(sourceType == 4))&&
			(widgetUid.equals("list_action"))&&
			(itemsModel!=null)
			)
			{
			int index = itemsList.getSelectedIndex();
			
			StoreApp.Params params = new StoreApp.Params(currentPage);
			
			// Index 0 is purchases, 1 gifts, 2 personal settings and 3 caller tunes, matching
			// myStaffMenu; each view switch carries currentPage in its params.
			switch (index) 
				{
				case 3: {	
					// The caller tunes row opens an external page, whose address comes from store
					// settings, instead of a store view.
					String callerTuneUrl = StoreSettings.get("STORE_CALLERTUNES_URL","");
					UtilsOS.invokeNativeBrowser(callerTuneUrl);
						
					break;
					}

				case 1: {
					StoreApp.getStoreApp().setView(10, params, null);

					break;
					}

				case 2: {
					StoreApp.getStoreApp().setView(9, params, null);
					break;
					}

				case 0:
					StoreApp.getStoreApp().setView(7, params, null);
					break;

				default:
					break;
				}

			// The action counts as handled for any selected index, including one that matches no
			// case.
			result = true;
			}
		
		return result;
		}

	@Override
	public void onLayout() 
		{
		StoreApp.getStoreApp().showWaitDialog(ResourceBundle.getString("TXT_PLEASE_WAIT"), 60000);
		
		itemsList = (LayoutListItem)control.getContainer().findItem("items_list");
		// The list stays unbound if either the item lookup fails or the model has not been created
		// yet.
		if((itemsList!=null)&&(itemsModel!=null))
			{
			itemsList.setModel(itemsModel);
			}
		
		StoreApp.getStoreApp().setHeaderLogo(control, ResourceBundle.getString("TXT_MYSTUFF_TITLE"),false);
		StoreApp.getStoreApp().hideWaitDialog();
		}

	@Override
	public int getId() 
		{
		return UIDefines.VIEW_ID_MY_STAFF;
		}

	
	@Override
	public void onActivate(Object parentView) 
		{
		// Without params there is no parent page, so currentPage stays null.
		currentPage = (parentView!=null)?((StoreApp.Params)parentView).pageInfo:null;
		
		StoreApp.getStoreApp().showWaitDialog(ResourceBundle.getString("TXT_PLEASE_WAIT"), 60000);
		
		control = getUIManager().createControlLayout(ResourceBundle.getString("TXT_HOME_TITLE"), "mystuff", this);
		control.initControl();
		
		itemsModel = new ItemsModel();
		}

	
	@Override
	public ControlBase getControl() 
		{
		return control;
		}

	class ItemsModel implements LayoutItem.ListModel
	    {
	    String[] menu = myStaffMenu;
	    
		@Override
		public int getElementCount() 
			{
			return menu.length;
			}

		@Override
		public LayoutItem.ListElement getElementAt(int index) 
			{
			LayoutItem.ListElement le = new LayoutItem.ListElement();
			// A negative index yields null instead of an element; otherwise the element carries
			// the one label at that position.
			if(index >= 0)
				le.texts = new String[] {menu[index]};
			else
				le = null;
			return le;
			}
	    }
	}
