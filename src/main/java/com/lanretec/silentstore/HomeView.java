/*
 * Builds and drives a store home screen: onActivate creates the layout control, and onLayout wires
 * a store list, a three-slot promotion slideshow and a page indicator, picking a hub or a mall
 * variant from the application type. Data arrives through onUpdate, which replaces the banners,
 * rebuilds the store list or shows an update dialog; until banner data arrives, default images
 * fill the slots. Two SCTimer fields carry shared state: slideShowRefresh rotates the visible
 * promotion and rearms itself, and scrollUpdater, armed on list scroll, calls back into
 * scTimerOnTimer to move the page dots. onDeactivate destroys both timers and drops the layout
 * references, so onLayout must run again before any refresh method can use them. Presses on list
 * entries lead to built-in pages, to launching or installing a third-party app, or to the next
 * store page.
 */
package com.lanretec.silentstore;

import com.lanretec.framework.os.AppsManager;
import com.lanretec.framework.os.impl.FactoryAppsManager;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.ControlBase;
import com.lanretec.framework.ui.ControlLayout;
import com.lanretec.framework.ui.DialogBase;
import com.lanretec.framework.ui.layout.LayoutContainerItem;
import com.lanretec.framework.ui.layout.LayoutImageItem;
import com.lanretec.framework.ui.layout.LayoutItem;
import com.lanretec.framework.ui.layout.LayoutListItem;
import com.lanretec.framework.ui.layout.LayoutScrollItem;
import com.lanretec.framework.ui.layout.MainControl;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.SCTimer;
import com.lanretec.resource.ResourceBundle;

import java.util.Vector;

public class HomeView extends ContentBrowserViewBase {
	
    private static final String LOG_TAG = "HOME_VIEW";

	/**
	 * Delay passed to slideShowRefresh.setTimer; each rotation callback, each banner refresh and
	 * each manual tab choice rearms the timer with it.
	 */
	private static final long BANNER_REFRESH_TIMEOUT = 5000;

	private LayoutScrollItem galleryScroll;
	private LayoutContainerItem slideShowPromoContainer;
	private LayoutContainerItem hubSlideShowPromoContainer;
	private LayoutContainerItem slidingArea;
	private SCTimer slideShowRefresh;
	private ControlLayout control;
	private LayoutListItem slideshowTabsItems;
	
	/**
	 * Created in onLayout; its constructor binds it as the model of the "stores_list" item, so it
	 * must not be built before control exists.
	 */
	private ListWrapper storesList;
	/**
	 * Created in onActivate with this view as its listener, so its expirations arrive in
	 * scTimerOnTimer; list scrolling rearms it with a delay of 100.
	 */
	private SCTimer scrollUpdater;
	/**
	 * Ids of the synthetic list entries; onAction matches them to jump to fixed pages, and
	 * calculateElementAt draws them from their raw image name instead of through getItemImage.
	 */
	private static final String BTN_MY_STUFF = "$MY_STUFF"; 
	private static final String BTN_MALL = "$MALL"; 
	private static final String BTN_HUB = "$HUB"; 
	/**
	 * False while onLayout rebuilds the screen and true only after the base layout finishes;
	 * isInitialized reports it.
	 */
	boolean initialized = false;
	
	private LayoutContainerItem upperContainer;
    /**
     * The three tab highlight images, the tab background and the three promotion images are all
     * found in onLayout; promo1 to promo3 come from whichever slideshow container matches the app
     * type.
     */
    LayoutImageItem left_tab;
    LayoutImageItem middle_tab;
    LayoutImageItem right_tab;
    LayoutImageItem background_tabs;
    LayoutImageItem promo1;
    LayoutImageItem promo2;
    LayoutImageItem promo3;
    /**
     * Which of the three hub promotions is shown (0 to 2); it is advanced modulo 3 by the hub
     * timer and pushed past slots that still show their default image.
     */
    private int hubPromoIndex;
    
    @Override
    protected String getPromotedRootName() {
        // Reads the promoted root name from StoreSettings, falling back to "package" when the key
        // is absent.
        return StoreSettings.get("STORE_PROXY_PACKAGE_PAGE", "package");
    }
    
	@Override
	public int getId() {
		return UIDefines.VIEW_ID_HOME;
	}

	@Override
	public ControlBase getControl() {
		return control;
	}

	@Override
	public void onActivate(Object data) {
		scrollUpdater = new SCTimer(this);
		// The control is built and initialised before the base activation runs; getControl returns
		// null until this line and again after onDeactivate.
		this.control = getUIManager().createControlLayout(ResourceBundle.getString("TXT_HOME_TITLE"), "home",this);
		control.initControl();
		super.onActivate(data);
	}
	
	@Override 
    public void onDeactivate(){
	    super.onDeactivate();	   
	    // The timers are destroyed and nulled so that no rotation or scroll callback runs against
	    // the layout items released below; the rotation callbacks check slideShowRefresh for null
	    // before rearming.
	    this.control=null;
	    if (slideShowRefresh != null){
	        slideShowRefresh.destroy();
	        slideShowRefresh = null;
	    }
	    if (scrollUpdater != null){
	        scrollUpdater.destroy();
	        scrollUpdater = null;
	    }
	    this.slidingArea = null;
	    this.galleryScroll = null;
	    this.slideShowPromoContainer = null;
	    this.hubSlideShowPromoContainer = null;
	    this.promo3 = null;
	    this.promo2 = null;
	    this.promo1 = null;
	    this.background_tabs = null;
	    this.right_tab = null;
	    this.middle_tab = null;
	    this.left_tab = null;
	    this.upperContainer = null;
	    this.slideshowTabsItems = null;
	    
	    // Clears the app-wide flag for the client update wait dialog and runs the app's cleanup
	    // for a closed view.
	    StoreApp.getStoreApp().isClientUpdateWaitDialogShown = false;
	    StoreApp.getStoreApp().onViewClosedCleanup();
    }
    @Override
    public void onResume(){
        super.onResume();
        FactoryLogger.getLogger().write(LOG_TAG, "> > onResume");
    }
	
