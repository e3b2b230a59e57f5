package com.lanretec.silentstore;
import com.lanretec.framework.os.StreamStorage;
import com.lanretec.framework.os.Telephony;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.FactoryStreamStorage;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.AppBase;
import com.lanretec.framework.ui.MediaManager;
import com.lanretec.framework.utils.Base64Encoder;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.JSONParser;
import com.lanretec.resource.ResourceBundle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.Vector;

public class StoreApp extends AppBase implements IPCWrapper.IPCWrapperUIListener, Telephony.NetworkListener, MediaManager.MediaManagerListener {

    public static String SETTINGS_PARENTAL = "SETTINGS_PARENTAL";
    public static String CUSTOMER_TYPE = "CUSTOMER_TYPE";
    public static String SETTINGS_GET_NOTIFIED = "SETTINGS_GET_NOTIFIED";
    public IPCWrapper ipc;
    public static String SETTINGS_FTM_SUPPORTED = "SETTINGS_FTM_SUPPORTED";
    public static String SHOW_MORE_INSTRUCTIONS_COUNTER = "SHOW_MORE_INSTRUCTIONS_COUNTER";

    public static class Params {
        PageInfo pageInfo;
        boolean reentry;

        public Params(PageInfo page) {
            pageInfo = page;
            reentry = false;
        }
    }
    private ProxyHelper.PROXYConfig storeConfigValues;
    private Object userData;
    public Vector sessionInfo = null;
    public Runnable callAfterRegistration = null;

