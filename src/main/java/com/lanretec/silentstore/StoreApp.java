package com.lanretec.silentstore;
import com.lanretec.framework.os.ProcessAccess;
import com.lanretec.framework.os.StreamStorage;
import com.lanretec.framework.os.Telephony;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.FactoryStreamStorage;
import com.lanretec.framework.os.impl.FactoryTelephony;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.AppBase;
import com.lanretec.framework.ui.DialogBase;
import com.lanretec.framework.ui.DialogWait;
import com.lanretec.framework.ui.MediaManager;
import com.lanretec.framework.ui.MenuItemWrapper;
import com.lanretec.framework.ui.impl.FactoryMediaManager;
import com.lanretec.framework.ui.layout.LayoutContainerItem;
import com.lanretec.framework.ui.layout.LayoutListItem;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.SCTimer;
import com.lanretec.resource.ResourceBundle;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

public class StoreApp extends AppBase implements IPCWrapper.IPCWrapperUIListener, Telephony.NetworkListener, MediaManager.MediaManagerListener
{
	
	/** TRACE tag */
    private static final String TRACE_LOG_TAG = "TRACE_APP";
    
	public static final String STOREAPP_PACKAGE_NAME 	= "STOREAPP_PACKAGE_NAME";
	public static final String STORE_APP_ID   			= "STORE_APP_ID";
	public static final String STORE_APP_ID_TIMESTAMP   = "STORE_APP_ID_TIMESTAMP";
	private static final String STORE_MH_REG_PREFERENCES = "STORE_MH_REG_PREFERENCES";
	private static final String STORE_MH_REG_USE_LOCATION= "STORE_MH_REG_USE_LOCATION";
	private static final String STORE_MH_REG_GENRES 		= "STORE_MH_REG_GENRES";
	private static final String STORE_MH_REG_NAME 		= "STORE_MH_REG_NAME";
	private static final String STORE_MH_REG_EMAIL 		= "STORE_MH_REG_EMAIL";
	public static final String STORE_BROWSER_LAUNCHED   = "STORE_BROWSER_LAUNCHED";
	public static final int APP_TYPE_UNKNOWN = -1;
	public static final int APP_TYPE_MALL_STANDALONE = 0;
	public static final int APP_TYPE_MALL = 1;
	public static final int APP_TYPE_HUB  = 2;
	private static final String MALL_APP_IDENTIFIER = "TMOMall";
	private static final String HUB_APP_IDENTIFIER  = "TMOMusicHub";
	private static final String Newest7Digital		= "Newest7Digital";
	private static final String TopDownload7Digital = "TopDownload7Digital";
	
	private static final int MH_REGISTRATION_UNKNOWN = -1;
	private static final int MH_NOT_REGISTERED = 0;
	private static final int MH_REGISTERED = 1;
	private static final String SETTINGS_HUB_REGISTERED = "SETTINGS_HUB_REGISTERED";
	
	public static final String STORE_CACHE_MAX_SIZE_K = "STORE_CACHE_MAX_SIZE_K";
	private static final int STORE_CACHE_MAX_SIZE_K_DEFAULT = 5000; //5M
	
	public static final String STORE_PROXY_CATEGORY_PAGE = "STORE_PROXY_CATEGORY_PAGE";
	public static final String STORE_PROXY_PACKAGE_PAGE = "STORE_PROXY_PACKAGE_PAGE";
	public static final String STORE_PROXY_MAX_ITEMS    = "STORE_PROXY_MAX_ITEMS";
	public static final String STORE_PROXY_MAX_ITEMS_SMALL = "STORE_PROXY_MAX_ITEMS_SMALL";
	
	public static final int NO_TIMEOUT = -1;
	public static final int defaultTimeout = 60000;		// 60 sec
	private static final long LONG_WAIT    = 2 * 60000;	//120 sec
	
	protected static final String LOG_TAG = "STORE_APP";

	public static final long DAY_IN_MS = 86400000L;
	
	static final String PROCESS_ID = "StoreApp";
	
	static final String TEMP_ITEM_STORAGE = "TEMP_ITEM_STORAGE";
	static final String TRACK_STORAGE = "TrackStorage";
	
	public static final int MENU_MY_STUFF = 1;
	public static final int MENU_ABOUT = 2;
	public static final int MENU_HELP = 3;
	public static final int MENU_SEARCH = 4;
	public static final int MENU_TMOBILE = 5;
	public static final int MENU_FAQ = 6;
	public static final int MENU_BACK = 7;
	public static final int MENU_EXIT = 8;
	public static final int MENU_MANAGE_CALLTUNES = 9;
	public static final int MENU_TMOBILE_HUB = 10;
	public static final int MENU_MH_SETTINGS = 11;
	