	@Override
	public void onLayout() {
	    
        FactoryLogger.getLogger().write(LOG_TAG, "> > onLayout");
		
		// Reset first so that isInitialized reports false while the items below are being looked
		// up again.
		initialized = false;		 		
		
		// the promotional container is placed inside a holder container - add the one for the current app type
		
		LayoutContainerItem spacer = (LayoutContainerItem)control.getContainer().findItem("slideshow_promotion_container");
        // The holder is emptied and then given the container for the current app type, added under
        // the same string as both arguments, so a repeated layout does not stack containers.
        if (spacer != null) {
            spacer.removeAllAddedItems();
            String f = isMusicHub() ? "hub_slideshow_promotion_container" : "mall_slideshow_promotion_container"; 
            spacer.addItem(f, f);
        }
		
		slidingArea = (LayoutContainerItem)control.getContainer().findItem("sliding_area");		
		upperContainer =  (LayoutContainerItem)control.getContainer().findItem("upper_container");
		left_tab = (LayoutImageItem)control.getContainer().findItem("gallery_selected_left");	
		middle_tab = (LayoutImageItem)control.getContainer().findItem("gallery_selected_middle");
		right_tab = (LayoutImageItem)control.getContainer().findItem("gallery_selected_right");
		background_tabs = (LayoutImageItem)control.getContainer().findItem("promotion");
		
		// The hub timer advances hubPromoIndex itself, while the mall timer advances the selection
		// of the tab list and lets mallRefreshPromotionsTab read it back.
		if (isMusicHub()) {
		    hubSlideShowPromoContainer = (LayoutContainerItem) control.getContainer().findItem("hub_slideshow_promotion_container");
		    if (hubSlideShowPromoContainer != null) {
		        hubSlideShowPromoContainer.setVisible(true);
		        promo1 = (LayoutImageItem)hubSlideShowPromoContainer.findItem("large_promotion1");
		        promo2 = (LayoutImageItem)hubSlideShowPromoContainer.findItem("large_promotion2");
		        promo3 = (LayoutImageItem)hubSlideShowPromoContainer.findItem("large_promotion3");		        
		    }
		    
		    slideShowRefresh = new SCTimer(new SCTimer.SCTimerListener() {
	            @Override
	            public void scTimerOnTimer(Object data) {
	                // For example, index 2 becomes (2 + 1) % 3 = 0, wrapping back to the first
	                // promotion; hubRefreshPromotionsTab may move it further if that slot still
	                // shows a default image.
	                hubPromoIndex = (hubPromoIndex + 1) % 3;
                    refreshPromotionsTab();
	                if (slideShowRefresh != null) {
	                    // The callback rearms the timer itself, so rotation goes on only while
	                    // slideShowRefresh stays non-null.
	                    slideShowRefresh.setTimer(BANNER_REFRESH_TIMEOUT);
	                }
	            }
	        });
		} else {
		    slideShowPromoContainer = (LayoutContainerItem) control.getContainer().findItem("mall_slideshow_promotion_container");
		    if (slideShowPromoContainer != null) {
		        slideShowPromoContainer.setVisible(true);
		        promo1 = (LayoutImageItem)slideShowPromoContainer.findItem("large_promotion1");
		        promo2 = (LayoutImageItem)slideShowPromoContainer.findItem("large_promotion2");
		        promo3 = (LayoutImageItem)slideShowPromoContainer.findItem("large_promotion3");				
		    }
		    
		    slideShowRefresh = new SCTimer(new SCTimer.SCTimerListener() {
	            @Override
	            public void scTimerOnTimer(Object data) {  
	                // Without a tab list nothing rotates, but the timer is still rearmed below.
	                if (slideshowTabsItems != null){
	                    // For example, selection 1 becomes 2 and selection 2 becomes 0; if the
	                    // list reports -1, (−1 + 1) % 3 selects 0.
	                    int index = (slideshowTabsItems.getSelectedIndex() + 1) % 3;
	                    slideshowTabsItems.setSelectedIndex(index);
	                    refreshPromotionsTab();
	                }
	                if (slideShowRefresh != null){
	                    slideShowRefresh.setTimer(BANNER_REFRESH_TIMEOUT);
	                }
	            }
	        });

		}
		
		galleryScroll = (LayoutScrollItem)control.getContainer().findItem("gallery_scroll");
		
		// Resets the game-base flag each time the home screen is laid out; it is set again only by
		// a press on a store entry in onAction.
		StoreApp.getStoreApp().SetGameBase(false);
		StoreApp.getStoreApp().setHeaderLogo(control, null );

	    slideshowTabsItems = (LayoutListItem)control.getContainer().findItem("tab_promotions_list"); 
	    
	    if (slideshowTabsItems != null){ 
	        // The model starts with three blank labels that mallRefreshBanners fills from the
	        // banners' hp_banner_text.
	        slideshowTabsItems.setModel(new TabTextModel());	        
	    }
		
	    
		// The listener only rearms scrollUpdater, so page-dot updates happen in scTimerOnTimer
		// after the short delay rather than on every scroll event.
		this.storesList = new ListWrapper(new LayoutItem.LayoutItemListener() {
			
			@Override
			public void onScroll() {
				if (scrollUpdater != null){
					scrollUpdater.setTimer(100);	
				}
			}
		});
		
		// When checkItems() returns 2, the page's existing items and banners are shown at once;
		// any other result asks the app to fill the page and shows default banner images until
		// onUpdate delivers data.
		if (currentPage.checkItems() == 2){
			StoreApp.getStoreApp().hideWaitDialog();
			
			storesList.setItems(currentPage.items);
			storesList.listItem.refresh();
									
			refreshBanners();
		} else {
			StoreApp.getStoreApp().fillPage(getId(),currentPage);
			refreshDefaultBanners();
		}
		
		// The base layout runs only after every field above is set, and initialized flips to true
		// only after it returns.
		super.onLayout();	
		
		initialized = true;
	}
	
