/*
 * Shows one store page as a scrollable list of items, either a single list or two switchable album
 * and track tabs, with a promotion banner above it and a "show more" entry that pages in more
 * items. onActivate takes the page info from the params, picks the mode and builds the control
 * layout. onLayout then finds the layout items, moves the page's first batch into the mode's
 * array, binds the list model and restores the saved scroll position. onAction turns button and
 * list presses into StoreApp calls, and onUpdate appends each fetched batch to the stored array
 * and redraws the list when that array is the one shown. The page info carries the arrays, tab
 * choice, page counters and scroll offset, and onDeactivate saves the offset there before dropping
 * the layout references and the timer.
 */
package com.lanretec.silentstore;

import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.ui.ControlBase;
import com.lanretec.framework.ui.ControlLayout;
import com.lanretec.framework.ui.MenuItemWrapper;
import com.lanretec.framework.ui.ViewBase;
import com.lanretec.framework.ui.layout.LayoutButtonItem;
import com.lanretec.framework.ui.layout.LayoutContainerItem;
import com.lanretec.framework.ui.layout.LayoutImageItem;
import com.lanretec.framework.ui.layout.LayoutItem;
import com.lanretec.framework.ui.layout.LayoutListItem;
import com.lanretec.framework.ui.layout.LayoutScrollItem;
import com.lanretec.framework.ui.layout.LayoutTextItem;
import com.lanretec.framework.utils.SCTimer;
import com.lanretec.resource.ResourceBundle;

import java.util.Vector;

public class StoreItemsView extends ViewBase implements ControlLayout.LayoutListener, SCTimer.SCTimerListener, StoreApp.PageUpdateListener {    
	protected static final String LOG_TAG = "STORE_ITEMS_VIEW"; 
	final String rateButtonCaption = ResourceBundle.getString("TXT_RATE");    	
	/**
	 * Page size for paging, read from the store settings with a default of 10; a count that is a
	 * non-zero multiple of it is taken to mean more pages may follow.
	 */
	final int MAX_ITEMS = StoreSettings.get("STORE_PROXY_MAX_ITEMS", 10);	
	/**
	 * Passed in through onActivate; holds the item arrays, the tab choice, the tab page counters,
	 * the banners and the saved scroll offset that this view reads and updates.
	 */
	private StoreApp.PageInfo currentPage;
	private ControlLayout control;	
	private LayoutListItem itemsList;
	private ItemsModel itemsModel;
	private LayoutContainerItem listContainer, tabsContainer;
	private LayoutScrollItem scrollItem;
	private LayoutButtonItem topAlbum, topTrack;
	private LayoutContainerItem promoContainer;
	/**
	 * Created in onLayout only when a scroll indicator exists; each scroll restarts it, and its
	 * callback hides the indicator again.
	 */
	protected SCTimer scrollHideTimer;
	/**
	 * Delay passed to setTimer each time the list scrolls, before the indicator is hidden.
	 */
	static final int SCROLL_HIDE_TIMEOUT = 500;	
	/**
	 * True when the page shows album and track tabs instead of a single list; set on each
	 * activation in onActivate.
	 */
	private boolean isAlbumsTracks = false;

	public void onDeactivate() {
		// The offset is stored relative to the minimum scroll offset so onLayout can restore it
		// even if the minimum changes, e.g. offset 60 with minimum -40 is saved as 100.
		if (listContainer != null)
			currentPage.listScrollOffset = listContainer.getContainer().getYScrollOffset() - listContainer.getContainer().getYMinScrollOffset();
		control = null;
		itemsModel = null;		
		itemsList = null;
		listContainer = null;
		tabsContainer = null;
		scrollItem = null;
		topAlbum = null;
		topTrack = null;
		promoContainer = null;
		if (scrollHideTimer != null) {
			// Destroyed and cleared so the scroll listener's null check skips showing the
			// indicator once the view has closed.
			scrollHideTimer.destroy();
			scrollHideTimer = null;
		}
		StoreApp.getStoreApp().onViewClosedCleanup();
	}

