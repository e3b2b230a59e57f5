/*
 * Shows the user's purchased store items in a list and lets them open, download, cancel, install,
 * launch and rate items, manage subscriptions and drill into bundles and albums in place.
 * onActivate builds the control and picks the PageInfo. onLayout finds the layout items and either
 * requests the purchases or replays onUpdate(9) from cached items. onUpdate fills an ItemsModel
 * and starts a one-second polling timer whose scTimerOnTimer refreshes download progress. onAction
 * dispatches clicks. All of these share currentPage, which holds the items, the clicked row, the
 * description flag, the open bundle and the saved scroll offset. ItemsModel inserts a description
 * row after the clicked item, and getListIndex maps list rows back to model indexes.
 */
package com.lanretec.silentstore;

import com.lanretec.framework.os.AppsManager;
import com.lanretec.framework.os.Logger;
import com.lanretec.framework.os.impl.FactoryAppsManager;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.ControlBase;
import com.lanretec.framework.ui.ControlLayout;
import com.lanretec.framework.ui.DialogBase;
import com.lanretec.framework.ui.MenuItemWrapper;
import com.lanretec.framework.ui.ViewBase;
import com.lanretec.framework.ui.layout.LayoutButtonItem;
import com.lanretec.framework.ui.layout.LayoutContainerItem;
import com.lanretec.framework.ui.layout.LayoutItem;
import com.lanretec.framework.ui.layout.LayoutListItem;
import com.lanretec.framework.ui.layout.LayoutScrollItem;
import com.lanretec.framework.ui.layout.LayoutTextItem;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.SCTimer;
import com.lanretec.resource.ResourceBundle;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Registered as the layout, timer, page-update and item-update listener, so StoreApp, the control
 * and the timers all call back into this instance.
 */
public class MyPurchasesView extends ViewBase implements ControlLayout.LayoutListener, SCTimer.SCTimerListener, StoreApp.PageUpdateListener, StoreApp.ItemUpdateListener {
	private static final String LOG_TAG = "MY_PURCHASES_VIEW";

	// Scroll hide timeout interval in msec
	static final int SCROLL_HIDE_TIMEOUT = 500;
	
	private ControlLayout control;
	/**
	 * PageInfo passed in through Params or created fresh in onActivate; it outlives the view and
	 * carries its state across visits, and this reference is cleared in onDeactivate.
	 */
	private StoreApp.PageInfo currentPage;
	/**
	 * Rebuilt on every onUpdate except type 28; while a bundle is open it holds that bundle's
	 * sub-items instead of the top-level list.
	 */
	private ItemsModel itemsModel;
	private LayoutContainerItem listContainer;
	private LayoutScrollItem scrollItem;
	/**
	 * Hides the scroll indicator SCROLL_HIDE_TIMEOUT ms after the last scroll event; created in
	 * onLayout only when a "list_scroll" item exists.
	 */
	protected SCTimer scrollHideTimer;
	/**
	 * Download-progress polling timer, created in onUpdate and re-armed after each tick and after
	 * each download start.
	 */
	private SCTimer timer;
	public LayoutListItem itemsList;
	/**
	 * Page size from settings, defaulting to 40; a value of 0 keeps the show-more button hidden.
	 */
	int maxItems = StoreSettings.get("STORE_PROXY_MAX_ITEMS", 40);
	/**
	 * Last downloaded type 9 item picked from the list, later handed to the ringtone and
	 * contact-menu handlers.
	 */
	StoreEngine.AppStoreItem selectedItem = null;

	/**
	 * Resource strings are read once, when the view object is constructed.
	 */
	final String resRateButtonCaption = ResourceBundle.getString("TXT_RATE");

	final String bundleStr = ResourceBundle.getString("TXT_BUNDLE");
	final String albumStr = ResourceBundle.getString("TXT_ALBUM"); 
	final String remainDownloadsStr = ResourceBundle.getString("TXT_REMAINING_DOWNLOADS");
	final String trackNumbersStr = ResourceBundle.getString("TXT_TRACK_NUMBERS");

	// Notifies view that it is deactivated
	public void onDeactivate() {		
		// Stores the offset relative to the minimum scroll offset so it can be restored later by
		// adding the minimum back; for example, an offset of 340 with a minimum of 40 is saved as
		// 300.
		if (listContainer != null)
			currentPage.listScrollOffset = 
				listContainer.getContainer().getYScrollOffset() - 
				listContainer.getContainer().getYMinScrollOffset();

		// Timers are destroyed before the fields are nulled; a tick that still runs afterwards
		// hits the catch in scTimerOnTimer and does not re-arm.
		if (timer != null) {
			timer.destroy();
			timer = null;
		}
		
		if (scrollHideTimer != null) {
			scrollHideTimer.destroy();
			scrollHideTimer = null;
		}

		// Asynchronous callbacks that arrive after this point see null fields; onItemUpdate guards
		// against that with its null checks and try block.
		control = null;
		itemsList = null;
		itemsModel = null;
		currentPage = null;
		scrollItem = null;
		listContainer = null;

		StoreApp.getStoreApp().onViewClosedCleanup();
	}
	
	// Returns menu descriptor
	public MenuItemWrapper[] getMenu(Object context) {
		MenuItemWrapper[] menu = StoreApp.getStoreApp().getMenu(context);
		return menu;
	}

	// Handles menu item click
	public void onMenu(int id, Object context) {
		// Back first closes an open bundle and returns to the purchases list; only when no bundle
		// is open does it leave the view.
		switch (id) {
		case 7 : // back
			if (currentPage.currentShownBundle != null) {
				hideBundle();
			} else {
				StoreApp.getStoreApp().goBack();
			}
			break;
		default:
			StoreApp.getStoreApp().onMenu(id, context);
			break;
		}
	}

	// notifies view that menu has been opened
	public void onMenuOpened() {
	}
		
	// notifies view that menu has been closed
	public void onMenuClosed() {
	}
	
	// Handles key event
	public boolean onKey(int keyEvent, int keyCode) {
		return false;
	}

	// Handles touch event
	public boolean onTouch(int touchEvent, int x, int y) {
		return false;

	}
	
