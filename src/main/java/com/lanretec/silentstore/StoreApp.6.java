package com.lanretec.silentstore;
import com.lanretec.framework.os.Telephony;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.ui.AppBase;
import com.lanretec.framework.ui.DialogBase.DialogListener;
import com.lanretec.framework.ui.MediaManager;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.JSONParser.JSONBool;
import com.lanretec.framework.utils.JSONParser.JSONObject;
import com.lanretec.resource.ResourceBundle;
import com.lanretec.silentstore.StoreEngine.AppStoreItem;
import com.lanretec.silentstore.StoreEngine.AppStoreItemDetails;
import com.lanretec.silentstore.StoreEngine.AppStoreListener;
import java.util.Vector;

public class StoreApp extends AppBase implements IPCWrapper.IPCWrapperUIListener, Telephony.NetworkListener, MediaManager.MediaManagerListener 
{
	//Last downloaded item. Used until the profile is updated with the purchase
	public static Vector downloadingItems; 

	public IPCWrapper ipc;

	private float purchaseAccumulator = 0; // accumulator of purchases for all active session (since last exit)

	boolean isCheckClientUpdateProcess = false;
	boolean isClientUpdateWaitDialogShown = false;
	// item whose download is postponed until completeDelayedDownload() is called
	AppStoreItem delayedDownloadItem = null;

	/**
	*	Contains info about purchased item. 
	*/
	public class ThankYouPageData
	{
		public ThankYouPageData(String msgId, float price, DialogListener listener)
		{
			this.msgId = msgId;
			this.price = price;
			this.listener = listener;
		}
		String  msgId;
		float   price;
		DialogListener listener;
	}
	public ThankYouPageData thankYouPageData = null;
	

	boolean startDownload(final AppStoreItem curItem, boolean ifGotoMyPurchases, AppStoreListener listener, int result, Vector items, final String msgId, final float price)
	{
		return startDownload(curItem,ifGotoMyPurchases, listener, result, items, msgId, price, false);
	}
	
