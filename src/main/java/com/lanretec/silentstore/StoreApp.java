package com.lanretec.silentstore;
import com.lanretec.framework.os.AppsManager;
import com.lanretec.framework.os.Logger;
import com.lanretec.framework.os.Phonebook;
import com.lanretec.framework.os.ProcessAccess;
import com.lanretec.framework.os.StorageInputStream;
import com.lanretec.framework.os.StorageOutputStream;
import com.lanretec.framework.os.StreamStorage;
import com.lanretec.framework.os.Telephony;
import com.lanretec.framework.os.impl.FactoryAppsManager;
import com.lanretec.framework.os.impl.FactoryFileManager;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.FactoryPhonebook;
import com.lanretec.framework.os.impl.FactoryStreamStorage;
import com.lanretec.framework.os.impl.FactoryTelephony;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.AppBase;
import com.lanretec.framework.ui.ControlBase;
import com.lanretec.framework.ui.ControlLayout;
import com.lanretec.framework.ui.DialogBase.DialogListener;
import com.lanretec.framework.ui.DialogBase;
import com.lanretec.framework.ui.DialogWait;
import com.lanretec.framework.ui.MediaManager;
import com.lanretec.framework.ui.MenuItemWrapper;
import com.lanretec.framework.ui.UIManager;
import com.lanretec.framework.ui.ViewBase;
import com.lanretec.framework.ui.impl.FactoryMediaManager;
import com.lanretec.framework.ui.layout.LayoutAnimationItem;
import com.lanretec.framework.ui.layout.LayoutButtonItem;
import com.lanretec.framework.ui.layout.LayoutCarouselItem;
import com.lanretec.framework.ui.layout.LayoutContainerItem;
import com.lanretec.framework.ui.layout.LayoutImageItem;
import com.lanretec.framework.ui.layout.LayoutItem;
import com.lanretec.framework.ui.layout.LayoutListItem;
import com.lanretec.framework.ui.layout.LayoutProgressItem;
import com.lanretec.framework.ui.layout.LayoutTextEditItem;
import com.lanretec.framework.ui.layout.LayoutTextItem;
import com.lanretec.framework.ui.layout.LayoutTextViewItem;
import com.lanretec.framework.ui.layout.MainControl;
import com.lanretec.framework.utils.Base64Encoder;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.DateFormatter;
import com.lanretec.framework.utils.JSONParser.JSONBool;
import com.lanretec.framework.utils.JSONParser.JSONObject;
import com.lanretec.framework.utils.JSONParser;
import com.lanretec.framework.utils.SCTimer;
import com.lanretec.framework.utils.UrlParamEncoder;
import com.lanretec.resource.ResourceBundle;
import com.lanretec.silentstore.StoreEngine.AppStoreItem;
import com.lanretec.silentstore.StoreEngine.AppStoreItemDetails;
import com.lanretec.silentstore.StoreEngine.AppStoreListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * Implements three listener interfaces: IPC UI callbacks (cookie, config text, download
 * completion), network status changes and media player updates. The single instance is kept in the
 * static This so static helpers and nested classes reach it through getStoreApp.
 */
public class StoreApp extends AppBase implements IPCWrapper.IPCWrapperUIListener, Telephony.NetworkListener, MediaManager.MediaManagerListener
{
	
	/** TRACE tag */
    private static final String TRACE_LOG_TAG = "TRACE_APP";
    
	/**
	 * Setting keys shared with other code; STORE_APP_ID and its timestamp are written by settAppId
	 * and expired by getAppId after one day.
	 */
	public static final String STOREAPP_PACKAGE_NAME 	= "STOREAPP_PACKAGE_NAME";
	public static final String STORE_APP_ID   			= "STORE_APP_ID";
	public static final String STORE_APP_ID_TIMESTAMP   = "STORE_APP_ID_TIMESTAMP";
	private static final String STORE_MH_REG_PREFERENCES = "STORE_MH_REG_PREFERENCES";
	private static final String STORE_MH_REG_USE_LOCATION= "STORE_MH_REG_USE_LOCATION";
	private static final String STORE_MH_REG_GENRES 		= "STORE_MH_REG_GENRES";
	private static final String STORE_MH_REG_NAME 		= "STORE_MH_REG_NAME";
	private static final String STORE_MH_REG_EMAIL 		= "STORE_MH_REG_EMAIL";
	public static final String STORE_BROWSER_LAUNCHED   = "STORE_BROWSER_LAUNCHED";
	/**
	 * Values returned by getAppType from the application name; 0 covers a process started without
	 * a name, -1 a name matching neither identifier.
	 */
	public static final int APP_TYPE_UNKNOWN = -1;
	public static final int APP_TYPE_MALL_STANDALONE = 0;
	public static final int APP_TYPE_MALL = 1;
	public static final int APP_TYPE_HUB  = 2;
	/**
	 * Application names compared with getApplicationName and passed to UtilsOS.runApplication by
	 * getAppNameByType when a request is handed to the other application.
	 */
	private static final String MALL_APP_IDENTIFIER = "TMOMall";
	private static final String HUB_APP_IDENTIFIER  = "TMOMusicHub";
	private static final String Newest7Digital		= "Newest7Digital";
	private static final String TopDownload7Digital = "TopDownload7Digital";
	
	/**
	 * Values of the SETTINGS_HUB_REGISTERED setting: -1 means nothing is cached yet, so
	 * showRegistrationWelcome asks the server, and parseSubscriberParams only fills registration
	 * data in that state.
	 */
	private static final int MH_REGISTRATION_UNKNOWN = -1;
	private static final int MH_NOT_REGISTERED = 0;
	private static final int MH_REGISTERED = 1;
	private static final String SETTINGS_HUB_REGISTERED = "SETTINGS_HUB_REGISTERED";
	
	/**
	 * Image cache limit in kilobytes; callers multiply by 1024, so the default 5000 trims the
	 * cache to 5,120,000 bytes.
	 */
	public static final String STORE_CACHE_MAX_SIZE_K = "STORE_CACHE_MAX_SIZE_K";
	private static final int STORE_CACHE_MAX_SIZE_K_DEFAULT = 5000; //5M
	
	public static final String STORE_PROXY_CATEGORY_PAGE = "STORE_PROXY_CATEGORY_PAGE";
	public static final String STORE_PROXY_PACKAGE_PAGE = "STORE_PROXY_PACKAGE_PAGE";
	public static final String STORE_PROXY_MAX_ITEMS    = "STORE_PROXY_MAX_ITEMS";
	public static final String STORE_PROXY_MAX_ITEMS_SMALL = "STORE_PROXY_MAX_ITEMS_SMALL";
	
	/**
	 * Passing a negative timeout to showWaitDialog when no dialog is open skips the timer, so the
	 * dialog stays until hideWaitDialog is called.
	 */
	public static final int NO_TIMEOUT = -1;
	public static final int defaultTimeout = 60000;		// 60 sec
	private static final long LONG_WAIT    = 2 * 60000;	//120 sec
	
	protected static final String LOG_TAG = "STORE_APP";

	public static final long DAY_IN_MS = 86400000L;
	
	/**
	 * Returned by getProcessIdentifier and used as the IPC session name in onCreate when the
	 * application has no name.
	 */
	static final String PROCESS_ID = "StoreApp";
	
	/**
	 * Temporary record store of serialized items written by addItemToTempCache and read back, then
	 * emptied, by onResume to refresh lastRedirectedItem.
	 */
	static final String TEMP_ITEM_STORAGE = "TEMP_ITEM_STORAGE";
	/**
	 * Record store of downloaded track previews; record ids are kept in AppStoreItem.trackPreview
	 * and the store is emptied on create and destroy.
	 */
	static final String TRACK_STORAGE = "TrackStorage";
	
	/**
	 * Menu ids handled by onMenu; onMenu and handleSearchAndHomeButtons use the same numbers
	 * written as literals, so changing a value here needs the matching cases changed too.
	 */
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
	
	/**
	 * Sort indices in the same order as the rows of SortModel; showSortDialog returns one of them
	 * in its result vector.
	 */
	static final int SORT_POPULARITY = 0;
	static final int SORT_PRICE = 1;
	static final int SORT_RATING = 2;
	static final int SORT_TITLE = 3;
	
	/* Main views id */
	public static final int VIEW_TYPE_NO_SPECIFIED 			= 0;
    /**
     * View type numbers stored in PageInfo.viewType; fillPage's default branch dispatches on 5, 6
     * and 7, and setCategoryView chooses between them.
     */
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
    
    /**
     * Bit flags combined into the fl argument of purchaseItem; for example 1 | 16 = 17 buys an
     * album and passes no message to startDownload, while the album thank-you is still shown.
     */
    public static final int PURCHASE_FLAG_ALBUM = 1;// purchase of a whole album
    public static final int PURCHASE_FLAG_CLIENT_UPDATE = 2;   //flag for updating the client
    public static final int PURCHASE_FLAG_GOTO_MY_PURCHASES = 4;
    public static final int PURCHASE_FLAG_DELAYED_DOWNLOAD  = 8;
    
    public static final int PURCHASE_FLAG_DONT_SHOW_THANK_YOU = 16;
	
    /**
     * Layout names for LayoutItem.createLayout; each custom dialog here is created under the
     * container id dialog, which hideDialog removes.
     */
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
	
	/**
	 * Argument names written by tryRedirect as name/value pairs and read back by findArg in
	 * doHandleArguments.
	 */
	private static final String ARG_PARAM_ID = "-id";
	private static final String ARG_PARAM_VIEW_TYPE = "-vtype";
	private static final String ARG_PARAM_VIEW_ID = "-vid";
	private static final String ARG_PARAM_SERIALIZED_ENVIRONMENT = "-se";
	private static final String ARG_PARAM_SERIALIZED_ITEM = "-si";
	private static final String ARG_PARAM_SET_RINGTONE = "-set_ringtone";
	
	/**
	 * Player states held in currentState and reported to MediaListener views by playerUpdate.
	 */
	public static final int STATE_NONE = 0;
	public static final int STATE_PLAYING = 1;
	public static final int STATE_PAUSED = 2;
	
	/** The running application instance */
	private static 		StoreApp 	This;
	
	/**
	 * IPC link to the engine process: session, downloads, shared config text and session cookie
	 * all go through it; it is null until onCreate creates it.
	 */
	public IPCWrapper ipc;
	protected StreamStorage trackStorage;
	
	/**
	 * Network observer registered in onCreate; its status bits drive ifWiFiActive, getIsLoggedIn
	 * and onNetworkStatusChange.
	 */
	Telephony telephony;
	/**
	 * Login flag cleared on create and on each network change, set by several login paths and by
	 * incoming environment arguments; PageInfo copies it so a page can tell it is stale.
	 */
	private boolean isLoggedIn;
	//Last downloaded item. Used until the profile is updated with the purchase
	public static Vector 	downloadingItems;
	/**
	 * Set by processNextPage when a genre id starts with TTG__, read once by setCategoryView to
	 * also fetch top albums, then reset.
	 */
	public static boolean fatchTopAlbums = false;
	
	/**
	 * Containers found by setHeaderLogo on the current layout; goBack and
	 * handleSearchAndHomeButtons toggle them, so they refer to whichever layout ran setHeaderLogo
	 * last.
	 */
	LayoutContainerItem menuContainer;
	LayoutContainerItem contactsContainer;
	/**
	 * The custom dialog currently built by one of the dialog methods.
	 */
	private LayoutContainerItem dialogContainer;
	
	/**
	 * Created when the EULA must be shown, either at start or later by checkEula.
	 */
	private EulaView eulaView;
	private MediaManager mediaManager;
	private int currentState;
	/**
	 * Item last handed to the other application; onResume replaces its fields with a newer stored
	 * copy when the user comes back.
	 */
	private StoreEngine.AppStoreItem lastRedirectedItem;
	/**
	 * Argument array already processed; onResume compares by reference, so only a new array object
	 * triggers handleArguments again.
	 */
	private String[] lastArguments;
	/**
	 * Time of the last interactive login in milliseconds; 0 means none, which makes
	 * checkTimeThreshold return false.
	 */
	private long lastLoginTime;
	// accumulator of purchases for all active session (since last exit)
	private float purchaseAccumulator;
    /**
     * Holds the store list returned by getStoresVector; set by the store list update.
     */
	private Vector updatedStoreList;
	/**
	 * User data handed back to the current dialog listener's onResult.
	 */
	private Object userData;
	
	/**
	 * Set on the first client version check so CheckAndSendODPClientUpdatesToCurrentView asks the
	 * server at most once per process.
	 */
	boolean isRunOnce;
	/**
	 * Login dialog state: iUserName keeps the typed name between openings until a login succeeds
	 * or is cancelled, and iFailedMessage keeps the raw failure text.
	 */
	String iPassword, iUserName = "", iFailedMessage;
	/**
	 * False while the login dialog is on screen, true once it is closed by a result.
	 */
	boolean iLoginHide = true;
	
	static final String PRODUCT_ID="StoreApp";
	
	/**
	 * Menu entries built from a number, an id, a label and an icon; onCreate clears flag bit
	 * 0x2000 of the MENU_BACK entry when the manufacturer code is 1.
	 */
	private MenuItemWrapper[] menu= {
		new MenuItemWrapper(1, MENU_TMOBILE_HUB, ResourceBundle.getString("TXT_TMOBILE_HUB"), "menu_icon_music_hub"),
  		new MenuItemWrapper(1, MENU_MY_STUFF, ResourceBundle.getString("TXT_MY_STUFF"), "menu_icon_my_stuff"),
		new MenuItemWrapper(1, MENU_MH_SETTINGS, ResourceBundle.getString("TXT_PERSONAL_SETTINGS"), "menu_icon_personal_settings"),
  		new MenuItemWrapper(1, MENU_MANAGE_CALLTUNES, ResourceBundle.getString("TXT_TEXT_CALLERTUNES"), "menu_icon_manage_callertunes"),
  		new MenuItemWrapper(1, MENU_HELP, ResourceBundle.getString("TXT_HELP"), "menu_icon_help"),
  		new MenuItemWrapper(2, MENU_BACK, null, null),
  		new MenuItemWrapper(8, MENU_EXIT, null, null)
		};
	/**
	 * Empty menu returned by getMenu when the manufacturer code is 11.
	 */
	private MenuItemWrapper[] menuiPhone= {
		};

	// item whose download is postponed until completeDelayedDownload() is called
	StoreEngine.AppStoreItem delayedDownloadItem = null;
	
	/**
	 * Set by processAPITask for a games link; setHeaderLogo then shows the game_base image in the
	 * mall app type.
	 */
	boolean isGameBase = false;
	/**
	 * True while a client update check is pending; continueSendHomeToCurrentView sets it and
	 * CheckAndSendODPClientUpdatesToCurrentView clears it when no update is offered.
	 */
	boolean isCheckClientUpdateProcess = false;
	
	/**
	 * True between showUpdateWait and onClientUpdateInstall or a failed startDownload.
	 */
	boolean isClientUpdateWaitDialogShown = false;
	
	/**
	 * Set when started to set a ringtone; showBuble then exits the process after its three second
	 * bubble, and tryRedirect forwards the flag with -set_ringtone.
	 */
	boolean arrivedFromSetRingtone = false;
	
	/** store history **/
	private static Vector historyV = new Vector();
	
	/**
	 * Parsed proxy configuration; set by setConfig, cleared by clearConfigValues and onDestroy,
	 * and null until loadConfig completes, so many helpers check it first.
	 */
	private ProxyHelper.PROXYConfig storeConfigValues;
	
	/**
	 * Setting keys; SETTINGS_PARENTAL, CUSTOMER_TYPE, SETTINGS_FTM_SUPPORTED and the show-more
	 * counter are filled by parseSubscriberParams from the login response.
	 */
	public static String SETTINGS_PARENTAL = "SETTINGS_PARENTAL";
	public static String CUSTOMER_TYPE = "CUSTOMER_TYPE";
	public static String SETTINGS_GET_NOTIFIED = "SETTINGS_GET_NOTIFIED";
	public static String SETTINGS_FTM_SUPPORTED = "SETTINGS_FTM_SUPPORTED";
    //settings based caching of show more instruction counter
	public static String SHOW_MORE_INSTRUCTIONS_COUNTER = "SHOW_MORE_INSTRUCTIONS_COUNTER";
	
	/**
	 * Prefix of per-index setting keys; setConfig stores host i under this name followed by the
	 * number i.
	 */
	public static String SETTINGS_MMS_PDN_ROUTING_HOST = "SETTINGS_MMS_PDN_ROUTING_HOST";
		
	/**
	 * Pending thank-you message: resource id, price for the placeholder and the listener run on
	 * Continue; kept in thankYouPageData so checkReopenThankYouPage can show it again.
	 */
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
	
	/**
	 * Non-null only while a thank-you message waits for Continue; each thank-you listener sets it
	 * back to null.
	 */
	public ThankYouPageData thankYouPageData = null;
	
	//the session cookie persist on the current network 
	private String sessionCookie=null;
	
	/**
	 * Last successful subscriber response kept by parseSubscriberParams; exitProcess drops it.
	 */
	public Vector sessionInfo=null;
	
	/** Skip registration for this current session **/
	private boolean skipRegistrationForCurrentSession = false;
	
	/**
	 * Raw JSON text of the configuration, shared between the two applications through IPC and
	 * parsed by loadConfig.
	 */
	public String configFile = null;
	/**
	 * Forces loadConfig to refetch from the server; set by checkTimeThreshold and cleared when a
	 * fetch succeeds.
	 */
	public boolean forceReloadConfigFile = false;
	
	/**
	 * Listener of the dialog now on screen; hideDialog asks it whether the dialog may be replaced.
	 */
	private DialogBase.DialogListener listener;

	/**
	 * Last engine action seen in a response by checkJsonError, other than type 14; a 403 answer
	 * passes it to showLogin so it can be posted again after login.
	 */
	private StoreEngine.Action lastRetriedAction = null;
	
	///////////////////////////////
	/**Serialized searching data**/
	///////////////////////////////
	private String[] searchDictionary = null;
	/**
	 * Store name last computed by getCurrentStoreName.
	 */
	public String lastStoreName = "";

	///////////////////////////
	
	LayoutListItem menuList;
	LayoutListItem sortTypeList;
	
	/**
	 * Backing model of the sort dialog; its selectedIndex is both the radio button shown and the
	 * value returned.
	 */
	public SortModel sortModel = new SortModel();
	
	/**
	 * Continuation run once music hub registration is found complete or skipped, and also when a
	 * default login dialog is cancelled.
	 */
	public Runnable callAfterRegistration = null;
	
	//============================ Wait Dialogs ============================//
	private DialogWait dlgWait = null;
	/**
	 * Toast dialog shown by showToastPopup; only one exists at a time.
	 */
	private DialogBase dlgToast = null;
	
	/**
	 * Fires when a wait dialog's timeout runs out and closes it; hideWaitDialog resets it so a
	 * stale timeout cannot close a later dialog.
	 */
	SCTimer waitDialogTimer = new SCTimer(new SCTimer.SCTimerListener()
	{
		@Override
		public void scTimerOnTimer(Object p1)
		{
			hideWaitDialog();
		}
	});
	
	/**
	 * Publishes the instance in This before anything else so getStoreApp works from static helpers
	 * and nested classes.
	 */
	public StoreApp(ProcessAccess appWrapper)
	{
		super(appWrapper);
		This = this;
	}
	
	 /**
	  * A wait dialog exists exactly while dlgWait is non-null.
	  */
	 public boolean isWaitDialogShown()
	 {
		 return dlgWait != null;
	 }
	 /**
	  * Restarts the timer of the open wait dialog with its remaining time; since the title is
	  * unchanged, showWaitDialog only resets the timer.
	  */
	 public void refreshWaitDialogShown()
	 {
		 if(dlgWait != null)
		 {
			 showWaitDialog(dlgWait.getTitle(), waitDialogTimer.getRemainingTime());
		 }
	 }