	private void updateShowMoreButton() {
		// The button appears only on the top-level list, only when paging is enabled and the list
		// is not empty, and only when both of these hold: the loaded count is below
		// lockerItemsSize + activeSubscriptionsSize - clientUpdatesNb, and maxItems is below
		// lockerItemsSize. Example: 40 loaded, 100 locker items, 5 subscriptions and 3 updates
		// gives 40 < 102 and 40 < 100, so the button is shown.
		boolean isShow = currentPage.currentShownBundle == null 
				&& maxItems != 0 
				&& !StoreApp.isNullOrEmpty(currentPage.itemsVector) 
				&& (currentPage.itemsVector.size() < (currentPage.lockerItemsSize + currentPage.activeSubscriptionsSize - currentPage.clientUpdatesNb)) 
				&& maxItems < currentPage.lockerItemsSize;

		// Presence is detected by the "show_more" id, so repeated calls add the button at most
		// once.
		boolean exists = listContainer.findItem("show_more") != null;

		if (exists && !isShow) {
			// removeAllAddedItems drops every item added to this container, not only the button.
			listContainer.removeAllAddedItems();
		} else if (!exists && isShow) {
			listContainer.addItem("show_more", "show_more");
		}

		// Once the button is not shown, subscriptions are requested a single time; setting the
		// flag right after the request keeps later calls from sending it again.
		if (!isShow &&
				!currentPage.isSubscriptionsFetched) {
			StoreApp.getStoreApp().SendMyPurchasedItemsToCurrentView(currentPage, false, true);
			currentPage.isSubscriptionsFetched = true;	
		}

		listContainer.layoutItems();
	}

	/**
	 * Only items at status 1 or 2 are polled. The method returns true when the status or the
	 * downloaded byte count changed. If checkDownload returns 0 for an item at 1, the result is
	 * ignored and the item stays at 1. Example: item at 2, check returns 2, bytes go from 1000 to
	 * 1500, so it returns true and the status is unchanged.
	 */
	private boolean updateDownloadingItemStatus(StoreEngine.AppStoreItem item) {
		boolean changed = false;
		if (item.downloadStatus == 1 ||
				item.downloadStatus == 2) {
			int status = StoreApp.checkDownload(item);
			if (status == 4) {
				item.updateAvailable = null; //show ready to install
			} else if (status == 2) {
				long size = item.currentDownloaded;
				getDownloadSize(item);
				if (item.currentDownloaded != size)
					changed = true;					
			} else if (item.downloadStatus == 1) {
				if (status == 3)
					changed = true;
				else if (status == 0)
					status = item.downloadStatus;
			}
			if (item.downloadStatus != status) {
				changed = true;
				item.downloadStatus = status;
			}					
		}
		return changed;
	}
	
	// gets download size information from downloader
	private void getDownloadSize(StoreEngine.AppStoreItem item) {
		// The downloader reply is split on commas; the first field becomes the downloaded bytes
		// and the second the total, for example "1500,4000". A malformed reply throws from
		// parseLong and the exception reaches the caller.
		String[] sizes = CommonUtils.split(StoreApp.getStoreApp().ipc.getDownloadSize(item.id), ',');
		item.currentDownloaded = Long.parseLong(sizes[0]);
		item.downloadSize = Long.parseLong(sizes[1]);
	}
	
	// Timer callback, called every 1 sec to update download status and size
	public void scTimerOnTimer(Object data) {
		// Collected across the loop so the bundle header is rebuilt at most once per tick.
		boolean isUpdateBundleText = false;
		try {
			for (int i = 0; i < itemsModel.getElementCount(); i++) {
			    StoreEngine.AppStoreItem item = (StoreEngine.AppStoreItem)itemsModel.getOtherItem(i);
				// Type 13 rows are skipped. A type 12 or 15 row counts as changed only when one of
				// its sub-items changed and has reached status 4.
				if (item != null && (item.type != 13)) {
					boolean itemChanged = false;
					if (item.type == 12 || item.type == 15) {
						for(int j=0; j < item.subItems.size();j++) {
						    StoreEngine.AppStoreItem subItem = (StoreEngine.AppStoreItem)item.subItems.elementAt(j);
							if (updateDownloadingItemStatus(subItem))
								if (subItem.downloadStatus == 4) {
									itemChanged = true;
								}
							if (subItem.downloadStatus != 2 &&
								subItem.downloadStatus == 1) {
								
							}
						}
					} else {
						// A plain item that just reached 4 while a bundle is open also updates the
						// header, because the header shows the count of sub-items not yet at 4 or
						// 5.
						itemChanged = updateDownloadingItemStatus(item);
						if (itemChanged && currentPage.currentShownBundle != null && item.downloadStatus == 4) {
							isUpdateBundleText = true; //showing bundle
						}
					}

					if (item.downloadStatus != 2 &&
							item.downloadStatus == 1) {						
						
					}

					// The model is updated by its own index, while the list row is found through
					// getListIndex so an open description row is taken into account.
					if (itemChanged) {
						itemsModel.updateElementAt(i);
						itemsList.refreshElement(getListIndex(i));
					}
				}
			}
			
			if (isUpdateBundleText) {
				updateCurrentShownBundle();
			}

			// Polling continues only through this call; an exception anywhere above skips it, and
			// the timer then stays idle until something sets it again.
			timer.setTimer(1000);
		} catch (Exception e) {
			FactoryLogger.getLogger().write(LOG_TAG, "closing MyPurchases scTimerOnTimer()");
		}
	}
	