	@Override
	protected boolean resetPage(){
	    boolean res = false;
	    if (!currentPage.isPageValid()){
	        res = true;
            StoreApp.getStoreApp().clearConfigValues();
	        currentPage.items = null; 
	        currentPage.banners = null;
	        currentPage.newRels = null;
	        currentPage.populars = null;
	        currentPage.updateSession();
	    } 
	    return res;
	}
	
	@Override
	protected MainControl.ItemContainer getSliderParent() {
		// Relies on onLayout having set slidingArea.
		return slidingArea.getContainer();
	}
	
	@Override
	protected boolean isInitialized() {
		return initialized;
	}
	
	@Override
	public boolean onAction(String id,int actionCode) {
		// Search and home buttons are tried first; after that, actionCode 2 handles the three
		// banner presses, 3 handles the tab list, 4 handles the store list, and anything not
		// returned from inside goes to the base class.
		boolean processed = true;
		
		if ( ((StoreApp)StoreApp.getApp()).handleSearchAndHomeButtons(id, actionCode, currentPage)) {
			processed = true;
		} else {
			if (actionCode == 2){
				StoreEngine.AppStoreItem curItem;
				// promotion1 to promotion3 map to banners[0] to banners[2]; banners with type -1
				// are not handled here and fall through to the base class.
				if (id.equals("promotion1") && currentPage.banners != null){
				    if (currentPage.banners.length > 0){
	    				curItem = currentPage.banners[0];
	    				if (curItem.type != -1){
	    					StoreApp.getStoreApp().handleBannerPress(curItem, currentPage);
	    					return true;
	    				}
				    }
					
				} else if (id.equals("promotion2") && currentPage.banners != null){
				    if (currentPage.banners.length > 0){
				        curItem = currentPage.banners[1];
	                    if (curItem.type != -1){
		    				StoreApp.getStoreApp().handleBannerPress(curItem, currentPage);
		    				return true;
	                    }
				    }
				} else if (id.equals("promotion3") && currentPage.banners != null){
				    if (currentPage.banners.length > 0){
				        curItem = currentPage.banners[2];
	                    if (curItem.type != -1){
		    				StoreApp.getStoreApp().handleBannerPress(curItem, currentPage);
		    				return true;
	                    }
				    }
				}
			}else if (actionCode == 3){
				if (id.equals("tab_promotions_list")){
	                if (slideShowRefresh != null){
	                    // Rearming before the refresh gives a tab the user picked a full period on
	                    // screen before the automatic rotation moves on.
	                    slideShowRefresh.setTimer(BANNER_REFRESH_TIMEOUT);
	                }
				    refreshPromotionsTab();
				    return true;
				}
			} else if (actionCode == 4 ){
				if (id.equals("stores_list")){
					if (storesList.listItem != null){
						int selectedIndx = storesList.listItem.getSelectedIndex();
						// The selected index is checked against currentPage.items before use, so
						// an empty or stale selection does nothing; the method still returns true
						// below without calling the base class.
						if ((this.currentPage != null) && (currentPage.items != null) && (selectedIndx >= 0) && (selectedIndx < currentPage.items.length) && (currentPage.items[selectedIndx] != null)){
						    // Type 8192 marks the third-party entries that fillStoresHub builds
						    // from the config.
						    if (currentPage.items[selectedIndx].type == 8192){
						        handleThirdParty(currentPage.items[selectedIndx]);
						        return true;
						    } else if (currentPage.items[selectedIndx].id.equals(BTN_MY_STUFF)){
						        StoreApp.getStoreApp().jumpNextPage (11);
						    } else if (currentPage.items[selectedIndx].id.equals(BTN_MALL)){
						        StoreApp.getStoreApp().jumpNextPage (22);
						    } else if (currentPage.items[selectedIndx].id.equals(BTN_HUB)){
						        StoreApp.getStoreApp().jumpNextPage (24);
						    } else {
						    	StoreApp.getStoreApp().processNextPage(currentPage, currentPage.items[selectedIndx], true);
						    	
						    	// The game-base flag is set true only for the entry with id
						    	// "gamebase_us" and false for every other store opened here.
						    	boolean isGameBase = currentPage.items[selectedIndx].id.equals("gamebase_us");
						    	StoreApp.getStoreApp().SetGameBase(isGameBase);
						    }
						}
						return true;
					}								
				}
			}
			processed = super.onAction(id, actionCode);
		}
		
		return processed;
	}
	