	static final int SORT_POPULARITY = 0;
	static final int SORT_PRICE = 1;
	static final int SORT_RATING = 2;
	static final int SORT_TITLE = 3;
	
	/* Main views id */
	public static final int VIEW_TYPE_NO_SPECIFIED 			= 0;
    public static final int VIEW_TYPE_MY_STAFF 				= 9;
    public static final int VIEW_TYPE_HELP 					= 10;
    public static final int VIEW_TYPE_STORE_ITEM_DETAILS 	= 8;
    public static final int VIEW_TYPE_LIST_NOBANNER 		= 6;
    public static final int VIEW_TYPE_LIST_ONEBANNER 		= 5;
    public static final int VIEW_TYPE_TWOLIST 				= 7;
    public static final int VIEW_TYPE_SENT_GIFT				= 11;
    public static final int VIEW_TYPE_RECIVED_GIFT			= 12;
    public static final int VIEW_TYPE_RECOMMNDED 			= 13;
    public static final int VIEW_TYPE_FEDERATED_SEARCH 		= 14;
    public static final int VIEW_TYPE_FEDERATED_SEARCH_ONE_CATEGORY 		= 15;
    
    static final int EXTERNAL_LINK 			= 3;
    
    public static final int PURCHASE_FLAG_ALBUM = 1;// purchase of a whole album
    public static final int PURCHASE_FLAG_CLIENT_UPDATE = 2;   //flag for updating the client
    public static final int PURCHASE_FLAG_GOTO_MY_PURCHASES = 4;
    public static final int PURCHASE_FLAG_DELAYED_DOWNLOAD  = 8;
    
    public static final int PURCHASE_FLAG_DONT_SHOW_THANK_YOU = 16;
	
    static final String LAYOUT_DIALOG_ID = "dialog";
	static final String LAYOUT_DIALOG_MSG = "msg_dialog";
	static final String LAYOUT_DIALOG_QUERY = "query_dialog";
	static final String LAYOUT_WELCOME_DIALOG = "welcome_dialog";
	static final String LAYOUT_DIALOG_POSITIVE = "positive";
	static final String LAYOUT_DIALOG_NEGATIVE = "negative";
	static final String LAYOUT_DIALOG_LOGIN = "login_dialog";
	static final String LAYOUT_DIALOG_RATING = "rate_dialog";
	static final String LAYOUT_DIALOG_ABOUT = "about_dialog";
	static final String LAYOUT_DIALOG_SORT = "sort_dialog";
	
	private static final String ARG_PARAM_ID = "-id";
	private static final String ARG_PARAM_VIEW_TYPE = "-vtype";
	private static final String ARG_PARAM_VIEW_ID = "-vid";
	private static final String ARG_PARAM_SERIALIZED_ENVIRONMENT = "-se";
	private static final String ARG_PARAM_SERIALIZED_ITEM = "-si";
	private static final String ARG_PARAM_SET_RINGTONE = "-set_ringtone";
	
	public static final int STATE_NONE = 0;
	public static final int STATE_PLAYING = 1;
	public static final int STATE_PAUSED = 2;
	
	/** The running application instance */
	private static 		StoreApp 	This;
	
	public IPCWrapper ipc;
	protected StreamStorage trackStorage;
	
	Telephony telephony;
	private boolean isLoggedIn;
	public static Vector 	downloadingItems;
	public static boolean fatchTopAlbums = false;
	
	LayoutContainerItem menuContainer;
	LayoutContainerItem contactsContainer;
	private LayoutContainerItem dialogContainer;
	
	private EulaView eulaView;
	private MediaManager mediaManager;
	private int currentState;
	private StoreEngine.AppStoreItem lastRedirectedItem;
	private String[] lastArguments;
	private long lastLoginTime;
	private float purchaseAccumulator;
	private Vector updatedStoreList;
	private Object userData;
	
	boolean isRunOnce;
	String iPassword, iUserName = "", iFailedMessage;
	boolean iLoginHide = true;
	
	static final String PRODUCT_ID="StoreApp";
	
