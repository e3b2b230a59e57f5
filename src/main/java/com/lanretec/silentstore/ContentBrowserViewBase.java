/*
 * Drives a store screen with a sliding drawer that holds three tabbed lists of store items: new
 * releases, most popular and special offers. onActivate stores the page data, and onLayout looks
 * up the layout items by name, wraps each list in a ListWrapper model, builds the tab model and
 * creates the timers. User actions arrive through onAction and onMenu, which switch tabs, open or
 * close the drawer, request more pages, rate items or open item pages. Results come back through
 * onUpdate and onEmptyUpdate, which refill the lists and show or hide the "show more" row.
 * onDeactivate destroys the timers and clears the layout references, so onLayout must run again
 * before the view is used.
 */
package com.lanretec.silentstore;

import com.lanretec.framework.os.Logger;
import com.lanretec.framework.os.impl.FactoryLogger;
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
import com.lanretec.framework.ui.layout.MainControl;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.SCTimer;
import com.lanretec.resource.ResourceBundle;

import java.util.Vector;

/**
 * Subclasses supply where the drawer lives and how far it travels, and say when the layout is
 * ready. This class keeps the tab, list and drawer state shared by the handlers below.
 */
public abstract class ContentBrowserViewBase extends ViewBase implements
		ControlLayout.LayoutListener, SCTimer.SCTimerListener, StoreApp.PageUpdateListenerEx,
		SliderListener.SliderOperations {

	/**
	 * Tag for every log line written by this view.
	 */
	private static final String LOG_TAG = "SLIDER_VIEW_BASE";
	/**
	 * True when the last new-releases result filled its final page exactly, which means more items
	 * may exist. It controls whether the "show more" row is added to the list container.
	 */
	private boolean listNewRelFulListShow = false;
	private boolean listMostPopFulListShow = false;

	/**
	 * Layout names of the three lists, indexed by the LIST_* constants, so the array order must
	 * match those values.
	 */
	private static final String[] itemNamesInXml = { "new_releases_list",
			"most_popular_list", "special_offers_list", };

	protected StoreApp.PageInfo currentPage;
	/**
	 * Called with false just before the drawer opens and with true while it closes, so a subclass
	 * can adjust its own items.
	 */
	protected abstract void onSliderMoving(boolean needToClose);

	protected abstract MainControl.ItemContainer getSliderParent();
	protected abstract int getSliderMaxHeight();
	protected abstract int getSliderMinHeight();
	/**
	 * sliderClose closes the drawer without animation 300 ms after layout. sliderEnabler is only
	 * destroyed here.
	 */
	private SCTimer sliderClose, sliderEnabler;
	SliderListener slider;
	/**
	 * One list model per LIST_* index. It stays null when the "lists" container is missing or
	 * after deactivation, and onAction bails out in that case.
	 */
	private ListWrapper[] sliderLists;
	private LayoutScrollItem scrollItemNewRel,scrollItemMostPop;
	private SCTimer scrollHideTimerNewRel,scrollHideTimerMostPop;
	private static final int SCROLL_HIDE_TIMEOUT = 500;
	private static final int SCROLL_MOVE_TIME = 500;
	/**
	 * Replaces the stored page only when either side lacks a node or the node ids differ.
	 * Returning to the same node keeps the existing page and the items already loaded for it.
	 */
	public void onActivate(Object ContextData) {
		if (ContextData != null) {
			StoreApp.PageInfo tempPage = ((StoreApp.Params)ContextData).pageInfo;
			if(currentPage== null || currentPage.currentNode==null || tempPage.currentNode==null || !currentPage.currentNode.id.equals(tempPage.currentNode.id))				
				currentPage = ((StoreApp.Params) ContextData).pageInfo;
		}
	}

	/**
	 * Destroys each timer before dropping it and clears every layout reference. Anything that
	 * still runs afterwards, such as the bundle fetch callback, must check these fields for null.
	 */
	public void onDeactivate() {

		 if(scrollHideTimerNewRel!=null){
			 scrollHideTimerNewRel.destroy();
			 scrollHideTimerNewRel = null;
		 }
		 if(scrollHideTimerMostPop!=null){
			 scrollHideTimerMostPop.destroy();
			 scrollHideTimerMostPop = null;
		 }
		 if (sliderClose != null) {
		    sliderClose.destroy();
			sliderClose = null;
		}
		if (sliderEnabler != null) {
		    sliderEnabler.destroy();
			sliderEnabler = null;
		}
		listsContainer = null;
		tabButtonsItems = null;
		sliderLists = null;
		listNewRelCont = null;
		listMostPopCont = null;
		listNewRel = null;
		listMostPop = null;
		listSpecialOffer = null;
		scrollItemNewRel = null;
		scrollItemMostPop = null;
		slider = null;
		// Resetting the remembered tab makes the next layout fall back to the new-releases tab.
		lastFocusedTab = 0;
	}

	public void onResume() {
		super.onResume();
		FactoryLogger.getLogger().write(LOG_TAG, "> > onResume");
	}

	/**
	 * Tab used when no tab is selected. switchLists updates it whenever it shows new releases or
	 * most popular.
	 */
	int lastFocusedTab = 0;
	private LayoutListItem tabButtonsItems;
	private LayoutListItem listNewRel, listMostPop, listSpecialOffer;

	private LayoutContainerItem listNewRelCont, listMostPopCont,
			listsContainer;
	private LayoutContainerItem confirmBubbleList, confirmBubbleListRev;
	private LayoutTextItem confirmBubbleTextList, confirmBubbleTextListRev;
	private static final int LIST_NEWRELEASES = 0;


	private static final int LIST_MOSTPOPULAR = 1;
	private static final int LIST_SPECIALOFFERS = 2;
	private static final int LISTS_NO = 3;

	/**
	 * Index of the tab whose list is showing, or -1 once the drawer is closed. Tapping that same
	 * tab again closes the drawer.
	 */
	private int lastSelectedList = -1;
	/**
	 * Zero-based page index of the last most-popular page loaded. The "full_list_most_pop" action
	 * increments it before requesting the next page.
	 */
	private int currentMostPopPage = 0;
	private int currentNewRelPage = 0;
	
	/**
	 * Tab indexes in the button list model, which match the LIST_* values in the same order.
	 */
	private static final byte BUTTON_NEW_RELEASES = 0;
	private static final byte BUTTON_MOST_POPULAR = 1;
	private static final byte BUTTON_SPECAIL_OFFERS = 2;
	
	@Override
	public void onLayout() {
		FactoryLogger.getLogger().write(LOG_TAG, "> > onLayout");
		ControlLayout control = getMainControl();

		// The slider listener takes the touch events from onTouch and holds the drawer state read
		// by the open and close methods.
		slider = new SliderListener(control, getSliderParent(), this);
		currentMostPopPage=0;
		currentNewRelPage=0;

		scrollItemNewRel = (LayoutScrollItem) control.getContainer().findItem(
				"list_scroll_new_rel");
		scrollItemMostPop = (LayoutScrollItem) control.getContainer().findItem(
				"list_scroll_most_pop");
		
		listNewRelCont = (LayoutContainerItem) control.getContainer()
				.findItem("new_releases_list_cont");
		listMostPopCont = (LayoutContainerItem) control.getContainer()
				.findItem("most_popular_list_cont");

		listNewRel = (LayoutListItem) control.getContainer().findItem(
				itemNamesInXml[LIST_NEWRELEASES]);
		listMostPop = (LayoutListItem) control.getContainer().findItem(
				itemNamesInXml[LIST_MOSTPOPULAR]);
		listSpecialOffer = (LayoutListItem) control.getContainer().findItem(
				itemNamesInXml[LIST_SPECIALOFFERS]);

		confirmBubbleList = (LayoutContainerItem) control.getContainer()
				.findItem("confirmBubbleList");
		confirmBubbleTextList = (LayoutTextItem) confirmBubbleList
				.getContainer().findItem("confirmText");
		confirmBubbleList.setVisible(false);
		confirmBubbleListRev = (LayoutContainerItem) control.getContainer()
				.findItem("confirmBubbleListRev");
		confirmBubbleTextListRev = (LayoutTextItem) control.getContainer()
				.findItem("confirmTextRev");
		confirmBubbleListRev.setVisible(false);
        // Page size used to work out the current page index and whether a "show more" row is
        // needed.
        int maxItems = StoreSettings.get("STORE_PROXY_MAX_ITEMS_SMALL", 10);
		

		listsContainer = (LayoutContainerItem) control.getContainer()
				.findItem("lists");
		if (listsContainer != null) {
			sliderLists = new ListWrapper[LISTS_NO];
			for (int i = 0; i < sliderLists.length; i++) {
				switch (i) {
				case LIST_NEWRELEASES: {
					sliderLists[i] = new ListWrapper(i, null);

					// Works out the paging state from data already loaded. With maxItems 10 and 20
					// items, the page index is 1 and 20%10 is 0, so the row is shown. With 25
					// items the page is still 1, but the remainder is 5, so it is hidden. With 5
					// items, 5/10-1 gives -1, which is clamped to page 0.
					if (currentPage.checkNewReleases() == 2) {
						currentNewRelPage = currentPage.newRels.length/maxItems -1;
						if(currentNewRelPage <0)
							currentNewRelPage=0;
						if(currentPage.newRels.length%maxItems == 0)
							listNewRelFulListShow = true;
						else
							listNewRelFulListShow = false;						
						sliderLists[i].setItems(currentPage.newRels);
						sliderLists[i].listItem.refresh();
                        enableShowMore(listNewRelCont,listNewRelFulListShow);
                        listNewRelCont.layoutItems();
					}
				}
					break;
				case LIST_MOSTPOPULAR: {
					sliderLists[i] = new ListWrapper(i, null);

					if (currentPage.checkMostPopular() == 2) {
						currentMostPopPage = currentPage.populars.length/maxItems -1;
						if(currentMostPopPage <0)
							currentMostPopPage=0;
						if(currentPage.populars.length%maxItems == 0)
							listMostPopFulListShow = true;
						else
							listMostPopFulListShow = false;												
						sliderLists[i].setItems(currentPage.populars);
						sliderLists[i].listItem.refresh();
                        enableShowMore(listMostPopCont,listMostPopFulListShow);
                        listMostPopCont.layoutItems();
					}
				}
					break;
				case LIST_SPECIALOFFERS: {
					sliderLists[i] = new ListWrapper(i, null);

					if (currentPage.checkSpecialOffers() == 2) {
						sliderLists[i].setItems(currentPage.specials);
						sliderLists[i].listItem.refresh();
					}
				}					
					break;
				}
			}
		}
		// The tab model is a fixed array of three labelled elements whose order matches the LIST_*
		// indexes.
		tabButtonsItems = (LayoutListItem) control.getContainer()
				.findItem("buttons");
		if (tabButtonsItems != null) {
			tabButtonsItems.setModel(new LayoutItem.ListModel() {
				LayoutItem.ListElement[] elements = {
						new LayoutItem.ListElement(null, new String[] { ResourceBundle
								.getString("TXT_SLIDER_NEW_RELEASES"), }),
						new LayoutItem.ListElement(null, new String[] { ResourceBundle
								.getString("TXT_SLIDER_MOST_POPULAR"), }),
						new LayoutItem.ListElement(null, new String[] { ResourceBundle
								.getString("TXT_SLIDER_SPECIAL_OFFERS"), }) };

				@Override
				public int getElementCount() {
					return elements.length;
				}

				@Override
				public LayoutItem.ListElement getElementAt(int index) {
					return elements[index];
				}
			});
		}

		
		// 300 ms after layout, the drawer is snapped shut without animation, and then any pending
		// client update is offered.
		sliderClose = new SCTimer(new SCTimer.SCTimerListener() {
			@Override
			public void scTimerOnTimer(Object context) {
				closeSliderDrawer(true);
				// once the slider is closed, offer a pending client update
				showUpdateDialog();
			}
		});
		sliderClose.setTimer(300);
		if(scrollItemNewRel!=null){
			scrollItemNewRel.setVisible(false);
			// Hides the new-releases scroll indicator when it fires. onScroll shows the indicator
			// and arms this timer again with SCROLL_HIDE_TIMEOUT.
			scrollHideTimerNewRel = new SCTimer(new SCTimer.SCTimerListener() {				
				@Override
				public void scTimerOnTimer(Object arg0) {
					if(scrollItemNewRel!=null){
						scrollItemNewRel.setVisible(false);
						scrollItemNewRel.redraw();
					}						
				}
			});
		}
		listNewRelCont.setListener(new LayoutItem.LayoutItemListener() {
			// Passes the visible window start, the window end and the total content height. With
			// offset 100, height 300 and max offset 600, that is 100, 400 and 900.
			protected void updateScroll() {
				if (scrollItemNewRel != null) {
					scrollItemNewRel.setScroll(listNewRelCont.getContainer()
							.getYScrollOffset(), listNewRelCont.getContainer()
							.getYScrollOffset()
							+ listNewRelCont.getContainer().getHeight(),
							listNewRelCont.getContainer().getYMaxScrollOffset()
									+ listNewRelCont.getContainer().getHeight());
				}
			}

			public void onScroll() {
				super.onScroll();
				if (scrollItemNewRel != null) {
					updateScroll();
					if(scrollHideTimerNewRel!=null){
						scrollItemNewRel.setVisible(true);
						scrollItemNewRel.redraw();
						scrollHideTimerNewRel.setTimer(SCROLL_HIDE_TIMEOUT);
					}
				}
			}
		});	
		
		if(scrollItemMostPop!=null){
			scrollItemMostPop.setVisible(false);
			// Same hide logic as the new-releases indicator, for the most-popular list.
			scrollHideTimerMostPop = new SCTimer(new SCTimer.SCTimerListener() {				
				@Override
				public void scTimerOnTimer(Object arg0) {
					if(scrollItemMostPop!=null){
						scrollItemMostPop.setVisible(false);
						scrollItemMostPop.redraw();
					}						
				}
			});
		}		
		listMostPopCont.setListener(new LayoutItem.LayoutItemListener() {
			// Same window calculation as the new-releases container, applied to the most-popular
			// container.
			protected void updateScroll() {
				if (scrollItemMostPop != null) {
					scrollItemMostPop.setScroll(listMostPopCont.getContainer()
							.getYScrollOffset(), listMostPopCont.getContainer()
							.getYScrollOffset()
							+ listMostPopCont.getContainer().getHeight(),
							listMostPopCont.getContainer().getYMaxScrollOffset()
									+ listMostPopCont.getContainer().getHeight());
				}
			}

			public void onScroll() {
				super.onScroll();
				if (scrollItemMostPop != null) {
					updateScroll();
					if(scrollHideTimerMostPop!=null){
						scrollItemMostPop.setVisible(true);
						scrollItemMostPop.redraw();
						scrollHideTimerMostPop.setTimer(SCROLL_HIDE_TIMEOUT);
					}
				}
			}
		});	

		
	}

	/**
	 * Back goes to the previous page only when the drawer is already closed. Otherwise it closes
	 * the drawer and stays here. When slider is null, closeSliderDrawer returns at once, so back
	 * does nothing.
	 */
	public void onMenu(int itemID, Object context) {
		switch (itemID) {
		case StoreApp.MENU_BACK:
			if (slider != null && slider.isSliderClosed) {
				StoreApp.getStoreApp().goBack();
				break;
			} else {
				closeSliderDrawer();
			}
			break;
		default:
			StoreApp.getStoreApp().onMenu(itemID, context);
		}
	}


	/**
	 * Delegates the menu entirely to the app, so this view adds no menu items of its own.
	 */
	public MenuItemWrapper[] getMenu(Object context) {
		MenuItemWrapper[] menu = StoreApp.getStoreApp().getMenu(context);
		return menu;
	}


	public void onMenuOpened() {

	}

	
	public void onMenuClosed() {

	}

	/**
	 * A touch with event 0 dismisses any visible confirm bubble. Every touch is then forwarded to
	 * the slider, and false is returned so other handlers still get the event.
	 */
	public boolean onTouch(int event, int x, int y) {
		if (event == 0
				&& currBubble != null) {
			currBubble.setVisible(false);
			currBubble.redraw();
		}
		if (slider != null) {
			slider.setTouch(event, x, y);
		}
		return false;
	}

	public boolean onKey(int event, int keyCode) {
		return false;
	}

	LayoutContainerItem currBubble;
	/**
	 * Any action first dismisses the open confirm bubble, so at most one bubble is shown.
	 */
	public boolean onAction(String id, int messageType) {
		if (currBubble != null) {
			currBubble.setVisible(false);
			currBubble.redraw();
		}
		ControlLayout control = getMainControl();
		if (sliderLists == null)
			return false;
		if (messageType == 2) {
			// The rate action applies to whichever of the two rateable lists is the selected tab.
			if (id.equals("rate") && tabButtonsItems.getSelectedIndex() == LIST_MOSTPOPULAR
					&& sliderLists[LIST_MOSTPOPULAR].listItem != null) {
				handleRate(LIST_MOSTPOPULAR);
				return true;
				
			} else if (id.equals("rate") && tabButtonsItems.getSelectedIndex() == LIST_NEWRELEASES && sliderLists[LIST_NEWRELEASES].listItem != null) {
				handleRate(LIST_NEWRELEASES);
				return true;
			} else if (id.equals("SpecialOfferAction")
					&& sliderLists[LIST_SPECIALOFFERS].listItem != null) {
				LayoutListItem listSpecialOffer = sliderLists[LIST_SPECIALOFFERS].listItem;
				int indx = listSpecialOffer.getSelectedIndex();
				LayoutItem.ListElement selectedElement = sliderLists[LIST_SPECIALOFFERS]
						.getElementAt(indx);
				StoreEngine.AppStoreItem curItem = sliderLists[LIST_SPECIALOFFERS].getAppStoreItemAt(indx);
				// Type 12 items are drawn as bundles in calculateElementAt and open the bundle
				// page here.
				if (curItem.type == 12) {
					StoreApp.getStoreApp().openBundlePage(curItem);
					return true;
				}
				if (curItem.type == 13) {
					// The first press on a type 13 item adds a confirm button to its row and shows
					// a bubble. Later presses, when the third button is already set, go straight
					// to purchaseSubscription.
					if (selectedElement.buttons.length < 3
							|| selectedElement.buttons[2] == null) {
						selectedElement.buttons = new String[] { null, null,
								ResourceBundle.getString("TXT_CONFIRM"), };
						listSpecialOffer.refreshElement(indx);
						StoreApp.getStoreApp().formatPrice("",
								curItem.suggestedPrice);
						confirmBubbleTextList.setText(CommonUtils.format(
								ResourceBundle.getString("TXT_CONFIRM_BUBBLE"),
								new String[] { "" }));
						confirmBubbleTextListRev
								.setText(CommonUtils
										.format(ResourceBundle
												.getString("TXT_CONFIRM_BUBBLE"),
												new String[] { "" }));

						MainControl.Rect moveRect = confirmBubbleList.rect();
						// dY is the center of the selected row, measured from the top of the
						// bubble's parent.
						int dY = listSpecialOffer.getAbsoluteY()
								+ listSpecialOffer.getElementRect(indx)
										.getCenterY()
								- confirmBubbleList.getItem().parent()
										.getAbsoluteY();
						LayoutContainerItem listItemConainer = (LayoutContainerItem) control
								.getContainer().findItem("sliding_content");
						LayoutButtonItem button0 = (LayoutButtonItem) listItemConainer
								.findItem("button0");
						// Rows below the first visible one get the bubble placed above the row.
						// The first visible row uses the reversed bubble placed below it. For
						// example, with firstVisible 0, index 0 gives 1 <= 0, which is false, so
						// the bubble goes below.
						if (listSpecialOffer.getFirstVisible() + 1 <= indx) {
							moveRect.move(0,
									dY - button0.getHeight() / 2 + 10
											- moveRect.getHeight());
							currBubble = confirmBubbleList;
						} else {
							moveRect.move(0, button0.getHeight() / 2 + dY + 10);
							currBubble = confirmBubbleListRev;
						}
						currBubble.getItem().parent()
								.moveItem(currBubble.getId(), moveRect, 0);
						currBubble.setVisible(true);
						currBubble.redraw();
					} else {
						StoreApp.getStoreApp().purchaseSubscription(curItem);
					}
					return true;
				}
			} else if (id.equals("full_list_most_pop")){
				// Shows a wait dialog, moves to the next page index and asks the app for that
				// page. The reply comes back through onUpdate or onEmptyUpdate.
				StoreApp.getStoreApp().showWaitDialog();
				currentMostPopPage++;
				StoreApp.getStoreApp().SendMostPopularToCurrentView(
						currentPage, getPromotedRootName(),currentMostPopPage);				
				return true;
			}else if (id.equals("full_list_new_rel")){
				StoreApp.getStoreApp().showWaitDialog();
				currentNewRelPage++;
				StoreApp.getStoreApp().SendNewReleasesToCurrentView(
						currentPage, getPromotedRootName(),currentNewRelPage);
				return true;
			}
		} else if (messageType == 3) {
			if (id.equals("buttons_list")) {
				// While a client update check is running, choosing special offers only records the
				// tab and shows a wait dialog, without switching lists.
				if (tabButtonsItems.getSelectedIndex() == BUTTON_SPECAIL_OFFERS
						&& StoreApp.getStoreApp().isCheckClientUpdateProcess) {
					lastSelectedList = tabButtonsItems.getSelectedIndex();
					StoreApp.getStoreApp().showWaitDialog();
					return true;
				}
				if (tabButtonsItems.getSelectedIndex() >= 0) {					
					switchLists();
					if (slider.isSliderClosed)
						openSliderDrawer();
				}
				return true;
			}
		} else if (messageType == 4) {
			if (id.equals("special_offers_list")
					&& sliderLists[LIST_SPECIALOFFERS].listItem != null) {
				LayoutListItem listSpecialOffer = sliderLists[LIST_SPECIALOFFERS].listItem;
				int indx = listSpecialOffer.getSelectedIndex();
				StoreEngine.AppStoreItem curItem = sliderLists[LIST_SPECIALOFFERS].getAppStoreItemAt(indx);
				if (curItem.type == 12) {
					StoreApp.getStoreApp().openBundlePage(curItem);
					return true;
				}
			} else if (id.equals("buttons_list")) {
				// A second tap on the tab that is already showing closes the drawer.
				if (tabButtonsItems.getSelectedIndex() == lastSelectedList)
					closeSliderDrawer();
				return true;
			}else if (id.equals(itemNamesInXml[LIST_NEWRELEASES])
					&& sliderLists[LIST_NEWRELEASES].listItem != null) {
				// A getSelectedIndex of -1 means no row is selected, and then the action is not
				// handled.
				int selectedIndx = sliderLists[LIST_NEWRELEASES].listItem
						.getSelectedIndex();
				if (selectedIndx != -1) {
					StoreEngine.AppStoreItem curItem = sliderLists[LIST_NEWRELEASES].getAppStoreItemAt(selectedIndx);
					StoreApp.getStoreApp().openItemDetailsPage(curItem);
					return true;
				}
			} else if (id.equals(itemNamesInXml[LIST_MOSTPOPULAR])
					&& sliderLists[LIST_MOSTPOPULAR].listItem != null) {
				int selectedIndx = sliderLists[LIST_MOSTPOPULAR].listItem
						.getSelectedIndex();
				if (selectedIndx != -1) {
					StoreEngine.AppStoreItem curItem = sliderLists[LIST_MOSTPOPULAR].getAppStoreItemAt(selectedIndx);
					StoreApp.getStoreApp().openItemDetailsPage(curItem);
					return true;
				}
			}
		} else if (messageType == 5 || messageType == 4) {
			if (id.equals(itemNamesInXml[LIST_NEWRELEASES])
					&& sliderLists[LIST_NEWRELEASES].listItem != null) {
				int selectedIndx = sliderLists[LIST_NEWRELEASES].listItem
						.getSelectedIndex();
				if (selectedIndx != -1) {
					StoreEngine.AppStoreItem curItem = sliderLists[LIST_NEWRELEASES].getAppStoreItemAt(selectedIndx);
					StoreApp.getStoreApp().openItemDetailsPage(curItem);
					return true;
				}
			// Item in most Popular List
			} else if (id.equals(itemNamesInXml[LIST_MOSTPOPULAR])
					&& sliderLists[LIST_MOSTPOPULAR].listItem != null) {
				int selectedIndx = sliderLists[LIST_MOSTPOPULAR].listItem
						.getSelectedIndex();
				if (selectedIndx != -1) {
					StoreEngine.AppStoreItem curItem = sliderLists[LIST_MOSTPOPULAR].getAppStoreItemAt(selectedIndx);
					StoreApp.getStoreApp().openItemDetailsPage(curItem);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Subclasses return true to have the page refilled through fillPage after special offers
	 * arrive.
	 */
	protected boolean resetPage() {
		return false;
	}

	/**
	 * Root name sent with paging requests, read from settings with "category" as the fallback.
	 */
	protected String getPromotedRootName() {
		return StoreSettings.get("STORE_PROXY_CATEGORY_PAGE", "category");
	}

	// Shows the update popup when a newer client version is pending
	protected void showUpdateDialog() {
		if (currentPage != null && currentPage.updateVersion != null) {
			StoreApp.getStoreApp().showQueryDialog(ResourceBundle.getString("TXT_ODP_UPDATE_TITLE"),ResourceBundle.getString("TXT_ODP_UPDATE_CONTENT_TEXT"), ResourceBundle.getString("TXT_ODP_UPDATE_COMMAND_BUTTON"),ResourceBundle.getString("TXT_ODP_UPDATE_IGNORE_COMMAND_BUTTON"),new DialogBase.DialogListener() {

				@Override
				public boolean onResult(int result, Object userData) {

					// Both choices end the update check and clear updateVersion, so the dialog is
					// offered only once per pending version. Only result 0 starts the purchase.
					StoreApp.getStoreApp().isCheckClientUpdateProcess = false;
					if (result==0) {					
						StoreEngine.AppStoreItem item = new StoreEngine.AppStoreItem();
						item.id = currentPage.updateVersion.orderingCode;
						item.packageName = StoreSettings.get("STOREAPP_PACKAGE_NAME","com.example.apppack123");
						item.type = 2457;
						StoreApp.getStoreApp().purchaseItem(item, "", 0, 2);
					}
					currentPage.updateVersion = null;
					return true;
				}
			}, null);
			
		}else if(StoreApp.getStoreApp().isClientUpdateWaitDialogShown){
			StoreApp.getStoreApp().showUpdateWait();
		}
	}

	/**
	 * Changes the container only when the row's presence differs from isShow. Repeated calls with
	 * the same flag do nothing. Removing uses removeAllAddedItems, which clears everything that
	 * was added to the container.
	 */
	protected void enableShowMore(LayoutContainerItem container,
			boolean isShow) {
		boolean exists = container.findItem("show_more") != null;
		if (exists && !isShow)
			container.removeAllAddedItems();
		else if (!exists && isShow)
			container.addItem("show_more", "show_more");
	}

	/**
	 * Moves the sliding content by the gap between the handle's current Y and the maximum height,
	 * animated over SCROLL_MOVE_TIME. It skips the move when that gap is zero.
	 */
	public void openSliderDrawer() {
		FactoryLogger.getLogger().write(LOG_TAG, "> > openSliderDrawer");
		slider.isSliderClosed = false;
		onSliderMoving(false);
		int adjustHeight = getSliderMaxHeight() - (slider.slidingHandle.getAbsoluteY());
		if (adjustHeight != 0 && slider.slidingContent != null) {
			MainControl.Rect moveRect = slider.slidingContent.rect();
			moveRect.move(0, adjustHeight);
			getSliderParent()
					.moveItem("sliding_content", moveRect, SCROLL_MOVE_TIME);
		}
		// With no tab selected, selects the tab of the first visible list. If no list is visible,
		// lastSelectedList keeps its previous value.
		if (tabButtonsItems != null && tabButtonsItems.getSelectedIndex() == -1) {
			if (listNewRel.getVisible())
				lastSelectedList = LIST_NEWRELEASES;
			else if (listMostPop.getVisible())
				lastSelectedList = LIST_MOSTPOPULAR;
			else if (listSpecialOffer.getVisible())
				lastSelectedList = LIST_SPECIALOFFERS;
			tabButtonsItems.setSelectedIndex(lastSelectedList);
		}
	}

	protected void closeSlider() {
		closeSliderDrawer(true);
	}

	protected void setSliderVisible(boolean isVisible) {
		slider.slidingContent.setVisible(isVisible);
	}

	protected boolean isPortrait() {
		// Orientation is inferred from the presence of an item named "portrait" in the layout.
		return getMainControl().getContainer().findItem("portrait") != null;
	}

	private ControlLayout getMainControl() {
		ControlLayout control = (ControlLayout) getControl();
		return control;
	}

	public void closeSliderDrawer() {
		closeSliderDrawer(false);
	}	
	/**
	 * isHiden true moves the drawer instantly and makes the content visible again. False animates
	 * the move. The state flags are reset even when the view is not initialized, but the layout is
	 * only touched after isInitialized().
	 */
	private void closeSliderDrawer(boolean isHiden) {
		if (slider == null)
			return;
		FactoryLogger.getLogger().write(LOG_TAG,
				"> > closeSliderDrawer - redraw:" + isHiden);
		slider.isSliderClosed = true;
		lastSelectedList = -1;
		if (isInitialized()) {
			ControlLayout control = getMainControl();
			LayoutListItem listSpecialOffer = (LayoutListItem) control
					.getContainer().findItem(
							itemNamesInXml[LIST_SPECIALOFFERS]);
			// Closing resets the special-offers selection and both scroll offsets, so the drawer
			// reopens at the top.
			listSpecialOffer.setSelectedIndex(0);
			listNewRelCont.getContainer().setScrollOffset(0, 0);
			listMostPopCont.getContainer().setScrollOffset(0, 0);
			onSliderMoving(true);
			
			// The move amount is the gap between the handle's current Y and the minimum height, so
			// the drawer ends at getSliderMinHeight.
			int adjustHeight = getSliderMinHeight() - (slider.slidingHandle.getAbsoluteY());

			MainControl.Rect moveRect = slider.slidingContent.rect();
			moveRect.move(0, adjustHeight);
			if (isHiden) {
				getSliderParent().moveItem(
						"sliding_content", moveRect, 0);
				FactoryLogger.getLogger().write(LOG_TAG,
						"> > > closeSliderDrawer - redraw");
				slider.slidingContent.setVisible(true);
				slider.slidingContent.redraw();
			} else {
				getSliderParent().moveItem(
						"sliding_content", moveRect, SCROLL_MOVE_TIME);
			}
			if (tabButtonsItems != null) {
				tabButtonsItems.setSelectedIndex(-1);
			}
		}
	}

	protected abstract boolean isInitialized();

	/**
	 * Binds itself as the model of the list named by its type index. The type then chooses how
	 * each row is built.
	 */
	private class ListWrapper extends ListModelEx {

		ListWrapper(int type, LayoutItem.LayoutItemListener listener) {
			super((LayoutListItem) getMainControl().getContainer().findItem(
					itemNamesInXml[type]));
			modelType = type;
			listItem.setModel(this);
			if (listener != null) {
				listItem.setListener(listener);
			}
		}

        public void setItems(StoreEngine.AppStoreItem[] items) {
            super.setAppStoreItems(items);
            listItem.refresh();
        }

		/**
		 * Returns null for a position with no item. Special offers use the bundle or subscription
		 * row, chosen by item type 12. The other two lists use the shared item template.
		 */
		public LayoutItem.ListElement calculateElementAt(int pos, boolean cash) {
			StoreEngine.AppStoreItem item = getAppStoreItemAt(pos);

			if (item == null) {
				return null;
			}
			LayoutItem.ListElement elm = null;
			switch (modelType) {
			case LIST_SPECIALOFFERS: {
				boolean isBundle = item.type == 12;
				elm = StoreApp.getStoreApp().generateListItemBundleSubscription(item.name, item.description, item.description2,
								isBundle ? ResourceBundle.getString("TXT_LIST_BUNDLE_BUY_BUTTON") : ResourceBundle.getString("TXT_LIST_SUBSCRIPTION_BUY_BUTTON"), isBundle);
				break;
			}	
			case LIST_MOSTPOPULAR:
			case LIST_NEWRELEASES:
				elm =  calculateItemTemplate(item, pos);
				break;
			default:
				break;	
			}

			return elm;
		}
	
	}

	/**
	 * Ignores out-of-range types and lists that were never found. Otherwise the app rates the
	 * selected row of that list.
	 */
	private void handleRate(int type) {
		if (type < LISTS_NO && sliderLists[type] != null
				&& sliderLists[type].listItem != null) {
			int index = sliderLists[type].listItem.getSelectedIndex();
			StoreApp.getStoreApp().rateItem(sliderLists[type],
					sliderLists[type].listItem, index);
		}
	}

	/**
	 * Hides, disables and unfocuses all three lists, then enables only the list of the selected
	 * tab. With no tab selected, it falls back to lastFocusedTab and selects that tab.
	 */
	public void switchLists() {
		if (listNewRel == null || listMostPop == null || listSpecialOffer == null)
			return;
		listNewRelCont.setEnabled(false);
		listNewRelCont.setFocused(false);
		listNewRelCont.setVisible(false);
		listNewRel.setVisible(false);
		listNewRel.setEnabled(false);
		listNewRel.setFocused(false);
		listMostPopCont.setEnabled(false);
		listMostPopCont.setFocused(false);
		listMostPopCont.setVisible(false);
		listMostPop.setVisible(false);
		listMostPop.setEnabled(false);
		listMostPop.setFocused(false);
		listSpecialOffer.setVisible(false);
		listSpecialOffer.setEnabled(false);
		listSpecialOffer.setFocused(false);
		
		lastSelectedList = tabButtonsItems.getSelectedIndex();
		if(lastSelectedList==-1){
			lastSelectedList = lastFocusedTab;
			tabButtonsItems.setSelectedIndex(lastSelectedList);
		}

		switch (lastSelectedList) {
		case LIST_NEWRELEASES:
			listNewRelCont.setEnabled(true);
			listNewRelCont.setFocused(true);
			listNewRelCont.setVisible(true);
			listNewRel.setVisible(true);
			listNewRel.setEnabled(true);
			if(listNewRel.getModel()!=null)
				listNewRel.refresh();
			
            enableShowMore(listNewRelCont,listNewRelFulListShow);
     
            listNewRelCont.layoutItems();
            
			lastFocusedTab = lastSelectedList;
			break;
		case LIST_MOSTPOPULAR:
			listMostPopCont.setEnabled(true);
			listMostPopCont.setFocused(true);
			listMostPopCont.setVisible(true);
			listMostPop.setVisible(true);
			listMostPop.setEnabled(true);
			if(listMostPop.getModel()!=null)
				listMostPop.refresh();
			enableShowMore(listMostPopCont,listMostPopFulListShow);
       
            listMostPopCont.layoutItems();
            
			lastFocusedTab = lastSelectedList;
			break;
		case LIST_SPECIALOFFERS:
			// When special offers have not been loaded, fetches them asynchronously. Meanwhile the
			// list is shown below with whatever it already holds.
			if (currentPage.checkSpecialOffers() == 0) {
                StoreApp.getStoreApp().showWaitDialog();
				StoreEngine.getInstance().fetchBundles(new StoreEngine.AppStoreListener() {
					@Override
					public void onCallback(int result, Vector items, Object userData) {
                        StoreApp storeApp = StoreApp.getStoreApp();
                        storeApp.hideWaitDialog();
						if (!storeApp.checkJsonError(items, true, result)) {
							currentPage.specials = storeApp.getBundelsFromResponse(items);
							// Checks for null because onDeactivate may have cleared these fields
							// before the reply arrives.
							if (currentPage.specials != null && listSpecialOffer != null && sliderLists != null) {
								listSpecialOffer.setVisible(true);
								listSpecialOffer.setEnabled(true);
								listSpecialOffer.setFocused(true);
								if (currentPage.specials.length > 0) {
                                    sliderLists[LIST_SPECIALOFFERS].setItems(currentPage.specials);
                                } else {
                                    listSpecialOffer.setEmptyText(ResourceBundle.getString("TXT_NO_SPECIAL_OFFERS"));
                                    listSpecialOffer.refresh();
                                }
							}
							if (resetPage()) {
				            	storeApp.fillPage(getId(), currentPage);
							}
						}
					}

				}, 2);
			}
			listSpecialOffer.setVisible(true);
			listSpecialOffer.setFocused(true);
			listSpecialOffer.setEnabled(true);
			if(listSpecialOffer.getModel()!=null)
				listSpecialOffer.refresh();
			break;
		}
	}

	/**
	 * Any exception is logged at info level and not passed on, so a bad update leaves the lists as
	 * they were.
	 */
	public void onUpdate(int type, StoreApp.PageInfo updatedPage) {
		try {
			ControlLayout control = getMainControl();
	        int maxItems = StoreSettings.get("STORE_PROXY_MAX_ITEMS_SMALL", 10);
			LayoutListItem listNewRel, listMostPop;
			switch (type) {
			case UPDATE_NEW_RELEASES:				
				currentPage.newRels = updatedPage.newRels;				
				if(currentPage.newRels.length%maxItems == 0)
					listNewRelFulListShow = true;
				else
					listNewRelFulListShow = false;				
				// Only a first-page state is corrected from the new size. For example, 30 items
				// with maxItems 10 gives page index 2.
				if(currentNewRelPage==0 && currentPage.newRels.length>maxItems)
					currentNewRelPage = currentPage.newRels.length/maxItems - 1;
				if (currentPage.newRels != null && currentPage.newRels.length > 0) {
					listNewRel = (LayoutListItem) control.getContainer().findItem(itemNamesInXml[LIST_NEWRELEASES]);
					sliderLists[LIST_NEWRELEASES].setItems(currentPage.newRels);
					listNewRel.refresh();					
					
		            enableShowMore(listNewRelCont,listNewRelFulListShow);
		        	listNewRelCont.layoutItems();
				}
				break;
			case UPDATE_MOST_POPULAR:
				currentPage.populars = updatedPage.populars;
				if(currentPage.populars.length%maxItems == 0)
					listMostPopFulListShow = true;
				else
					listMostPopFulListShow = false;	
				if(currentMostPopPage==0 && currentPage.populars.length>maxItems)
					currentMostPopPage = currentPage.populars.length/maxItems - 1;
				if (currentPage.populars != null && currentPage.populars.length > 0) {
					listMostPop = (LayoutListItem) control.getContainer().findItem(itemNamesInXml[LIST_MOSTPOPULAR]);
					sliderLists[LIST_MOSTPOPULAR].setItems(currentPage.populars);
					listMostPop.refresh();
		            enableShowMore(listMostPopCont,listMostPopFulListShow);
		        	listMostPopCont.layoutItems();
				}
				break;
			case UPDATE_SPECIALS:
				currentPage.specials = updatedPage.specials;
				if (currentPage.specials != null && currentPage.specials.length > 0) {
					sliderLists[LIST_SPECIALOFFERS].setItems(currentPage.specials);
				}
				break;
			default:
				// Any other update type is routed by the page's last update type. Types 1, 2, 3
				// and 7 lead to onEmptyUpdate.
				onError(currentPage.lastUpdateType);
				break;
			}
		} catch (Exception e) {
			FactoryLogger.getLogger().write(Logger.LOG_LEVEL_INFO, LOG_TAG, e);
		}
	}
	
	/**
	 * Only types 1, 2, 3 and 7 reach onEmptyUpdate, and every other type is ignored.
	 */
	void onError(int type){
		switch (type) {
		case 1:
		case 2:
		case 3:
		case 7:
			onEmptyUpdate(type);
			break;
		}
	}

	/**
	 * An empty reply for type 2 or 3 hides that list's "show more" row, since there is nothing
	 * more to load. Types 1 and 7 change nothing here.
	 */
	public void onEmptyUpdate(int type) {
		switch (type) {
		case 2:
			if(listNewRelFulListShow){				
				listNewRelFulListShow = false;
				enableShowMore(listNewRelCont,listNewRelFulListShow);
		        listNewRelCont.layoutItems();
			}
			break;
		case 3:
			if(listMostPopFulListShow){
				listMostPopFulListShow = false;
				enableShowMore(listMostPopCont,listMostPopFulListShow);
		        listMostPopCont.layoutItems();
			}
			break;
		}
	}
 
	/**
	 * Timer callback for this view: it shows the sliding content only when the timer context is
	 * that same item.
	 */
	public void scTimerOnTimer(Object context) {
		if (context != null && slider.slidingContent != null && context.equals(slider.slidingContent)) {
			slider.slidingContent.setVisible(true);
		}
	}
}
