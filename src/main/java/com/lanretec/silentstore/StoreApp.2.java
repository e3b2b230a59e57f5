package com.lanretec.silentstore;

import com.lanretec.framework.os.StorageInputStream;
import com.lanretec.framework.os.StorageOutputStream;
import com.lanretec.framework.os.StreamStorage;
import com.lanretec.framework.os.Telephony;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.AppBase;
import com.lanretec.framework.ui.DialogBase;
import com.lanretec.framework.ui.MediaManager;
import com.lanretec.framework.ui.UIManager;
import com.lanretec.framework.ui.layout.LayoutCarouselItem;
import com.lanretec.framework.ui.layout.LayoutContainerItem;
import com.lanretec.framework.ui.layout.LayoutImageItem;
import com.lanretec.framework.ui.layout.LayoutItem;
import com.lanretec.framework.ui.layout.LayoutListItem;
import com.lanretec.framework.ui.layout.MainControl;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.JSONParser;
import com.lanretec.resource.ResourceBundle;
import java.util.Hashtable;
import java.util.Vector;

public class StoreApp extends AppBase implements IPCWrapper.IPCWrapperUIListener,
                                                  Telephony.NetworkListener,
                                                  MediaManager.MediaManagerListener {
    private static StoreApp This= null;

    public static String CUSTOMER_TYPE="CUSTOMER_TYPE";

    static StoreApp getStoreApp() {
        return This;
    }    

    public void  onMenu(int id, Object context)
    {
        switch (id)
        {
        case 1:
        {
            // Each menu id jumps to a fixed page or opens a configured URL; unknown ids do
            // nothing.
            jumpNextPage(11);                    
            break;
        }

        case 5:            
        {
            int appType=getAppType();
            // If the app type already matches this section, page 1 is shown instead of the section
            // page.
            jumpNextPage(appType==1 ? 1 : 22);
            break;
        }

        case 10:
        {
            int appType=getAppType();
            // Same rule as above for app type 2.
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
            // An unset help URL is passed on as an empty string.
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
     
    private ProxyHelper.PROXYConfig storeConfigValues = null;
    public boolean forceReloadConfigFile = false;
    private float purchaseAccumulator;
    Telephony telephony;

    private boolean ifWiFiActive()
    {
        // Without a telephony object WiFi is treated as inactive, which also disables the
        // threshold checks.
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
     * Only checked while WiFi is active, so no time-based login refresh is requested on other
     * networks.
     */
    public synchronized boolean checkTimeThreshold()
    {
        if (ifWiFiActive())
        {
            // shedule login refresh in case of TS threshold reached
            if ((storeConfigValues != null)&&(getLastLoginTime() != 0))
            {
                // Time_Threshold is parsed on every call; a non-numeric value throws
                // NumberFormatException out of this synchronized method.
                long tsLimit = Long.parseLong(storeConfigValues.Time_Threshold);
                long currentTime=System.currentTimeMillis();
                FactoryLogger.getLogger().write("STORE_APP", "Check time treshold - ts["+tsLimit+"] current time["+currentTime+"]");
                // Elapsed time since the last login is compared against the threshold; reaching it
                // exactly also triggers the refresh and sets forceReloadConfigFile.
                if (tsLimit <= currentTime - getLastLoginTime())
                {
                    forceReloadConfigFile = true;
                    return true;
                }
            }
            else
            {
				// With no recorded login time, or no config yet, no refresh is requested; both
				// paths end up returning false.
				if (getLastLoginTime() == 0)
				{
					return false;
				}
            }
        }

        return false;
    }

    /**
     * Returns true at most once per crossing: the accumulator is reset here, so the next purchases
     * start counting from zero.
     */
    public synchronized boolean checkMoneyThreshold()
    {
        if (ifWiFiActive())
        {
            // A zero accumulator skips parsing Money_Threshold entirely, so a malformed threshold
            // only throws once money has been accumulated.
            if ((storeConfigValues != null) && (purchaseAccumulator != 0.0f))
            {// Login forced if there is too much money to be spent
                long moneyThreshold = Long.parseLong(storeConfigValues.Money_Threshold);
                // The check is strictly greater than, so spending exactly the threshold does not
                // force a login.
                if (moneyThreshold < purchaseAccumulator)
                {
                    purchaseAccumulator = 0.0f;
                    return true;
                }
            }
        }

        return false;
    }


    boolean isGameBase = false;

    public void SetGameBase(boolean gameIndex)
    {
        isGameBase = gameIndex;
    }

    boolean GetGameBase()
    {
        return isGameBase;
    }

    private int currentState;
    
    public void onViewClosedCleanup()
    {
        // Pending store actions are cancelled before trimming the cache so no late callback
        // refills it for a closed view.
        StoreEngine.getInstance().cancelAllActions();
        // The setting is in kilobytes and converted to bytes, e.g. the default 5000 gives a
        // 5,120,000 byte cache limit.
        getUIManager().cleanupImageCache(StoreSettings.get("STORE_CACHE_MAX_SIZE_K", 5000)*1024);
    }
    boolean checkInsufficientFunds(int errorCode)
    {
        // Either of two configurable error codes counts as insufficient credit; returns true only
        // when the refill dialog was shown, so callers can skip their own error handling.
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
                                                                      // Result 0 is the refill button; any other result
                                                                      // shows the wait dialog and reloads the current
                                                                      // view.
                                                                      if (result==0)
                                                                      {
                                                                          int customerType = StoreSettings.get(CUSTOMER_TYPE, 0); 
                                                                          // Customer types with no matching case close the
                                                                          // dialog without opening any link.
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

 
    public void showError(int code, Vector optDescr)
    {
        // The wait dialog is hidden first so the error dialog is not left behind it.
        hideWaitDialog();
        String error=null;
        boolean serverError=false;
        // Non-negative codes are ignored, as are negative codes not listed below, so no dialog
        // appears for them.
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
                // Server-side failures get an extra prefix text before the specific message.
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
    
    public String getItemImage(StoreEngine.AppStoreItem currentItem,
                               LayoutImageItem         imageItem,
                               LayoutContainerItem     container,
                               String                  imageUrl,
                               final StoreEngine.AppStoreListener listener)
    {
        String imageFileName;
        
        // A cached image is returned by its URL directly; otherwise a default image is returned at
        // once and the real one is swapped in when the fetch completes.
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

            // Null or empty URLs keep the default image and start no fetch.
            if ((imageUrl!=null)&&(imageUrl.length()>0))
            {
                StoreEngine.getInstance().fetchImage(imageUrl, new StoreEngine.AppStoreListener()
                                                                 {
                                                                     @Override
                                                                     public void onCallback(int result, 
                                                                                            Vector items, 
                                                                                            Object param)
                                                                     {
                                                                         // Only a successful, non-empty fetch updates the
                                                                         // item; failures leave the default image in place
                                                                         // and the listener is not called.
                                                                         if ((result==0)&&(items!=null)&&(items.size()>0))
                                                                         {
                                                                             UIManager.CachedImage ci=getUIManager().getImage(imageUrl);
                                                                             
                                                                             if (imageItem!=null)
                                                                             {
                                                                                 // Records the fetched URL against this item's
                                                                                 // default image before the item switches to it.
                                                                                 setDefaultImage(getDefaultImage(imageItem.getId()), imageUrl);
                                                                                 imageItem.setImage(imageUrl);
                                                                                 if (container!=null)
                                                                                 {
                                                                                     // The container is made visible and laid out again
                                                                                     // because the image size may have changed.
                                                                                     container.setVisible(true);
                                                                                     container.setEnabled(true);
                                                                                     container.layoutItems();
                                                                                 }
                                                                                 if (UtilsOS.isDebug())
                                                                                 {
                                                                                     if (ci!=null)
                                                                                     {
                                                                                         // The callback param is expected to be a Hashtable
                                                                                         // with url, timing and size entries; it is read only
                                                                                         // in debug builds.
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

    public String getItemImage(LayoutItem itemsList,
                               ListModelEx itemsModel,
                               int             index,
                               String          imageUrl)

    {
        String imageFileName=null;

        // A null URL yields a null image name, unlike the other overload, which falls back to a
        // default.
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

    protected StreamStorage trackStorage;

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

    boolean trackExist(int trackId)
    {
        // hasRecord reports 0 when the record exists.
        return trackStorage.hasRecord(trackId)==0;
    }

    boolean isMediaPlay()
    {
        // State 1 is treated as playing.
        return currentState==1;
    }
  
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
                                                                            // The preview bytes go into a new storage record
                                                                            // whose id is kept on the item for later playback
                                                                            // with trackPlay.
                                                                            int id=trackStorage.addRecord();
                                                                            StorageOutputStream os=trackStorage.openOutputStream(id);

                                                                            try
                                                                            {
                                                                                // The first element of items must be the downloaded
                                                                                // byte array.
                                                                                os.write((byte[])items.elementAt(0));

                                                                                os.close();
                                                                            }
                                                                            catch (Exception e)
                                                                            {
                                                                                // On a write failure the record id is still assigned
                                                                                // to the item, so it may point to an incomplete
                                                                                // record.
                                                                                FactoryLogger.getLogger().
                                                                                    write(3, "STORE_APP", e);
                                                                            }

                                                                            trackItem.trackPreview=id;
                                                                            // The current view is told only if it listens for
                                                                            // page updates; 22 is the preview-downloaded notice,
                                                                            // while errors are sent with the same code.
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

    void fetchTrackPreview(final PageInfo page,
                           final StoreEngine.AppStoreItem trackItem)
    {
        StoreEngine.getInstance().fetchTrackPreview(trackItem.id, new StoreEngine.AppStoreListener()
                                                           {
                                                               @Override
                                                               public void onCallback(int result, Vector items, Object param)
                                                               {
                                                                   // The response must carry a results object with a
                                                                   // url; if either is missing the item is left
                                                                   // unchanged and no update is sent.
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
                                                                               // Storing the preview URL lets downloadTrackPreview
                                                                               // fetch the audio next; views are told with code 21.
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
                                                                         // Only a successful, non-empty fetch refreshes the
                                                                         // widget; failures leave the placeholder.
                                                                         if ((result==0)&&(items!=null)&&(items.size()>0))
                                                                         {
                                                                             UIManager.CachedImage ci=getUIManager().getImage(imageUrl);
                                                                             
                                                                             if (layoutItem!=null)
                                                                             {
                                                                                 // Carousels and lists refresh through the model
                                                                                 // entry at index; plain images are set to the URL
                                                                                 // directly.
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
                                                                                     // Only the one list row is refreshed rather than the
                                                                                     // whole list.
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

    String formatPrice(String prefix, float price){
        // Negative prices fall through both branches and return the prefix unchanged; only zero
        // maps to the free label.
        if (price > 0){
            // price in tenths of a cent, rounded to cents
            int pr = (int) (price*1000);
            // Rounds the tenths-of-a-cent value to whole cents, e.g. 1.995 gives pr=1995, then
            // Math.round(199.5)=200, shown as 2.00; truncating here would lose the half-cent.
            pr = Math.round(pr/10f);
            int d = (int) (pr/100f);
            int c = (int) (pr%100f);
           
            String dollars = Integer.toString(d);
            // Cents under 10 need a leading zero so that 5 cents prints as ".05" rather than ".5".
            String cents = (c < 10 ? ".0" : ".")+Integer.toString(c);
            prefix = CommonUtils.format(prefix+" "+ResourceBundle.getString("TXT_PRICE_USD"),
                               new String[]{dollars+cents});    
        }
        else if (price == 0){
            prefix = ResourceBundle.getString("TXT_FREE");
        }
        return prefix;
    }
    
    String formatPrice(String prefix, float price, String suffix){
        String ret=formatPrice(prefix, price);
        // The suffix is appended only for positive prices, so free items and negative prices never
        // carry it.
        if (price > 0){
            ret += suffix;
        }
        return ret;
    }

    String formatRate(StoreEngine.AppStoreItemDetails item)
    {
        // A non-negative count gives formatted text; otherwise a positive average yields an empty
        // string and no rating at all yields null, so callers can tell the cases apart.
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

    public LayoutItem.ProgressValues formatRateProgress(StoreEngine.AppStoreItemDetails item)
    {
        // The bar is hidden only when both count and average are negative, and is scaled out of 5.
        return (item == null) || (item.ratedTimes<0 && item.ratingAverage<0) ? null :
                                 new LayoutItem.ProgressValues(item.ratingAverage, 5);
    }

    public LayoutItem.ProgressValues formatRateProgress(StoreEngine.AppStoreItem item)
    {
        // Unlike the details overload, a null item here throws.
        return (item.ratedTimes<0 && item.ratingAverage<0) ? null :
                                 new LayoutItem.ProgressValues(item.ratingAverage, 5);
    }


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
                                                                      // On failure the listener gets result 1; on success
                                                                      // it gets 0 after the browser opens, but that path
                                                                      // calls it without a null check.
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
                                                                          // On success the first element of items is the
                                                                          // download URL.
                                                                          String url= (String)items.elementAt(0);
                                                                          
                                                                          invokeURL(url);
                                                                          
                                                                          listener.onResult(0, null);
                                                                      }
                                                                  }
                                                              });
    }

    static void invokeURL(String url)
    {
        // on manufacturer 11 remember that the browser has been launched
        if(UtilsOS.getManufacturer() == 11){
            // The flag is saved right away so it is kept even if the process ends while the
            // browser is in front.
            StoreSettings.set("STORE_BROWSER_LAUNCHED", 1);
            StoreSettings.saveSettings();
        }
        
        UtilsOS.invokeNativeBrowser(url);
    }

    public static boolean isInstallable(StoreEngine.AppStoreItem item)
    {
        // Only these item types can be installed; null is never installable.
        return ((item!=null) &&
                ((item.type==129)||
                 (item.type==130)||
                 (item.type==11)||
                 (item.type==2457)||
                 (item.type==170)));
    }


    private DialogBase.DialogListener listener;
    public boolean hideDialog()
    { 
        // A listener that cannot be skipped blocks closing and leaves the dialog up; a skippable
        // one is dropped before the dialog is removed.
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
        // Same as a query dialog but under its own container name.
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
    
    private MediaManager mediaManager;
}