	private MenuItemWrapper[] menu= {
		new MenuItemWrapper(1, MENU_TMOBILE_HUB, ResourceBundle.getString("TXT_TMOBILE_HUB"), "menu_icon_music_hub"),
  		new MenuItemWrapper(1, MENU_MY_STUFF, ResourceBundle.getString("TXT_MY_STUFF"), "menu_icon_my_stuff"),
		new MenuItemWrapper(1, MENU_MH_SETTINGS, ResourceBundle.getString("TXT_PERSONAL_SETTINGS"), "menu_icon_personal_settings"),
  		new MenuItemWrapper(1, MENU_MANAGE_CALLTUNES, ResourceBundle.getString("TXT_TEXT_CALLERTUNES"), "menu_icon_manage_callertunes"),
  		new MenuItemWrapper(1, MENU_HELP, ResourceBundle.getString("TXT_HELP"), "menu_icon_help"),
  		new MenuItemWrapper(2, MENU_BACK, null, null),
  		new MenuItemWrapper(8, MENU_EXIT, null, null)
		};
	private MenuItemWrapper[] menuiPhone= {
		};

	StoreEngine.AppStoreItem delayedDownloadItem = null;
	
	boolean isGameBase = false;
	boolean isCheckClientUpdateProcess = false;
	
	boolean isClientUpdateWaitDialogShown = false;
	
	boolean arrivedFromSetRingtone = false;
	
	/** store history **/
	private static Vector historyV = new Vector();
	
	private ProxyHelper.PROXYConfig storeConfigValues;
	
	public static String SETTINGS_PARENTAL = "SETTINGS_PARENTAL";
	public static String CUSTOMER_TYPE = "CUSTOMER_TYPE";
	public static String SETTINGS_GET_NOTIFIED = "SETTINGS_GET_NOTIFIED";
	public static String SETTINGS_FTM_SUPPORTED = "SETTINGS_FTM_SUPPORTED";
	public static String SHOW_MORE_INSTRUCTIONS_COUNTER = "SHOW_MORE_INSTRUCTIONS_COUNTER";
	
	public static String SETTINGS_MMS_PDN_ROUTING_HOST = "SETTINGS_MMS_PDN_ROUTING_HOST";
		
	public class ThankYouPageData
	{
		String msgId;
		float price;
		DialogBase.DialogListener listener;
		
		public ThankYouPageData(String msgId, float price, DialogBase.DialogListener listener)
		{
			this.msgId = msgId;
			this.price = price;
			this.listener = listener;
		}
	}
	
	public ThankYouPageData thankYouPageData = null;
	
	private String sessionCookie=null;
	
	public Vector sessionInfo=null;
	
	/** Skip registration for this current session **/
	private boolean skipRegistrationForCurrentSession = false;
	
	public String configFile = null;
	public boolean forceReloadConfigFile = false;
	
	private DialogBase.DialogListener listener;

	private StoreEngine.Action lastRetriedAction = null;
	
	///////////////////////////////
	/**Serialized searching data**/
	///////////////////////////////
	private String[] searchDictionary = null;
	public String lastStoreName = "";

	///////////////////////////
	
	LayoutListItem menuList;
	LayoutListItem sortTypeList;
	
	public SortModel sortModel = new SortModel();
	
	public Runnable callAfterRegistration = null;
	
	//============================ Wait Dialogs ============================//
	private DialogWait dlgWait = null;
	private DialogBase dlgToast = null;
	
	SCTimer waitDialogTimer = new SCTimer(new SCTimer.SCTimerListener()
	{
		@Override
		public void scTimerOnTimer(Object p1)
		{
			hideWaitDialog();
		}
	});
	
	public StoreApp(ProcessAccess appWrapper)
	{
		super(appWrapper);
		This = this;
	}
	
	 public boolean isWaitDialogShown()
	 {
		 return dlgWait != null;
	 }
	 public void refreshWaitDialogShown()
	 {
		 if(dlgWait != null)
		 {
			 // Re-shows the dialog with its own title and the time left on its timer, so the
			 // remaining countdown is kept rather than restarted at the full timeout.
			 showWaitDialog(dlgWait.getTitle(), waitDialogTimer.getRemainingTime());
		 }
	 }

