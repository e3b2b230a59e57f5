package com.lanretec.silentstore;

import com.lanretec.framework.os.AppsManager;
import com.lanretec.framework.os.Telephony;
import com.lanretec.framework.os.impl.FactoryAppsManager;
import com.lanretec.framework.os.impl.FactoryFileManager;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.AppBase;
import com.lanretec.framework.ui.ControlLayout;
import com.lanretec.framework.ui.MediaManager;
import com.lanretec.framework.ui.ViewBase;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.JSONParser;
import com.lanretec.framework.utils.SCTimer;
import com.lanretec.resource.ResourceBundle;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

public class StoreApp extends AppBase implements IPCWrapper.IPCWrapperUIListener, Telephony.NetworkListener, MediaManager.MediaManagerListener
{
	private ProxyHelper.PROXYConfig storeConfigValues;
	
	public class GroupedSearchResult
	{
		String mediaType;
		StoreEngine.AppStoreItem[] items;
		int total;
		
		
		GroupedSearchResult(String mediaType, Vector menus,int total)
		{
			this.mediaType = mediaType;
			this.total = total;
			
			items = getItemsFromMenus(menus, getItemType(mediaType));
		}		
	}
	
	public interface PageUpdateListenerEx extends PageUpdateListener
	{
		void onEmptyUpdate(int updateType);
	}

	/**
	 * Converts the inventory list under dataFieldName into store items and records the server's
	 * menu size on the page. Returns null when that field is absent; an empty array when it holds
	 * no records.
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
				// An item reported as type 10 is promoted to 170 when it carries a package name or
				// its original file ends in ".apk"; either test alone is enough.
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
				// Any update flag is cleared when the package is not enabled on the device, so the
				// order matters: this must follow the assignment from newestVersionAvailable.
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
					 
					// Derives the album id from a track id by replacing the "T#" prefix with "R#"
					// and cutting at the first "##"; with "T#abc##7" the album id is "R#abc". If
					// "##" is absent, indexOf returns -1 and substring throws.
					tmp.albumId = new String("R#" + tmp.id.substring(2,endAlbumId));
					tmp.trackId = tmp.id;
				}
				tmp.purchaseDate = pii.purchaseTime;
				tmp.expirationDate = pii.expirationTime;
				tmp.ratingAverage = pii.userRanking;
				tmp.version = pii.versionName;
				tmp.image = pii.image;
				tmp.company = pii.artistName;
				// The store's own package gets type 2457 and shows its version name in the company
				// field; this overrides any type set by the "R#"/"T#" checks above.
				if (tmp.packageName != null && tmp.packageName.equals(StoreSettings.get("STOREAPP_PACKAGE_NAME","com.valsaro.apppack123"))) {
					tmp.type = 2457;
					tmp.company = pii.versionName;
				}
				tmp.remainingFreeDownloads = pii.remainingFreeDownloads;
				tmp.restricted = pii.restricted;
				// availabilityStatus is dereferenced without a null check, so a record lacking it
				// throws and aborts the whole conversion.
				if ( pii.availabilityStatus.equals("Unavailable"))
					tmp.remainingFreeDownloads = 0;
				
				if (pii.giftInfo != null) {
					if (pii.giftInfo.subscriberId != null)
						tmp.giftSubscriberId = pii.giftInfo.subscriberId.value;
					if (pii.giftInfo.senderId != null)
						tmp.giftSenderId = pii.giftInfo.senderId.value;
					
					// Only giftStatus 0 means not accepted; every other value counts as accepted.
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
	 * Fetches the page's banner category only when checkBanners() is nonzero, then pushes one
	 * randomly picked banner to whatever view is current when the callback arrives, which may
	 * differ from the view that asked.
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
										// nextInt(s) draws from 0 to size-2, so the last menu
										// entry is never chosen as the banner; with a single entry
										// s is 0 and index 0 is used without calling nextInt,
										// which would throw on a zero bound.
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
	 * Turns the first JSON response into page data for fetchType and notifies the current view.
	 * Errors with fetchType 7 report an empty update; other errors report update 100. Returns null
	 * only when dataFieldName is missing; otherwise returns page, possibly unchanged.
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
		            
						if (dataObj == null)
						{
							if ( getCurrentView() instanceof PageUpdateListener)
								((PageUpdateListener)getCurrentView()).onUpdate(fetchType, null);
							return null;
						}
						
						Vector menus = null;
						// Grouped search (26) reads its results from the root JSON, so no menus
						// are parsed for it.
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
							if (page.newRels != null)
							{
								if (items != null)
								{
									// Paged results are appended after the items already held, so
									// successive fetches grow newRels; a null result leaves the
									// existing list untouched.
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
						// Case 10 deliberately falls through to 4, so its items also become the
						// specials and drive the empty check below.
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
							// Keeps the track id of the previous node across the replacement
							// below, taking trackId first and falling back to an id starting with
							// "T#"; otherwise it becomes the empty string.
							String tid = "";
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
							// Artist name is looked up under three attribute spellings in turn;
							// only the first lookup also replaces an empty string.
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
							// On view 1 with a loaded config, the catalog ids for new releases,
							// most popular and special offers are taken from the menus, and only
							// the remaining menus become page items; page.size is then not
							// updated.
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
						// Any unlisted fetchType ends in the catch below, so the view gets no
						// update at all.
						throw new Exception("No such field");
					}
					if (fetchType >= 0)
					{
						// Grouped search is never treated as empty here, even with no groups.
						if ((fetchType != 26) && ((items == null) || (items.length <= 0)))
						{
							if (getCurrentView() instanceof PageUpdateListenerEx) 
							{
								((PageUpdateListenerEx)getCurrentView()).onEmptyUpdate(fetchType);
							}
						}
						else if (getCurrentView() instanceof PageUpdateListener)
						{							
							// Banners are requested only for view 2 and only when the page has a
							// banner category.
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
				
				// The wait dialog is hidden after success or failure, but not on the early returns
				// for types 5 and missing data.
				hideWaitDialog();
			}
		}
		return page;
	}
	
	/**
	 * Builds bundle offers from the first response. Returns an empty array when "bundles" is
	 * absent and null when the root or the subscription list is missing. Entries whose model is
	 * neither "Bounded Pack" nor "Bundle" stay as blank items.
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
	 * Returns 5 for an installed installable item and 4 when the downloaded file is found; items
	 * with an update, or with downloadStatus 1 or 2, ask the IPC service instead. 0 means none of
	 * these applied.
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
	 * Returns the URI of the downloaded file or null. For types 9 and 10 a miss on the exact name
	 * retries with ever shorter base names under any extension, first in the type's folder, then
	 * folders for types 0 and 14; "a.b.mp3" tries "a.b.*" then "a.*". An IOException ends the
	 * search.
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
	 * Types 9 and 14 map to their own special folders; every other type, or a folder that resolves
	 * to null, falls back to folder 7. The filename is appended directly, so the folder name must
	 * end with a separator.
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
		
	static void installItem(final PageInfo currentPage, StoreEngine.AppStoreItem curItem, final AppsManager.AppsManagerListener listener) 
	{		
		String path;
		
		// On manufacturer 1 the item's URL is installed directly instead of a local file.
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
					// The caller's listener runs only when a page was given; with a null page it
					// is never called.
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
					// With no current view, the notice is retried once after 2000 ms and dropped
					// if there is still no view.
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
	
	
}
