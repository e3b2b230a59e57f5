package com.lanretec.silentstore;

import com.lanretec.framework.os.HTTPConnector;
import com.lanretec.framework.os.Logger;
import com.lanretec.framework.os.Telephony;
import com.lanretec.framework.os.impl.FactoryHTTPConnector;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.FactoryTelephony;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.DialogBase;
import com.lanretec.framework.ui.impl.FactoryUIManager;
import com.lanretec.framework.utils.Base64Encoder;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.EventDispatcher;
import com.lanretec.framework.utils.JSONParser;
import com.lanretec.framework.utils.SCTimer;
import com.lanretec.framework.utils.UrlParamEncoder;
import com.lanretec.resource.ResourceBundle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Extends EventDispatcher.EventListener so onEvent runs on the engine's message loop, where the
 * executor is created and queued requests are dispatched.
 */
public class StoreEngine extends EventDispatcher.EventListener implements SCTimer.SCTimerListener {
	private static final String LOG_TAG = "ENG";
	private static final String TRACE_LOG_TAG = "TRACE_ENGINE";

	/**
	 * Keys of the Hashtable kept in each Action.param: url is stored by postRequest, start_time by
	 * invokeNextRequest at dispatch, and total_time and size by the wrapper when the request ends.
	 */
	public static final String PARAM_URL = "url";
	public static final String PARAM_SIZE = "size";
	public static final String PARAM_START_TIME = "start_time";
	public static final String PARAM_TOTAL_TIME = "total_time";

	public static int MAX_FETCH_ITEMS = 25;

	/**
	 * Catalog object type codes passed as strings, for example as the catalogObjectType argument
	 * of fetchRecommendedItems.
	 */
	public static final String PACKAGE_OBJECT_TYPE = "0";
	public static final String CATEGORY_OBJECT_TYPE = "2";
	public static final String ITEM_OBJECT_TYPE = "10";

	private static StoreEngine instance;

	/**
	 * Set once in the constructor by joining the STORE_PROXY_URL and STORE_PROXY_URL_ENDS_WITH
	 * settings; getURLBase fills its {0} with the portal root id and its {1} with the catalog
	 * mapping key.
	 */
	private String urlBaseTemplate;
	/**
	 * Templates are filled by CommonUtils.format with positional {n} slots, and every caller
	 * passes getURLBase() as {0}. For example, fetchRoot for page 3 with a max-items setting of 15
	 * produces maxItems=15&startIndex=45.
	 */
	private static final String URL_ROOT = "{0}page={1}&maxItems={2}&startIndex={3}";
	private static final String URL_PACKAGE = "{0}page={1}&catalogObjectId={2}&maxItems={3}&startIndex={4}";
	private static final String URL_CATEGORY = "{0}page={1}&catalogObjectId={2}&maxItems={3}&startIndex={4}";
	private static final String URL_MY_ACCOUNT = "{0}page={1}&inventoryListTypes={2}&catalogObjectId={3}&maxItems={4}&startIndex={5}";
	private static final String URL_EULA = "{0}page={1}";
	private static final String URL_EULA_ACCEPT = "{0}page={1}";
	private static final String URL_ITEM_DETAILS = "{0}page={1}&catalogObjectId={2}";
	private static final String URL_LOGIN = "{0}page={1}&opName={2}&subscriberUsername={3}&currentPassword={4}";
	private static final String URL_BUNDLES = "{0}page={1}";
	private static final String URL_SEARCH = "{0}page={1}&searchKeyword={2}&maxItems={3}&startIndex={4}&entityTypes={5}&mediaTypes={6}";
	private static final String URL_GROUPED_SEARCH = "{0}page={1}&searchKeyword={2}&maxItems={3}&startIndex={4}&entityTypes={5}&mediaTypes={6}";
	private static final String URL_RECOMMENDED_ITEMS = "{0}page={1}&catalogObjectId={2}&catalogObjectType={3}&mediaTypes={4}";
	/**
	 * Used by fetchTrackInfo; the inventory list type is fixed in the template rather than passed
	 * in.
	 */
	private static final String URL_TRACK_INFO = "{0}page={1}&catalogObjectId={2}&maxItems={3}&startIndex={4}&inventoryListTypes=externalLocker";
	/**
	 * Has only two slots, the base and the catalog object id; the page name and the other
	 * parameters are fixed in the template.
	 */
	private static final String URL_TRACK_PREVIEW = "{0}customTag=true&pwi=json.client.portlet&put=resource&page=itemPreviewDeliveryOperation&catalogObjectId={1}";
	private static final String URL_TELL_A_FRIEND = "{0}page={1}&catalogObjectId={2}&targetSubscriber={3}&recommendMessage={4}";
	private static final String URL_LATEST_VERSION = "{0}page={1}&showOtherVersions={2}";
	private static final String URL_CONTENT_PURCHASE = "{0}page={1}&catalogObjectId={2}&doDelivery={3}&selectedProductOffer={4}&parentId={5}";
	private static final String URL_ITEM_PREVIEW_DELIVERY_OPERATION = "{0}page={1}&catalogObjectId={2}";
	private static final String URL_GIFT_CONTENT_PURCHASE = "{0}page={1}&catalogObjectId={2}&targetSubscriber={3}&giftingMessage={4}";
	private static final String URL_GIFT_DECLINE = "{0}page={1}&catalogObjectId={2}";
	private static final String URL_RATE_CONTENT = "{0}page={1}&catalogObjectId={2}&userContentRating={3}";
	public static final String URL_CONTENT_DELIVERY = "{0}page={1}&catalogObjectId={2}";
	private static final String URL_SUBSCRIPTION_PURCHASE = "{0}page={1}&selectedSubscriptionOffer={2}&selectedSubscriptionOfferPrice={3}&doDelivery={4}";
	private static final String URL_SUBSCRIPTION_PRICE_OFFER = "{0}page={1}&subscriptionOfferId={2}";
	public static final String URL_CANCEL_SUBSCRIPTION = "{0}page={1}&selectedInventoryOffer={2}";
	/**
	 * Has no base-URL slot and starts with the fixed parameters, unlike the templates above.
	 */
	public static final String URL_PREINSTALLED_APP = "customTag=true&pwi=json.client.portlet&put=resource&selectedPortalRootId={0}&catalogMappingKey={1}&page={2}&preinstApps={3}";
	public static final String URL_DELIVERY_NOTIFY = "{0}page={1}&opName={2}&transactionId={3}&catalogObjectId={4}&status={5}&code={6}";
	public static final String URL_UPGRADE_RENEW_SUBSCRIPTION = "{0}page={1}&oldSubscriptionOfferId={2}&newSubscriptionOfferId={3}&pricePlanId={4}";

	public static final String SETTINGS_SESSION_COOKIE = "SETTINGS_SESSION_COOKIE";

	public static final String URL_GENERIC_UPDATE = "{0}page={1}&opName={2}";
	public static final String URL_GENERIC_ATTRIBUTE_FETCH = "{0}page={1}";

	static final String STORE_PROXY_MUSIC_GENRES_NAME = "STORE_PROXY_MUSIC_GENRES_NAME";
	static final String STORE_PROXY_MUSIC_PREFERENCES_NAME = "STORE_PROXY_MUSIC_PREFERENCES_NAME";
	/**
	 * The attribute key is built at class initialisation as uda_name followed by the encoded pipe
	 * and showMoreInstructions; {0} is the base URL and {1} the counter value.
	 */
	public static final String URL_UPDATE_SHOW_MORE_INSTRUCTIONS_COUNTER = "{0}page=subscriberOperation&opName=updateAttributes&uda_name"
			+ UrlParamEncoder.encode("|") + "showMoreInstructions={1}";
	/** Search by song title or artist name or genre etc... */
	public static int SEARCHTYPE_ALL = 0;
	/** Search by song title */
	public static int SEARCHTYPE_TITLE = 1;
	/** Search by keyword */
	public static int SEARCHTYPE_KEYWORD = 2;
	/** Search by artist name */
	public static int SEARCHTYPE_PROVIDER = 3;

	/**
	 * Result codes below zero are errors, zero is success and positive values are informational.
	 * onCallback receives the items vector and the action's parameter Hashtable, which holds the
	 * request URL and timings.
	 */
	public interface AppStoreListener {
		public static final int RESULT_ERROR_NETWORK = -2;
		public static final int RESULT_ERROR_LOGIN = -5;
		public static final int RESULT_ERROR_LOGIN_DELETED = -6;
		public static final int RESULT_ERROR_LOGIN_SUSPENDED = -7;
		public static final int RESULT_ERROR_UNKNOWN_DEVICE = -8;
		public static final int RESULT_ERROR_CANNOT_SAVE_FILE = -9;
		public static final int RESULT_ERROR_TIMEOUT_CANCEL = -10;
		public static final int RESULT_ERROR_TIMEOUT_ABORTED = -11;

		/**
		 * Sent when the user picks retry in the timeout dialog, and for non-timeout errors while
		 * the telephony status is one of the values checked in httpOnError.
		 */
		public static final int RESULT_ERROR_TIMEOUT_RETRIED = -3;
		public static final int RESULT_ERROR_MCM = -4;
		public static final int RESULT_MESSAGE_NO_ITEMS_IN_CATEGORY = 2;
		public static final int RESULT_OK_MORE = 1;
		public static final int RESULT_ERROR_GENERAL = -1;
		public static final int RESULT_OK = 0;

		void onCallback(int result, Vector items, Object param);
	}

	/**
	 * Computed in the constructor from getUserAgent and sent by every wrapper as the device
	 * header.
	 */
	public static String userAgent;

	// Static Constants
	private static final String STORE_PROXY_TELL_A_FRIEND = "STORE_PROXY_TELL_A_FRIEND";
	private static final String STORE_PROXY_GIFT_DECLINE = "STORE_PROXY_GIFT_DECLINE";
	private static final String STORE_PROXY_GIFT_PURCHASE = "STORE_PROXY_GIFT_PURCHASE";
	public static final String STORE_PROXY_URL_ENDS_WITH = "STORE_PROXY_URL_ENDS_WITH";
	private static final String STORE_PROXY_ROOT_PAGE = "STORE_PROXY_ROOT_PAGE";
	private static final String STORE_PROXY_PACKAGE_PAGE = "STORE_PROXY_PACKAGE_PAGE";
	private static final String STORE_PROXY_CATEGORY_PAGE = "STORE_PROXY_CATEGORY_PAGE";
	private static final String STORE_PROXY_ITEMDETAILS_PAGE = "STORE_PROXY_ITEMDETAILS_PAGE";
	private static final String STORE_PROXY_RECOMMENDED_PAGE = "STORE_PROXY_RECOMMENDED_PAGE";
	private static final String STORE_PROXY_MAX_ITEMS = "STORE_PROXY_MAX_ITEMS";
	private static final String STORE_PROXY_MAX_ITEMS_SMALL = "STORE_PROXY_MAX_ITEMS_SMALL";
	private static final String STORE_PROXY_EULA_PAGE = "STORE_PROXY_EULA_PAGE";
	private static final String STORE_PROXY_EULA_ACCEPT_PAGE = "STORE_PROXY_EULA_ACCEPT_PAGE";
	private static final String STORE_PROXY_SUBSCRIBER_OP_PAGE = "STORE_PROXY_SUBSCRIBER_OP_PAGE";
	private static final String STORE_PROXY_OP_NAME_LOGIN = "STORE_PROXY_OP_NAME_LOGIN";
	private static final String STORE_PROXY_OP_UPDATE_ATTRIBUTES = "STORE_PROXY_OP_UPDATE_ATTRIBUTES";
	private static final String STORE_PROXY_OP_UPDATE_SUBSCRIBER = "STORE_PROXY_OP_UPDATE_SUBSCRIBER";
	private static final String STORE_PROXY_BUNDLES = "STORE_PROXY_BUNDLES";
	private static final String STORE_PORTAL_ROOT_ID = "STORE_PORTAL_ROOT_ID";
	public static final String STORE_PROXY_URL = "STORE_PROXY_URL";
	static final String STORE_SUBSCRIBER = "STORE_SUBSCRIBER";
	private static final String STORE_DEVICE = "STORE_DEVICE";
	private static final String STORE_MAX_ITEMS_PER_PAGE = "STORE_MAX_ITEMS_PER_PAGE";
	/**
	 * Page size used by addPageParams when the STORE_MAX_ITEMS_PER_PAGE setting is absent.
	 */
	private static final int STORE_MAX_ITEMS_PER_PAGE_DEFAULT = 25;

	private static final String STORE_PROXY_SEARCH_PAGE = "STORE_PROXY_SEARCH_PAGE";
	private static final String STORE_PROXY_GROUPED_SEARCH_PAGE = "STORE_PROXY_GROUPED_SEARCH_PAGE";
	private static final String STORE_PROXY_MYACCOUNT_PAGE = "STORE_PROXY_MYACCOUNT_PAGE";
	private static final String STORE_PROXY_CONTENT_PURCHASE = "STORE_PROXY_CONTENT_PURCHASE";
	private static final String STORE_PROXY_USER_DEFINED_ATTRIBUTE_PAGE = "STORE_PROXY_USER_DEFINED_ATTRIBUTE_PAGE";
	private static final String STORE_PROXY_CONTENT_UPDATE__DELIVERY = "STORE_PROXY_CONTENT_UPDATE__DELIVERY";