	public MenuItemWrapper[] getMenu(Object context) {    	
		MenuItemWrapper[] menu = StoreApp.getStoreApp().getMenu(context);    			        
		return menu;
	}

	
	/**
	 * Back goes through StoreApp.goBack; any other id is forwarded unchanged with its context to
	 * StoreApp.onMenu.
	 */
	public void onMenu(int id, Object context) {
		switch(id){
		case StoreApp.MENU_BACK:
			StoreApp.getStoreApp().goBack();
			break;
		default:
			StoreApp.getStoreApp().onMenu(id, context);
			break;
		}   	
	}
	
	public void onMenuOpened() {	
	}

	public void onMenuClosed() {
		
	}
	
	public boolean onKey(int keyEvent, int keyCode) {
		return false;
	}

	public boolean onTouch(int touchEvent, int x, int y) {
		return false;
	}

	public void scTimerOnTimer(Object data) {

	}


	/**
	 * Returns true only when the search/home handler, the banner press, the header action or an
	 * empty or unselected list action handles the event; the rate, show more, tab and opened-item
	 * branches fall through to return false.
	 */
	public boolean onAction(String action, int actionEvent) {

		boolean consumed = true;


		// Search and home presses are handled by StoreApp first and consumed before any other
		// check.
		if (((StoreApp) StoreApp.getApp()).handleSearchAndHomeButtons(action, actionEvent, currentPage)){
			return consumed;
		}


		if(actionEvent == 2) {	
			if(action.equals("promotion1") && currentPage.banners != null) {
				StoreEngine.AppStoreItem curItem = currentPage.banners[0];
				// A banner with type -1 gets a type before being passed on: 129 by default, or the
				// item type mapped from the current node's category when the node has a type and
				// that mapping is non-zero.
				if(curItem.type == -1){
					curItem.type = 129;
					if(currentPage.currentNode.type != -1)
					{
						int tempType = StoreApp.getItemTypeOfCategory(currentPage.currentNode.type);
						if (tempType != 0)
							curItem.type = tempType;
					}
				}
				StoreApp.getStoreApp().handleBannerPress(curItem, currentPage);
				return consumed;
			}
			// The remaining actionEvent 2 actions need the list; before onLayout or after
			// onDeactivate it is null and the event is left unconsumed.
			if (itemsList == null) {
				return false;
			}
			int index = itemsList.getSelectedIndex();
			if(action.equals("rate") && index >= 0) {			
				StoreApp.getStoreApp().rateItem(itemsModel, itemsList, index);
			}
			else if(action.equals("show_more")) {
				StoreApp.getStoreApp().showWaitDialog();				
				if (isAlbumsTracks) {
					if (currentPage.isTopAlbumEnabled) {
						currentPage.currentTopAlbumPage++;
						// Each tab keeps its own page counter; the page asked for is the loaded
						// count divided by MAX_ITEMS, e.g. 20 loaded albums with MAX_ITEMS 10
						// request page 2.
						int nextPage = currentPage.itemsAlbums.length / MAX_ITEMS;
						StoreApp.getStoreApp().getNextPage(currentPage, nextPage);
					}
					else {					
						currentPage.currentTopTrackPage++;
						int nextPage = currentPage.itemsTracks.length / MAX_ITEMS;
						StoreApp.getStoreApp().getNextTopTrackPage(currentPage, nextPage);
					}
				}
				else {				
					int nextPage = currentPage.itemsStoreItems.length / MAX_ITEMS;
					StoreApp.getStoreApp().getNextPage(currentPage, nextPage);
				}
			}
			else if(action.equals("header_action") && currentPage.currentStore != null) {
				// Jumps to the page's store and consumes the event; when no store was resolved in
				// onLayout the action is ignored.
				StoreApp.getStoreApp().showWaitDialog();	
				StoreApp.getStoreApp().jumpToStore(currentPage.currentStore);
				return consumed;
			}
			else if(action.equals("top_album")) {
				// Switching tabs swaps the model's array, recomputes show more for that tab and
				// scrolls back to the top of the list.
				topAlbum.setValue(true);
				topTrack.setValue(false);
				currentPage.isTopAlbumEnabled = true;
				itemsModel.setAppStoreItems(currentPage.itemsAlbums);
				itemsList.refresh();				
				// Show more stays only when the tab holds a non-zero multiple of MAX_ITEMS, e.g.
				// 20 items with MAX_ITEMS 10 keep it while 23 or 0 remove it.
				enableShowMore(listContainer, (itemsModel.getElementCount() % MAX_ITEMS) == 0 && itemsModel.getElementCount() != 0);
				listContainer.layoutItems();
				listContainer.getContainer().setScrollOffset(0, listContainer.getContainer().getYMinScrollOffset());
			}			 
			else if(action.equals("top_track") && topTrack.getVisible()) {
				topAlbum.setValue(false);
				topTrack.setValue(true);
				currentPage.isTopAlbumEnabled = false;
				itemsModel.setAppStoreItems(currentPage.itemsTracks);
				itemsList.refresh();				
				enableShowMore(listContainer, (itemsModel.getElementCount() % MAX_ITEMS) == 0 && itemsModel.getElementCount() != 0);
				listContainer.layoutItems();
				listContainer.getContainer().setScrollOffset(0, listContainer.getContainer().getYMinScrollOffset());
			}

		}

		else if((actionEvent == 5 || actionEvent == 4)  && action.equals("list_action") && itemsModel != null){	            	
			// An empty list or no selection still consumes the event without opening anything.
			if(itemsModel.getElementCount() <= 0) {
				return consumed;
			}
			int index = itemsList.getSelectedIndex();
			if(index == -1) {
				return consumed;
			}
			StoreEngine.AppStoreItem curItem = itemsModel.getAppStoreItemAt(index);

			//skip the creating of new page and show the content of it 
			// get the items from the bundle and display        	   
			if(curItem.type == 12){
				StoreApp.getStoreApp().openBundlePage(curItem);
			}
			else if(curItem.type == 15 || curItem.type == 14) {
				StoreApp.getStoreApp().getAlbumDetails(curItem);
			}
			else {
				StoreApp.getStoreApp().openItemDetailsPage(curItem);
			}
		}

		return false;
	}

	
	/**
	 * Uses control and itemsModel from onActivate, so onActivate must have run; when called again
	 * while laid out, it first saves the scroll offset the same way onDeactivate does.
	 */
	public void onLayout() {
		if(listContainer != null)
			currentPage.listScrollOffset = listContainer.getContainer().getYScrollOffset() - listContainer.getContainer().getYMinScrollOffset();
		listContainer = (LayoutContainerItem)control.getContainer().findItem("lists");   
		tabsContainer = (LayoutContainerItem)control.getContainer().findItem("tabs_cont");

		itemsList = (LayoutListItem)control.getContainer().findItem("items_list");
		scrollItem = (LayoutScrollItem)control.getContainer().findItem("list_scroll");
		promoContainer = (LayoutContainerItem)control.getContainer().findItem("promotion_container");	

		// If StoreApp leaves the page without breadcrumbs, the node name becomes the breadcrumb
		// text.
		StoreApp.getStoreApp().setBreadCrumbs(currentPage, control, "");
		if(StoreApp.isNullOrEmpty(currentPage.breadcrumbs)){
			currentPage.breadcrumbs = currentPage.currentNode.name ;
			LayoutTextItem bcItem = (LayoutTextItem)control.getContainer().findItem("bread_crumbs_cont");
			bcItem.setText(currentPage.breadcrumbs);
		}

		//We need to find the current store, still its not show in Just for you page
		if(String.valueOf(currentPage.currentNode.name).equalsIgnoreCase("Just for you")){
			StoreApp.getStoreApp().setHeaderLogo(control, currentPage.currentNode.name);
		}
		else {			
			// The store is looked up once and cached on the page; when none is found the node name
			// is used for the header instead.
			if(currentPage.currentStore == null )
				currentPage.currentStore = StoreApp.getStoreApp().getCurrentStore(currentPage);
			if(currentPage.currentStore != null)
				StoreApp.getStoreApp().setHeaderLogo(control, currentPage.currentStore.Name);
			else
				StoreApp.getStoreApp().setHeaderLogo(control, currentPage.currentNode.name);
		}

		// The model was built in onActivate before the list was found, so list and model are
		// linked in both directions here.
		itemsList.setModel(itemsModel);	
		itemsModel.listItem = itemsList;
		
		if (!isAlbumsTracks) {
			if (currentPage.itemsStoreItems == null) { // only when we load first page of featured apps
				currentPage.itemsStoreItems = currentPage.items;
				currentPage.items = null;
			}
			
			itemsModel.setAppStoreItems(currentPage.itemsStoreItems);
		}
		else {
			// In album/track mode the tabs template is added to the tabs container and its two
			// buttons are looked up from it.
			LayoutContainerItem tabs = (LayoutContainerItem)tabsContainer.addItem("tabs", "tabs");
			
			if (currentPage.itemsAlbums == null && currentPage.itemsTracks == null) { //only when we load first page of albums or tracks
				// The first batch goes to whichever tab is selected, e.g. with isTopAlbumEnabled
				// false it becomes itemsTracks.
				if (!currentPage.isTopAlbumEnabled)
					currentPage.itemsTracks = currentPage.items;
				else
					currentPage.itemsAlbums = currentPage.items;
				currentPage.items = null;
			}
			
			if (currentPage.isTopAlbumEnabled)
				itemsModel.setAppStoreItems(currentPage.itemsAlbums);
			else
				itemsModel.setAppStoreItems(currentPage.itemsTracks);
			
			topAlbum = (LayoutButtonItem)tabs.findItem("top_album");
			topTrack = (LayoutButtonItem)tabs.findItem("top_tracks");
			// The tracks tab is shown and enabled only when a tracks array exists; the selected
			// states mirror isTopAlbumEnabled.
			topTrack.setVisible((currentPage.itemsTracks != null));
			topTrack.setEnabled((currentPage.itemsTracks != null));
			topAlbum.setValue(currentPage.isTopAlbumEnabled);
			topTrack.setValue(!currentPage.isTopAlbumEnabled);			
		}				
		
		itemsList.refresh();
		// As in the tab handlers, an empty list (0 % MAX_ITEMS == 0) does not add
		// "show more".
		enableShowMore(listContainer, (itemsModel.getElementCount() % MAX_ITEMS) == 0 && itemsModel.getElementCount() != 0);

		// fillPage is called when checkBanners returns 1 or the node asks for a refetch, and the
		// refetch flag is cleared so the next layout does not call it again for that reason.
		if(currentPage.checkBanners() == 1 || 
				currentPage.currentNode.forceReFetch){	    		
			StoreApp.getStoreApp().fillPage(getId(), currentPage);
			currentPage.currentNode.forceReFetch = false;
		}else {
			StoreApp.getStoreApp().hideWaitDialog();
		}	
		
		refreshBanner();
		control.getContainer().layoutItems();		
		// Restores the saved offset by adding the current minimum, the inverse of the save, e.g.
		// saved 100 with minimum -30 gives 70.
		listContainer.getContainer().setScrollOffset(	listContainer.getContainer().getXScrollOffset(), 
														currentPage.listScrollOffset + listContainer.getContainer().getYMinScrollOffset());
		StoreApp.getStoreApp().hideWaitDialog();
		
		// The indicator starts hidden; the timer created here hides it again after each scroll
		// shows it.
		if (scrollItem != null){
			scrollItem.setVisible(false);
			scrollHideTimer = new SCTimer(new SCTimer.SCTimerListener(){
				public void scTimerOnTimer(Object data) {
					// hide the scroll
					scrollItem.setVisible(false);
					scrollItem.redraw();
				}
			});
		}
	
		listContainer.setListener(new LayoutItem.LayoutItemListener(){	
			protected void updateScroll() {
				// update the scroll bar
				if (scrollItem!=null){			
					// Passes start, end and total measured from the minimum offset, e.g. minimum
					// 0, offset 100, height 200 and maximum 600 give 100, 300 and 800.
					scrollItem.setScroll(
							listContainer.getContainer().getYScrollOffset()-listContainer.getContainer().getYMinScrollOffset(),
							listContainer.getContainer().getYScrollOffset()+listContainer.getContainer().getHeight()-listContainer.getContainer().getYMinScrollOffset(),
							listContainer.getContainer().getYMaxScrollOffset()+listContainer.getContainer().getHeight());
				}
			}
			public void onScroll() {
				super.onScroll();
				if (scrollItem!=null){
						updateScroll();
					if (scrollHideTimer!=null) {
						 	// show the scroll
							scrollItem.setVisible(true);
							scrollItem.redraw();
						// hide in few seconds
						scrollHideTimer.setTimer (SCROLL_HIDE_TIMEOUT);
					}
				}
			}
		});
	}

