package com.lanretec.silentstore;
import com.lanretec.framework.os.Phonebook;
import com.lanretec.framework.os.Telephony;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.FactoryPhonebook;
import com.lanretec.framework.ui.AppBase;
import com.lanretec.framework.ui.ControlBase;
import com.lanretec.framework.ui.ControlLayout;
import com.lanretec.framework.ui.DialogBase;
import com.lanretec.framework.ui.MediaManager;
import com.lanretec.framework.ui.MenuItemWrapper;
import com.lanretec.framework.ui.ViewBase;
import com.lanretec.framework.ui.layout.LayoutButtonItem;
import com.lanretec.framework.ui.layout.LayoutContainerItem;
import com.lanretec.framework.ui.layout.LayoutImageItem;
import com.lanretec.framework.ui.layout.LayoutItem;
import com.lanretec.framework.ui.layout.LayoutListItem;
import com.lanretec.framework.ui.layout.MainControl;
import com.lanretec.framework.utils.Base64Encoder;
import com.lanretec.resource.ResourceBundle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * Application shell for the store UI. It keeps the session cookie and the login flag that every
 * PageInfo compares against to decide whether its cached content is still valid.
 */
public class StoreApp extends AppBase implements IPCWrapper.IPCWrapperUIListener, Telephony.NetworkListener, MediaManager.MediaManagerListener {
	public static class Params {
		PageInfo pageInfo;
		boolean reentry;
		public Params(PageInfo page) {
			pageInfo = page;
			this.reentry = false;
		}
	}
	
	public class ThankYouPageData {
		String msgId;
		float price;
		DialogBase.DialogListener listener;
		
		public ThankYouPageData(String msgId, float price, DialogBase.DialogListener listener) {
			super();
			this.msgId = msgId;
			this.price = price;
			this.listener = listener;
		}
	}
	
	
	public static class PageInfo {
		public final static int None = 0;
		public final static int Empty = 1;
		public final static int Avialable = 2;
		int viewType;
		int size;
		StoreEngine.AppStoreItem[] items;
		Vector itemsVector;
		StoreEngine.AppStoreItem[] itemsStoreItems;
		StoreEngine.AppStoreItem[] itemsTracks;
		StoreEngine.AppStoreItem[] itemsAlbums;
		Object userData;
		StoreEngine.AppStoreItem[] populars;
		StoreEngine.AppStoreItem[] newRels;
		StoreEngine.AppStoreItem[] specials;
		StoreEngine.AppStoreItem[] banners;
		StoreEngine.AppStoreItem[] recommended;
		String newReleasesCatalogId;
		String mostPopularCatalogId;
		String specialOffersCatalogId;
		String bannerCategoryId;
		String searchKeyword;
		String searchResultString;
		String mediaTypesForSearch;
		GroupedSearchResult groupedResults[];
		int fetchedPageNo = 0;
		int itemsToFetch = 0;
		public boolean isLoggedIn;
		String artist;
		String title;
		int lastUpdateType = -1;
		String bubbleText;
		int clientUpdatesNb = 0;
		int confirmButtonNb = -1;
		int currentClickedItem = -1;
		int currentScreenshot = -1;
		String breadcrumbs;
		String entityTypes;
		String eula;
		long eulaTime;
		StoreEngine.AppStoreItemDetails itemDetail;
		StoreEngine.AppStoreItemDetails[] itemDetails;
		StoreEngine.AppStoreItem currentNode;
		StoreEngine.AppStoreItemDetails currentNodeDetails;
		boolean isTopAlbumEnabled = true;
		boolean isDescriptionShown = false;
		boolean isMore;
		StoreEngine.AppStoreItem[] giftSentItems;
		StoreEngine.AppStoreItem[] giftReceivedItems;
		int currentTopAlbumPage = 0;
		int currentTopTrackPage = 0;
		int topTrackOffset = 0;
		int topAlbumOffset = 0;
		String UPC;
		String ISRC;
		int listScrollOffset = 0;
		ProxyHelper.PROXYConfigStore currentStore;
		ProxyHelper.PROXY_Version updateVersion;
		private boolean isPageDurty = false;
		private String sessionCookie;
		int activeSubscriptionsSize;
		int lockerItemsSize;
		boolean isSubscriptionsFetched = false;
		StoreEngine.AppStoreItem currentShownBundle = null;
		boolean searchWasOpenedForSingleCategory = false;
		