	private static final String STORE_PROXY_ITEM_PREVIEW_DELIVERY_OPERATION = "STORE_PROXY_ITEM_PREVIEW_DELIVERY_OPERATION";
	private static final String STORE_PROXY_SUBSCRIPTION_PRICE_OFFER = "STORE_PROXY_SUBSCRIPTION_PRICE_OFFER";
	private static final String STORE_PROXY_UPGRADE_RENEW_SUBSCRIPTION = "STORE_PROXY_UPGRADE_RENEW_SUBSCRIPTION";
	private static final String STORE_PROXY_SUBSCRIPTION_PURCHASE = "STORE_PROXY_SUBSCRIPTION_PURCHASE";
	private static final String STORE_PROXY_CONTENT_DELIVERY = "STORE_PROXY_CONTENT_DELIVERY";
	private static final String STORE_PROXY_RATE_PAGE = "STORE_PROXY_RATE_PAGE";
	private static final String STORE_PROXY_LATEST_VERSION = "STORE_PROXY_LATEST_VERSION";

	/**
	 * Null until onEvent handles EVENT_INIT on the message loop. The constructor waits for that,
	 * and destroy sets it back to null.
	 */
	private HttpRequestExecutor httpExecutor;

	/**
	 * Guards the results vector between actionCompleted, which appends to it, and the serial
	 * runnable that drains it.
	 */
	private Object lock = new Object();