	public void showWaitDialog(String title, long timeout)
	{
		FactoryLogger.getLogger().write("WAIT", "showWait: dlgWait[" + (dlgWait == null) + "] timeout[" + timeout + "]");
		// An existing dialog is reused only when a timeout is given: a negative timeout falls
		// through and creates a second dialog, dropping the reference to the first.
		if ((dlgWait != null) && (timeout >= 0))
		{
			// Same title: only the auto-hide timer is restarted, so the dialog on screen stays
			// put. A different title replaces the dialog through hideWaitDialog and a recursive
			// call, which then takes the create path because dlgWait is null by then.
			if (dlgWait.getTitle().equals(title))
			{
				waitDialogTimer.resetTimer();
				waitDialogTimer.setTimer(timeout);
			}
			else
			{
				hideWaitDialog();
				showWaitDialog(title, timeout);
			}
			
			return;
		}
		
		dlgWait = getUIManager().createWaitDialog(title, null, null);
		dlgWait.show(null);
		
		// A negative timeout such as NO_TIMEOUT leaves the dialog up until hideWaitDialog is
		// called; otherwise waitDialogTimer hides it after timeout milliseconds.
		if (timeout>=0)
			waitDialogTimer.setTimer(timeout);
	}

	public void showWaitDialog(long timeout)
	{
		showWaitDialog(ResourceBundle.getString("TXT_PLEASE_WAIT"), timeout);
	}
	
	public void showWaitDialog()
	{
		showWaitDialog(ResourceBundle.getString("TXT_PLEASE_WAIT"), defaultTimeout);
	}
	
	public void hideWaitDialog()
	{
		// Index 3 of the stack trace is taken as the caller to log; this assumes at least four
		// frames, so a shallower stack would throw ArrayIndexOutOfBoundsException.
		StackTraceElement[] cause = Thread.currentThread().getStackTrace();
		FactoryLogger.getLogger().write("WAIT","hideWaitDialog ["+cause[3].getClassName()+" "+cause[3].getMethodName()+" "+cause[3].getLineNumber()+"]");
		if (dlgWait != null)
		{
			dlgWait.dismiss(0);
			dlgWait = null;
			// The timer is reset only when a dialog was up, so a later expiry cannot hide a dialog
			// shown after this one.
			waitDialogTimer.resetTimer();
		}
	}
	
	public void showToastPopup(String msg, int delay)
	{
		// Only one toast exists at a time: a second call while one is showing keeps the old
		// message but still starts another hide timer.
		if( null == dlgToast )
		{
			dlgToast = getUIManager().createQueryDialog(msg,null,null,null);
			dlgToast.show(null);
		}

		// hide the popup once the delay has passed
		SCTimer dialogTimer = new SCTimer
			(	
				new SCTimer.SCTimerListener()
				{
					@Override
					public void scTimerOnTimer(Object data)
					{
						hideToastPopup();
					}
				}
			);
		dialogTimer.setTimer(delay);
	}
	
	@Override
	public int getAppFlags()
	{
		return 1;
	}

	@Override
	public void onResume()
	{
		StoreSettings.loadSettings();
		
		String[] args = getApplicationArguments();
		
		// Arguments are compared by reference, so the same array delivered again is not handled a
		// second time. A fresh array with equal contents still counts as new.
		if ((args != null) && (args != lastArguments))
		{
			//show WAIT
			jumpSetView(23, null);
			showWaitDialog();
			// When handleArguments takes the arguments, the resume stops here: the redirected-item
			// refresh and super.onResume() are skipped for this pass.
			if (handleArguments(args))
			{
				lastArguments = args;
				return;
			}
		} 
		else
		{
			// Reached both for null arguments and for the already-handled array; null is stored,
			// so later non-null arguments are treated as new.
			lastArguments = args;
		}
		
		if( null != lastRedirectedItem )
		{
			// refresh the redirected item from the stored copies
			StreamStorage tempItemStorage = FactoryStreamStorage.getStreamStorage(TEMP_ITEM_STORAGE, 0);
			Vector allRecords = tempItemStorage.enumerate();
			// Records are scanned from the last to the first, so the newest stored copy whose id
			// matches wins.
			for( int i = allRecords.size() - 1; i >= 0; i--)
			{
				Integer rid = (Integer)allRecords.elementAt(i);
				InputStream in = tempItemStorage.getRecord(rid);
				String s;
				try
				{
					// available() is taken as the full record length and one read() as enough to
					// fill the buffer; a short read would leave trailing zero bytes in the string.
					byte[] b = new byte[in.available()];
					in.read(b);
					s = new String(b);
					StoreEngine.AppStoreItem appStoreItem = new StoreEngine.AppStoreItem();
					appStoreItem.assign(s);
					if( lastRedirectedItem.id.equals(appStoreItem.id) )
					{
						lastRedirectedItem.assign(s);
						break;
					}
				} catch(IOException e)
				{
					FactoryLogger.getLogger().write(e);
				}
			}
			// The temporary records are dropped whether or not a match was found, and
			// lastRedirectedItem is cleared, so this refresh runs once per redirect.
			tempItemStorage.deleteAllRecords();
			lastRedirectedItem = null;
		}

		super.onResume();
	}