	/**
	 * Chooses the hub or mall variant by the live app type each time it is called.
	 */
	private void refreshPromotionsTab() {
	    if (isMusicHub()) {
	        hubRefreshPromotionsTab();
	    } else {
	        mallRefreshPromotionsTab();	        
	    }
	}
	
	/**
	 * Shows only the promotion at hubPromoIndex; it expects promo1 to promo3 to be non-null
	 * whenever the hub container is.
	 */
	private void hubRefreshPromotionsTab() {
	    if (hubSlideShowPromoContainer != null) {
	        switch (hubPromoIndex){
	            case 0: {
	                promo2.setVisible(false);
	                promo3.setVisible(false);
	                promo1.setVisible(true);
	                break;
	            }
	            case 1: {
	                // A slot still showing its default image is skipped by advancing and
	                // recursing: index 1 with promo2 on its default goes to 2, and if promo3 is
	                // also on its default it goes to 0, which case 0 never skips, so the recursion
	                // stops after at most two steps.
	                if (promo2.getImage().equals((StoreApp.getStoreApp().getDefaultImage(promo2.getId())))){
	                    hubPromoIndex = (hubPromoIndex + 1) % 3;
	                    hubRefreshPromotionsTab();
	                    return;
	                } 
	                promo1.setVisible(false);
	                promo3.setVisible(false);
	                promo2.setVisible(true);
	                break;
	            }
	            case 2: {
	                if (promo3.getImage().equals((StoreApp.getStoreApp().getDefaultImage(promo3.getId())))){
	                    hubPromoIndex = (hubPromoIndex + 1) % 3;
	                    hubRefreshPromotionsTab();
	                    return;
	                } 
	                promo1.setVisible(false);
	                promo2.setVisible(false);
	                promo3.setVisible(true);
	                break;
	            }
	        }
	        // Relaid out after the visibility changes; the recursive paths return before this
	        // line, leaving the relayout to the deepest call.
	        hubSlideShowPromoContainer.layoutItems();
	    }
	}
	
	private void mallRefreshPromotionsTab() {
	    if (slideShowPromoContainer != null) {

	        // All seven images must exist before any visibility changes; if one is missing only
	        // the relayout below runs.
	        if (left_tab != null && middle_tab != null && right_tab != null && background_tabs != null &&
	                promo1 != null && promo2 != null && promo3 != null) {

	            // Reads slideshowTabsItems without a null check, so a non-null mall container
	            // implies the tab list was found; selection 0 to 2 shows the matching tab
	            // highlight and promotion and hides the other two of each.
	            switch (slideshowTabsItems.getSelectedIndex()){
	                case 0: {
	                    middle_tab.setVisible(false);
	                    right_tab.setVisible(false);
	                    background_tabs.redraw();

	                    left_tab.setVisible(true);

	                    promo2.setVisible(false);
	                    promo3.setVisible(false);
	                    promo1.setVisible(true);
	                    break;
	                }
	                case 1: {
	                    right_tab.setVisible(false);
	                    left_tab.setVisible(false);
	                    background_tabs.redraw();

	                    middle_tab.setVisible(true);

	                    promo1.setVisible(false);
	                    promo3.setVisible(false);
	                    promo2.setVisible(true);
	                    break;
	                }
	                case 2: {
	                    left_tab.setVisible(false);
	                    middle_tab.setVisible(false);
	                    background_tabs.redraw();

	                    right_tab.setVisible(true);

	                    promo1.setVisible(false);
	                    promo2.setVisible(false);
	                    promo3.setVisible(true);
	                    break;
	                }
	            }
	        }
	        slideShowPromoContainer.layoutItems();
	    }
	}
	
	/**
	 * Holds exactly three tab labels, one per banner slot.
	 */
	private class TabTextModel implements LayoutItem.ListModel {

		LayoutItem.ListElement[] elements = new LayoutItem.ListElement[] {
				new LayoutItem.ListElement(null, new String[] { ""  }),
				new LayoutItem.ListElement(null, new String[] { ""  }), 
				new LayoutItem.ListElement(null, new String[] { ""  }) 
				};

		@Override
		public int getElementCount() {
			return elements.length;
		}

		@Override
		public LayoutItem.ListElement getElementAt(int indx) {
			return elements[indx];
		}
		
		/**
		 * An index at or past the end or a null text is ignored, so a banner without text keeps
		 * the label already in that slot, blank at first.
		 */
		public void setElementAt(int indx, String texts){
			
			if (elements != null){
				if ((elements.length > indx) && (texts != null)){
					elements[indx] = new LayoutItem.ListElement(null, new String[] { texts  });
				}
			}
		}
		
	}

	@Override
	public void scTimerOnTimer(Object o) {
		updateScroll();
			
		super.scTimerOnTimer(o);
	}

	/**
	 * With the list on page 1 of 4, for example, the indicator shows and gets setScroll(1, 2, 4);
	 * with one page or none it is hidden.
	 */
	private void updateScroll() {
		if (galleryScroll != null && storesList.listItem != null) {
			int curr = storesList.listItem.getPage(); 
			int nbDots = storesList.listItem.getMaxPages();
			if (nbDots > 1) {
			    this.galleryScroll.setVisible(true);
    			this.galleryScroll.setScroll(curr, curr + 1, storesList.listItem.getMaxPages());
    			// The upper container is relaid out only when the indicator is visible.
    			this.upperContainer.layoutItems();
			} else {
			    this.galleryScroll.setVisible(false);
			}
		}
	}

	@Override
	protected int getSliderMaxHeight() {
		// The slider's upper bound is the absolute Y of the sliding area; getSliderMinHeight below
		// uses the absolute Y of "space_holder".
		return slidingArea.getAbsoluteY();
	}