		/**
		 * A page is valid only when its cookie matches the app's current cookie, including both
		 * being null, and its login flag matches the app's. A dirty page is invalid whatever the
		 * session says. For example, a page captured while logged out becomes invalid once the
		 * user logs in, even if the cookie stays the same.
		 */
		public boolean isPageValid() {
			boolean isValid = false;
			String currentCookie = StoreApp.getStoreApp().getSessionCookie();
			
			if( sessionCookie != null ) {
				if( currentCookie != null ) {
				isValid = sessionCookie.equals( currentCookie );
				} else {
					isValid = false;		
				}
			} else {
				isValid = (currentCookie == null);
			}
			
			if( isValid ) {
				if( isLoggedIn == StoreApp.getStoreApp().isLoggedIn )
					isValid = true;
				else
					isValid = false;
			}
			
			return ( isPageDurty ? false : isValid );
		}
		
		/**
		 * Copies the app's current cookie and login flag into the page, so isPageValid returns
		 * true again until the session changes or the page is marked dirty.
		 */
		public void updateSession() {
			sessionCookie = StoreApp.getStoreApp().getSessionCookie();
			isLoggedIn = StoreApp.getStoreApp().isLoggedIn;
		}
		
		public void setDurty(boolean is) {
			isPageDurty = is;
		}
		
		/**
		 * Captures the session at construction, so a new page is valid for the session that
		 * created it. This relies on getStoreApp() already returning the app instance.
		 */
		public PageInfo() {
			updateSession();
		}
		
		@Override
		public String toString() {
			return	"viewType:" + viewType +
					" i:" + (items != null && items.length > 0) +
					" bID:" + bannerCategoryId +
					" nID:" + newReleasesCatalogId +
					" mID:" + mostPopularCatalogId +
					" sID:" + specialOffersCatalogId;
		}
		
		
		/**
		 * The check methods return None, Empty or Avialable. Section checks return None when the
		 * section's id is unset, Empty when the id is set but no items have arrived, and Avialable
		 * when items are present.
		 */
		int checkItems(){
			int res=None;
			if( StoreApp.isNullOrEmpty(items) ) res=Empty;
			else res=Avialable;
			return res;
		}
		
		int checkRecommended(){
			int res=None;
			if( StoreApp.isNullOrEmpty(recommended) ) res=Empty;
			else res=Avialable;
			return res;
		}
		
		int checkBanners(){
			int res=None;
			if( !StoreApp.isNullOrEmpty(bannerCategoryId) ){
				res=Empty;
				if( !StoreApp.isNullOrEmpty(banners) ) res=Avialable;
			}
			return res;
		}
		
		int checkNewReleases(){
			int res=None;
			if( !StoreApp.isNullOrEmpty(newReleasesCatalogId) ){
				res=Empty;
				if( !StoreApp.isNullOrEmpty(newRels) ) res=Avialable;
			}
			return res;
		}
		
		int checkMostPopular(){
			int res=None;
			if( !StoreApp.isNullOrEmpty(mostPopularCatalogId) ){
				res=Empty;
				if( !StoreApp.isNullOrEmpty(populars) ) res=Avialable;
			}
			return res;
		}
		
		/**
		 * Unlike the other section checks, this one ignores specialOffersCatalogId and never
		 * returns Empty. A missing or empty specials array gives None.
		 */
		int checkSpecialOffers(){
			int res=None;
			if( !StoreApp.isNullOrEmpty(specials) ) res=Avialable;
			return res;
		}
	}
	
	public class GroupedSearchResult {
		String mediaType;
		int total;
		StoreEngine.AppStoreItem[] items;
		
		/**
		 * The item type is derived from the group's media type, and the menus are turned into
		 * items of that type at construction.
		 */
		GroupedSearchResult(String mediaType, Vector menus, int total) {
			this.mediaType = mediaType;
			this.total = total;
			items = getItemsFromMenus(menus, getItemType(mediaType));
		}
	}
	
	
    class Counter {
        public int c;
    }

   
    public static interface ItemUpdateListener {    	
        public void onItemUpdate(String itemId);
    }

    /**
     * The order of the values decides which index each entry is reported at. Callers that map
     * indices to actions depend on this order.
     */
    class MenuItemsModel implements LayoutItem.ListModel {
        String[] values = new String[] { 
        		ResourceBundle.getString("TXT_TMOBILE_HUB"),
        		ResourceBundle.getString("TXT_MY_STUFF"),
        		ResourceBundle.getString("TXT_PERSONAL_SETTINGS"),
        		ResourceBundle.getString("TXT_TEXT_CALLERTUNES"),
        		ResourceBundle.getString("TXT_HELP"), 
        		};

