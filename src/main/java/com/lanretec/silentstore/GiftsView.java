/*
 * Lists gift items in two tabs, sent and received, each backed by its own ItemsModel shown in the
 * single items_list widget. onActivate builds both models and loads the "gifts" layout. onLayout
 * then finds the widgets, attaches the current model, replays updates for models that already hold
 * items, and calls StoreApp.fillPage if either is still empty; results come back through onUpdate.
 * setTab swaps the list to the model of the selected tab, triggered by taps on the tab buttons or
 * by key focus reaching the unselected tab through TabFocusListener. Selecting a row opens an
 * acceptance page for a received gift not yet accepted, or a bundle or details page for a sent
 * item.
 */
package com.lanretec.silentstore;

import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.ControlBase;
import com.lanretec.framework.ui.ControlLayout;
import com.lanretec.framework.ui.MenuItemWrapper;
import com.lanretec.framework.ui.ViewBase;
import com.lanretec.framework.ui.layout.LayoutButtonItem;
import com.lanretec.framework.ui.layout.LayoutContainerItem;
import com.lanretec.framework.ui.layout.LayoutItem;
import com.lanretec.framework.ui.layout.LayoutListItem;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.DateFormatter;
import com.lanretec.framework.utils.SCTimer;
import com.lanretec.resource.ResourceBundle;

public class GiftsView extends ViewBase implements ControlLayout.LayoutListener, SCTimer.SCTimerListener, StoreApp.PageUpdateListener
{
	private ControlLayout control;
	
	private ItemsModel itemsModelSent;
	private ItemsModel itemsModelReceived;
	private ItemsModel currentModel;
	private LayoutListItem itemsList;
	private LayoutButtonItem radioSent;
	private LayoutButtonItem radioReceived;
	private LayoutContainerItem tabs;
	private StoreApp.PageInfo currentPage;
    /**
     * True selects itemsModelSent. It is set to true on each activation and flipped by the tab
     * buttons and TabFocusListener.
     */
    boolean sentTabSelected;

    /**
     * Captions and templates are read once per view instance. Each template is filled with a
     * single id by CommonUtils.format.
     */
    final String rateButtonCaption = ResourceBundle.getString("TXT_RATE");
	final String acceptedStr = ResourceBundle.getString("TXT_TEXT_ACCEPTED");
	final String sentStr = ResourceBundle.getString("TXT_TEXT_SENT");
	final String receivedAcceptedStr = ResourceBundle.getString("TXT_TEXT_RECEIVED_ACCEPTED");
	final String receivedRejectedStr = ResourceBundle.getString("TXT_TEXT_RECEIVED_REJECTED");

	@Override
	public void onDeactivate() {
		control = null;
		itemsModelSent = itemsModelReceived = null;
		currentModel = null;
		itemsList = null;
    	radioSent = null;
    	radioReceived = null;
    	tabs = null;
		StoreApp.getStoreApp().onViewClosedCleanup();
	}

	@Override
	public MenuItemWrapper[] getMenu(Object context) {
		MenuItemWrapper[] menu = StoreApp.getStoreApp().getMenu(context);
		return menu;
	}

	@Override
	public void onMenu(int menuId, Object context) {
		// Only back is handled here; every other id goes to StoreApp's shared menu handler.
		switch (menuId) {
			case StoreApp.MENU_BACK:
				StoreApp.getStoreApp().goBack();
				break;
			default:
				StoreApp.getStoreApp().onMenu(menuId, context);
		}		
	}

	@Override
	public void onMenuOpened() {
	}

	@Override
	public void onMenuClosed() {
	}

	@Override
	public boolean onKey(int keyEvent, int keyCode) {
		return false;
	}

	@Override
	public boolean onTouch(int touch, int x, int y) {
		return false;
	}

	@Override
	public void scTimerOnTimer(Object data) {
	}

	
	/**
	 * One model per tab. isSent selects the sent or received wording and the list-action behaviour
	 * in onAction.
	 */
	class ItemsModel extends ListModelEx {
		boolean isSent;
		public ItemsModel(boolean isSent, LayoutListItem listItem) {
			super(listItem); 
			this.isSent = isSent; 
		}