	@Override
	public void onCreate()
	{
		String appName = getApplicationName();
		
		// Only the hub variant pushes the application name to the UI manager, and it does so
		// before the null fallback below, so it may pass null.
		if (getAppType() == APP_TYPE_HUB)
		{
			getUIManager().setAppName(appName);
		}
		
		new DummyView();
		//show WAIT
		jumpSetView(23, null);
		showWaitDialog();
		
		StoreSettings.loadSettings();
		
		if(appName == null)
		{
			appName = getProcessIdentifier();

		}

		ipc = new IPCWrapper(appName);
		ipc.setUIListener(this);
		ipc.openSession();
		// If the engine is not yet connected, it is launched; the session opened above is kept
		// either way.
		if (!ipc.engineConnected())
		{
			UtilsOS.runApplication("SilentVVMEngine", null, false);
		}
		// The setting is in kilobytes, scaled to bytes: the default of 5000 gives a limit of
		// 5,120,000 bytes.
		getUIManager().cleanupImageCache(StoreSettings.get(STORE_CACHE_MAX_SIZE_K, STORE_CACHE_MAX_SIZE_K_DEFAULT) * 1024);
		
		telephony = FactoryTelephony.getTelephonyObserver();
		telephony.addNetworkListener(this);
		
		setLastLoginTime(0);
		purchaseAccumulator = 0;
		
		isRunOnce=false;
		new HomeView();
		new StoreItemsView();
		new BundleView();
		new MyPurchasesView();
		new ItemDetailView();
		new PreviewView();
		new SearchView();
		new FederatedSearchView();
		new PersonalSettings();
		new GiftsView();
		new MyStuffView();
		new AlbumDetailView();
		new SpecialOffersView();
		new ItemGiftRecView();
		new StoreMainView();
		new StoreCategoriesView();
		new MHRegistrationView();

		isLoggedIn = false;
		
		// Settings are loaded again after every view is constructed.
		StoreSettings.loadSettings();
		
		trackStorage = FactoryStreamStorage.getStreamStorage(TRACK_STORAGE, 1);
		// Track storage starts empty on every create; onDestroy clears it too.
		trackStorage.deleteAllRecords();
		
		mediaManager = FactoryMediaManager.getMediaManager();
		currentState = STATE_NONE;
		
		lastRedirectedItem = null;

		// Manufacturer code 1 clears bit 0x2000 on the Back item only. The loop stops at the first
		// MENU_BACK entry.
		boolean isKB = (UtilsOS.getManufacturer() == 1);
		for(int inx = 0; inx < menu.length; inx++)
		{
			if((menu[inx].id == MENU_BACK) && isKB)
			{
				menu[inx].flags&=~0x2000;
				break;
			}
		}

		// show EULA
		
		UtilsOS.runSerially(
			new Runnable()
			{
				@Override
				public void run()
				{
					// Only a stored value of exactly 1 counts as accepted; the default of 0 shows
					// the EULA.
					boolean eula = (StoreSettings.get("EULA_ACCEPTED", 0) == 1);
					if (eula)
					{
						continueToHomeAfterEULA();
					}
					else
					{
						eulaView =  new EulaView();
						jumpSetView(12, null);
					}
				}
			}
		);
	}
	
	public String getAppNameForProxy()
	{
		// The app type is queried but ignored: every variant reports the mall identifier to the
		// proxy.
		getAppType();
		return MALL_APP_IDENTIFIER;
	}
	
	/** Return store specific key (hash) for request to proxy server
	 */			
	public String getCatalogMappingKey() {
		String appType;
		// Hub builds use HUB_CATALOG_MAPPING_KEY; every other app type, including unknown, uses
		// the store key.
		switch(getAppType()) {
		case APP_TYPE_HUB:
			appType = StoreSettings.get("HUB_CATALOG_MAPPING_KEY", "tmo_us_hub");
			break;
		default:
			appType = StoreSettings.get("STORE_CATALOG_MAPPING_KEY", "tmo_us");
			break;
		}
		return appType;
	}
	
	public void deleteTrackStorage()
	{
		trackStorage.deleteAllRecords();
	}
	