	// Handles action
	public boolean onAction(String action, int actionEvent) {
		// Stays true for every recognised menu or item event; only events outside both groups
		// return false.
		boolean handled = true;
		int index = -1;
		
		if (StoreApp.getStoreApp().handleSearchAndHomeButtons(action, actionEvent, currentPage))
			return true;

		// item click actions
		if (actionEvent == 5 || actionEvent == 4) {
			if(action.equals("contacts_menu_list_action")) {
				StoreApp.getStoreApp().handleContactMenuAction(control, selectedItem);
				return true;
			} else if(action.equals("list_action") && itemsModel != null) {
			    int selectedIndex = itemsList.getSelectedIndex();
				int tmpClickedItem;
				
				// Maps the selected row to a model index when a description row is open. Rows
				// before the clicked item map directly, and rows after its description row shift
				// down by one. Selecting the clicked row or its description closes the
				// description. Example: clicked item 3 with its description at row 4; selecting
				// row 6 gives item 5, and selecting row 3 or 4 hides the text.
				if (!currentPage.isDescriptionShown) {
					tmpClickedItem = selectedIndex;
				} else {
					if (selectedIndex < currentPage.currentClickedItem) {
						tmpClickedItem = selectedIndex;
					} else if (selectedIndex <= currentPage.currentClickedItem + 1) {
						currentPage.isDescriptionShown = false; //hide text
						// The previously clicked row is re-rendered so its icon switches back from
						// "up_more_icon_big" to "more_icon_big".
						if (currentPage.currentClickedItem != -1) {
							int prevClickItem = currentPage.currentClickedItem;
							currentPage.currentClickedItem = -1;
							itemsModel.updateElementAt(prevClickItem);								
						}
						itemsList.refresh();
						listContainer.layoutItems();			
						return true;
					} else {
						tmpClickedItem = selectedIndex - 1;
					}
				}
				if (tmpClickedItem != -1) {
					StoreEngine.AppStoreItem item = (StoreEngine.AppStoreItem)itemsModel.getOtherItem(tmpClickedItem);
					if (item == null) {
						return true;
					}
					if (StoreApp.getStoreApp().getAppTypeForItem(item) == 1)
					{
						//not applicable for this app type
						return true;
					}
					
					// Opens the description row below a type 13 item; the previous row is
					// refreshed to reset its icon, and the list scrolls so the new description row
					// (clicked + 1) is visible.
					if (item.type == 13) {
						int prevClickItem = currentPage.currentClickedItem;                            
						currentPage.currentClickedItem = tmpClickedItem;   
						currentPage.isDescriptionShown = true; //show text
						if (prevClickItem != -1) {
							itemsModel.updateElementAt(prevClickItem);
						}
						itemsModel.updateElementAt(currentPage.currentClickedItem);
						itemsList.refresh();
                        listContainer.layoutItems();
						itemsList.makeElementVisible(currentPage.currentClickedItem + 1);
						
					} else if (item.type == 12 || item.restricted) {
						if (item.type == 12)
							StoreApp.getStoreApp().openBundlePage(item);
					} else {		
						StoreApp.getStoreApp().clearHistory();
						StoreApp.getStoreApp().openItemDetailsPage(item);
						
					}
				}
				return true;
			}
		}

		// menu click actions
		if (actionEvent == 2 &&
				!action.equals("close_menu") && !action.equals("do_not_close_menu")) {
			// Menu actions need the list, so without it the event is reported as unhandled.
			if (itemsList == null) 
				return false;
			// Converts the selected row to a model index; -1 stays -1 and blocks index-dependent
			// actions.
			index = getListIndex(itemsList.getSelectedIndex());
			if(action.equals("rate") && index >= 0) {
				StoreApp.getStoreApp().rateItem(itemsModel, itemsList, index);
			} else if (action.equals("show_more")) {
				// Requests the next page; the wait dialog opened here is closed by the next
				// onUpdate.
				StoreApp.getStoreApp().showWaitDialog();
				currentPage.fetchedPageNo++;
				StoreApp.getStoreApp().SendMyPurchasedItemsToCurrentView(currentPage, true, false);
			} else if(action.equals("cancel") && index >= 0 &&
					currentPage.currentClickedItem != -1 ) {
			    // Cancel acts on the item whose description row is open (currentClickedItem), not
			    // on the selected row. A result of -1 shows an error toast for 3 s; any other
			    // result shows the expiry date, and closing that dialog reloads bundles and
			    // subscriptions for this item id.
			    final StoreEngine.AppStoreItem curItem = (StoreEngine.AppStoreItem)itemsModel.getOtherItem(currentPage.currentClickedItem);
			    if (curItem != null) {
			    	StoreApp.getStoreApp().cancelSubscription(curItem, new StoreEngine.AppStoreListener() {
						public void onCallback(int result, Vector items, Object param) {
							StoreApp.getStoreApp().hideWaitDialog();
							if (result != -1) {
								String date = StoreApp.getStoreApp().getDateFromSeconds(curItem.expirationDate);
								String text = CommonUtils.format(ResourceBundle.getString("TXT_SUBSCRIPTION_CANCELLED_MSG"), new String[] { date });
								StoreApp.getStoreApp().showQueryDialog(null, text,
			   	                         ResourceBundle.getString("TXT_CMDCLOSE"), 
			   	                         null, 
			   	    					new DialogBase.DialogListener() {
   	        	    						public boolean onResult(int result, Object userData) {
   	        	    							StoreApp.getStoreApp().showWaitDialog();
   	        	    							StoreApp.getStoreApp().SendMyBundlesAndSubscrToCurrentView(currentPage, curItem.id);
   	            	    						return true;
   	        	    						}
   	            	                     }, null);
							} else {
								StoreApp.getStoreApp().showToastPopup(ResourceBundle.getString("TXT_ERROR_MCM"), 3000);
							}
						}
			    	});
			    }
			} else if((action.equals("renew") || action.equals("upgrade")) && 
					index >= 0 && currentPage.currentClickedItem != -1) {
			    // The same flow serves renew and upgrade; the boolean passed is true only for
			    // "renew". On success the bundles and subscriptions are reloaded.
			    final StoreEngine.AppStoreItem curItem = (StoreEngine.AppStoreItem)itemsModel.getOtherItem(currentPage.currentClickedItem);
				if (curItem != null) {
					StoreApp.getStoreApp().renewSubscription(curItem, action.equals("renew"),
								new StoreEngine.AppStoreListener() {
							public void onCallback(int result, Vector items, Object param) {
								if (result != -1) {
									StoreApp.getStoreApp().SendMyBundlesAndSubscrToCurrentView(currentPage, curItem.id);
								}else
								{
									StoreApp.getStoreApp().showToastPopup(ResourceBundle.getString("TXT_ERROR_MCM"), 3000);
								}
							}
					});
				}
			} else if(action.equals("downloadall")) {
				// Works only while a bundle is open, when the model holds that bundle's sub-items,
				// so index i addresses both. Tracks already at status 4, or with zero remaining
				// free downloads, are skipped; each other track is marked 1 and downloaded, and
				// its callback re-reads the real status.
				StoreEngine.AppStoreItem curItem = currentPage.currentShownBundle;
				if (curItem == null)
					return true;
				for(int i=0; i < curItem.subItems.size(); i++)
				{
				    final StoreEngine.AppStoreItem curTrack = (StoreEngine.AppStoreItem)itemsModel.getOtherItem(i);
					if (curTrack != null && 
							curTrack.downloadStatus != 4 &&
							curTrack.remainingFreeDownloads != 0) {
						curTrack.downloadStatus = 1;
						itemsModel.updateElementAt(i);
						itemsList.refreshElement(i);
						
						final int trackindex = i;
						StoreApp.getStoreApp().downloadItem(curTrack, false, new StoreEngine.AppStoreListener() {
							public void onCallback(int result, Vector items, Object param) {
								curTrack.downloadStatus = StoreApp.checkDownload(curTrack);
								itemsModel.updateElementAt(trackindex);
								itemsList.refreshElement(trackindex);
								StoreApp.getStoreApp().hideWaitDialog();
							}
						});
					}
				}
			} else if(action.equals("download") && index >= 0) {
			    StoreEngine.AppStoreItem curItem = (StoreEngine.AppStoreItem)itemsModel.getOtherItem(index);
	        	if (curItem == null)
	        		return true;

				// Type 12 and 15 items open in place. The description is closed, the top-level
				// scroll offset is saved, the header is built, and the model is swapped to the
				// sub-items, which are then shown from the top.
				if(curItem.type == 12 || curItem.type == 15) {
					currentPage.currentClickedItem = -1;
					currentPage.isDescriptionShown = false; //hide text if opened
					currentPage.currentShownBundle = curItem;
			    	if (listContainer != null)
			    		currentPage.listScrollOffset = 
							listContainer.getContainer().getYScrollOffset() - 
							listContainer.getContainer().getYMinScrollOffset();
					showBundle(curItem.type == 12);
					itemsModel.setOtherItems(currentPage.currentShownBundle.subItems);
					itemsList.setFirstVisible(0);
					itemsList.refresh();
					control.getContainer().getContainer().layoutItems();
					return true; 
				} else {
				
					// Status 0 or 3 starts a download. A non-virtual item with no free downloads
					// and no update opens its details page instead, unless it is inside an open
					// type 12 bundle; inside a type 15 album it still opens details.
					if(curItem.downloadStatus == 0 ||
							curItem.downloadStatus == 3) {
						if (!curItem.isVirtualItem &&
								curItem.remainingFreeDownloads == 0 && 
								curItem.updateAvailable == null &&
								(currentPage.currentShownBundle == null || 
								currentPage.currentShownBundle.type == 15)) {
							//check limit
							StoreApp.getStoreApp().clearHistory();
							StoreApp.getStoreApp().openItemDetailsPage(curItem);
							return true;
						}

						// The row is marked 1 before the request, so it shows the pending state at
						// once.
						curItem.downloadStatus = 1;
						itemsModel.updateElementAt(index);
						itemsList.refreshElement(index);
						
						downloadIt(index, curItem);
					} else if(curItem.downloadStatus == 1 || curItem.downloadStatus == 2) {
						StoreApp.getStoreApp().ipc.cancelDownload(curItem.id);
					} else if(curItem.downloadStatus == 4) {
						if(curItem.type == 9) {
							selectedItem = curItem;
							if(StoreApp.getStoreApp().arrivedFromSetRingtone) {
								StoreApp.getStoreApp().setRingtone(control, selectedItem);
							} else {
								LayoutButtonItem button = (LayoutButtonItem)control.getContainer().findItem("button0"); 
								StoreApp.getStoreApp().showBubbleSelectDialog(control, itemsList, index, button);
							}
						} else if (curItem.type == 10) {
							StoreApp.getStoreApp().setWallpaper(curItem);
						} else if (StoreApp.isInstallable(curItem) == false) {
							StoreApp.openItemInBrowser(curItem);
						} else {
							StoreApp.installItem(currentPage, curItem, null);
						}
					} else if(curItem.downloadStatus == 5) {
						// Type 170 is assigned in calculateElementAt to type 10 items whose file
						// ends in ".apk".
						if (curItem.type == 170) {
							UtilsOS.setWallPaper();
						} else {
							UtilsOS.runApplication(curItem.packageName, null, true);
						}
					}
				}
			}
		} else {
			// Event types other than item clicks and menu clicks fall through as unhandled.
			handled = false;
		}
		
		return handled;
	}