	@Override
	protected int getSliderMinHeight() {
		LayoutContainerItem spaceHolder = (LayoutContainerItem)control.getContainer().findItem("space_holder");
		return spaceHolder.getAbsoluteY();
	}
	
	@Override
	protected void onSliderMoving(boolean on)  {
	    // Focus and enabled state of the upper container follow the slider; only when not in
	    // portrait does the active promotion container follow as well.
	    if (slidingArea != null) {
    		upperContainer.setFocused(on);
    		upperContainer.setEnabled(on);
    		if (!isPortrait()){
                if (isMusicHub() && hubSlideShowPromoContainer != null) {
                    hubSlideShowPromoContainer.setFocused(on);
                    hubSlideShowPromoContainer.setEnabled(on);
                } else if (slideShowPromoContainer != null) {
                    slideShowPromoContainer.setFocused(on);
                    slideShowPromoContainer.setEnabled(on);
                }
    		}
	    }
	}
	
	@Override
	public void onUpdate(int updateCode, StoreApp.PageInfo updatedPage) {
	    
        FactoryLogger.getLogger().write(LOG_TAG, "> > onUpdate - updateType:" + updateCode + "updatePage" + updatedPage);
	    
		StoreApp.getStoreApp().hideWaitDialog();
		boolean handle = false;
		switch (updateCode){ 
			case UPDATE_BANNERS: 
				try{ 
        			// The banners are replaced before refreshBanners, which may pad them to three
        			// entries in place on currentPage.
        			currentPage.banners = updatedPage.banners;
        			refreshBanners();
        			if (slideShowRefresh != null){
        				// Rearmed so the first automatic rotation comes a full period after the
        				// new banners appear.
        				slideShowRefresh.setTimer(BANNER_REFRESH_TIMEOUT);
        			}
        			
        			handle = true;
				} catch(Exception e){
					FactoryLogger.getLogger().write (2, LOG_TAG, e);
				}
    			break;
			case UPDATE_ITEMS:
				try{
					fillStores(updatedPage);
					handle = true;
				} catch(Exception e){
					FactoryLogger.getLogger().write (2, LOG_TAG, e);
				}
				break;
			case UPDATE_ODP_UPDATE:
				try{
					// Only the update version is copied from the incoming page before
					// showUpdateDialog runs.
					currentPage.updateVersion = updatedPage.updateVersion;					
					showUpdateDialog();
					
					handle = true;
				} catch(Exception e){
					FactoryLogger.getLogger().write (2, LOG_TAG, e);
				}
				break;
		}
		
		if (!handle){
			super.onUpdate(updateCode, updatedPage);
		}
		
		StoreApp.getStoreApp().hideWaitDialog();
	}

	/**
	 * Keeps, in their original order, the items whose id getStoreById resolves; for example, ids
	 * a, b, c with only a and c known give a, c. It returns null rather than an empty array when
	 * the input is null or empty or nothing matches.
	 */
	private StoreEngine.AppStoreItem[] intersectionWithConfigFile(StoreEngine.AppStoreItem[] arr){
		StoreEngine.AppStoreItem[] res = null;
		if ((arr != null) && (arr.length > 0)){
			Vector v = new Vector();
			
			for (int i = 0; i < arr.length; i++){
				if (StoreApp.getStoreApp().getStoreById(arr[i].id) != null){
					v.addElement(arr[i]);
				}
			}
			
			if (v.size() > 0){
				res = new StoreEngine.AppStoreItem[v.size()];				
				for (int i = 0; i < v.size(); i++){
					res[i] = (StoreEngine.AppStoreItem)v.elementAt(i);
				}
			}
		}
		
		return res;
	}

	/**
	 * Sets every promotion slot of the current variant back to the default image for its item id;
	 * the hub variant has only large images, the mall variant large and small ones.
	 */
	private void refreshDefaultBanners(){
	    if (isMusicHub()) {
	        hubRefreshDefaultBanners();
	    } else {
	        mallRefreshDefaultBanners();
	    }
	}
	
    private void hubRefreshDefaultBanners() {
        if (hubSlideShowPromoContainer != null) {
            // first banner
            LayoutImageItem image = (LayoutImageItem)hubSlideShowPromoContainer.findItem("large_promotion1");
            if (image != null) {
                image.setImage(StoreApp.getStoreApp().getDefaultImage(image.getId()));
            }

            image = (LayoutImageItem)hubSlideShowPromoContainer.findItem("large_promotion2");
            if (image != null) {
                image.setImage(StoreApp.getStoreApp().getDefaultImage(image.getId()));
            }

            image = (LayoutImageItem)hubSlideShowPromoContainer.findItem("large_promotion3");
            if (image != null) {
                image.setImage(StoreApp.getStoreApp().getDefaultImage(image.getId()));
            }

            hubSlideShowPromoContainer.layoutItems();
            // Relaid out and enabled once all slots hold images.
            hubSlideShowPromoContainer.setEnabled(true);          
        }        
    }