	// adds or removes the "show more" item of the list container
	private void enableShowMore(LayoutContainerItem container, boolean isShow) {
		// Adds show_more only when missing and removes only when present, so repeated calls with
		// the same flag change nothing; removal calls removeAllAddedItems on the container.
		boolean exists = (container.findItem("show_more") != null);		
		if (exists && !isShow) {
			container.removeAllAddedItems();
		}
		else if (!exists && isShow) {
			container.addItem("show_more", "show_more");
		}		
	}
	
	/**
	 * Each list element is built on demand by calculateItemTemplate from the store item at that
	 * index; isUpdate is not used.
	 */
	class ItemsModel extends ListModelEx {		
		public ItemsModel(LayoutListItem list) {
			super(list);

		}

		public LayoutItem.ListElement calculateElementAt(int index, boolean isUpdate) {
			return calculateItemTemplate(getAppStoreItemAt(index), index);
		}		
	}

	
	public int getId() {
		return UIDefines.VIEW_ID_STORE_ITEMS;
	}

	
	public void onActivate(Object params) {
		currentPage = (null != params) ? ((StoreApp.Params)params).pageInfo : null;
		// Albums/tracks mode is chosen when the first loaded item's id starts with "R#", or when
		// album or track arrays already exist from an earlier visit. An empty items array does
		// not select it.
		isAlbumsTracks = (currentPage.items != null && currentPage.items.length > 0 && currentPage.items[0].id.startsWith("R#")) || currentPage.itemsAlbums != null || currentPage.itemsTracks != null;		
		// itemsList is normally still null here; onLayout later binds the model to the list it
		// finds.
		itemsModel = new ItemsModel(itemsList);
		control = getUIManager().createControlLayout(ResourceBundle.getString("TXT_HOME_TITLE"), "storeItems", this);
		control.initControl();
	}
	
	
	public ControlBase getControl() {
		return control;
	}

	
	/**	 
	 * This event handler returns the data of done task to the subscribed listener
	 * 
	 * @param updateType - the type of execution
	 * @param updatedPage - the page info which has been updated
	 * 
	 */
	public void onUpdate(int updateType, StoreApp.PageInfo updatedPage) {
		
		FactoryLogger.getLogger().write(LOG_TAG, "> > onUpdate - updateType:" + updateType + "updatePage" + updatedPage);
		boolean hideWait = true;
		switch (updateType) {
		case UPDATE_BANNERS:			
			currentPage.banners = updatedPage.banners;
			refreshBanner();
			break;
			
		case UPDATE_ITEMS:
		case UPDATE_TOPTRACKS:				
			// The wait dialog stays up only for updateType 0 when the updated page does not have
			// the album tab enabled; every other update hides it at the end.
			hideWait = updatedPage.isTopAlbumEnabled || updateType != 0;

			// A non-empty batch is appended to the array it belongs to: the store items, the
			// albums, or for updateType 15 the tracks, whose tab is revealed here because tracks
			// may arrive after layout.
			if(updatedPage.items != null && updatedPage.items.length > 0){
				
				StoreEngine.AppStoreItem[] oldItems = currentPage.itemsStoreItems;
				if (isAlbumsTracks) {
					oldItems = currentPage.itemsAlbums;
					if (updateType == 15) {
						oldItems = currentPage.itemsTracks; // only tracks may appear later
						topTrack.setVisible(true);
						topTrack.setEnabled(true);
						topTrack.redraw();
					}		
				}
					
				StoreEngine.AppStoreItem[] newItems;				
				if (oldItems != null) {
					// Concatenates old then new, e.g. 10 old and 10 new items give a 20-item array
					// with the new ones at indices 10 to 19; with no old array the batch is used
					// as is.
					newItems = new StoreEngine.AppStoreItem[oldItems.length + updatedPage.items.length];
					System.arraycopy(oldItems, 0, newItems, 0, oldItems.length);
					System.arraycopy(updatedPage.items, 0, newItems, oldItems.length, updatedPage.items.length);
			    } else {
			    	newItems = updatedPage.items;
			    }				
				// The batch is cleared from the incoming page once merged, so the incoming page no
				// longer holds it.
				updatedPage.items = null;
				
				boolean updateList = true;
				// In album/track mode updateType 0 stores albums and any other type stores tracks;
				// the list is redrawn only if the stored array belongs to the tab shown.
				if (isAlbumsTracks) {
					if (updateType == 0) {
						currentPage.itemsAlbums = newItems;		
						updateList = currentPage.isTopAlbumEnabled;
					}
					else {
						currentPage.itemsTracks = newItems;
						updateList = !currentPage.isTopAlbumEnabled;						
					}
				}
				else {
					currentPage.itemsStoreItems = newItems;
				}															
			
				if (updateList) {
					itemsModel.setAppStoreItems(newItems);
					itemsList.refresh();
					// No non-zero check is needed since the merged batch is non-empty; e.g. 30
					// items keep show more while 25 remove it.
					enableShowMore(listContainer, (itemsModel.getElementCount() % MAX_ITEMS) == 0);
					listContainer.layoutItems();
				}
			}
			else if (currentPage.itemsStoreItems != null || 
				((updateType == 0 && currentPage.isTopAlbumEnabled) ||
				(updateType == 15 && !currentPage.isTopAlbumEnabled))) { // no more or first time 
				enableShowMore(listContainer, false);
				listContainer.layoutItems();
			}
			break;
		}
		
		if (hideWait)
			StoreApp.getStoreApp().hideWaitDialog();
		
	}
	
	
	/**
	 * The promotion container is cleared first and refilled only when checkBanners is non-zero and
	 * the first banner has a non-empty small image; the container is laid out again in every case.
	 */
	private void refreshBanner(){
		
		if(promoContainer != null){
			promoContainer.removeAllAddedItems();				
			if(currentPage.checkBanners() != 0 && currentPage.banners != null && currentPage.banners.length > 0) {
				String imageUrl = currentPage.banners[0].small_image;
				if(StoreApp.isNullOrEmpty(imageUrl) == false){
					// The returned string is used at once when it is non-empty and not the default
					// image; the callback shows the image passed in param, clearing the container
					// first so a template added on the immediate path is not added twice.
					String imageStr = StoreApp.getStoreApp().getItemImage(currentPage.currentNode, null, promoContainer, imageUrl,new StoreEngine.AppStoreListener() {
						public void onCallback(int result, Vector items, Object param) {
							promoContainer.removeAllAddedItems();					
							promoContainer.addItem("promotion_template", "promotion_template");
							LayoutImageItem image = (LayoutImageItem)promoContainer.findItem("promotion");
							image.setImage((String)param);
							promoContainer.setVisible(true);
							promoContainer.setEnabled(true);
							control.getContainer().layoutItems();	
						}
					});
					if(StoreApp.isNullOrEmpty(imageStr) == false && !imageStr.equals(StoreApp.getDefaultImage())) {
						promoContainer.addItem("promotion_template", "promotion_template");
						LayoutImageItem image = (LayoutImageItem)promoContainer.findItem("promotion");
						image.setImage(imageStr);
						promoContainer.setVisible(true);
						promoContainer.setEnabled(true);
						control.getContainer().layoutItems();	
					}
				}	
			}
			control.getContainer().layoutItems();
		}
	} 
}
