/*
 * Screenshot gallery for the current page's node. A list shows the node's screenshots starting at
 * the page's current one, and a scroll item mirrors which list page is visible. onActivate builds
 * the "preview" layout, the timer and the list model. onLayout then runs onUpdate, which binds the
 * screenshots, sets the captions, resolves the store for the header and closes the wait dialog. A
 * list scroll arms the timer, whose tick calls updateScroll, and the header action jumps to the
 * resolved store.
 */
package com.lanretec.silentstore;

import com.lanretec.framework.ui.ControlBase;
import com.lanretec.framework.ui.ControlLayout;
import com.lanretec.framework.ui.MenuItemWrapper;
import com.lanretec.framework.ui.ViewBase;
import com.lanretec.framework.ui.layout.LayoutItem;
import com.lanretec.framework.ui.layout.LayoutListItem;
import com.lanretec.framework.ui.layout.LayoutScrollItem;
import com.lanretec.framework.ui.layout.LayoutTextItem;
import com.lanretec.framework.utils.SCTimer;
import com.lanretec.resource.ResourceBundle;

public class PreviewView extends ViewBase implements ControlLayout.LayoutListener, SCTimer.SCTimerListener, StoreApp.PageUpdateListener
	{
	private ControlLayout control;
	
	private ItemsModel itemsModel;
	private LayoutListItem screenShotsItems;
	/**
	 * Null until onUpdate looks it up, which keeps updateScroll from doing anything before then.
	 */
	LayoutScrollItem galleryScroll;
	SCTimer scrollUpdater;
	
	StoreApp.PageInfo	currentPage;
	
	/**
	 * Store named in the header and used as the header action's jump target; it keeps the last
	 * non-null lookup from onUpdate.
	 */
	private ProxyHelper.PROXYConfigStore	currentStore;
	
	@Override
	public void onDeactivate() 
		{
		control = null;
		screenShotsItems = null;
		galleryScroll = null;
		scrollUpdater = null;
		currentStore = null;
		itemsModel = null;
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
	public void scTimerOnTimer(Object data) 
		{
		updateScroll();
		}

	@Override
	public boolean onAction(String widgetUid, int sourceType) 
		{
		boolean result = false;
		
		if(((StoreApp) StoreApp.getApp()).handleSearchAndHomeButtons(widgetUid, sourceType,currentPage))
			{
			result = true;
			}
		else if (sourceType == 2)
			{
			// Only the header action is handled for this source type; other widgets fall through
			// as unhandled.
			if(widgetUid.equals("header_action")){
				
				StoreApp.getStoreApp().showWaitDialog();
				StoreApp.getStoreApp().jumpToStore(currentStore);
				
				result = true;
			}
		}
		
		return result;
		}

	@Override
	public void onLayout() 
		{
		if (currentStore!=null)
			StoreApp.getStoreApp().setHeaderLogo(control, currentStore.Name);
		
		// Layout completion reuses the update path with the page stored at activation.
		onUpdate(18, currentPage);
		}
	
	@Override
	public void onUpdate(int view,	StoreApp.PageInfo currentPageInfo) 
		{
		currentPage = currentPageInfo;
		screenShotsItems = ((LayoutListItem)control.getContainer().findItem("screenshot_list"));
		itemsModel.setOtherItems(currentPage.currentNodeDetails.screenshots);
		screenShotsItems.setModel(itemsModel);
		// Opens the list at the screenshot that the page records as current rather than at the
		// first one.
		screenShotsItems.setFirstVisible(currentPage.currentScreenshot);
		screenShotsItems.refresh();
		galleryScroll = (LayoutScrollItem) control.getContainer().findItem("gallery_scroll");
		
		screenShotsItems.setListener(new LayoutItem.LayoutItemListener() {
			@Override
			public void onScroll() {
				// Scrolling does not refresh the indicator directly; it arms the timer with 100,
				// and scTimerOnTimer performs the refresh.
				scrollUpdater.setTimer(100);
			}

			});
		
		updateScroll();
		
		((LayoutTextItem)control.getContainer().findItem("bread_crumbs_cont")).setText(ResourceBundle.getString("TXT_SCREENSHOTS"));
		((LayoutTextItem)control.getContainer().findItem("caption")).setText(currentPage.currentNode.name);
		
		ProxyHelper.PROXYConfigStore store = StoreApp.getStoreApp().getCurrentStore(currentPage);
		// A null store leaves the previous currentStore and header unchanged.
		if(store != null){
			currentStore = store;
			StoreApp.getStoreApp().setHeaderLogo(control, currentStore.Name);
			}
		StoreApp.getStoreApp().hideWaitDialog();
		}

	@Override
	public int getId() 
		{
		return UIDefines.VIEW_ID_PREVIEW;
		}

	
	@Override
	public void onActivate(Object parentView) 
		{
		currentPage = (parentView!=null)?((StoreApp.Params)parentView).pageInfo:new StoreApp.PageInfo();
		
		control = getUIManager().createControlLayout(ResourceBundle.getString("TXT_HOME_TITLE"),"preview", this);
		control.initControl();
		scrollUpdater = new SCTimer(this);
		itemsModel = new ItemsModel(screenShotsItems);
		}

	private void updateScroll()
		{
		if (galleryScroll!=null && screenShotsItems!=null)
			{
			// The indicator shows a one-page window at the list's current page; for example, page
			// 2 of 5 gives setScroll(2, 3, 5).
			int curr = screenShotsItems.getPage();
			galleryScroll.setScroll(curr, curr+1, screenShotsItems.getMaxPages());
			}
		}
	
	@Override
	public ControlBase getControl() 
		{
		return control;
		}

	class ItemsModel extends ListModelEx
		{
		public ItemsModel(LayoutListItem item)
			{
			super(item);
			}	
		
		@Override
		public LayoutItem.ListElement calculateElementAt(int index, boolean calculate) 
			{
			// The screenshot entry at this index is passed to StoreApp as a String, and the
			// returned image id becomes the element's only string.
			String imageId = StoreApp.getStoreApp().getItemImage(screenShotsItems, this, index,(String)getOtherItem(index));
			return new LayoutItem.ListElement(new String[] {imageId}, null);
			}
		
		}
	}