    private void mallRefreshDefaultBanners() {
        if (slideShowPromoContainer != null) {
            // first banner
            LayoutImageItem image = (LayoutImageItem)slideShowPromoContainer.findItem("large_promotion1");
            if (image != null) {
                image.setImage(StoreApp.getStoreApp().getDefaultImage(image.getId()));
            }

            image = (LayoutImageItem)slideShowPromoContainer.findItem("small_promotion1");
            if (image != null) {
                image.setImage(StoreApp.getStoreApp().getDefaultImage(image.getId()));
            }

            image = (LayoutImageItem)slideShowPromoContainer.findItem("large_promotion2");
            if (image != null) {
                image.setImage(StoreApp.getStoreApp().getDefaultImage(image.getId()));
            }

            image = (LayoutImageItem)slideShowPromoContainer.findItem("small_promotion2");
            if (image != null) {
                image.setImage(StoreApp.getStoreApp().getDefaultImage(image.getId()));
            }

            image = (LayoutImageItem)slideShowPromoContainer.findItem("large_promotion3");
            if (image != null) {
                image.setImage(StoreApp.getStoreApp().getDefaultImage(image.getId()));
            }

            image = (LayoutImageItem)slideShowPromoContainer.findItem("small_promotion3");
            if (image != null) {
                image.setImage(StoreApp.getStoreApp().getDefaultImage(image.getId()));
            }

            slideShowPromoContainer.layoutItems();
            slideShowPromoContainer.setEnabled(true);          
        }
    }
	
	/**
	 * One or two banners are padded to three; for example, one banner becomes banner, empty,
	 * empty, with both padding slots sharing one emptyItem. Arrays of three or more are left as
	 * they are, and the variant refreshes read only indexes 0 to 2.
	 */
	private void refreshBanners() {
	    // pad the banners to three entries
	    
		if ((currentPage.banners != null) && (currentPage.banners.length > 0) && (currentPage.banners.length < 3)){
			StoreEngine.AppStoreItem[] newBanners = new StoreEngine.AppStoreItem[3];
			StoreEngine.AppStoreItem emptyItem = new StoreEngine.AppStoreItem();
			emptyItem.image = "";
			
			if (currentPage.banners.length == 1){
				// A zero-length array is not padded. The length check below is what keeps defaults
				// in that case.
				newBanners[0] = currentPage.banners[0];
				newBanners[1] = emptyItem;
				newBanners[2] = emptyItem;
			} else if (currentPage.banners.length == 2){
				newBanners[0] = currentPage.banners[0];
				newBanners[1] = currentPage.banners[1];
				newBanners[2] = emptyItem;				
			}
			
			
			currentPage.banners = newBanners;
		}
			
		// A null array, or an empty one that the padding skipped, returns here without touching
		// the slots.
		if ((currentPage.banners == null) || (currentPage.banners.length < 3)){			
			// keep default images!
			return;
		}
		
	    if (isMusicHub()) {
	        hubRefreshBanners();
	    } else {
    	    mallRefreshBanners();
	    }
	}
	
	/**
	 * Does nothing for a null or empty image per StoreApp.isNullOrEmpty, or for a missing control,
	 * so that slot keeps whatever image it had.
	 */
	private void setBannerImage(String image, LayoutImageItem ctrl) {
	    if (!StoreApp.isNullOrEmpty(image) && ctrl != null) {
	        ctrl.setImage(StoreApp.getStoreApp().getItemImage(currentPage.currentNode, ctrl, slideShowPromoContainer, image));
	    }
	}
	
	/**
	 * Hub slots take banner_image_extra; a null banner entry leaves its slot as it was.
	 */
	private void hubRefreshBanners() {
        if (hubSlideShowPromoContainer != null && currentPage != null) {
            LayoutImageItem image = null;
           
            for (int i = 0; i < 3; i++) {
                image = (LayoutImageItem)hubSlideShowPromoContainer.findItem("large_promotion" + (i + 1));
                if (currentPage.banners[i] != null) {
                    setBannerImage(currentPage.banners[i].banner_image_extra, image);                    
                }                
            }
            
            hubSlideShowPromoContainer.layoutItems();
            hubSlideShowPromoContainer.setEnabled(true);
            
            if (slideShowRefresh != null) {
                // Rearmed so the rotation restarts a full period after the images change.
                slideShowRefresh.setTimer(BANNER_REFRESH_TIMEOUT);
            }	    
        }
	}
	
    /**
     * Each non-null banner fills its large image, its small image and its tab label, all at the
     * same index.
     */
    private void mallRefreshBanners() {
        if (slideShowPromoContainer != null && currentPage != null) {
            TabTextModel tabTexts = null;
            
            if (this.slideshowTabsItems != null) {
                tabTexts = (TabTextModel)this.slideshowTabsItems.getModel();
            }
            
            LayoutImageItem image = null;
            for (int i = 0; i < 3; i++) {
                image = (LayoutImageItem)slideShowPromoContainer.findItem("large_promotion" + (i + 1));
                if (currentPage.banners[i] != null) {
                    setBannerImage(currentPage.banners[i].image, image);

                    image = (LayoutImageItem)slideShowPromoContainer.findItem("small_promotion" + (i + 1));
                    setBannerImage(currentPage.banners[i].small_image, image);
                    if (tabTexts != null){
                        tabTexts.setElementAt(i, currentPage.banners[i].hp_banner_text);
                    }
                }                
            }
            
            slideShowPromoContainer.layoutItems();
            slideShowPromoContainer.setEnabled(true);
            
            if (slideshowTabsItems != null){
                // Refreshed after the labels change so the tab list shows the new texts.
                slideshowTabsItems.refresh();
            }
            
            if (slideShowRefresh != null) {
                slideShowRefresh.setTimer(BANNER_REFRESH_TIMEOUT);
            }		    
        }
    }
    
    private boolean isMusicHub() {
        // Read from the app on every call rather than cached, so every branch in this view follows
        // the current app type.
        return (StoreApp.getStoreApp().getAppType() == 2);
    }
    
