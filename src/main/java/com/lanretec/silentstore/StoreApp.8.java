package com.lanretec.silentstore;

import com.lanretec.framework.os.Telephony;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.AppBase;
import com.lanretec.framework.ui.ControlLayout;
import com.lanretec.framework.ui.DialogBase;
import com.lanretec.framework.ui.MediaManager;
import com.lanretec.framework.ui.layout.LayoutContainerItem;
import com.lanretec.framework.ui.layout.LayoutTextItem;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.JSONParser;
import com.lanretec.framework.utils.SCTimer;
import com.lanretec.resource.ResourceBundle;
import java.util.Vector;

public class StoreApp extends AppBase implements IPCWrapper.IPCWrapperUIListener, Telephony.NetworkListener,
        MediaManager.MediaManagerListener {
    LayoutContainerItem contactsContainer;
    private ProxyHelper.PROXYConfig storeConfigValues;
    /**
     * Holds the store list returned by getStoresVector; this class never assigns it.
     */
    private Vector updatedStoreList;
    private Object userData;
    private DialogBase.DialogListener listener;
    private boolean isLoggedIn;
    boolean arrivedFromSetRingtone = false;
    public Runnable callAfterRegistration = null;

    void setWallpaper(StoreEngine.AppStoreItem curItem){
        String path = searchFilePath(curItem.fileName, curItem.type);
        if(path != null){
            UtilsOS.invokeNativeBrowser(path);
        }
    }

    /**
     * Returns false when the layout lacks either bubble item. Otherwise it hides the contacts
     * container while the bubble is shown.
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

    static int getButtonType(StoreEngine.AppStoreItem item, PageInfo currentPage){
        // Maps an item's download status, and for some statuses its type, to a button type code.
        // Unknown statuses give 0.
        int ret = 0;
        switch (item.downloadStatus){
            // Status 3 gives 0 only for virtual items whose type is not 14. Every other item falls
            // through and is treated like status 0.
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
                // An available update overrides every other choice made for status 0.
                if( item.updateAvailable != null ) {
                    ret = 2;
                }
                break;
            }
            // Status 2 gives 3 only when downloadSize is positive; a size of 0 or less falls
            // through to the status 1 result, 14.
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
     * Builds one store item for each subscription inventory entry in the given field. Returns null
     * when the field is absent and also records the menu size on the page.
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
            // "Bounded Pack" entries become type 13 and carry their balance and upgrade offer.
            // Every other model becomes type 12.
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
     * Converts a proxy item-details object into AppStoreItemDetails. Returns null for a null json.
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
            // Screenshots are gathered only when "Preview Graphic 1" exists, and then from numbers
            // 1 through 6, skipping gaps. If "Preview Graphic 1" is absent, screenshots stays null
            // even when later numbers exist.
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
            // The first non-empty preview URL is used; the "PREVIEW_URL" attribute is only a
            // fallback.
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
                // A newer version counts as an update only when it is non-empty and differs from
                // the purchased product id, so an item whose newest version equals its own id
                // shows no update.
                if( res.productInventoryInfo!=null && !isNullOrEmpty(res.productInventoryInfo.newestVersionAvailable.value ) && !String.valueOf(res.productInventoryInfo.productId.value).equals(res.productInventoryInfo.newestVersionAvailable.value) ) {
                    itemDetails.updateAvailable = res.productInventoryInfo.newestVersionAvailable.value;
                }

            }
            // When the inventory record gives no update, the "newestVersionAvailable" attribute is
            // checked as a second source.
            if( itemDetails.updateAvailable == null ) {
                ProxyHelper.PROXYAttribute newestVersionAvailable = ProxyHelper.findPROXYAttribute( res.attributes, "newestVersionAvailable" );
                if( newestVersionAvailable != null && !isNullOrEmpty(newestVersionAvailable.value ) ) {
                    itemDetails.updateAvailable = newestVersionAvailable.value;
                }
            }
            // An update is offered only for a package that UtilsOS reports as enabled; otherwise
            // updateAvailable is cleared even if the server sent one.
            if(!UtilsOS.isAppEnabled(itemDetails.packageName)){
                itemDetails.updateAvailable = null;
            }
            if(res.subscriptionInventoryInfos == null)
                itemDetails.hasSubscriptionInventoryInfo = false;
            else{
                itemDetails.hasSubscriptionInventoryInfo = true;
                if( isBundle ) {
                    // For bundles, the description of the first subscription inventory entry
                    // replaces the long description.
                    itemDetails.longDescription = res.subscriptionInventoryInfos[ 0 ].priceOfferDescription;
                }
            }
            try{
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
                    // The name and descriptions of the details come from the first subscription
                    // offer.
                    if(res.subscriptionOffers.length>0){
                        itemDetails.name = itemDetails.subscriptionOffers[0].name;
                        itemDetails.description = itemDetails.subscriptionOffers[0].description;
                        itemDetails.description2 = itemDetails.subscriptionOffers[0].description2;
                    }
                }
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
                            // For bounded subscriptions, a match against an owned subscription
                            // offer replaces the whole billingModels array with a single entry of
                            // button type 10 and ends the outer loop. Any models already filled in
                            // are dropped.
                            for( int j = 0 ; res.subscriptionInventoryInfos != null && j < res.subscriptionInventoryInfos.length ; j ++  ) {
                                if( res.subscriptionInventoryInfos[ j ].subscriptionOfferId.equals( po.subscriptionOfferId )) {
                                    bm.description = CommonUtils.format( ResourceBundle.getString( "TXT_ITEM_DETAILS_SUBSCRIPTION_TEXT" ), new String[]{String.valueOf( res.subscriptionInventoryInfos[ j ].balance ), getStoreApp().getDateFromSeconds( res.subscriptionInventoryInfos[ j ].expirationTime )} );
                                    itemDetails.billingModels = new StoreEngine.AppStoreBillingModel[1];
                                    bm.buttonType =  10;
                                    itemDetails.billingModels[ 0 ] = bm;
                                    exitFor = true;
                                }
                            }
                            // Unmatched bounded offers are skipped, so their slot in billingModels
                            // stays null. Readers of this array must allow null entries.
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
            // The "Artist" attribute is used first, then the menu company name, and otherwise an
            // empty string.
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
    private StoreEngine.Action lastRetriedAction = null;  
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
                // The first element is always taken as the parsed reply; this step requires that
                // items is non-empty.
                JSONParser.JSONObject json = (JSONParser.JSONObject) items.elementAt( 0 );
                // An empty JSON object counts as no error, and the action is not recorded for a
                // retry.
                if (json.fieldCount() == 0) {
                    return false;
                }
                // The second element, if present, is the action kept for a retry after login.
                // Actions of type 14 are never kept.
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
                                    // Codes 403 and 0 get their own handling. Every other code
                                    // shows a dialog only when showError is set, unless it is
                                    // reported as insufficient funds.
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
                                        // A 403 code opens the login dialog so that the last kept
                                        // action can be posted again after login. It returns true
                                        // whether or not showError is set.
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

    public void showLogin(Object retriedAction, String description, PageInfo page) {
        // A listener that is already set takes priority. Otherwise a default one is built that
        // either re-posts the retried action after login, or refreshes the page's purchase options
        // when a page is given.
        DialogBase.DialogListener loginListener = listener == null ? new DialogBase.DialogListener() {
            @Override
            public boolean onResult(int resultCode, Object userData) {
                // resultCode 0 means the login succeeded. Any other result shows a toast and runs
                // callAfterRegistration.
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
    public void showLogin( Object retriedAction, String description, PageInfo page, DialogBase.DialogListener loginListener ) {

        Vector result = new Vector();
        // The text "Authentication error" is shown as an empty message. String.valueOf turns a
        // null description into "null", so that case is not treated as empty.
        showLoginDialog( "Login", String.valueOf(description).equals("Authentication error") ? "" : description, result, loginListener, retriedAction );

    }

    /**
     * Returns the configured store with the given id. For app type 2, a matching store counts only
     * when its media type is one of the default music media types; otherwise the search continues.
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
    public Vector getStoresVector(){
        return updatedStoreList;
    }
}