    /**
     * Builds a store item from a proxy menu entry and returns null when the entry is null. The
     * type is assigned several times, and each later rule wins: first the id prefix or category,
     * then the media type from extInfo or the MEDIA_TYPE attribute, then the "Banner Type"
     * attribute.
     */
    private StoreEngine.AppStoreItem getItemFromMenu(ProxyHelper.PROXYMenu cMenu, int appType) {
        StoreEngine.AppStoreItem cItem = null;
        if (cMenu != null) {
            cItem = new StoreEngine.AppStoreItem();
            cItem.id            = cMenu.catalogObjectId;
            cItem.originalMenuType = cMenu.type;
            
            cItem.type = appType;
            // Id prefixes set the type before any attribute is read. Release ids ("R#") become 15,
            // track ids ("T#") become 14, and "G#" or "TTG" ids become 6.
            if (cItem.id.startsWith("R#")) {
                cItem.type = 15;
            } else if (cItem.id.startsWith("T#")) {
                cItem.type = 14;
                // A track id is expected to hold "##" after the album part. For example,
                // "T#123##9" gives albumId "R#123". The menu's own albumId and trackId are copied
                // over these values further down.
                int endAlbumId = cItem.id.indexOf("##");
                cItem.albumId = new String("R#" + cItem.id.substring(2, endAlbumId));
                cItem.trackId = cItem.id;
            } else if (cItem.id.startsWith("G#") || cItem.id.startsWith("TTG")) {
                cItem.type = 6;
            } else //category and directlink
                if (cMenu.type == 3) {
                    cItem.type = getItemTypeOfCategory(appType);
                }
            // A type 3 entry with no attributes but a non-empty url counts as a direct link rather
            // than a category.
            if (cMenu.type == 3 && cMenu.attributes == null && cMenu.url != null && !cMenu.url.equals("")) {
                cItem.directLinkItem = true;
            }

            cItem.name = cMenu.name;
            cItem.small_image = cItem.image = cMenu.wapIcon;
            // wapLogo stands in for the icon when wapIcon is null or empty.
            if (cMenu.wapIcon == null || cMenu.wapIcon.equals("")) {
                cItem.small_image = cItem.image = cMenu.wapLogo;
            }
            cItem.suggestedPrice = cMenu.suggestedPrice;
            cItem.additionalPrice = cMenu.additionalPrice;
            cItem.url = cMenu.url;

            cItem.company = cMenu.company;
            // Company lookup order is the menu's company, then the AUTHOR attribute, then "Artist
            // name". Type 3 entries add "Author Name" later.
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
                // Without ranking info, the rating fields keep their defaults and the item is
                // flagged as unrated.
                cItem.hasRankingInfo = false;
            }
            //Specific parameters for HP banner
            if (appType == 4096 || cMenu.attributes != null) {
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

            // For app type 1, the large image is always wapIcon. This overrides any banner image
            // set above, even an empty one.
            if (appType == 1) {
                cItem.image = cMenu.wapIcon;
            }

            if (cMenu.type == 3) {
                cItem.externalURL = cMenu.url;
                cItem.version = ProxyHelper.getAttribute(cMenu.attributes, "Version Name");
                String ratedTimes = ProxyHelper.getAttribute(cMenu.attributes, "Num of Raters");
                // "Num of Raters" must be an integer string when present; a missing value counts
                // as 0.
                cItem.ratedTimes = ratedTimes == null ? 0 : Integer.parseInt(ratedTimes);
                if (cItem.company == null) {
                    cItem.company = ProxyHelper.getAttribute(cMenu.attributes, "Author Name");
                }
                if (cItem.company == null) {
                    cItem.company = ProxyHelper.getAttribute(cMenu.attributes, "AUTHOR");
                }
                String rating = ProxyHelper.getAttribute(cMenu.attributes, "Rating");
                // A missing "Rating" gives -1, which marks the rating as absent.
                cItem.ratingAverage = rating == null ? -1 : CommonUtils.round(Float.parseFloat(rating));

                cItem.packageName = ProxyHelper.getAttribute(cMenu.attributes, "Package");
                // A suggested price of -1 marks a rich item, whose price comes from attributes.
                // Albums use "Album Price", tracks use "Track Price", and everything else uses
                // "Price".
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
                    // Currency symbols and separators are dropped before parsing. For example,
                    // "$1,299.99" becomes "1299.99". The currency is then fixed to USD.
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
        // The wait dialog is closed when the callback arrives, before the error check, so it
        // closes on failure too.
        StoreEngine.AppStoreListener aslOpts = new StoreEngine.AppStoreListener() {
            public void onCallback(int result, Vector items, Object param) {
                hideWaitDialog();
                if (!checkJsonError(items, true, result)) {
                    // Reuses the page's parameter wrapper when it already has the right type, so
                    // values stored there earlier are kept.
                    if (page.userData == null || !(page.userData instanceof MHRegistrationView.MHRParamsWrapper)) {
                        page.userData = new MHRegistrationView.MHRParamsWrapper();
                    }
                    MHRegistrationView.MHRParamsWrapper mpw = (MHRegistrationView.MHRParamsWrapper) page.userData;
                    JSONParser.JSONObject json = (JSONParser.JSONObject) items.elementAt(0);
                    if (json != null) {
                        json = (JSONParser.JSONObject) json.fieldValue("attributeValues");
                        if (json != null) {
                            // The attribute names for genres and platform preferences can be
                            // overridden in settings. The defaults shown are used otherwise.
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

                    // Update code 23 tells the registration view that the option lists are ready.
                    if (getCurrentView() instanceof PageUpdateListener) {
                        ((PageUpdateListener) getCurrentView()).onUpdate(23, page);
                    }
                }
            }
        };
        showWaitDialog();
        StoreEngine.getInstance().fetchMusicHubRegistrationOptions(aslOpts);
    }

    /**
     * Runs in two steps. Preferences are updated first, and registration starts only in that
     * call's success callback. Settings are stored locally only when the registration reports a
     * successful operation status.
     */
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
                                    // A value of 1 marks the user as registered. Stored here, it
                                    // stops later subscriber data from overwriting the local
                                    // registration details.
                                    StoreSettings.set("SETTINGS_HUB_REGISTERED", 1); //true
                                    StoreSettings.set("STORE_MH_REG_NAME", firstName);
                                    StoreSettings.set("STORE_MH_REG_EMAIL", email);
                                    StoreSettings.set("STORE_MH_REG_USE_LOCATION", useLocation ? 1 : 0);
                                    StoreSettings.saveSettings();

                                    saveStringVectorToSettings("STORE_MH_REG_PREFERENCES", preferences);
                                    saveStringVectorToSettings("STORE_MH_REG_GENRES", genres);

                                    // Update code 24 tells the current view that registration
                                    // finished.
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


    /**
     * Only URLs ending in the platform package extension are downloaded and installed. Any other
     * URL opens in the native browser.
     */
    void downloadAndInstall(String packageName, String externalURL) {
        String suffix = UtilsOS.getPackageFileExtention();
        if (externalURL.toLowerCase().endsWith(suffix.toLowerCase())) {
            // A 10-character nonce keeps file names for the same package from colliding across
            // downloads.
            String name = packageName + CommonUtils.generateNonce(10) + suffix;
            if (ipc.addDownload(packageName, name, 8192, externalURL, null, null, getCatalogMappingKey()) == 1) {
                // The wait dialog is shown only when addDownload returns 1, and times out after
                // 1000 * 60 * 2 = 120000 ms.
                showWaitDialog(ResourceBundle.getString("TXT_DOWNLOAD_STARTED"), 1000 * 60 * 2);
            }
        } else {
            UtilsOS.invokeNativeBrowser(externalURL);
        }
    }

    /**
     * Caches only for app type 2. Each call appends a new record holding the item's serialized
     * form.
     */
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
                    FactoryLogger.getLogger().write(3, "STORE_APP", e);
                }
            }
        }
    }