	/**
	 * The callback writes back the real download status, refreshes the row and closes the wait
	 * dialog. Items inside a type 12 bundle use the bundle download call, and the polling timer is
	 * restarted to track progress; timer must already exist, which onUpdate ensures for a
	 * non-empty list.
	 */
	private void downloadIt(final int index, final StoreEngine.AppStoreItem curItem) {
		StoreEngine.AppStoreListener listener = new StoreEngine.AppStoreListener() {
			public void onCallback(int result, Vector items, Object param) {
				curItem.downloadStatus = StoreApp.checkDownload(curItem);
				itemsModel.updateElementAt(index);
				itemsList.refreshElement(index);
				StoreApp.getStoreApp().hideWaitDialog();
			}
		};			
		if (currentPage.currentShownBundle != null && currentPage.currentShownBundle.type == 12) {
			StoreApp.getStoreApp().downloadItemFromBundle(curItem, listener);
		} else {
			StoreApp.getStoreApp().downloadItem(curItem, false, listener);
		}
		timer.setTimer(1000);
	}

	/**
	 * Expects currentShownBundle to be set already. That makes updateShowMoreButton remove the
	 * show-more button. Sub-items are requested only when none are present and none were loaded
	 * before. The header is rebuilt from "bundle_template": type 12 shows its description and
	 * hides "downloadall", while others show the company and show "downloadall" only while some
	 * track is not yet at status 4 or 5.
	 */
	private void showBundle(boolean isBundle) {
		updateShowMoreButton();
		if (currentPage.currentShownBundle.subItems.size() == 0 && !currentPage.currentShownBundle.subItemsLoaded)
			StoreApp.getStoreApp().loadBundleOrAlbumSubItems(currentPage.currentShownBundle, currentPage, !isBundle);

		LayoutContainerItem lci = (LayoutContainerItem)control.getContainer().findItem("Bundle_header");
		lci.removeAllAddedItems();
		lci.addItem("bundle_template", "bundle_template");  
		((LayoutTextItem)lci.findItem("Bundle1")).setText(currentPage.currentShownBundle.name);
		((LayoutTextItem)lci.findItem("Bundle3")).setText(bundle3Text(currentPage.currentShownBundle, isBundle));
		if (isBundle) {
			((LayoutTextItem)lci.findItem("Bundle2")).setText(currentPage.currentShownBundle.description);
			((LayoutButtonItem)lci.findItem("downloadall")).setVisible(false);
		} else {
			((LayoutTextItem)lci.findItem("Bundle2")).setText(currentPage.currentShownBundle.company);
			int remainDownloads = getRemainDownloads(currentPage.currentShownBundle);
			if (remainDownloads == 0) {
				((LayoutButtonItem)lci.findItem("downloadall")).setVisible(false);
			}else{
				((LayoutButtonItem)lci.findItem("downloadall")).setVisible(true);
			}
		}
        control.getContainer().layoutItems();
	}