    private void fillStores(StoreApp.PageInfo updatedPage) {
        if (isMusicHub()) {
            fillStoresHub(updatedPage);
        } else {
            fillStoresMall(updatedPage);
        }
    }
    
    /**
     * Builds the list in three parts: store items that getStoreById resolves, then one type 8192
     * entry per configured third party, then My Stuff. For example, two known stores and one third
     * party give size 3, an array of 4 and My Stuff at index 3. Even with no stores the list still
     * gets My Stuff.
     */
    private void fillStoresHub(StoreApp.PageInfo updatedPage) {
        StoreApp app = StoreApp.getStoreApp();
        
        Vector stores = new Vector();
        
        // fill default stores
        for (int i = 0; updatedPage.items != null && i < updatedPage.items.length; i++) {
            if (app.getStoreById(updatedPage.items[i].id) != null) {
                stores.addElement(updatedPage.items[i]);
            }
        }
        
        ProxyHelper.PROXYConfig config = app.getConfigValues();
        if (config != null && config.musicThirdParties != null) {
            for (int i = 0; i < config.musicThirdParties.length; i++) {
                StoreEngine.AppStoreItem tp = new StoreEngine.AppStoreItem();
                tp.type = 8192;
                // The third party's name serves as both id and name, and userData carries its
                // config entry for handleThirdParty.
                tp.id = tp.name = config.musicThirdParties[i].name;
                tp.image = config.musicThirdParties[i].imageUrl;
                tp.userData = config.musicThirdParties[i];
                
                stores.addElement(tp);                       
            }
        }
        

        int size = stores.size();
        currentPage.items = new StoreEngine.AppStoreItem[size + 1]; // + 1 for MY_STUFF
        stores.copyInto(currentPage.items);

        // add My Stuff item
        StoreEngine.AppStoreItem myStuffItem = new StoreEngine.AppStoreItem();                
        myStuffItem.image = "temp_store6";
        myStuffItem.name = ResourceBundle.getString("TXT_MY_STUFF");
        myStuffItem.id = BTN_MY_STUFF;
        currentPage.items[size] = myStuffItem;
        
        storesList.setItems(currentPage.items);
    }
    
    /**
     * A null or empty update, or one where no item matches the config, leaves currentPage.items
     * empty or null without updating the list. Otherwise, three matching stores, for example, give
     * an array of 5 with My Stuff at index 3 and the hub entry at index 4.
     */
    private void fillStoresMall(StoreApp.PageInfo updatedPage) {
        currentPage.items = updatedPage.items;
        if (updatedPage.items != null && updatedPage.items.length > 0) {
            currentPage.items = intersectionWithConfigFile(currentPage.items);
            
            if ((currentPage.items != null) && (currentPage.items.length >= 1))
            {
                int size = currentPage.items.length; 
                StoreEngine.AppStoreItem[] tempArr = new StoreEngine.AppStoreItem[size + 2]; // + 2 for MY_STUFF and MUSIC HUB
                int index;
            
                for (index = 0; index < size; index++)
                {
                    tempArr[index] = currentPage.items[index];
                }
            
                // add My Stuff item
                StoreEngine.AppStoreItem myStuffItem = new StoreEngine.AppStoreItem();                
                myStuffItem.image = "temp_store6";
                myStuffItem.name = ResourceBundle.getString("TXT_MY_STUFF");
                myStuffItem.id = BTN_MY_STUFF;
                tempArr[index] = myStuffItem;
            
                // add Music Hub item
                StoreEngine.AppStoreItem hubItem = new StoreEngine.AppStoreItem();
                hubItem.image = "icon_musichub";
                hubItem.name = ResourceBundle.getString("TXT_ICON_TMOBILE_HUB");
                hubItem.id = BTN_HUB;
                tempArr[index + 1] = hubItem;
            
                currentPage.items = tempArr;
    
                storesList.setItems(currentPage.items);
            }
        }
    }
    