	/**
	 * The user agent must be set on HTTPConnector before any wrapper connects. ACTION_TIMEOUT is
	 * replaced from the STORE_ENGINE_TIMOUT setting (default 45000 ms), and a non-numeric value
	 * makes Long.parseLong throw here.
	 */
	private StoreEngine() {
		userAgent = getUserAgent();
		results = new Vector();
		HTTPConnector.setUserAgent(userAgent);
		urlBaseTemplate = StoreSettings.get(STORE_PROXY_URL, "") + StoreSettings.get(STORE_PROXY_URL_ENDS_WITH, "");

		ACTION_TIMEOUT = Long.parseLong(StoreSettings.get("STORE_ENGINE_TIMOUT", "45000"));

		// Only when getManufacturer() is not 11 does the engine create and join its own message
		// loop; otherwise no loop id is assigned here.
		if (UtilsOS.getManufacturer() != 11) {
			String messageLoopId = EventDispatcher.createMessageLoop();
			this.setMessageLoopId(messageLoopId);
			FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "message loop created");
		} else
			FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "message loop not created");

		// init event in message loop
		synchronized (this) {
			// The event is posted while this monitor is held, and onEvent must take the same
			// monitor to create the executor and notify. That means the notify cannot be sent
			// before wait() starts. If the executor already exists, the wait is skipped; an
			// interrupt ends the wait with the executor possibly still null.
			EventDispatcher.postMessage(this, new StoreEngine.Event(Event.EVENT_INIT));

			if (this.httpExecutor == null) {
				try {
					wait();
				} catch (InterruptedException e) {
				}
			}
		}
		FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "INIT event posted");
	}

	/**
	 * Returns 1025 when the request host equals the proxy host or one of the hostNb routing hosts
	 * from settings, using a case-insensitive match. Any other host, and any exception such as a
	 * malformed or empty URL, falls through to 259.
	 */
	static int getNetworkMode(String urlAdress) {
		try {
			int network_mode = 1025;

			URL url = new URL(urlAdress);
			String srvHost = url.getHost();
			URL proxyUrl = new URL(StoreSettings.get(STORE_PROXY_URL, ""));
			String proxyHost = proxyUrl.getHost();

			if (srvHost.equalsIgnoreCase(proxyHost))
				return network_mode;
			for (int i = 0; i < ProxyHelper.PROXYConfig.hostNb; i++) {
				String MMSPDNRoutingHost = StoreSettings.get(StoreApp.SETTINGS_MMS_PDN_ROUTING_HOST + i, "");
				if (srvHost.equalsIgnoreCase(MMSPDNRoutingHost))
					return network_mode;
			}
		} catch (Exception e) {
		}
		return 259;
	}

	/**
	 * Sends the credentials URL-encoded in the query string. The parameter table is null here, so
	 * postRequest creates it.
	 */
	public void login(String user, String pwd, AppStoreListener listener) {
		String url = getLoginUrl(user, pwd);
		Hashtable params = null;
		this.httpExecutor.postRequest(url, new Action(Action.ACTION_FETCH_LOGIN, params, listener));
	}

	/**
	 * Sends the same URL as login but under a different action type, so the response goes through
	 * the same path with a different type.
	 */
	public void fetchMusicHubRegistrationStatus(String user, String pwd, AppStoreListener listener) {
		String url = getLoginUrl(user, pwd);
		Hashtable params = null;
		this.httpExecutor.postRequest(url, new Action(Action.ACTION_FETCH_MH_REG_STATUS, params, listener));
	}

	/**
	 * The default page name is subscriberOperation and the default operation name is login.
	 */
	private String getLoginUrl(String user, String pwd) {
		String url = CommonUtils.format(URL_LOGIN, new String[] { this.getURLBase(),
				StoreSettings.get(STORE_PROXY_SUBSCRIBER_OP_PAGE, "subscriberOperation"),
				StoreSettings.get(STORE_PROXY_OP_NAME_LOGIN, "login"), UrlParamEncoder.encode(user),
				UrlParamEncoder.encode(pwd) });

		return url;
	}

	/**
	 * Adds one user-defined attribute as uda_name, the encoded pipe, then opt_in=true or
	 * opt_in=false.
	 */
	public void updateOptIn(boolean optIn, AppStoreListener listener) {
		StringBuffer url = new StringBuffer();
		url.append(CommonUtils.format(URL_GENERIC_UPDATE, new String[] { this.getURLBase(),
				StoreSettings.get(STORE_PROXY_SUBSCRIBER_OP_PAGE, "subscriberOperation"),
				StoreSettings.get(STORE_PROXY_OP_UPDATE_ATTRIBUTES, "updateAttributes") }));

		url.append("&uda_name");
		url.append(UrlParamEncoder.encode("|"));
		url.append("opt_in=");
		url.append(optIn ? "true" : "false");

		this.httpExecutor.postRequest(url.toString(), new Action(Action.ACTION_UPDATE_ATTRIBUTES, null, listener));

	}

	/**
	 * Sends two attributes in one request: use_location set from the flag, and
	 * registered_to_music_hub fixed at true.
	 */
	public void registerMusicHub(boolean useLocation, AppStoreListener listener) {
		StringBuffer url = new StringBuffer();
		url.append(CommonUtils.format(URL_GENERIC_UPDATE, new String[] { this.getURLBase(),
				StoreSettings.get(STORE_PROXY_SUBSCRIBER_OP_PAGE, "subscriberOperation"),
				StoreSettings.get(STORE_PROXY_OP_UPDATE_ATTRIBUTES, "updateAttributes") }));

		url.append("&uda_name");
		url.append(UrlParamEncoder.encode("|"));
		url.append("use_location=");
		url.append(useLocation ? "true" : "false");

		url.append("&uda_name");
		url.append(UrlParamEncoder.encode("|"));
		url.append("registered_to_music_hub=true");

		this.httpExecutor.postRequest(url.toString(), new Action(Action.ACTION_UPDATE_ATTRIBUTES, null, listener));
	}

	/**
	 * Sends the single attribute no_registration_to_music_hub with the fixed value false.
	 */
	public void skipRegisterMusicHub(AppStoreListener listener) {
		StringBuffer url = new StringBuffer();
		url.append(CommonUtils.format(URL_GENERIC_UPDATE, new String[] { this.getURLBase(),
				StoreSettings.get(STORE_PROXY_SUBSCRIBER_OP_PAGE, "subscriberOperation"),
				StoreSettings.get(STORE_PROXY_OP_UPDATE_ATTRIBUTES, "updateAttributes") }));

		url.append("&uda_name");
		url.append(UrlParamEncoder.encode("|"));
		url.append("no_registration_to_music_hub=false");

		this.httpExecutor.postRequest(url.toString(), new Action(Action.ACTION_UPDATE_ATTRIBUTES, null, listener));
	}

	/**
	 * FLAG_HIGH_IMPORTANCE marks the wrapper slot as important. A later cancelAllActions then
	 * neither aborts this request nor drops its pending result.
	 */
	public void fetchShowMoreInstructionsCounterUpdate(int counter, AppStoreListener listener) {
		StringBuffer url = new StringBuffer();
		url.append(CommonUtils.format(URL_UPDATE_SHOW_MORE_INSTRUCTIONS_COUNTER,
				new String[] { this.getURLBase(), String.valueOf(counter) }));

		this.httpExecutor.postRequest(url.toString(), new Action(Action.ACTION_FETCH_ATTRIBUTES,
				null, listener, Action.FLAG_HIGH_IMPORTANCE));

	}

	/**
	 * The attributeValues parameter is the encoded genres name, an encoded comma and the encoded
	 * preferences name. For example, with default settings it requests both Favourite Genres and
	 * Music Platform Preferences.
	 */
	public void fetchMusicHubRegistrationOptions(AppStoreListener listener) {

		StringBuffer url = new StringBuffer();
		url.append(CommonUtils.format(URL_GENERIC_ATTRIBUTE_FETCH, new String[] { this.getURLBase(),
				StoreSettings.get(STORE_PROXY_USER_DEFINED_ATTRIBUTE_PAGE, "userDefinedAttributeValue") }));

		url.append("&attributeValues=");
		url.append(UrlParamEncoder.encode(StoreSettings.get(STORE_PROXY_MUSIC_GENRES_NAME, "Favourite Genres")));
		url.append(UrlParamEncoder.encode(","));
		url.append(UrlParamEncoder.encode(StoreSettings.get(STORE_PROXY_MUSIC_PREFERENCES_NAME,
				"Music Platform Preferences")));
		this.httpExecutor.postRequest(url.toString(), new Action(Action.ACTION_FETCH_ATTRIBUTES, null, listener));

	}

	/**
	 * Adds one uda_name entry per preference and per genre, so a key repeats once for each value.
	 * A null vector, email or first name is left out of the request. Vector elements are cast to
	 * String, and any other type throws ClassCastException.
	 */
	public void updateMusicHubPreferences(String firstName, String email, Vector preferences, Vector genres,
			AppStoreListener listener) {
		StringBuffer url = new StringBuffer();
		url.append(CommonUtils.format(URL_GENERIC_UPDATE, new String[] { this.getURLBase(),
				StoreSettings.get(STORE_PROXY_SUBSCRIBER_OP_PAGE, "subscriberOperation"),
				StoreSettings.get(STORE_PROXY_OP_UPDATE_SUBSCRIBER, "updateSubscriber") }));

		// selected music preferences
		if (preferences != null) {
			for (int i = 0; i < preferences.size(); i++) {
				url.append("&uda_name");
				url.append(UrlParamEncoder.encode("|"));
				url.append(UrlParamEncoder.encode(StoreSettings.get(STORE_PROXY_MUSIC_PREFERENCES_NAME,
						"Music Platform Preferences")));
				url.append("=");
				url.append(UrlParamEncoder.encode((String) preferences.elementAt(i)));

			}
		}

		// preferred genres
		if (genres != null) {
			for (int i = 0; i < genres.size(); i++) {
				url.append("&uda_name");
				url.append(UrlParamEncoder.encode("|"
						+ StoreSettings.get(STORE_PROXY_MUSIC_GENRES_NAME, "Favourite Genres")));
				url.append("=");
				url.append(UrlParamEncoder.encode((String) genres.elementAt(i)));

			}
		}

		if (email != null) {
			url.append("&email");
			url.append("=");
			url.append(UrlParamEncoder.encode(email));
		}

		if (firstName != null) {
			url.append("&uda_name");
			url.append(UrlParamEncoder.encode("|FirstName"));
			url.append("=");
			url.append(UrlParamEncoder.encode(firstName));
		}

		this.httpExecutor.postRequest(url.toString(), new Action(Action.ACTION_UPDATE_SUBSCRIBER, null, listener));

	}

	/**
	 * Reuses the bundles request with no flags, so the listener receives the bundles response.
	 */
	public void fetchCheckLoggedIn(AppStoreListener listener) {
		this.fetchBundles(listener, 0);
	}

	public void download(String id, String billingModelId, AppStoreListener listener) {

	}

	public void subscribe(String id, String billingModelId, AppStoreListener listener) {

	}

	/**
	 * Takes the config URL exactly as stored in MALL_PROXY_CONFIG_FILE, with no base prefix.
	 * Returns false and posts nothing when the setting is empty; otherwise the wrapper stores the
	 * body in StoreApp.configFile before parsing it.
	 */
	public boolean fetchConfigFile(AppStoreListener listener) {
		boolean isCfg = false;
		String configUrl = StoreSettings.get("MALL_PROXY_CONFIG_FILE", "");
		if (!configUrl.equals("")) {
			isCfg = true;
			Hashtable params = null;
			this.httpExecutor.postRequest(configUrl, new Action(Action.ACTION_FETCH_CONFIG, params, listener,
					Action.FLAG_TIMEOUT_DIALOG_REQUIRED));
		}

		return isCfg;
	}

	/**
	 * The same setting is read as a string (default "10") for the maxItems slot and as an int
	 * (default 10) for the start index. For example, page 2 with the default gives
	 * maxItems=10&startIndex=20.
	 */
	public void fetchRoot(int pageIndex, AppStoreListener listener) {
		String url = CommonUtils.format(URL_ROOT, new String[] { this.getURLBase(),
				StoreSettings.get(STORE_PROXY_ROOT_PAGE, "portalRoot"),
				StoreSettings.get(STORE_PROXY_MAX_ITEMS, "10"),
				String.valueOf(this.calcPageStartingIndex(pageIndex, StoreSettings.get(STORE_PROXY_MAX_ITEMS, 10))) });
		Hashtable params = null;
		this.httpExecutor.postRequest(url,
				new Action(Action.ACTION_FETCH_ROOT, params, listener,
						Action.FLAG_TIMEOUT_DIALOG_REQUIRED));

	}

	/**
	 * Joins mediaTypes with commas and then encodes the whole string, so {"a","b"} is sent as the
	 * encoded form of a,b; a null array gives an empty value. The entityTypes slot is filled with
	 * an empty string. Title, artist, ISRC and UPC are appended only when they are non-null and
	 * non-empty.
	 */
	public void fetchGroupedSearch(String searchKeyword, String entityTypes, String[] mediaTypes, String title,
			String artist, String ISRC, String UPC, int pageIndex, int itemsNo, AppStoreListener listener) {
		StringBuffer mediaTypesList = new StringBuffer();
		for (int i = 0; mediaTypes != null && i < mediaTypes.length; i++) {
			if (i > 0)
				mediaTypesList.append(',');
			mediaTypesList.append(mediaTypes[i]);
		}
		StringBuffer url = new StringBuffer();
		url.append(CommonUtils.format(URL_GROUPED_SEARCH, new String[] { this.getURLBase(),
				StoreSettings.get(STORE_PROXY_GROUPED_SEARCH_PAGE, "searchByKeywordGroupedPage"),
				UrlParamEncoder.encode(searchKeyword), String.valueOf(itemsNo),
				String.valueOf(this.calcPageStartingIndex(pageIndex, itemsNo)), "",
				UrlParamEncoder.encode(mediaTypesList.toString()) }));
		if (title != null && title.length() > 0) {
			url.append("&title=");
			url.append(UrlParamEncoder.encode(title));
		}

		if (artist != null && artist.length() > 0) {
			url.append("&artist=");
			url.append(UrlParamEncoder.encode(artist));
		}

		if (ISRC != null && ISRC.length() > 0) {
			url.append("&ISRC=");
			url.append(UrlParamEncoder.encode(ISRC));
		}

		if (UPC != null && UPC.length() > 0) {
			url.append("&UPC=");
			url.append(UrlParamEncoder.encode(UPC));
		}

		Hashtable params = null;
		this.httpExecutor.postRequest(url.toString(),
				new Action(Action.ACTION_FETCH_ROOT, params, listener,
						Action.FLAG_TIMEOUT_DIALOG_REQUIRED));
	}

	/**
	 * itemsNo is both the maxItems value and the page size for the start index; entityTypes is
	 * sent as an empty value.
	 */
	public void fetchSearch(String searchKeyword, String entityTypes, String mediaTypes, int pageIndex, int itemsNo,
			AppStoreListener listener) {
		String url = CommonUtils.format(URL_SEARCH, new String[] { this.getURLBase(),
				StoreSettings.get(STORE_PROXY_SEARCH_PAGE, "search"), UrlParamEncoder.encode(searchKeyword),
				String.valueOf(itemsNo), String.valueOf(this.calcPageStartingIndex(pageIndex, itemsNo)), "",
				UrlParamEncoder.encode(mediaTypes) });
		Hashtable params = null;
		this.httpExecutor.postRequest(url,
				new Action(Action.ACTION_FETCH_ROOT, params, listener,
						Action.FLAG_TIMEOUT_DIALOG_REQUIRED));

	}

	/**
	 * Queued under ACTION_FETCH_ROOT, so the response is parsed as JSON like the other catalog
	 * fetches.
	 */
	public void fetchItemDetails(String catalogObjectId, AppStoreListener listener) {
		String url = CommonUtils.format(URL_ITEM_DETAILS,
				new String[] { this.getURLBase(), StoreSettings.get(STORE_PROXY_ITEMDETAILS_PAGE, "itemDetails"),
						UrlParamEncoder.encode(catalogObjectId) });
		Hashtable params = null;
		this.httpExecutor.postRequest(url, new Action(Action.ACTION_FETCH_ROOT, params, listener,
				Action.FLAG_TIMEOUT_DIALOG_REQUIRED));
	}

	/**
	 * catalogObjectType is inserted without encoding, and a null mediaType is sent as an empty
	 * value.
	 */
	public void fetchRecommendedItems(String catalogObjectId, String catalogObjectType, String mediaType,
			AppStoreListener listener) {
		String url = CommonUtils.format(URL_RECOMMENDED_ITEMS, new String[] { this.getURLBase(),
				StoreSettings.get(STORE_PROXY_RECOMMENDED_PAGE, "recommendedEntities"),
				UrlParamEncoder.encode(catalogObjectId), catalogObjectType,
				mediaType == null ? "" : UrlParamEncoder.encode(mediaType) });
		Hashtable params = null;
		this.httpExecutor.postRequest(url, new Action(Action.ACTION_FETCH_ROOT, params, listener));
	}

	/**
	 * With fetchAll the request asks for 1000 items from index 0. Otherwise it uses the
	 * STORE_PROXY_MAX_ITEMS setting with a default of 40, so page 2 starts at index 80. fetchRoot
	 * uses a default of 10 for the same key.
	 */
	public void fetchMyAccount(String inventoryListTypes, String catalogObjectId, int pageIndex, boolean fetchAll,
			AppStoreListener listener) {
		String url = CommonUtils.format(URL_MY_ACCOUNT,
				new String[] { this.getURLBase(), StoreSettings.get(STORE_PROXY_MYACCOUNT_PAGE, "myAccount"),
						UrlParamEncoder.encode(inventoryListTypes), UrlParamEncoder.encode(catalogObjectId),
						fetchAll ? "1000" : StoreSettings.get(STORE_PROXY_MAX_ITEMS, "40"),
						fetchAll ? "0" : String.valueOf(this.calcPageStartingIndex(pageIndex,
								StoreSettings.get(STORE_PROXY_MAX_ITEMS, 40))) });
		Hashtable params = null;
		this.httpExecutor.postRequest(url,
				new Action(Action.ACTION_FETCH_ROOT, params, listener,
						Action.FLAG_TIMEOUT_DIALOG_REQUIRED));
	}

	/**
	 * Fetching the terms and accepting them (below) both use ACTION_FETCH_EULA and differ only by
	 * page name.
	 */
	public void fetchEULA(AppStoreListener listener) {
		String url = CommonUtils.format(URL_EULA,
				new String[] { this.getURLBase(), StoreSettings.get(STORE_PROXY_EULA_PAGE, "serviceTerms") });

		Hashtable params = null;
		this.httpExecutor.postRequest(url, new Action(Action.ACTION_FETCH_EULA, params, listener));
	}

	public void fetchAcceptEULA(AppStoreListener listener) {
		String url = CommonUtils.format(URL_EULA_ACCEPT, new String[] { this.getURLBase(),
				StoreSettings.get(STORE_PROXY_EULA_ACCEPT_PAGE, "acceptServiceTerms") });

		Hashtable params = null;
		this.httpExecutor.postRequest(url, new Action(Action.ACTION_FETCH_EULA, params, listener));
	}

	/**
	 * Uses STORE_PROXY_MAX_ITEMS with a default of "10" as the page size.
	 */
	public void fetchPackage(String catalogObjectId, int pageIndex, AppStoreListener listener) {
		fetchPackage(catalogObjectId, pageIndex, listener, StoreSettings.get(STORE_PROXY_MAX_ITEMS, "10"));
	}

	/**
	 * maxItems must be a decimal integer string, because Integer.parseInt throws
	 * NumberFormatException before anything is queued.
	 */
	public void fetchPackage(String catalogObjectId, int pageIndex, AppStoreListener listener, String maxItems) {
		String url = CommonUtils.format(URL_PACKAGE,
				new String[] { this.getURLBase(), StoreSettings.get(STORE_PROXY_PACKAGE_PAGE, "package"),
						UrlParamEncoder.encode(catalogObjectId), maxItems,
						String.valueOf(this.calcPageStartingIndex(pageIndex, Integer.parseInt(maxItems))) });
		Hashtable params = null;
		this.httpExecutor.postRequest(url, new Action(Action.ACTION_FETCH_PACKAGE, params, listener));
	}

	/**
	 * Wraps the id in a fresh AppStoreItem whose isBanner is false, so the banner branch of the
	 * callback below is not taken.
	 */
	public void fetchCategory(String catalogObjectId, int pageIndex, boolean isLongList, AppStoreListener listener) {
		AppStoreItem item = new AppStoreItem();
		item.id = catalogObjectId;
		this.fetchCategory(item, pageIndex, isLongList, listener);

	}

	/**
	 * Picks the long-list size (STORE_PROXY_MAX_ITEMS, default 40) or the short size
	 * (STORE_PROXY_MAX_ITEMS_SMALL, default 10) and wraps the caller's listener. The wrapper may
	 * handle the response itself and never call the caller.
	 */
	public void fetchCategory(final AppStoreItem theItem, int pageIndex, boolean isLongList,
			final AppStoreListener listener) {
		String maxItems = isLongList ? StoreSettings.get(STORE_PROXY_MAX_ITEMS, "40") : StoreSettings.get(
				STORE_PROXY_MAX_ITEMS_SMALL, "10");

		this.fetchCategory(theItem.id, pageIndex, maxItems, new AppStoreListener() {
			public void onCallback(int result, Vector items, Object param) {
				final String root = StoreSettings.get(STORE_PROXY_CATEGORY_PAGE, "category");
				// Looks only at the first item, and only when StoreApp reports no JSON error. The
				// category object is read under the same page name used in the URL.
				if (items != null && items.size() > 0 && !StoreApp.getStoreApp().checkJsonError(items, true, 0)) {
					JSONParser.JSONObject json = (JSONParser.JSONObject) items.elementAt(0);
					json = (JSONParser.JSONObject) json.fieldValue(root);

					Vector menusVector = ProxyHelper.getProxyMenus(json);
					ProxyHelper.PROXYMenu menu = null;
					// When there is exactly one menu with no attributes and a non-empty URL, the
					// wait dialog is hidden and the URL opens in the browser. When the item is a
					// banner, the response is parsed into an item and its details page opens. In
					// both cases the caller's listener gets no callback.
					if (menusVector != null && menusVector.size() == 1) {
						menu = (ProxyHelper.PROXYMenu) menusVector.elementAt(0);
						if (menu.attributes == null && menu.url != null && !menu.url.equals("")) {
							StoreApp.getStoreApp().hideWaitDialog();
							StoreApp.getStoreApp().checkStackAndRunBrowser(menu.url);
							return;
						} else if (theItem.isBanner) {
							AppStoreItem item = StoreApp.getStoreApp().parseItem(items);
							StoreApp.getStoreApp().openItemDetailsPage(item);
							return;
						}
					}

				}

				listener.onCallback(result, items, param);

			}

		});

	}

	/**
	 * Shared by both public overloads, and parses maxItems as an int for the start index.
	 */
	private void fetchCategory(String catalogObjectId, int pageIndex, String maxItems, AppStoreListener listener) {
		String url = CommonUtils.format(URL_CATEGORY,
				new String[] { this.getURLBase(), StoreSettings.get(STORE_PROXY_CATEGORY_PAGE, "category"),
						UrlParamEncoder.encode(catalogObjectId), maxItems,
						String.valueOf(this.calcPageStartingIndex(pageIndex, Integer.parseInt(maxItems))) });
		Hashtable params = null;
		this.httpExecutor.postRequest(url, new Action(Action.ACTION_FETCH_CATEGORY, params, listener));
	}

	public void fetchCategoryOrPackage(boolean isTrack, String catalogObjectId, int pageIndex, AppStoreListener listener) {
		if (isTrack) {
			this.fetchTrackInfo(catalogObjectId, pageIndex, listener);
		} else {
			this.fetchPackage(catalogObjectId, pageIndex, listener);
		}
	}

	/**
	 * Uses the account page with a fixed page size of 100, so page 1 starts at index 100.
	 */
	public void fetchTrackInfo(String catalogObjectId, int pageIndex, AppStoreListener listener) {
		String url = CommonUtils.format(URL_TRACK_INFO,
				new String[] { this.getURLBase(), StoreSettings.get(STORE_PROXY_MYACCOUNT_PAGE, "myAccount"),
						UrlParamEncoder.encode(catalogObjectId), String.valueOf(100),
						String.valueOf(this.calcPageStartingIndex(pageIndex, 100)) });
		Hashtable params = null;
		this.httpExecutor.postRequest(url, new Action(Action.ACTION_FETCH_CATEGORY, params, listener));
	}

	public void fetchTellAFriend(String catalogObjectId, String targetSubscriber, String recommendMessage,
			AppStoreListener listener) {
		String url = CommonUtils.format(URL_TELL_A_FRIEND, new String[] { this.getURLBase(),
				StoreSettings.get(STORE_PROXY_TELL_A_FRIEND, "tellAFriend"), UrlParamEncoder.encode(catalogObjectId),
				UrlParamEncoder.encode(targetSubscriber), UrlParamEncoder.encode(recommendMessage) });
		Hashtable params = null;
		this.httpExecutor.postRequest(url, new Action(Action.ACITON_FETCH_TELL_FRIEND, params, listener));
	}

	public void fetchDeclineGift(String catalogObjectId, AppStoreListener listener) {
		String url = CommonUtils.format(URL_GIFT_DECLINE,
				new String[] { this.getURLBase(), StoreSettings.get(STORE_PROXY_GIFT_DECLINE, "declineGift"),
						UrlParamEncoder.encode(catalogObjectId) });
		Hashtable params = null;
		this.httpExecutor.postRequest(url, new Action(Action.ACTION_FETCH_DECLINE_GIFT, params, listener));
	}

	/**
	 * The URL carries the catalog id, target subscriber and gifting message; selectedProductOffer
	 * has no slot in the template.
	 */
	public void fetchGiftPurchased(String catalogObjectId, String selectedProductOffer, String targetSubscriber,
			String giftingMessage, AppStoreListener listener) {
		String url = CommonUtils.format(URL_GIFT_CONTENT_PURCHASE, new String[] { this.getURLBase(),
				StoreSettings.get(STORE_PROXY_GIFT_PURCHASE, "contentGiftPurchase"),
				UrlParamEncoder.encode(catalogObjectId), UrlParamEncoder.encode(targetSubscriber),
				UrlParamEncoder.encode(giftingMessage) });
		Hashtable params = null;
		this.httpExecutor.postRequest(url, new Action(Action.ACITON_FETCH_GIFT_PURCHASE, params, listener));
	}

	/**
	 * Always sends showOtherVersions=true.
	 */
	public void fetchLatestClientVersion(AppStoreListener listener) {
		String url = CommonUtils.format(URL_LATEST_VERSION, new String[] { this.getURLBase(),
				StoreSettings.get(STORE_PROXY_LATEST_VERSION, "latestClientVersion"), "true" });
		Hashtable params = null;
		this.httpExecutor.postRequest(url, new Action(Action.ACTION_FETCH_LATEST_VERSION, params, listener));
	}

	/**
	 * doDelivery is sent as true or false, and the parentId slot is always empty.
	 */
	public void fetchContentPurchase(String catalogObjectId, String selectedProductOffer, boolean doDelivery,
			AppStoreListener listener) {
		String url = CommonUtils.format(URL_CONTENT_PURCHASE,
				new String[] { this.getURLBase(), StoreSettings.get(STORE_PROXY_CONTENT_PURCHASE, "contentPurchase"),
						UrlParamEncoder.encode(catalogObjectId), String.valueOf(doDelivery),
						UrlParamEncoder.encode(selectedProductOffer), "" });
		Hashtable params = null;
		this.httpExecutor.postRequest(url, new Action(Action.ACTION_FETCH_CONTENT_PURCHASE, params, listener));
	}

	/**
	 * isUpdate only chooses which setting supplies the page name, and both settings default to
	 * contentDelivery.
	 */
	public void fetchContentDelivery(String catalogObjectId, boolean isUpdate, AppStoreListener listener) {
		String url;
		if (isUpdate) {
			url = CommonUtils.format(URL_CONTENT_DELIVERY, new String[] { this.getURLBase(),
					StoreSettings.get(STORE_PROXY_CONTENT_UPDATE__DELIVERY, "contentDelivery"),
					UrlParamEncoder.encode(catalogObjectId) });
		} else {
			url = CommonUtils.format(URL_CONTENT_DELIVERY, new String[] { this.getURLBase(),
					StoreSettings.get(STORE_PROXY_CONTENT_DELIVERY, "contentDelivery"),
					UrlParamEncoder.encode(catalogObjectId) });
		}

		Hashtable params = null;
		this.httpExecutor.postRequest(url, new Action(Action.ACTION_FETCH_CONTENT_PURCHASE, params, listener));
	}

	public void fetchItemPreviewDeliveryOperation(String catalogObjectId, AppStoreListener listener) {

		String url = CommonUtils.format(URL_ITEM_PREVIEW_DELIVERY_OPERATION, new String[] { this.getURLBase(),
				StoreSettings.get(STORE_PROXY_ITEM_PREVIEW_DELIVERY_OPERATION, "itemPreviewDeliveryOperation"),
				UrlParamEncoder.encode(catalogObjectId) });

		Hashtable params = null;
		this.httpExecutor.postRequest(url, new Action(Action.ACTION_FETCH_CONTENT_PURCHASE, params, listener));
	}

	/**
	 * This method and the subscription methods below share ACTION_FETCH_CONTENT_PURCHASE as their
	 * action type and differ only in URL.
	 */
	public void fetchSubscriptionPriceOffer(String subscriptionOfferId, AppStoreListener listener) {

		String url = CommonUtils.format(URL_SUBSCRIPTION_PRICE_OFFER, new String[] { this.getURLBase(),
				StoreSettings.get(STORE_PROXY_SUBSCRIPTION_PRICE_OFFER, "subscriptionPriceOffer"),
				UrlParamEncoder.encode(subscriptionOfferId) });

		Hashtable params = null;
		this.httpExecutor.postRequest(url, new Action(Action.ACTION_FETCH_CONTENT_PURCHASE, params, listener));
	}

	public void fetchUpgradeRenewSubscription(String oldSubscriptionOfferId, String newSubscriptionOfferId,
			String pricePlanId, AppStoreListener listener) {

		String url = CommonUtils.format(URL_UPGRADE_RENEW_SUBSCRIPTION, new String[] { this.getURLBase(),
				StoreSettings.get(STORE_PROXY_UPGRADE_RENEW_SUBSCRIPTION, "upgradeRenewSubscription"),
				UrlParamEncoder.encode(oldSubscriptionOfferId), UrlParamEncoder.encode(newSubscriptionOfferId),
				UrlParamEncoder.encode(pricePlanId) });

		Hashtable params = null;
		this.httpExecutor.postRequest(url, new Action(Action.ACTION_FETCH_CONTENT_PURCHASE, params, listener));
	}

	/**
	 * The page name is fixed as cancelSubscription rather than read from settings.
	 */
	public void fetchCancelSubscription(String subscriptionOfferId, AppStoreListener listener) {

		String url = CommonUtils.format(URL_CANCEL_SUBSCRIPTION, new String[] { this.getURLBase(),
				"cancelSubscription", UrlParamEncoder.encode(subscriptionOfferId) });

		Hashtable params = null;
		this.httpExecutor.postRequest(url, new Action(Action.ACTION_FETCH_CONTENT_PURCHASE, params, listener));
	}

	public void fetchSubscriptionPurchase(String selectedSubscriptionOffer, String selectedSubscriptionOfferPrice,
			boolean doDelivery, AppStoreListener listener) {
		String url = CommonUtils.format(URL_SUBSCRIPTION_PURCHASE,
				new String[] { this.getURLBase(), StoreSettings.get(STORE_PROXY_SUBSCRIPTION_PURCHASE, "subscriptionPurchase"),
						UrlParamEncoder.encode(selectedSubscriptionOffer),
						UrlParamEncoder.encode(selectedSubscriptionOfferPrice), String.valueOf(doDelivery), "" });
		Hashtable params = null;
		this.httpExecutor.postRequest(url, new Action(Action.ACTION_FETCH_CONTENT_PURCHASE, params, listener));
	}

	/**
	 * actionFlags is passed to the Action unchanged, so callers choose the wait, timeout-dialog,
	 * short-timeout and importance behaviour.
	 */
	public void fetchBundles(AppStoreListener listener, int actionFlags) {
		String url = CommonUtils.format(URL_BUNDLES,
				new String[] { this.getURLBase(), StoreSettings.get(STORE_PROXY_BUNDLES, "bundles") });
		Hashtable params = null;
		httpExecutor.postRequest(url, new Action(Action.ACTION_FETCH_BUNDLES, params, listener, actionFlags));
	}

	public void fetchAppDetails(String id, AppStoreListener listener) {

	}

	/**
	 * Expects an action that has already been posted, so its param is a Hashtable holding the URL.
	 * Its busy flag is cleared so dispatch will pick it up again. If the same object is still
	 * queued, postRequest finds it equal to itself and does not add it twice.
	 */
	public void rePostAction(Object action) {
		Action reAction = (Action) action;
		if (reAction != null) {
			String url = (String) ((Hashtable) reAction.param).get(PARAM_URL);
			reAction.busy = false;
			if (url != null) {
				this.httpExecutor.postRequest(url, reAction);
			}
		}
	}

	public void addBookmark(String id, AppStoreListener listener) {

	}

	public void removeBookmark(String id, AppStoreListener listener) {

	}

	public void requestLicense(String id, AppStoreListener listener) {

	}

	/**
	 * The rating is sent as its decimal string, for example 4 becomes userContentRating=4.
	 */
	public void rate(String id, int rate, AppStoreListener listener) {
		String url = CommonUtils.format(URL_RATE_CONTENT,
				new String[] { this.getURLBase(), StoreSettings.get(STORE_PROXY_RATE_PAGE, "rateContent"),
						UrlParamEncoder.encode(id), String.valueOf(rate) });
		Hashtable params = null;
		this.httpExecutor.postRequest(url, new Action(Action.ACTION_FETCH_RATE_CONTENT, params, listener));
	}

	/**
	 * FLAG_SHORT_TIMEOUT selects the 20-second idle timeout. On success actionCompleted also
	 * caches the bytes under the image URL.
	 */
	public void fetchImage(String imageUrl, AppStoreListener listener) {
		this.httpExecutor.postRequest(imageUrl, new Action(Action.ACTION_IMAGE, null, listener, Action.FLAG_SHORT_TIMEOUT));
	}

	/**
	 * The listener receives the raw body bytes as the first item.
	 */
	public void downloadTrackPreview(String trackUrl, AppStoreListener listener) {
		this.httpExecutor.postRequest(trackUrl, new Action(Action.ACTION_TRACK_PREVIEW, null, listener));
	}

	/**
	 * Queued as ACTION_TRACK_URL, so the JSON response is parsed and the timeout dialog is
	 * offered.
	 */
	public void fetchTrackPreview(String trackId, AppStoreListener listener) {
		String url = CommonUtils.format(URL_TRACK_PREVIEW,
				new String[] { this.getURLBase(), UrlParamEncoder.encode(trackId) });
		Hashtable params = null;
		this.httpExecutor.postRequest(url, new Action(Action.ACTION_TRACK_URL, params, listener, Action.FLAG_TIMEOUT_DIALOG_REQUIRED));
	}

	/**
	 * The listener receives the body as a String in the first item.
	 */
	public void fetchText(String url, AppStoreListener listener) {
		this.httpExecutor.postRequest(url, new Action(Action.ACTION_TEXT, null, listener));
	}

	/**
	 * Aborts only connections not marked important and drops only pending results of non-important
	 * actions. The request queue itself is not changed here.
	 */
	public void cancelAllActions() {

		FactoryLogger.getLogger().write(LOG_TAG, "cancelAllActions");
		if (httpExecutor != null)
			this.httpExecutor.resetAll(false);

	}

	/**
	 * Returns an empty string when no base template is configured, so the finished URLs then begin
	 * with page=.
	 */
	private String getURLBase() {
		String url = "";
		if (!urlBaseTemplate.equals(""))
			url = CommonUtils.format(urlBaseTemplate,
					new String[] { StoreSettings.get(STORE_PORTAL_ROOT_ID, "root_portal_us"),
							StoreApp.getStoreApp().getCatalogMappingKey() });
		return url;
	}

	/**
	 * The platform comes from STORE_DEVICE, falling back to the OS platform. In debug builds a
	 * platform containing sdk or generic (in any case) is replaced by a fixed model name. The
	 * result has the form OS version, platform, Build and variant 0.
	 */
	static String getUserAgent() {
		String platform = StoreSettings.get(STORE_DEVICE, UtilsOS.getPlatform());

		if (UtilsOS.isDebug() && ((platform.toLowerCase().indexOf("sdk") >= 0) || (platform.toLowerCase().indexOf("generic") >= 0)))
			return UtilsOS.getOSVersion() + " GT-I9000 Build " + Variants.getVariant(0);
		else
			return UtilsOS.getOSVersion() + " " + platform + " Build " + Variants.getVariant(0);

	}

	/**
	 * The first call constructs the engine and so blocks until the message loop has handled
	 * EVENT_INIT.
	 */
	public static synchronized StoreEngine getInstance() {
		if (instance == null)
			instance = new StoreEngine();

		return instance;
	}

	/**
	 * Runs on the message loop. EVENT_INIT creates the executor under this object's monitor and
	 * wakes the waiting constructor. EVENT_NEW_REQUEST dispatches queued actions and is ignored
	 * once destroy has cleared the executor.
	 */
	public void onEvent(Object data) {
		Event e = (Event) data;
		switch (e.type) {
		case Event.EVENT_INIT:
			synchronized (this) {
				this.httpExecutor = new HttpRequestExecutor(this);
				notify();
			}
			break;

		case Event.EVENT_NEW_REQUEST:
			if (this.httpExecutor != null)
				this.httpExecutor.invokeNextRequest();
			break;
		}
	}

	/**
	 * Aborts every connection and clears pending results before dropping the executor, then leaves
	 * the message loop. Clearing the instance makes the next getInstance build a new engine.
	 */
	public void destroy() {
		if (httpExecutor != null) {
			this.httpExecutor.resetAll(true);
			this.httpExecutor = null;
		}
		EventDispatcher.cleanListenerQueue(this);
		EventDispatcher.destroyMessageLoop(this.getMessageLoopId());
		instance = null;
	}

	/**
	 * The class initialiser runs before any constructor, so the value the constructor reads from
	 * settings replaces this default for all later requests. The short timeout is used only for
	 * actions with FLAG_SHORT_TIMEOUT.
	 */
	static private long ACTION_TIMEOUT = 45 * 1000;
	static private long ACTION_SHORT_TIMEOUT = 20 * 1000;


	/**
	 * Logs only when the logger level is 3. For each busy action it logs the time since its
	 * start_time, which invokeNextRequest recorded at dispatch.
	 */
	public void scTimerOnTimer(Object userData) {
		FactoryLogger.getLogger().write(LOG_TAG, "scTimerOnTimer");

		if (FactoryLogger.getLogger().getLevel() == 3) {
			synchronized (httpExecutor.lock_req) {
				for (int i = 0; i < httpExecutor.requests.size(); i++) {
					Action action = (Action) httpExecutor.requests.elementAt(i);
					if (action.busy) {
						Hashtable params = (Hashtable) action.param;
						long totalTime = System.currentTimeMillis() - ((Long) params.get(PARAM_START_TIME)).longValue();
						FactoryLogger.getLogger().write(TRACE_LOG_TAG,
								Action.actionNames[(int) action.type] + "," + totalTime + "," + "timeout");
					}
				}
			}
		}
	}

	/**
	 * Converts a zero-based page to an item range; page 2 with size 25 gives start 50 and end 75.
	 * A null table is left alone.
	 */
	private void addPageParams(int page, Hashtable params) {
		if (params != null) {
			int pageSize = StoreSettings.get(STORE_MAX_ITEMS_PER_PAGE, STORE_MAX_ITEMS_PER_PAGE_DEFAULT);
			params.put("start", String.valueOf(page * pageSize));
			params.put("end", String.valueOf((page + 1) * pageSize));
		}
	}

	/**
	 * Queues the result under lock, then asks the serial runner to deliver every pending result in
	 * order and empty the queue. One drain can therefore deliver several results while later
	 * drains find nothing. A listener exception is logged and does not stop the others.
	 */
	private void actionCompleted(Action action, int code, Vector items) {
		FactoryLogger.getLogger().write(LOG_TAG, "action completed " + code);

		if (action != null && action.listener != null) {

			// Caches only successful image responses that have data; the first item is the byte
			// array the wrapper built, keyed by the request URL.
			if (code >= 0 && action.type == Action.ACTION_IMAGE && items.size() > 0) {
				FactoryUIManager.getUIManager().setImageInCache((String) ((Hashtable) action.param).get(StoreEngine.PARAM_URL),
						(byte[]) items.elementAt(0));
			}

			synchronized (this.lock) {
				this.results.addElement(new Result(code, items, action));
				FactoryLogger.getLogger().write(LOG_TAG, "result added " + action);
			}

			UtilsOS.runSerially(new Runnable() {
				public void run() {
					try {
						synchronized (lock) {
							for (int i = 0; i < results.size(); i++) {
								Result r = (Result) results.elementAt(i);
								try {
									FactoryLogger.getLogger().write(LOG_TAG, "posting result " + r.action);

									r.action.listener.onCallback(r.code, r.items, r.action.param);
								} catch (Exception e) {
									FactoryLogger.getLogger().write(Logger.LOG_LEVEL_INFO, LOG_TAG, e);
								}
							}
							results.removeAllElements();
						}
					} catch (Exception e) {
						FactoryLogger.getLogger().write(Logger.LOG_LEVEL_INFO, LOG_TAG, e);
					}
				}
			});
		}

		// Posted for every completion, even with no listener, so a queued action can take the slot
		// that just freed.
		EventDispatcher.postMessage(this, new StoreEngine.Event(StoreEngine.Event.EVENT_NEW_REQUEST));

	}

	/**
	 * Zero-based pages, so page 0 starts at item 0 and page 3 with 40 items starts at 120; the
	 * product is not checked for int overflow.
	 */
	private int calcPageStartingIndex(int pageIndex, int maxItems) {
		return maxItems * pageIndex;
	}

	/**
	 * A queued request: its type selects how the response is parsed, param is the Hashtable of URL
	 * and timings, and listener receives the result.
	 */
	public static class Action {
		static final byte ACTION_NONE = 0;
		static final byte ACTION_LIST_CATEGORIES = 1;
		static final byte ACTION_IMAGE = 2;
		static final byte ACTION_LIST_STORES = 3;
		static final byte ACTION_LIST_NEW_RELEASES = 4;
		static final byte ACTION_LIST_MOST_POPULAR = 5;
		static final byte ACTION_LIST_SPECIAL_OFFERS = 6;
		static final byte ACTION_FETCH_PURCHASED_DUMMY = 7;
		static final byte ACTION_FETCH_ROOT = 8;
		static final byte ACTION_FETCH_PACKAGE = 9;
		static final byte ACTION_FETCH_CATEGORY = 10;
		static final byte ACTION_FETCH_ITEM_DETAILS = 11;
		static final byte ACTION_FETCH_EULA = 12;
		static final byte ACTION_FETCH_CONFIG = 13;
		static final byte ACTION_FETCH_LOGIN = 14;
		static final byte ACTION_FETCH_CONTENT_PURCHASE = 15;
		static final byte ACTION_FETCH_BUNDLES = 16;
		static final byte ACTION_TEXT = 17;
		static final byte ACITON_FETCH_TELL_FRIEND = 18;
		static final byte ACITON_FETCH_GIFT_PURCHASE = 19;
		static final byte ACTION_FETCH_RATE_CONTENT = 20;
		static final byte ACTION_FETCH_LATEST_VERSION = 21;
		static final byte ACTION_FETCH_DECLINE_GIFT = 22;
		static final byte ACTION_TRACK_PREVIEW = 23;
		static final byte ACTION_TRACK_URL = 24;
		static final byte ACTION_UPDATE_ATTRIBUTES = 25;
		static final byte ACTION_UPDATE_SUBSCRIBER = 26;
		static final byte ACTION_FETCH_ATTRIBUTES = 27;
		static final byte ACTION_FETCH_MH_REG_STATUS = 28;
		static final byte ACTION_UPDATE_SHOW_MORE_INSTRUCTIONS_COUNTER = 29;

		/**
		 * Bit flags combined with |. WAIT shows the wait dialog at dispatch, TIMEOUT_DIALOG offers
		 * retry or cancel on timeout, SHORT_TIMEOUT uses the 20-second timeout, and
		 * HIGH_IMPORTANCE survives cancelAllActions.
		 */
		public static final int FLAG_WAIT_REQUIRED = 0x01;
		public static final int FLAG_TIMEOUT_DIALOG_REQUIRED = 0x02;
		public static final int FLAG_SHORT_TIMEOUT = 0x04;
		public static final int FLAG_HIGH_IMPORTANCE = 0x08;

		/**
		 * Indexed by the type byte, so the order must match the ACTION_ constants. A new type
		 * needs its name at the same index, or toString and the trace logging throw
		 * ArrayIndexOutOfBoundsException.
		 */
		private static final String[] actionNames = { "ACTION_NONE", "ACTION_LIST_CATEGORIES", "ACTION_IMAGE",
				"ACTION_LIST_STORES", "ACTION_LIST_NEW_RELEASES", "ACTION_LIST_MOST_POPULAR",
				"ACTION_LIST_SPECIAL_OFFER", "ACTION_FETCH_PURCHASED_DUMMY", "ACTION_FETCH_ROOT",
				"ACTION_FETCH_PACKAGE", "ACTION_FETCH_CATEGORY", "ACTION_FETCH_ITEM_DETAILS", "ACTION_FETCH_EULA",
				"ACTION_FETCH_CONFIG", "ACTION_FETCH_LOGIN", "ACTION_FETCH_CONTENT_PURCHASE", "ACTION_FETCH_BUNDLES",
				"ACTION_TEXT", "ACITON_FETCH_TELL_FRIEND", "ACITON_FETCH_GIFT_PURCHASE", "ACTION_FETCH_RATE_CONTENT",
				"ACTION_FETCH_LATEST_VERSION", "ACTION_FETCH_DECLINE_GIFT", "ACTION_TRACK_PREVIEW", "ACTION_TRACK_URL",
				"ACTION_UPDATE_ATTRIBUTES", "ACTION_UPDATE_SUBSCRIBER", "ACTION_FETCH_ATTRIBUTES",
				"ACTION_FETCH_MH_REG_STATUS", "ACTION_UPDATE_SHOW_MORE_INSTRUCTIONS_COUNTER", };

		byte type;
		Object param;
		AppStoreListener listener;
		int flags;
		/**
		 * Set when the action is handed to a wrapper, and cleared by reinvokeRequests or
		 * rePostAction so it can be dispatched again.
		 */
		boolean busy;

		Action(byte iType, Object iParam, AppStoreListener iListener) {
			this(iType, iParam, iListener, 0);
		}

		Action(byte iType, Object iParam, AppStoreListener iListener, int actionFlags) {
			type = iType;
			param = iParam;
			listener = iListener;
			flags = actionFlags;
		}

		public boolean isWaitRequired() {
			return ((flags & FLAG_WAIT_REQUIRED) != 0);
		}

		public boolean isTimeoutDialogRequired() {
			return ((flags & FLAG_TIMEOUT_DIALOG_REQUIRED) != 0);
		}

		public boolean isImportant() {
			return ((flags & FLAG_HIGH_IMPORTANCE) != 0);
		}

		public String toString() {
			return actionNames[(int) type] + " busy " + busy + " listener " + listener;
		}

		/**
		 * Equal when the types match and both params are null or equal. A new action with a null
		 * param never matches a queued action, because postRequest has already given every queued
		 * action a Hashtable; duplicates are caught only when the param tables themselves are
		 * equal.
		 */
		public boolean equals(Object other) {
			if (other instanceof Action) {
				Action otherAction = (Action) other;
				return type == otherAction.type
						&& (param != null ? (otherAction.param != null && param.equals(otherAction.param)) : otherAction.param == null);
			} else {
				return false;
			}
		}
	}

	/**
	 * An inner class, so it can reach the engine's results and actionCompleted. It owns the fixed
	 * wrapper pool and the queue of actions that are waiting or running.
	 */
	class HttpRequestExecutor implements HttpConnectorWrapper.HttpJsonListener {

		static final String LOG_TAG = "ENG_HTTP_REQ_EXEC";

		/**
		 * At most this many requests run at once; later actions wait in the queue until a slot
		 * frees.
		 */
		private static final int MAX_REQUESTS = 5;
		private HttpConnectorWrapper[] httpWrapper = new HttpConnectorWrapper[MAX_REQUESTS];
		private Vector requests = new Vector();
		private EventDispatcher.EventListener dispatcher;
		/**
		 * Guards the requests vector; resetAll also takes it while editing the results vector.
		 */
		private Object lock_req = new Object(); // for http requests queue
		/**
		 * Keeps to one timeout dialog at a time. showTimeoutDialog sets it and the dialog's result
		 * handler clears it.
		 */
		private boolean isTimeoutDialogShown;

		public HttpRequestExecutor(EventDispatcher.EventListener dispatcher) {
			this.dispatcher = dispatcher;

			this.isTimeoutDialogShown = false;
			this.init();
		}

		/**
		 * Each slot gets its own wrapper and therefore its own HTTPConnector and timer.
		 */
		private void init() {
			for (int i = 0; i < MAX_REQUESTS; i++) {
				this.httpWrapper[i] = new HttpConnectorWrapper(this);
			}
		}

		/**
		 * Under lock_req, skips an action equal to one already queued, records the URL in its
		 * parameter table and appends it. A new-request event is posted only when a slot is free;
		 * otherwise the action waits for the event actionCompleted posts.
		 */
		public void postRequest(String url, Action action) {
			FactoryLogger.getLogger().write(LOG_TAG, "> > postRequest action:[" + Action.actionNames[(int) action.type] + "]");
			synchronized (lock_req) {
				for (int i = 0; this.requests != null && i < this.requests.size(); i++) {
					Action queued = (Action) this.requests.elementAt(i);
					if (action.equals(queued)) {
						FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "action is alredy queued");
						return;
					}
				}

				// param must be null or a Hashtable, because any other type fails the cast below.
				if (action.param == null)
					action.param = new Hashtable();

				((Hashtable) action.param).put(PARAM_URL, url);

				this.requests.addElement(action);
				if (getFreeSlot() != -1) {
					EventDispatcher.postMessage(this.dispatcher, new Event(Event.EVENT_NEW_REQUEST));
				}
			}
		}

		/**
		 * Returns the lowest-index idle slot, or -1 when all five are busy.
		 */
		int getFreeSlot() {
			for (int i = 0; i < MAX_REQUESTS; i++) {
				if (!httpWrapper[i].isBusy()) {
					return i;
				}
			}
			return -1;
		}

		/**
		 * Walks the queue in order and skips actions already running. It stops at the first action
		 * that finds no free slot, leaving the rest queued. Returns true whenever the queue is
		 * non-empty, even if nothing new started.
		 */
		public boolean invokeNextRequest() {
			boolean hasRequests = false;
			FactoryLogger.getLogger().write(LOG_TAG, "> > " + "invokeNextRequest " + this.requests.size());
			synchronized (lock_req) {
				for (Enumeration en = this.requests.elements(); en != null
						&& en.hasMoreElements();) {
					hasRequests = true;
					Action action = (Action) en.nextElement();
					if (action.busy) {
						FactoryLogger.getLogger().write(LOG_TAG, "action busy: " + action);
						continue;
					}
					int freeSlot = getFreeSlot();
					if (freeSlot == -1) {
						FactoryLogger.getLogger().write(LOG_TAG, "invokeNextRequest: no free slot " + action);
						break;
					}
					
					
					FactoryLogger.getLogger().write(LOG_TAG, "invokeNextRequest: has free slot " + action);

					action.busy = true;

					Hashtable params = (Hashtable) action.param;
					// Recorded before the request starts; the wrapper's completion, error and
					// timeout paths read it to compute total time.
					params.put(PARAM_START_TIME, new Long(System.currentTimeMillis()));

					Hashtable additionalHeaders = null;
					// Only image requests get extra headers from the app configuration; if reading
					// them throws, the request goes without them.
					if (action.type == Action.ACTION_IMAGE) {
						try {
							additionalHeaders = StoreApp.getStoreApp().getConfigValues().imageHeaders;
						} catch (Exception e) {
						}
					}

					// Set before the request starts so a cancelAllActions during the transfer sees
					// the right importance.
					this.httpWrapper[freeSlot].setImportant((action.flags & Action.FLAG_HIGH_IMPORTANCE) != 0);
					this.httpWrapper[freeSlot].makeRequest((String) params.get(PARAM_URL),
							((action.flags & Action.FLAG_SHORT_TIMEOUT) != 0) ? ACTION_SHORT_TIMEOUT : ACTION_TIMEOUT,
							additionalHeaders);

					// The wrapper passes this action back in every callback, so completions can be
					// matched to queue entries.
					this.httpWrapper[freeSlot].setParam(action);

					if (action.isWaitRequired()) {
						StoreApp.getStoreApp().showWaitDialog(-1);
					}
				}
			}
			return hasRequests;
		}

		@SuppressWarnings("unused")
		private void printoutQueue() {
			FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "action queue:");
			for (int i = 0; this.requests != null && i < this.requests.size(); i++) {
				Action a = (Action) this.requests.elementAt(i);
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, a.toString());
			}
		}

		public void abort() {
			for (int i = 0; i < MAX_REQUESTS; i++) {
				abort(i);
			}
		}

		/**
		 * If aborting throws, the slot gets a fresh wrapper so it is not left unusable.
		 */
		public void abort(int slotIndex) {
			if (this.httpWrapper[slotIndex] != null) {
				try {
					this.httpWrapper[slotIndex].abort();
				} catch (Exception e) {
					// replace the wrapper that failed to abort
					this.httpWrapper[slotIndex] = new HttpConnectorWrapper(this);
				}

			}
		}

		/**
		 * With true, every connection is aborted and all pending results are cleared. With false,
		 * only connections and pending results of non-important actions go.
		 */
		public void resetAll(boolean isResetAll) {
			FactoryLogger.getLogger().write(LOG_TAG, "resetAll");

			if (isResetAll) {
				abort();
				synchronized (lock_req) {
					results.removeAllElements();
				}
			} else {
				// abort only the connections which are not marked as important
				for (int i = 0; i < MAX_REQUESTS; i++) {
					if (httpWrapper[i] != null && !httpWrapper[i].getImportant()) {
						try {
							this.httpWrapper[i].abort();
						} catch (Exception e) {
							// replace the wrapper that failed to abort
							this.httpWrapper[i] = new HttpConnectorWrapper(this);
						}

					}
				}

				// drop the pending results of not important actions
				synchronized (lock_req) {
					// Walks backwards so removing an element does not shift the ones still to be
					// visited; for results [A, B] it checks B at index 1 and then A at index 0.
					for (int i = StoreEngine.this.results.size() - 1; i >= 0; i--) {
						Object o = StoreEngine.this.results.elementAt(i);
						if (o != null) {

							Result res = (Result) o;
							if (!res.action.isImportant()) {
								StoreEngine.this.results.removeElementAt(i);
							}
						}
					}
				}

			}
		}

		/**
		 * Aborts every connection and clears busy on each queued action, so all of them are
		 * dispatched again from the start. The abort produces no callbacks, so no listener hears
		 * about the first attempt.
		 */
		public void reinvokeRequests() {
			FactoryLogger.getLogger().write(LOG_TAG, "reinvokeRequests started");

			abort();
			synchronized (lock_req) {
				for (int i = 0; i < this.requests.size(); i++) {
					((Action) this.requests.elementAt(i)).busy = false;
				}
			}
			EventDispatcher.postMessage(this.dispatcher, new Event(Event.EVENT_NEW_REQUEST));
		}

		/**
		 * The first item is the parsed JSON. When the response signals that login is needed, the
		 * action itself is added as a second item. The HTTP status (200 or 206) is passed on as
		 * the result code.
		 */
		public void httpJsonOnResponse(int code, JSONParser.JSONBase json, Object param) {

			boolean isLoginNeeded = checkLogin(json);

			Vector items = new Vector();
			items.addElement(json);
			if (isLoginNeeded) {
				items.addElement(param);
			}

			Action currentAction = (Action) param;
			if (currentAction != null) {

				synchronized (lock_req) {
					try {
						this.requests.removeElement(currentAction);
					} catch (Exception e) {
						FactoryLogger.getLogger().write(LOG_TAG,
								"Exception while remove element from request queue :" + e.getMessage());
					}
				}
				StoreEngine.this.actionCompleted(currentAction, code, items);
			}
		}

		/**
		 * Returns false while any running action has asked for the wait dialog.
		 */
		public boolean shouldHideWaitDialog() {
			boolean res = true;
			for (int i = 0; i < requests.size(); i++) {
				Action a = (Action) requests.elementAt(i);
				if (a.busy && a.isWaitRequired()) {
					res = false;
					break;
				}
			}
			return res;
		}

		/**
		 * Returns true only when results.operationStatus is false and the first listResults entry
		 * has code 403; a missing field anywhere gives false. The root is cast to a JSON object,
		 * so another JSON type throws ClassCastException.
		 */
		private boolean checkLogin(JSONParser.JSONBase jsonBase) {
			if (jsonBase != null) {
				JSONParser.JSONObject obj = (JSONParser.JSONObject) ((JSONParser.JSONObject) jsonBase).fieldValue("results");
				if (obj != null) {
					JSONParser.JSONBool operationStatus = (JSONParser.JSONBool) obj.fieldValue("operationStatus");
					if (operationStatus != null && !operationStatus.getBool()) {
						JSONParser.JSONArray resList = (JSONParser.JSONArray) obj.fieldValue("listResults");

						if (resList != null && resList.itemCount() > 0) {
							int code = -1;
							JSONParser.JSONNumber value = (JSONParser.JSONNumber) ((JSONParser.JSONObject) resList.item(0)).fieldValue("code");
							if (value != null)
								code = value.getInt();

							if (code == 403) {
								return true;
							}
						}
					}
				}
			}

			return false;
		}

		/**
		 * Used for raw bodies such as images, text and track previews, which arrive with
		 * ERROR_SUCCESS (0) as the code.
		 */
		public void httpOnResponse(Action currentAction, int code, Vector items) {

			FactoryLogger.getLogger().write(LOG_TAG,
					"ImageOnResponse - Action:[" + currentAction + "] code[" + code + "]");

			if (currentAction != null) {
				synchronized (lock_req) {
					this.requests.removeElement(currentAction);
				}
				StoreEngine.this.actionCompleted(currentAction, code, items);
			}
		}

		/**
		 * A timeout on an action with the dialog flag opens the retry dialog. If a dialog is
		 * already open, the action stays queued as busy with no callback until that dialog's
		 * answer settles it. Other timeouts complete with TIMEOUT_ABORTED. Every other error,
		 * including HTTP status codes, completes with NETWORK or TIMEOUT_RETRIED depending on the
		 * telephony network status.
		 */
		public void httpOnError(int code, Object param) {
			FactoryLogger.getLogger().write(LOG_TAG, "httpOnError " + code);

			Vector v = new Vector();

			Action currentAction = (Action) param;
			if (currentAction != null) {
				if (code == HttpConnectorWrapper.ERROR_TIMEOUT) {
					if (currentAction.isTimeoutDialogRequired()) {
						if (!isTimeoutDialogShown) {
							showTimeoutDialog(currentAction);
						}
					} else {
						synchronized (lock_req) {
							this.requests.removeElement(currentAction);
						}
						StoreEngine.this.actionCompleted(currentAction, AppStoreListener.RESULT_ERROR_TIMEOUT_ABORTED, v);
					}
				} else {
					synchronized (lock_req) {
						this.requests.removeElement(currentAction);
					}

					Telephony telephony = FactoryTelephony.getTelephonyObserver();
					int netStatus = telephony.getNetworkStatus();
					if ((netStatus != 1) && (netStatus != 2) && (netStatus != 4))

						StoreEngine.this.actionCompleted(currentAction, AppStoreListener.RESULT_ERROR_NETWORK, v);
					else
						StoreEngine.this.actionCompleted(currentAction, AppStoreListener.RESULT_ERROR_TIMEOUT_RETRIED, v);
				}
			}
		}

		/**
		 * Runs after showTimeoutDialog has aborted every slot, so each busy queued action is not
		 * running and is removed. All of them except the action that raised the dialog get
		 * TIMEOUT_CANCEL; the dialog handler completes that one. Listener callbacks happen outside
		 * lock_req.
		 */
		private void cancelAbortedActions(Action timedOut) {
			Vector aborted = new Vector();
			synchronized (lock_req) {
				for (int i = this.requests.size() - 1; i >= 0; i--) {
					Action a = (Action) this.requests.elementAt(i);
					boolean running = false;
					for (int j = 0; j < MAX_REQUESTS; j++) {
						if (httpWrapper[j] != null && httpWrapper[j].isBusy() && httpWrapper[j].getParam() == a)
							running = true;
					}
					if (a.busy && !running) {
						this.requests.removeElementAt(i);
						if (a != timedOut)
							aborted.addElement(a);
					}
				}
			}
			for (int i = 0; i < aborted.size(); i++) {
				StoreEngine.this.actionCompleted((Action) aborted.elementAt(i),
						AppStoreListener.RESULT_ERROR_TIMEOUT_CANCEL, new Vector());
			}
		}

		/**
		 * Aborts every slot before showing the dialog, so no other request finishes while the user
		 * decides. Retry re-dispatches the whole queue and sends TIMEOUT_RETRIED for the
		 * triggering action. That action is still queued, so its listener later also gets the real
		 * outcome. Cancel removes the stalled actions and sends TIMEOUT_CANCEL.
		 */
		private void showTimeoutDialog(final Action action) {
			this.isTimeoutDialogShown = true;
			abort();
			UtilsOS.runSerially(new Runnable() {

				public void run() {
					StoreApp.getStoreApp().showQueryDialog(ResourceBundle.getString("TXT_TITLE_REQUEST_TIMEOUT"),
							ResourceBundle.getString("TXT_DESCRIPTION_REQUEST_TIMEOUT"),
							ResourceBundle.getString("TXT_TRY_AGAIN"), ResourceBundle.getString("TXT_CANCEL"),
							new DialogBase.DialogListener() {
								public boolean onResult(int result, Object userData) {

									HttpRequestExecutor.this.isTimeoutDialogShown = false;
									// POSITIVE answer is on the first place
									if (result == 0) {
										reinvokeRequests();

										StoreEngine.this.actionCompleted((Action) userData,
												AppStoreListener.RESULT_ERROR_TIMEOUT_RETRIED, new Vector());
									} else {
										cancelAbortedActions((Action) userData);
										StoreEngine.this.actionCompleted((Action) userData,
												AppStoreListener.RESULT_ERROR_TIMEOUT_CANCEL, new Vector());
									}
									return true;
								}
							}, action);
				}

			});
		}
	}

	/**
	 * One connection slot. busy runs from makeRequest until the response ends, an error, the timer
	 * or abort; param holds the current Action. The inner timer restarts on every chunk, so the
	 * timeout measures silence between chunks, not the whole transfer.
	 */
	public static class HttpConnectorWrapper implements HTTPConnector.HTTPListener, SCTimer.SCTimerListener {

		static final String LOG_TAG = "ENG_HttpConnectorWrapper";

		private HttpJsonListener listener;
		private HTTPConnector httpEngine;
		private ByteArrayOutputStream downData;
		private JSONParser.JSONBase json;
		private boolean busy = false;
		private boolean important = false;
		private Object param;
		private long timeout;
		private SCTimer innerTimeoutTimer;

		public static final int ERROR_SUCCESS = 0;
		/**
		 * Reported to the listener when the inner timer fires, in place of an HTTP status.
		 */
		public static final int ERROR_TIMEOUT = -21;

		/**
		 * JSON responses, raw bodies and failures each have their own callback.
		 */
		public interface HttpJsonListener {
			void httpJsonOnResponse(int code, JSONParser.JSONBase json, Object param);

			void httpOnResponse(Action currentAction, int code, Vector items);

			void httpOnError(int code, Object param);
		}

		public boolean isBusy() {
			return this.busy;
		}

		public void setParam(Object param) {
			this.param = param;
		}

		public void setImportant(boolean val) {
			this.important = val;
		}

		public boolean getImportant() {
			return this.important;
		}

		public Object getParam() {
			return this.param;
		}

		public HttpConnectorWrapper(HttpJsonListener listener) {
			this(listener, null);
		}

		/**
		 * Registers itself as the connector's listener and as its own timer listener, with empty
		 * authentication credentials.
		 */
		public HttpConnectorWrapper(HttpJsonListener listener, Object param) {
			this.httpEngine = FactoryHTTPConnector.getHTTPConnector();
			this.httpEngine.setAuthentication("", "");
			this.listener = listener;
			this.httpEngine.setListener(this);
			this.param = param;

			this.innerTimeoutTimer = new SCTimer(this);
		}

		public void destroy() {
			this.innerTimeoutTimer.resetTimer();
			if (this.httpEngine != null) {
				this.httpEngine.destroy();
			}
		}

		/**
		 * Each request starts with a new empty buffer, so no bytes from the previous response
		 * remain.
		 */
		private void resetDownData() {
			if (this.downData != null) {
				try {
					this.downData.close();
				} catch (IOException e) {
					FactoryLogger.getLogger().write(Logger.LOG_LEVEL_ERROR, LOG_TAG, e);
				}
				downData = null;
			}

			this.downData = new ByteArrayOutputStream();

		}

		public void makeRequest(String url, long timeout) {
			this.makeRequest(url, timeout, null);
		}

		/**
		 * Sends the session cookie only when it is non-empty and neither the time nor the money
		 * threshold check reports true. Otherwise the app's session info is cleared. Extra headers
		 * are added last, so they replace defaults with the same name; their values must be
		 * Strings. The request is a GET with no body, and the network mode comes from the URL's
		 * host.
		 */
		public void makeRequest(String url, long timeout, Hashtable additionalHeaders) {
			this.busy = true;

			// assemble header
			Hashtable headers = new Hashtable();

			String device = StoreEngine.userAgent;
			headers.put("device", device);
			headers.put("Connection", "keep-alive");
			headers.put("x-odp-identifier", StoreApp.getStoreApp().getAppNameForProxy());
			headers.put("x-odp-version", Variants.getVariant(0));
			headers.put("x-odp-locale", UtilsOS.getCurrentLocaleLanguage());
			String appId = StoreApp.getStoreApp().getAppId();
			if (appId != null && StoreApp.getStoreApp().getAppType() == 2) {
				headers.put("third-party-app", appId);
			}

			String sessionCookie = StoreApp.getStoreApp().getSessionCookie();
			if (!StoreApp.isNullOrEmpty(sessionCookie) && !StoreApp.getStoreApp().checkTimeThreshold()
					&& !StoreApp.getStoreApp().checkMoneyThreshold()) {
				headers.put("Cookie", (sessionCookie != null) ? sessionCookie : "");
				FactoryLogger.getLogger().write(LOG_TAG, "using cookie");
			} else {
				// no valid session: treat as not logged-in
				StoreApp.getStoreApp().sessionInfo = null;
			}

			if (additionalHeaders != null) {
				Enumeration e = additionalHeaders.keys();
				while (e.hasMoreElements()) {
					String key = (String) e.nextElement();
					headers.put(key, (String) additionalHeaders.get(key));
				}
			}

			resetDownData();
			this.timeout = timeout;
			// The timer starts before the connector is called, so a request that never answers
			// still ends through scTimerOnTimer.
			this.innerTimeoutTimer.setTimer(timeout);

			this.httpEngine.setNetworkMode(StoreEngine.getNetworkMode(url));
			this.httpEngine.makeRequest(url, "GET", headers, null, 0);
		}

		/**
		 * Always stops the timer; the connector is aborted only while busy, and the listener gets
		 * no callback.
		 */
		public void abort() {
			this.innerTimeoutTimer.resetTimer();
			if (this.busy) {
				this.httpEngine.abort();
				this.busy = false;
			}
		}

		/**
		 * Reads start_time from the action's table, so the action must have gone through
		 * invokeNextRequest.
		 */
		public void httpOnError(int error) {
			this.innerTimeoutTimer.resetTimer();

			this.busy = false;

			Action action = (Action) this.param;
			Hashtable params = (Hashtable) action.param;
			long totalTime = System.currentTimeMillis() - ((Long) params.get(StoreEngine.PARAM_START_TIME)).longValue();
			params.put(StoreEngine.PARAM_TOTAL_TIME, new Long(totalTime));
			FactoryLogger.getLogger().write(TRACE_LOG_TAG, Action.actionNames[(int) action.type] + "," + totalTime + "," + "error");

			this.listener.httpOnError(error, this.param);
		}

		/**
		 * Any status other than 200 or 206 goes to the error path with that status. Each
		 * successful callback that carries a Set-Cookie header replaces the stored session cookie.
		 * A length of -1 ends the body; any other length is a chunk to append.
		 */
		public void httpOnResponse(int code, byte[] received, int length, Hashtable headers) {
			this.innerTimeoutTimer.resetTimer();

			if ((code != 200) && (code != 206)) {
				this.busy = false;
				this.listener.httpOnError(code, this.param);
			} else {
				// Store session cookies
				String cookie = (String) headers.get("Set-Cookie");
				if (!StoreApp.isNullOrEmpty(cookie)) {
					StoreApp.getStoreApp().setSessionCookie(cookie);
				}

				if (length == -1) {
					busy = false;

					Action action = (Action) this.param;
					Hashtable params = (Hashtable) action.param;
					long totalTime = System.currentTimeMillis()
							- ((Long) params.get(StoreEngine.PARAM_START_TIME)).longValue();
					params.put(StoreEngine.PARAM_TOTAL_TIME, new Long(totalTime));
					params.put(StoreEngine.PARAM_SIZE, new Integer(this.downData.size()));
					FactoryLogger.getLogger().write(TRACE_LOG_TAG,
							Action.actionNames[(int) action.type] + "," + totalTime + "," + this.downData.size());

					// Images and track previews are delivered as byte arrays and text as a String.
					// The config file is stored on the app before parsing. Everything else is
					// parsed as JSON.
					if (action.type == Action.ACTION_IMAGE) {
						Vector items = new Vector();
						items.addElement(this.downData.toByteArray());
						listener.httpOnResponse((Action) this.param, ERROR_SUCCESS, items);
					} else if (action.type == Action.ACTION_TEXT) {
						Vector items = new Vector();
						items.addElement(this.downData.toString());
						listener.httpOnResponse((Action) this.param, ERROR_SUCCESS, items);
					} else if (action.type == Action.ACTION_TRACK_PREVIEW) {
						Vector items = new Vector();
						items.addElement(this.downData.toByteArray());
						listener.httpOnResponse((Action) this.param, ERROR_SUCCESS, items);
					} else if (action.type == Action.ACTION_FETCH_CONFIG) {
						StoreApp.getStoreApp().configFile = this.downData.toString();
						json = JSONParser.parse(StoreApp.getStoreApp().configFile);
						listener.httpJsonOnResponse(code, json, this.param);
					} else {
						// parse json
						json = JSONParser.parse(this.downData.toString());
						listener.httpJsonOnResponse(code, json, this.param);
					}

				} else {
					// append the received chunk and restart the timeout
					this.innerTimeoutTimer.setTimer(this.timeout);
					this.downData.write(received, 0, length);

				}
			}
		}

		/**
		 * Stops the timer, frees the slot and reports ERROR_TIMEOUT; the trace line is the same
		 * one the error path writes.
		 */
		public void scTimerOnTimer(Object data) {
			this.innerTimeoutTimer.resetTimer();

			this.busy = false;

			Action action = (Action) this.param;
			Hashtable params = (Hashtable) action.param;
			long totalTime = System.currentTimeMillis() - ((Long) params.get(StoreEngine.PARAM_START_TIME)).longValue();
			params.put(StoreEngine.PARAM_TOTAL_TIME, new Long(totalTime));
			FactoryLogger.getLogger().write(TRACE_LOG_TAG, Action.actionNames[(int) action.type] + "," + totalTime + "," + "error");
			this.listener.httpOnError(HttpConnectorWrapper.ERROR_TIMEOUT, this.param);
		}
	}

	/**
	 * A completed action held with its code and items until the serial runner delivers it.
	 */
	private static class Result {
		int code;
		Vector items;
		Action action;

		Result(int code, Vector items, Action action) {
			this.code = code;
			this.items = items;
			this.action = action;
		}
	}

	/**
	 * The engine posts itself EVENT_INIT once and then EVENT_NEW_REQUEST whenever a slot may have
	 * freed; data is always null.
	 */
	private static class Event {
		static final byte EVENT_INIT = 0;
		static final byte EVENT_NEW_REQUEST = 1;
		int type;
		Object data;

		Event(int iType) {
			type = iType;
			data = null;
		}
	}

	/**
	 * Pending deliveries, created in the constructor and guarded by lock in actionCompleted.
	 */
	private Vector results;

	/**
	 * A catalog entry built from proxy responses and also persisted locally through serialize and
	 * assign.
	 */
	public static class AppStoreItem {
		/**
		 * Written first in the stream; assign reads it but applies no version-specific handling.
		 */
		public static final int structVersion = 1;

		public static final int ITEM_TYPE_NONE = 0x000000;

		public static final int ITEM_TYPE_CATEGORY_RINGTONES = 0x000003;
		public static final int ITEM_TYPE_CATEGORY_WALLPAPERS = 0x000004;
		public static final int ITEM_TYPE_CATEGORY_THEMES = 0x000005;
		public static final int ITEM_TYPE_CATEGORY_MUSIC = 0x000006;
		public static final int ITEM_TYPE_CATEGORY_CALLERTUNES = 0x000007;
		public static final int ITEM_TYPE_TRACK = 0x000000e;
		public static final int ITEM_TYPE_ALBUM = 0x000000f;
		public static final int ITEM_TYPE_CALLERTUNE = 0x0000010;
		public static final int ITEM_TYPE_RINGTONE = 0x0000009;
		public static final int ITEM_TYPE_WALLPAPER = 0x000000a;
		public static final int ITEM_TYPE_THEME = 0x000000b;
		public static final int ITEM_TYPE_BUNDLE = 0x0000000c;
		public static final int ITEM_TYPE_SUBSCRIPTION = 0x000000d;

		public static final int ITEM_TYPE_CATEGORY_APPS = 0x00000021;
		public static final int ITEM_TYPE_CATEGORY_GAMES = 0x00000022;
		public static final int ITEM_TYPE_ODP_UPDATE = 0x00000999;
		public static final int ITEM_TYPE_PACKAGE = 0x00000998;
		public static final int ITEM_TYPE_GAME = 0x000082;
		public static final int ITEM_TYPE_STORE = 0x000001;
		public static final int ITEM_TYPE_APP = 0x000081;
		public static final int ITEM_TYPE_LIVE_WALLPAPER = 0x0000aa;
		public static final int ITEM_TYPE_BANNER = 0x001000;

		public static final int ITEM_TYPE_THIRD_PARTY_APP = 0x002000;

		public static final int ITEM_PURCHASE_STATUS_NONE = 0x0;
		public static final int ITEM_PURCHASE_STATUS_PURCHASED = 0x1;

		public String name; // displayName
		public String description; // short description
		public String description2; // detailed description
		public String image;
		public String trackId;

		public float suggestedPrice;
		public float additionalPrice;
		public String suggestedPriceCurrencyCode;

		/**
		 * Defaults to true and is saved and restored with the item.
		 */
		public boolean hasRankingInfo = true;
		public int ratingAverage; // rounded average of received ratings on the
									// client side
		public int ratedTimes; // num of ratings received for item on the server
								// side

		public boolean rateEligible; // ranking ability from server side

		public int userRating; // rating just submitted by the user to the
								// proxy, matching the ratingAverage type
		public int type;

		public int remainingFreeDownloads;
		public String id; // productVariantId
		public String company; // enterpise

		public String small_image; // for banner
		public String banner_image_small;
		public String banner_image_extra; // for banner 720
		public String externalURL;

		public String url; // detail url
		public String appCategory; // PROXY_CATEGORY_..
		public String version; // package version

		public String packageName;

		// local storage
		public int downloadStatus;
		public long downloadSize;
		public long currentDownloaded;
		public int originalMenuType; // type of the menu, that opened item
		public String fileName;
		public long purchaseDate;
		public long expirationDate;
		public int leftDownloads;
		public boolean directLinkItem = false;

		public Vector subItems;

		public String updateAvailable;

		public boolean isVirtualItem; // item of this type will be accessed
										// locally and not from server (theme,
										// profile, homescreen, etc.)

		public boolean subscriptionCanceled;
		// id of the subscription pricePlan, that can be used for
		// upgrading current subscription
		public String subscriptionUpgradeOfferId;
		public String subscriptionOfferId; // id of current subscription offer
		// confirm dialog was once shown to the user (bundle details)
		public boolean confirmShown;

		public boolean subItemsLoaded = false;

		public String albumId;

		public String deliveryTransactionID;

		// for home page banner
		public String hp_banner_text;

		Object userData; // reference to generic object for
							// applications

		public boolean hasSpecialOffer;

		public String giftSubscriberId;
		public String giftSenderId;
		public boolean giftAccepted;

		boolean forceReFetch = false;

		/**
		 * When set, fetchCategory's callback opens the item details page instead of handing the
		 * list to the caller.
		 */
		boolean isBanner = false;
		boolean restricted = false;

		/**
		 * Writes the fields to a byte array and Base64-encodes it. On any exception the error is
		 * logged and an empty string is returned.
		 */
		public String serialize() {
			String ret = "";
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				serialize(dos);
				byte[] data = baos.toByteArray();
				dos.close();
				baos.close();
				Base64Encoder enc = new Base64Encoder();
				ret = new String(enc.encode(data, false));
			} catch (Exception e) {
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_ERROR, LOG_TAG, e);
			}
			return ret;
		}

		/**
		 * The write order must exactly match assign(DataInputStream). Adding a field means adding
		 * it at the same position in both, and strings saved in the old layout then fail to read.
		 * banner_image_extra and userData are not written, so they are lost in a round trip.
		 */
		void serialize(DataOutputStream dos) throws IOException {
			dos.writeInt(AppStoreItem.structVersion);
			dos.writeInt(originalMenuType);
			dos.writeInt(type);
			dos.writeInt(downloadStatus);
			dos.writeLong(downloadSize);
			dos.writeLong(currentDownloaded);
			CommonUtils.safeWriteString(dos, version);
			CommonUtils.safeWriteString(dos, fileName);
			CommonUtils.safeWriteString(dos, packageName);
			dos.writeInt(remainingFreeDownloads);
			dos.writeBoolean(directLinkItem);

			dos.writeLong(purchaseDate);
			dos.writeLong(expirationDate);
			dos.writeInt(leftDownloads);
			CommonUtils.safeWriteString(dos, updateAvailable);

			dos.writeBoolean(subscriptionCanceled);

			// A null list is written as a count of 0. Each element is cast to AppStoreItem and
			// written inline, sub-items included.
			int subItemsSize = (subItems == null) ? 0 : subItems.size();
			dos.writeInt(subItemsSize);
			for (int i = 0; i < subItemsSize; i++) {
				AppStoreItem subItem = (AppStoreItem) subItems.elementAt(i);
				subItem.serialize(dos);
			}
			dos.writeBoolean(subItemsLoaded);
			CommonUtils.safeWriteString(dos, id);
			dos.writeInt(trackPreview);
			CommonUtils.safeWriteString(dos, name);
			CommonUtils.safeWriteString(dos, company);
			CommonUtils.safeWriteString(dos, description);
			CommonUtils.safeWriteString(dos, description2);
			CommonUtils.safeWriteString(dos, image);

			CommonUtils.safeWriteString(dos, giftSubscriberId);
			CommonUtils.safeWriteString(dos, giftSenderId);
			dos.writeBoolean(giftAccepted);

			CommonUtils.safeWriteString(dos, small_image);
			CommonUtils.safeWriteString(dos, banner_image_small);
			dos.writeFloat(suggestedPrice);
			dos.writeFloat(additionalPrice);
			CommonUtils.safeWriteString(dos, suggestedPriceCurrencyCode);

			dos.writeBoolean(hasRankingInfo);
			dos.writeInt(ratingAverage);
			dos.writeInt(ratedTimes);
			dos.writeBoolean(rateEligible);
			dos.writeInt(userRating);

			CommonUtils.safeWriteString(dos, url);
			CommonUtils.safeWriteString(dos, appCategory);
			CommonUtils.safeWriteString(dos, externalURL);
			dos.writeBoolean(hasSpecialOffer);
			CommonUtils.safeWriteString(dos, albumId);
			CommonUtils.safeWriteString(dos, deliveryTransactionID);

			CommonUtils.safeWriteString(dos, subscriptionOfferId);

			CommonUtils.safeWriteString(dos, subscriptionUpgradeOfferId);
			dos.writeBoolean(confirmShown);

			CommonUtils.safeWriteString(dos, hp_banner_text);
			dos.writeBoolean(isVirtualItem);
			CommonUtils.safeWriteString(dos, trackId);

			dos.writeBoolean(forceReFetch);
			dos.writeBoolean(isBanner);
			dos.writeBoolean(restricted);
		}

		/**
		 * Decodes Base64 and reads the fields in place. An exception, including a null or
		 * truncated string, is logged and may leave some fields updated and others not.
		 */
		public void assign(String s) {
			try {
				Base64Encoder enc = new Base64Encoder();
				byte[] data = enc.decode(s.getBytes());
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bais);

				assign(dis);

				dis.close();
				bais.close();

			} catch (Exception e) {
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_ERROR, LOG_TAG, e);
			}
		}

		/**
		 * Reads in the same order serialize wrote. subItems always becomes a new Vector, so an
		 * item saved with null sub-items comes back with an empty list.
		 */
		void assign(DataInputStream dis) throws IOException {
			int writeStructVersion = dis.readInt();
			if (writeStructVersion < 1) {
			}
			originalMenuType = dis.readInt();
			type = dis.readInt();
			downloadStatus = dis.readInt();
			downloadSize = dis.readLong();
			currentDownloaded = dis.readLong();
			version = CommonUtils.safeReadString(dis);
			fileName = CommonUtils.safeReadString(dis);
			packageName = CommonUtils.safeReadString(dis);
			remainingFreeDownloads = dis.readInt();
			directLinkItem = dis.readBoolean();

			purchaseDate = dis.readLong();
			expirationDate = dis.readLong();
			leftDownloads = dis.readInt();
			updateAvailable = CommonUtils.safeReadString(dis);

			subscriptionCanceled = dis.readBoolean();

			// additional data
			int subItemsSize = dis.readInt();
			subItems = new Vector();
			for (int i = 0; i < subItemsSize; i++) {
				AppStoreItem subItem = new AppStoreItem();
				subItem.assign(dis);
				subItems.addElement(subItem);
			}
			subItemsLoaded = dis.readBoolean();

			// specific data
			id = CommonUtils.safeReadString(dis);
			trackPreview = dis.readInt();
			name = CommonUtils.safeReadString(dis);
			company = CommonUtils.safeReadString(dis);
			description = CommonUtils.safeReadString(dis);
			description2 = CommonUtils.safeReadString(dis);
			image = CommonUtils.safeReadString(dis);

			giftSubscriberId = CommonUtils.safeReadString(dis);
			giftSenderId = CommonUtils.safeReadString(dis);
			giftAccepted = dis.readBoolean();

			small_image = CommonUtils.safeReadString(dis);
			banner_image_small = CommonUtils.safeReadString(dis);
			suggestedPrice = dis.readFloat();
			additionalPrice = dis.readFloat();
			suggestedPriceCurrencyCode = CommonUtils.safeReadString(dis);

			hasRankingInfo = dis.readBoolean();
			ratingAverage = dis.readInt();
			ratedTimes = dis.readInt();
			rateEligible = dis.readBoolean();
			userRating = dis.readInt();
			url = CommonUtils.safeReadString(dis);
			appCategory = CommonUtils.safeReadString(dis);
			externalURL = CommonUtils.safeReadString(dis);
			hasSpecialOffer = dis.readBoolean();
			albumId = CommonUtils.safeReadString(dis);
			deliveryTransactionID = CommonUtils.safeReadString(dis);

			subscriptionOfferId = CommonUtils.safeReadString(dis);

			subscriptionUpgradeOfferId = CommonUtils.safeReadString(dis);
			confirmShown = dis.readBoolean();

			hp_banner_text = CommonUtils.safeReadString(dis);
			isVirtualItem = dis.readBoolean();

			trackId = CommonUtils.safeReadString(dis);

			forceReFetch = dis.readBoolean();
			isBanner = dis.readBoolean();
			restricted = dis.readBoolean();

		}
		
		/**
		 * Saved between id and name in the stream.
		 */
		public int trackPreview;
	}

	/**
	 * A price or subscription plan shown for an item, filled from proxy price info or by callers.
	 */
	public static class AppStoreBillingModel {
		/** amount of quota used */
		public int balance;
		public int buttonType;
		public long expirationDate;
		public String id;

		public boolean isCanceled;
		public boolean isSubscriptionForItem;
		public long purchaseDate;
		public int quota;
		public String description;
		public String longDescription;
		public String modelId;
		/** price for the model */
		public float price = 0f;
		public String priceId;
		public int type;

		public AppStoreBillingModel() {
		}

		/**
		 * A null priceInfo leaves every field at its default; priceId is set only when the plan id
		 * object is present.
		 */
		AppStoreBillingModel(ProxyHelper.PROXY_PriceInfo priceInfo) {
			if (priceInfo != null) {
				this.description = priceInfo.priceShortDescription;
				this.longDescription = priceInfo.priceDetailedDescription;

				modelId = priceInfo.pricePlanName;
				price = priceInfo.price;
				if (priceInfo.pricePlanId != null) {
					this.priceId = priceInfo.pricePlanId.pricePlanId;
				}
			}
		}
	}

	/**
	 * Plain holder for the detail fields of one item, with no logic of its own.
	 */
	public static class AppStoreItemDetails {
		public static final int LICENSE_NOT_REQUIRED = 0;
		public static final int LICENSE_PENDING = 1;
		public static final int LICENSE_APPORVED = 2;
		public static final int LICENSE_REJECTED = 3;
		public static final int LICENSE_REQUIRED = 4;

		public static final int ESRB_RATING_EARLY_CHILDHOOD = 0;
		public static final int ESRB_RATING_EVERYONE = 1;
		public static final int ESRB_RATING_EVERYONE_10 = 2;
		public static final int ESRB_RATING_TEEN = 3;
		public static final int ESRB_RATING_MATURE = 4;
		public static final int ESRB_RATING_ADULTS_ONLY = 5;
		public static final int ESRB_RATING_RATING_PENDING = 6;

		public String id;
		public String image;
		public String name;
		public String description;
		public String itemName;
		public String description2;
		public String longDescription;
		public Vector screenshots;
		public int ratingAverage;
		public int ratedTimes;
		public String company;
		public String previewUrl;
		public String fileName;
		public String packageName;
		public String currentVersion;
		public String purchasedVersion;
		public String updateAvailable;
		public int licenseStatus;
		public boolean isBookmarked;
		public long expirationDate;
		public float suggestedPrice;
		public float additionalPrice;
		public boolean hasSpecialOffer;
		public long contentSize;
		public int esrbRating;
		public boolean rateEligible;
		public int remainingFreeDownloads;
		public long releaseDate;
		public String releaseNotes;
		public String releaseNotesUrl;
		public boolean recommendationEnabled;
		public String moreInfoUrl;

		public boolean isParentalControl;
		public boolean isPriceSpecified;
		public AppStoreBillingModel[] billingModels;
		public AppStoreBillingModel[] subscriptionModels;
		public AppStoreItem[] subscriptionOffers;
		public boolean hasProductInventoryInfo;
		public boolean hasSubscriptionInventoryInfo;
		public boolean giftingEnabled;
	}

	/**
	 * The label strings are read from the ResourceBundle once, when the class is first
	 * initialised.
	 */
	public static class ButtonType {
		public static final int ID_NULL = 0;
		public static final int ID_DOWNLOAD = 1;
		public static final int ID_UPDATE = 2;
		public static final int ID_CANCEL = 3;
		public static final int ID_BUY = 4;
		public static final int ID_SUBSCRIBE = 5;
		public static final int ID_CONFIRM = 6;
		public static final int ID_FREE_TRIAL = 7;
		public static final int ID_RATE = 8;
		public static final int ID_PREVIEW = 9;
		public static final int ID_DOWNLOAD_BY_SUBSCRIPTION = 10;
		public static final int ID_UPGRADE = 11;
		public static final int ID_RENEW = 12;
		public static final int ID_MORE = 13;
		public static final int ID_INQUEUE = 14;
		public static final int ID_INSTALL = 15;
		public static final int ID_UNINSTALL = 16;
		public static final int ID_PLAY = 17;
		public static final int ID_MORE_INFO = 18;
		public static final int ID_SEE_PRICE = 19;
		public static final int ID_LAUNCH = 20;
		public static final int ID_SET_RINGTONE = 21;
		public static final int ID_SET_WALLPAPER = 22;

		public static String TXT_DOWNLOAD = ResourceBundle.getString("TXT_DOWNLOAD");
		public static String TXT_UPDATE = ResourceBundle.getString("TXT_UPDATE");
		public static String TXT_BUY = ResourceBundle.getString("TXT_BUY");
		public static String TXT_SUBSCRIBE = ResourceBundle.getString("TXT_SUBSCRIBE");
		public static String TXT_CONFIRM = ResourceBundle.getString("TXT_CONFIRM");
		public static String TXT_FREE_TRIAL = ResourceBundle.getString("TXT_FREE_TRIAL");
		public static String TXT_RATE = ResourceBundle.getString("TXT_RATE");
		public static String TXT_PREVIEW = ResourceBundle.getString("TXT_PREVIEW");
		public static String TXT_STOP = ResourceBundle.getString("TXT_STOP");
		public static String TXT_CANCEL = ResourceBundle.getString("TXT_BTN_CANCEL");
		public static String TXT_UPGRADE = ResourceBundle.getString("TXT_BTN_UPGRADE");
		public static String TXT_RENEW = ResourceBundle.getString("TXT_RENEW");
		public static String TXT_MORE = ResourceBundle.getString("TXT_BTN_MORE");
		public static String TXT_INQUEUE = ResourceBundle.getString("TXT_BTN_IN_QUEUE");
		public static String TXT_INSTALL = ResourceBundle.getString("TXT_BTN_TO_INSTALL");
		public static String TXT_UNINSTALL = ResourceBundle.getString("TXT_BTN_TO_UNINSTALL");
		public static String TXT_LAUNCH = ResourceBundle.getString("TXT_BTN_LAUNCH");
		public static String TXT_PLAY = ResourceBundle.getString("TXT_BTN_PLAY");
		public static String TXT_MORE_INFO = ResourceBundle.getString("TXT_MORE_INFO");
		public static String TXT_SEE_PRICE = ResourceBundle.getString("TXT_SEE_PRICE");
		public static String TXT_SET_RINGTONE = ResourceBundle.getString("TXT_SET_RINGTONE");
		public static String TXT_SET_WALLPAPER = ResourceBundle.getString("TXT_SET_WALLPAPER");

		/**
		 * ID_DOWNLOAD_BY_SUBSCRIPTION shares the download label. ID_NULL, ID_SEE_PRICE and unknown
		 * values have no case and return null.
		 */
		static String getTextByType(int type) {
			String s = null;
			switch (type) {
			case ID_DOWNLOAD:
				s = TXT_DOWNLOAD;
				break;
			case ID_UPDATE:
				s = TXT_UPDATE;
				break;
			case ID_BUY:
				s = TXT_BUY;
				break;
			case ID_MORE_INFO:
				s = TXT_MORE_INFO;
				break;
			case ID_CANCEL:
				s = TXT_CANCEL;
				break;
			case ID_SUBSCRIBE:
				s = TXT_SUBSCRIBE;
				break;
			case ID_CONFIRM:
				s = TXT_CONFIRM;
				break;
			case ID_FREE_TRIAL:
				s = TXT_FREE_TRIAL;
				break;
			case ID_RATE:
				s = TXT_RATE;
				break;
			case ID_PREVIEW:
				s = TXT_PREVIEW;
				break;
			case ID_DOWNLOAD_BY_SUBSCRIPTION:
				s = TXT_DOWNLOAD;
				break;
			case ID_RENEW:
				s = TXT_RENEW;
				break;
			case ID_UPGRADE:
				s = TXT_UPGRADE;
				break;
			case ID_MORE:
				s = TXT_MORE;
				break;
			case ID_INQUEUE:
				s = TXT_INQUEUE;
				break;
			case ID_INSTALL:
				s = TXT_INSTALL;
				break;
			case ID_UNINSTALL:
				s = TXT_UNINSTALL;
				break;
			case ID_LAUNCH:
				s = TXT_LAUNCH;
				break;
			case ID_PLAY:
				s = TXT_PLAY;
				break;
			case ID_SET_RINGTONE:
				s = TXT_SET_RINGTONE;
				break;
			case ID_SET_WALLPAPER:
				s = TXT_SET_WALLPAPER;
				break;

			}

			return s;
		}
	}
}