	/**
	 * Reverses showBundle. The header is cleared, the top-level items are restored, show-more is
	 * re-evaluated, and the scroll offset saved when the bundle opened is re-applied.
	 */
	private void hideBundle() {
		currentPage.currentShownBundle = null;
		LayoutContainerItem lci = (LayoutContainerItem)control.getContainer().findItem("Bundle_header");
		lci.removeAllAddedItems();
		
		itemsModel.setOtherItems(currentPage.itemsVector);
		itemsList.refresh();	
		updateShowMoreButton();
		control.getContainer().getContainer().layoutItems();
		listContainer.getContainer().setScrollOffset(
				listContainer.getContainer().getXScrollOffset(), 
				currentPage.listScrollOffset + listContainer.getContainer().getYMinScrollOffset());
	}
			
	/**
	 * Refreshes the header texts of the open bundle in place without rebuilding the template; it
	 * does nothing when no bundle is open and skips the texts if the header is absent.
	 */
	private void updateCurrentShownBundle() {
		if (currentPage.currentShownBundle != null) {
			boolean isBundle = currentPage.currentShownBundle.type == 12;
			LayoutContainerItem lci = (LayoutContainerItem)control.getContainer().findItem("Bundle_header");
			if (lci != null) {
				if (isBundle) {
					((LayoutTextItem)lci.findItem("Bundle1")).setText(currentPage.currentShownBundle.name);
					((LayoutTextItem)lci.findItem("Bundle2")).setText(currentPage.currentShownBundle.description);
				}   
				else {
					((LayoutTextItem)lci.findItem("Bundle1")).setText(currentPage.currentShownBundle.name);
					((LayoutTextItem)lci.findItem("Bundle2")).setText(currentPage.currentShownBundle.company);
					int remainDownloads = getRemainDownloads(currentPage.currentShownBundle);
					if (remainDownloads == 0) {
						((LayoutButtonItem)lci.findItem("downloadall")).setVisible(false);
					}else{
						((LayoutButtonItem)lci.findItem("downloadall")).setVisible(true);
					}
				}
				((LayoutTextItem)lci.findItem("Bundle3")).setText(bundle3Text(currentPage.currentShownBundle, isBundle));
			}
			control.getContainer().layoutItems();
		}
	}

	String bundle1Text(StoreEngine.AppStoreItem bundle, boolean isBundle) {
		// Returns an empty string when the name is null.
		return bundle.name == null ? "" : bundle.name;
	}

	/**
	 * Counts sub-items not at status 4 or 5. Type 12 shows "Purchased on <date>", followed by the
	 * count when it is not zero; other types show only the count with the track text, or "" when
	 * it is zero. Example: 3 of 5 tracks pending gives "Purchased on <date>. 3 " followed by the
	 * remaining-downloads text.
	 */
	String bundle3Text(StoreEngine.AppStoreItem bundle, boolean isBundle) {
		int retainDownloads = 0;
		for(Enumeration f = bundle.subItems.elements(); f.hasMoreElements();) {
			StoreEngine.AppStoreItem item = (StoreEngine.AppStoreItem)f.nextElement();
			if (item.downloadStatus != 4 &&
					item.downloadStatus != 5) {
				retainDownloads ++;
			}
		}
		String text;
		if (isBundle) {
			text = "Purchased on " + StoreApp.getStoreApp().getDateFromSeconds(bundle.purchaseDate);
			if (retainDownloads != 0) {
				text += ". " + retainDownloads + " " + remainDownloadsStr;
			}
        } else {
			text = retainDownloads == 0 ? "" : retainDownloads + " " + trackNumbersStr;
        }
		return text;
	}

	/**
	 * Same count as bundle3Text; used to decide whether "downloadall" is visible.
	 */
	int getRemainDownloads(StoreEngine.AppStoreItem bundle) {
		int retainDownloads = 0;
		for(Enumeration f = bundle.subItems.elements(); f.hasMoreElements();) {
			StoreEngine.AppStoreItem item = (StoreEngine.AppStoreItem)f.nextElement();
			if (item.downloadStatus != 4 &&
					item.downloadStatus != 5) {
				retainDownloads ++;
			}
		}
		return retainDownloads;
	}

	// Called when view layout is initialised
	public void onLayout() {
		// Saves the offset when a previous layout already exists, so the restore below keeps the
		// position across re-layouts.
		if (listContainer != null)
			currentPage.listScrollOffset = 
				listContainer.getContainer().getYScrollOffset() - 
				listContainer.getContainer().getYMinScrollOffset();
		// The wait dialog has a 60 s timeout and is closed by onUpdate once items arrive.
		StoreApp.getStoreApp().showWaitDialog(ResourceBundle.getString("TXT_PLEASE_WAIT"), 60 * 1000);
			
		itemsList = (LayoutListItem)control.getContainer().findItem("items_list");
				
		StoreApp.getStoreApp().setHeaderLogo(control, ResourceBundle.getString("TXT_MYSTUFF_TITLE"), false);

		listContainer = (LayoutContainerItem)control.getContainer().findItem("lists");
		scrollItem = (LayoutScrollItem)control.getContainer().findItem("list_scroll");
		
		// The list stays disabled until onUpdate installs a model.
		itemsList.setEnabled(false);
		// With no cached items the first page is requested; otherwise the cached items are
		// replayed through onUpdate with type 9.
		if (currentPage.itemsVector == null) {
			StoreApp.getStoreApp().SendMyPurchasedItemsToCurrentView(currentPage, true, false);
		} else {
			onUpdate(9, currentPage);
		}

		control.getContainer().layoutItems();
		listContainer.getContainer().setScrollOffset(
    			listContainer.getContainer().getXScrollOffset(), 
    			currentPage.listScrollOffset + listContainer.getContainer().getYMinScrollOffset());

		// Prepare to handle scroll appearance
		if (scrollItem != null) {
			// The scroll indicator starts hidden; onScroll shows it and re-arms this timer, so it
			// disappears 500 ms after the last scroll.
			scrollItem.setVisible(false);
			scrollHideTimer = new SCTimer(new SCTimer.SCTimerListener() {
				public void scTimerOnTimer(Object data) {
					if (scrollItem != null) {
						scrollItem.setVisible(false);
						scrollItem.redraw();
					}
				}
			});
		}

		
		// Handle scroll position change
		listContainer.setListener(new LayoutItem.LayoutItemListener() {			
			// Passes the visible start, visible end and total extent. Example: offset 200, height
			// 400 and maximum offset 1000 give 200, 600 and 1400.
			protected void updateScroll() {
				if (scrollItem != null) {
					scrollItem.setScroll(listContainer.getContainer().getYScrollOffset(), 
						listContainer.getContainer().getYScrollOffset() + 
						listContainer.getContainer().getHeight(), 
						listContainer.getContainer().getYMaxScrollOffset() + 
						listContainer.getContainer().getHeight());
				}
			}
			
			public void onScroll() {
				super.onScroll();
				if (scrollItem != null) {
					updateScroll();
					if (scrollHideTimer != null) {
						scrollItem.setVisible(true);
						scrollItem.redraw();
						scrollHideTimer.setTimer(SCROLL_HIDE_TIMEOUT);
					}
				}
			}
		});
	}