        public MenuItemsModel() {

        }

        public int getElementCount() {
            return values.length;
        }

        public LayoutItem.ListElement getElementAt(int index) {
            LayoutItem.ListElement element = new LayoutItem.ListElement();
            element.texts = new String[] { values[index] };
            return element;
        }
    };

    
    public static interface PageUpdateListener {

         public static final int UPDATE_NONE = -1;
         public static final int UPDATE_ITEMS = 0;
         public static final int UPDATE_BANNERS = 1;
         public static final int UPDATE_NEW_RELEASES = 2;
         public static final int UPDATE_MOST_POPULAR = 3;
         public static final int UPDATE_SPECIALS = 4;
         public static final int UPDATE_ITEM_DETAILS = 5;
         public static final int UPDATE_BILLING_MODELS = 6;
         public static final int UPDATE_ITEM_DETAILS_RECOMMENDED = 7;
         public static final int UPDATE_PURCHASED_OPTIONS = 8;
         public static final int UPDATE_MY_PURCHASED = 9;
         public static final int UPDATE_BUNDLE = 10;
         public static final int UPDATE_EULA = 11;
         public static final int UPDATE_ACCEPT_EULA = 12;
         public static final int UPDATE_RECIEVED_GIFTS = 13;
         public static final int UPDATE_PURCHASED_GIFTS = 14;
         public static final int UPDATE_TOPTRACKS = 15;
         public static final int UPDATE_SPECIAL_OFFERS = 16;
         public static final int UPDATE_SEARCH = 17;
         public static final int UPDATE_PREVIEW = 18;
         public static final int UPDATE_ODP_UPDATE = 19;
         public static final int UPDATE_BUNDLE_PREVIEWS = 20;
         public static final int UPDATE_TRACK_URL = 21;
         public static final int UPDATE_TRACK_PREVIEW = 22;
         public static final int UPDATE_MH_REG_OPTIONS = 23;
         public static final int UPDATE_MH_REGISTRATION = 24;
         public static final int UPDATE_SETTINGS = 25;
         public static final int UPDATE_GROUPED_SEARCH = 26;
         public static final int UPDATE_ITEM_DETAILS_RATE = 27;
         public static final int UPDATE_SET_BUBBLE = 28;

         //error codes
         public static final int UPDATE_ERROR_JSON = 100;
         public static final int UPDATE_ERROR_NETWORK = 101;
         public static final int UPDATE_ERROR_TIMEOUT_CANCEL = 102;
         public static final int UPDATE_ERROR_TIMEOUT_RETRY = 103;
         public static final int UPDATE_ERROR_TIMEOUT_ABORTED = 104;

        public void onUpdate(int updateType, PageInfo pageInfo);
    }
    
    public static interface PageUpdateListenerEx extends PageUpdateListener {

        public void onEmptyUpdate(int updateType );
    }
    
    
    public static interface MediaListener {
    	public void onMediaUpdate(int updateStatus);
    }
    
    
    /**
     * The index into sortTypeTexts is the sort type. Each row holds a name and a description, and
     * only the row at selectedIndex gets the selected radio image.
     */
    class SortModel implements LayoutItem.ListModel {

        public int selectedIndex = 0;
        String[]      selectedImage = new String[] {"radio_button_selected"};
        String[]      notSelectedImage = new String[] {"radio_button_idle"};
        String[][]    sortTypeTexts = new String[][]{
        								new String[] {ResourceBundle.getString("TXT_SORT_POPULARITY"), ResourceBundle.getString("TXT_SORT_POPULARITY_DESC")},
        								new String[] {ResourceBundle.getString("TXT_SORT_PRICE"), ResourceBundle.getString("TXT_SORT_PRICE_DESC")},
        								new String[] {ResourceBundle.getString("TXT_SORT_RATING"), ResourceBundle.getString("TXT_SORT_RATING_DESC")}, 
        								new String[] {ResourceBundle.getString("TXT_SORT_TITLE"), ResourceBundle.getString("TXT_SORT_TITLE_DESC")}
        							};

        public SortModel() {

        }

        public int getElementCount() {
            return sortTypeTexts.length;
        }

