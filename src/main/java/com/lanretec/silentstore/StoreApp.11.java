package com.lanretec.silentstore;
import com.lanretec.framework.os.Telephony;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.AppBase;
import com.lanretec.framework.ui.DialogBase;
import com.lanretec.framework.ui.MediaManager;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.JSONParser;
import com.lanretec.framework.utils.UrlParamEncoder;
import com.lanretec.resource.ResourceBundle;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class StoreApp extends AppBase implements IPCWrapper.IPCWrapperUIListener, Telephony.NetworkListener, MediaManager.MediaManagerListener {

    public static class Params {
        PageInfo pageInfo;
        boolean reentry;

        public Params(PageInfo p) {
            pageInfo = p;
            reentry = false;
        }
    }

    public static Vector downloadingItems;
    StoreEngine.AppStoreItem delayedDownloadItem = null;
    boolean arrivedFromSetRingtone = false;
    public IPCWrapper ipc;
    private String sessionCookie = null;

    public String configFile = null;
    public boolean forceReloadConfigFile = false;
    private ProxyHelper.PROXYConfig storeConfigValues;

    private Vector updatedStoreList;

    private DialogBase dlgToast = null;
    private StoreEngine.AppStoreItem lastRedirectedItem;

    /**
     * Maps an API task name to an item type and opens the item page, or the store for that media
     * type, falling back to page 1 when the task is unknown or no store matches.
     */
    private void processAPITask(String task, String itemSerialID, String trackId, boolean isCategory) {
        int itemType = 0;
        // Resets the game flag first so that only a "games" task leaves it set.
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
            // With a serial id the item page is opened directly; without one only a store-level
            // jump is possible.
            if (itemSerialID != null) {
                //  go to item main page
                StoreEngine.AppStoreItem item = new StoreEngine.AppStoreItem();

                item.type = itemType;
                item.id = itemSerialID;
                item.trackId = trackId;
                // Menu type 2 marks a category entry, 10 a plain item; handleBannerPress receives
                // the same flag.
                item.originalMenuType = isCategory ? 2 : 10;
                handleBannerPress(item, null, isCategory);
                return;
            } else {
                String itemTypeMediaType = getMediaTypeOfItemType(itemType);

                // The != test compares references, not contents, so an empty string built at
                // runtime would still pass; a match then relies on the equals loop below.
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
            // Several requested types are collapsed to null, which the search treats as all types;
            // a single type is passed through as is.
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

        // History is cleared before the search view opens, so back does not return to pages shown
        // before the API call.
        clearHistory();
        jumpSetView(getSearchViewId(), new Params(pageInfo));
    }

    private void settAppId(String appId) {
        if (appId != null && appId.length() > 0) {
            StoreSettings.set("STORE_APP_ID", appId);
            StoreSettings.set("STORE_APP_ID_TIMESTAMP", System.currentTimeMillis());
            StoreSettings.saveSettings();
        }
    }

    /**
     * Returns null when no id is stored or the stored one is older than a day.
     */
    String getAppId() {
        String appId = StoreSettings.get("STORE_APP_ID", "");
        if (appId.length() > 0) {
            long ts = StoreSettings.get("STORE_APP_ID_TIMESTAMP", 0L);
            // the stored id expires after one day
            if (System.currentTimeMillis() - ts > 1000 * 3600 * 24) {
                // An expired id is cleared from settings and saved at once, so the next call also
                // sees no id until settAppId stores a new one.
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
     * Returns the value of the given occurrence of key, counted from 0 among entries whose name
     * matches without regard to case. Entries without exactly one '=' are skipped, so a value
     * holding '=' is not found.
     */
    private String findURLValue(String[] p, String key, int number) {
        String ret = null;
        // j counts only matching names, so number picks among matches, not among all entries.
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
        // The '+' to space step runs after URL decoding, so a "%2B" in the input also ends up as a
        // space.
        return (ret != null) ? CommonUtils.replace(ret, "+", " ") : ret;
    }

    public static void run(Runnable runnable) {
        if (runnable != null) {
            runnable.run();
        }
    }

    /**
     * Runs runnable once a config is present: the cached one, the stored file, or one fetched from
     * the server when a reload is forced or no file exists.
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
                // On a fetch error the runnable is never run; the error is shown only while a view
                // is open.
                if (result < 0 && getCurrentView() != null) {
                    configFile = null;
                    showError(result, data);
                } else if (data != null && data.size() > 0) {
                    // The force flag is cleared only after a successful fetch, so a failed fetch
                    // retries on the next call.
                    forceReloadConfigFile = false;
                    setConfig((JSONParser.JSONObject) data.elementAt(0));
                    ipc.setConfigFile(configFile);
                    StoreApp.run(runnable);
                }
            }
        });
    }

    private boolean handleArguments(final String[] args) {
        boolean ret;
        // The assignment inside the test is intended: ret is true exactly when args are given, and
        // their handling waits for the config to load.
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
     * Hands the view over to the other app when it belongs there. It returns true once that app is
     * started and the current one may close.
     */
    private boolean tryRedirect(int viewId, Object param) {
        int typeApp = getAppTypeForView(viewId);
        // When the view id alone gives no app type, the type of the item on the page decides.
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
            // Views 22 and 24 are sent as view 1 to the target app.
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
            // Only the music hub app passes its pending and running downloads along; the other app
            // remembers the item it sent instead.
            Environment env = new Environment();
            if (getAppType() == 2) {
                env.delayedDownloadItem = delayedDownloadItem;
                env.downloadingItems = downloadingItems;
            }
            args.put("-se", env.serialize());
            // Cleared after the environment is serialized, so the pending item still travels with
            // the redirect.
            clearDelayedDownload();
            // The hashtable is flattened into alternating key and value entries, e.g.
            // {-vid=5,-vtype=0} becomes four strings, in hashtable order.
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

    private boolean tryRedirect(StoreEngine.AppStoreItem selectedItem, boolean forceCategorySelect) {
        int typeApp = getAppTypeForItem(selectedItem);
        String appName = getAppNameByType(typeApp);
        String currentAppName = getApplicationName();
        if (appName != null && currentAppName != null && !appName.equals(currentAppName)) {
            Environment env = new Environment();
            // When forced, a category entry is sent with its type mapped through getCategoryOfItem
            // so the target app opens the category.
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
     * Only the music hub app owns a delayed download; it is also dropped from the shared
     * downloading list.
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
     * 2, and every other view gives -1.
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
            }
        }
        return ret;
    }

    /**
     * Type 1 is a store, whose app type depends on its configured store entry; unlisted types give
     * -1.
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
     * Looks up the store by catalog object id; the first match decides, and a match of another
     * type gives -1.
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
     * Drops digits without rounding: 1999 gives "1K", 2500000 gives "2M". Values below 1000 are
     * unchanged, and negatives count the sign as a digit.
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

    private void showError(int error, String title) {
        // With no title the general error path for the code is used instead.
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
     * Returns an empty array for null or empty menus. updatedStoreList is replaced only when at
     * least one menu matches a configured store, so otherwise the previous list stays.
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
}