		@Override
		public LayoutItem.ListElement calculateElementAt(int i, boolean b) {
			// Row texts are, in order: name, media type, status line with date, rating text or
			// blank, " | " plus company, and a last slot filled only on the sent tab.
			StoreEngine.AppStoreItem item = getAppStoreItemAt(i);
			LayoutItem.ListElement element = new LayoutItem.ListElement();
			LayoutItem.ProgressValues rateProgress = StoreApp.getStoreApp().formatRateProgress(item);	
			String s = StoreApp.getStoreApp().formatRate(item);
			String text = "";
			//format text depending on type
			if (isSent) {
				// Sent rows name the subscriber. Received rows name the sender with the accepted
				// or rejected template, and both then get the purchase date appended in the medium
				// format.
				text = CommonUtils.format(sentStr, new String[]{item.giftSubscriberId}); 
			} else {
				if (item.giftAccepted)
					text = CommonUtils.format(receivedAcceptedStr, new String[]{item.giftSenderId}); 
				else
					text = CommonUtils.format(receivedRejectedStr, new String[]{item.giftSenderId}); 
			}
					
			text += DateFormatter.format(ResourceBundle.getString("TXT_DATE_MEDIUM"), item.purchaseDate);
			//get icon
			String imageId = StoreApp.getStoreApp().getItemImage(itemsList, this, i, item.image);			
			element.images = new String[] { imageId };
			// Rate-eligible rows put the progress in the first slot and add a rate button when a
			// progress exists. Other rows put it in the second slot and show the formatted rating
			// text instead of a blank.
			if (item.rateEligible) {
				element.texts = new String[] { item.name, StoreApp.getMediaTypeOfItemType(item.type), text, " ", " | " + item.company, null};
				element.progresses = new LayoutItem.ProgressValues[] { rateProgress, null};
				element.buttons = new String [] { rateProgress != null ? rateButtonCaption : null };
			} else {
				element.texts = new String[] { item.name, StoreApp.getMediaTypeOfItemType(item.type), text, rateProgress != null ? s : " ", " | " + item.company, null };
				element.progresses = new LayoutItem.ProgressValues[] { null, rateProgress};
				element.buttons = new String [] { null };
			}
			// This checks the view's tab flag, not isSent. On the sent tab, items whose app type
			// is not 2 have the name moved from slot 0 to slot 5.
			if (sentTabSelected) {
				int type = StoreApp.getStoreApp().getAppTypeForItem(item);
				if (type != 2) {
					element.texts[0] = "";
					element.texts[5] = item.name;
				}
			}
			return element;
		}
	}

	/**
	 * Sets both tab buttons from sentTabSelected and picks the matching model. When the list and
	 * model exist, it installs the model and scrolls back to the first row.
	 */
	private void setTab() {
		if (radioSent != null && radioReceived != null) {
			radioSent.setValue(sentTabSelected);
			radioReceived.setValue(!sentTabSelected);
		}	
		if (sentTabSelected)
			currentModel = itemsModelSent;
		else 
			currentModel = itemsModelReceived;
		if (itemsList != null) {
			if (currentModel != null) {
				itemsList.setModel(currentModel);
				itemsList.setFirstVisible(0);
			}
		}		
	}
	
	
	@Override
	public boolean onAction(String actionId, int cause) {
		boolean res = false;

		// StoreApp gets the first chance at search and home buttons; only actions it leaves
		// unhandled reach the tab and list logic.
		if (((StoreApp)StoreApp.getApp()).handleSearchAndHomeButtons(actionId, cause, currentPage)) {
			res = true;			
		} else if (cause == 2) {
			if (actionId.equals("sent_gift")) {
				sentTabSelected = true;
				setTab();
				res = true;
			} else if (actionId.equals("received_gift")) {
				sentTabSelected = false;
				setTab();
				res = true;
			} else {
				// Other tap actions need a selected row. Rate is the only id acted on, and res
				// stays false for it as well.
				int index = itemsList.getSelectedIndex();
				if (index < 0) 
					res = false;
				else {
					if (actionId.equals("rate") && index >=0)
						StoreApp.getStoreApp().rateItem(currentModel, itemsList, index);
				}
			}
		} else if (cause == 5 || 
				cause == 4) {
			// A list selection with no row selected is still reported as handled. Received gifts
			// not yet accepted open view 17 with a view-type-12 page built from the item, and
			// accepted ones show a 3000 ms toast. Sent items open the bundle page for type 12,
			// otherwise the details page only for app type 2.
			if (actionId.equals("list_action") && currentModel != null) {
				int index = itemsList.getSelectedIndex();
				if (index == -1) 
					return true;
				else {
					StoreEngine.AppStoreItem curItem = currentModel.getAppStoreItemAt(index);
					if (!currentModel.isSent) {
						if (!curItem.giftAccepted) {							
							StoreApp.PageInfo page = new StoreApp.PageInfo();
							page.currentNode = curItem;
							page.currentNodeDetails = StoreApp.getStoreApp().copyCommonFieldsToItemDetails(curItem);
							page.viewType = 12;
							StoreApp.Params params = new StoreApp.Params(page);
							StoreApp.getStoreApp().setView(17, params, null);
						} else {
							StoreApp.getStoreApp().showToastPopup(ResourceBundle.getString("TXT_GIFT_ACCEPTED_ALREADY"), 3000);
						}
					} else {
						if (curItem.type == 12)
							StoreApp.getStoreApp().openBundlePage(curItem);
						else {
							int type = StoreApp.getStoreApp().getAppTypeForItem(curItem);
							if (type == 2) //do not allow to open widget page
								StoreApp.getStoreApp().openItemDetailsPage(curItem);
						}
					}
					res = true;
				}
			}
		}
		return res;
	}

