package com.lanretec.silentstore;

import com.lanretec.framework.os.Telephony;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.ui.AppBase;
import com.lanretec.framework.ui.DialogBase;
import com.lanretec.framework.ui.MediaManager;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.JSONParser;
import com.lanretec.resource.ResourceBundle;
import java.util.Vector;

public class StoreApp extends AppBase implements IPCWrapper.IPCWrapperUIListener, Telephony.NetworkListener,
		MediaManager.MediaManagerListener {
	public static Vector downloadingItems;
	private float purchaseAccumulator;

	/**
	 * Mutable holder so anonymous callbacks can count down a shared value; it also serves as the
	 * lock for that count.
	 */
	class Counter {
		public int c;
	}

	/**
	 * Fetches details for every item in the page and notifies the current view once, after the
	 * last response arrives. With no items, no fetch is made and no update is sent.
	 */
	protected void LoadBundleItemsDetails(final PageInfo page) {
		int len = page.items.length;
		final Counter counter = new Counter();
		// Starts at the number of outstanding requests; each callback decrements it, and zero
		// means all have answered.
		counter.c = len;

		page.itemDetails = new StoreEngine.AppStoreItemDetails[len];
		// Holding the counter lock while requests are issued keeps callbacks on other threads from
		// decrementing until every request is out. If a callback runs on this same thread, it
		// re-enters the lock.
		synchronized (counter) {
			for (int i = 0; i < len; i++) {
				final int index = i;
				StoreEngine.getInstance().fetchItemDetails(page.items[i].id, new StoreEngine.AppStoreListener() {
					public void onCallback(int status, Vector items, Object param) {
						synchronized (counter) {
							// Decremented even when the response is an error, so a failed item
							// still counts as answered and leaves a null slot in itemDetails.
							counter.c--;
							// Create a list of AppStoreItem and pass it back to
							// the rating listener object.
							try {
								if (!checkJsonError(items, true, status)) {
									JSONParser.JSONObject json = (JSONParser.JSONObject) items.elementAt(0);
									// The slot index is fixed per request, so details land in item
									// order whatever order responses come back in.
									page.itemDetails[index] = getDetailsFromProxy(json, false);
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}

							// Only the callback that brings the count to zero sends the update.
							if ((counter.c == 0) && (getCurrentView() instanceof PageUpdateListener))
								((PageUpdateListener) getCurrentView()).onUpdate(10, page);
						}
					}
				});
			}
		}
	}

	/**
	 * itemsOnly selects the purchased list with paging; otherwise the subscribed list is read from
	 * page 0, and active subscriptions are appended as bundles.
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
					// The downloading list is merged in only when the page is built for the first
					// time. Later pages add only purchased items.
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
									// Step back so the element that shifted into slot j is also
									// compared.
									j--;
								}
							}
						}

						// check if an item in the list becomes available for download and removes it from downloading list
						if (purchItems != null) {
							for (i = 0; i < downloadingItems.size(); i++) {
								for (j = 0; j < purchItems.length; j++) {
									if (((StoreEngine.AppStoreItem) downloadingItems.elementAt(i)).id.equals(purchItems[j].id)) {
										downloadingItems.removeElementAt(i);
										// The item is now delivered, so drop it from the
										// downloading list. Step back because the next element
										// shifted into slot i, and stop scanning purchases for the
										// removed entry.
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
							if (currItem.type == 15) {
								currItem.subItems = new Vector();
							} else if (currItem.type == 2457) {
								// Items of this type are only counted, not shown, so
								// clientUpdatesNb can differ from the number of entries added.
								page.clientUpdatesNb++;
								continue;	//don't add to the store results
							} else {
								currItem.downloadStatus = checkDownload(currItem);
								// Items of type 14 are never rate-eligible.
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
		StoreEngine.getInstance().fetchMyAccount(inventoryListTypes, "", 0, true, new StoreEngine.AppStoreListener() {
			public void onCallback(int status, Vector items, Object param) {
				if (!checkJsonError(items, true, status)) {
					Vector purchbundles = getBundlesFromSubscriptionInventoryInfos("activeSubscriptions",(JSONParser.JSONObject) items.elementAt(0), page);

					StoreEngine.AppStoreItem currItem = null;
					int i;

					if (purchbundles != null) {
						for (i = 0; i < purchbundles.size(); i++) {
							currItem = (StoreEngine.AppStoreItem) purchbundles.elementAt(i);
							// Stops on the subscription whose id matches; otherwise currItem is
							// reset so it stays null when nothing matches.
							if (currItem.id.equals(id)) {
								break;
							}
							currItem = null;
						}
					}

					if (page.itemsVector != null) {
						for (i = 0; i < page.itemsVector.size(); i++) {
							// Every entry with this id is removed and, if the subscription was
							// found, replaced in place with the fresh bundle. With no match the
							// entry is just dropped.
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
	 * Rebuilds curBundle.subItems from a fetch response. Locking the bundle keeps concurrent loads
	 * of the same bundle from interleaving the clear and the adds.
	 */
	void loadSubitems(StoreEngine.AppStoreItem curBundle, PageInfo page, boolean ifUpdate,
	                  boolean isTracks, int status, Vector items) {

		try {
			synchronized (curBundle) {
				if (!checkJsonError(items, false, status)) {
					// Cleared only on a successful response, so an error keeps the previous
					// sub-items.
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
						// This branch runs only when isTracks is false, so the package page key is
						// the one read here.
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
			// Marked loaded only when an update is actually sent to a listening view.
			curBundle.subItemsLoaded = true;
			((PageUpdateListener) getCurrentView()).onUpdate(9, page);
		}
	}

	/**
	 * Variant for loading several bundles that share one counter: only the response that brings it
	 * to zero refreshes the view.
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

	public void loadBundleOrAlbumSubItems(final StoreEngine.AppStoreItem curBundle, final PageInfo page, final boolean isTracks) {
		showWaitDialog();

		StoreEngine.getInstance().fetchCategoryOrPackage(isTracks, curBundle.id, 0,
			new StoreEngine.AppStoreListener() {
				public void onCallback(int status, Vector items, Object param1) {
					loadSubitems(curBundle, page, true, isTracks, status, items);
				}
			});

	}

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
						// Navigates back whether or not the recommendation succeeded.
						getStoreApp().goBack();
					}
				}

		);
	}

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

	public void purchaseGiftItem(final PageInfo page, final String targetSubscriber, String giftingMessage) {
		showWaitDialog();

		StoreEngine.getInstance().fetchGiftPurchased(page.currentNode.id, "", targetSubscriber, giftingMessage,
				new StoreEngine.AppStoreListener() {
					public void onCallback(int status, Vector items, Object param) {
						if (!checkJsonError(items, true, status)) {
							// The gift price is added only on success and before the dialog is
							// built, so a dialog failure does not undo it.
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
	 * isCheckClientUpdateProcess is cleared whenever no update screen is raised, and also on any
	 * call after the first.
	 */
	boolean isCheckClientUpdateProcess = false;
	boolean isRunOnce;
	boolean isClientUpdateWaitDialogShown = false;

	void showUpdateWait() {
		isClientUpdateWaitDialogShown = true;
		showWaitDialog(ResourceBundle.getString("TXT_UPDATE_START_DOWNLOAD"), 120000L);
	}

	public void purchaseItem(final StoreEngine.AppStoreItem curItem,
	                         String selectedProductOffer, final float price, int fl) {
		// Flag bits: 1 album, 2 client update, 4 go to my purchases, 8 delayed download, 0x10 no
		// thank-you message.
		final boolean isClientUpdate = (fl & 2) != 0;
		final boolean ifGotoMyPurchases = (fl & 4) != 0;
		final boolean isAlbum = (fl & 1) != 0;
		final boolean isDontShowThanksYou = (fl & 0x10) != 0;
		final boolean isDelayedDownload = (fl & 8) != 0;

		showWaitDialog();
		// A negative price is treated as free, e.g. -1 becomes 0, which also selects the
		// download-started message below.
		final float finalPrice = price < 0 ? 0 : price;

		StoreEngine.getInstance().fetchContentPurchase(curItem.id, selectedProductOffer,
			!isAlbum, new StoreEngine.AppStoreListener() {
				public void onCallback(int status, Vector items, Object param) {
					boolean emptyResponse = false;
					// An empty or missing object is not treated as an error. It means no delivery
					// item came with the purchase.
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
							// With no delivery item in the purchase response, a client update
							// requests delivery separately before downloading.
							StoreEngine.getInstance().fetchContentDelivery(curItem.id,
									true, new StoreEngine.AppStoreListener() {
										public void onCallback(int status, Vector items, Object param) {
											showUpdateWait();
											startDownload(curItem, ifGotoMyPurchases, null, status, items, null, finalPrice);
										}
									});
						}
					} else {
						if (isAlbum) {
							// For albums the price is added again when the thank-you dialog is
							// confirmed, on top of the addition after startDownload below.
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

						String msgId =  finalPrice == 0 ? "TXT_DOWNLOAD_STARTED" : "TXT_THANK_YOU_ITEM";
						startDownload(curItem, ifGotoMyPurchases, null, status, items,
								isDontShowThanksYou ? null : msgId, finalPrice, isDelayedDownload);
						purchaseAccumulator += finalPrice;
					}
				}
			});
	}

	public class ThankYouPageData {
		String msgId;
		float price;
		DialogBase.DialogListener listener;
		public ThankYouPageData(String msgId, float price, DialogBase.DialogListener listener) {
			this.msgId = msgId;
			this.price = price;
			this.listener = listener;
		}
	}

	public ThankYouPageData thankYouPageData = null;


	public void CheckAndSendODPClientUpdatesToCurrentView(final PageInfo page) {
		// Only the first call checks for a client update; later calls just clear the in-progress
		// flag.
		if (isRunOnce) {
			isCheckClientUpdateProcess = false;
			return;
		}

		isRunOnce = true;

	    StoreEngine.getInstance().fetchLatestClientVersion(new StoreEngine.AppStoreListener() {

			// Compares dotted numeric versions: 1 if version1 is newer, -1 if older, 0 if equal.
			// For example, "1.2.10" vs "1.2.9" gives 1 because parts compare as numbers. "1.2" vs
			// "1.2.0" gives -1 because the longer string wins. A non-numeric part that differs
			// throws NumberFormatException.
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
							// Scans from the end of otherVersions and takes the first entry newer
							// than the running version.
							for (int i = count - 1; i >= 0; i--) {
								//get odpVersion
								ProxyHelper.PROXY_Version version = new ProxyHelper.PROXY_Version((JSONParser.JSONObject)otherVersions.item(i));
								//compare to running version
								if (compareVersions(version.versionName, Variants.getVariant(0)) == 1) {
									//make updates available for selection
									page.updateVersion = version;
									if (getCurrentView() instanceof PageUpdateListener) {
										// Left set so the in-progress flag stays on while the
										// update screen handles it.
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

	@Override
	public void onClientUpdateInstall() {
		hideWaitDialog();
		isClientUpdateWaitDialogShown = false;
	}

	public void downloadItem(final StoreEngine.AppStoreItem curItem, final boolean ifGotoMyPurchases, final StoreEngine.AppStoreListener listener) {
		StoreEngine.AppStoreListener callback = new StoreEngine.AppStoreListener() {
				public void onCallback(int status, Vector items, Object param) {
					startDownload(curItem, ifGotoMyPurchases,listener, status, items, "TXT_DOWNLOAD_STARTED", 0);
				}
			};

		// When an update id is present it is delivered instead of the item itself, with the update
		// flag set.
		if(null == curItem.updateAvailable) {
			StoreEngine.getInstance().fetchContentDelivery(curItem.id, false, callback);
		} else {
			StoreEngine.getInstance().fetchContentDelivery(curItem.updateAvailable, true, callback);
		}
	}

	public void downloadItemFromBundle(final StoreEngine.AppStoreItem curItem, final StoreEngine.AppStoreListener listener) {
		showWaitDialog();
		StoreEngine.getInstance().fetchItemDetails(curItem.id, new StoreEngine.AppStoreListener() {
			public void onCallback(int status, Vector items, Object param) {
				if (!checkJsonError(items, true, status)) {
					JSONParser.JSONObject json = (JSONParser.JSONObject) items.elementAt(0);
					StoreEngine.AppStoreItemDetails itemDetails = getDetailsFromProxy(json, false);

					String selectedProductOffer = "";
					// Only the first billing model is used; without one, an empty offer id is
					// sent.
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
}