    /**
     * Acts only on entries of type 8192 that carry their config in userData.
     */
    private void handleThirdParty(StoreEngine.AppStoreItem item) {
        if ((item.type == 8192) && (item.userData != null)) {
            StoreApp app = StoreApp.getStoreApp();
            AppsManager.AppDescriptor descrFree = null;
            AppsManager.AppDescriptor descrPaid = null;
            int free = -1;
            int paid = -1;
            AppsManager am;
            AppsManager.AppDescriptor descr;
            final ProxyHelper.PROXYConfigThirdParty ctp = (ProxyHelper.PROXYConfigThirdParty)item.userData;
            // The last version entry marked "paid" and the last other entry are kept, along with
            // the installed-app descriptor, null or not, that getAppDetails returns for each.
            for (int j = 0; ctp.versions != null && j < ctp.versions.length; j++) {
                am = FactoryAppsManager.getAppsManager();
                descr = am.getAppDetails(ctp.versions[j].apkName);
                if (ctp.versions[j].apkType != null && ctp.versions[j].apkType.equals("paid")) {
                    descrPaid = descr;
                    paid = j;
                } else {
                    descrFree = descr;
                    free = j;
                }             
            }
            
            AppsManager.AppDescriptor descrToUse = null;
            int entryToUse = -1;
            
            // The paid entry is used only when its package is installed; otherwise the free entry
            // is used, and with no free entry entryToUse stays -1 and only an error is logged.
            if (descrPaid != null) {
                descrToUse = descrPaid;
                entryToUse = paid;
            } else {
                descrToUse = descrFree;
                entryToUse = free;                    
            }                    
            
            if (entryToUse < 0) {
                FactoryLogger.getLogger().write (2, LOG_TAG, "bad config file - no third party found");                        
            } else {
                final String packageName = ctp.versions[entryToUse].apkName;
                final String externalUrl = ctp.versions[entryToUse].externalURL;
                
                int versionCode = 0;
                
                try {
                    // If latestVersionId does not parse, versionCode stays 0 and the comparison
                    // below uses 0.
                    versionCode = Integer.parseInt(ctp.versions[entryToUse].latestVersionId);
                } catch (Exception e) {
                    FactoryLogger.getLogger().write (3, LOG_TAG, e);
                }
                
                // A null descriptor means the chosen package is not installed, so an incentive is
                // shown instead of an update check.
                if (descrToUse == null) {
                    // show incentive
                    if (ctp.incentiveUrl != null) {
                        app.showWaitDialog();
                        StoreEngine.getInstance().fetchText(ctp.incentiveUrl, new StoreEngine.AppStoreListener() {
                               
                               @Override
                               public void onCallback(int commandId, Vector responseItems, Object userData) {
                                   String txt = null;
                                   
                                   // A negative commandId or an empty response leaves txt null,
                                   // and showIncentive then falls back to the default incentive
                                   // text.
                                   if (commandId >= 0 && responseItems.size() > 0) {
                                       txt = (String)responseItems.elementAt(0);
                                   }
             
                                   showIncentive(ctp.incentiveTitle, txt, packageName, externalUrl);
                               }
                           });
                    } else {
                        showIncentive(ctp.incentiveTitle, null, packageName, externalUrl);                    
                    }
                } else {
                    // An installed version older than latestVersionId leads to a dialog where
                    // command 0 downloads and installs and any other command runs the installed
                    // app; otherwise the app is started directly.
                    if (descrToUse.versionCode < versionCode) {
                        StoreApp.getStoreApp().showQueryDialog(ResourceBundle.getString("TXT_MH_UPDATE_TITLE"),
                                CommonUtils.format(ResourceBundle.getString("TXT_MH_UPDATE_CONTENT_TEXT"),new String[]{ctp.name}),
                                ResourceBundle.getString("TXT_MH_UPDATE_COMMAND_BUTTON"), ResourceBundle.getString("TXT_MH_UPDATE_IGNORE_COMMAND_BUTTON"),
                                new DialogBase.DialogListener() {
                         
                                    @Override
                                    public boolean onResult(int commandId, Object userData) {
                                              
                                        if (commandId == 0) {
                                            StoreApp.getStoreApp().downloadAndInstall(packageName, externalUrl);
                                        } else {
                                            UtilsOS.runApplication(packageName, null, true);
                                        }
                                              
                                        return true;
                                    }
                        
                                }, null);
                    } else {
                        UtilsOS.runApplication(packageName, null, true);
                    }
                }                            
            }
        }        
    }
    
    /**
     * Hides the wait dialog that the fetch path opened, then offers a download; command 0 starts
     * downloadAndInstall and any other result only closes the dialog.
     */
    private void showIncentive(final String title, final String text, final String packageName, final String externalUrl) {
        StoreApp app = StoreApp.getStoreApp();
        app.hideWaitDialog();
        
        app.showMessageDialog(title, 
                text == null ? ResourceBundle.getString("TXT_TEXT_DEFAULT_INCENTIVE") : text,
             ResourceBundle.getString("TXT_DOWNLOAD"), ResourceBundle.getString("TXT_CBACANCEL"), new DialogBase.DialogListener() {
         
            @Override
            public boolean onResult(int commandId, Object userData) {
          
                if (commandId == 0) {
                    StoreApp.getStoreApp().downloadAndInstall(packageName, externalUrl);
                }
              
                return true;
            }
        
        }, null);
    }
    
    /**
     * Adapts store items to the "stores_list" item; the constructor reads control, so it is only
     * valid between onActivate and onDeactivate.
     */
    private class ListWrapper extends ListModelEx {
		public ListWrapper(LayoutItem.LayoutItemListener listener) {
			super((LayoutListItem)control.getContainer().findItem("stores_list"));
			listItem.setModel(this);
			if (listener != null){
				listItem.setListener(listener);
			}
		}
		
		@Override
		public LayoutItem.ListElement calculateElementAt(int index, boolean calc) {
			// An index with no item gives a null element.
			StoreEngine.AppStoreItem curApp = getAppStoreItemAt(index);
			if (curApp == null) return null;
			
			// The synthetic entries use their image name as given with a null second image slot,
			// while store entries resolve their image through getItemImage with the list and
			// index.
			if ( curApp.id.equals(BTN_MY_STUFF) ||
                 curApp.id.equals(BTN_MALL) ||
                 curApp.id.equals(BTN_HUB)) {
			    LayoutItem.ListElement retVal = new LayoutItem.ListElement(new String[] { curApp.image, null }, 
	                    						new String[] { curApp.name } 
	                );
			    return retVal;
			} else {
			    LayoutItem.ListElement retVal = new LayoutItem.ListElement(new String[] { StoreApp.getStoreApp().getItemImage(listItem, this, index, curApp.image) }, 
			    		new String[] { curApp.name } 
                			);
			    return retVal;
			}
        }
		
		/**
		 * Stores the array and refreshes the list so the new entries are drawn.
		 */
		public void setItems(StoreEngine.AppStoreItem[] newItems){
			super.setAppStoreItems(newItems);
			listItem.refresh();
		}
		
	}

}