	/**
	 * Shared path for purchases, previews and delayed downloads. The result is forced to -1 on a
	 * JSON error, and the listener always sees the final result code. Returns true unless that
	 * error path ran, so a missing url or a failed addDownload returns false without calling the
	 * listener.
	 */
	boolean startDownload(final AppStoreItem curItem, boolean ifGotoMyPurchases, AppStoreListener listener, int result, Vector items, final String msgId, final float price, boolean isDelayedDownload)
	{
		if (!checkJsonError(items, true, result))
		{
			JSONObject json = (JSONObject)items.elementAt(0);
			ProxyHelper.PROXY_DeliveryOperationResultList results = new ProxyHelper.PROXY_DeliveryOperationResultList(json);
			// No download url means nothing can be queued. Only the wait dialog is closed here,
			// and the listener is never called on this path.
			if (results.url == null)
			{
				hideWaitDialog();
				isClientUpdateWaitDialogShown = false;
				return false;
			}
			curItem.deliveryTransactionID = results.deliveryTransactionID;
			curItem.url = results.url;
			// The item is filled from the delivery result before queuing, because addDownload and
			// completeDelayedDownload both read these fields back from the item.
			curItem.downloadStatus = 2;
			curItem.fileName = removeSpecialCharacters(results.originalFileName);
			curItem.packageName = results.packageName;
			// A delayed download stores the item and its price instead of queuing now. A second
			// delayed call before completeDelayedDownload() overwrites the first item.
			if (!isDelayedDownload)
			{
				// addDownload returning 0 means the item was not queued. The wait dialog stays
				// open on this path, and the listener is not called.
				if (ipc.addDownload(curItem.id, curItem.fileName, curItem.type, curItem.url, curItem.deliveryTransactionID,
													formatPrice("", price, ""), getCatalogMappingKey()) == 0)
				{
					FactoryLogger.getLogger().write(3, "STORE_APP", "NOT DOWNLOADED: ID="+curItem.id+" "+curItem.fileName);
					isClientUpdateWaitDialogShown = false;
					return false;
				}
			}
			else
			{
				this.delayedDownloadItem = curItem;
				delayedDownloadItem.suggestedPrice = price;
			}

			// The item goes to the front of downloadingItems so My Purchases can show it before
			// the profile lists the purchase. It is marked virtual and not rateable.
			if (ifGotoMyPurchases)
			{
				hideWaitDialog();
				if (downloadingItems == null)
				{
					downloadingItems = new Vector();
				}
				curItem.rateEligible = false;
				curItem.isVirtualItem = true;
				downloadingItems.insertElementAt(curItem, 0);
				if (msgId == null) //no thank you page
				{
					openMyPurchasesPage();
				}
				else
				{
					// A free item gets no thank-you dialog. The message text is shown in a wait
					// dialog with a 60000 ms timeout while My Purchases opens.
					if (price == 0) //free content
					{
						showWaitDialog(ResourceBundle.getString(msgId), 60000);
						openMyPurchasesPage();
					}
					else
					{
						// The data is kept in thankYouPageData so checkReopenThankYouPage() can
						// show the dialog again until the user confirms it. Confirming clears the
						// data and opens My Purchases.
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
	 * Queues the item stored by startDownload with isDelayedDownload set, using its saved price.
	 * The stored item is cleared whether or not queuing works, so each item is tried only once.
	 * Returns false when nothing was stored or addDownload returned 0.
	 */
	public boolean completeDelayedDownload()
	{
		boolean ret = false;
		if (delayedDownloadItem != null)
		{
			if (ipc.addDownload(delayedDownloadItem.id, delayedDownloadItem.fileName, delayedDownloadItem.type, delayedDownloadItem.url, delayedDownloadItem.deliveryTransactionID,
												formatPrice("", delayedDownloadItem.suggestedPrice, ""), getCatalogMappingKey()) == 0)
			{
				FactoryLogger.getLogger().write(3, "STORE_APP", "NOT DOWNLOADED: ID="+delayedDownloadItem.id+" "+delayedDownloadItem.fileName);
			}
			else 
				ret = true;
			delayedDownloadItem = null;
		}
		return ret;
	}
	
	public void cancelSubscription(final AppStoreItem curItem, final AppStoreListener listener)
	{
		showWaitDialog();
		final String oldSubscriptionOfferId = curItem.subscriptionOfferId;
		StoreEngine.getInstance().fetchCancelSubscription(oldSubscriptionOfferId, new AppStoreListener() {
			public void onCallback(int result, Vector items, Object param)
			{
				if(!checkJsonError(items, true, result))
				{
					// The server's "results" object must hold a boolean operationStatus. Only true
					// is reported to the listener as success (0); false or a missing object is
					// reported as -1.
					JSONObject obj = ((JSONObject)((JSONObject)items.elementAt(0)).fieldValue("results"));
					if(obj != null)
					{
						JSONBool operationStatus = (JSONBool)obj.fieldValue("operationStatus");
						if(operationStatus.getBool())
						{
							// Both success and failure in this branch call the listener without a
							// null check, so callers must pass one. Only the JSON-error branch
							// checks for null.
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
	
	public void renewSubscription(final AppStoreItem curItem, boolean isRenew, final AppStoreListener listener)
	{
		showWaitDialog();
		final String oldSubscriptionOfferId = curItem.subscriptionOfferId;
		// Renew keeps the current offer id, and upgrade switches to the upgrade offer id. The
		// current id is still sent so the server knows which subscription to replace.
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
							// Only the first price entry of the offer is used. Its plan id drives
							// the request, and its price is shown on the thank-you page and added
							// to purchaseAccumulator.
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
													// The price is added only after the user confirms
													// the thank-you dialog. A dialog that is never
													// confirmed does not count toward the session total.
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
	
	void showThankYouPage(ThankYouPageData data)
	{
		String priceString = formatPrice("", data.price, "");
		String msg = CommonUtils.format(ResourceBundle.getString(data.msgId), new String[] { priceString } );
		getStoreApp().showQueryDialog(null, msg, ResourceBundle.getString("TXT_CONTINUE"), null, data.listener, null);
	}

	/**
	 * Shows a pending thank-you dialog again, for example after the screen is rebuilt, as long as
	 * it has not been confirmed.
	 */
	public void checkReopenThankYouPage()
	{
		if(thankYouPageData != null)
		{
			showThankYouPage(thankYouPageData);
		}
	}

	public void showPreview(final AppStoreItem curItem)
	{
		showWaitDialog();
		StoreEngine.getInstance().fetchItemPreviewDeliveryOperation(curItem.id, new AppStoreListener() {
			public void onCallback(int result, Vector items, Object param)
			{
				// A preview is free and has no thank-you message, so startDownload opens My
				// Purchases directly.
				startDownload(curItem, true, null,  result, items, null, 0);
			}
		});
	}
	
	public void purchaseBundle(final PageInfo page)
	{
		showWaitDialog();
		// Only the first subscription model of the current node is bought. The node's
		// suggestedPrice, not the model price, is shown and added to the total.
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
	

	
	public void purchaseSubscription(final AppStoreItem curItem)
	{
		showWaitDialog();
		StoreEngine.getInstance().fetchPackage(curItem.id, 0, new AppStoreListener() {
			public void onCallback(int result, Vector items, Object param)
			{
				if (!checkJsonError(items, false, result))
				{
					JSONObject json = (JSONObject)items.elementAt(0);
					// The package node name comes from StoreSettings, defaulting to "package".
					JSONObject obj = (JSONObject)json.fieldValue(StoreSettings.get("STORE_PROXY_PACKAGE_PAGE", "package"));
					if (obj != null)
					{
						final AppStoreItemDetails details = getDetailsFromProxy(json, true);
						if (details.subscriptionModels != null)
						{
							for (int i=0; i<details.subscriptionModels.length; i++)
							{
								final int index = i;
								// Only the model whose id matches the item's offer id is bought.
								// If none matches, the loop ends without a purchase or a message.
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
									// Stops the scan once the first matching model is found, so
									// only one purchase is requested.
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

	protected void SendMostPopularToCurrentView(final PageInfo page, final String root, final int pageIndex)
	{
		// A fetch runs if checkMostPopular() returns 1 or a later page is asked for. Page 0 is
		// skipped when the check does not return 1.
		if (page.checkMostPopular() == 1 || pageIndex != 0)
		{
			if (root.equals(StoreSettings.get("STORE_PROXY_CATEGORY_PAGE", "category")))
			{
				String pagename = page.mostPopularCatalogId;
				// Pages of node type 6 request their category id with the "TTG__" prefix.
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

	protected void SendNewReleasesToCurrentView(final PageInfo page, final String root, final int pageIndex)
	{
		// Same rule as the most-popular fetch, using checkNewReleases() and update type 2.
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
	 * The root page is sent first, and its returned PageInfo is what the banner, new-release and
	 * most-popular fetches fill.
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

	protected void SendHomeToCurrentView(final PageInfo page)
	{
		// checkItems() returning 1 means the root must be fetched again. Otherwise only the
		// banner, new-release and most-popular sections are refreshed on the existing page.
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
	 * Maps engine error codes to view update codes: -11 to 104, -10 to 102, -2 and -4 to 101, and
	 * -3 to 103. Any other code sets lastUpdateType without sending an update.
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

}