	@Override
	public int getId() {
		return UIDefines.VIEW_ID_MY_STAFF_GIFTS;
	}

	@Override
	public void onActivate(Object params) {
		currentPage = (params!=null) ? ((StoreApp.Params)params).pageInfo : new StoreApp.PageInfo();
		itemsModelReceived = new ItemsModel(false, itemsList); 
		itemsModelSent = new ItemsModel(true, itemsList); 
		// The sent tab is the starting tab after every activation.
		currentModel = itemsModelSent;
		sentTabSelected = true;
		// initControl loads the "gifts" layout; widget lookups wait for the onLayout callback.
		control = getUIManager().createControlLayout(ResourceBundle.getString("TXT_HOME_TITLE"), "gifts", this);
		control.initControl();		
	}

	@Override
	public ControlBase getControl() {
		return control;
	}

	@Override
	public void onLayout() {
		// wait for Layout to be loaded
		itemsList = (LayoutListItem)control.getContainer().findItem("items_list");
		if (itemsList != null && currentModel != null)
			itemsList.setModel(currentModel);

		StoreApp.getStoreApp().setHeaderLogo(control, ResourceBundle.getString("TXT_MYSTUFF_TITLE"));
		radioSent = (LayoutButtonItem)control.getContainer().findItem("sent_gift");
		// The focus listeners let key navigation switch tabs without a tap.
		radioSent.setListener(new TabFocusListener(radioSent));
		radioReceived = (LayoutButtonItem)control.getContainer().findItem("received_gift");
		radioReceived.setListener(new TabFocusListener(radioReceived));
		tabs = (LayoutContainerItem)control.getContainer().findItem("tabs");
	    if (radioSent != null && radioReceived != null) {
	    	radioSent.setValue(sentTabSelected);
	    	radioReceived.setValue(!sentTabSelected);
	    }
		
		// Models that already hold items are pushed to the list again. If either one is still
		// empty, fillPage is asked to load the page data.
		if (itemsModelReceived.getAppStoreItems() != null)
			onUpdate(13, currentPage);
		
		if (itemsModelSent.getAppStoreItems() != null)
			onUpdate(14, currentPage);

		if (itemsModelReceived.getAppStoreItems() == null ||
			itemsModelSent.getAppStoreItems() == null) {
			StoreApp.getStoreApp().fillPage(this.getId(), currentPage);
		}		
	}

	@Override
	public void onUpdate(int type, StoreApp.PageInfo page) {
		// Each update type fills one model from the page and refreshes the shared list. The wait
		// dialog is hidden for every type, including unmatched ones.
		switch (type) {
		case UPDATE_RECIEVED_GIFTS:
			// page is expected to be non-null here; onActivate gives a fresh page when no params come.
			itemsModelReceived.setAppStoreItems(page.giftReceivedItems);
			itemsList.refresh();
			break;
		case UPDATE_PURCHASED_GIFTS:
			itemsModelSent.setAppStoreItems(page.giftSentItems);
			itemsList.refresh();
			break;
		}
		StoreApp.getStoreApp().hideWaitDialog();
	}
	
    /**
     * Switches tabs when focus moves onto an unselected tab because of key input rather than
     * touch.
     */
    private class TabFocusListener extends LayoutItem.LayoutItemListener {
    	private LayoutButtonItem item;
    	private boolean focus;
    	TabFocusListener(LayoutButtonItem item) {
    		this.item = item;
    		// The starting focus is recorded so that only real focus changes are counted.
    		this.focus = item.getFocused();
    	}
    	
		@Override
		public boolean onFocusedChanged() {
			boolean newFocus = item.getFocused();
			boolean selected = item.getValue();
			// Flipping the flag is enough: the newly focused tab is unselected, so the other tab
			// must be the selected one. The tab container is laid out again afterwards.
			if (!UtilsOS.isLastUserActivityTouch() && newFocus != focus && newFocus && !selected) {
				sentTabSelected = !sentTabSelected;
				setTab();
				if (tabs != null)
					tabs.getContainer().layoutItems();
			}
			// Updated on every call so that the next comparison uses the latest focus state.
			focus = newFocus;
			FactoryLogger.getLogger().write("TabFocusListener: onFocusedChanged");
			return super.onFocusedChanged();
		}
    }

}