        public LayoutItem.ListElement getElementAt(int index) {
            return index == selectedIndex ? 
            		new LayoutItem.ListElement(selectedImage, sortTypeTexts[index])
            		: new LayoutItem.ListElement( notSelectedImage, sortTypeTexts[index]);
        }
        
        public String getSortName(int i){
        	String res=sortTypeTexts[i][0];
            return res;
        }
    };

    public IPCWrapper ipc;

    LayoutContainerItem contactsContainer;


	private boolean isLoggedIn;
	private DialogBase.DialogListener listener;
	private String sessionCookie = null;
	private boolean skipRegistrationForCurrentSession = false;
    
    
    public String configFile = null;

    public Runnable callAfterRegistration = null;

    /**
     * Falls back to the IPC peer's cookie when the local one is null or empty, and caches the
     * result locally. The log records only whether a cookie is set, never its value.
     */
    public String getSessionCookie() {
    	if( isNullOrEmpty(sessionCookie) ) {
    		sessionCookie = ipc.getSessionCookie();
    	}
    	FactoryLogger.getLogger().write("COOKIE", "sessionCookie is: " + (sessionCookie != null ? "set" : "null"));
    	return sessionCookie;
    }
    
    /**
     * Updates both the local copy and the IPC peer, so later fallbacks in getSessionCookie read
     * the same value.
     */
    public void setSessionCookie(String cookie) {
    	sessionCookie = cookie;
    	ipc.setSessionCookie( cookie );
    }
    
    @Override
    public void onSessionCookieUpdated(String cookie) {
       	sessionCookie = cookie;
        FactoryLogger.getLogger().write("COOKIE", this.getApplicationName() + " updated with cookie");
    }
    


    @Override
    public void onConfigFileUpdated(String configFile) {
    	this.configFile = configFile;
    }
    
    @Override
    public void onDownloadComplete(String url) {
    	//current view may be interested to handle this call
    	if( getCurrentView() instanceof ItemUpdateListener ) {
    		((ItemUpdateListener)getCurrentView()).onItemUpdate(url);
    	}
    }
    
    
	@Override
	public void IPCOnPeerConnected() {
		
	}

	@Override
	public void IPCOnPeerDisconnected() {
		
	}
    
    //settings based caching of show more instruction counter
    public static String SHOW_MORE_INSTRUCTIONS_COUNTER = "SHOW_MORE_INSTRUCTIONS_COUNTER";

    /**
     * Returns -1 when the setting has never been stored. A stored value that is not an integer
     * makes parseInt throw NumberFormatException.
     */
    public int getShowMoreInstructionsCounter() {
    	int result = -1;
    	String stringValue = StoreSettings.get(SHOW_MORE_INSTRUCTIONS_COUNTER, null);
    	if( stringValue != null ) {
    		result = Integer.parseInt(stringValue);
    	}
    	return result;
    }
    
    /**
     * The raw counter, which may be negative, is saved locally first. Only the value sent to the
     * server is clamped to 0, so -3 is stored as -3 but sent as 0.
     */
    public void updateShowMoreInstructionsCounter( int counter ) {
    	//first save counter to the StoreSettings
    	StoreSettings.set(SHOW_MORE_INSTRUCTIONS_COUNTER, counter);
    	StoreSettings.saveSettings();
    	
    	if( counter < 0 ) {
    		counter = 0;
    	}
    	
    	//send the update and ignore the result
    	final int FinalCounter = counter;
    	final StoreEngine.AppStoreListener FetchListener = new StoreEngine.AppStoreListener() {

			@Override
			public void onCallback(int status, Vector items, Object userData) {
				FactoryLogger.getLogger().write(
						"STORE_APP", "ShowMoreInstructionsCounter updated to " + FinalCounter);
			}
		};
		StoreEngine.getInstance().fetchShowMoreInstructionsCounterUpdate(
				counter, FetchListener);
    }
    
    
    
    
    
    /**
     * The skip flag is set before the request and stays set even if the request fails. The hub is
     * marked registered and the follow-up action runs only when the response has no JSON error.
     */
    public void setSkipRegister() {
    	skipRegistrationForCurrentSession = true;
    	StoreEngine.getInstance().skipRegisterMusicHub( new StoreEngine.AppStoreListener() {
			
			@Override
			public void onCallback(int status, Vector items, Object userData) {
				if( !checkJsonError( items, true, status ) ) {
               		StoreSettings.set("SETTINGS_HUB_REGISTERED", 1);
                	StoreSettings.saveSettings();
                    run(callAfterRegistration);				
				}
			}
		});
    }
    
    
    
    
    