	// Returns view id
	public int getId() {		
		return UIDefines.VIEW_ID_MY_STAFF_PURCHASES;
	}

	// Notifies view that it is activated
	public void onActivate(Object params) {
		// Without Params a new, empty PageInfo is used, so the first onLayout fetches from the
		// server.
		currentPage = params != null ? ((StoreApp.Params)params).pageInfo : new StoreApp.PageInfo();
		control = getUIManager().createControlLayout(ResourceBundle.getString("TXT_HOME_TITLE"), "myPurchases", this);
		control.initControl();
		// Paging restarts from the first page unless the cached pages are restored in onLayout.
		if (currentPage.itemsVector == null)
			currentPage.fetchedPageNo = 0;
		// Called on every activation, after the control has been created.
		StoreApp.getStoreApp().completeDelayedDownload();
	}

	// Notifies view that it is resumed
	public void onResume() {

	}

	// Called on view update, fills list and calls layout perform
	public void onUpdate(int updateType, final StoreApp.PageInfo updatedPage) {
		// Type 28 shows the page's bubble text. If showBuble reports failure, a single retry runs
		// after 2 s, and the text is cleared once a show is attempted.
		if (updateType == 28) {
			final SCTimer dialogTimer = new SCTimer(new SCTimer.SCTimerListener() {
				public void scTimerOnTimer(Object data) {
					StoreApp.getStoreApp().showBuble(control, updatedPage.bubbleText);
					updatedPage.bubbleText = null;
				}
			});
			if(!StoreApp.getStoreApp().showBuble(control, updatedPage.bubbleText)) {
				dialogTimer.setTimer(2000);
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "TEST", "wait 2 sec");
			} else {
				updatedPage.bubbleText = null;
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "TEST", "shown");
			}
		} else { 
			// Every other update type replaces the cached items and builds a fresh model before
			// anything is drawn.
			currentPage.itemsVector = updatedPage.itemsVector;	
			itemsModel = new ItemsModel(itemsList);
			itemsList.setEnabled(true);
			if (updatedPage.itemsVector == null ||
					updatedPage.itemsVector.size() == 0) {
				// With an empty list and no subscriptions fetched yet, updateShowMoreButton
				// decides not to show the button and so triggers the subscriptions request; the
				// empty text appears only after that round.
				if (!currentPage.isSubscriptionsFetched) {
					updateShowMoreButton();
				} else {
					//no items
					itemsList.setEmptyText(ResourceBundle.getString("TXT_MYPURCHASES_NO_ITEMS"));
					itemsList.setModel(itemsModel);
					itemsList.redraw();
	
					StoreApp.getStoreApp().hideWaitDialog();
				}
			} else {
				if (currentPage.currentShownBundle == null) {
					itemsModel.setOtherItems(updatedPage.itemsVector);
					itemsList.setModel(itemsModel);
				} else {
					// While a bundle is open the model shows its sub-items, and the description
					// row is closed.
					currentPage.currentClickedItem = -1;
					currentPage.isDescriptionShown = false; //hide text if opened
					showBundle(currentPage.currentShownBundle.type == 12);
					itemsModel.setOtherItems(currentPage.currentShownBundle.subItems);
					itemsList.setModel(itemsModel);
					itemsList.setFirstVisible(0);
				}
				itemsList.refresh();
				
				// A new polling timer is created for every non-empty update.
				timer = new SCTimer(this);
				timer.setTimer(1000);

				// The dialog is closed when subscriptions were already fetched, or when they still
				// are not fetched after updateShowMoreButton (the show-more button is showing). It
				// stays open when this call just triggered the subscriptions request, until that
				// response arrives.
				boolean showWaitDlg = false;
				if (!currentPage.isSubscriptionsFetched) {
					showWaitDlg = true;
				}
				updateShowMoreButton();
				if (!showWaitDlg || !currentPage.isSubscriptionsFetched)
					StoreApp.getStoreApp().hideWaitDialog();
			}
		}
	}

	public ControlBase getControl() {
		return control;
	}

	//corrects real list index after list item index depends on description show
	int getListIndex(int index) {
		if (index == -1) {
			index = -1;
		} else {
			if (index > currentPage.currentClickedItem && currentPage.currentClickedItem != -1)
				index--;
		}
		return index;
	}

	// notification on background download only operation error
	public void onError(String id, int errorCode) {
		FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "", "onError id=" + id + " has error: " + DownloadEngine.getErrorDescr(errorCode));
	}

	// refreshes the items list
	public void refresh() {
		itemsList.refresh();
	}

	// Called when an item is updated; installs it if possible and refreshes its list element
	public void onItemUpdate(String id) {
		for (int i = 0; currentPage != null && currentPage.itemsVector != null && i < currentPage.itemsVector.size(); i++) {
			final StoreEngine.AppStoreItem item = (StoreEngine.AppStoreItem)currentPage.itemsVector.elementAt(i);
			if (item.id.equals(id)) {
				final int index = i;
				if (StoreApp.isInstallable(item) && !StoreApp.isNullOrEmpty(item.packageName)) {
					StoreApp.installItem(currentPage, item, new AppsManager.AppsManagerListener() {
						public void callback() {
							AppsManager.AppDescriptor descr = FactoryAppsManager.getAppsManager().getAppDetails(item.packageName);
							if (descr != null && !descr.version.equals(item.version)) {
								item.updateAvailable = null;
							}
							try {
								itemsModel.updateElementAt(index, false);
								itemsList.refreshElement(getListIndex(index));
							} catch (Exception e) {
							}
						}
					});
				}
				break;
			}
		}
	}

	/**
	 * List model that inserts one description row after currentClickedItem while
	 * isDescriptionShown is set; other rows come from ListModelEx with their indexes shifted.
	 */
	class ItemsModel extends ListModelEx {		
		public ItemsModel(LayoutListItem list) {
			super(list);
		}

		public int getElementCount() {
			// The extra row is counted only while the description is shown.
			int count = super.getElementCount();
			
			if (currentPage != null && currentPage.isDescriptionShown)
				count++;
			
			return count;
		}

		public LayoutItem.ListElement getElementAt(int index) {
			// Rows after the description row read from index - 1; the row right after the clicked
			// item is built here from that item's subscription data.
			if (index > currentPage.currentClickedItem && currentPage.currentClickedItem != -1) {
				if (index != currentPage.currentClickedItem + 1) 
					return super.getElementAt(index - 1);
				else {
					StoreEngine.AppStoreItem item = (StoreEngine.AppStoreItem)getOtherItem(currentPage.currentClickedItem);
					LayoutItem.ListElement element = new LayoutItem.ListElement();
					// Seconds per day. The time left is computed in whole seconds and divided by k
					// with integer division, so 10.9 days gives 10.
					long k = 24 * 60 * 60;
					long secondsTillExpire = (item.expirationDate - System.currentTimeMillis()) / 1000;
					String expdate = StoreApp.getStoreApp().getDateFromSeconds(item.expirationDate);
					String text;
					if (item.subscriptionCanceled) {
						text = CommonUtils.format(ResourceBundle.getString("TXT_SUBSCRIPTION_CANCELED"), 
							new String[] {String.valueOf(item.leftDownloads)});
					} else {
						text = CommonUtils.format(ResourceBundle.getString("TXT_SUBSCRIPTION_PURCHASED"), 
							new String[] {expdate, 
								String.valueOf(CommonUtils.round(secondsTillExpire/k)), 
								String.valueOf(item.leftDownloads)}); 
					}
					
					String[] images = new String[]{null, "null_image", null, null,
	    						"back_blur"};
					String[] texts = new String[]{"", "", "", "", "", "", "", text};
					element.progresses = null;
					// Button slot 2 holds the type 12 caption when no downloads are left, at least
					// one full day remains and the subscription is not canceled. Slot 3 holds the
					// type 11 caption when an upgrade offer id exists, no downloads are left and
					// it is not canceled. Slot 4 holds the type 3 caption unless canceled.
					String[] buttons = new String[]{null, null,  
						(item.leftDownloads == 0) && ((secondsTillExpire/k) > 0) && !item.subscriptionCanceled ? 
							StoreEngine.ButtonType.getTextByType(12) : null,
						(item.subscriptionUpgradeOfferId != null && !item.subscriptionUpgradeOfferId.equals("")
								 && item.leftDownloads == 0 && !item.subscriptionCanceled) ? 
							StoreEngine.ButtonType.getTextByType(11) : null, 
						item.subscriptionCanceled ? null : StoreEngine.ButtonType.getTextByType(3)};
					
					element.images = images;
					element.texts = texts;
					element.buttons = buttons;

					return element;
				}
			}
			else
				return super.getElementAt(index);
		}

		
		String value(String s) {
			return s != null ? s : "";
		}
		
		/**
		 * Builds the row for model index index. Type 13 rows are text with a more or up icon. Type
		 * 12 rows put name, description and status in text slots 9 to 11. Type 15 rows put album
		 * texts in slots 0 to 2 and the type 13 caption in button slot 6, or slot 10 when
		 * restricted. Other items get the full download layout below.
		 */
		public LayoutItem.ListElement calculateElementAt(int index, boolean notNeedCheckDownloadSize) {
		    StoreEngine.AppStoreItem item = (StoreEngine.AppStoreItem)getOtherItem(index);
			LayoutItem.ListElement element = new LayoutItem.ListElement();
    		String listImage = "list_bg";
  	
    		if (item.type == 13) {
		    	element.images = new String[]{null, "null_image", null, currentPage.currentClickedItem == index ? "up_more_icon_big" : "more_icon_big", listImage};
		    	element.progresses = null;
		    	element.texts = new String[]{"", "", "", "", "", item.name, value(item.description), ""};
			    element.buttons = new String[]{null, null, null, null, null};		    	
    		} else {
	    		String imageId = StoreApp.getStoreApp().getItemImage(itemsList, this, index, item.image); 
	    		if (item.type == 12) {

	    			element.images = new String[]{null, "null_image", null, null, listImage};
	    			element.texts = new String[]{"", "", "", "", "", "", "", "", "", 
	    					bundle1Text(item, true),
	    					item.description,
	    					bundle3Text(item, true) 
	    			};
	    			
	    			element.progresses = null;
	    			element.buttons = new String[]{null, null, null, null, null, null, StoreEngine.ButtonType.getTextByType(13)};
	    		} else if (item.type == 15) {
	    			element.images = new String[]{imageId, "item_mask", "item_border_shadow", null, listImage};
	    			element.texts = new String[]{
	    					bundle1Text(item, false), //album name
	    					item.company, //album artist name 
	    					bundle3Text(item, false), //number of tracks
	    					"", "", "", "", ""};
	    			
	    			element.progresses = null;

	    			String text = StoreEngine.ButtonType.getTextByType(13);
		    		String[] buttons = new String[] {
		    				null, 
		    				null, null, null, null, null,
			    			item.restricted ? null : text,
		    				null, null, null, 
		    				item.restricted ? text : null};
		    		
		    		element.buttons = buttons;
	    		} else {
		    		String percents = null;
		    		String caption = null;

		    		// Changes the item itself, so later actions see type 170 for an ".apk" item of
		    		// type 10.
		    		if (item.fileName != null && item.fileName.endsWith(".apk")) {
		    			if (item.type == 10) {
		    				item.type = 170;
		    			}	    		
		    		}

		    		// During list refreshes the caller can skip the downloader query and reuse the
		    		// stored status.
		    		if (!notNeedCheckDownloadSize) 
		    			item.downloadStatus = StoreApp.checkDownload(item);
		    		
		    		LayoutItem.ProgressValues progress = null;
		    		LayoutItem.ProgressValues starsProgress = null;
		    		String rateButtonCaption = null;
		    		// Rate-eligible items show their own rating out of 5 unless both ratedTimes
		    		// and userRating are negative; others use the formatted aggregate rating. A
		    		// rate button appears only for eligible items with a rating bar.
		    		if (item.rateEligible) {
		    			if ((item.ratedTimes < 0 && item.userRating < 0)) {
	    					starsProgress = null;
	    				} else {
	    					starsProgress = new LayoutItem.ProgressValues(item.userRating, 5);
	    				}
		    		} else {
		    			starsProgress = StoreApp.getStoreApp().formatRateProgress(item);
		    		}
		    		
	    			if (starsProgress != null && item.rateEligible) {
	    	    		rateButtonCaption = resRateButtonCaption;
	    			} else {
	    				rateButtonCaption = null;
	    			}
	    				
					String dwnldButtonCaption = StoreEngine.ButtonType.getTextByType(StoreApp.getButtonType(item, 
							currentPage));
		    		switch (item.downloadStatus)
	    			{
	        		case 2:
		    		    if (!notNeedCheckDownloadSize) //if list is refreshing do not check
		    		    	getDownloadSize(item);
			    		// Progress shows only when the total is known. Example: 1500 of 4000 bytes
			    		// gives (int)37.5 = 37 of 100. A zero total falls through to case 1 and
			    		// shows no bar.
			    		if (item.downloadSize > 0) { //do not show progressbar if not started
			    		    percents = StoreApp.formatDownloadSize(item.currentDownloaded);
			    		    caption = StoreApp.formatDownloadSize(item.downloadSize);
							progress = new LayoutItem.ProgressValues(
							    	(int)(((float)item.currentDownloaded/(float)item.downloadSize)*100), 100);
                            starsProgress = null;
                            rateButtonCaption = null;
			    		    break;
			    		}
		    		    //download in progress but not started
	        		    // no break
	    			case 1:
	    				percents = null;
	    				caption = null;
	    				progress = null;
	    				starsProgress = null;
	    				rateButtonCaption = null;
		    		    break;
	        		case 3:
	        			// Virtual items other than type 14 get no rate button at status 3.
	        			if (item.isVirtualItem && item.type != 14) {
	        				rateButtonCaption = null;
	        			}
	        			break;
	        		default:
	        			break;
	    			}
	
	    			// Type 14 rows inside an open bundle use a compact layout with texts in slots
	    			// 9 and 10; at top level they use the standard image layout.
	    			if (item.type == 14) {
	    	    		if (currentPage.currentShownBundle != null) {
	    	    			element.images = new String[]{null, "null_image", null, null, listImage};
	        	    		element.texts = new String[]{"", "", "", 
	        	    				value(percents), 
	        	    				value(caption), 
	        	    				"", 
	        	    				"", "",
	        	    				"",
	        	    				value(item.name), 
	        	    				value(item.company), ""};
	    	    		} else {
	    	    			element.images = new String[]{imageId, "item_mask", "item_border_shadow", null, listImage};
	    		    		element.texts = new String[]{
	    		    				item.name, item.company, 
	    		    				percents == null ? StoreApp.getMediaTypeName(item.type) : "", 
	    		    				value(percents), 
	    		    				value(caption), 
	    		    				"", "", "", ""};
	    	    		}

	    				LayoutItem.ProgressValues[] progresses;
	    				progresses = new LayoutItem.ProgressValues[] {progress, null, null};
	    				element.progresses = progresses;
	    				
	    	    		// The cancel caption goes to button slot 6. The buy caption goes to slot
	    	    		// 7, or slot 9 when restricted. Any other caption goes to slot 0, or slot
	    	    		// 8 when restricted.
	    	    		if (dwnldButtonCaption != null && !dwnldButtonCaption.equals(ResourceBundle.getString("TXT_BTN_CANCEL"))) 
	    	    		{
	    	    			if (dwnldButtonCaption.equals(ResourceBundle.getString("TXT_BUY"))) {
				    			String[] buttons = new String[] {null, null, null, null, null, null, null,
				    					item.restricted ? null : dwnldButtonCaption, 
				    					null,
				    					item.restricted ? dwnldButtonCaption : null};
				    			element.buttons = buttons;
				    		} else {
				    			String[] buttons = new String[] {item.restricted ? null : dwnldButtonCaption, null, null, null, null, null,
				    					null,
				    					null,
				    					item.restricted ? dwnldButtonCaption : null};
				    			element.buttons = buttons;
				    		}
	    	    		} else {
	    	    			element.buttons = new String[]{null, null, null, null, null, null, dwnldButtonCaption};
	    	    		}
	    	    		
	    			} else {
	    	    		element.images = new String[]{imageId, "item_mask", "item_border_shadow", null, listImage};
	    	    		element.texts = new String[]{item.name, item.company, percents == null ? StoreApp.getMediaTypeName(item.type) : "", 
	    	    				value(percents), 
	    	    				value(caption), "", "", "", ""};
	    				LayoutItem.ProgressValues[] progresses;
	    				// Progress slot 0 holds the download bar; the rating bar sits in slot 1
	    				// for rate-eligible items and in slot 2 for the others.
	    				progresses = new LayoutItem.ProgressValues[] {progress, item.rateEligible ? starsProgress : null, !item.rateEligible ? starsProgress : null};
	    				element.progresses = progresses;
	    				// The uninstall caption is routed to slot 6 together with cancel, and the
	    				// rate button sits in slot 1 for both caption layouts that carry it.
	    				if (dwnldButtonCaption != null && !dwnldButtonCaption.equals(ResourceBundle.getString("TXT_BTN_CANCEL")) &&
	    						!dwnldButtonCaption.equals(ResourceBundle.getString("TXT_BTN_TO_UNINSTALL"))) 
	    	    		{
	    	    			if (dwnldButtonCaption.equals(ResourceBundle.getString("TXT_BUY"))) {
				    			String[] buttons = new String[] {null, null, null, null, null, null, null,
				    					item.restricted ? null : dwnldButtonCaption, 
				    					null,
				    					item.restricted ? dwnldButtonCaption : null};
				    			element.buttons = buttons;
				    		} else {
				    			String[] buttons = new String[] {item.restricted ? null : dwnldButtonCaption, rateButtonCaption, null, null,
				    					null, null,
				    					null,
				    					null,
				    					item.restricted ? dwnldButtonCaption : null};
				    			element.buttons = buttons;
				    		}
	    	    		} else {
	    	    			element.buttons = new String[]{null, rateButtonCaption, null, null, null, null, dwnldButtonCaption};
	    	    		}
	    			}
				}
    		}
			return element;
		}
	}
}