	/**
	 * An open dialog with the same title only gets its timer restarted; a different title closes
	 * the open one and recurses, which then creates a new dialog because dlgWait is now null. For
	 * example, showWaitDialog of A with 60000 while B is shown closes B and opens A with a 60 s
	 * timer. With no dialog open, a negative timeout creates one without a timer.
	 */
	public void showWaitDialog(String title, long timeout)
	{
		FactoryLogger.getLogger().write("WAIT", "showWait: dlgWait[" + (dlgWait == null) + "] timeout[" + timeout + "]");
		if ((dlgWait != null) && (timeout >= 0))
		{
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
	
	/**
	 * Logs one frame of the calling stack for tracing, then dismisses the dialog and resets
	 * waitDialogTimer; with no dialog open only the log line is written.
	 */
	public void hideWaitDialog()
	{
		StackTraceElement[] cause = Thread.currentThread().getStackTrace();
		FactoryLogger.getLogger().write("WAIT","hideWaitDialog ["+cause[3].getClassName()+" "+cause[3].getMethodName()+" "+cause[3].getLineNumber()+"]");
		if (dlgWait != null)
		{
			dlgWait.dismiss(0);
			dlgWait = null;
			waitDialogTimer.resetTimer();
		}
	}
	
	/**
	 * Shows msg only if no toast is on screen, but each call starts its own timer and the first
	 * one to fire closes the shared toast. For example, a second message 2 s into a 3 s toast is
	 * not shown and the toast still closes at 3 s.
	 */
	public void showToastPopup(String msg, int delay)
	{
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

	/**
	 * Runs on each return to the foreground. New arguments are handled first and end the method,
	 * skipping the redirected item refresh and super.onResume; otherwise a stored copy of the last
	 * redirected item, if any, is merged back and the temporary store is emptied.
	 */
	@Override
	public void onResume()
	{
		StoreSettings.loadSettings();
		
		String[] args = getApplicationArguments();
		
		if ((args != null) && (args != lastArguments))
		{
			//show WAIT
			jumpSetView(23, null);
			showWaitDialog();
			if (handleArguments(args))
			{
				lastArguments = args;
				return;
			}
		} 
		else
		{
			lastArguments = args;
		}
		
		if( null != lastRedirectedItem )
		{
			// refresh the redirected item from the stored copies
			StreamStorage tempItemStorage = FactoryStreamStorage.getStreamStorage(TEMP_ITEM_STORAGE, 0);
			Vector allRecords = tempItemStorage.enumerate();
			// Walks the records from the end and stops at the first one with the same id, so only
			// one stored copy is applied.
			for( int i = allRecords.size() - 1; i >= 0; i--)
			{
				Integer rid = (Integer)allRecords.elementAt(i);
				InputStream in = tempItemStorage.getRecord(rid);
				String s;
				try
				{
					// Reads the whole record in one call, sized by available().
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
			// The store is emptied even when no record matched, and the redirected item is
			// forgotten.
			tempItemStorage.deleteAllRecords();
			lastRedirectedItem = null;
		}

		super.onResume();
	}

	/**
	 * Order matters: the placeholder view and wait dialog come first, then settings and the IPC
	 * session, which must exist before loadConfig or any download call, then the network listener,
	 * the view objects, storage and the media manager; the EULA check runs last, deferred through
	 * runSerially.
	 */
	@Override
	public void onCreate()
	{
		String appName = getApplicationName();
		
		// Only the hub sets its own name on the UI manager.
		if (getAppType() == APP_TYPE_HUB)
		{
			getUIManager().setAppName(appName);
		}
		
		// Views are constructed here without keeping references; navigation later names them only
		// by numeric id.
		new DummyView();
		//show WAIT
		jumpSetView(23, null);
		showWaitDialog();
		
		StoreSettings.loadSettings();
		
		// Without an application name the process identifier names the IPC session.
		if(appName == null)
		{
			appName = getProcessIdentifier();

		}

		ipc = new IPCWrapper(appName);
		ipc.setUIListener(this);
		ipc.openSession();
		// Starts the engine application when the session reports no connection.
		if (!ipc.engineConnected())
		{
			UtilsOS.runApplication("SilentVVMEngine", null, false);
		}
		getUIManager().cleanupImageCache(StoreSettings.get(STORE_CACHE_MAX_SIZE_K, STORE_CACHE_MAX_SIZE_K_DEFAULT) * 1024);
		
		telephony = FactoryTelephony.getTelephonyObserver();
		telephony.addNetworkListener(this);
		
		// A fresh process has no login time and no accumulated purchases, so both thresholds start
		// inactive.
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
		
		StoreSettings.loadSettings();
		
		// Preview records from an earlier run are discarded.
		trackStorage = FactoryStreamStorage.getStreamStorage(TRACK_STORAGE, 1);
		trackStorage.deleteAllRecords();
		
		mediaManager = FactoryMediaManager.getMediaManager();
		currentState = STATE_NONE;
		
		lastRedirectedItem = null;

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
					// EULA_ACCEPTED equal to 1 goes straight to the registration check and home;
					// otherwise the EULA view (id 12) is shown and startup continues from there.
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
	
	/**
	 * Returns the mall identifier for every app type.
	 */
	public String getAppNameForProxy()
	{
		getAppType();
		return MALL_APP_IDENTIFIER;
	}
	
	/** Return store specific key (hash) for request to proxy server
	 */			
	public String getCatalogMappingKey() {
		String appType;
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
	
	/**
	 * Closes the IPC session first, then releases the dialog, player, previews and configuration,
	 * and clears the arguments so a later start does not replay them.
	 */
	@Override
	public void onDestroy()
	{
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
	  * Drops null entries, since setView appends null when no history text is given, then returns
	  * a single space for an empty history, the only entry, or the last two joined by a bar; for
	  * example Home, null, Games, Puzzles gives Games | Puzzles. setBreadCrumbs relies on the
	  * single space being shorter than two characters.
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

	/**
	 * Falls back to 100000 until the configuration is loaded.
	 */
	public int getMaxSearchResults()
	{
		return (storeConfigValues != null) ? storeConfigValues.maximumSearchResults : 100000;
	}
	
	/**
	 * Copies the bytes of the image named drawable into the image cache under the key imageType,
	 * so later lookups of that default name find this image. Empty names and the generic
	 * loading_icon key are left alone, and a read failure leaves the cache unchanged.
	 */
	public void setDefaultImage(String imageType, String drawable)
	{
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
			imgdata = new byte[is.available()];
			is.read(imgdata);
			is.close();

			getUIManager().setImageInCache(imageType,imgdata);
		} catch(IOException ioe)
		{
			return;
		}
	}
	
	/**
	 * Builds default_ plus the lower-cased type with spaces turned into underscores, e.g. Ring
	 * Tone gives default_ring_tone. Only the six promotion slot ids and the six configured media
	 * types get such a name; any other type falls back to loading_icon.
	 */
	public String getDefaultImage(String itemType)
	{
		String defaultImage = "default_"+CommonUtils.replace(itemType, ' ', '_').toLowerCase();
		if( itemType.equals("large_promotion1") || itemType.equals("large_promotion2") || itemType.equals("large_promotion3") ||
			itemType.equals("small_promotion1") || itemType.equals("small_promotion2") || itemType.equals("small_promotion3") )
			return defaultImage;
		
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

        if( UtilsOS.getManufacturer() == 11 )
        	retMenu = menuiPhone;
        else
        	retMenu = menu;
        
		return retMenu;
 	}

    static StoreApp getStoreApp() {
        return This;
    }    

    /**
     * Dispatches by numeric id: 1 opens view 11, 11 opens view 9, 4 search, 3 and 9 open
     * configured URLs, 8 exits. Ids 5 and 10 open home when already in the matching app type and
     * otherwise views 22 and 24, which jumpNextPage hands over; e.g. id 10 in the mall gives view
     * 24, getAppTypeForView returns 2, and tryRedirect starts the hub with -vid 1.
     */
    public void  onMenu(int id, Object context)
    {
        switch (id)
        {
        case 1:
        {
            jumpNextPage(11);                    
            break;
        }

        case 5:            
        {
            int appType=getAppType();
            jumpNextPage(appType==1 ? 1 : 22);
            break;
        }

        case 10:
        {
            int appType=getAppType();
            jumpNextPage(appType==2 ? 1 : 24);
            break;
        }
        case 4:
        {
            jumpNextPage(getSearchViewId());
            break;
        }
            
        case 11:
        {
            jumpNextPage(9);
            break;
        }
            
        case 3:     
        {
            String url=StoreSettings.get("URL_HELP_PAGE", "");            
            UtilsOS.invokeNativeBrowser(url);
            break;
        }
            
        case 8:
        {
            exitProcess();    
            break;
        }
           
        case 9: 
        {
            String url=StoreSettings.get("STORE_CALLERTUNES_URL", "");
            UtilsOS.invokeNativeBrowser(url);
            break;
        }
            
        default:
            break;
            
        }

    }

    private boolean ifWiFiActive()
    {
        if(telephony!=null){
            int state = telephony.getNetworkStatus();
            // bit 4 marks an active WiFi connection
            if((state & 4) != 0){
                return true;
            }else{
                return false;
            }
        }        
        return false;
    }

    /**
     * Only on WiFi with a loaded configuration and a recorded login: Time_Threshold is parsed as
     * milliseconds and compared with the time since lastLoginTime. For example, with 600000 and a
     * login 660000 ms ago the limit is reached, the next loadConfig is forced to refetch and the
     * caller gets true. Every other case returns false.
     */
    public synchronized boolean checkTimeThreshold()
    {
        if (ifWiFiActive())
        {
            // shedule login refresh in case of TS threshold reached
            if ((storeConfigValues != null)&&(getLastLoginTime() != 0))
            {
                long tsLimit = Long.parseLong(storeConfigValues.Time_Threshold);
                long currentTime=System.currentTimeMillis();
                FactoryLogger.getLogger().write("STORE_APP", "Check time treshold - ts["+tsLimit+"] current time["+currentTime+"]");
                if (tsLimit <= currentTime - getLastLoginTime())
                {
                    forceReloadConfigFile = true;
                    return true;
                }
            }
            else
            {
				if (getLastLoginTime() == 0)
				{
					return false;
				}
            }
        }

        return false;
    }

    /**
     * Only on WiFi with a loaded configuration and a non-zero total: Money_Threshold is parsed as
     * a whole number and must be strictly below the accumulated purchases. For example, threshold
     * 50 with a total of 52.97 returns true and resets the total to 0, while a total of exactly 50
     * returns false.
     */
    public synchronized boolean checkMoneyThreshold()
    {
        if (ifWiFiActive())
        {
            if ((storeConfigValues != null) && (purchaseAccumulator != 0.0f))
            {// Login forced if there is too much money to be spent
                long moneyThreshold = Long.parseLong(storeConfigValues.Money_Threshold);
                if (moneyThreshold < purchaseAccumulator)
                {
                    purchaseAccumulator = 0.0f;
                    return true;
                }
            }
        }

        return false;
    }

    public void SetGameBase(boolean gameIndex)
    {
        isGameBase = gameIndex;
    }

    boolean GetGameBase()
    {
        return isGameBase;
    }
    
    /**
     * Called by DummyView when it is deactivated: pending engine requests are cancelled and the
     * image cache is trimmed back to its limit.
     */
    public void onViewClosedCleanup()
    {
        StoreEngine.getInstance().cancelAllActions();
        getUIManager().cleanupImageCache(StoreSettings.get("STORE_CACHE_MAX_SIZE_K", 5000)*1024);
    }
    /**
     * Recognises the two configurable insufficient-credit codes (defaults 4241 and 5006) and
     * offers a refill. The first button opens the prepaid link for customer types 2, 4, 5 and 8 or
     * the flex link for 6 and 7, other types do nothing; the second shows the wait dialog and
     * reloads the current view. Returning true tells checkJsonError the error is handled.
     */
    boolean checkInsufficientFunds(int errorCode)
    {
        if (   (errorCode == StoreSettings.get("INSUFFICIENT_CREDIT_ERROR_CODE_1", 4241))
            || (errorCode == StoreSettings.get("INSUFFICIENT_CREDIT_ERROR_CODE_2", 5006)))
        {
            getStoreApp().showQueryDialog(null,
                                 ResourceBundle.getString("TXT_TEXT_REFILL_TXT"),
                                 ResourceBundle.getString("TXT_TEXT_REFILL_BTN"),
                                 ResourceBundle.getString("TXT_BTN_CANCEL"), new DialogBase.DialogListener()
                                                              {
                                                                  @Override
                                                                  public boolean onResult(int result, Object userData)
                                                                  {
                                                                      if (result==0)
                                                                      {
                                                                          int customerType = StoreSettings.get(CUSTOMER_TYPE, 0); 
                                                                          switch (customerType) {
                                                                            case 2:
                                                                            case 4:
                                                                            case 5:
                                                                            case 8:
                                                                                UtilsOS.invokeNativeBrowser(storeConfigValues.PrepaidLink);
                                                                                break;
                                                                            case 6:
                                                                            case 7:
                                                                                UtilsOS.invokeNativeBrowser(storeConfigValues.FlexpayLink);
                                                                                break;
                                                                            default:
                                                                                break;
                                                                            }
                                                                      }
                                                                      else
                                                                      {
                                                                          showWaitDialog();
                                                                          resetCurrentView();
                                                                      }

                                                                      return true;
                                                                  }
                                                              },
                                                              null);
            return true;
        }

        return false;
    }

 
    /**
     * Hides the wait dialog, then maps negative engine codes to texts; -7 to -4 are prefixed with
     * the server error text. Non-negative codes and unlisted negative codes, such as -1, show
     * nothing.
     */
    public void showError(int code, Vector optDescr)
    {
        hideWaitDialog();
        String error=null;
        boolean serverError=false;
        if (code<0)
        {
            switch(code)
            {
            case -11:
            case -10:
            case -3:
                 error=ResourceBundle.getString("TXT_ERROR_ACTION_TIMEOUT");
                 break;
                
            case -9:
                error=ResourceBundle.getString("TXT_ERROR_CANNOT_SAVE_FILE");
                break;
                
            case -8:
                error=ResourceBundle.getString("TXT_ERROR_UNKNOWN_DEVICE");
                break;
                
            case -7:
                error=ResourceBundle.getString("TXT_ERROR_LOGIN_SUSPENDED");
                serverError=true;
                break;
                
            case -6:
                error=ResourceBundle.getString("TXT_ERROR_LOGIN_DELETED");
                serverError=true;
                break;
                
            case -5:
                error=ResourceBundle.getString("TXT_ERROR_LOGIN");
                serverError=true;
                break;
                
            case -4:
                error=ResourceBundle.getString("TXT_ERROR_MCM");
                serverError=true;
                break;
                
            case -2:
                error=ResourceBundle.getString("TXT_ERROR_NETWORK");
                break;

            default:
                return;
            }
            
            if (error!=null)
            {
                if (serverError)
                {
                    DialogBase dlg=getUIManager().createQueryDialog(ResourceBundle.getString("TXT_ERROR_TITLE"),
                                                         ResourceBundle.getString("TXT_SERVER_ERROR")+error,
                                                         ResourceBundle.getString("TXT_CMDOK"), null);
                    
                    dlg.show(null);
                }
                else
                {
                    DialogBase dlg=getUIManager().createQueryDialog(ResourceBundle.getString("TXT_ERROR_TITLE"),error,
                                                         ResourceBundle.getString("TXT_CMDOK"), null);
                    
                    dlg.show(null);
                }
            }
        }
    }

    public String getItemImage(StoreEngine.AppStoreItem currentItem,
                               LayoutImageItem         imageItem,
                               LayoutContainerItem     container,
                               String                  imageUrl)
    {
        return getItemImage(currentItem, imageItem, container, imageUrl, null);
    }
    
    /**
     * Returns the image to draw now: the URL itself when cached, else a default name from the
     * image item's id or loading_icon. A cache miss also starts a fetch; on success the image is
     * cached under that default name too, the item switches to the URL, the container is shown and
     * laid out, and listener gets result 0 with the URL as parameter. Failed fetches keep the
     * default and do not call listener.
     */
    public String getItemImage(StoreEngine.AppStoreItem currentItem,
                               LayoutImageItem         imageItem,
                               LayoutContainerItem     container,
                               String                  imageUrl,
                               final StoreEngine.AppStoreListener listener)
    {
        String imageFileName;
        
        if (getUIManager().isImageInCache(imageUrl))
        {
            FactoryLogger.getLogger().write("STORE_APP", "[IN CACHE] - "+imageUrl);
            imageFileName=imageUrl;
        }
        else
        {
            FactoryLogger.getLogger().write("STORE_APP", "[NOT IN CACHE] - "+imageUrl);

            if (imageItem!=null)
            {
                imageFileName=getDefaultImage(imageItem.getId());
            }
            else
            {
                imageFileName=getDefaultImage();
            }

            if ((imageUrl!=null)&&(imageUrl.length()>0))
            {
                StoreEngine.getInstance().fetchImage(imageUrl, new StoreEngine.AppStoreListener()
                                                                 {
                                                                     @Override
                                                                     public void onCallback(int result, 
                                                                                            Vector items, 
                                                                                            Object param)
                                                                     {
                                                                         if ((result==0)&&(items!=null)&&(items.size()>0))
                                                                         {
                                                                             UIManager.CachedImage ci=getUIManager().getImage(imageUrl);
                                                                             
                                                                             if (imageItem!=null)
                                                                             {
                                                                                 setDefaultImage(getDefaultImage(imageItem.getId()), imageUrl);
                                                                                 imageItem.setImage(imageUrl);
                                                                                 if (container!=null)
                                                                                 {
                                                                                     container.setVisible(true);
                                                                                     container.setEnabled(true);
                                                                                     container.layoutItems();
                                                                                 }
                                                                                 // In debug builds logs url, time, size, source size
                                                                                 // and displayed size as one comma-separated trace
                                                                                 // line.
                                                                                 if (UtilsOS.isDebug())
                                                                                 {
                                                                                     if (ci!=null)
                                                                                     {
                                                                                         Hashtable data=(Hashtable)param;
                                                                                         FactoryLogger.getLogger().
                                                                                             write("TRACE_APP",
                                                                                                   data.get("url")+","+
                                                                                                   data.get("total_time")+","+
                                                                                                   data.get("size")+","+
                                                                                                   ci.getSourceWidth()+","+
                                                                                                   ci.getSourceHeight()+",ImageItem,"+
                                                                                                   imageItem.getWidth()+","+
                                                                                                   imageItem.getHeight());
                                                                                     }
                                                                                 }                                                                                   
                                                                             }
                                                                             
                                                                             if (listener!=null)
                                                                             {
                                                                                 listener.onCallback(0, null, imageUrl);
                                                                             }
                                                                         }
                                                                     }
                                                                 });              
            }
        }

        return imageFileName;
    }

    /**
     * List variant: a null URL gives null, a cached URL gives itself, and otherwise a default is
     * returned while fetchImage refreshes the row later. Rows for store entries (type 1) use their
     * store's media type default, others loading_icon.
     */
    public String getItemImage(LayoutItem itemsList,
                               ListModelEx itemsModel,
                               int             index,
                               String          imageUrl)

    {
        String imageFileName=null;

        if (imageUrl==null)
        {
            imageFileName=null;
        }
        else if (getUIManager().isImageInCache(imageUrl))
        {
            FactoryLogger.getLogger().write("STORE_APP", "[IN CACHE] - "+imageUrl);
            imageFileName=imageUrl;
        }
        else
        {
            FactoryLogger.getLogger().write("STORE_APP", "[NOT IN CACHE] - "+imageUrl);
            ProxyHelper.PROXYConfigStore store=null;

            if (itemsModel!=null)
            {
                 StoreEngine.AppStoreItem curItem=itemsModel.getAppStoreItemAt(index);
                 // type 1 marks a store entry
                 if ((curItem!=null)&&(curItem.type==1))
                 {
                     store=getStoreById(curItem.id);
                 }
            }

            if (store!=null)
            {
                imageFileName=getDefaultImage(store.mediaType);
                fetchImage(imageUrl, itemsList, itemsModel, index);
            }
            else
            {
                imageFileName=getDefaultImage();
                fetchImage(imageUrl, itemsList, itemsModel, index);
            }
        }

        return imageFileName;
    }

    /**
     * Plays the preview bytes saved by downloadTrackPreview under trackId, registering this as the
     * player listener.
     */
    void trackPlay(int trackId)
    {
        StorageInputStream is=trackStorage.getRecord(trackId);
        mediaManager.startPlay(is, "", this, true);
    }

    void trackStop()
    {
        mediaManager.stopPlayer();
    }

    
    void ringtonePlay(String url)
    {
        mediaManager.startPlay(url, this, true);
    }

    void ringtoneStop()
    {
        mediaManager.stopPlayer();
    }

    /**
     * hasRecord returns 0 for an existing record here.
     */
    boolean trackExist(int trackId)
    {
        return trackStorage.hasRecord(trackId)==0;
    }

    /**
     * True only in STATE_PLAYING.
     */
    boolean isMediaPlay()
    {
        return currentState==1;
    }
  
    /**
     * Downloads preview bytes from trackItem.url, stores them as a new record in trackStorage,
     * keeps the record id in trackItem.trackPreview and sends update 22. Failures show the error
     * and report it to the view with update type 22.
     */
    void downloadTrackPreview(final PageInfo page,
                              final StoreEngine.AppStoreItem trackItem)
    {
        StoreEngine.getInstance().downloadTrackPreview(trackItem.url, new StoreEngine.AppStoreListener()
                                                                {
                                                                    @Override
                                                                    public void onCallback(int result, Vector items, Object param)
                                                                    {
                                                                        if (result<0)
                                                                        {
                                                                            showError(result, items);
                                                                            SendErrorToCurrentView(result, 
                                                                                                         page,
                                                                                                         22);
                                                                        }
                                                                        else
                                                                        {
                                                                            int id=trackStorage.addRecord();
                                                                            StorageOutputStream os=trackStorage.openOutputStream(id);

                                                                            try
                                                                            {
                                                                                os.write((byte[])items.elementAt(0));

                                                                                os.close();
                                                                            }
                                                                            catch (Exception e)
                                                                            {
                                                                                FactoryLogger.getLogger().
                                                                                    write(3, "STORE_APP", e);
                                                                            }

                                                                            trackItem.trackPreview=id;
                                                                            if (getCurrentView() instanceof PageUpdateListener)
                                                                            {
                                                                                ((PageUpdateListener)getCurrentView()).
                                                                                    onUpdate(22,
                                                                                             page);
                                                                            }
                                                                        }
                                                                    }
                                                                });
    }

    /**
     * Asks for the preview URL of trackItem and, when results.url is present, stores it in
     * trackItem.url and sends update 21; errors are checked without a dialog.
     */
    void fetchTrackPreview(final PageInfo page,
                           final StoreEngine.AppStoreItem trackItem)
    {
        StoreEngine.getInstance().fetchTrackPreview(trackItem.id, new StoreEngine.AppStoreListener()
                                                           {
                                                               @Override
                                                               public void onCallback(int result, Vector items, Object param)
                                                               {
                                                                   if (!checkJsonError(items, false,result))
                                                                   {
                                                                       JSONParser.JSONObject json= (JSONParser.JSONObject)
                                                                           (((JSONParser.JSONObject)items.elementAt(0)).
                                                                            fieldValue("results"));

                                                                       if (json!=null)
                                                                       {
                                                                           JSONParser.JSONString url= (JSONParser.JSONString)json.fieldValue("url");
                                                                           if (url!=null)
                                                                           {
                                                                               trackItem.url=url.getStr();
                                                                               if (getCurrentView() instanceof PageUpdateListener)
                                                                               {
                                                                                   ((PageUpdateListener)getCurrentView()).
                                                                                       onUpdate(21,
                                                                                                page);
                                                                               }
                                                                           }
                                                                       }
                                                                   }
                                                               }
                                                           });
    }


    /**
     * Starts an image download and, when it succeeds, refreshes whatever shows it: carousels
     * refresh whole, lists only row index, image items take the URL and redraw; a given model has
     * its element updated first. Empty or null URLs do nothing.
     */
    void fetchImage(final String imageUrl, final LayoutItem layoutItem, final ListModelEx itemsModel, final int index)
    {
        if ((imageUrl!=null)&&(imageUrl.length()>0))
        {            
            StoreEngine.getInstance().fetchImage(imageUrl, new StoreEngine.AppStoreListener()
                                                                 {
                                                                     @Override
                                                                     public void onCallback(int result, 
                                                                                            Vector items, 
                                                                                            Object param)
                                                                     {
                                                                         if ((result==0)&&(items!=null)&&(items.size()>0))
                                                                         {
                                                                             UIManager.CachedImage ci=getUIManager().getImage(imageUrl);
                                                                             
                                                                             if (layoutItem!=null)
                                                                             {
                                                                                 if (layoutItem instanceof LayoutCarouselItem)
                                                                                 {
                                                                                     if (itemsModel!=null)
                                                                                     {
                                                                                         itemsModel.updateElementAt(index);
                                                                                     }
                                                                                     
                                                                                     LayoutCarouselItem carousel=
                                                                                         (LayoutCarouselItem)layoutItem;
                                                                                     carousel.refresh();
                                                                                     if (UtilsOS.isDebug())
                                                                                     {
                                                                                         if (ci!=null)
                                                                                         {
                                                                                             Hashtable data=(Hashtable)param;
                                                                                             FactoryLogger.getLogger().
                                                                                                 write("TRACE_APP",
                                                                                                       data.get("url")+","+
                                                                                                       data.get("total_time")+","+
                                                                                                       data.get("size")+","+
                                                                                                       ci.getSourceWidth()+","+
                                                                                                       ci.getSourceHeight()+",CarouselItem,"+
                                                                                                       carousel.getWidth()+","+
                                                                                                       carousel.getHeight());
                                                                                         }
                                                                                     }
                                                                                 }
                                                                                 else if (layoutItem instanceof LayoutListItem)
                                                                                 {
                                                                                     if (itemsModel!=null)
                                                                                     {
                                                                                         itemsModel.updateElementAt(index);
                                                                                     }

                                                                                     LayoutListItem list=
                                                                                         (LayoutListItem)layoutItem;
                                                                                     list.refreshElement(index);
                                                                                     if (UtilsOS.isDebug())
                                                                                     {
                                                                                         if (ci!=null)
                                                                                         {
                                                                                             Hashtable data=(Hashtable)param;
                                                                                             MainControl.Rect rect=list.getElementRect(index);
                                                                                             FactoryLogger.getLogger().
                                                                                                 write("TRACE_APP",
                                                                                                       data.get("url")+","+
                                                                                                       data.get("total_time")+","+
                                                                                                       data.get("size")+","+
                                                                                                       ci.getSourceWidth()+","+
                                                                                                       ci.getSourceHeight()+",ListElement,"+
                                                                                                       rect.getWidth()+","+
                                                                                                       rect.getHeight());
                                                                                         }
                                                                                     }
                                                                                 }
                                                                                 else if (layoutItem instanceof LayoutImageItem)
                                                                                 {
                                                                                     LayoutImageItem image=(LayoutImageItem)layoutItem;
                                                                                     image.setImage(imageUrl);
                                                                                     image.redraw();
                                                                                     if (UtilsOS.isDebug())
                                                                                     {
                                                                                         if (ci!=null)
                                                                                         {
                                                                                             Hashtable data=(Hashtable)param;
                                                                                             FactoryLogger.getLogger().
                                                                                                 write("TRACE_APP",
                                                                                                       data.get("url")+","+
                                                                                                       data.get("total_time")+","+
                                                                                                       data.get("size")+","+
                                                                                                       ci.getSourceWidth()+","+
                                                                                                       ci.getSourceHeight()+",ImageItem,"+
                                                                                                       image.getWidth()+","+
                                                                                                       image.getHeight());
                                                                                         }
                                                                                     }
                                                                                 }
                                                                             }                                                                                   
                                                                         }
                                                                     }
                                                                 });              
        }
    }

    /**
     * Prices above zero are rounded to cents through tenths of a cent, split into dollars and a
     * two-digit cents part and put into the TXT_PRICE_USD pattern after the prefix. For example
     * 1.5 gives 1500, then 150, so 1 and 50 make 1.50, and 4.0 gives 4 and 0, written 4.00. Zero
     * becomes the free text and negative prices return the prefix unchanged.
     */
    String formatPrice(String prefix, float price){
        if (price > 0){
            // price in tenths of a cent, rounded to cents
            int pr = (int) (price*1000);
            pr = Math.round(pr/10f);
            int d = (int) (pr/100f);
            int c = (int) (pr%100f);
           
            String dollars = Integer.toString(d);
            // Cents below ten get a leading zero, so 5 cents reads .05.
            String cents = (c < 10 ? ".0" : ".")+Integer.toString(c);
            prefix = CommonUtils.format(prefix+" "+ResourceBundle.getString("TXT_PRICE_USD"),
                               new String[]{dollars+cents});    
        }
        else if (price == 0){
            prefix = ResourceBundle.getString("TXT_FREE");
        }
        return prefix;
    }
    
    /**
     * The suffix is only appended for positive prices, so free and unpriced items show none.
     */
    String formatPrice(String prefix, float price, String suffix){
        String ret=formatPrice(prefix, price);
        if (price > 0){
            ret += suffix;
        }
        return ret;
    }

    /**
     * A known count (0 or more) gives the shortened count text, e.g. 1234 raters become 1K;
     * without a count, a positive average gives an empty string and anything else null.
     */
    String formatRate(StoreEngine.AppStoreItemDetails item)
    {
        return (item.ratedTimes >= 0) ? CommonUtils.format(ResourceBundle.getString("TXT_RATES_COUNT"),
                                               new String[]{shortenRateNumberPresentation(item.ratedTimes)}) :
                                        (item.ratingAverage > 0) ? "" : null;
    }

    String formatRate(StoreEngine.AppStoreItem item)
    {
        return (item.ratedTimes >= 0) ? CommonUtils.format(ResourceBundle.getString("TXT_RATES_COUNT"),
                                               new String[]{shortenRateNumberPresentation(item.ratedTimes)}) :
                                        (item.ratingAverage > 0) ? "" : null;
    }

    /**
     * Null hides the rating bar when both count and average are negative; otherwise the average is
     * shown out of 5.
     */
    public LayoutItem.ProgressValues formatRateProgress(StoreEngine.AppStoreItemDetails item)
    {
        return (item == null) || (item.ratedTimes<0 && item.ratingAverage<0) ? null :
                                 new LayoutItem.ProgressValues(item.ratingAverage, 5);
    }

    public LayoutItem.ProgressValues formatRateProgress(StoreEngine.AppStoreItem item)
    {
        return (item.ratedTimes<0 && item.ratingAverage<0) ? null :
                                 new LayoutItem.ProgressValues(item.ratingAverage, 5);
    }


    /**
     * Requests a download URL for the chosen billing model and opens it in the browser; the
     * listener gets 1 on failure and 0 on success.
     */
    void getAndInstall(final StoreEngine.AppStoreItemDetails itemDetails,
                       final String               billingModel,
                       final DialogBase.DialogListener listener)
    {
        showWaitDialog();
        
        StoreEngine.getInstance().download(itemDetails.id, billingModel, new StoreEngine.AppStoreListener()
                                                              {
                                                                  @Override
                                                                  public void onCallback(int result,
                                                                                         Vector items,
                                                                                         Object param)
                                                                  {
                                                                      hideWaitDialog();
                                                                      if (result<0)
                                                                      {
                                                                          showError(result, items);
                                                                          if (listener != null)
                                                                          {
                                                                              listener.onResult(1, null);
                                                                          }
                                                                      }
                                                                      else
                                                                      {
                                                                          String url= (String)items.elementAt(0);
                                                                          
                                                                          invokeURL(url);
                                                                          
                                                                          listener.onResult(0, null);
                                                                      }
                                                                  }
                                                              });
    }

    /**
     * On manufacturer code 11 the STORE_BROWSER_LAUNCHED setting is saved as 1 before the browser
     * opens.
     */
    static void invokeURL(String url)
    {
        // on manufacturer 11 remember that the browser has been launched
        if(UtilsOS.getManufacturer() == 11){
            StoreSettings.set("STORE_BROWSER_LAUNCHED", 1);
            StoreSettings.saveSettings();
        }
        
        UtilsOS.invokeNativeBrowser(url);
    }

    /**
     * Installable item types, checked for installed packages by checkDownload and for install
     * buttons by getButtonType.
     */
    public static boolean isInstallable(StoreEngine.AppStoreItem item)
    {
        return ((item!=null) &&
                ((item.type==129)||
                 (item.type==130)||
                 (item.type==11)||
                 (item.type==2457)||
                 (item.type==170)));
    }
    /**
     * Returns false and keeps the dialog when its listener refuses to be skipped, which stops the
     * caller from opening a new dialog. Otherwise the listener is dropped and the dialog container
     * removed; with no dialog open this still returns true.
     */
    public boolean hideDialog()
    { 
        if (listener!=null)
        {
            if (!listener.canBeSkipped())
            {
                return false;
            }
            else
            {
                listener=null;
            }
        }
        
        MainControl.getInstance().removeContainer("dialog");
        return true;
    }
    
    public boolean showMessageDialog(String title,
                            String text,
                            String positive,
                            String negative, 
                            DialogBase.DialogListener listener,
                            Object userData)
    {
        return showQueryDialog("msg_dialog", title, text, positive, negative, listener, userData);
    }

    public boolean showQueryDialog(String title,
                         String text,
                         String positive,
                         String negative,
                         DialogBase.DialogListener listener,
                         Object userData)
    {
        return showQueryDialog("query_dialog", title, text, positive, negative, listener, userData);
    }

	/**
	 * Builds the named layout under the dialog id, fills an optional animation, title and text,
	 * and picks the two-button row or a single button by which labels are given. A button press
	 * calls the listener with 0 or 1 and closes the dialog only when the listener returns true or
	 * there is none. Without a negative label, an action named negative also counts as result 0.
	 */
	public boolean showQueryDialog(String layout, String title, String message, final String positive, final String negative, DialogBase.DialogListener listener, Object userData) {
		hideWaitDialog();

		FactoryLogger.getLogger().write("STORE_APP", "showQueryDialog() - hideDialog()");

		if (!hideDialog())
			return false;

		this.listener = listener;
		this.userData = userData;

		try {
			dialogContainer = LayoutItem.createLayout("dialog", layout);
		}catch (Exception ex) {
			FactoryLogger.getLogger().write("STORE_APP", "Error creating dialog");
			FactoryLogger.getLogger().write(ex);
		}

		LayoutAnimationItem animation = (LayoutAnimationItem)dialogContainer.findItem("animation");
		if (animation != null)
			animation.startOneTimeAnimation();

		LayoutTextItem titleItem = (LayoutTextItem) dialogContainer.findItem("title");
		if (titleItem != null)
			titleItem.setText(title);

		LayoutItem textItem = dialogContainer.findItem("text");
		if (textItem instanceof LayoutTextItem)
			((LayoutTextItem)textItem).setText(message);
		else if (textItem instanceof LayoutTextViewItem)
			((LayoutTextViewItem)textItem).setText(message);

		if ((positive != null) && (negative != null)) {
			dialogContainer.findItem("two_buttons").setVisible(true);
			dialogContainer.findItem("single_positive").setVisible(false);
			dialogContainer.findItem("single_negative").setVisible(false);
			dialogContainer.findItem("two_buttons").setEnabled(true);
			dialogContainer.findItem("single_positive").setEnabled(false);
			dialogContainer.findItem("single_negative").setEnabled(false);

			LayoutButtonItem button = (LayoutButtonItem) dialogContainer.findItem("positive");
			button.setLabel(positive);

			button = (LayoutButtonItem) dialogContainer.findItem("negative");
			button.setLabel(negative);
		} else if (positive != null) {
			dialogContainer.findItem("two_buttons").setVisible(false);
			dialogContainer.findItem("single_negative").setVisible(false);
			dialogContainer.findItem("two_buttons").setEnabled(false);
			dialogContainer.findItem("single_negative").setEnabled(false);

			LayoutButtonItem button = (LayoutButtonItem) dialogContainer.findItem("single_positive");
			button.setVisible(true);
			button.setEnabled(true);
			button.setLabel(positive);
		} else if (negative != null) {
			dialogContainer.findItem("two_buttons").setVisible(false);
			dialogContainer.findItem("single_positive").setVisible(false);
			dialogContainer.findItem("two_buttons").setEnabled(false);
			dialogContainer.findItem("single_positive").setEnabled(false);

			LayoutButtonItem button = (LayoutButtonItem) dialogContainer.findItem("single_negative");
			button.setVisible(true);
			button.setEnabled(true);
			button.setLabel(negative);
		}

		dialogContainer.setListener(new LayoutItem.LayoutItemListener() {
			public boolean onAction(String id, int actionEventType) {
				// Only action event type 2 runs the button handling; other events go to the
				// default handler.
				if (actionEventType == 2) {
					if (((positive != null) && (id.equals("positive")))
						|| ((negative == null) && (id.equals("negative")))) {
						if ((StoreApp.this.listener == null) || StoreApp.this.listener.onResult(0, StoreApp.this.userData))
							StoreApp.this.hideDialog();
					} else if ((negative != null) && (id.equals("negative"))) {
						if ((StoreApp.this.listener == null) || StoreApp.this.listener.onResult(1, StoreApp.this.userData))
							StoreApp.this.hideDialog();
					}
				}

				return super.onAction(id, actionEventType);
			}
		});

		// The dialog is appended over the current view; hideDialog removes it by its dialog id.
		MainControl.getInstance().appendContainer(dialogContainer.getContainer(), true);
		return true;
	}

	/**
	 * The result vector is cleared and given the chosen rating when the user confirms. A current
	 * rating of 0 is shown as 1, and each event of type 4 on the rating item moves the new rating
	 * up by one, wrapping from 5 to 1.
	 */
	public boolean showRateDialog(String title, final int currentRating, int ratersCount, final Vector result, Object userData, DialogBase.DialogListener listener) {
		hideWaitDialog();

		if (!hideDialog())
			return false;

		this.listener = listener;
		this.userData = userData;

		try {
			dialogContainer = LayoutItem.createLayout("dialog", "rate_dialog");
		}catch (Exception ex) {
			FactoryLogger.getLogger().write("STORE_APP", "Error creating dialog");
			FactoryLogger.getLogger().write(ex);
		}

		LayoutTextItem titleItem = (LayoutTextItem) dialogContainer.findItem("title");
		titleItem.setText(title);

		LayoutTextItem textItem = (LayoutTextItem) dialogContainer.findItem("raters_text");
		textItem.setText(CommonUtils.format(ResourceBundle.getString("TXT_RATERS_TEXT"),
			new Object[] {new Integer(ratersCount)}));

		LayoutProgressItem progressItem = (LayoutProgressItem) dialogContainer.findItem("current_rating");
		progressItem.setProgress(currentRating==0?1:currentRating, 5);

		final LayoutProgressItem resultItem = (LayoutProgressItem) dialogContainer.findItem("new_rating");
		resultItem.setProgress(currentRating==0?1:currentRating, 5);

		dialogContainer.setListener(new LayoutItem.LayoutItemListener() {
			public boolean onAction(String id, int actionEventType) {
				FactoryLogger.getLogger().write("STORE_APP", "Action " + id);
				if (actionEventType == 2) {
					if (id.equals("positive")) {
						// A zero reading is returned as 1, so a confirmed rating is never 0.
						int pr = resultItem.getProgressValue();
						if (pr == 0)
							pr = 1;
						result.removeAllElements();
						result.addElement(new Integer(pr));

						if ((StoreApp.this.listener == null) || StoreApp.this.listener.onResult(0, StoreApp.this.userData))
							StoreApp.this.hideDialog();
					} else if (id.equals("negative"))
						if ((StoreApp.this.listener == null) || StoreApp.this.listener.onResult(1, StoreApp.this.userData))
							StoreApp.this.hideDialog();
				}
				else if ((actionEventType == 4) && (id.equals("rating"))) {
					// cycle the new rating through 1..5
					int progress = resultItem.getProgressValue();
					progress++;
					if (progress > 5)
						progress = 1;
					resultItem.setProgress(progress, 5);
				}

				return super.onAction(id, actionEventType);
			}
		});

		MainControl.getInstance().appendContainer(dialogContainer.getContainer(), true);
		return true;
	}

	/**
	 * The list shows sortModel starting at curSortType; each list event of type 4 updates the
	 * selection and redraws, and confirming puts the selected index into result.
	 */
	public boolean showSortDialog(String title, int curSortType, final Vector result, DialogBase.DialogListener listener, Object userData) {
		hideWaitDialog();

		if (!hideDialog())
			return false;

		this.listener = listener;
		this.userData = userData;

		try {
			dialogContainer = LayoutItem.createLayout("dialog", "sort_dialog");
		}catch (Exception ex) {
			FactoryLogger.getLogger().write("STORE_APP", "Error creating dialog");
			FactoryLogger.getLogger().write(ex);
		}

		LayoutTextItem titleItem = (LayoutTextItem) dialogContainer.findItem("title");
		titleItem.setText(title);

		final LayoutListItem listItem = (LayoutListItem) dialogContainer.findItem("sort_type_list");
		listItem.setModel(sortModel);
		sortModel.selectedIndex = curSortType;

		dialogContainer.setListener(new LayoutItem.LayoutItemListener() {
			public boolean onAction(String id, int actionEventType) {
				FactoryLogger.getLogger().write("STORE_APP", "Action " + id);
				if (actionEventType == 2) {
					if (id.equals("positive")) {
						result.removeAllElements();
						result.addElement(new Integer(sortModel.selectedIndex));

						if ((StoreApp.this.listener == null) || StoreApp.this.listener.onResult(0, StoreApp.this.userData))
							StoreApp.this.hideDialog();
					} else if (id.equals("negative"))
						if ((StoreApp.this.listener == null) || StoreApp.this.listener.onResult(1, StoreApp.this.userData))
							StoreApp.this.hideDialog();
				} else if (actionEventType == 4) {
					if (id.equals("sort_type_list")) {
						sortModel.selectedIndex = listItem.getSelectedIndex();
						dialogContainer.redraw();
					}
				}

				return super.onAction(id, actionEventType);
			}
		});

		MainControl.getInstance().appendContainer(dialogContainer.getContainer(), true);
		return true;
	}

	public String getDateFromSeconds(long sec) {
		return DateFormatter.format(ResourceBundle.getString("TXT_DATE_MEDIUM"), sec);
	}

	/**
	 * Shows a username and password form. Confirming with both fields filled logs in through
	 * StoreEngine; an engine error closes the form and shows it, while a success accepted by the
	 * listener marks the session logged in, saves the subscriber name, reports preinstalled apps
	 * and stores the subscriber parameters. Cancel passes 1 to the listener.
	 */
	public boolean showLoginDialog(String title, String failedMessage, final Vector result, DialogBase.DialogListener listener, Object userData) {
		hideWaitDialog();
		FactoryLogger.getLogger().write("STORE_APP", "showLoginDialog() - hideDialog()");

		if (!hideDialog())
			return false;

		this.listener = listener;
		this.userData = userData;

		try {
			dialogContainer = LayoutItem.createLayout("dialog", "login_dialog");
		}catch (Exception ex) {
			FactoryLogger.getLogger().write("STORE_APP", "Error creating dialog");
			FactoryLogger.getLogger().write(ex);
		}

		final LayoutTextEditItem editUsername = (LayoutTextEditItem) dialogContainer.findItem("username");
		final LayoutTextEditItem editPassword = (LayoutTextEditItem) dialogContainer.findItem("password");
		LayoutTextItem statusTxt = (LayoutTextItem) dialogContainer.findItem("status_txt");


		// If the message contains '>' followed later by '<', only the text
		// between the first '>' and the last '<' is shown.
		iFailedMessage = failedMessage;
		// For example, <b>Wrong password</b> has > at 2 and the last < at 17, so only Wrong
		// password is shown.
		if (failedMessage != null) {
			int first = failedMessage.indexOf(">");
			int last = CommonUtils.lastIndexOf(failedMessage, "<");            	                
			if ((failedMessage != null) && (first < last)) {
				failedMessage = failedMessage.substring(first + 1, last);
			}
		}
		statusTxt.setText(failedMessage);

		// Prefills the name typed earlier, or the last successful subscriber name.
		editUsername.setText(iUserName.equals("") ? StoreSettings.get("STORE_SUBSCRIBER", "") : iUserName);
		if (UtilsOS.isDebug())
			editPassword.setText("DEBUG_PASSWORD_PLACEHOLDER");

		iLoginHide = false;

		dialogContainer.setListener(new LayoutItem.LayoutItemListener() {
			public boolean onAction(String id, int actionEventType) {
				FactoryLogger.getLogger().write("STORE_APP", "Action " + id);
				if (actionEventType == 2) {
					if (id.equals("login_edit")) {
						editPassword.setFocused(true);
					} else if (id.equals("forgot_password")) {
						String url = StoreSettings.get("FORGOT_PASSWORD_URL", "");
						UtilsOS.invokeNativeBrowser(url);
					} else if (id.equals("register")) {
						String url = StoreSettings.get("REGISTER_URL", "");
						UtilsOS.invokeNativeBrowser(url);
					} else if (id.equals("positive")) {
						iUserName = editUsername.getText();

						// Empty fields keep the form open and show a short toast.
						if (isNullOrEmpty(editPassword.getText()) || isNullOrEmpty(editUsername.getText())) {
							showToastPopup("User name or password empty,try again please", 3000);
							return true;
						}

						LayoutTextItem statusTxt = (LayoutTextItem) dialogContainer.findItem("status_txt");
						statusTxt.setText("Processing...");


						StoreEngine.getInstance().login(editUsername.getText(), editPassword.getText(), new StoreEngine.AppStoreListener() {
							public void onCallback(int resultCode, Vector result, Object userData) {
								if (resultCode < 0) {
									StoreApp.this.iLoginHide = true;
									StoreApp.this.hideDialog();
									StoreApp.this.showError(resultCode, result);
								} else if (!StoreApp.this.checkJsonError(result, true, 0)) {
									// Reads the listener through getStoreApp at callback time, so
									// it is the listener of whatever dialog is open when the
									// answer arrives.
									if ((StoreApp.getStoreApp().listener == null) || StoreApp.getStoreApp().listener.onResult(0, StoreApp.getStoreApp().userData)) {
										StoreApp.this.iUserName = "";
										StoreApp.this.iLoginHide = true;
										StoreApp.this.isLoggedIn = true;
										StoreApp.this.hideDialog();

										StoreSettings.set("STORE_SUBSCRIBER", editUsername.getText());
										StoreSettings.saveSettings();

										//preinstalled feature
										StoreApp.this.ipc.preinstalledApp(null);

										if (result.size() > 0)
											StoreApp.this.parseSubscriberParams(result);
									}
								}
							}
						});
					} else if (id.equals("negative")) {
						StoreApp.this.iUserName = "";
						if ((StoreApp.this.listener == null) || StoreApp.this.listener.onResult(1, StoreApp.this.userData)) {
							StoreApp.this.iLoginHide = true;
							StoreApp.this.hideDialog();
						}
					}
				}

				// Each action is reported as consumed, so none reaches the default handler.
				return true;
			}
		});

		MainControl riPocketPC = MainControl.getInstance();

		riPocketPC.appendContainer(dialogContainer.getContainer(), true);
		return true;
	}


	/**
	 * The about layout uses link targets as action ids: ids containing http open the browser, tel:
	 * dials the rest (tel:12345 dials 12345) and mailto: starts a message to the rest; positive
	 * closes the dialog.
	 */
	public boolean showAboutDialog(String title, String failedMessage, final Vector result, DialogBase.DialogListener listener, Object userData) {
		hideWaitDialog();

		if (!hideDialog())
			return false;

		this.listener = listener;
		this.userData = userData;

		try {
			dialogContainer = LayoutItem.createLayout("dialog", "about_dialog");
		}catch (Exception ex) {
			FactoryLogger.getLogger().write("STORE_APP", "Error creating dialog");
			FactoryLogger.getLogger().write(ex);
		}

		dialogContainer.setListener(new LayoutItem.LayoutItemListener() {
			public boolean onAction(String id, int actionEventType) {
				FactoryLogger.getLogger().write("STORE_APP", "Action " + id);
				if (actionEventType == 2) {
					if (id.equals("positive")) {
						StoreApp.this.hideDialog();
					} else if (id.indexOf("http") != -1) {
						UtilsOS.invokeNativeBrowser(id);
					} else if (id.indexOf("tel:") != -1) {
						UtilsOS.callNumber(id.substring("tel:".length()), 0);
					} else if (id.indexOf("mailto:") != -1) {
						UtilsOS.invokeNativeSend(4, id.substring("mailto:".length()), "", "", null, null);
					}
				}

				return super.onAction(id, actionEventType);
			}
		});

		MainControl.getInstance().appendContainer(dialogContainer.getContainer(), true);
		return true;
	}

	/**
	 * Any status change logs the session out and clears the cookie, also in the peer through IPC.
	 * Statuses 1, 2 and 4 reload the current view; 0 also reloads and, with a view shown, reports
	 * the network error, since the empty description selects the TXT_ERROR_NETWORK text.
	 */
	public void onNetworkStatusChange(int newStatus) {
		isLoggedIn = false;
		setSessionCookie(null);

		if ((newStatus == 1) || (newStatus == 2)
			|| (newStatus == 4)
		)
			resetCurrentView();

		if (newStatus == 0) {
			resetCurrentView();
			if (getCurrentView() != null)
				showError(-2, "");
		}
	}

	public void onDownloadStatusChanged(String id, int status) {
	}

	/**
	 * Download errors from the engine: -1 and other codes pass the description to showError(int,
	 * String), which shows it after the server error text when non-empty and the code's own
	 * message otherwise; 403 opens the login dialog.
	 */
	public void onError(String id, int error, String description) {
		if (error == -1) {
			showError(-9, description);
		} else if (error == 403) {
			showLogin(null, null, null);
		} else {
			showError(-2, description);
		}

		FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "", "onError id=" + id + " has error: " + DownloadEngine.getErrorDescr(error));
	}

	/**
	 * Writes bytes by digit count with truncation: under 4 digits as B, 4 to 6 digits drop the
	 * last three as KB, more drop six and add one decimal of MB. For example 999 is 999B, 12345 is
	 * 12KB and 1234567 gives digit 2, so 1.2MB.
	 */
	public static String formatDownloadSize(long size) {//size in Bytes
		String size_str = String.valueOf(size);
		int len = size_str.length();

		if (len < 4)
			size_str = size_str + "B";
		else if (4 <= len && len <= 6) {
			size_str = size_str.substring(0, size_str.length() - 3);
			size_str = size_str + "KB";
		} else if (6 < len) {
			long digit = (size % 1000000) / 100000;
			size_str = size_str.substring(0, size_str.length() - 6);
			size_str = size_str + "." + digit + "MB";
		}
		return size_str;
	}

	/**
	 * Resets the per-session state, shuts down StoreEngine and the IPC session, then lets the base
	 * class end the process.
	 */
	public void exitProcess() {
		hideWaitDialog();
		downloadingItems = null;
		sessionCookie = null;
		sessionInfo = null;
		skipRegistrationForCurrentSession = false;

		StoreEngine.getInstance().destroy();
		if (ipc != null) 
			ipc.closeSession();

		super.exitProcess();
	}

	public void clearConfigValues() {
		storeConfigValues = null;
	}

	public ProxyHelper.PROXYConfig getConfigValues() {
		return storeConfigValues;
	}

	/**
	 * Parses the configuration and saves only the host part of each of the hostNb routing URLs
	 * under an indexed key; an entry that is not a valid URL is saved as an empty string.
	 */
	private void setConfig(JSONParser.JSONObject result) {
		storeConfigValues = ProxyHelper.parseConfig(result);

		for (int i = 0, l = ProxyHelper.PROXYConfig.hostNb; i < l; i++) {			
			String host = "";
			try {
				URL mms_host_url = new URL(storeConfigValues.MMSPDNRoutingHost[i]);
				host = mms_host_url.getHost();
			} catch (Exception ex) {
			}

			StoreSettings.set(SETTINGS_MMS_PDN_ROUTING_HOST + i, host);
		}

		StoreSettings.saveSettings();
	}

	/**
	 * Category types are turned into their item type first, so a page on category 3 yields the
	 * ringtone media type setting.
	 */
	static String getMediaType(PageInfo pageInfo) {
		int type = pageInfo.currentNode.type;

		if (isCategory(type))
			type = getItemTypeOfCategory(type);

		return getMediaTypeOfItemType(type);
	}

	/**
	 * Maps item types to configured media type names; 10 and 170 share wallpaper, 14 and 15 share
	 * music, and unknown types give a single space.
	 */
	static String getMediaTypeOfItemType(int type) {
		if (type == 129)
			return StoreSettings.get("MEDIA_TYPE_APP", "");

		if (type == 130)
			return StoreSettings.get("MEDIA_TYPE_GAME", "");

		if (type == 9)
			return StoreSettings.get("MEDIA_TYPE_RINGTONE", "");

		if ((type == 10) || (type == 170))
			return StoreSettings.get("MEDIA_TYPE_WALLPAPER", "");

		if (type == 11)
			return StoreSettings.get("MEDIA_TYPE_THEME", "");

		if (type == 16)
			return StoreSettings.get("MEDIA_TYPE_CALLERTUNE", "");

		if (type == 15)
			return StoreSettings.get("MEDIA_TYPE_MUSIC", "");

		if (type == 14)
			return StoreSettings.get("MEDIA_TYPE_MUSIC", "");

		return " ";
	}

	/**
	 * Display names for item types; unknown types give a single space.
	 */
	static String getMediaTypeName(int type) {
		if (type == 129)
			return ResourceBundle.getString("TXT_MEDIA_APP");

		if (type == 130)
			return ResourceBundle.getString("TXT_MEDIA_GAME");

		if (type == 9)
			return ResourceBundle.getString("TXT_MEDIA_RINGTONE");

		if (type == 10)
			return ResourceBundle.getString("TXT_MEDIA_WALLPAPER");

		if (type == 170)
			return ResourceBundle.getString("TXT_MEDIA_LIVE_WALLPAPER");

		if (type == 11)
			return ResourceBundle.getString("TXT_MEDIA_THEME");

		if (type == 16)
			return ResourceBundle.getString("TXT_MEDIA_CALLERTUNE");

		if (type == 15)
			return ResourceBundle.getString("TXT_MEDIA_AUDIO");

		if (type == 14)
			return ResourceBundle.getString("TXT_MEDIA_AUDIO");

		return " ";
	}

	/**
	 * Category type to item type; non-category types give 0, which callers treat as unknown.
	 */
	static int getItemTypeOfCategory(int type) {
		switch (type) {
			case 33:
				return 129;
			case 34:
				return 130;
			case 4:
				return 10;
			case 5:
				return 11;
			case 3:
				return 9;
			case 7:
				return 16;
			case 6:
				return 15;
			default:
				return 0;
		}
	}

	// Unknown item types are returned unchanged.
	static int getCategoryOfItem(int type) {
		// Several item types share a category, so a round trip is lossy:
		// getItemTypeOfCategory(getCategoryOfItem(170)) is 10, and the same for 14 gives 15.
		switch (type) {
			case 129:
				return 33;
			case 130:
				return 34;
			case 10:
				return 4;
			case 170:
				return 4;
			case 11:
				return 5;
			case 9:
				return 3;
			case 16:
				return 7;
			case 14:
				return 6;
			case 15:
				return 6;
			default:
				return type;
		}
	}
	
	/**
	 * Compares mediaType with each configured media type in order and returns the first item type
	 * that matches, or 0.
	 */
	static int getItemType(String mediaType) {
		return 
			mediaType.equals(StoreSettings.get("MEDIA_TYPE_APP", "")) ? 129 :
			mediaType.equals(StoreSettings.get("MEDIA_TYPE_GAME", "")) ? 130 :
			mediaType.equals(StoreSettings.get("MEDIA_TYPE_RINGTONE", "")) ? 9 :
			mediaType.equals(StoreSettings.get("MEDIA_TYPE_WALLPAPER", "")) ? 10 :
			mediaType.equals(StoreSettings.get("MEDIA_TYPE_THEME", "")) ? 11 :
			mediaType.equals(StoreSettings.get("MEDIA_TYPE_CALLERTUNE", "")) ? 16 :
			mediaType.equals(StoreSettings.get("MEDIA_TYPE_MUSIC", "")) ? 15 :
			0;
		
	}
	
	/**
	 * Turns a category or package answer into a page and opens the view it needs. With itemType -1
	 * the store is found by the current node's catalog id and gives the item type; otherwise it is
	 * found by type. Either match also supplies the new release, most popular and special offer
	 * catalog ids. The first menu's type then picks the view: 2 opens a category view (18 for a
	 * root category, else 19), 10 and 3 a list or album view.
	 */
	protected void setCategoryView(Vector items, String root, int itemType, String historyStr) {
		PageInfo page = new PageInfo();
        // Errors are shown here, and the page is only built without one.
        boolean hasErr = checkJsonError(items, true, 0);
        JSONParser.JSONObject json = (JSONParser.JSONObject) items.elementAt(0);
        if (json != null) {
        	// check proxy error
            if (!hasErr) {
        		JSONParser.JSONObject json1 = (JSONParser.JSONObject) json.fieldValue(root);
        		Vector menus = ProxyHelper.getProxyMenus(json1);

                ProxyHelper.ExtractMenus extractor = new ProxyHelper.ExtractMenus(menus);
                ProxyHelper.PROXYMenu currentNode = ProxyHelper.getProxyCurrentNode(json1);
                int currentItemType = itemType;
                
                String currentNewRel ="";
                String currentMostPopular ="";
                String currentSpecialOffers ="";
                
                if(itemType == -1)				
                	for(int i=0; i<storeConfigValues.stores.length; i++) {
                		if(currentNode.catalogObjectId.equals(storeConfigValues.stores[i].catalogObjectId)) {
                			currentItemType = storeConfigValues.stores[i].type;
                			currentNewRel = storeConfigValues.stores[i].newReleases;
                			currentMostPopular = storeConfigValues.stores[i].mostPopular;
                			currentSpecialOffers = storeConfigValues.stores[i].specialOffer;
                			break;
                		}
                	}
                else 
                	for(int i=0; i<storeConfigValues.stores.length; i++) {
                		if(currentItemType == storeConfigValues.stores[i].type){
                			currentNewRel = storeConfigValues.stores[i].newReleases;
                			currentMostPopular = storeConfigValues.stores[i].mostPopular;
                			currentSpecialOffers = storeConfigValues.stores[i].specialOffer;
                			break;
                		}	
                	}
                


                page.currentNode = getItemFromMenu(currentNode, currentItemType);
                page.bannerCategoryId = ProxyHelper.getAttribute(currentNode.attributes, "Banner Category");
                page.items = getItemsFromMenus(extractor.menus, currentItemType);
                if(!currentNewRel.equals("")) page.newReleasesCatalogId = currentNewRel;
                if(!currentMostPopular.equals("")) page.mostPopularCatalogId = currentMostPopular;
                if(!currentSpecialOffers.equals("")) page.specialOffersCatalogId = currentSpecialOffers;
                	
                
                 
                // An empty answer only hides the wait dialog.
                if(page.items != null && page.items.length >0 && menus != null && menus.size() > 0) {
                		// Album (R#) and track (T#) ids force item-style handling by changing the
                		// first menu's type to 10.
                		if(page.items[0].id.startsWith("R#") || page.items[0].id.startsWith("T#")) {
                			((ProxyHelper.PROXYMenu)menus.elementAt(0)).type = 10;
                		}
                		if (((ProxyHelper.PROXYMenu)menus.elementAt(0)).type == 2) {
                			if (isRootCategory(currentItemType, root)) {
                				jumpSetView(18, new Params(page));
                			}
                			else {
                				setView(19, new Params(page), historyStr);
                			}
                		}
                		if (((ProxyHelper.PROXYMenu)menus.elementAt(0)).type == 10 || ((ProxyHelper.PROXYMenu)menus.elementAt(0)).type == 3) {
                			// List layout: item type 6 uses viewType 7, pages with a banner
                			// category 5, others 6.
                			if(currentItemType == 6) {
                				page.viewType = 7;
                			}else if (page.checkBanners() != 0)
                				page.viewType = 5;
                			else 
                				page.viewType = 6;
                    		
                			// Album lists open the list view; when top albums were requested the
                			// page opens with them disabled and then fetches them, clearing the
                			// flag. A track list opens the album details view.
                			if (page.items[0].id.startsWith("R#")) {
		                		if(fatchTopAlbums) page.isTopAlbumEnabled = false;	
		                		openStoreItemsListPage(historyStr, page);
		                		if(fatchTopAlbums) {
		                			fatchTopAlbums = false;	
		                			SendTopAlbumsToCurrentView(page);
		                		}
		                	} else if (page.items[0].id.startsWith("T#")) {
		                		openAlbumDetailsView(page, historyStr);
		                	} else 
		                		openStoreItemsListPage(historyStr, page);
		                }
                } 
                else {
                	hideWaitDialog();
                }

            }
        }
	}

	
	/**
	 * Counts the show-more instructions counter down while it is 0 or more, so 2 becomes 1, 0
	 * becomes -1 and -1 stays; then opens view 14.
	 */
	private void openAlbumDetailsView(PageInfo page, String historyStr) {
		int counter = StoreApp.getStoreApp().getShowMoreInstructionsCounter();
		if (counter >=0){
			StoreApp.getStoreApp().updateShowMoreInstructionsCounter(counter - 1);
		}                		
		this.setView(14, new Params(page), historyStr);
	}


	/**
	 * Grouped search by keyword, entity types, one media type (or null for all), title, artist,
	 * ISRC and UPC; the page size is itemsToFetch when positive, else STORE_PROXY_MAX_ITEMS with
	 * default 10. Results arrive as update 26.
	 */
	private void sendGroupedSearchToCurrentView(final PageInfo page) {
		StoreEngine.getInstance().fetchGroupedSearch(page.searchKeyword, page.entityTypes, 
				page.mediaTypesForSearch==null?null:new String[]{page.mediaTypesForSearch}, page.title, page.artist, page.ISRC, page.UPC,
				page.fetchedPageNo, page.itemsToFetch > 0?page.itemsToFetch:StoreSettings.get("STORE_PROXY_MAX_ITEMS", 10), new StoreEngine.AppStoreListener() {
            public void onCallback(int result, Vector items, Object param) {
                FactoryLogger.getLogger().write("STORE_APP", "fetchGroupedSearch: onCallback");
                if (result < 0) {
                    showError(result, items);
                    SendErrorToCurrentView(result, page, 26);
                } else {
                	SendPageToCurrentView(page, 26, items, StoreSettings.get("STORE_PROXY_SEARCH_ROOT_FIELD", "searchResults"), 0);
                }
            }
        });
	}


	/**
	 * Flat search with the same paging rules; results are parsed from the searchResults root and
	 * sent as update 17.
	 */
	protected void SendSearchToCurrentView(final PageInfo page) {
	    StoreEngine.getInstance().fetchSearch(page.searchKeyword, page.entityTypes, page.mediaTypesForSearch,
	    		page.fetchedPageNo, page.itemsToFetch > 0?page.itemsToFetch:StoreSettings.get("STORE_PROXY_MAX_ITEMS", 10), new StoreEngine.AppStoreListener() {
	        public void onCallback(int result, Vector items, Object param) {
	            FactoryLogger.getLogger().write("STORE_APP", "fetchSearch: onCallback");
	            if (result < 0) {
	                showError(result, items);
	                SendErrorToCurrentView(result, page, 17);
	            } else {
	            	SendPageToCurrentView(page, 17, items, StoreSettings.get("STORE_PROXY_SEARCH_ROOT_FIELD", "searchResults"), 0);
	            }
	        }
        });
	}

	/**
	 * Fetches the bundle package; the answer fills both details and items (fetch type 10), and
	 * errors are reported with update type 22.
	 */
	protected void SendBundleToCurrentView(final PageInfo page) {
	    StoreEngine.getInstance().fetchPackage(page.currentNode.id, 0, new StoreEngine.AppStoreListener() {
	        public void onCallback(int result, Vector items, Object param) {
	            FactoryLogger.getLogger().write("STORE_APP", "fetchPackage: onCallback");
	            if (result < 0) {
	                showError(result, items);
                    SendErrorToCurrentView(result, page, 22);
	            } else {
	            	SendPageToCurrentView(page, 10, items, StoreSettings.get("STORE_PROXY_PACKAGE_PAGE", "package"), page.currentNode.type);
	            }
	        }
	    });
	}
	
	/**
	 * Details reach the view as update 5; errors are reported with the same update type.
	 */
	public void SendItemDetailsToCurrentView(final PageInfo page) {
	    StoreEngine.getInstance().fetchItemDetails(page.currentNode.id, new StoreEngine.AppStoreListener() {
	        public void onCallback(int result, Vector items, Object param) {
	            FactoryLogger.getLogger().write("STORE_APP", "fetchItemDetails: onCallback");
	            if (result < 0) {
	                showError(result, items);
                    SendErrorToCurrentView(result, page, 5);
	            } else {
	            	SendPageToCurrentView(page, 5, items, StoreSettings.get("STORE_PROXY_ITEMDETAILS_ROOT_FIELD", "item"), 0);
	            }
	        }
	    });
	}
	
    /**
     * Reloads the details of the current item to refresh its purchase options (update 8); items
     * with an external URL are skipped.
     */
    protected void refreshItemPurchaseOptions(final PageInfo page) {
    
    	if (page.currentNode.externalURL == null) {
    		showWaitDialog();
    		StoreEngine.getInstance().fetchItemDetails(page.currentNode.id, new StoreEngine.AppStoreListener() {
    			public void onCallback(int result, Vector items, Object param) {
    				if (!checkJsonError(items, true, result)) {
    					JSONParser.JSONObject json = (JSONParser.JSONObject) items.elementAt(0);
    	                page.currentNodeDetails = getDetailsFromProxy(json, false);           
    	                
    	                if (getCurrentView() instanceof PageUpdateListener) {
    	    	        	((PageUpdateListener)getCurrentView()).onUpdate(8, page);
    	    	        }
    				}
    			}
    		});
    	}
    }
    /**
     * Returns the login flag as it stands now; the server check runs asynchronously and only while
     * the current view listens for page updates. A 200 answer without a 403 inside marks the
     * session logged in. Afterwards it opens the login dialog if login is wanted and missing,
     * calls listener if login is wanted and present, and otherwise sends update 8.
     */
    public boolean checkIfLogin(final PageInfo page, final boolean showLogin, final StoreEngine.AppStoreListener listener) {
    	
    	//check if call the server
    	if (getCurrentView() instanceof PageUpdateListener) {
	    	StoreEngine.getInstance().fetchCheckLoggedIn(new StoreEngine.AppStoreListener() {
	            public void onCallback(int result, Vector items, Object param) {
	            	if (getCurrentView() instanceof PageUpdateListener) {
	            		JSONParser.JSONObject json = items.size() == 0?null:(JSONParser.JSONObject) items.elementAt(0);
		                if (json!= null && result==200) {
		                	isLoggedIn = true;
		                	//Check also for errorCode 403 
		                	if(checkError403(json)) isLoggedIn = false;
		                }
		                
		                if (showLogin && !isLoggedIn) {
		                	showLogin(null, null, page);
		                }
		                else
		                	if (showLogin && isLoggedIn && listener != null) {
		                		//action is call the original listener 
		                    	listener.onCallback(result, items, param);
		                	}
		                	else {
		                		//refresh purchase options
		                		((PageUpdateListener)getCurrentView()).onUpdate(8, page);
		                	}
	            	}	
	                
	            }
	        });
    	}
    	return isLoggedIn;

    }
    
    /**
     * True only when results.operationStatus is false and the first entry of listResults has code
     * 403.
     */
    private boolean checkError403(JSONParser.JSONObject json) {
		JSONParser.JSONObject obj = (JSONParser.JSONObject) json.fieldValue("results");
		if (obj != null) {
			JSONParser.JSONBool operationStatus = (JSONParser.JSONBool) obj.fieldValue("operationStatus");
			if(operationStatus != null && !operationStatus.getBool()) {
				JSONParser.JSONArray resList = (JSONParser.JSONArray) obj.fieldValue("listResults");
				if (resList != null) {
					if (resList.itemCount() > 0) {
						return ProxyHelper.getProxyInt((JSONParser.JSONObject)resList.item(0), "code") == 403;
					}
				}
			}	
		}	
    		
		return false;
	}


	/**
	 * Treats the session as logged in when the network status has bit 1 without bit 4, or bit 2;
	 * e.g. status 1 or 6 sets the flag and 5 does not. It never clears the flag.
	 */
	public boolean getIsLoggedIn() {
    	int state = telephony.getNetworkStatus();
        if((state & 4) == 0 && (state & 1) != 0 || (state & 2) != 0) 
        		isLoggedIn = true;

        return isLoggedIn;
    }
	
	
	
	/**
	 * Recommended items for the current node, requested with object type 10.
	 */
	public void SendRecommendedItemsToCurrentView(final PageInfo page) {
		fetchRecommended(page, "10");
	}
	/**
	 * Fetches the top albums of a genre. A TTG__ prefix is replaced by G#, except for ids
	 * containing either chart name constant, where it is removed; e.g. TTG__77 becomes G#77. The
	 * page goes to the view as fetch type 0 with default item type 6.
	 */
	protected void  SendTopAlbumsToCurrentView(final PageInfo page) {
		String node = new String(page.currentNode.id);
		if(page.currentNode.id.startsWith("TTG__")) { 
			if(page.currentNode.id.contains("Newest7Digital") || page.currentNode.id.contains("TopDownload7Digital") ) 
				node = CommonUtils.replace(node, "TTG__", "");
			else 
				node = CommonUtils.replace(node, "TTG__", "G#");
		}
		StoreEngine.getInstance().fetchCategory(node, 0, true, new StoreEngine.AppStoreListener() {
	            public void onCallback(int result, Vector items, Object param) {
	                FactoryLogger.getLogger().write("STORE_APP", "fetchTopTrackItems: onCallback");
	                if (result < 0) {
	                    showError(result, items);
	                    SendErrorToCurrentView(result, page, 0);
	                } else {
	                	SendPageToCurrentView(page, 0, items, StoreSettings.get("STORE_PROXY_CATEGORY_PAGE", "category"), 6);
	                }
	            }
	        }
		);
	}
	
	/**
	 * Saves the opt-in choice locally first, then tells the server without checking the answer.
	 */
	public void changeOptIn(final PageInfo page, final boolean optIn) {
		FactoryLogger.getLogger().write("STORE_APP", "SETTINGS_GET_NOTIFIED: " +  optIn);
		StoreSettings.set(SETTINGS_GET_NOTIFIED, optIn ? 1 : 0);
		StoreSettings.saveSettings();
		
		StoreEngine.getInstance().updateOptIn(optIn, new StoreEngine.AppStoreListener() {
            public void onCallback(int result, Vector items, Object param) {
            	//nothing to do here
            }
        });
	}
	
	/**
	 * Accepts the EULA and, only if that succeeds, sends the opt-in choice; a successful opt-in
	 * sends update 12. A failed acceptance leaves the EULA view as it is.
	 */
	public void acceptEULA(final PageInfo page, final boolean optIn) {
		StoreEngine.getInstance().fetchAcceptEULA(new StoreEngine.AppStoreListener() {
            public void onCallback(int result, Vector items, Object param) {
        		if (checkJsonError(items, true, result)) {
        			//nothing to update, the eula page is already displayed
        			return;
        		}
        	
        		JSONParser.JSONObject json = (JSONParser.JSONObject) items.elementAt(0);
        		ProxyHelper.PROXY_OperationStatus opStatus = new ProxyHelper.PROXY_OperationStatus(json);
        		if (opStatus.operationStatus) {
        			//if eula was successfull, send change opt in request
        			StoreEngine.getInstance().updateOptIn(optIn, new StoreEngine.AppStoreListener() {
        	            public void onCallback(int result, Vector items, Object param) {
	        	        	if (!checkJsonError(items, true, result)) {
	        	    			JSONParser.JSONObject json = (JSONParser.JSONObject) items.elementAt(0);
		        	    		ProxyHelper.PROXY_OperationStatus opStatus = new ProxyHelper.PROXY_OperationStatus(json);
		        	    		if (opStatus.operationStatus && getCurrentView() instanceof PageUpdateListener) {
		        		        	((PageUpdateListener)getCurrentView()).onUpdate(12, page);
		        		        }
		    	    		}
        	            }
        			});
        		}
        		
            }
        });
	}
	

	
	/**
	 * Loads the data of view id for page. It first stamps page with the current cookie and login
	 * state so isPageValid can detect a later change. Ids 1, 2, 3, 5, 8, 10, 18, 19 and 21 have
	 * their own fetches, 9 loads nothing, and other ids dispatch on page.viewType. Exceptions are
	 * logged and close the wait dialog.
	 */
	public void fillPage(final int id, final PageInfo page) {
		FactoryLogger.getLogger().write("STORE_APP", "fillPage - id:[" + id + "] page:[" + page + "]");
		page.updateSession();
		try {
			switch(id) { 
				case 9:
					break;
	
				case 1:
					// Home needs the configuration, so it waits for loadConfig.
					loadConfig(new Runnable() {
						public void run() {
							SendHomeToCurrentView(page);
						}
					});

					break;
				case 2:
					SendBannersToCurrentView(page);
					break;
				case 3:
					SendBundleToCurrentView(page);
					break;
				case 5 :
					SendSearchToCurrentView(page);
					break;
				case 8 :
					SendItemDetailsToCurrentView(page);
					break; 
				default :
					switch (page.viewType) {
						case 5:
						case 6:
							if(page.currentNode != null) {
								// Category pages fetch the album of the current node: its albumId,
								// the album part of a track id (T#123##9 gives R#123), or the node
								// id itself.
								String fetchID; 
								if(page.currentNode.albumId != null)
									fetchID = page.currentNode.albumId;
								else if(page.currentNode.id.startsWith("T#")) {
									// track id: the album id follows the prefix up to "##"
									int endAlbumId = page.currentNode.id.indexOf("##");
									fetchID = new String("R#"+page.currentNode.id.substring(2, endAlbumId));
								} else 
									fetchID = page.currentNode.id;
								
								StoreEngine.getInstance().fetchCategory(fetchID, 0, true, new StoreEngine.AppStoreListener() {
									public void onCallback(int result, Vector items, Object param) {
										FactoryLogger.getLogger().write("STORE_APP", "MENU ID:" + page.currentNode.id);
										if (result < 0) {
											showError(result, items);
				                    		SendErrorToCurrentView(result, page, 0);
										} else {
											PageInfo retPage = SendPageToCurrentView(page, 0, items, StoreSettings.get("STORE_PROXY_CATEGORY_PAGE", "category"),0);
											SendBannersToCurrentView(retPage);
										}
									}
								});
							}
							break;
						case 7:
							if(page.currentNode != null) {
								// viewType 7 pages with ordinary items load recommendations; album
								// or track pages fetch the category of the current node.
								if(!page.items[0].id.startsWith("R#") && !page.items[0].id.startsWith("T#")) {
									SendRecommendedItemsToCurrentView(page);
								} else {
									StoreEngine.getInstance().fetchCategory(page.currentNode, 0, true, new StoreEngine.AppStoreListener() {
										public void onCallback(int result, Vector items, Object param) {
											FactoryLogger.getLogger().write("STORE_APP", "MENU ID:" + page.currentNode.id);
											if (result < 0) {
												showError(result, items);
					                    		SendErrorToCurrentView(result, page, 0);
											} else {
												PageInfo retPage = SendPageToCurrentView(page, 0, items, StoreSettings.get("STORE_PROXY_CATEGORY_PAGE", "category"),0);
												SendBannersToCurrentView(retPage);
											}
										}
									});
								}
							}
							break;
						default:
							break;
					}
				break;
				case 18 :
					if(page != null && page.currentNode != null){
						SendBannersToCurrentView(page);
						// Recommended items use object type 0 when the node is a configured
						// store's root and 2 otherwise.
						String fetchObjType = "2";
						
						for(int i = 0; i < storeConfigValues.stores.length; i++){
                			if(page.currentNode.id.equals(storeConfigValues.stores[i].catalogObjectId)){
                				fetchObjType = "0";
                				break;
                			}
                		}
						
						fetchRecommended(page, fetchObjType);
						SendNewReleasesToCurrentView(page, StoreSettings.get("STORE_PROXY_CATEGORY_PAGE", "category"), 0);
						SendMostPopularToCurrentView(page, StoreSettings.get("STORE_PROXY_CATEGORY_PAGE", "category"), 0);
					}
				break;
				case 19 :
						SendBannersToCurrentView(page);
						SendNewReleasesToCurrentView(page, StoreSettings.get("STORE_PROXY_CATEGORY_PAGE", "category"), 0);
						SendMostPopularToCurrentView(page, StoreSettings.get("STORE_PROXY_CATEGORY_PAGE", "category"), 0);
				break;
				case 10 :
					SendGiftsToCurrentView(page);
					break;
				case 21:
					sendGroupedSearchToCurrentView(page);
				break; 
			};
		} catch (Exception e) {
			e.printStackTrace();
			FactoryLogger.getLogger().write("STORE_APP", "Error on fillPage MSG[" + e.getMessage()+"]");
			FactoryLogger.getLogger().write(e);
			hideWaitDialog();
		}
	}

	/**
	 * Fetches received and sent gifts together; each non-null list is sent as update 13 or 14, and
	 * when neither is sent the wait dialog is hidden here.
	 */
	protected void SendGiftsToCurrentView(final PageInfo page) {
		String query = StoreSettings.get("STORE_PROXY_MYACCOUNT_RECEIVED_GIFTS","receivedGifts") + "," +
		StoreSettings.get("STORE_PROXY_MYACCOUNT_PURCHASED_GIFTS","purchasedGifts");
		StoreEngine.getInstance().fetchMyAccount(query, "", 0, false, new StoreEngine.AppStoreListener() {
            public void onCallback(int result, Vector items, Object param) {
            	//update received and sent gifts
    			if (!checkJsonError(items, true, result)) {
    				boolean wasUpdateSent = false;
    				page.giftReceivedItems = getItemsFromProductInventoryInfos("reveivedGiftsItems", (JSONParser.JSONObject) items.elementAt(0), page);
    		        //update ui
    		        if (getCurrentView() instanceof PageUpdateListener && page.giftReceivedItems != null) {
    		        	((PageUpdateListener)getCurrentView()).onUpdate(13, page);
    		        	wasUpdateSent = true;
    		        }
    		        
    		        page.giftSentItems = getItemsFromProductInventoryInfos("purchasedGiftsItems", (JSONParser.JSONObject) items.elementAt(0), page);
    		        //update ui
    		        if (getCurrentView() instanceof PageUpdateListener && page.giftSentItems != null) {
    		        	((PageUpdateListener)getCurrentView()).onUpdate(14, page);
    		        	wasUpdateSent = true;
    		        }
    		        
    		        if (!wasUpdateSent) {
    		        	hideWaitDialog();
    		        }
    			}
            }
        });
		
	}

	/**
	 * Fetches details for each item of the bundle in parallel into itemDetails at the item's
	 * index. The shared counter counts down in each callback and update 10 is sent after the last
	 * one; failed entries stay null. The lock is held while the requests are issued, so callbacks
	 * on other threads wait until all are queued. An empty bundle sends no update.
	 */
	protected void LoadBundleItemsDetails(final PageInfo page) {
		int len = page.items.length;
		final Counter counter = new Counter();
		counter.c = len;

		page.itemDetails = new StoreEngine.AppStoreItemDetails[len];
		synchronized (counter) {
			for (int i = 0; i < len; i++) {
				final int index = i;
				StoreEngine.getInstance().fetchItemDetails(page.items[i].id, new StoreEngine.AppStoreListener() {
					public void onCallback(int status, Vector items, Object param) {
						synchronized (counter) {
							counter.c--;
							// Create a list of AppStoreItem and pass it back to
							// the rating listener object.
							try {
								if (!checkJsonError(items, true, status)) {
									JSONParser.JSONObject json = (JSONParser.JSONObject) items.elementAt(0);
									page.itemDetails[index] = getDetailsFromProxy(json, false);
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}

							if ((counter.c == 0) && (getCurrentView() instanceof PageUpdateListener))
								((PageUpdateListener) getCurrentView()).onUpdate(10, page);
						}
					}
				});
			}
		}
	}

	/**
	 * Builds the my purchases list. itemsOnly selects the locker list at page.fetchedPageNo;
	 * otherwise the subscription list at page 0, whose active subscriptions are added too. On the
	 * first load itemsVector starts with downloads still in progress, deduplicated by id and minus
	 * those already in the locker. Locker items follow, client updates are counted instead of
	 * listed, and update 9 is sent.
	 */
	public void SendMyPurchasedItemsToCurrentView(final PageInfo page, final boolean itemsOnly, final boolean fetchAll) {
		// Defining which query api to use, for Inventory or Subscription
		String inventoryListTypes = itemsOnly ? StoreSettings.get("STORE_PROXY_MYACCOUNT_PURCHASED", "locker") : StoreSettings.get("STORE_PROXY_MYACCOUNT_SUBSCRIBED", "subscribed");
		int pageNumber = itemsOnly ? page.fetchedPageNo : 0;
		
		StoreEngine.getInstance().fetchMyAccount(inventoryListTypes, "", pageNumber, fetchAll, new StoreEngine.AppStoreListener() {
			public void onCallback(int status, Vector items, Object param) {
				if (!checkJsonError(items, true, status)) {
					Vector purchbundles = null;
					if (!itemsOnly) {
						purchbundles = getBundlesFromSubscriptionInventoryInfos("activeSubscriptions",(JSONParser.JSONObject) items.elementAt(0), page);
					}
					StoreEngine.AppStoreItem[] purchItems = getItemsFromProductInventoryInfos("lockerItems", (JSONParser.JSONObject) items.elementAt(0), page);
					if (page.itemsVector == null) {
						page.itemsVector = new Vector();
						page.clientUpdatesNb = 0;
						int i, j;
						if (downloadingItems == null) {
							downloadingItems = new Vector();
						}
						// removes duplicated items
						for (i = 0; i < downloadingItems.size(); i++) {
							for (j = i + 1; j < downloadingItems.size(); j++) {
								StoreEngine.AppStoreItem item1 = (StoreEngine.AppStoreItem) downloadingItems.elementAt(i);
								StoreEngine.AppStoreItem item2 = (StoreEngine.AppStoreItem) downloadingItems.elementAt(j);
								if (item1.id.equals(item2.id)) {
									downloadingItems.removeElementAt(j);
									j--;
								}
							}
						}

						// check if an item in the list becomes available for download and removes it from downloading list
						if (purchItems != null) {
							// Downloads that now appear among the purchases are dropped; i steps
							// back so the next element is not skipped.
							for (i = 0; i < downloadingItems.size(); i++) {
								for (j = 0; j < purchItems.length; j++) {
									if (((StoreEngine.AppStoreItem) downloadingItems.elementAt(i)).id.equals(purchItems[j].id)) {
										downloadingItems.removeElementAt(i);
										i--;
										break;
									}
								}
							}
						}

						// Add downloading items dynamically
						for (i = 0; i < downloadingItems.size(); i++) {
							page.itemsVector.addElement(downloadingItems.elementAt(i));
						}
					}

					if (purchItems != null) {
						for (int i = 0; i < purchItems.length; i++) {
							StoreEngine.AppStoreItem currItem = purchItems[i];
							// Albums get an empty sub-item list to fill later; other items get
							// their download status and rating eligibility, and tracks cannot be
							// rated here.
							if (currItem.type == 15) {
								currItem.subItems = new Vector();
							} else if (currItem.type == 2457) {
								page.clientUpdatesNb++;
								continue;	//don't add to the store results
							} else {
								currItem.downloadStatus = checkDownload(currItem);
								currItem.rateEligible = (currItem.type != 14);
							}

							currItem.userRating = currItem.ratingAverage;
							page.itemsVector.addElement(currItem);
						}
					}

					// Add the active subscriptions as $BUNDLE$ items
					if (purchbundles != null) {
						for (int i = 0; i < purchbundles.size(); i++) {
							StoreEngine.AppStoreItem currItem = (StoreEngine.AppStoreItem) purchbundles.elementAt(i);
							currItem.subItems = new Vector();
							page.itemsVector.addElement(currItem);
						}
					}

					if (getCurrentView() instanceof PageUpdateListener) {
						((PageUpdateListener) getCurrentView()).onUpdate(9, page);
					}
				}
			}
		});
	}

	// This function returns information about the items that belong only to a specific bundle,
	// it uses the fetchMyAccount function
	public void SendMyBundlesAndSubscrToCurrentView(final PageInfo page, final String id) {
		// Defining which query api to use, for Inventory or Subscription
		String inventoryListTypes = StoreSettings.get("STORE_PROXY_MYACCOUNT_SUBSCRIBED", "subscribed");
		// Replaces entries of itemsVector whose id equals id with the fresh subscription of that
		// id, or removes them when it is no longer active, then sends update 9.
		StoreEngine.getInstance().fetchMyAccount(inventoryListTypes, "", 0, true, new StoreEngine.AppStoreListener() {
			public void onCallback(int status, Vector items, Object param) {
				if (!checkJsonError(items, true, status)) {
					Vector purchbundles = getBundlesFromSubscriptionInventoryInfos("activeSubscriptions",(JSONParser.JSONObject) items.elementAt(0), page);

					StoreEngine.AppStoreItem currItem = null;
					int i;

					if (purchbundles != null) {
						for (i = 0; i < purchbundles.size(); i++) {
							currItem = (StoreEngine.AppStoreItem) purchbundles.elementAt(i);
							if (currItem.id.equals(id)) {
								break;
							}
							currItem = null;
						}
					}

					if (page.itemsVector != null) {
						for (i = 0; i < page.itemsVector.size(); i++) {
							if (((StoreEngine.AppStoreItem) page.itemsVector.elementAt(i)).id.equals(id)) {
								page.itemsVector.remove(i);
								if (currItem != null) {
									page.itemsVector.insertElementAt(currItem, i);
								}
							}
						}
					}

					if (getCurrentView() instanceof PageUpdateListener) {
						((PageUpdateListener) getCurrentView()).onUpdate(9, page);
					}
				}
			}
		});
	}

	/**
	 * Fills curBundle.subItems from an answer while holding curBundle's lock. Track lists come
	 * from externalLockerItems, other bundles from the package menus, and each sub-item gets its
	 * download status. With ifUpdate set and a listening view, the bundle is marked loaded and
	 * update 9 is sent, even after an error.
	 */
	void loadSubitems(StoreEngine.AppStoreItem curBundle, PageInfo page, boolean ifUpdate,
	                  boolean isTracks, int status, Vector items) {

		try {
			synchronized (curBundle) {
				if (!checkJsonError(items, false, status)) {
					curBundle.subItems.removeAllElements();
					if (isTracks) {
						StoreEngine.AppStoreItem[] purchItems = getItemsFromProductInventoryInfos("externalLockerItems", (JSONParser.JSONObject) items.elementAt(0), page);
						for (int i = 0; (purchItems != null) && (i < purchItems.length); i++) {
							StoreEngine.AppStoreItem currItem = purchItems[i];
							currItem.downloadStatus = checkDownload(currItem);
							curBundle.subItems.addElement(currItem);
						}
					} else {
						JSONParser.JSONObject json = (JSONParser.JSONObject) items.elementAt(0);
						json = (JSONParser.JSONObject) json.fieldValue(isTracks ? StoreSettings.get("STORE_PROXY_CATEGORY_PAGE", "category") : StoreSettings.get("STORE_PROXY_PACKAGE_PAGE", "package"));
						if (json != null) {
							Vector menus = ProxyHelper.getProxyMenus(json);
							StoreEngine.AppStoreItem[] arr = getItemsfromMenus(menus);
							for (int i = 0; (arr != null) && (i < arr.length); i++) {
								StoreEngine.AppStoreItem currItem = arr[i];
								currItem.downloadStatus = checkDownload(currItem);
								curBundle.subItems.addElement(currItem);
							}
						}
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (ifUpdate && getCurrentView() instanceof PageUpdateListener) {
			curBundle.subItemsLoaded = true;
			((PageUpdateListener) getCurrentView()).onUpdate(9, page);
		}
	}

	/**
	 * Variant for loading several bundles at once: each callback decrements the shared counter
	 * under its lock and only the last one asks for the view update.
	 */
	protected void loadBundleOrAlbumSubItemsSynchronized(final StoreEngine.AppStoreItem curBundle, final PageInfo page, final Counter counter, final boolean isTracks) {
		StoreEngine.getInstance().fetchCategoryOrPackage(isTracks, curBundle.id, 0, new StoreEngine.AppStoreListener() {
			public void onCallback(int status, Vector items, Object param1) {
				synchronized (counter) {
					counter.c--;
					loadSubitems(curBundle, page, counter.c == 0, isTracks, status, items);
				}
			}
		});
	}

	/**
	 * Single bundle or album: shows the wait dialog and updates the view when the answer arrives.
	 */
	public void loadBundleOrAlbumSubItems(final StoreEngine.AppStoreItem curBundle, final PageInfo page, final boolean isTracks) {
		showWaitDialog();

		StoreEngine.getInstance().fetchCategoryOrPackage(isTracks, curBundle.id, 0,
			new StoreEngine.AppStoreListener() {
				public void onCallback(int status, Vector items, Object param1) {
					loadSubitems(curBundle, page, true, isTracks, status, items);
				}
			});

	}

	/**
	 * Sends a recommendation; success shows a thank-you naming the target, and in either case the
	 * previous view is restored.
	 */
	public void tellAFriend(String catalogObjectId, final String targetSubscriber, String recommendMessage) {
		showWaitDialog();

		StoreEngine.getInstance().fetchTellAFriend(catalogObjectId, targetSubscriber, recommendMessage,
				new StoreEngine.AppStoreListener() {
					public void onCallback(int status, Vector items, Object param) {
						if (!checkJsonError(items, true, status)) {
							try {

								String body = ResourceBundle.getString("TXT_RECOMMENDED_SUC_BODY") + targetSubscriber;

								DialogBase dlg = getUIManager().createQueryDialog(ResourceBundle.getString("TXT_THANK_YOU_TITLE"),
										body, ResourceBundle.getString("TXT_CONTINUE"), null);
								if (dlg != null) {
									dlg.show(null);
								}
							} catch (Exception e) {
								FactoryLogger.getLogger().write(e);
							}
						}
						getStoreApp().goBack();
					}
				}

		);
	}

	/**
	 * On success shows a short Declined toast and goes back; failures are shown by checkJsonError.
	 */
	public void declineGift(String catalogObjectId) {
		StoreEngine.getInstance().fetchDeclineGift(catalogObjectId,
				new StoreEngine.AppStoreListener() {
					public void onCallback(int status, Vector items, Object param) {
						if (!checkJsonError(items, true, status)) {
							showToastPopup("Declined", 3000);
							goBack();
						}
					}
				}
		);
	}

	/**
	 * Buys the current item as a gift; success adds page.currentNode.suggestedPrice to the session
	 * total and shows a thank-you with the price from the details, and either way the previous
	 * view is restored.
	 */
	public void purchaseGiftItem(final PageInfo page, final String targetSubscriber, String giftingMessage) {
		showWaitDialog();

		StoreEngine.getInstance().fetchGiftPurchased(page.currentNode.id, "", targetSubscriber, giftingMessage,
				new StoreEngine.AppStoreListener() {
					public void onCallback(int status, Vector items, Object param) {
						if (!checkJsonError(items, true, status)) {
							purchaseAccumulator += page.currentNode.suggestedPrice;
							try {
								String body = ResourceBundle.getString("TXT_THANK_YOU_GIFT") + targetSubscriber;
								body = CommonUtils.replace(body, "{0}", StoreApp.getStoreApp().formatPrice("", page.currentNodeDetails.suggestedPrice));

								DialogBase dlg = getUIManager().createQueryDialog(ResourceBundle.getString("TXT_THANK_YOU_TITLE"),
										body, ResourceBundle.getString("TXT_CONTINUE"), null);
								if (dlg != null) {
									dlg.show(null);
								}

							} catch (Exception e) {
								FactoryLogger.getLogger().write(e);
							}
						}

						getStoreApp().goBack();
					}

				}
		);

	}

	/**
	 * Shows the update download message for two minutes and marks it so onClientUpdateInstall or a
	 * failed start can close it.
	 */
	void showUpdateWait() {
		isClientUpdateWaitDialogShown = true;
		showWaitDialog(ResourceBundle.getString("TXT_UPDATE_START_DOWNLOAD"), 120000L);
	}

	/**
	 * Decodes fl, e.g. 5 is album plus open my purchases, and counts negative prices as 0. An
	 * empty JSON answer means no delivery data came with the purchase: client updates then ask for
	 * delivery separately, while other items continue to startDownload. Errors in a non-empty
	 * answer end the flow here after being shown.
	 */
	public void purchaseItem(final StoreEngine.AppStoreItem curItem,
	                         String selectedProductOffer, final float price, int fl) {
		final boolean isClientUpdate = (fl & 2) != 0;
		final boolean ifGotoMyPurchases = (fl & 4) != 0;
		final boolean isAlbum = (fl & 1) != 0;
		final boolean isDontShowThanksYou = (fl & 0x10) != 0;
		final boolean isDelayedDownload = (fl & 8) != 0;

		showWaitDialog();
		final float finalPrice = price < 0 ? 0 : price;

		StoreEngine.getInstance().fetchContentPurchase(curItem.id, selectedProductOffer,
			!isAlbum, new StoreEngine.AppStoreListener() {
				public void onCallback(int status, Vector items, Object param) {
					boolean emptyResponse = false;
					JSONParser.JSONObject json = (JSONParser.JSONObject) items.elementAt(0);
					if (json == null || json.fieldCount() == 0) {
						emptyResponse = true;
					} else if (checkJsonError(items, true, status)) {
						return;
					}

					final boolean hasDeliveryItem = !emptyResponse;
					if (isClientUpdate) {
						if (hasDeliveryItem) {
							showUpdateWait();
							startDownload(curItem, ifGotoMyPurchases, null, status, items, null, finalPrice);
						} else {
							StoreEngine.getInstance().fetchContentDelivery(curItem.id,
									true, new StoreEngine.AppStoreListener() {
										public void onCallback(int status, Vector items, Object param) {
											showUpdateWait();
											startDownload(curItem, ifGotoMyPurchases, null, status, items, null, finalPrice);
										}
									});
						}
					} else {
						// Albums show their own thank-you, which opens my purchases on Continue;
						// startDownload below still runs for them.
						if (isAlbum) {
							showThankYouPage(thankYouPageData = new ThankYouPageData("TXT_THANK_YOU_ALBUM_BUNDLE",
									finalPrice, new DialogBase.DialogListener() {
										public boolean onResult(int nButtonID, Object oObject) {
											thankYouPageData = null;
											purchaseAccumulator += finalPrice;
											openMyPurchasesPage();
											return true;
										}
									})
							);
						}

						// Free items get the download started message and paid ones the thank-you
						// text, unless fl asks for no message.
						String msgId =  finalPrice == 0 ? "TXT_DOWNLOAD_STARTED" : "TXT_THANK_YOU_ITEM";
						startDownload(curItem, ifGotoMyPurchases, null, status, items,
								isDontShowThanksYou ? null : msgId, finalPrice, isDelayedDownload);
						// The clamped price is added to the session total checked by
						// checkMoneyThreshold.
						purchaseAccumulator += finalPrice;
					}
				}
			});
	}


	/**
	 * Looks for a newer client once per process: it walks otherVersions from the last entry and
	 * takes the first whose version is greater than the value of Variants.getVariant(0), stores it
	 * in page.updateVersion and sends update 19. When no update is sent,
	 * isCheckClientUpdateProcess is cleared.
	 */
	public void CheckAndSendODPClientUpdatesToCurrentView(final PageInfo page) {
		if (isRunOnce) {
			isCheckClientUpdateProcess = false;
			return;
		}

		isRunOnce = true;

	    StoreEngine.getInstance().fetchLatestClientVersion(new StoreEngine.AppStoreListener() {

			// Compares dotted versions part by part as integers: 2.10 against 2.9 stops at the
			// second part and gives 1, while 2.1 against 2.1.0 has equal parts and the shorter one
			// is lower, giving -1. Non-numeric parts throw NumberFormatException.
			public int compareVersions(String version1, String version2) {
				int result = -1;
				String[] vals1 = version1.split("\\.");
				String[] vals2 = version2.split("\\.");
				int i = 0;

				// set index to first non-equal ordinal or length of shortest version string
				while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i])) {
					i++;
				}

				// compare first non-equal ordinal number
				if (i < vals1.length && i < vals2.length) {
					int diff = (new Integer(vals1[i])).compareTo(new Integer(vals2[i]));
					result = diff < 0 ? -1 : (diff == 0 ? 0 : 1);
				} else {
					result = vals1.length >= vals2.length ?  (vals1.length == vals2.length ? 0 : 1) : -1;
				}

				return result;
			}

			public void onCallback(int status, Vector items, Object param) {
				boolean updateCalled = false;
				if (!checkJsonError(items, false, status)) {
					JSONParser.JSONObject json = (JSONParser.JSONObject) ((JSONParser.JSONObject) items.elementAt(0)).fieldValue("item");
					if (json != null) {
						JSONParser.JSONArray otherVersions = (JSONParser.JSONArray) json.fieldValue("otherVersions");
						if (otherVersions != null) {
							int count = otherVersions.itemCount();
							for (int i = count - 1; i >= 0; i--) {
								//get odpVersion
								ProxyHelper.PROXY_Version version = new ProxyHelper.PROXY_Version((JSONParser.JSONObject)otherVersions.item(i));
								//compare to running version
								if (compareVersions(version.versionName, Variants.getVariant(0)) == 1) {
									//make updates available for selection
									page.updateVersion = version;
									if (getCurrentView() instanceof PageUpdateListener) {
										updateCalled = true;
										((PageUpdateListener) getCurrentView()).onUpdate(19, page);
									}
									break;
								}
							}
						}
					}
				}

				if (!updateCalled) {
					isCheckClientUpdateProcess = false;
				}
			}
		});
	}

	/**
	 * Called through IPC once the client update installs; closes the update wait message.
	 */
	@Override
	public void onClientUpdateInstall() {
		hideWaitDialog();
		isClientUpdateWaitDialogShown = false;
	}

	/**
	 * Fetches delivery data for the item, or for its newer version with the update flag when
	 * updateAvailable is set, and starts the download with the download started message at price
	 * 0.
	 */
	public void downloadItem(final StoreEngine.AppStoreItem curItem, final boolean ifGotoMyPurchases, final StoreEngine.AppStoreListener listener) {
		StoreEngine.AppStoreListener callback = new StoreEngine.AppStoreListener() {
				public void onCallback(int status, Vector items, Object param) {
					startDownload(curItem, ifGotoMyPurchases,listener, status, items, "TXT_DOWNLOAD_STARTED", 0);
				}
			};

		if(null == curItem.updateAvailable) {
			StoreEngine.getInstance().fetchContentDelivery(curItem.id, false, callback);
		} else {
			StoreEngine.getInstance().fetchContentDelivery(curItem.updateAvailable, true, callback);
		}
	}

	/**
	 * Bundle members are bought with the price id of their first billing model (empty if none) and
	 * then downloaded without opening my purchases.
	 */
	public void downloadItemFromBundle(final StoreEngine.AppStoreItem curItem, final StoreEngine.AppStoreListener listener) {
		showWaitDialog();
		StoreEngine.getInstance().fetchItemDetails(curItem.id, new StoreEngine.AppStoreListener() {
			public void onCallback(int status, Vector items, Object param) {
				if (!checkJsonError(items, true, status)) {
					JSONParser.JSONObject json = (JSONParser.JSONObject) items.elementAt(0);
					StoreEngine.AppStoreItemDetails itemDetails = getDetailsFromProxy(json, false);

					String selectedProductOffer = "";
					if (itemDetails.billingModels != null && itemDetails.billingModels[0] != null) {
						selectedProductOffer = itemDetails.billingModels[0].priceId;
					}

					StoreEngine.getInstance().fetchContentPurchase(curItem.id, selectedProductOffer, true,
						new StoreEngine.AppStoreListener() {
							public void onCallback(int status, Vector items, Object param) {
								startDownload(curItem, false,
										listener, status, items, "TXT_DOWNLOAD_STARTED", 0);
							}
						});
				}
			}
		});
	}
	

	/**
	 * Same as the full variant with immediate download.
	 */
	boolean startDownload(final AppStoreItem curItem, boolean ifGotoMyPurchases, AppStoreListener listener, int result, Vector items, final String msgId, final float price)
	{
		return startDownload(curItem,ifGotoMyPurchases, listener, result, items, msgId, price, false);
	}
	
	/**
	 * Turns a delivery answer into a download. Without a URL it returns false without calling
	 * listener. The item gets the delivery data, download status 2 and a cleaned file name, then
	 * either goes to ipc.addDownload (0 means refused, also returning false) or waits in
	 * delayedDownloadItem with its price. With ifGotoMyPurchases it is put first in
	 * downloadingItems and my purchases opens directly, after a wait message for free items or
	 * after a thank-you for paid ones. Errors call listener with -1.
	 */
	boolean startDownload(final AppStoreItem curItem, boolean ifGotoMyPurchases, AppStoreListener listener, int result, Vector items, final String msgId, final float price, boolean isDelayedDownload)
	{
		if (!checkJsonError(items, true, result))
		{
			JSONObject json = (JSONObject)items.elementAt(0);
			ProxyHelper.PROXY_DeliveryOperationResultList results = new ProxyHelper.PROXY_DeliveryOperationResultList(json);
			if (results.url == null)
			{
				hideWaitDialog();
				isClientUpdateWaitDialogShown = false;
				return false;
			}
			curItem.deliveryTransactionID = results.deliveryTransactionID;
			curItem.url = results.url;
			curItem.downloadStatus = 2;
			curItem.fileName = removeSpecialCharacters(results.originalFileName);
			curItem.packageName = results.packageName;
			if (!isDelayedDownload)
			{
				if (ipc.addDownload(curItem.id, curItem.fileName, curItem.type, curItem.url, curItem.deliveryTransactionID,
													formatPrice("", price, ""), getCatalogMappingKey()) == 0)
				{
					FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "STORE_APP", "NOT DOWNLOADED: ID="+curItem.id+" "+curItem.fileName);
					isClientUpdateWaitDialogShown = false;
					return false;
				}
			}
			else
			{
				this.delayedDownloadItem = curItem;
				delayedDownloadItem.suggestedPrice = price;
			}

			if (ifGotoMyPurchases)
			{
				hideWaitDialog();
				if (downloadingItems == null)
				{
					downloadingItems = new Vector();
				}
				curItem.rateEligible = false;
				curItem.isVirtualItem = true;
				// Kept first in the list as a virtual, unratable entry until the locker lists it,
				// when SendMyPurchasedItemsToCurrentView drops it.
				downloadingItems.insertElementAt(curItem, 0);
				if (msgId == null) //no thank you page
				{
					openMyPurchasesPage();
				}
				else
				{
					if (price == 0) //free content
					{
						showWaitDialog(ResourceBundle.getString(msgId), 60000);
						openMyPurchasesPage();
					}
					else
					{
						showThankYouPage(thankYouPageData = new ThankYouPageData(msgId, price, new DialogListener() {
							public boolean onResult(int result, Object userData)
							{
								thankYouPageData = null;
								openMyPurchasesPage();
								return true;
							}
						}
						));
					}
				}
			}
		}
		else
		{
			result = -1;
			hideWaitDialog();
			isClientUpdateWaitDialogShown = false;
		}
		if (listener != null)
			listener.onCallback(result, null, null);
		return (result != -1);
	}
	
	/**
	 * Starts the download held back by a delayed purchase, with the price kept in suggestedPrice;
	 * returns true only when ipc.addDownload accepts it, and forgets the item either way.
	 */
	public boolean completeDelayedDownload()
	{
		boolean ret = false;
		if (delayedDownloadItem != null)
		{
			if (ipc.addDownload(delayedDownloadItem.id, delayedDownloadItem.fileName, delayedDownloadItem.type, delayedDownloadItem.url, delayedDownloadItem.deliveryTransactionID,
												formatPrice("", delayedDownloadItem.suggestedPrice, ""), getCatalogMappingKey()) == 0)
			{
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "STORE_APP", "NOT DOWNLOADED: ID="+delayedDownloadItem.id+" "+delayedDownloadItem.fileName);
			}
			else 
				ret = true;
			delayedDownloadItem = null;
		}
		return ret;
	}
	
	/**
	 * Cancels the item's subscription offer; the listener gets 0 when results.operationStatus is
	 * true and -1 otherwise.
	 */
	public void cancelSubscription(final AppStoreItem curItem, final AppStoreListener listener)
	{
		showWaitDialog();
		final String oldSubscriptionOfferId = curItem.subscriptionOfferId;
		StoreEngine.getInstance().fetchCancelSubscription(oldSubscriptionOfferId, new AppStoreListener() {
			public void onCallback(int result, Vector items, Object param)
			{
				if(!checkJsonError(items, true, result))
				{
					JSONObject obj = ((JSONObject)((JSONObject)items.elementAt(0)).fieldValue("results"));
					if(obj != null)
					{
						JSONBool operationStatus = (JSONBool)obj.fieldValue("operationStatus");
						if(operationStatus.getBool())
						{
							listener.onCallback(0, null, null);
						}
						else
						{
							listener.onCallback(-1, null, null);
						}
					}
					else
					{
						listener.onCallback(-1, null, null);						
					}
					
				}
				else
				{
					if(listener != null)
					{
						listener.onCallback(-1, null, null);	
					}
				}
			}
		});
	}
	
	/**
	 * Renewal repeats the current offer and an upgrade moves to subscriptionUpgradeOfferId. The
	 * offer is fetched first for its first price plan and price, then the change is requested;
	 * success shows the subscription thank-you, and Continue adds the price and calls listener
	 * with the button result. Exceptions while reading the offer show a toast.
	 */
	public void renewSubscription(final AppStoreItem curItem, boolean isRenew, final AppStoreListener listener)
	{
		showWaitDialog();
		final String oldSubscriptionOfferId = curItem.subscriptionOfferId;
		final String newSubscriptionOfferId = isRenew ? oldSubscriptionOfferId : curItem.subscriptionUpgradeOfferId;
		StoreEngine.getInstance().fetchSubscriptionPriceOffer(newSubscriptionOfferId, new AppStoreListener(){
			public void onCallback(int result, Vector items, Object param)
			{
				try
				{	
					if(!checkJsonError(items, false, result))
					{
						JSONObject json = (JSONObject) items.elementAt(0);
						if(json != null)
						{
							JSONObject offerJson = (JSONObject)json.fieldValue(ProxyHelper.PROXY_SubscriptionOffer.nodeName);
							final ProxyHelper.PROXY_SubscriptionOffer subscriptionOffer = new ProxyHelper.PROXY_SubscriptionOffer(offerJson);
							final String pricePlanId = subscriptionOffer.priceInfo[0].pricePlanId.pricePlanId;
							final float price = subscriptionOffer.priceInfo[0].price;
							StoreEngine.getInstance().fetchUpgradeRenewSubscription(oldSubscriptionOfferId, newSubscriptionOfferId, pricePlanId, new AppStoreListener(){
								public void onCallback(int result, Vector items, Object param)
								{	
									if(!checkJsonError(items, true, result))
									{
										showThankYouPage(thankYouPageData = new ThankYouPageData("TXT_THANK_YOU_SUBSCRIPTION", price, new DialogListener() {
												public boolean onResult(int result, Object userData)
												{
													thankYouPageData = null;
													purchaseAccumulator += price;
													if (listener != null)
													{
														listener.onCallback(result, null, null);
													}
													return true;
												}
											}));
									}
									else
									{
										if(listener != null)
										{
											listener.onCallback(-1, null, null);	
										}
									}
								}
							});
						}
					}
				}
				catch(Exception e)
				{
					getStoreApp().showToastPopup(ResourceBundle.getString("TXT_ERROR_MCM")+e.getMessage(), 5000);
				}
			}
		});
	}
	
	/**
	 * Formats the price into the message's placeholder and shows it with a single Continue button
	 * and the data's listener.
	 */
	void showThankYouPage(ThankYouPageData data)
	{
		String priceString = formatPrice("", data.price, "");
		String msg = CommonUtils.format(ResourceBundle.getString(data.msgId), new String[] { priceString } );
		getStoreApp().showQueryDialog(null, msg, ResourceBundle.getString("TXT_CONTINUE"), null, data.listener, null);
	}

	/**
	 * Shows the pending thank-you again, for a view rebuilt while it was waiting.
	 */
	public void checkReopenThankYouPage()
	{
		if(thankYouPageData != null)
		{
			showThankYouPage(thankYouPageData);
		}
	}

	/**
	 * Downloads a preview: delivery data is fetched and passed to startDownload with no message,
	 * which opens my purchases directly.
	 */
	public void showPreview(final AppStoreItem curItem)
	{
		showWaitDialog();
		StoreEngine.getInstance().fetchItemPreviewDeliveryOperation(curItem.id, new AppStoreListener() {
			public void onCallback(int result, Vector items, Object param)
			{
				startDownload(curItem, true, null,  result, items, null, 0);
			}
		});
	}
	
	/**
	 * Buys the first subscription model of the current bundle; a thank-you is shown only when the
	 * answer carries a delivery URL.
	 */
	public void purchaseBundle(final PageInfo page)
	{
		showWaitDialog();
		StoreEngine.getInstance().fetchSubscriptionPurchase(page.currentNodeDetails.subscriptionModels[0].id,
								  page.currentNodeDetails.subscriptionModels[0].priceId, true, new AppStoreListener() {

			public void onCallback(int result, Vector items, Object param)
			{
				if (!checkJsonError(items, true, result))
				{
					JSONObject json = (JSONObject)items.elementAt(0);
					ProxyHelper.PROXY_DeliveryOperationResultList results = new ProxyHelper.PROXY_DeliveryOperationResultList(json);
					if (results.url != null)
					{
						showThankYouPage(thankYouPageData = new ThankYouPageData("TXT_THANK_YOU_ALBUM_BUNDLE", page.currentNode.suggestedPrice, new DialogListener() {
								public boolean onResult(int result, Object userData)
								{
									thankYouPageData = null;
									purchaseAccumulator += page.currentNode.suggestedPrice;
									openMyPurchasesPage();
									
									return true;
								}
							}
						));
					}
				}
			}
		});
	}
	

	
	/**
	 * Reloads the package to find the subscription model whose id equals the item's offer id, buys
	 * it with that model's price id and shows the subscription thank-you. A package without
	 * subscription models hides the wait dialog and shows a toast.
	 */
	public void purchaseSubscription(final AppStoreItem curItem)
	{
		showWaitDialog();
		StoreEngine.getInstance().fetchPackage(curItem.id, 0, new AppStoreListener() {
			public void onCallback(int result, Vector items, Object param)
			{
				if (!checkJsonError(items, false, result))
				{
					JSONObject json = (JSONObject)items.elementAt(0);
					JSONObject obj = (JSONObject)json.fieldValue(StoreSettings.get("STORE_PROXY_PACKAGE_PAGE", "package"));
					if (obj != null)
					{
						final AppStoreItemDetails details = getDetailsFromProxy(json, true);
						if (details.subscriptionModels != null)
						{
							for (int i=0; i<details.subscriptionModels.length; i++)
							{
								final int index = i;
								if (details.subscriptionModels[index].id.equals(curItem.subscriptionOfferId))
								{
									StoreEngine.getInstance().fetchSubscriptionPurchase(curItem.subscriptionOfferId,
															  details.subscriptionModels[index].priceId, true, new AppStoreListener() {
										public void onCallback(int result, Vector items, Object param)
										{
											if (!checkJsonError(items, true, result))
											{
												final float price = details.subscriptionModels[index].price;
												showThankYouPage(thankYouPageData = new ThankYouPageData("TXT_THANK_YOU_SUBSCRIPTION", price, new DialogListener() {
													public boolean onResult(int result, Object userData)
													{
														thankYouPageData = null;
														purchaseAccumulator += price;
														openMyPurchasesPage();
														return true;
													}
												}));
											}
										}
									});
									return;
								}
							}
						}
						else
						{
							hideWaitDialog();
							showToastPopup("no subscriptions to purchase", 3000);
						}
					}
				}
				else
					hideWaitDialog();
			}
		});
	}

	/**
	 * Loads most popular items (update 3) when the catalog id is set and none are loaded, or for
	 * any later page. Category roots prefix TTG__ for genre nodes (type 6); package roots use the
	 * small page size setting.
	 */
	protected void SendMostPopularToCurrentView(final PageInfo page, final String root, final int pageIndex)
	{
		if (page.checkMostPopular() == 1 || pageIndex != 0)
		{
			if (root.equals(StoreSettings.get("STORE_PROXY_CATEGORY_PAGE", "category")))
			{
				String pagename = page.mostPopularCatalogId;
				if (page.currentNode.type == 6)
					pagename = "TTG__" + pagename;
				StoreEngine.getInstance().fetchCategory(pagename, pageIndex, false, new AppStoreListener() {
					@Override
					public void onCallback(int result, Vector items, Object param)
					{
						if (result < 0)
						{
							showError(result, items);
							SendErrorToCurrentView(result, page, 3);
						}
						else
						{
							SendPageToCurrentView(page, 3, items, StoreSettings.get("STORE_PROXY_CATEGORY_PAGE", "category"), page.currentNode.type);
						}
					}
				});
			}
			else if (root.equals(StoreSettings.get("STORE_PROXY_PACKAGE_PAGE", "package")))
			{
				StoreEngine.getInstance().fetchPackage(page.mostPopularCatalogId, pageIndex, new AppStoreListener() {
					public void onCallback(int result, Vector items, Object param)
					{
						if (result < 0)
						{
							showError(result, items);
							SendErrorToCurrentView(result, page, 3);
						}
						else
						{
							SendPageToCurrentView(page, 3, items, StoreSettings.get("STORE_PROXY_PACKAGE_PAGE", "package"), page.currentNode.type);
						}
					}
				},StoreSettings.get("STORE_PROXY_MAX_ITEMS_SMALL", "10"));
			}
		}
	}

	/**
	 * Same rules as SendMostPopularToCurrentView, for new releases and update 2.
	 */
	protected void SendNewReleasesToCurrentView(final PageInfo page, final String root, final int pageIndex)
	{
		if (page.checkNewReleases() == 1 || pageIndex != 0)
		{
			if (root.equals(StoreSettings.get("STORE_PROXY_CATEGORY_PAGE", "category")))
			{
				String pagename = page.newReleasesCatalogId;
				if (page.currentNode.type == 6)
					pagename = "TTG__" + pagename;
				StoreEngine.getInstance().fetchCategory(pagename, pageIndex, false, new AppStoreListener() {
					@Override
					public void onCallback(int result, Vector items, Object param)
					{
						if (result < 0)
						{
							showError(result, items);
							SendErrorToCurrentView(result, page, 2);
						}
						else
						{
							SendPageToCurrentView(page, 2, items, StoreSettings.get("STORE_PROXY_CATEGORY_PAGE", "category"), page.currentNode.type);
						}
					}
				});
			}
			else if (root.equals(StoreSettings.get("STORE_PROXY_PACKAGE_PAGE", "package")))
			{
				StoreEngine.getInstance().fetchPackage(page.newReleasesCatalogId, pageIndex, new AppStoreListener() {
					public void onCallback(int result, Vector items, Object param)
					{
						if (result < 0)
						{
							showError(result, items);
							SendErrorToCurrentView(result, page, 2);
						}
						else
						{
							SendPageToCurrentView(page, 2, items, StoreSettings.get("STORE_PROXY_PACKAGE_PAGE", "package"), page.currentNode.type);
						}
					}
				},StoreSettings.get("STORE_PROXY_MAX_ITEMS_SMALL", "10"));
			}
		}
	}
	
	/**
	 * Builds the home page from the root answer (portalRoot, default item type 1), then loads
	 * banners, new releases and most popular items and starts the client update check; the check
	 * flag is set first so views can wait for it.
	 */
	private void continueSendHomeToCurrentView(PageInfo page, Vector items)
	{
		// Fetch banners, new releases, most popular 
		isCheckClientUpdateProcess = true;
		PageInfo retPage = SendPageToCurrentView(page, 0, items, "portalRoot", 1);
		hideWaitDialog();
		SendSlideshowBannersToCurrentView(retPage);
		SendNewReleasesToCurrentView(retPage, StoreSettings.get("STORE_PROXY_PACKAGE_PAGE", "package"), 0);
		SendMostPopularToCurrentView(retPage, StoreSettings.get("STORE_PROXY_PACKAGE_PAGE", "package"), 0);
		
		CheckAndSendODPClientUpdatesToCurrentView(retPage);
	}

	/**
	 * Fetches the root only when the page has no items. A silent login with empty credentials
	 * follows and home is built whether it succeeds or not; on success the subscriber data is
	 * stored first. A page that already has items only reloads its side lists.
	 */
	protected void SendHomeToCurrentView(final PageInfo page)
	{
		if (page.checkItems() == 1)
		{
			StoreEngine.getInstance().fetchRoot(0, new AppStoreListener() {
				@Override
				public void onCallback(int result, final Vector items, Object param)
				{
					if (result < 0)
					{
						showError(result, items);
						SendErrorToCurrentView(result, page, 0);
					}
					else if(items != null && items.size() > 0)
					{
						//Login
						StoreEngine.getInstance().login("", "", new AppStoreListener() {
							public void onCallback(int result, Vector loginItems, Object param) 
							{
								if (result >= 0) 
								{
									if (loginItems.size() > 0) 
									{
										parseSubscriberParams(loginItems);
									}
									ipc.preinstalledApp( null );
								}
								continueSendHomeToCurrentView(page, items);
							}
						});

					}

				}
			});
		}
		else
		{
			hideWaitDialog();
			SendSlideshowBannersToCurrentView(page);
			SendNewReleasesToCurrentView(page, StoreSettings.get("STORE_PROXY_PACKAGE_PAGE", "package"), 0);
			SendMostPopularToCurrentView(page, StoreSettings.get("STORE_PROXY_PACKAGE_PAGE", "package"), 0);
		}
	}

	/**
	 * Tells the view which request failed through lastUpdateType and maps engine codes to error
	 * updates: -11 to 104, -10 to 102, -4 and -2 to 101, -3 to 103; other codes send nothing. For
	 * example a -3 on new releases sets lastUpdateType 2 and sends 103.
	 */
	private void SendErrorToCurrentView(int result, PageInfo page, int updateType)
	{
		if (getCurrentView() instanceof PageUpdateListener)
		{
			page.lastUpdateType = updateType;
			switch (result)
			{
			case -11:
				((PageUpdateListener)getCurrentView()).onUpdate(104, page);
				break;
			case -10:
				((PageUpdateListener)getCurrentView()).onUpdate(102, page);
				break;
			case -4:
			case -2:
				((PageUpdateListener)getCurrentView()).onUpdate(101, page);
				break;
			case -3:
				((PageUpdateListener)getCurrentView()).onUpdate(103, page);
				break;
			}
		}
	}

	
	/**
	 * Loads all banners of the page's banner category for the home slideshow and sends update 1.
	 */
	protected void SendSlideshowBannersToCurrentView(final PageInfo page)
	{
		if (page.checkBanners() != 0)
		{
			StoreEngine.getInstance().fetchCategory(page.bannerCategoryId, 0, true, new AppStoreListener() {
				@Override
				public void onCallback(int result, Vector items, Object param)
				{
					if (result < 0)
					{
						showError(result, items);
						SendErrorToCurrentView(result, page, 1);
					}
					else if (!checkJsonError(items, true, result))
					{
						if (items != null && items.size() > 0)
						{
							JSONObject json = (JSONObject)items.elementAt(0);
							if (json != null) 
							{
								JSONObject categoryJson = (JSONObject)json.fieldValue("category"); 
								Vector menus = ProxyHelper.getProxyMenus(categoryJson);
								page.banners = getItemsfromMenus(menus);
								if (getCurrentView() instanceof PageUpdateListener)
									((PageUpdateListener)getCurrentView()).onUpdate(1, page);
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Converts inventory entries under dataFieldName into items and records its menuSize in
	 * page.lockerItemsSize; a missing field gives null. The media type sets the item type, and
	 * wallpapers with a package name or an .apk file become type 170. Album and track ids override
	 * the type, the client's own package becomes type 2457 with its version as company, and
	 * unavailable items get no free downloads left.
	 */
	private StoreEngine.AppStoreItem[] getItemsFromProductInventoryInfos(String dataFieldName, JSONParser.JSONObject dataObj, PageInfo page){
		JSONParser.JSONObject mediaObj = (JSONParser.JSONObject) dataObj.fieldValue(dataFieldName);
		StoreEngine.AppStoreItem[] res;
		 StoreEngine.AppStoreItem tmp;
		 int i;
		if(mediaObj == null){
			
			res = null;
		}
		else
		{
			page.lockerItemsSize = ProxyHelper.getProxyInt(mediaObj,"menuSize");
			ProxyHelper.PROXY_ProductInventoryInfo[] proxyProductInventoryInfos = ProxyHelper.PROXY_ProductInventoryInfo.getArray(mediaObj);
			res = new StoreEngine.AppStoreItem[proxyProductInventoryInfos.length];
			for (i = 0; i < proxyProductInventoryInfos.length; i++){
				tmp = new StoreEngine.AppStoreItem();
				ProxyHelper.PROXY_ProductInventoryInfo pii = proxyProductInventoryInfos[i];				
				tmp.id = pii.productId.value;
				tmp.name = pii.itemName;
				tmp.packageName = pii.contentIdentifier;
				tmp.type = getItemType(pii.mediaType);
				if (tmp.type == 10 && !isNullOrEmpty(tmp.packageName)) {
					tmp.type = 170;
				}
				if (tmp.type == 10 && pii.originalFileName != null && pii.originalFileName.endsWith(".apk")) {
					tmp.type = 170;
				}
				tmp.fileName = removeSpecialCharacters(pii.originalFileName); 
				if (pii.newestVersionAvailable != null && !isNullOrEmpty(pii.newestVersionAvailable.value)) 
				{
					tmp.updateAvailable = pii.newestVersionAvailable.value;
				}
				// No update is offered when UtilsOS.isAppEnabled reports false for the package.
				if (!UtilsOS.isAppEnabled(tmp.packageName)) {
					tmp.updateAvailable = null;
				}
				if (tmp.id.startsWith("R#")) {
					tmp.type = 15;					 
					tmp.subItems = new Vector();
				}
				if (tmp.id.startsWith("T#")) {
					tmp.type = 14;					 
					int endAlbumId = tmp.id.indexOf("##");
					 
					// Album id of a track: T#555##12 gives R#555.
					tmp.albumId = new String("R#" + tmp.id.substring(2,endAlbumId));
					tmp.trackId = tmp.id;
				}
				tmp.purchaseDate = pii.purchaseTime;
				tmp.expirationDate = pii.expirationTime;
				tmp.ratingAverage = pii.userRanking;
				tmp.version = pii.versionName;
				tmp.image = pii.image;
				tmp.company = pii.artistName;
				if (tmp.packageName != null && tmp.packageName.equals(StoreSettings.get("STOREAPP_PACKAGE_NAME","com.valsaro.apppack123"))) {
					tmp.type = 2457;
					tmp.company = pii.versionName;
				}
				tmp.remainingFreeDownloads = pii.remainingFreeDownloads;
				tmp.restricted = pii.restricted;
				if ( pii.availabilityStatus.equals("Unavailable"))
					tmp.remainingFreeDownloads = 0;
				
				if (pii.giftInfo != null) {
					if (pii.giftInfo.subscriberId != null)
						tmp.giftSubscriberId = pii.giftInfo.subscriberId.value;
					if (pii.giftInfo.senderId != null)
						tmp.giftSenderId = pii.giftInfo.senderId.value;
					
					if (pii.giftInfo.giftStatus == 0)
						tmp.giftAccepted = false;
					else
						tmp.giftAccepted = true;					
				}
				
				res[i] = tmp;
			}
		}
		return res;
	}

	/**
	 * Shows one banner of the category, picked with a time-seeded Random; with a single menu the
	 * first is used without drawing. An empty category sends onEmptyUpdate(1) to views that accept
	 * it.
	 */
	protected void SendBannersToCurrentView(final PageInfo page) 
	{
		if (page.checkBanners() != 0) 
		{			
			StoreEngine.getInstance().fetchCategory(page.bannerCategoryId, 0, true, new StoreEngine.AppStoreListener() 
			{	
				public void onCallback(int errorType, Vector jsons, Object p1) 
				{
					FactoryLogger.getLogger().write("STORE_APP", "Banner start");

					if (!checkJsonError(jsons, true, errorType)) {
						if ((jsons != null) && (jsons.size() > 0)) 
						{
							JSONParser.JSONObject json = (JSONParser.JSONObject)jsons.elementAt(0);
							if (json != null) 
							{
								JSONParser.JSONObject categoryObj = (JSONParser.JSONObject)json.fieldValue("category");
								Vector menus = ProxyHelper.getProxyMenus(categoryObj);

								if (menus != null && menus.size() > 0) 
								{
									StoreEngine.AppStoreItem res[] = new StoreEngine.AppStoreItem[1];
								
									// Selecting banner from banners in store feature category
									long l = java.lang.System.currentTimeMillis();
									Random r = new Random(l);
								
									int s = menus.size() - 1;
									int banner = 0;
									if (s > 0) 
									{
										banner = r.nextInt(s); 
									}
									res[0] = getItemFromMenu((ProxyHelper.PROXYMenu)menus.elementAt(banner),-1);			
								
									page.banners = res;
								
									if ( getCurrentView() instanceof PageUpdateListener) 
									{
										FactoryLogger.getLogger().write("STORE_APP", "Banner start onUpdate1");
										((PageUpdateListener)getCurrentView()).onUpdate(1, page);
									}
								}
								else if ( getCurrentView() instanceof PageUpdateListenerEx) 
								{
									FactoryLogger.getLogger().write("STORE_APP", "Banner start onUpdate2");
									((PageUpdateListenerEx)getCurrentView()).onEmptyUpdate(1);
								}						
							}
						}
					}
				}
			});
		}
	}
	
	/**
	 * Central parser for page answers. fetchType chooses where results go: 1 banners, 2 and 3
	 * appended to new releases and most popular, 10 bundle details and items then specials, 4
	 * specials, 7 and 9 recommended, 0, 15 and 17 a new current node with items, 26 grouped
	 * search, 5 item details. JSON errors go to the view as update 100, or onEmptyUpdate for
	 * recommendations. Empty item lists send onEmptyUpdate, others onUpdate with fetchType.
	 */
	protected PageInfo SendPageToCurrentView(PageInfo page, int fetchType, Vector jsons, String dataFieldName, int defaultType)
	{
		if ((jsons != null) && (jsons.size() >= 1)) 
		{
			JSONParser.JSONObject json = (JSONParser.JSONObject)jsons.elementAt(0);
						
			boolean hasErr =  checkJsonError(jsons, true, 0);
			if (hasErr && (fetchType == 7)) {				
				if ( getCurrentView() instanceof PageUpdateListenerEx) {
					((PageUpdateListenerEx)getCurrentView()).onEmptyUpdate(fetchType);
				}
			}
			else if (hasErr && (getCurrentView() instanceof PageUpdateListener)) {
 				page.lastUpdateType = fetchType;
				((PageUpdateListener)getCurrentView()).onUpdate(100, page);
			}
			
			if (json != null && !hasErr) 
			{
				try
				{
					if (fetchType == 5)
					{
						page.currentNodeDetails = getDetailsFromProxy(json, false);  
						if ( getCurrentView() instanceof PageUpdateListener)
							((PageUpdateListener)getCurrentView()).onUpdate(fetchType, page);
						return page;
					}
					else
					{
						JSONParser.JSONObject dataObj = (JSONParser.JSONObject)json.fieldValue(dataFieldName);
		            
						// A missing root field sends a null page and returns null.
						if (dataObj == null)
						{
							if ( getCurrentView() instanceof PageUpdateListener)
								((PageUpdateListener)getCurrentView()).onUpdate(fetchType, null);
							return null;
						}
						
						Vector menus = null;
						if (fetchType != 26)
						{				
							menus = ProxyHelper.getProxyMenus(dataObj);
						}
						
						StoreEngine.AppStoreItem[] items = null;
	            
						switch (fetchType)
						{
						case 1:
							items = getItemsFromMenus(menus, defaultType);
							page.banners = items;
							break;
						case 2:
							items = getItemsFromMenus(menus, defaultType);
							// Later pages are appended: 10 loaded plus 10 new give a 20-element
							// array with the new ones from index 10.
							if (page.newRels != null)
							{
								if (items != null)
								{
									int offset = page.newRels.length;
									StoreEngine.AppStoreItem res[] = new StoreEngine.AppStoreItem[items.length + offset];
								
									int i;
									for (i = 0; i < page.newRels.length; i++)
										res[i] = page.newRels[i];

									for (i = 0; i < items.length; i++)
										res[i + offset] = items[i];
								
									page.newRels = res;
								}
							}
							else
							{
								page.newRels = items;
							}
							break;
						case 3:
							items = getItemsFromMenus(menus, defaultType);
							if (page.populars != null)
							{
								if (items != null)
								{
									int offset = page.populars.length;
									StoreEngine.AppStoreItem res[] = new StoreEngine.AppStoreItem[items.length + offset];
								
									int i;
									for (i = 0; i < page.populars.length; i++)
										res[i] = page.populars[i];

									for (i = 0; i < items.length; i++)
										res[i + offset] = items[i];
								
									page.populars = res;
								}
							}
							else
							{
								page.populars = items;
							}
							break;
						case 10:
							page.currentNodeDetails = getDetailsFromProxy(json, true);
							page.items = getItemsFromMenus(menus, defaultType);
							// fall through
						case 4:
							items = getItemsFromMenus(menus, defaultType);
							page.specials = items;
							break;
						case 7:
							items = getItemsFromMenus(menus, defaultType);
							page.recommended = items;
							break;	
						case 9:
							items = getItemsFromMenus(menus, defaultType);
							page.recommended = items;
							break;	
						case 0:
						case 15:
						case 17:	
						{
							ProxyHelper.PROXYMenu menu = ProxyHelper.getProxyCurrentNode(dataObj);
							String tid = "";
							// The parsed node replaces the current one but keeps the track id,
							// taken from trackId or from a T# node id.
							if ((page.currentNode != null) && (page.currentNode.trackId != null) && (!page.currentNode.trackId.equals(""))) 
							{
								tid = page.currentNode.trackId;
							}
							else if ((page.currentNode != null) && (page.currentNode.id != null) && page.currentNode.id.startsWith("T#"))
							{
								tid = page.currentNode.id;
							}
							page.currentNode = getItemFromMenu(menu,-1);
							page.currentNode.trackId = tid;
							// The company falls back through three artist attribute spellings.
							if (page.currentNode.company == null || page.currentNode.company.equals(""))
							{
								page.currentNode.company = ProxyHelper.getAttribute(menu.attributes,"Artist name");				
							}
							if (page.currentNode.company == null)
							{
								page.currentNode.company = ProxyHelper.getAttribute(menu.attributes,"Artist");				
							}
							if (page.currentNode.company == null)
							{
								page.currentNode.company = ProxyHelper.getAttribute(menu.attributes,"Artist Name");				
							}
							page.bannerCategoryId = ProxyHelper.getAttribute(menu.attributes,"Banner Category");
							ProxyHelper.ExtractMenus extractedMenus = null;
							// On the home view (id 1) the configured new release, most popular and
							// special offer packages are taken out of the menus and their catalog
							// ids stored; the extractor's remaining menus become the items.
							if (getCurrentView().getId() == 1 && storeConfigValues != null)
							{
								extractedMenus = new ProxyHelper.ExtractMenus(menus);
								ProxyHelper.PROXYMenu nr = extractedMenus.ExtractById( storeConfigValues.newReleasesPkgId );
								if ( nr != null )
								{
									page.newReleasesCatalogId = nr.catalogObjectId;
								}

								nr = extractedMenus.ExtractById( storeConfigValues.mostPopularPkgId );
								if ( nr != null )
								{
									page.mostPopularCatalogId = nr.catalogObjectId;
								}

								nr = extractedMenus.ExtractById( storeConfigValues.specialOfferPkgId );
								if ( nr != null )
								{
									page.specialOffersCatalogId = nr.catalogObjectId;
								}				
							}
							if (extractedMenus != null) 
							{
								items = getItemsFromMenus(extractedMenus.menus, defaultType);
								page.items = items;
							}
							else
							{
								items = getItemsFromMenus(menus, defaultType);
								page.items = items;
								page.size = ProxyHelper.getProxyInt(dataObj,"menuSize");  
							}
						}
						break;
						case 26:
						{
							Vector results = ProxyHelper.getGroupedSearchResults(json);
							if (results != null)
							{
								page.groupedResults = new GroupedSearchResult[results.size()];
								for (int i = 0; i < page.groupedResults.length; i++)
								{
									ProxyHelper.PROXY_GroupedSearchResult groupedResult = (ProxyHelper.PROXY_GroupedSearchResult)results.elementAt(i);
									page.groupedResults[i] = new GroupedSearchResult(groupedResult.mediaType, groupedResult.items, groupedResult.total);
								}
							}
						}
						break;
						
					     default:
						throw new Exception("No such field");
					}
					if (fetchType >= 0)
					{
						if ((fetchType != 26) && ((items == null) || (items.length <= 0)))
						{
							if (getCurrentView() instanceof PageUpdateListenerEx) 
							{
								((PageUpdateListenerEx)getCurrentView()).onEmptyUpdate(fetchType);
							}
						}
						else if (getCurrentView() instanceof PageUpdateListener)
						{							
							// List views (id 2) with a banner category also load one banner.
							if ((!isNullOrEmpty(page.bannerCategoryId)) && (getCurrentView().getId() == 2) )
								SendBannersToCurrentView(page);

							((PageUpdateListener)getCurrentView()).onUpdate(fetchType, page);						
						}
					}
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
					FactoryLogger.getLogger().write("STORE_APP", "Error SendPageToCurrentView - message[" + e.getMessage() + "]");
					FactoryLogger.getLogger().write(e.getMessage());
				}
				
				hideWaitDialog();
			}
		}
		return page;
	}
	
	/**
	 * Reads the not purchased subscriptions under bundles: Bounded Pack becomes type 13 with its
	 * offer id, Bundle type 12, other models stay empty items. A missing bundles field gives an
	 * empty array and a null answer null.
	 */
	public StoreEngine.AppStoreItem[] getBundelsFromResponse(Vector jsons)
	{
		StoreEngine.AppStoreItem[] res = null;
		
		JSONParser.JSONObject json = (JSONParser.JSONObject)jsons.elementAt(0);
		if (json != null)
		{
			JSONParser.JSONObject productInfoObj = (JSONParser.JSONObject)json.fieldValue("bundles");
			if (productInfoObj != null)
			{				
				JSONParser.JSONArray subscriptionInfoArrayObj = (JSONParser.JSONArray)productInfoObj.fieldValue("notPurchasedSubscription"); 
				if (subscriptionInfoArrayObj != null)
				{
					int count = subscriptionInfoArrayObj.itemCount();
					
					res = new StoreEngine.AppStoreItem[count];
					for (int i = 0; i < count; i++)
					{
						ProxyHelper.PROXY_NotPurchasedSubscription proxyItem = new ProxyHelper.PROXY_NotPurchasedSubscription((JSONParser.JSONObject)subscriptionInfoArrayObj.item(i));				
						res[i] = new StoreEngine.AppStoreItem();
						if (proxyItem !=null  && String.valueOf(proxyItem.subscriptionModel).equals("Bounded Pack")){
							res[i].type = 13;
							res[i].name = proxyItem.name;
							res[i].description = proxyItem.promotionDescription;
							res[i].description2 = proxyItem.priceOfferDescription;
							res[i].id = proxyItem.catalogId;
							res[i].subscriptionOfferId = proxyItem.subscriptionOfferId;
						}
						else
						if (proxyItem !=null  && String.valueOf(proxyItem.subscriptionModel).equals("Bundle"))
						{
							res[i].type = 12;
							res[i].name = proxyItem.name;
							res[i].description = proxyItem.promotionDescription;
							res[i].description2 = proxyItem.priceOfferDescription;
							res[i].id = proxyItem.catalogId;
						}
					}
				}
			}
			else
			{
				res = new StoreEngine.AppStoreItem[0];
			}
		}
		
		return res;
	}
	
	/**
	 * Download state of a purchased item: with an update available the IPC engine decides (mode
	 * 1); an installed installable package gives 5; a file found on disk 4; an item marked 1 or 2
	 * is asked of the engine (mode 0); otherwise 0.
	 */
	static int checkDownload(StoreEngine.AppStoreItem curItem)
	{
		int reti = 0;

		if (curItem.updateAvailable != null ) 
			reti = getStoreApp().ipc.checkDownload(curItem.id, curItem.fileName, curItem.type, curItem.packageName,1);
		else { 
		   if( isInstallable(curItem) && FactoryAppsManager.getAppsManager().checkInstalled( curItem.packageName ) )
			   reti = 5;
		   if (reti == 0)
		   {
			   String value = searchFilePath(curItem.fileName, curItem.type);
			   if (value != null) 
			   {
				   reti = 4;		
			   }
			   else if ((curItem.downloadStatus == 1) || (curItem.downloadStatus == 2)) 
			   {
				   reti = getStoreApp().ipc.checkDownload(curItem.id, curItem.fileName, curItem.type, curItem.packageName,0);
			   }		
		   }
		}
		return reti;
	}
	
	/**
	 * Finds the downloaded file. The exact path is tried first; for types 9 and 10 it then strips
	 * one extension at a time and looks for name.* in the type's folder, the default folder and
	 * the type 14 folder. For example a.b.mp3 tries a.b.* and then a.*. A listing error stops the
	 * search, and null means not found.
	 */
	public static String searchFilePath(String fileName, int type)
	{
		String fullPath = null;
		
		if (isNullOrEmpty(fileName)) 
		{
			fullPath = null;
		} 
		else 
		{			
			String path = getDownloadPath(fileName,type);
			
			fullPath = FactoryFileManager.getFileManager().getFileUri(path); 
			if (fullPath == null) 
			{
				if ((type == 9) || (type == 10))
				{
					// Strip one extension at a time and look for the file with any extension
					int index;
					String dname = fileName;
					while ((index = dname.lastIndexOf('.')) >= 0)
					{
						dname = dname.substring(0,index);
						path = getDownloadPath(dname + ".*",type);
						try
						{
							String[] files = FactoryFileManager.getFileManager().getFiles(path);
							if (files.length > 0) 
							{
								fullPath = files[0];
								break;
							}
						}
						catch(IOException e)
						{
							break;
						}
						path = getDownloadPath(dname + ".*",0);
						try
						{
							String[] files = FactoryFileManager.getFileManager().getFiles(path);
							if (files.length > 0) 
							{
								fullPath = files[0];
								break;
							}
						}
						catch(IOException e)
						{
							break;
						}		
						path = getDownloadPath(dname + ".*",14);
						try
						{
							String[] files = FactoryFileManager.getFileManager().getFiles(path);
							if (files.length > 0) 
							{
								fullPath = files[0];
								break;
							}
						}
						catch(IOException e)
						{
							break;
						}
					}
				}
			} 
		}		
		return fullPath;
	}	
	
	/**
	 * Folder by type: special folder 2 for 9, 0 for 14, and 7 otherwise or when that lookup gives
	 * null. The folder name is joined directly to the file name.
	 */
	public static String getDownloadPath(String filename, int type) 
	{					
		String specialPath = null;

		switch(type){
		case 9: 
			specialPath = FactoryFileManager.getFileManager().getSpecialFolderName(2);
			break;
		case 14: 
			specialPath = FactoryFileManager.getFileManager().getSpecialFolderName(0);
			break;
		}
		
		if (specialPath == null)
		{
			specialPath = FactoryFileManager.getFileManager().getSpecialFolderName(7);
		}
		
		return specialPath + filename;		
		
	} 
		
	/**
	 * Manufacturer code 1 installs from the download URL, others from the local file. The
	 * completion marks currentPage dirty so isPageValid forces a reload, and calls listener only
	 * when a page is given.
	 */
	static void installItem(final PageInfo currentPage, StoreEngine.AppStoreItem curItem, final AppsManager.AppsManagerListener listener) 
	{		
		String path;
		
		if (UtilsOS.getManufacturer() == 1) {
			path = new String(curItem.url);
		} else {
			path = searchFilePath(curItem.fileName, curItem.type);
		}
		
		if (path != null)
		{
			FactoryAppsManager.getAppsManager().install(path, new AppsManager.AppsManagerListener() 
			{			
				public void callback() 
				{
					if (currentPage != null)
					{
						currentPage.setDurty(true);						
						if ( listener != null)
						{
							listener.callback();
						}
					}
				}
			});
		}
		
	}

	/**
	 * Uninstalls by package name and marks the page dirty when done.
	 */
	static void uninstallItem(final PageInfo currentPage, StoreEngine.AppStoreItem curItem) 
	{	
		FactoryAppsManager.getAppsManager().uninstall(curItem.packageName, new AppsManager.AppsManagerListener() 
		{
			public void callback() 
			{
				if (currentPage != null)
				{
					currentPage.setDurty(true);
				}
			}	
		});
	}
	
	/**
	 * Sets the local file as ringtone and shows the bubble on success; without a file nothing
	 * happens.
	 */
	void setRingtone(ControlLayout control, StoreEngine.AppStoreItem curItem) 
	{
		String path = searchFilePath(curItem.fileName, curItem.type);
		if (path != null) 
		{
			if ( UtilsOS.setRingtone( path ) )
			{
				showBuble(control, ResourceBundle.getString("TXT_DEFAULT_RINGTONE_SET"));
			}
		}
	}	
	
	/**
	 * Same as setRingtone but through UtilsOS.setDefaultRingtone.
	 */
	void setDefaultRingtone(ControlLayout control, StoreEngine.AppStoreItem curItem) 
	{
		String path = searchFilePath(curItem.fileName, curItem.type);
		if (path != null) 
		{
			if ( UtilsOS.setDefaultRingtone( path ) )
			{
				showBuble(control, ResourceBundle.getString("TXT_DEFAULT_RINGTONE_SET"));
			}
		}
	}	
	
	/**
	 * Sets the ringtone of one contact and reports it through update 28 with the contact name in
	 * bubbleText; with no view shown, the update is tried once more after two seconds.
	 */
	void setContactRingtone(ControlLayout control, StoreEngine.AppStoreItem curItem, String contactID, String contactName) 
	{
		String path = searchFilePath(curItem.fileName, curItem.type);
		if (path != null) 
		{
			if ( UtilsOS.setContactRingtone( path, contactID ) )
			{
				final StoreApp.PageInfo page = new StoreApp.PageInfo();
				page.bubbleText = CommonUtils.format(ResourceBundle.getString("TXT_RINGTONE_SET"), new String[]{contactName} );
				
				ViewBase view = getCurrentView();
				if (view != null) 
				{ 
					((PageUpdateListener)view).onUpdate(28, page);
				}
				else 
				{
					SCTimer timer = new SCTimer(new SCTimer.SCTimerListener() {
						public void scTimerOnTimer(Object param) 
						{
							ViewBase view = getCurrentView();
							if (view != null) 
							{ 
								((PageUpdateListener)view).onUpdate(28, page);
							}
						}
					});
					timer.setTimer(2000L);
				}
				
			}
		}	
	}	

    /**
     * Hands the local wallpaper file to the browser.
     */
    void setWallpaper(StoreEngine.AppStoreItem curItem){
        String path = searchFilePath(curItem.fileName, curItem.type);
        if(path != null){
            UtilsOS.invokeNativeBrowser(path);
        }
    }

    /**
     * Shows text in the layout's bubble, closing the contacts popup, and hides it after three
     * seconds; returns false when the layout has no bubble. When started only to set a ringtone,
     * the process exits after the bubble.
     */
    public boolean showBuble(ControlLayout control, String text){
        boolean shown = true;
        LayoutContainerItem bubleMessageContainer = (LayoutContainerItem) control.getContainer().findItem("bubble_message_container");
        LayoutTextItem bubbleText = (LayoutTextItem) control.getContainer().findItem("bubble_text");
        if(bubleMessageContainer != null && bubbleText != null){
            if(contactsContainer != null && contactsContainer.getVisible()){
                contactsContainer.setVisible(false);
                contactsContainer.setEnabled(false);
                contactsContainer.redraw();
            }
            bubbleText.setText(text);
            bubleMessageContainer.setVisible(true);
            bubleMessageContainer.layoutItems();
            bubleMessageContainer.redraw();
            // hide the bubble again after three seconds
            new SCTimer(new SCTimer.SCTimerListener() {
                @Override
                public void scTimerOnTimer(Object data) {
                    bubleMessageContainer.setVisible(false);
                    bubleMessageContainer.redraw();
                    if(arrivedFromSetRingtone){
                        exitProcess();
                    }
                }
            }).setTimer(3000L);
        } else {
            shown = false;
        }
        return shown;
    }

    static void openItemInBrowser(StoreEngine.AppStoreItem curItem){
        String path = searchFilePath(curItem.fileName, curItem.type);
        if(path != null){
            UtilsOS.invokeNativeBrowser(path);
        }
    }

    static boolean isNullOrEmpty(String str){
        return str == null || str.length() == 0;
    }

    static boolean isNullOrEmpty(Vector v){
        return v == null || v.size() == 0;
    }

    static boolean isNullOrEmpty(StoreEngine.AppStoreItem[] v){
        return v == null || v.length == 0;
    }

    /**
     * Button kind from download status. Status 3 gives 0 for virtual non-track items and otherwise
     * follows 0; status 0 gives 1 inside a type 12 bundle, 4 when a real item has no free
     * downloads left, else 1, and 2 whenever an update exists. Status 2 gives 3 with a known size
     * and otherwise follows 1, which gives 14. Installed files (4) and packages (5) depend on the
     * type. For example status 0 with no free downloads and an update gives 2.
     */
    static int getButtonType(StoreEngine.AppStoreItem item, PageInfo currentPage){
        int ret = 0;
        switch (item.downloadStatus){
            case 3: {
                if( item.isVirtualItem && ( item.type != 14 ) ) {
                    ret = 0;
                    break;
                }
            }
            // falls through
            case 0:{
                if( currentPage.currentShownBundle != null && currentPage.currentShownBundle.type == 12 ) {
                    ret = 1;
                } else if( item.remainingFreeDownloads ==0 && ! item.isVirtualItem ) {
                    ret = 4;
                } else {
                    ret = 1;
                }
                if( item.updateAvailable != null ) {
                    ret = 2;
                }
                break;
            }
            case 2: {
                if( item.downloadSize > 0 ) {
                    ret = 3;
                    break;
                }
            }
            // falls through
            case 1: {
                ret = 14;
            }
            break;

            case 4: {
                if( isInstallable( item ) )
                    ret = 15;
                else if(item.type==9)
                    ret = 21;
                else if(item.type==10 || item.type==170)
                    ret = 22; else
                    ret = 17;
                break;
            }
            case 5: {
                if(item.type == 170 )
                    ret = 22;
                else
                    ret = 20;
            }
            break;
        }
        return ret;
    }

    /**
     * Converts active subscriptions into items with empty sub-item lists and records menuSize in
     * page.activeSubscriptionsSize. Bounded Pack entries become type 13 with offer description,
     * remaining balance, cancel state and upgrade offer; others type 12 with the promotion text.
     */
    private Vector getBundlesFromSubscriptionInventoryInfos( String fieldName, JSONParser.JSONObject json, PageInfo page)
    {
        JSONParser.JSONObject obj = (JSONParser.JSONObject)json.fieldValue(fieldName);
        if(obj==null)
            return null;
        page.activeSubscriptionsSize = ProxyHelper.getProxyInt(obj,"menuSize");
        ProxyHelper.PROXY_SubscriptionInventoryInfo[] subscriptionInventoryInfos = ProxyHelper.PROXY_SubscriptionInventoryInfo.getArray(ProxyHelper.PROXY_SubscriptionInventoryInfo.arrayName, obj);
        Vector res = new Vector();

        for(int i=0;i<subscriptionInventoryInfos.length;i++){
            StoreEngine.AppStoreItem tmp = new StoreEngine.AppStoreItem();
            tmp.id =  subscriptionInventoryInfos[i].catalogId.value;
            tmp.name = subscriptionInventoryInfos[i].name;
            tmp.purchaseDate = subscriptionInventoryInfos[i].purchaseTime;
            tmp.expirationDate = subscriptionInventoryInfos[i].expirationTime;
            tmp.subscriptionOfferId = subscriptionInventoryInfos[i].subscriptionOfferId;
            tmp.subItems = new Vector();
            if(String.valueOf(subscriptionInventoryInfos[i].subscriptionModel).equals("Bounded Pack")) {
                tmp.type = 13;
                tmp.description = subscriptionInventoryInfos[i].priceOfferDescription;
                tmp.leftDownloads = subscriptionInventoryInfos[i].balance;
                tmp.subscriptionCanceled = subscriptionInventoryInfos[i].canceled;
                tmp.subscriptionUpgradeOfferId = subscriptionInventoryInfos[i].subscriptionUpgradeOfferId;
            } else{
                tmp.description = subscriptionInventoryInfos[i].promotionDescription;
                tmp.type = 12;
            }
            res.addElement(tmp);
        }
        return res;
    }

    /**
     * Builds item details from a proxy answer; null input gives null. Images fall back from icon
     * to logo, screenshots are read only when Preview Graphic 1 exists (up to six), and the
     * preview URL is the first non-empty preview or the PREVIEW_URL attribute. An update is
     * offered when the newest version differs from the owned product id or an attribute names one,
     * unless the app is disabled.
     */
    private StoreEngine.AppStoreItemDetails getDetailsFromProxy(JSONParser.JSONObject json, boolean isBundle) {
        StoreEngine.AppStoreItemDetails itemDetails = null;
        if( json != null ) {
            ProxyHelper.PROXY_ItemDetails res = new ProxyHelper.PROXY_ItemDetails( json, isBundle );
            itemDetails = new StoreEngine.AppStoreItemDetails( );
            itemDetails.id = res.catalogObjectId.value;
            itemDetails.image = res.wapIcon;
            if(isNullOrEmpty(res.wapIcon)){
                itemDetails.image = res.wapLogo;
            }

            itemDetails.longDescription = res.description;
            itemDetails.hasSpecialOffer = res.hasSpecialOffer;
            if (ProxyHelper.getAttribute(res.attributes, "Preview Graphic 1") != null) {
                itemDetails.screenshots = new Vector();
                for (int j = 1; j <= 6; j++) {
                    String att = ProxyHelper.getAttribute(res.attributes, "Preview Graphic " + j);
                    if (att != null) {
                        itemDetails.screenshots.addElement(att);
                    }
                }
            } else{
                itemDetails.screenshots = null;
            }

            itemDetails.previewUrl = null;
            for( int i = 0; res.previews!= null && i< res.previews.length ; i++ ) {
                if( !res.previews[ i ].previewURL.equals( "" )) {
                    itemDetails.previewUrl = res.previews[ i ].previewURL;
                    break;
                }
            }
            if( itemDetails.previewUrl == null )
                itemDetails.previewUrl = ProxyHelper.getAttribute( res.attributes, "PREVIEW_URL" );
            if( res.productInventoryInfo== null )
                itemDetails.hasProductInventoryInfo = false;
            else{
                itemDetails.hasProductInventoryInfo = true;
                itemDetails.purchasedVersion = res.productInventoryInfo.versionName;
                itemDetails.remainingFreeDownloads = res.productInventoryInfo.remainingFreeDownloads;
                itemDetails.expirationDate = res.productInventoryInfo.expirationTime;
                itemDetails.fileName = res.productInventoryInfo.originalFileName;
                itemDetails.packageName = res.productInventoryInfo.contentIdentifier;
                if( res.productInventoryInfo!=null && !isNullOrEmpty(res.productInventoryInfo.newestVersionAvailable.value ) && !String.valueOf(res.productInventoryInfo.productId.value).equals(res.productInventoryInfo.newestVersionAvailable.value) ) {
                    itemDetails.updateAvailable = res.productInventoryInfo.newestVersionAvailable.value;
                }

            }
            if( itemDetails.updateAvailable == null ) {
                ProxyHelper.PROXYAttribute newestVersionAvailable = ProxyHelper.findPROXYAttribute( res.attributes, "newestVersionAvailable" );
                if( newestVersionAvailable != null && !isNullOrEmpty(newestVersionAvailable.value ) ) {
                    itemDetails.updateAvailable = newestVersionAvailable.value;
                }
            }
            if(!UtilsOS.isAppEnabled(itemDetails.packageName)){
                itemDetails.updateAvailable = null;
            }
            if(res.subscriptionInventoryInfos == null)
                itemDetails.hasSubscriptionInventoryInfo = false;
            else{
                itemDetails.hasSubscriptionInventoryInfo = true;
                if( isBundle ) {
                    itemDetails.longDescription = res.subscriptionInventoryInfos[ 0 ].priceOfferDescription;
                }
            }
            try{
                // Each subscription offer yields a billing model with button type 4 and an item
                // typed 13 for Bounded Pack or 12 otherwise; the first offer names and describes
                // the details.
                if(res.subscriptionOffers != null){
                    itemDetails.subscriptionModels = new StoreEngine.AppStoreBillingModel[res.subscriptionOffers.length];
                    for(int i = 0; i < res.subscriptionOffers.length; i++){
                        itemDetails.subscriptionModels[i] = new StoreEngine.AppStoreBillingModel(res.subscriptionOffers[i].priceInfo[0]);
                        itemDetails.subscriptionModels[i].id = res.subscriptionOffers[i].subscriptionOfferId;
                        itemDetails.subscriptionModels[i].buttonType = 4;
                    }

                    itemDetails.subscriptionOffers = new StoreEngine.AppStoreItem[res.subscriptionOffers.length];
                    for(int i = 0; i < res.subscriptionOffers.length; i++){
                        itemDetails.subscriptionOffers[i] = new StoreEngine.AppStoreItem();
                        itemDetails.subscriptionOffers[i].name = res.subscriptionOffers[i].name;
                        itemDetails.subscriptionOffers[i].description = res.subscriptionOffers[i].priceOfferDescription;
                        itemDetails.subscriptionOffers[i].description2 = res.subscriptionOffers[i].promotionDescription;
                        itemDetails.subscriptionOffers[i].id = res.subscriptionOffers[i].catalogId;
                        itemDetails.subscriptionOffers[i].subscriptionOfferId = res.subscriptionOffers[i].subscriptionOfferId;
                        itemDetails.subscriptionOffers[i].suggestedPrice = res.subscriptionOffers[i].priceInfo[0].price;
                        itemDetails.subscriptionOffers[i].type = String.valueOf(res.subscriptionOffers[i].subscriptionModel).equals("Bounded Pack") ? 13 : 12;
                    }
                    if(res.subscriptionOffers.length>0){
                        itemDetails.name = itemDetails.subscriptionOffers[0].name;
                        itemDetails.description = itemDetails.subscriptionOffers[0].description;
                        itemDetails.description2 = itemDetails.subscriptionOffers[0].description2;
                    }
                }
                // Product offers pick their button by precedence: update 2, owned 1, recurring 5,
                // per download 4, trial 7; for example Per Download and Trial offers on an unowned
                // item give 4 and 7. A bounded offer matching an owned subscription replaces the
                // list with one model of type 10 showing balance and expiry and stops; other
                // bounded offers leave their slot empty.
                if( res.productOffers !=null ) {
                    itemDetails.billingModels = new StoreEngine.AppStoreBillingModel[ res.productOffers.length ];
                    boolean exitFor = false;
                    for (int i = 0; i < res.productOffers.length && ! exitFor; i++) {
                        ProxyHelper.PROXY_ProductOffer po = res.productOffers[i];
                        StoreEngine.AppStoreBillingModel bm = new StoreEngine.AppStoreBillingModel(po.priceInfo);
                        bm.id = itemDetails.id;
                        if( itemDetails.updateAvailable != null ) {
                            bm.buttonType = 2;
                        } else if (itemDetails.hasProductInventoryInfo) {
                            bm.buttonType = 1;
                        } else if (po.priceInfo.billingModelName.equals("Item Recurring Subscription")) {
                            bm.buttonType = 5;
                        } else if (po.priceInfo.billingModelName.equals("Per Download")) {
                            bm.buttonType = 4;
                        } else if (po.priceInfo.billingModelName.equals("Trial")) {
                            bm.buttonType = 7;
                        } else if ( po.priceInfo.billingModelName.equals( "Bounded Recurring Subscription" ) || po.priceInfo.billingModelName.equals("Time Limited Bounded Subscription" )) {
                            for( int j = 0 ; res.subscriptionInventoryInfos != null && j < res.subscriptionInventoryInfos.length ; j ++  ) {
                                if( res.subscriptionInventoryInfos[ j ].subscriptionOfferId.equals( po.subscriptionOfferId )) {
                                    bm.description = CommonUtils.format( ResourceBundle.getString( "TXT_ITEM_DETAILS_SUBSCRIPTION_TEXT" ), new String[]{String.valueOf( res.subscriptionInventoryInfos[ j ].balance ), getStoreApp().getDateFromSeconds( res.subscriptionInventoryInfos[ j ].expirationTime )} );
                                    itemDetails.billingModels = new StoreEngine.AppStoreBillingModel[1];
                                    bm.buttonType =  10;
                                    itemDetails.billingModels[ 0 ] = bm;
                                    exitFor = true;
                                }
                            }
                            continue;
                        }
                        itemDetails.billingModels[i] = bm;
                    }
                }
            }catch (Exception e){
                FactoryLogger.getLogger().write(e);
                res.subscriptionOffers = null;
            }
            itemDetails.isPriceSpecified = true;
            itemDetails.esrbRating = ProxyHelper.getESRB( res.attributes );
            itemDetails.isParentalControl = ProxyHelper.getParentalControl(res.attributes );
            itemDetails.contentSize = res.currentVersion.fileSize;
            itemDetails.company = ProxyHelper.getAttribute( res.attributes, "Artist" );
            if( itemDetails.company ==null )
                itemDetails.company = (res.menuExtInfo!=null?res.menuExtInfo.companyName:"");
            if( res.itemRanking!=null ) {
                itemDetails.rateEligible = res.itemRanking.eligableToRank;
                itemDetails.ratingAverage = CommonUtils.round(res.itemRanking.averageItemRanking);
                itemDetails.ratedTimes = res.itemRanking.numberOfRankers;
            }
            itemDetails.giftingEnabled = res.currentVersion.giftingEnabled;
            itemDetails.recommendationEnabled = res.currentVersion.recommendationEnabled;
            itemDetails.suggestedPrice = res.currentVersion.suggestedPrice;
            itemDetails.additionalPrice = res.currentVersion.additionalPrice;
            itemDetails.itemName = res.name;
        }
        return itemDetails;
    }
    /**
     * Returns true when the answer is an error, optionally showing it. Negative fetch results are
     * errors; an empty JSON object is not. An engine action at element 1 is remembered for a
     * retry. A false results.operationStatus is an error whose first code decides: insufficient
     * funds opens the refill dialog, 403 opens login with the remembered action, 0 counts as
     * success, others show the server description. A missing operationStatus is an error with code
     * -1, which shows nothing.
     */
    public boolean checkJsonError(Vector items, boolean showError, int fetchResult)
    {
            boolean hasError = false;
            FactoryLogger.getLogger().write("STORE_APP", "checkError started");
            if( fetchResult < 0 ) {
                hasError = true;
                if( showError ) {
                    showError( fetchResult, items );
                }
            } else {
                JSONParser.JSONObject json = (JSONParser.JSONObject) items.elementAt( 0 );
                if (json.fieldCount() == 0) {
                    return false;
                }
                if(items.size()>1) {
                    StoreEngine.Action tempAction = (StoreEngine.Action)(items.elementAt(1));
                    if(tempAction != null  && tempAction.type!=14) {
                        lastRetriedAction = tempAction;
                    }
                }
                if( json != null ) {
                    JSONParser.JSONObject obj = (JSONParser.JSONObject)json.fieldValue( "results" );
                    if( obj != null ) {
                        JSONParser.JSONBool operationStatus = (JSONParser.JSONBool)obj.fieldValue( "operationStatus" );
                        if( operationStatus!= null ) {
                            if( ! operationStatus.getBool() ) {
                                hasError = true;
                                JSONParser.JSONArray resList = (JSONParser.JSONArray) obj.fieldValue("listResults");
                                if (resList != null && resList.itemCount() > 0) {
                                    String description = ProxyHelper.getProxyString((JSONParser.JSONObject) (resList.item( 0 )), "description");
                                    int code = ProxyHelper.getProxyInt((JSONParser.JSONObject) (resList.item( 0 )), "code" );
                                    if(showError && code!=403 && code!= 0) {
                                        if(checkInsufficientFunds(code))
                                            return true;
                                        try {
                                            DialogBase dlg = getUIManager().createQueryDialog(ResourceBundle.getString("TXT_ERROR_TITLE"), ResourceBundle.getString("TXT_SERVER_ERROR") + description, ResourceBundle.getString("TXT_CMDOK"), null);
                                            if (dlg != null)
                                                dlg.show( null );
                                        } catch (Exception e) {
                                            FactoryLogger.getLogger().write(e);
                                        }
                                    }else if(code == 403){
                                        showLogin( lastRetriedAction, description, null );                                        
                                        return true;
                                    }else if(code == 0){
                                        return false;
                                    }
                                } else{
                                    if(showError)
                                        showError( -4, "" );
                                }
                            }
                        }else{
                            hasError = true;
                            if(showError)
                                showError( -1, "" );
                        }
                    }
                }else{
                    hasError = true;
                    if(showError)
                        showError( -4, "" );
                }
            }
            return hasError;
    }    

    /**
     * Without a dialog listener in place a default one is used: confirming with no page records
     * the login time and posts the remembered action again, confirming with a page marks login and
     * refreshes purchase options, and cancelling shows a toast and runs callAfterRegistration. An
     * existing dialog listener is reused instead.
     */
    public void showLogin(Object retriedAction, String description, PageInfo page) {
        DialogBase.DialogListener loginListener = listener == null ? new DialogBase.DialogListener() {
            @Override
            public boolean onResult(int resultCode, Object userData) {
                if (resultCode == 0 && page == null) {
                    setLastLoginTime(System.currentTimeMillis( ));
                    if (userData != null) {
                        showWaitDialog();
                        StoreEngine.getInstance().rePostAction(userData);
                    }
                } else if (resultCode == 0 && page != null) {
                    setLastLoginTime(System.currentTimeMillis( ));
                    if (getCurrentView() instanceof PageUpdateListener) {
                        isLoggedIn = true;
                        refreshItemPurchaseOptions(page);
                    }
                } else {
                    showToastPopup(ResourceBundle.getString("TXT_ERROR_LOGIN_REQUIRED"), 3000);
                    StoreApp.run(callAfterRegistration);
                }
                return true;
            }
        } : listener;
        showLogin( retriedAction, description, page, loginListener );
    }    
    /**
     * The generic Authentication error text is not repeated in the form.
     */
    public void showLogin( Object retriedAction, String description, PageInfo page, DialogBase.DialogListener loginListener ) {

        Vector result = new Vector();
        showLoginDialog( "Login", String.valueOf(description).equals("Authentication error") ? "" : description, result, loginListener, retriedAction );

    }

    /**
     * Finds the configured store with this catalog id; the hub only accepts stores whose media
     * type is one of the music types and keeps looking otherwise.
     */
    public ProxyHelper.PROXYConfigStore getStoreById(String id){
        ProxyHelper.PROXYConfigStore stores[] = getOrigStores();
        if(stores==null)
            return null;
        int currentApp = getAppType( );
        for(int i=0;i<stores.length;i++){
            if(stores[i].catalogObjectId.equals(id)){
                if(currentApp==2){
                    String[] allowedMedia = getDefaultMusicMediaTypes( );
                    for( int j = 0;j< allowedMedia.length ;j ++) {
                        if(stores[i].mediaType != null && stores[i].mediaType.equals(allowedMedia[j]) ) {
                            return stores[i];
                        }
                    }
                    continue;
                }
                return stores[i];
            }
        }
        return null;
    }
    public ProxyHelper.PROXYConfigStore[] getOrigStores() {
        return storeConfigValues == null ? null : storeConfigValues.stores;
    }
    /**
     * Stores found among the menus of the last list built by getItemsFromMenus.
     */
    public Vector getStoresVector(){
        return updatedStoreList;
    }
	
	
	/**
	 * Fetches the terms; when their lastUpdateTime is newer than the saved EULA_TIME and a text
	 * URL exists, the text is loaded and sent as update 11 with page.eula and page.eulaTime. When
	 * the terms cannot be read and the EULA view or no view is shown, startup continues to home.
	 */
	public void checkEula() {
		StoreEngine.getInstance().fetchEULA(new StoreEngine.AppStoreListener() {

			public void onCallback(int result, Vector items, Object param) {
				if (!checkJsonError(items, true, result)) {
					JSONParser.JSONObject json = (JSONParser.JSONObject)items.elementAt(0);
					ProxyHelper.PROXY_serviceTerms eula = new ProxyHelper.PROXY_serviceTerms();
					if (eula.init(json)) {
						long lastTime = StoreSettings.get("EULA_TIME", 0L);
						if (lastTime < eula.lastUpdateTime && eula.serviceTermsAgreementUrl != null) {
							StoreEngine.getInstance().fetchText(eula.serviceTermsAgreementUrl, new StoreEngine.AppStoreListener() {

								public void onCallback(int result, Vector items, Object param) {
									if (result < 0) 
										showError(result, items);
									else {
										hideWaitDialog();
										if (eulaView == null)
											eulaView = new EulaView();
										PageInfo page = new PageInfo();
										page.eula = (String)items.elementAt(0);
										page.eulaTime = eula.lastUpdateTime;
										if (getCurrentView() instanceof PageUpdateListener) {
											showWaitDialog();
											((PageUpdateListener)getCurrentView()).onUpdate(11, page);
										}
									}
								}
							});
						}
					}
					else {
						ViewBase v = getCurrentView();
						if (v == null || v.getId() == 12)
							continueToHomeAfterEULA();
					}
				}
			}
			
		});
	}
	
	
	/**
	 * Rates the current item, then reloads its details to copy the new average and count onto the
	 * node, remembers the user's rating, caches the item for the other application (hub only) and
	 * sends update 27.
	 */
	public void rateItem(PageInfo page) {
		Vector result = new Vector();
		showRateDialog("Rate", page.currentNodeDetails.ratingAverage, page.currentNodeDetails.ratedTimes, result, null, new DialogBase.DialogListener() {

			public boolean onResult(int code, Object userData) {
				if (code == 0 && result.size() > 0) {
					final Integer rate = (Integer)result.elementAt(0);
					showWaitDialog();
					StoreEngine.getInstance().rate(page.currentNodeDetails.id, rate, new StoreEngine.AppStoreListener() {

						public void onCallback(int result, Vector items, Object param) {
							if (result < 0)
								showError(result, items);
							else if (!checkJsonError(items, true, 0)) {
								StoreEngine.getInstance().fetchItemDetails(page.currentNode.id, new StoreEngine.AppStoreListener() {

									public void onCallback(int result, Vector items, Object param) {
										if (!checkJsonError(items, true, result)) {
											JSONParser.JSONObject json = (JSONParser.JSONObject)items.elementAt(0);
											page.currentNodeDetails = getDetailsFromProxy(json, false);
											page.currentNode.ratingAverage = page.currentNodeDetails.ratingAverage;
											page.currentNode.ratedTimes = page.currentNodeDetails.ratedTimes;
											page.currentNode.userRating = rate.intValue();
											addItemToTempCache(page.currentNode);
											if (getCurrentView() instanceof PageUpdateListener) {
												showToastPopup("Thank you", 3000);
												((PageUpdateListener)getCurrentView()).onUpdate(27, page);
											}
										}
									}
								});
							}
						}
					});
				}
				return true;
			}
		});
	}
	
	
	/**
	 * List variant: after a successful rating the count is raised locally by one instead of
	 * reloading, and only that row is refreshed.
	 */
	public void rateItem(final ListModelEx itemsModel, final LayoutListItem itemsList, final int index) {
		Vector result = new Vector();
		final StoreEngine.AppStoreItem item = itemsModel.getAppStoreItemAt(index);
		
		
		showRateDialog(item.name, item.ratingAverage, item.ratedTimes, result, null, new DialogBase.DialogListener() {

			public boolean onResult(int code, Object userData) {
				if (code == 0 && result.size() > 0) {
					final Integer rate = (Integer)result.elementAt(0);
					showWaitDialog();
					StoreEngine.getInstance().rate(item.id, rate, new StoreEngine.AppStoreListener() {

						public void onCallback(int result, Vector items, Object param) {
							if (result < 0)
								showError(result, items);
							else if (!checkJsonError(items, true, 0)) {
								showToastPopup("Thank you", 3000);
								item.ratedTimes ++;
								item.userRating = rate.intValue();
								addItemToTempCache(item);
								itemsModel.updateElementAt(index);
								itemsList.refreshElement(index);
							}
						}
					});
				}
				return true;
			}
		});
	}
	
	
	
	/**
	 * Fills the fixed list row slots: five images and five texts. A discount moves the price into
	 * the fourth text with a Discount prefix, e.g. 1.99 becomes Discount 1.99, and shows the sale
	 * badge; the rating bar is omitted when count and average are both 0 or less.
	 */
	public LayoutItem.ListElement generateListItemElement(String image, String title, String subTitle, String price, Boolean isDiscount, int rateAverage, int ratedTimes) {
		LayoutItem.ListElement element = new LayoutItem.ListElement();
		element.images = new String[] {
			"list_item",
			image, 
			"list_item", 
			isDiscount.booleanValue() ? "discount_sale" : null, 
			"list_item_selected"
		};
		element.texts = new String[] {
			title, 
			subTitle, 
			isDiscount.booleanValue() ? null : price,
			isDiscount.booleanValue() ? "Discount "+price : null,
			String.valueOf(ratedTimes)
		};
		element.progresses = new LayoutItem.ProgressValues[] {(ratedTimes <= 0) && (rateAverage <= 0) ? null : new LayoutItem.ProgressValues(rateAverage, 5)};
		return element;
	}
	
	/**
	 * Bundles put the button text in the first slot and subscriptions in the second.
	 */
	public LayoutItem.ListElement generateListItemBundleSubscription(String title, String description1, String description2, String buttonText, boolean isBundle) {
		LayoutItem.ListElement element = new LayoutItem.ListElement();
		element.texts = new String[] {
			title, description1, description2
		};
		element.buttons = new String[] {
			isBundle ? buttonText : null,
			isBundle ? null : buttonText,
			null	
		};
		return element;
	}
	
	
	/*
	 * Generate dictionary for auto complete search field
	 */
	public void loadSearchSuggestions() {
		// Loads the dictionary once per process, one entry per line with carriage returns dropped,
		// so a CR LF b gives a and b. A failed fetch shows the error, and a parse error leaves the
		// dictionary unset.
		if (searchDictionary == null && storeConfigValues != null) {
			StoreEngine.getInstance().fetchText(
				storeConfigValues.dictionarySearchFile, 
				new StoreEngine.AppStoreListener() 
				{
					public void onCallback(int result, Vector items, Object param) {
						if (result < 0)
							showError(result, items);
						else {
							String dictFile = (String)items.elementAt(0);
							try {
								InputStream is = new ByteArrayInputStream(dictFile.getBytes("UTF-8"));
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								Vector dict = new Vector();
								int ch;
								while (is.available() != 0) {
									while(((ch = is.read()) != -1) && ((char)ch != '\n'))
										if ((char)ch != '\r')
											baos.write((byte)ch);
									dict.addElement(new String(baos.toByteArray()));
									baos.reset();
								}
								
								final int len = dict.size();
								searchDictionary = new String[len];
								
								for (int i = 0; i < len; ++i)
									searchDictionary[i] = (String)dict.elementAt(i);
								
							}
							catch (Exception e) {
								return;
							}
						}
					}
				}
			);
		}
	}
	
	/**
	 * Binary-searches the dictionary ignoring case, then returns up to five entries from the last
	 * probed index that start with the key. For example apple, apricot, banana and key ap probe
	 * apricot then apple, end at index 0 and return apple and apricot. An empty key or no
	 * dictionary gives an empty vector.
	 */
	Vector getSearchSuggestions(String key) {
		Vector ret = new Vector ();
		
		if ((key == null) || key.equals("") || (searchDictionary == null))
			return ret;
		
		final String[] dict = searchDictionary;
		
		int first = 0;
		int upto  = dict.length;
		int mid = 0;
		int returnLen = 5;
		
		while (first < upto) {
			mid = (first + upto) / 2;
			if (key.toLowerCase().compareTo(dict[mid].toLowerCase()) < 0)
				// data[mid] is greater than x
				upto = mid;
			else if (key.toLowerCase().compareTo(dict[mid].toLowerCase()) > 0)
				// data[mid] is less than x
				first = mid + 1;
			else
			// x is found at data[mid]
				break;
		}
		
		// Without an exact match the last probed position is still used,
		// so entries starting with the key near it are returned.
		for (int i = mid; (i < dict.length) && (i < (mid + returnLen)); i++)
			if (dict[i].toLowerCase().indexOf(key.toLowerCase()) == 0)
				ret.addElement(dict[i]);
		
		return ret;
	}
	
	
	/**********************************************************************************************
	 * 
	 * Page fetchers
	 * 
	 *********************************************************************************************/
	
	/*
	 * Fetch next page in some package
	 */
	public void getNextPackagePage(final PageInfo page, int pageNum) {
		// Next page of a package; TTG__ ids become G# ids except chart ids, where the prefix is
		// removed, e.g. TTG__77 becomes G#77.
		String node = new String(page.currentNode.id);
		if (!node.contains("Newest7Digital") && !node.contains("TopDownload7Digital"))
			node = CommonUtils.replace(node, "TTG__", "G#");
		else
			node = CommonUtils.replace(node, "TTG__", "");
		StoreEngine.getInstance().fetchPackage(node, pageNum, new StoreEngine.AppStoreListener() {

			public void onCallback(int result, Vector items, Object param) {
				if (result >= 0) {
					SendPageToCurrentView(page, 0, items, StoreSettings.get("STORE_PROXY_PACKAGE_PAGE", "package"), 0);
				}
			}
		});
	}
	
	/*
	 * Fetch next page in some category
	 */
	public void getNextPage(final PageInfo page, int pageNum) {
		// Same id rule for categories; the page goes to the view as fetch type 0 and a banner is
		// loaded too.
		String node = new String(page.currentNode.id);
		if (!node.contains("Newest7Digital") && !node.contains("TopDownload7Digital"))
			node = CommonUtils.replace(node, "TTG__", "G#");
		else
			node = CommonUtils.replace(node, "TTG__", "");
		
		
		StoreEngine.getInstance().fetchCategory(node, pageNum, true, new StoreEngine.AppStoreListener() {

			public void onCallback(int result, Vector items, Object param) {
				if (result >= 0) {
					PageInfo retPage = SendPageToCurrentView(page, 0, items, StoreSettings.get("STORE_PROXY_CATEGORY_PAGE", "category"), 0);
					SendBannersToCurrentView(retPage);
				}
			}
		});
	}
	
	
	
	
	/*
	 * Fetch next page of top tracks in some category
	 */
	public void getNextTopTrackPage(final PageInfo page, int pageNum) {
		// Top track pages use the reverse rule: G# becomes TTG__ and chart ids get the prefix
		// added; results arrive as fetch type 15.
		String node = new String(page.currentNode.id);
		if (!node.contains("Newest7Digital") && !node.contains("TopDownload7Digital"))
			node = CommonUtils.replace(node, "G#", "TTG__");
		else
			node = "TTG__"+node;
		
		
		StoreEngine.getInstance().fetchCategory(node, pageNum, true, new StoreEngine.AppStoreListener() {

			public void onCallback(int result, Vector items, Object param) {
				if (result >= 0) {
					PageInfo retPage = SendPageToCurrentView(page, 15, items, StoreSettings.get("STORE_PROXY_CATEGORY_PAGE", "category"), 0);
					SendBannersToCurrentView(retPage);
				}
			}
		});
	}
	
	
	/*
	 * Find the store configuration matching the media type of the page
	 */
	public ProxyHelper.PROXYConfigStore getCurrentStore(PageInfo page) {
		// Chooses the store for a page. A list of items from menu type 10 uses their common media
		// type, and mixed types give none; otherwise album, genre and track nodes use the music
		// type and other nodes the item type of their category or their own type. The store with
		// that media type is returned, or null.
		ProxyHelper.PROXYConfigStore res = null;
		String curMediaType = "";
		
		
		if (page != null && page.checkItems() == 2 && page.items[0].originalMenuType == 10) {
			if (page.items[0].type != 0) {
				curMediaType = getMediaTypeOfItemType(page.items[0].type);
				for (int i = 1; i < page.items.length; ++i)
					if (getMediaTypeOfItemType(page.items[i].type) != curMediaType) {
						curMediaType = "";
						break;
					}
			}
		}
		
		
		else if (page != null && page.currentNode != null && storeConfigValues != null) {
			if (page.currentNode.id != null && (page.currentNode.id.startsWith("R#") ||
												page.currentNode.id.startsWith("G#") ||
												page.currentNode.id.startsWith("T#")
			   									))
				curMediaType = getMediaTypeOfItemType(15);
			else {
				int itemType = getItemTypeOfCategory(page.currentNode.type);
				if(itemType == 0)
					itemType = page.currentNode.type;
				if (itemType != 0)
					curMediaType = getMediaTypeOfItemType(itemType);
			}
		}
		if (curMediaType != "") {
			
			for (int i = 0; i < storeConfigValues.stores.length; ++i)
				if (curMediaType.equals(storeConfigValues.stores[i].mediaType)) {
					res = storeConfigValues.stores[i];
					break;
				}
		}
		
		return res;
	}
	
	
	/*
	 * Get store name from current category
	 */
	public String getStoreName(int itemType) {
		// Resolves a category or item type to its store name; a type that resolves to 0 gives
		// Mall.
		int tempType = getItemTypeOfCategory(itemType);
		if(tempType != 0)
			itemType = tempType;
		if (itemType != 0) {
			String curMediaType = getMediaTypeOfItemType(itemType);
			String storeName = getStoreName(curMediaType);
			if (storeName != null)
				return storeName;
		}
		
		return "Mall";
	}
	
	/**
	 * Get store name from the given media type.
	 */
	public String getStoreName(String mediaType) {
		// Returns the configured store name for the media type, or the media type itself when no
		// store matches, so getStoreName(int) can return a media type name.
		if (storeConfigValues != null && mediaType != null && mediaType != "") {
			for (int i = 0; i < storeConfigValues.stores.length; ++i)
				if (String.valueOf(mediaType).equals(storeConfigValues.stores[i].mediaType)) {
					mediaType = storeConfigValues.stores[i].Name;
					break;
				}
		}
		return mediaType;
	}
	
	/*
	 * Get store name from current node
	 */
	public String getCurrentStoreName(PageInfo page) {
		// Mall until configuration and a current node exist; the result is remembered in
		// lastStoreName.
		String res = "Mall";
		if (page != null && page.currentNode != null && storeConfigValues != null)
			res = getStoreName(page.currentNode.type);
		lastStoreName = res;
		return res;
	}
	
	/*
	 * Set last login time
	 */
	public void setLastLoginTime(long lastLoginTime) {
		FactoryLogger.getLogger().write("STORE_APP", "Last login - "+lastLoginTime);
		this.lastLoginTime = lastLoginTime;
	}
	
	/*
	 * Get last login time
	 */
	public long getLastLoginTime() {
		return lastLoginTime;
	}
		
	
	/**
	 * Copy Only common fields to AppStoreItemDetails.
	 */
	public StoreEngine.AppStoreItemDetails copyCommonFieldsToItemDetails(StoreEngine.AppStoreItem item) {
		StoreEngine.AppStoreItemDetails itemDetail = null;
		if(item != null) {
			itemDetail = new StoreEngine.AppStoreItemDetails();
			itemDetail.company = item.company;
			itemDetail.id = item.id;
			itemDetail.image = item.image;
			itemDetail.ratedTimes = item.ratedTimes;
			itemDetail.rateEligible = item.rateEligible;
			itemDetail.ratingAverage = item.ratingAverage;
		}
		return itemDetail;

	}

	public StoreEngine.AppStoreItem[] ExtractMusicStore(StoreEngine.AppStoreItem[] oldItems){

		return null;
	}

	/**
	 * Player callbacks: 0 marks playing; 1 and 2 rewind, mark paused and stop listening; 3, 4 and
	 * 10 stop the player, stop listening and mark none. Each change goes to a MediaListener view,
	 * and the listener is registered again by the next trackPlay or ringtonePlay.
	 */
	public void playerUpdate(int playerstate) {
		FactoryLogger.getLogger().write("STORE_APP", "playerstate " + playerstate);
		switch(playerstate){
			case 0:{
				currentState = 1;
				if (getCurrentView() instanceof MediaListener)
					((MediaListener)getCurrentView()).onMediaUpdate(currentState);
			}
			break;
			case 1:
			case 2:{
				mediaManager.seekTo(0L);
				currentState = 2;
				if (getCurrentView() instanceof MediaListener)
					((MediaListener)getCurrentView()).onMediaUpdate(currentState);
				mediaManager.removeListener(this);
			}
			break;
			case 3:
			case 4:{
				mediaManager.stopPlayer();
				mediaManager.removeListener(this);
				currentState = 0;
				if (getCurrentView() instanceof MediaListener)
					((MediaListener)getCurrentView()).onMediaUpdate(currentState);
			}
			break;
			case 10:{
				mediaManager.stopPlayer();
				mediaManager.removeListener(this);
				currentState = 0;
				if (getCurrentView() instanceof MediaListener)
					((MediaListener)getCurrentView()).onMediaUpdate(currentState);
			}
			break;
		}
	}
	

	/**
	 * 
	 * Set png logo on main store screen
	 * 
	 */
	void setHeaderLogo(ControlLayout control, String storeName) {
		setHeaderLogo(control, storeName, true);
	}
	
	/**
	 * Prepares the header of control and, as a side effect, stores its menu and contacts
	 * containers and menu list in the fields that goBack and handleSearchAndHomeButtons use. The
	 * watermark shows only in the hub. The mall shows the game base logo when set and enableLink
	 * is true, else the logo or the store name; other types show the hub logo with an optional
	 * title.
	 */
	void setHeaderLogo(ControlLayout control, String storeName, boolean enableLink) {
		LayoutContainerItem logoContainer = (LayoutContainerItem)control.getContainer().findItem("head_logo_container");
		LayoutImageItem headerLogo = (LayoutImageItem)control.getContainer().findItem("head_logo");
		menuContainer = (LayoutContainerItem)control.getContainer().findItem("menu_container");
		contactsContainer = (LayoutContainerItem)control.getContainer().findItem("contacts_container");
		menuList = (LayoutListItem)control.getContainer().findItem("menu_list");

		LayoutImageItem watermark = (LayoutImageItem)control.getContainer().findItem("watermark");
		if (watermark != null)
			watermark.setVisible(getAppType() == 2);
		
		if (menuList != null) {
			if (menuContainer != null) {
				MenuItemsModel menuItemsModel = new MenuItemsModel();
				menuList.setModel(menuItemsModel);
				menuContainer.redraw();
			}
		}
		
		if (headerLogo != null) {
			if (logoContainer != null) {
				logoContainer.setVisible(true);
				headerLogo.setAction("home_button");
			}
			
			// Show the 'game base' logo, the standard logo or the store name as header title
			if (getAppType() == 1) {
				if(getStoreApp().GetGameBase() && enableLink){
					headerLogo.setImage("game_base");
					headerLogo.setVisible(true);
					headerLogo.setAction("header_action");
				}
				else{
					if (storeName == null) {
						headerLogo.setImage("logo");
						headerLogo.setVisible(true);
					}
					else {
						LayoutTextItem storeNameItem = (LayoutTextItem) control.getContainer().findItem("header_title");
						headerLogo.setVisible(false);
						storeNameItem.setText(storeName);
						storeNameItem.setVisible(true);
					}
				}
			} else {
				headerLogo.setImage("hub_logo");
				headerLogo.setVisible(true);
				if (storeName != null) {
					LayoutTextItem storeNameItem = (LayoutTextItem) control.getContainer().findItem("hub_header_title");
					storeNameItem.setText(storeName);
					storeNameItem.setVisible(true);
				}
			}
			LayoutButtonItem headerButton = (LayoutButtonItem) control.getContainer().findItem("head_image");
			// With enableLink the header button is enabled and, without a store name, leads home.
			if (headerButton != null && enableLink) {
				headerButton.setEnabled(true);
				if (storeName == null)
					headerButton.setAction("home_button");
			}
			
		}
	}
	
	
	/**
	 * Replaces each of the characters | \ ? * < " : > + [ ] / ' with an underscore, so A/B:C?.mp3
	 * becomes A_B_C_.mp3.
	 */
	public String removeSpecialCharacters(String filename) {
	    String illegalCharsString = "|\\?*<\":>+[]/'";
	    char replacedChar;
	 
	    for (int i = 0; i < illegalCharsString.length(); i++) {
	        replacedChar = illegalCharsString.charAt(i);
	        filename = filename.replace( replacedChar, '_');
	    }
	    return filename;     
	}
	
	/**
	 * Returns the first item of a category answer, or null after a shown error.
	 */
	public StoreEngine.AppStoreItem parseItem(Vector items) {
		StoreEngine.AppStoreItem res = new StoreEngine.AppStoreItem();
		
		final boolean hasErr = checkJsonError(items, true, 0);
		if (hasErr)
			res = null;
		else {
			JSONParser.JSONObject json = (JSONParser.JSONObject)items.elementAt(0);
			json = (JSONParser.JSONObject)json.fieldValue("category");
			
			
			Vector menus = ProxyHelper.getProxyMenus(json);
			
			ProxyHelper.ExtractMenus extractor = new ProxyHelper.ExtractMenus(menus);
			
			StoreEngine.AppStoreItem[] itemslist = getItemsFromMenus(extractor.menus, -1);
			res = itemslist[0];
		}
		
		return res;
	}

	/**
	 * Requests recommendations for the current node; errors send onEmptyUpdate(7) before being
	 * shown, and results are parsed from the recommendedEntities root as fetch type 7.
	 */
	private void fetchRecommended(final PageInfo page, String fetchObjType)
	{
		StoreEngine.getInstance().fetchRecommendedItems(page.currentNode.id, fetchObjType, getMediaType(page),
				new StoreEngine.AppStoreListener()
		{

			@Override
			public void onCallback(int result, final Vector items, Object optParam)
			{
				FactoryLogger.getLogger().write("STORE_APP", "fetchRecommendedItems: onCallback");
				if (result < 0)
				{
					((PageUpdateListenerEx) getCurrentView()).onEmptyUpdate(7);
					showError(result, items);
					return;
				}
				SendPageToCurrentView(page, 7, items, StoreSettings.get("STORE_PROXY_RECOMMENDED_PAGE", "recommendedEntities"), page.currentNode.type);
			}
		});
	}

	/********* History Section ***********/
	public void clearHistory()
	{
		historyV.removeAllElements();
	}

	public void resetHistory(String historyStr)
	{
		historyV.removeAllElements();
		historyV.addElement(historyStr);
	}

	/**
	 * Uses the history when it has content, longer than the single space getHistoryStr returns for
	 * none; otherwise restores the history from the page's saved breadcrumbs, or uses defaultVal.
	 */
	public void setBreadCrumbs(PageInfo currentPage, ControlLayout control, String defaultVal)
	{
		if (getStoreApp().getHistoryStr().length() > 1)
			currentPage.breadcrumbs = getStoreApp().getHistoryStr();
		else if (currentPage.breadcrumbs != null)
			getStoreApp().resetHistory(currentPage.breadcrumbs);
		else
			currentPage.breadcrumbs = defaultVal;

		((LayoutTextItem) control.getContainer().findItem("bread_crumbs_cont")).setText(currentPage.breadcrumbs);
	}

	/********* GUI Section ***********/

	public void openMyPurchasesPage()
	{

		// Opens my purchases with a fresh page and no history text.
		setView(7, new Params(new PageInfo()), null);
	}

	/**
	 * Clears history and opens the store's root as a type 1 item, which may be handed to the other
	 * application; a null store opens home.
	 */
	public void jumpToStore(final ProxyHelper.PROXYConfigStore store)
	{
		if (store != null)
		{
			clearHistory();
			StoreEngine.AppStoreItem storeItem = new StoreEngine.AppStoreItem();
			storeItem.name = store.Name;
			storeItem.id = store.catalogObjectId;
			storeItem.type = 1;
			storeItem.originalMenuType = store.type;
			storeItem.url = store.externalURL;
			processNextPage(null, storeItem, true);
		}
		else
		{
			jumpNextPage(1);
		}
	}

	/**
	 * Handles shared header actions and returns true when consumed. Menu list rows map in order to
	 * menu ids 10, 1, 11, 9 and 3, matching MenuItemsModel. close_menu hides the menu and contacts
	 * popup later through runSerially and still returns false. Search opens view 21 limited to the
	 * current store's media type.
	 */
	public boolean handleSearchAndHomeButtons(String action, int actionEvent, PageInfo currentPage)
	{
		boolean menuState = false;
		if (menuContainer != null)
		{
			menuState = menuContainer.getVisible();
		}

		if (actionEvent == 2 && action.equals("menu_button"))
		{
			menuContainer.setVisible(!menuState);
			menuContainer.setEnabled(!menuState);
			menuContainer.redraw();
			return true;
		}
		else if (action.equals("menu_list_action") && menuList != null && (actionEvent == 5 || actionEvent == 4))
		{
			switch (menuList.getSelectedIndex())
			{

			case 0:
				onMenu(10, null);
				break;

			case 1:
				onMenu(1, null);
				break;
			case 2:
				onMenu(11, null);
				break;
			case 3:
				onMenu(9, null);
				break;
			case 4:
				onMenu(3, null);
				break;
			}
			return true;
		}
		else if (menuState && action.equals("close_menu") && actionEvent == 2)
		{
			final boolean state = menuState;
			UtilsOS.runSerially(new Runnable()
			{

				public void run()
				{
					if (state)
					{
						menuContainer.setVisible(false);
						menuContainer.setEnabled(false);
						menuContainer.redraw();
					}
					if (contactsContainer != null)
					{
						// Close the contacts container as well
						contactsContainer.setVisible(false);
						contactsContainer.setEnabled(false);
						contactsContainer.redraw();
					}
				}
			});

		}
		else if (actionEvent == 2 && action.equals("search_button"))
		{
			StoreEngine.getInstance().cancelAllActions();

			PageInfo page = new PageInfo();
			page.viewType = 0;
			ProxyHelper.PROXYConfigStore currentStore = getStoreApp().getCurrentStore(currentPage);
			page.mediaTypesForSearch = currentStore == null ? null : currentStore.mediaType;
			setView(getSearchViewId(), new StoreApp.Params(page), null);
			return true;
		}
		else if (actionEvent == 2 && action.equals("home_button"))
		{
			jumpNextPage(1);
			return true;
		}
		return false;
	}

	/**
	 * Opens the bundle view (3) for item with viewType 5.
	 */
	public void openBundlePage(StoreEngine.AppStoreItem item)
	{
		PageInfo page = new PageInfo();
		page.currentNode = item;
		page.viewType = 5;

		Params params = new Params(page);
		getStoreApp().setView(3, params, null);
	}

	public void checkStackAndRunBrowser(String url)
	{
		UtilsOS.invokeNativeBrowser(url);
		closeAppIfNoActiveView();
	}

	/**
	 * When no view or only view 23 is shown, the process exits half a second later.
	 */
	private void closeAppIfNoActiveView()
	{
		ViewBase currentView = getCurrentView();
		if(currentView==null || (currentView!=null
				&& currentView.getId()==23))
		{
			UtilsOS.runSerially(new Runnable()
			{
				@Override
				public void run()
				{
					new SCTimer(new SCTimer.SCTimerListener() {
						@Override
						public void scTimerOnTimer(Object arg0)
						{
							exitProcess();
						}
					}).setTimer(500);
				}
			});
		}
	}
	public void openItemDetailsPage(StoreEngine.AppStoreItem item)
	{
		openItemDetailsPage(item, null);
	}

	/**
	 * Direct link items open the browser; albums and tracks open the album view; others open the
	 * details view (8) with viewType 5.
	 */
	public void openItemDetailsPage(StoreEngine.AppStoreItem item, String historyStr)
	{
		showWaitDialog();
		if (!item.directLinkItem)
		{
			if (item.type == 15 || item.type == 14)
				getStoreApp().getAlbumDetails(item);
			else
			{
				PageInfo page = new PageInfo();
				page.currentNode = item;
				page.viewType = 5;
				Params params = new Params(page);
				getStoreApp().setView(8, params, historyStr);
			}
		}
		else
		{
			// Open in device default browser
			UtilsOS.invokeNativeBrowser(item.url);
		}
	}

	private void openStoreItemsListPage(String historyStr, PageInfo page)
	{
		setView(2, new StoreApp.Params(page), historyStr);
	}

	/**
	 * Going from view 10 to 17 uses setViewEx with false; any other switch first offers the view
	 * to the other application and otherwise shows the wait dialog, appends historyStr (null
	 * allowed) and switches.
	 */
	public void setView(int id, Object params, String historyStr)
	{
		boolean execute = (id == 17 && getCurrentView().getId() == 10);
		if (execute)
		{
			showWaitDialog();
			historyV.addElement(historyStr);
			getApp().setViewEx(id, params, false);
		}
		else
		{
			if (!tryRedirect(id, params))
			{
				showWaitDialog();
				historyV.addElement(historyStr);
				getApp().setView(id, params);
			}
		}
	}

	public void handleBannerPress(StoreEngine.AppStoreItem item, PageInfo currentPage)
	{
		handleBannerPress(item, currentPage, false);
	}

	/**
	 * Handles a banner or link item. Type 4096 is ignored, and items of the other application are
	 * handed over, menu type 2 ones as categories. Albums and tracks, unless a category is forced,
	 * are fetched: a multi-part answer opens a category view, a single album opens its details
	 * with the original track id. Menu types 10 and 3 open details and 2 becomes a category page.
	 */
	public void handleBannerPress(StoreEngine.AppStoreItem item, final PageInfo currentPage, boolean forceCategory)
	{
		item.isBanner = true;
		if (item.type != 4096 && !tryRedirect(item, true))
		{
			if (!forceCategory && (item.type == 15 || item.type == 14))
			{
				showWaitDialog();
				final StoreEngine.AppStoreItem curr_item = item;
				StoreEngine.getInstance().fetchCategory(item, 0, true, new StoreEngine.AppStoreListener()
				{

					@Override
					public void onCallback(int result, Vector items, Object optParam)
					{
						getStoreApp().hideWaitDialog();
						if (result < 0)
							getStoreApp().showError(result, items);
						else if (items != null && items.size() > 0)
						{
							if (items.size() > 1)
							{
								getStoreApp().setCategoryView(items, "category", curr_item.type, curr_item.name);
							}
							else
							{
								StoreEngine.AppStoreItem album = getStoreApp().parseItem(items);
								if (album != null)
								{
									album.trackId = curr_item.trackId;
									getStoreApp().getAlbumDetails(album);
								}
							}
						}
					}
				});
			}
			else if (item.originalMenuType == 10 || item.originalMenuType == 3)
			{
				openItemDetailsPage(item);
			}
			else if (item.originalMenuType == 2)
			{
				item.type = getCategoryOfItem(item.type);
				processNextPage(currentPage, item, false);
			}
		}
	}

	/**
	 * Opens the page for selectedItem. Arguments are cleared first so onResume does not replay
	 * them, and pending requests are cancelled. Stores (type 1) wait for hub registration and load
	 * their package with item type -1 so setCategoryView finds the store; genre nodes (6) set the
	 * top albums flag and then load like other categories; item types open details; 2456 loads a
	 * package; unknown types just close the wait dialog.
	 */
	public void processNextPage(final PageInfo parentNode, final StoreEngine.AppStoreItem selectedItem, boolean handleURLArg)
	{
		if (handleURLArg && tryRedirect(selectedItem))
		{
			return;
		}

		lastArguments = null;
		setApplicationArguments(null);

		showWaitDialog();
		StoreEngine.getInstance().cancelAllActions();

		switch (selectedItem.type)
		{
		case 1:
			checkIfRegistered(new Runnable()
			{
				@Override
				public void run()
				{
					StoreEngine.getInstance().fetchPackage(selectedItem.id, 0, new StoreEngine.AppStoreListener()
					{
						@Override
						public void onCallback(int result, Vector items, Object optParam)
						{
							if (result < 0)
								showError(result, items);
							else if (items != null && items.size() > 0)
								setCategoryView(items, "package", -1, selectedItem.name);
						}
					});
				}
			});
			break;
		case 6:
			// TTG__ ids request top albums after the category opens.
			String tmpId=new String(selectedItem.id);
			if (tmpId.startsWith("TTG__"))
				fatchTopAlbums = true;
			else
				fatchTopAlbums = false;
			// fall through to the category fetch
		case 3:
		case 4:
		case 5:
		case 7:
		case 33:
		case 34:
			StoreEngine.getInstance().fetchCategory(selectedItem, 0, true, new StoreEngine.AppStoreListener()
			{
				@Override
				public void onCallback(int result, Vector items, Object optParam)
				{
					if (result < 0)
						showError(result, items);
					else if (items != null && items.size() > 0)
						setCategoryView(items, "category", selectedItem.type, selectedItem.name);
				}
			});

			break;
		case 9:
		case 10:
		case 11:
		case 14:
		case 15:
		case 16:
		case 129:
		case 130:
		case 170:
			openItemDetailsPage(selectedItem);
			break;
		case 2456:
			StoreEngine.getInstance().fetchPackage(selectedItem.id, 0, new StoreEngine.AppStoreListener()
			{
				@Override
				public void onCallback(int result, Vector items, Object optParam)
				{
					if (result < 0)
						showError(result, items);
					else if (items != null && items.size() > 0)
						setCategoryView(items, "package", -1, selectedItem.name);
				}
			});
			break;
		default:
			hideWaitDialog();
			break;
		}
	}

	/**
	 * Direct links go to the browser without a redirect check; other items may be handed over, and
	 * otherwise the album view opens and recommendations are requested.
	 */
	public void getAlbumDetails(final StoreEngine.AppStoreItem item)
	{
		if (item.directLinkItem || !tryRedirect(item))
		{
			showWaitDialog();
			if (!item.directLinkItem)
			{
				PageInfo page = new PageInfo();
				page.currentNode = item;
				page.viewType = 5;
				openAlbumDetailsView(page, null);
				SendRecommendedItemsToCurrentView(page);
			}
			else
			{
				UtilsOS.invokeNativeBrowser(item.url);
			}
		}
	}

	public void continueToHomeAfterEULA()
	{
		checkIfRegistered(new Runnable()
		{
			public void run()
			{
				continueToHome();
			}
		});
	}

	/**
	 * In the hub, an unregistered user who has not skipped this session sees registration first
	 * and callback runs afterwards; otherwise callback runs now.
	 */
	private void checkIfRegistered(Runnable callback)
	{
		int mhRegState = StoreSettings.get("SETTINGS_HUB_REGISTERED", -1);
		if (getAppType() == 2
				&& mhRegState != 1
				&& !skipRegistrationForCurrentSession)
		{
			callAfterRegistration=callback;
			showRegistrationWelcome();
		}
		else
		{
			run(callback);
		}
	}

	/**
	 * Startup arguments take priority over home; the EULA check runs in both cases.
	 */
	public void continueToHome()
	{
		String[] args = getApplicationArguments();
		if( !handleArguments(args) )
			jumpNextPage(1);
		else
			lastArguments = args;
		
		checkEula();
	}

	/**
	 * Offers the view to the other application first. Otherwise view 11 gets viewType 9, 15
	 * becomes view 11 with viewType 10, and 22 and 24 mean this application's home, view 1;
	 * history is cleared.
	 */
	public void jumpNextPage(int id)
	{
		if (!tryRedirect(id, null))
		{
			showWaitDialog();
			StoreEngine.getInstance().cancelAllActions();
			PageInfo page = new PageInfo();
			switch (id)
			{
			case 11:
				page.viewType = 9;
				break;
			case 15:
				page.viewType = 10;
				id = 11;
				break;
			case 22:
			case 24:
				// The other app's home, reached without a redirect, is this app's home.
				id = 1;
				page.viewType = 0;
				break;
			default:
				page.viewType = 0;
				break;

			}
			clearHistory();
			jumpSetView(id, new Params(page));
		}
	}

	/**
	 * Closes the menu, then the contacts popup, before leaving the view. Leaving drops the last
	 * history entry; without a previous view, home opens unless the app was started with arguments
	 * or is already home, in which case the process exits.
	 */
	public void goBack()
	{
		if(menuContainer.getVisible())
		{
			menuContainer.setVisible(false);
			menuContainer.setEnabled(false);
			menuContainer.redraw();
		}
		else if(contactsContainer != null && contactsContainer.getVisible())
		{
			contactsContainer.setVisible(false);
			contactsContainer.setEnabled(false);
			contactsContainer.redraw();
		}
		else
		{
			if (historyV != null && historyV.size() > 0)
				historyV.removeElementAt(historyV.size() - 1);
			showWaitDialog();
			if (!setPreviousView())
			{
				if (lastArguments == null && getCurrentView().getId() != 1)
					jumpNextPage(1);
				else
				{
					exitProcess();
				}
			}
		}
	}

	/**
	 * Back from a received gift (ItemGiftRecView, viewType 12): leaves it for the gifts list it was
	 * opened from, which is activated again and so reloads.
	 */
	public void resetView()
	{
		goBack();
	}

	
	/**
	 * Searches only even indices for names and returns the following value, so -vid, 8, -si, x
	 * gives x for -si; a name in last place gives null.
	 */
	private String findArg(String name, String[] args)
	{
		for (int i = 0; i < args.length; i += 2)
		{
			if (args[i].equals(name))
			{
				if (i + 1 < args.length)
					return args[i + 1];
			}
		}
		return null;
	}



	/**
	 * Processes start arguments after the view stack and history are reset. Two or more entries
	 * are name/value pairs: the environment restores login and downloads, then -vid with -si opens
	 * that view for the item, -vid alone jumps, and -si alone opens the item from arguments[1],
	 * which tryRedirect places right after -si. A single entry is a link whose task, after the
	 * delimiter and before ?, selects the page; parse errors open home.
	 */
	private void doHandleArguments(String[] arguments)
	{
		if (arguments != null)
		{
			resetViewStack();
			clearHistory();
			if (arguments.length >= 2)
			{
				String viewId = findArg("-vid", arguments);
				String item = findArg("-si", arguments);
				String viewType = findArg("-vtype", arguments);
				String environment=findArg("-se", arguments);
				arrivedFromSetRingtone = findArg("-set_ringtone", arguments) != null;

				Environment env=new Environment();
				env.assign(environment);
				// Downloads carried from the other application join the local list; a local
				// delayed download is kept over the incoming one.
				isLoggedIn=env.isLoggedIn;
				if(delayedDownloadItem==null)
				{
					delayedDownloadItem=env.delayedDownloadItem;
				}
				if(downloadingItems==null)
				{
					downloadingItems=env.downloadingItems;
				}
				else
				{
					for(int i=0;env.downloadingItems!=null && i<env.downloadingItems.size();i++)
					{
						downloadingItems.addElement(env.downloadingItems.elementAt(i));
					}
				}
				if (viewId != null)
				{
					int id = Integer.parseInt(viewId);
					if (item != null)
					{
						StoreEngine.AppStoreItem appItem = new StoreEngine.AppStoreItem();
						appItem.assign(item);
						Params params = new Params(new PageInfo());
						params.pageInfo.currentNode = appItem;
						params.pageInfo.viewType = Integer.parseInt(viewType);
						setView(id, params, null);
					}
					else
					{
						jumpNextPage(id);
					}
				}
				else if (item != null)
				{
					StoreEngine.AppStoreItem appItem = new StoreEngine.AppStoreItem();
					appItem.assign(arguments[1]);
					processNextPage(null, appItem, true);
				}
				else
				{
					jumpNextPage(1);
				}
			}
			else if (arguments.length == 1)
			{
				try
				{
					boolean isHttp = false;
					// The long path delimiter marks a web link; finding only the short path opens
					// view 22 through jumpNextPage; otherwise the task follows //.
					String delimeter = StoreSettings.get("STOREAPP_DIRECTLINK_DELIMETER", "/srt/d/mystore/page.");
					int delimeterStart = arguments[0].indexOf(delimeter);
					if (delimeterStart < 0)
					{
						delimeter = StoreSettings.get("STOREAPP_DIRECTLINK_DELIMETER_SHORT", "/srt/d/mystore");
						delimeterStart = arguments[0].indexOf(delimeter);
						if (delimeterStart > 0)
						{
							jumpNextPage(22);
							return;
						}
						delimeter = "//";
						delimeterStart = arguments[0].indexOf(delimeter);
					}
					else
						isHttp = true;

					if (delimeterStart > 0)
					{
						delimeterStart += delimeter.length();
						int result = arguments[0].indexOf('?');
						String task;
						if (result > 0)
						{
							task = arguments[0].substring(delimeterStart, result);
						}
						else
						{
							task = arguments[0].substring(delimeterStart);
						}
						if (task == null)
							jumpNextPage(1);
						else
						{
							String params = "";
							if (result > 0)
							{
								params = arguments[0].substring(result + 1);
							}
							String[] sParams = CommonUtils.split(params, '&');
							if (sParams != null)
							{
								// Any app_id parameter is saved for a day.
								String appId = findURLValue(sParams, "app_id");
								settAppId(appId);
							}
							if (task.equalsIgnoreCase("search"))
							{
								processAPISearch(sParams);
							}
							else if (task.equalsIgnoreCase("MyPurchasesPage.Ringtone"))
							{
								arrivedFromSetRingtone = true;
								jumpNextPage(7);
							}
							else if (task.equalsIgnoreCase("mystuff.mypurchases") || task.equalsIgnoreCase("MyPurchasesPage"))
								jumpNextPage(7);
							else if (task.equalsIgnoreCase("mystuff.ps") || task.equalsIgnoreCase("PersonalSettingsPage"))
								jumpNextPage(9);
							else if (task.equalsIgnoreCase("mystuff") || task.equalsIgnoreCase("MyStuffPage"))
								jumpNextPage(11);
							else if (task.equalsIgnoreCase("music_hub"))
							{
								jumpNextPage(1);
							}
							else if (task.equalsIgnoreCase("mallapp"))
								jumpNextPage(22);
							else
							{
								if (task.equalsIgnoreCase("PackagePage"))
								{
									String mediaType = findURLValue(sParams, "mediaType");
									if (mediaType != null)
										processAPITask(mediaType, null, null,false);
									else
									{
										String id = findURLValue(sParams, "id");
										StoreEngine.AppStoreItem storeItem = new StoreEngine.AppStoreItem();
										storeItem.id = id;
										storeItem.type = 2456;
										storeItem.originalMenuType=2;
										processNextPage(null, storeItem, true);
									}
								}
								else if (task.equalsIgnoreCase("package"))
								{
									String id = findURLValue(sParams, "packId");
									StoreEngine.AppStoreItem storeItem = new StoreEngine.AppStoreItem();
									storeItem.id = id;
									storeItem.type = 2456;
									storeItem.originalMenuType=2;
									processNextPage(null, storeItem, true);
								}
								else if (task.equalsIgnoreCase("ContentItemPage"))
								{
									// Example: text whose part after // reads
									// ContentItemPage?mediaType=app&id=42 calls processAPITask
									// with app and 42, which opens item 42 as type 129.
									String mediaType = findURLValue(sParams, "mediaType");
									String id = findURLValue(sParams, "id");
                                    
									processAPITask(mediaType, id, null, false);
								}
								else if (task.equalsIgnoreCase("CategoryPage"))
								{
									String mediaType = findURLValue(sParams, "mediaType");
									String id = findURLValue(sParams, "id");
									String trackId = findURLValue(sParams, "track_id");
									processAPITask(mediaType, id, trackId, true);
								}
								else if (task.equalsIgnoreCase("category"))
								{
									String mediaType = findURLValue(sParams, "mediaType");
									String id = findURLValue(sParams, "catId");
									processAPITask(mediaType, id, null, true);
								}
								else if (task.equalsIgnoreCase("BundleOfferPage"))
								{
									String id = findURLValue(sParams, "p.id");
									StoreEngine.AppStoreItem item = new StoreEngine.AppStoreItem();
									item.type = 12;
									item.id = id;
									openBundlePage(item);
								}
								else if (task.equalsIgnoreCase("bundle"))
								{
									String id = findURLValue(sParams, "bundleId");
									StoreEngine.AppStoreItem item = new StoreEngine.AppStoreItem();
									item.type = 12;
									item.id = id;
									openBundlePage(item);
								}
								else if (!isHttp)
								{
									// In links that are not web links an unknown task is taken as
									// a media name.
									String id = findURLValue(sParams, "id");
									String trackId = findURLValue(sParams, "track_id");
									processAPITask(task, id, trackId, false);
								}
								else
								{
									jumpNextPage(1);
								}
							}
						}
					}
					else
						jumpNextPage(1);
				}

				catch (Exception ex)
				{
					FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "STORE_APP", ex);
					jumpNextPage(1);
				}
			}
			
		}
		
	}

    /**
     * Maps a media name to an item type; games also switch on the game base header. With an id,
     * the item opens as a banner press, as a category when isCategory; without one, the first
     * configured store of that media type opens. Unknown names and missing stores open home.
     * Example: wallpaper without id opens the store whose media type equals the
     * MEDIA_TYPE_WALLPAPER setting.
     */
    private void processAPITask(String task, String itemSerialID, String trackId, boolean isCategory) {
        int itemType = 0;
        SetGameBase(false);

        if (task.equalsIgnoreCase("ringtone") || task.equalsIgnoreCase("Ring Tone")) {
            itemType = 9;
        } else if (task.equalsIgnoreCase("mp3") || task.equalsIgnoreCase("album") || task.equalsIgnoreCase("Audio")) {
            itemType = 15;
        } else if (task.equalsIgnoreCase("track")) {
            itemType = 14;
        } else if (task.equalsIgnoreCase("callertune") || task.equalsIgnoreCase("Ring Back Tone")) {
            itemType = 16;
        } else if (task.equalsIgnoreCase("app") || task.equalsIgnoreCase("Application")) {
            itemType = 129;
        } else if (task.equalsIgnoreCase("games")) {
            itemType = 130;
            SetGameBase(true);
        } else if (task.equalsIgnoreCase("wallpaper")) {
            itemType = 10;
        }

        //  goto store
        if (itemType != 0) {
            if (itemSerialID != null) {
                //  go to item main page
                StoreEngine.AppStoreItem item = new StoreEngine.AppStoreItem();

                item.type = itemType;
                item.id = itemSerialID;
                item.trackId = trackId;
                item.originalMenuType = isCategory ? 2 : 10;
                handleBannerPress(item, null, isCategory);
                return;
            } else {
                String itemTypeMediaType = getMediaTypeOfItemType(itemType);

                if (itemTypeMediaType != "") {
                    for (int i = 0; i < storeConfigValues.stores.length; i++) {
                        if (itemTypeMediaType.equals(storeConfigValues.stores[i].mediaType)) {
                            //  found specified item type, now go to store
                            jumpToStore(storeConfigValues.stores[i]);
                            return;
                        }
                    }
                }
            }
        }

        //  fall back to the default page
        jumpNextPage(1);
    }

    /**
     * Music media types with their defaults; getStoreById uses them to filter stores in the hub.
     */
    static String[] getDefaultMusicMediaTypes() {
        return new String[]{StoreSettings.get("MEDIA_TYPE_MUSIC", "Audio"), StoreSettings.get("MEDIA_TYPE_CALLERTUNE", "Ring Back Tone"), StoreSettings.get("MEDIA_TYPE_RINGTONE", "Ring Tone")};
    }

    static String[] getDefaultMallMediaTypes() {
        return new String[]{StoreSettings.get("MEDIA_TYPE_MUSIC", "Audio"), StoreSettings.get("MEDIA_TYPE_GAME", "Games"), StoreSettings.get("MEDIA_TYPE_APP", "Application"), StoreSettings.get("MEDIA_TYPE_CALLERTUNE", "Ring Back Tone"), StoreSettings.get("MEDIA_TYPE_WALLPAPER", "Wallpaper"), StoreSettings.get("MEDIA_TYPE_RINGTONE", "Ring Tone"),};
    }

    String[] getMallMediaTypes() {
        String[] mallTypes = null;
        ProxyHelper.PROXYConfigStore[] storeList = this.getOrigStores();
        if (null != storeList) {
            mallTypes = new String[storeList.length];
            for (int i = 0; i < storeList.length; i++) {
                mallTypes[i] = storeList[i].mediaType;
            }
        }
        return mallTypes;
    }

    /**
     * Comma-joined music types, by default Audio,Ring Back Tone,Ring Tone.
     */
    static String getDefaultMusicMediaTypesProxyFormat() {
        StringBuffer buf = new StringBuffer();
        String[] types = getDefaultMusicMediaTypes();
        for (int i = 0; i < types.length; i++) {
            if (i > 0) {
                buf.append(',');
            }
            buf.append(types[i]);
        }
        return buf.toString();
    }

    /**
     * Link names to configured media types, singular or plural and ignoring case; unknown names
     * give null.
     */
    private static String resolveAPINameToMediaType(String apiName) {
        if (null != apiName) {
            if (apiName.equalsIgnoreCase("Ringtone")) {
                return StoreSettings.get("MEDIA_TYPE_RINGTONE", "Ring Tone");
            } else if (apiName.equalsIgnoreCase("MP3") || apiName.equalsIgnoreCase("MP3s")) {
                return StoreSettings.get("MEDIA_TYPE_MUSIC", "Audio");
            } else if (apiName.equalsIgnoreCase("Wallpaper") || apiName.equalsIgnoreCase("Wallpapers")) {
                return StoreSettings.get("MEDIA_TYPE_WALLPAPER", "Wallpaper");
            } else if (apiName.equalsIgnoreCase("Application") || apiName.equalsIgnoreCase("Applications")) {
                return StoreSettings.get("MEDIA_TYPE_APP", "Application");
            } else if (apiName.equalsIgnoreCase("Game") || apiName.equalsIgnoreCase("Games")) {
                return StoreSettings.get("MEDIA_TYPE_GAME", "Games");
            } else if (apiName.equalsIgnoreCase("Callertune") || apiName.equalsIgnoreCase("Callertunes") || apiName.equalsIgnoreCase("CallerTunes\u00ae")) {
                return StoreSettings.get("MEDIA_TYPE_CALLERTUNE", "Ring Back Tone");
            } else if (apiName.equalsIgnoreCase("Theme") || apiName.equalsIgnoreCase("Themes")) {
                return StoreSettings.get("MEDIA_TYPE_THEME", "Theme");
            }
        }
        return null;
    }

    /**
     * Opens search from a link. type_list names are resolved and unknown ones dropped; exactly one
     * left limits the search to it, several mean all types. For example Games,Foo searches only
     * the game type.
     */
    private void processAPISearch(String[] uris) {
        // recognized parameters: query, type_list, title, artist, ISRC, UPC
        String KW = findURLValue(uris, "query");

        PageInfo pageInfo = new PageInfo();

        String type = findURLValue(uris, "type_list");
        Vector mediaTypesForSearch = null;
        if (type != null) {
            String[] categoryName = CommonUtils.split(type, ',');
            mediaTypesForSearch = new Vector();
            for (int i = 0; i < categoryName.length; i++) {
                String mediaType = resolveAPINameToMediaType(categoryName[i]);
                if (null != mediaType) {
                    mediaTypesForSearch.addElement(mediaType);
                }
            }
        }
        if (null != mediaTypesForSearch && mediaTypesForSearch.size() > 0) {
            if (mediaTypesForSearch.size() > 1) {
                //  there are more than one media type for search, send 'null' instead, meaning - 'ALL'
                pageInfo.mediaTypesForSearch = null;
            } else {
                pageInfo.mediaTypesForSearch = (String) mediaTypesForSearch.elementAt(0);
            }
        }
        pageInfo.viewType = 0;
        pageInfo.searchKeyword = KW;
        pageInfo.title = findURLValue(uris, "title");
        pageInfo.artist = findURLValue(uris, "artist");
        pageInfo.ISRC = findURLValue(uris, "ISRC");
        pageInfo.UPC = findURLValue(uris, "UPC");

        clearHistory();
        jumpSetView(getSearchViewId(), new Params(pageInfo));
    }

    /**
     * Stores a non-empty app id with the current time.
     */
    private void settAppId(String appId) {
        if (appId != null && appId.length() > 0) {
            StoreSettings.set("STORE_APP_ID", appId);
            StoreSettings.set("STORE_APP_ID_TIMESTAMP", System.currentTimeMillis());
            StoreSettings.saveSettings();
        }
    }

    /**
     * The saved id expires after 86,400,000 ms and is then cleared; none gives null.
     */
    String getAppId() {
        String appId = StoreSettings.get("STORE_APP_ID", "");
        if (appId.length() > 0) {
            long ts = StoreSettings.get("STORE_APP_ID_TIMESTAMP", 0L);
            // the stored id expires after one day
            if (System.currentTimeMillis() - ts > 1000 * 3600 * 24) {
                appId = null;
                StoreSettings.set("STORE_APP_ID", "");
                StoreSettings.set("STORE_APP_ID_TIMESTAMP", 0L);
                StoreSettings.saveSettings();
            }
        } else {
            appId = null;
        }
        return appId;
    }

    private String findURLValue(String[] p, String key) {
        return findURLValue(p, key, 0);
    }

    /**
     * Returns the value of the number-th pair named key, ignoring case, URL-decoded with + turned
     * into spaces, e.g. q=red+hat gives red hat for q. Pairs without exactly one = are skipped.
     */
    private String findURLValue(String[] p, String key, int number) {
        String ret = null;
        for (int i = 0, j = 0; p != null && i < p.length; i++) {
            String[] nameValue = CommonUtils.split(p[i], '=');
            if (nameValue != null && nameValue.length == 2 && nameValue[0].equalsIgnoreCase(key)) {
                if (j++ == number) {
                    ret = nameValue[1];
                    break;
                }
            }
        }
        ret = (ret != null) ? UrlParamEncoder.decode(ret) : ret;
        return (ret != null) ? CommonUtils.replace(ret, "+", " ") : ret;
    }

    public static void run(Runnable runnable) {
        if (runnable != null) {
            runnable.run();
        }
    }

    /**
     * Runs runnable once configuration exists. A loaded configuration is reused; otherwise the
     * text shared by the other application over IPC is parsed. A forced reload, or no text,
     * fetches it from the server and then shares it; a failure shows an error when a view exists
     * and runnable is not run.
     */
    private void loadConfig(final Runnable runnable) {
        if (!forceReloadConfigFile) {
            if (storeConfigValues != null) {
                run(runnable);
                return;
            } else {
                if (configFile == null) {
                    configFile = ipc.getConfigFile();
                }
                if (configFile != null) {
                    JSONParser.JSONBase jo = JSONParser.parse(configFile);
                    setConfig((JSONParser.JSONObject) jo);
                    run(runnable);
                    return;
                }
            }
        }
        sessionCookie = ipc.getSessionCookie();
        FactoryLogger.getLogger().write("COOKIE", "onCreate() cookie: " + sessionCookie);
        StoreEngine.getInstance().fetchConfigFile(new StoreEngine.AppStoreListener() {
            public void onCallback(int result, Vector data, Object param) {
                if (result < 0 && getCurrentView() != null) {
                    configFile = null;
                    showError(result, data);
                } else if (data != null && data.size() > 0) {
                    forceReloadConfigFile = false;
                    setConfig((JSONParser.JSONObject) data.elementAt(0));
                    ipc.setConfigFile(configFile);
                    StoreApp.run(runnable);
                }
            }
        });
    }

    /**
     * Returns true when there are arguments; they are handled only after configuration is loaded.
     */
    private boolean handleArguments(final String[] args) {
        boolean ret;
        if (ret = (args != null)) {
            loadConfig(new Runnable() {
                public void run() {
                    doHandleArguments(args);
                }
            });
        }
        return ret;
    }

    /**
     * Hands a view request to the other application when the view, or the item in its Params,
     * belongs to it. The arguments carry -vid (22 and 24 become 1), the item, its viewType, the
     * ringtone flag and the environment; only the hub sends its downloads along, and other types
     * remember the item for onResume. The hashtable becomes a name/value array whose order does
     * not matter to findArg. Returns true when handed over.
     */
    private boolean tryRedirect(int viewId, Object param) {
        int typeApp = getAppTypeForView(viewId);
        if (typeApp == -1 && (param instanceof Params)) {
            Params p = (Params) param;
            if (p != null && p.pageInfo != null && p.pageInfo.currentNode != null) {
                typeApp = getAppTypeForItem(p.pageInfo.currentNode);
            }
        }
        String appName = getAppNameByType(typeApp);
        String currentAppName = getApplicationName();
        if (appName != null && currentAppName != null && !appName.equals(currentAppName)) {
            Hashtable args = new Hashtable();
            args.put("-vid", String.valueOf(viewId == 22 || viewId == 24 ? 1 : viewId));
            if (arrivedFromSetRingtone) {
                args.put("-set_ringtone", "yes");
            }
            if (param instanceof Params) {
                Params p = (Params) param;
                if (p != null && p.pageInfo != null) {
                    if (p.pageInfo.currentNode != null) {
                        args.put("-si", p.pageInfo.currentNode.serialize());
                        if (getAppType() != 2) {
                            lastRedirectedItem = p.pageInfo.currentNode;
                        }
                    }
                    args.put("-vtype", String.valueOf(p.pageInfo.viewType));
                }
            }
            Environment env = new Environment();
            if (getAppType() == 2) {
                env.delayedDownloadItem = delayedDownloadItem;
                env.downloadingItems = downloadingItems;
            }
            args.put("-se", env.serialize());
            clearDelayedDownload();
            String[] a = new String[args.size() * 2];
            Enumeration eargs = args.keys();
            for (int i = 0; eargs != null && eargs.hasMoreElements(); i += 2) {
                String t = (String) eargs.nextElement();
                a[i] = t;
                a[i + 1] = (String) args.get(t);
            }
            UtilsOS.runApplication(appName, a, true);
            closeAppIfNoActiveView();
            return true;
        }
        return false;
    }

    private boolean tryRedirect(StoreEngine.AppStoreItem selectedItem) {
        return tryRedirect(selectedItem, false);
    }

    /**
     * Item variant: -si comes first, so the receiver reads the item from arguments[1]. With
     * forceCategorySelect, a menu type 2 item is turned into its category type before sending.
     */
    private boolean tryRedirect(StoreEngine.AppStoreItem selectedItem, boolean forceCategorySelect) {
        int typeApp = getAppTypeForItem(selectedItem);
        String appName = getAppNameByType(typeApp);
        String currentAppName = getApplicationName();
        if (appName != null && currentAppName != null && !appName.equals(currentAppName)) {
            Environment env = new Environment();
            if (forceCategorySelect && selectedItem.originalMenuType == 2) {
                selectedItem.type = getCategoryOfItem(selectedItem.type);
            }
            if (getAppType() == 2) {
                env.delayedDownloadItem = delayedDownloadItem;
                env.downloadingItems = downloadingItems;
            } else {
                lastRedirectedItem = selectedItem;
            }
            String serialized = selectedItem.serialize();
            UtilsOS.runApplication(appName, new String[]{
                        "-si", serialized,
                        "-se", env.serialize(),}, true);
            clearDelayedDownload();
            closeAppIfNoActiveView();
            return true;
        }
        return false;
    }

    /**
     * In the hub, a delayed download handed to the other application is forgotten here and removed
     * from the local downloads.
     */
    private void clearDelayedDownload() {
        if (getAppType() == 2 && delayedDownloadItem != null) {
            if (downloadingItems != null) {
                downloadingItems.removeElement(delayedDownloadItem);
            }
            delayedDownloadItem = null;
        }
    }

    private String getAppNameByType(int typeApp) {
        switch (typeApp) {
            case 1:
                return "TMOMall";
            case 2:
                return "TMOMusicHub";
        }
        return null;
    }

    int getSearchViewId() {
        return 21;
    }

    /**
     * No name means a standalone build (0); the two known names give 1 and 2, anything else -1.
     */
    public int getAppType() {
        String appName = getApplicationName();
        if (appName == null) {
            return 0;
        } else {
            if (appName.equals("TMOMall")) {
                return 1;
            } else if (appName.equals("TMOMusicHub")) {
                return 2;
            }
        }
        return -1;
    }

    /**
     * Returns 0 when the application name is unknown; otherwise views 14 and 24 belong to app type
     * 2, view 22 to app type 1, and every other view gives -1.
     */
    private int getAppTypeForView(int viewId) {
        int ret = -1;
        int appType = getAppType();
        if (appType == 0) {
            return 0;
        } else {
            switch (viewId) {
                case 14:
                case 24: {
                    ret = 2;
                    break;
                }
                case 22: {
                    ret = 1;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Type of application that owns item: music item and category types give 2, the other listed
     * types 1, and stores (type 1) are looked up in the configuration; standalone builds give 0
     * and others -1. Types 0 and -1 have no application name, so nothing is handed over.
     */
    public int getAppTypeForItem(StoreEngine.AppStoreItem item) {
        int ret = -1;
        int appType = getAppType();
        if (appType == 0) {
            return 0;
        } else if (item != null) {
            switch (item.type) {
                case 3:
                case 6:
                case 7:
                case 9:
                case 14:
                case 15:
                case 16: {
                    ret = 2;
                    break;
                }
                case 4:
                case 5:
                case 10:
                case 11:
                case 33:
                case 34:
                case 129:
                case 130:
                case 170: {
                    ret = 1;
                    break;
                }
                case 1: {
                    ret = getAppTypeForStore(item);
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Looks the store up by catalog id and maps its category type: 3, 6 and 7 to 2, and 4, 5, 33
     * and 34 to 1; others give -1.
     */
    private int getAppTypeForStore(StoreEngine.AppStoreItem store) {
        int ret = -1;
        int appType = getAppType();
        if (appType == 0) {
            return 0;
        } else if (store != null) {
            ProxyHelper.PROXYConfigStore[] origStores = getOrigStores();
            for (int i = 0; origStores != null && i < origStores.length; i++) {
                if (origStores[i].catalogObjectId.equals(store.id)) {
                    switch (origStores[i].type) {
                        case 3:
                        case 6:
                        case 7: {
                            return 2;
                        }
                        case 4:
                        case 5:
                        case 33:
                        case 34: {
                            return 1;
                        }
                        default: {
                            return ret;
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Truncates to thousands or millions: 1999 gives 1K, 1234567 gives 1M and 999 stays.
     */
    private static String shortenRateNumberPresentation(int rate) {
        String val = String.valueOf(rate);
        int len = val.length();
        if (len >= 4 && len <= 6) {
            val = val.substring(0, val.length() - 3);
            val += "K";
        } else if (len > 6) {
            val = val.substring(0, val.length() - 6);
            val += "M";
        }
        return val;
    }

    private void hideToastPopup() {
        if (dlgToast != null) {
            dlgToast.dismiss(0);
            dlgToast = null;
        }
    }

    /**
     * True for a category type answered from the package root, e.g. type 33 with root package.
     */
    private boolean isRootCategory(int type, String id) {
        return id != null && id.equals(StoreSettings.get("STORE_PROXY_PACKAGE_PAGE", "package")) && isCategory(type);
    }

    private static boolean isCategory(int type) {
        return type == 33
                || type == 34
                || type == 3
                || type == 4
                || type == 5
                || type == 6
                || type == 7;
    }

    /**
     * A non-empty description is shown after the server error text whatever the code; an empty one
     * falls back to the code's own message.
     */
    private void showError(int error, String title) {
        if (title == null || title.equals("")) {
            showError(error, (Vector) null);
            return;
        }
        DialogBase dialog = getUIManager().createQueryDialog(
                ResourceBundle.getString("TXT_ERROR_TITLE"),
                ResourceBundle.getString("TXT_SERVER_ERROR") + title,
                ResourceBundle.getString("TXT_CMDOK"),
                null);
        dialog.show(null);
    }

    private StoreEngine.AppStoreItem[] getItemsfromMenus(Vector menus) {
        return getItemsFromMenus(menus, -1);
    }

    /**
     * Converts menus to items with subType as default type, and replaces updatedStoreList with the
     * configured stores found among them when there is at least one. No menus give an empty array.
     */
    private StoreEngine.AppStoreItem[] getItemsFromMenus(Vector menus, int subType) {
        StoreEngine.AppStoreItem[] res;
        if (menus != null && menus.size() > 0) {
            int size = menus.size();
            res = new StoreEngine.AppStoreItem[size];
            Vector v = new Vector();
            for (int i = 0; i < size; i++) {
                ProxyHelper.PROXYMenu proxyMenu = (ProxyHelper.PROXYMenu) menus.elementAt(i);
                res[i] = getItemFromMenu(proxyMenu, subType);
                final ProxyHelper.PROXYConfigStore configStore = getStoreById(proxyMenu.catalogObjectId);
                if (configStore != null) {
                    v.add(configStore);
                }
            }

            if (v.size() > 0) {
                updatedStoreList = v;
            }
        } else {
            res = new StoreEngine.AppStoreItem[0];
        }
        return res;
    }

    /**
     * Builds an item from a menu. appType is the default item type; R#, T# and G# or TTG ids
     * override it, and category menus (type 3) use its item type. A media type in extInfo or the
     * MEDIA_TYPE attribute, and then a Banner Type attribute, override it again. Type 3 menus
     * without attributes but with a URL are direct links.
     */
    private StoreEngine.AppStoreItem getItemFromMenu(ProxyHelper.PROXYMenu cMenu, int appType) {
        StoreEngine.AppStoreItem cItem = null;
        if (cMenu != null) {
            cItem = new StoreEngine.AppStoreItem();
            cItem.id            = cMenu.catalogObjectId;
            cItem.originalMenuType = cMenu.type;
            
            cItem.type = appType;
            if (cItem.id.startsWith("R#")) {
                cItem.type = 15;
            } else if (cItem.id.startsWith("T#")) {
                cItem.type = 14;
                // T#555##12 gives album R#555.
                int endAlbumId = cItem.id.indexOf("##");
                cItem.albumId = new String("R#" + cItem.id.substring(2, endAlbumId));
                cItem.trackId = cItem.id;
            } else if (cItem.id.startsWith("G#") || cItem.id.startsWith("TTG")) {
                cItem.type = 6;
            } else //category and directlink
                if (cMenu.type == 3) {
                    cItem.type = getItemTypeOfCategory(appType);
                }
            if (cMenu.type == 3 && cMenu.attributes == null && cMenu.url != null && !cMenu.url.equals("")) {
                cItem.directLinkItem = true;
            }

            cItem.name = cMenu.name;
            cItem.small_image = cItem.image = cMenu.wapIcon;
            if (cMenu.wapIcon == null || cMenu.wapIcon.equals("")) {
                cItem.small_image = cItem.image = cMenu.wapLogo;
            }
            cItem.suggestedPrice = cMenu.suggestedPrice;
            cItem.additionalPrice = cMenu.additionalPrice;
            cItem.url = cMenu.url;

            cItem.company = cMenu.company;
            if (cItem.company == null) {
                cItem.company = ProxyHelper.getAttribute(cMenu.attributes, "AUTHOR");
                if (cItem.company == null) {
                    cItem.company = ProxyHelper.getAttribute(cMenu.attributes, "Artist name");
                }
            }
            cItem.hasSpecialOffer = cMenu.hasSpecialOffer;
            cItem.albumId = cMenu.albumId;
            cItem.trackId = cMenu.trackId;
            if (cMenu.extInfo != null) {
                cItem.type = getItemType(cMenu.extInfo.mediaType);
            } else {
                String mediaType = ProxyHelper.getAttribute(cMenu.attributes, "MEDIA_TYPE");
                if (mediaType != null) {
                    cItem.type = getItemType(mediaType);
                }
            }
            cItem.description = cMenu.description;
            if (cMenu.rankingInfo != null) {
                cItem.rateEligible = cMenu.rankingInfo.eligableToRank;
                cItem.ratedTimes = cMenu.rankingInfo.numberOfRankers;
                cItem.ratingAverage = CommonUtils.round(cMenu.rankingInfo.averageItemRanking);
            } else {
                cItem.hasRankingInfo = false;
            }
            //Specific parameters for HP banner
            if (appType == 4096 || cMenu.attributes != null) {
                // Banner image variants and banner text come from attributes.
                String tempStr = ProxyHelper.getAttribute(cMenu.attributes, "High End ODP Banner");
                if (tempStr != null && !tempStr.equals("")) {
                    cItem.image = tempStr;
                }
                tempStr = ProxyHelper.getAttribute(cMenu.attributes, "Low End ODP Banner");
                if (tempStr != null && !tempStr.equals("")) {
                    cItem.small_image = tempStr;
                }
                tempStr = ProxyHelper.getAttribute(cMenu.attributes, "Small End ODP Banner");
                if (tempStr != null && !tempStr.equals("")) {
                    cItem.banner_image_small = tempStr;
                }
                tempStr = ProxyHelper.getAttribute(cMenu.attributes, "Extra End ODP Banner");
                if (tempStr != null && !tempStr.equals("")) {
                    cItem.banner_image_extra = tempStr;
                }
                tempStr = ProxyHelper.getAttribute(cMenu.attributes, "Banner Message");
                if (tempStr != null && !tempStr.equals("")) {
                    cItem.hp_banner_text = tempStr;
                }
                tempStr = ProxyHelper.getAttribute(cMenu.attributes, "Banner Type");
                if (tempStr != null && !tempStr.equals("")) {
                    cItem.type = getItemType(tempStr);
                }
            }

            if (appType == 1) {
                cItem.image = cMenu.wapIcon;
            }

            if (cMenu.type == 3) {
                cItem.externalURL = cMenu.url;
                cItem.version = ProxyHelper.getAttribute(cMenu.attributes, "Version Name");
                String ratedTimes = ProxyHelper.getAttribute(cMenu.attributes, "Num of Raters");
                cItem.ratedTimes = ratedTimes == null ? 0 : Integer.parseInt(ratedTimes);
                if (cItem.company == null) {
                    cItem.company = ProxyHelper.getAttribute(cMenu.attributes, "Author Name");
                }
                if (cItem.company == null) {
                    cItem.company = ProxyHelper.getAttribute(cMenu.attributes, "AUTHOR");
                }
                String rating = ProxyHelper.getAttribute(cMenu.attributes, "Rating");
                cItem.ratingAverage = rating == null ? -1 : CommonUtils.round(Float.parseFloat(rating));

                cItem.packageName = ProxyHelper.getAttribute(cMenu.attributes, "Package");
                // Rich items with price -1 read the album, track or plain price attribute and keep
                // only digits and dots, so 1.29 USD gives 1.29; no attribute leaves -1.
                if (cItem.suggestedPrice == -1) { //this is a rich item
                    //Special handling for music albums and tracks
                    String tmp;
                    String typeAttr = ProxyHelper.getAttribute(cMenu.attributes, "Music Product Type");
                    if (typeAttr != null && typeAttr.equals("Release")) {
                        tmp = ProxyHelper.getAttribute(cMenu.attributes, "Album Price");
                    } else if (typeAttr != null && typeAttr.equals("Track")) {
                        tmp = ProxyHelper.getAttribute(cMenu.attributes, "Track Price");
                    } else {
                        tmp = ProxyHelper.getAttribute(cMenu.attributes, "Price");
                    }
                    //remove all but digits and dots
                    String suggestedPrice;
                    if (tmp != null) {
                        suggestedPrice = "";
                        for (int i = 0; i < tmp.length(); i++) {
                            char c = tmp.charAt(i);
                            if ('0' <= c && c <= '9' || c == '.') {
                                suggestedPrice += c;
                            }
                        }
                    } else {
                        suggestedPrice = tmp;
                    }
                    cItem.suggestedPrice = suggestedPrice == null ? -1 : Float.parseFloat(suggestedPrice);
                    cItem.suggestedPriceCurrencyCode = "USD";
                }
            }

        }
        return cItem;
    }

    /**
     * Fetch configuration data and initialize registration view.
     */
    void fetchMusicHubRegistrationOptions(final PageInfo page) {
        StoreEngine.AppStoreListener aslOpts = new StoreEngine.AppStoreListener() {
            public void onCallback(int result, Vector items, Object param) {
                hideWaitDialog();
                if (!checkJsonError(items, true, result)) {
                    if (page.userData == null || !(page.userData instanceof MHRegistrationView.MHRParamsWrapper)) {
                        page.userData = new MHRegistrationView.MHRParamsWrapper();
                    }
                    MHRegistrationView.MHRParamsWrapper mpw = (MHRegistrationView.MHRParamsWrapper) page.userData;
                    JSONParser.JSONObject json = (JSONParser.JSONObject) items.elementAt(0);
                    if (json != null) {
                        json = (JSONParser.JSONObject) json.fieldValue("attributeValues");
                        if (json != null) {
                            JSONParser.JSONArray favList = (JSONParser.JSONArray) json.fieldValue(StoreSettings.get("STORE_PROXY_MUSIC_GENRES_NAME", "Favourite Genres"));
                            if (favList != null) {
                                mpw.genresNames = new Vector();
                                for (int i = 0; i < favList.itemCount(); i++) {
                                    String name = ProxyHelper.getProxyString((JSONParser.JSONObject) favList.item(i), "value");
                                    mpw.genresNames.addElement(name);
                                }
                            }
                            JSONParser.JSONArray prefsList = (JSONParser.JSONArray) json.fieldValue(StoreSettings.get("STORE_PROXY_MUSIC_PREFERENCES_NAME", "Music Platform Preferences"));
                            if (prefsList != null) {
                                mpw.prefNames = new Vector();
                                for (int i = 0; i < prefsList.itemCount(); i++) {
                                    String name = ProxyHelper.getProxyString((JSONParser.JSONObject) prefsList.item(i), "value");
                                    mpw.prefNames.addElement(name);
                                }
                            }
                        }
                    }

                    if (getCurrentView() instanceof PageUpdateListener) {
                        ((PageUpdateListener) getCurrentView()).onUpdate(23, page);
                    }
                }
            }
        };
        showWaitDialog();
        StoreEngine.getInstance().fetchMusicHubRegistrationOptions(aslOpts);
    }

    void registerMusicHub(final String firstName, final String email, final Vector preferences, final Vector genres, final boolean useLocation) {
        showWaitDialog();
        StoreEngine.AppStoreListener aslPrefs = new StoreEngine.AppStoreListener() {
            public void onCallback(int result, Vector items, Object param) {
                if (!checkJsonError(items, true, result)) {
                    StoreEngine.AppStoreListener aslReg = new StoreEngine.AppStoreListener() {
                        public void onCallback(int result, Vector items, Object param) {
                            if (!checkJsonError(items, true, result)) {
                                JSONParser.JSONObject json = (JSONParser.JSONObject) items.elementAt(0);
                                ProxyHelper.PROXY_OperationStatus opStatus = new ProxyHelper.PROXY_OperationStatus(json);
                                if (opStatus.operationStatus) {
                                    StoreSettings.set("SETTINGS_HUB_REGISTERED", 1); //true
                                    StoreSettings.set("STORE_MH_REG_NAME", firstName);
                                    StoreSettings.set("STORE_MH_REG_EMAIL", email);
                                    StoreSettings.set("STORE_MH_REG_USE_LOCATION", useLocation ? 1 : 0);
                                    StoreSettings.saveSettings();

                                    saveStringVectorToSettings("STORE_MH_REG_PREFERENCES", preferences);
                                    saveStringVectorToSettings("STORE_MH_REG_GENRES", genres);

                                    if (getCurrentView() instanceof PageUpdateListener) {
                                        ((PageUpdateListener) getCurrentView()).onUpdate(24, null);
                                    }
                                }
                            }
                        }
                    };
                    //Success for updating of preferences. Continue with registration
                    StoreEngine.getInstance().registerMusicHub(useLocation, aslReg);
                }
            }
        };
        //Update user's preferences first, registration follows in the callback
        StoreEngine.getInstance().updateMusicHubPreferences(firstName, email, preferences, genres, aslPrefs);
    }


    void downloadAndInstall(String packageName, String externalURL) {
        String suffix = UtilsOS.getPackageFileExtention();
        if (externalURL.toLowerCase().endsWith(suffix.toLowerCase())) {
            String name = packageName + CommonUtils.generateNonce(10) + suffix;
            if (ipc.addDownload(packageName, name, 8192, externalURL, null, null, getCatalogMappingKey()) == 1) {
                showWaitDialog(ResourceBundle.getString("TXT_DOWNLOAD_STARTED"), 1000 * 60 * 2);
            }
        } else {
            UtilsOS.invokeNativeBrowser(externalURL);
        }
    }

    private void addItemToTempCache(StoreEngine.AppStoreItem item) {
        if (getAppType() == 2) {
            StreamStorage tempItemStorage = FactoryStreamStorage.getStreamStorage("TEMP_ITEM_STORAGE", 0);

            String s = item.serialize();

            int recId = tempItemStorage.addRecord();
            OutputStream os = tempItemStorage.openOutputStream(recId);

            if (os != null) {
                try {
                    os.write(s.getBytes());
                    os.close();
                } catch (Exception e) {
                    FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "STORE_APP", e);
                }
            }
        }
    }


    private void parseSubscriberParams(Vector items) {
        if (!checkError403((JSONParser.JSONObject) items.elementAt(0))) {
            boolean val = ProxyHelper.getSubscriberAttributeParamBool((JSONParser.JSONObject) items.elementAt(0), "Opt In");
            StoreSettings.set(SETTINGS_GET_NOTIFIED, val ? 1 : 0);
            String res = ProxyHelper.getSubscriberAttributeParamString((JSONParser.JSONObject) items.elementAt(0), "Customer Type");
            //Value 8 == MKB subscriber
            int customerType;
            if (res!=null) {
                customerType = Integer.parseInt(res);
            } else {
                customerType = 0;
            }
            if (customerType == 8) {
                StoreSettings.set(SETTINGS_PARENTAL, 1);
                FactoryLogger.getLogger().write("STORE_APP", "MKB User. WebGuard turned ON");
            } else {
                StoreSettings.set(SETTINGS_PARENTAL, 0);
                FactoryLogger.getLogger().write("STORE_APP", "Customer Type = " + customerType);
            }
            StoreSettings.set(CUSTOMER_TYPE, customerType);

            res = ProxyHelper.getSubscriberAttributeParamString((JSONParser.JSONObject) items.elementAt(0), "FTM Supported");
            if (res!=null) {
                StoreSettings.set(SETTINGS_FTM_SUPPORTED, res.equals("true") ? 1 : 0);
            }

            res = ProxyHelper.getSubscriberAttributeParamString((JSONParser.JSONObject) items.elementAt(0), "showMoreInstructions");
            if (res!=null) {
                StoreSettings.set(SHOW_MORE_INSTRUCTIONS_COUNTER, Integer.parseInt(res));
                FactoryLogger.getLogger().write("STORE_APP", "ShowMoreInstructionsCounter loaded: " + res);
            }

            //Music hub registration data is taken from the subscriber only when nothing is cached locally
            if (StoreSettings.get("SETTINGS_HUB_REGISTERED", -1) == -1) {
                boolean hubRegistered = ProxyHelper.getSubscriberAttributeParamBool((JSONParser.JSONObject) items.elementAt(0), "Registered To Music Hub");
                boolean hubRegistrationSkipped = ProxyHelper.getSubscriberAttributeParamBool((JSONParser.JSONObject) items.elementAt(0), "No Registration To Music Hub");
                if (!hubRegistrationSkipped) {
                    hubRegistered = true;
                }
                StoreSettings.set("SETTINGS_HUB_REGISTERED", hubRegistered ? 1 : 0);
                StoreSettings.set("STORE_MH_REG_USE_LOCATION", ProxyHelper.getSubscriberAttributeParamBool((JSONParser.JSONObject) items.elementAt(0), "Use Location") ? 1 : 0);
                String firstName = ProxyHelper.getSubscriberAttributeParamString((JSONParser.JSONObject) items.elementAt(0), "FirstName");
                if (firstName != null) {
                    StoreSettings.set("STORE_MH_REG_NAME", firstName);
                }
                String email = ProxyHelper.getSubscriberParamString((JSONParser.JSONObject) items.elementAt(0), "email");
                if (email != null) {
                    StoreSettings.set("STORE_MH_REG_EMAIL", email);
                }
                Vector preferences = ProxyHelper.getSubscriberAttributeParamVector((JSONParser.JSONObject) items.elementAt(0), "Music Platform Preferences");
                saveStringVectorToSettings("STORE_MH_REG_PREFERENCES", preferences);
                Vector genres = ProxyHelper.getSubscriberAttributeParamVector((JSONParser.JSONObject) items.elementAt(0), "Favourite Genres");
                saveStringVectorToSettings("STORE_MH_REG_GENRES", genres);
            }

            sessionInfo = items;

            StoreSettings.saveSettings();
        }
    }

    private void showRegistrationWelcome() {
        int mhRegState = StoreSettings.get("SETTINGS_HUB_REGISTERED", -1);
        showWaitDialog();
        if (mhRegState == -1) { //Fetch from proxy - was no local cache
            StoreEngine.getInstance().fetchMusicHubRegistrationStatus("", "", new StoreEngine.AppStoreListener() {
                public void onCallback(int jsonResult, Vector items, Object param) {
                    if (!checkJsonError(items, true, jsonResult)) {
                        JSONParser.JSONObject json = (JSONParser.JSONObject) items.elementAt(0);
                        ProxyHelper.PROXY_OperationStatus opStatus = new ProxyHelper.PROXY_OperationStatus(json);
                        if (opStatus.operationStatus) {
                            parseSubscriberParams(items);
                            int mhRegState = StoreSettings.get("SETTINGS_HUB_REGISTERED", -1);

                            if (mhRegState == 1) {
                                run(callAfterRegistration);

                            } else {
                                showRegistrationWelcome2();
                            }

                        }
                    }
                }
            });
        } else {
            showRegistrationWelcome2();
        }
    }

	private void showRegistrationWelcome2() {
		loadConfig(new Runnable() {
            public void run() {
                PageInfo page = new PageInfo();
                MHRegistrationView.MHRParamsWrapper mhParams = new MHRegistrationView.MHRParamsWrapper();
                mhParams.isUpdate = false;
                page.userData = mhParams;
                mhParams.firstname = StoreSettings.get("STORE_MH_REG_NAME", null);
                mhParams.email = StoreSettings.get("STORE_MH_REG_EMAIL", null);
                mhParams.useLocation = StoreSettings.get("STORE_MH_REG_USE_LOCATION", 1) == 1;
                mhParams.selectedGenresNames = getStringVectorFromSettings("STORE_MH_REG_GENRES");
                mhParams.selectedPrefsNames = getStringVectorFromSettings("STORE_MH_REG_PREFERENCES");

                startMusicHubRegistration(mhParams, page);
            }
        });
	}
	
    private void startMusicHubRegistration(final MHRegistrationView.MHRParamsWrapper mhParams, final PageInfo page) {
		if (storeConfigValues != null && storeConfigValues.musicWelcomeTextUrl != null) {
            StoreEngine.getInstance().fetchText(storeConfigValues.musicWelcomeTextUrl, new StoreEngine.AppStoreListener() {
                public void onCallback(int jsonResult, Vector items, Object param) {
                    if (jsonResult < 0) {
                        getStoreApp().continueToHome();
                    } else {
                        mhParams.welcomeText = (items.size() > 0) ? ((String) items.elementAt(0)) : null;
                        mhParams.welcomeTitle = storeConfigValues.musicWelcomeTitle;
                        jumpSetView(20, new Params(page));
                    }
                }
            });
        } else {
            //use defaults
            if (storeConfigValues != null) {
                mhParams.welcomeTitle = storeConfigValues.musicWelcomeTitle;
            }
            mhParams.welcomeText = ResourceBundle.getString("TXT_MH_WELCOME_TEXT");
            jumpSetView(20, new Params(page));
        }
    }
	
	private Vector getStringVectorFromSettings(String name) {
        String s = StoreSettings.get(name, null);
        if (s != null) {
            try {
                Base64Encoder enc = new Base64Encoder();
                byte[] data = enc.decode(s.getBytes());

                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                int len = dis.readInt();
                Vector vector = new Vector();
                for (int i = 0; i < len; i++) {
                    vector.addElement(CommonUtils.safeReadString(dis));
                }
                dis.close();
                bais.close();
                return vector;
            } catch(Exception e) {
                FactoryLogger.getLogger().write(Logger.LOG_LEVEL_ERROR, "STORE_APP", e);
            }
        }
        return null;
    }

    private void saveStringVectorToSettings(String name, Vector v) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            int len = 0;
            if (v != null) {
                len = v.size();
            }
            dos.writeInt(len);
            for (int i = 0; i < len; i++) {
                CommonUtils.safeWriteString(dos, (String) v.elementAt(i));
            }
            byte[] data = baos.toByteArray();
            dos.close();
            baos.close();
            Base64Encoder enc = new Base64Encoder();
            StoreSettings.set(name, new String(enc.encode(data, false)));
            StoreSettings.saveSettings();
        } catch(Exception e) {
            FactoryLogger.getLogger().write(Logger.LOG_LEVEL_ERROR, "STORE_APP", e);
        }
    }
	public static class Params {
		PageInfo pageInfo;
		boolean reentry;
		public Params(PageInfo page) {
			pageInfo = page;
			this.reentry = false;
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
		
		public void updateSession() {
			sessionCookie = StoreApp.getStoreApp().getSessionCookie();
			isLoggedIn = StoreApp.getStoreApp().isLoggedIn;
		}
		
		public void setDurty(boolean is) {
			isPageDurty = is;
		}
		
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

    public String getSessionCookie() {
    	if( isNullOrEmpty(sessionCookie) ) {
    		sessionCookie = ipc.getSessionCookie();
    	}
    	FactoryLogger.getLogger().write("COOKIE", "sessionCookie is: " + (sessionCookie != null ? "set" : "null"));
    	return sessionCookie;
    }
    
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

    public int getShowMoreInstructionsCounter() {
    	int result = -1;
    	String stringValue = StoreSettings.get(SHOW_MORE_INSTRUCTIONS_COUNTER, null);
    	if( stringValue != null ) {
    		result = Integer.parseInt(stringValue);
    	}
    	return result;
    }
    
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
	            if(delayedDownloadItem!=null){
	            	dos.writeBoolean(true);
	            	delayedDownloadItem.serialize(dos);
	            }else{
	            	dos.writeBoolean(false);
	            }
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
		    	FactoryLogger.getLogger().write(2 ,"STORE_APP",e);    
		    }    		
    		return s;
        }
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
		if( itemsList != null && !itemsList.isElementVisible(row) ) {
			itemsList.makeElementVisible(row);
			
		} else 
		{
			contactsContainer = (LayoutContainerItem) control.getContainer().findItem("contacts_container");
			LayoutContainerItem contactsInternalContainer = (LayoutContainerItem)control.getContainer().findItem("contacts_internal_container");
			LayoutListItem contactsList = (LayoutListItem) control.getContainer().findItem("contacts_menu_list");
			LayoutImageItem bubbleImage = (LayoutImageItem) control.getContainer().findItem("bubble_image");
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
					if( moveRect.bottom < contRect.bottom ) {
						bubbleImage.setImage("menu_open1");
					} else { //goes out of visible area
						moveRect.bottom = itemsList.getAbsoluteY() + itemsList.getElementRect(row).getCenterY() - itemsList.getElementRect(row).getHeight()/4;
						moveRect.top = moveRect.bottom - contactsInternalContainer.getHeight();
						bubbleImage.setImage("menu_open1_rev");
					}
				} else {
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
		if( contactsList.getSelectedIndex() == 0 ) {
			setDefaultRingtone( control, curItem );
		} else {
			Phonebook pb = FactoryPhonebook.getPhonebook();
			pb.chooseContact(16, new Phonebook.ContactListener() {
				
				@Override
				public void onContactResult(String contactUri, int status, Object userData) {
					if( status == 0  && contactUri != null && userData != null ) {
						//assign the ringtone to the chosen contact
						setContactRingtone( control, curItem, contactUri, (String)userData );
					}
				}
			});
		}
	}
	
	
	public class DummyView extends ViewBase implements ControlLayout.LayoutListener {
		
		private ControlLayout control; 
		
		@Override
		public void onDeactivate() {
			control = null;
			StoreApp.getStoreApp().onViewClosedCleanup();
		}

		@Override
		public int getId() {
			return UIDefines.VIEW_ID_DUMMY;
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