    /**
     * Snapshot of the login state and pending downloads, carried around as a Base64 string. assign
     * must read the fields in exactly the order serialize writes them: login flag, delayed-item
     * flag, the item if present, count, then the items.
     */
    private class Environment{
        boolean isLoggedIn;
        StoreEngine.AppStoreItem delayedDownloadItem;
        Vector downloadingItems;
        
        Environment(){
        	StoreApp app = getStoreApp();
        	isLoggedIn = app.isLoggedIn;
        }
        String serialize (){
    		String s="";
    		try{
	    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
	            DataOutputStream dos = new DataOutputStream( baos  );
	            dos.writeBoolean(isLoggedIn);
	            // A boolean presence marker comes first, because an absent item has no encoding of
	            // its own.
	            if(delayedDownloadItem!=null){
	            	dos.writeBoolean(true);
	            	delayedDownloadItem.serialize(dos);
	            }else{
	            	dos.writeBoolean(false);
	            }
	            // A null vector is written as a count of 0, so assign always rebuilds a non-null,
	            // possibly empty, vector.
	            int downloadsLen =0;
	            if(downloadingItems!=null) downloadsLen=downloadingItems.size();
	    		dos.writeInt(downloadsLen);
	    		for(int i=0;i<downloadsLen;i++){
	    			StoreEngine.AppStoreItem item =(StoreEngine.AppStoreItem)downloadingItems.elementAt(i);
	    			item.serialize(dos);
	    		}
	    		byte[] data = baos.toByteArray();
	    		dos.close();
	            baos.close();
	    		Base64Encoder enc = new Base64Encoder();
	    		s = new String(enc.encode(data, false));	            
		    }catch(Exception e){
		    	// On any failure the error is logged and an empty string is returned.
		    	FactoryLogger.getLogger().write(2 ,"STORE_APP",e);    
		    }    		
    		return s;
        }
        /**
         * Fields are overwritten in order as they are read. If decoding fails partway, the earlier
         * fields keep their new values and the error is only logged. A null input throws inside
         * the try and is logged the same way.
         */
        void assign(String s){
        	try{
    		Base64Encoder enc = new Base64Encoder();
    		byte[] data =  enc.decode(s.getBytes());  
    		ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);            
            isLoggedIn = dis.readBoolean();
            boolean hasDelayed = dis.readBoolean();
            if(hasDelayed){
            	delayedDownloadItem = new StoreEngine.AppStoreItem();
            	delayedDownloadItem.assign(dis);
            }
            int downloadLen = dis.readInt();
            downloadingItems = new Vector();
			for(int i=0;i<downloadLen;i++){
				StoreEngine.AppStoreItem item = new StoreEngine.AppStoreItem();
				item.assign(dis);
				downloadingItems.addElement(item);
			}
            dis.close();
            bais.close();
        	}catch(Exception e){
        		FactoryLogger.getLogger().write(2 ,"STORE_APP",e);    
        	} 
        }
    }
    
	void showBubbleSelectDialog(final ControlLayout control,
			LayoutListItem itemsList, 
			int row, 
			LayoutButtonItem button) 
	{
		// The first tap on a row that is off screen only scrolls it into view. The bubble opens on
		// a later tap, once the row is visible.
		if( itemsList != null && !itemsList.isElementVisible(row) ) {
			itemsList.makeElementVisible(row);
			
		} else 
		{
			contactsContainer = (LayoutContainerItem) control.getContainer().findItem("contacts_container");
			LayoutContainerItem contactsInternalContainer = (LayoutContainerItem)control.getContainer().findItem("contacts_internal_container");
			LayoutListItem contactsList = (LayoutListItem) control.getContainer().findItem("contacts_menu_list");
			LayoutImageItem bubbleImage = (LayoutImageItem) control.getContainer().findItem("bubble_image");
			// All four layout items must exist. Otherwise the bubble is silently not shown.
			if (contactsContainer!= null && contactsInternalContainer!= null && contactsList != null && bubbleImage != null) 
			{
				class ContactsItemsModel implements LayoutItem.ListModel
				{
					public int getElementCount() {
						return 2;
					}

					public LayoutItem.ListElement getElementAt(int index) {
						LayoutItem.ListElement element = new LayoutItem.ListElement();
						String val = ResourceBundle.getString(index == 0 ? "TXT_SET_PHONE_RINGTONE" : "TXT_SET_CONTACT_RINGTONE");
						element.texts = new String[]{val};
						return element;
					}
				}

				contactsList.setModel(new ContactsItemsModel()); 
				contactsContainer.setVisible(true);
				contactsContainer.setEnabled(true);
				MainControl.Rect moveRect = contactsInternalContainer.rect();
				MainControl.Rect buttonRect = button.rect();
				MainControl.Rect contRect = contactsContainer.rect();

				//center by X coordinates
				moveRect.right = buttonRect.right - buttonRect.getWidth() / 2;
				moveRect.left = moveRect.right - contactsInternalContainer.getWidth();

				if( itemsList != null ) {
					moveRect.top = itemsList.getAbsoluteY() + itemsList.getElementRect(row).top + buttonRect.getHeight();
					moveRect.bottom = moveRect.top + contactsInternalContainer.getHeight();
					// The bubble is placed below the row when it fits inside the container.
					// Otherwise it is flipped above the row, with its bottom a quarter of the row
					// height above the row's centre, and the reversed arrow image is used.
					if( moveRect.bottom < contRect.bottom ) {
						bubbleImage.setImage("menu_open1");
					} else { //goes out of visible area
						moveRect.bottom = itemsList.getAbsoluteY() + itemsList.getElementRect(row).getCenterY() - itemsList.getElementRect(row).getHeight()/4;
						moveRect.top = moveRect.bottom - contactsInternalContainer.getHeight();
						bubbleImage.setImage("menu_open1_rev");
					}
				} else {
					// Without a list, the bubble is placed just over halfway down the button.
					moveRect.top = button.getAbsoluteY() + (int)(button.getHeight() * 0.6);
					moveRect.bottom = moveRect.top + contactsInternalContainer.getHeight();
					bubbleImage.setImage("menu_open1");
				}

				contactsContainer.getContainer().moveItem(
						contactsInternalContainer.getId(), 
						moveRect, 
						0L);
			}
		}
	}
	
	
	public void handleContactMenuAction(final ControlLayout control, final StoreEngine.AppStoreItem curItem) {
		LayoutListItem contactsList = (LayoutListItem) control.getContainer().findItem("contacts_menu_list");
		// Index 0 is "set phone ringtone", matching the order in ContactsItemsModel. Any other
		// index opens the contact picker.
		if( contactsList.getSelectedIndex() == 0 ) {
			setDefaultRingtone( control, curItem );
		} else {
			Phonebook pb = FactoryPhonebook.getPhonebook();
			pb.chooseContact(16, new Phonebook.ContactListener() {
				
				@Override
				public void onContactResult(String contactUri, int status, Object userData) {
					// The ringtone is assigned only for a successful pick (status 0) that returned
					// both a contact URI and userData. Cancelled or incomplete picks are ignored.
					if( status == 0  && contactUri != null && userData != null ) {
						//assign the ringtone to the chosen contact
						setContactRingtone( control, curItem, contactUri, (String)userData );
					}
				}
			});
		}
	}
	
	
	/**
	 * Minimal view with no menu and no input handling. It only shows the start layout with the
	 * header logo.
	 */
	public class DummyView extends ViewBase implements ControlLayout.LayoutListener {
		
		private ControlLayout control; 
		
		@Override
		public void onDeactivate() {
			// The control is dropped before the app-level cleanup, so getControl returns null
			// after deactivation.
			control = null;
			StoreApp.getStoreApp().onViewClosedCleanup();
		}

		@Override
		public int getId() {
			return 23;
		}

		@Override
		public void onActivate(Object userData) {
			control = getUIManager().createControlLayout(
					ResourceBundle.getString("TXT_HOME_TITLE"),
					"start", this);
			control.initControl();
		}

		@Override
		public ControlBase getControl() {
			return control;
		}

		@Override
		public MenuItemWrapper[] getMenu(Object reason) {
			//no menu for this view
			return null;
		}

		@Override
		public void onMenu(int id, Object menuObject) {			
		}

		@Override
		public void onMenuOpened() {			
		}

		@Override
		public void onMenuClosed() {			
		}

		@Override
		public boolean onKey(int event, int key) {
			return false;
		}

		@Override
		public boolean onTouch(int event, int x, int y) {
			return false;
		}

		@Override
		public boolean onAction(String alias, int actionType) {
			return false;
		}

		@Override
		public void onLayout() {
			setHeaderLogo( control, null, false );
		}
	}
}