    /**
     * Copies subscriber attributes from the first response element into settings. Nothing is
     * changed when checkError403 reports that element as an error.
     */
    private void parseSubscriberParams(Vector items) {
        if (!checkError403((JSONParser.JSONObject) items.elementAt(0))) {
            boolean val = ProxyHelper.getSubscriberAttributeParamBool((JSONParser.JSONObject) items.elementAt(0), "Opt In");
            StoreSettings.set(SETTINGS_GET_NOTIFIED, val ? 1 : 0);
            String res = ProxyHelper.getSubscriberAttributeParamString((JSONParser.JSONObject) items.elementAt(0), "Customer Type");
            //Value 8 == MKB subscriber
            int customerType;
            // A missing "Customer Type" counts as 0. Type 8 switches the parental setting on, and
            // any other type switches it off.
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
            // "FTM Supported" is stored only when present, and only the exact text "true" maps to
            // 1.
            if (res!=null) {
                StoreSettings.set(SETTINGS_FTM_SUPPORTED, res.equals("true") ? 1 : 0);
            }

            res = ProxyHelper.getSubscriberAttributeParamString((JSONParser.JSONObject) items.elementAt(0), "showMoreInstructions");
            if (res!=null) {
                // "showMoreInstructions" must be an integer string when present.
                StoreSettings.set(SHOW_MORE_INSTRUCTIONS_COUNTER, Integer.parseInt(res));
                FactoryLogger.getLogger().write("STORE_APP", "ShowMoreInstructionsCounter loaded: " + res);
            }

            //Music hub registration data is taken from the subscriber only when nothing is cached locally
            if (StoreSettings.get("SETTINGS_HUB_REGISTERED", -1) == -1) {
                boolean hubRegistered = ProxyHelper.getSubscriberAttributeParamBool((JSONParser.JSONObject) items.elementAt(0), "Registered To Music Hub");
                boolean hubRegistrationSkipped = ProxyHelper.getSubscriberAttributeParamBool((JSONParser.JSONObject) items.elementAt(0), "No Registration To Music Hub");
                // A user counts as registered unless the "No Registration To Music Hub" flag is
                // set, whatever the "Registered To Music Hub" value says.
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

            // Keeps the whole response for later use of the session data.
            sessionInfo = items;

            // All values set above are persisted in one save.
            StoreSettings.saveSettings();
        }
    }

    /**
     * A hub registration state of -1 means nothing is stored locally, so the status is fetched
     * from the proxy first. When the fetch marks the user as registered, the deferred action runs
     * instead of the welcome page.
     */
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
                            // Re-read after parseSubscriberParams, which just filled in the state.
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

	/**
	 * Loads the config before building the page, so the welcome URL and title are available.
	 * Stored registration values prefill the form, and location use defaults to on.
	 */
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
                    // A failed text fetch skips registration and goes straight to home.
                    if (jsonResult < 0) {
                        getStoreApp().continueToHome();
                    } else {
                        // An empty result leaves the welcome text null.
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
	
	/**
	 * Reads a list written by saveStringVectorToSettings: Base64 of an int count followed by that
	 * many strings. Returns null when the setting is missing or cannot be decoded, and an empty
	 * vector when the count is 0.
	 */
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
                FactoryLogger.getLogger().write(1, "STORE_APP", e);
            }
        }
        return null;
    }

    /**
     * A null vector is written with a count of 0, so it reads back as an empty vector rather than
     * null. Settings are saved on every call.
     */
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
            // The bytes are taken before the streams close. DataOutputStream writes straight to
            // the byte stream, so nothing is left buffered.
            byte[] data = baos.toByteArray();
            dos.close();
            baos.close();
            Base64Encoder enc = new Base64Encoder();
            StoreSettings.set(name, new String(enc.encode(data, false)));
            StoreSettings.saveSettings();
        } catch(Exception e) {
            FactoryLogger.getLogger().write(1, "STORE_APP", e);
        }
    }

}