	@Override
	public void onDestroy()
	{
		// Each release step checks for null, so onDestroy also works when onCreate did not get
		// far.
		if (ipc != null)
			ipc.closeSession();
		// dismiss progress dialogs
		hideWaitDialog();
		
		if (mediaManager != null)
		{
			mediaManager.stopPlayer();
			mediaManager.removeListener(this);
		}
		
		// reset track storage
		if( null != trackStorage )
			trackStorage.deleteAllRecords();
		
		clearConfigValues();
		
		lastArguments=null;
		lastRedirectedItem = null;
        menuContainer = null;
        contactsContainer = null;
        menuList = null;
	
		// Arguments are cleared so that a later onResume does not handle the last launch again.
		setApplicationArguments(null);
	}
	
	@Override
	public void clearStartedBySystemFlag()
	{}
	
	@Override
	public boolean isStartedBySystemFlagSet()
	{
		return false;
	}
	
	@Override
	public String getProcessIdentifier()
	{
		return PROCESS_ID;
	}
	
	@Override
	protected String getProductIdentifier()
	{
		return PRODUCT_ID;
	}

	 /**
	  * Yields at most the last two non-null history entries, joined by " | ". With entries A,
	  * null, B, C this gives "B | C". An empty history gives a single space, never an empty
	  * string.
	  */
	 public String getHistoryStr()
	 {
		  Enumeration en = historyV.elements();
		  Vector newHistory = new Vector();
		
		  // Remove nulls 
		  while(en.hasMoreElements())
		  {
		   Object obj = en.nextElement();
		   if(obj != null)
		    newHistory.addElement(obj);
		  }
		
		  int size = newHistory.size();
		  if( size == 0 )
		   return " ";
		  else if( size == 1)
		   return (String)newHistory.elementAt(0);
		  else
		   return (String)newHistory.elementAt(size-2) + " | " + (String)newHistory.elementAt(size-1);
	}

	public int getMaxSearchResults()
	{
		// Without a loaded proxy config the limit is 100000, which in practice means no cap.
		return (storeConfigValues != null) ? storeConfigValues.maximumSearchResults : 100000;
	}
	
	public void setDefaultImage(String imageType, String drawable)
	{
		// Empty arguments are ignored; null arguments throw NullPointerException.
		if( imageType.equals("") || drawable.equals("") )
			return;
		
		// the generic default image itself is never replaced
		if (imageType.equals(getDefaultImage())) {
			return;
		}
		// set the given drawable as a default image for the given type
		byte[] imgdata = null;
		InputStream is = getUIManager().getImage(drawable).getSourceImage();
		try
		{
			// The whole image stream is read into one buffer sized by available(). On an
			// IOException nothing is cached and the stream is not closed.
			imgdata = new byte[is.available()];
			is.read(imgdata);
			is.close();

			getUIManager().setImageInCache(imageType,imgdata);
		} catch(IOException ioe)
		{
			return;
		}
	}
	
	public String getDefaultImage(String itemType)
	{
		// The type is mapped to "default_" plus the type with spaces turned into underscores, in
		// lower case: "Music Video" gives "default_music_video".
		String defaultImage = "default_"+CommonUtils.replace(itemType, ' ', '_').toLowerCase();
		if( itemType.equals("large_promotion1") || itemType.equals("large_promotion2") || itemType.equals("large_promotion3") ||
			itemType.equals("small_promotion1") || itemType.equals("small_promotion2") || itemType.equals("small_promotion3") )
			return defaultImage;
		
		// A missing media-type setting reads as "", so an empty itemType matches here and gets
		// "default_".
		if( itemType.equals(StoreSettings.get("MEDIA_TYPE_RINGTONE","")) ||
			itemType.equals(StoreSettings.get("MEDIA_TYPE_GAME","")) ||
			itemType.equals(StoreSettings.get("MEDIA_TYPE_APP","")) ||
			itemType.equals(StoreSettings.get("MEDIA_TYPE_WALLPAPER","")) ||
			itemType.equals(StoreSettings.get("MEDIA_TYPE_CALLERTUNE","")) ||
			itemType.equals(StoreSettings.get("MEDIA_TYPE_MUSIC","")))
		{
			return defaultImage;
		}
			
		return getDefaultImage();
	}

	public static String getDefaultImage()
	{
		return "loading_icon";
	}
	
    public MenuItemWrapper[] getMenu(Object context)
	{
        MenuItemWrapper[] retMenu;

        // Manufacturer code 11 gets the empty menu.
        if( UtilsOS.getManufacturer() == 11 )
        	retMenu = menuiPhone;
        else
        	retMenu = menu;
        
		return retMenu;
 	}
}
