/*
 * Shows the current page's subscription offers as a list and turns list actions into bundle or
 * subscription flows. onActivate takes the page from the params, or an empty page when there are
 * none, shows the wait dialog, builds the layout and creates the model. onLayout sets the header
 * and calls onUpdate, which binds the list to the model and loads the offers. Purchases take two
 * presses: the first switches the row's button to a confirm label, the second buys.
 */
package com.lanretec.silentstore;

import com.lanretec.framework.ui.ControlBase;
import com.lanretec.framework.ui.ControlLayout;
import com.lanretec.framework.ui.MenuItemWrapper;
import com.lanretec.framework.ui.ViewBase;
import com.lanretec.framework.ui.layout.LayoutItem;
import com.lanretec.framework.ui.layout.LayoutListItem;
import com.lanretec.resource.ResourceBundle;

public class SpecialOffersView extends ViewBase implements ControlLayout.LayoutListener, StoreApp.PageUpdateListener {
	
	private ControlLayout control;
	private StoreApp.PageInfo currentPage;
	private LayoutListItem itemsList;
	private ItemsModel itemsModel;
	
	@Override
	public ControlBase getControl() {
		return control;
	}

	@Override
	public int getId() {
		return UIDefines.VIEW_ID_SPECIAL_OFFERS;
	}

	@Override
	public void onActivate(Object params) {
		// Non-null params must be a StoreApp.Params.
		currentPage = (params != null) ? ((StoreApp.Params)params).pageInfo : new StoreApp.PageInfo();
		StoreApp.getStoreApp().showWaitDialog();
		control = getUIManager().createControlLayout(ResourceBundle.getString("TXT_HOME_TITLE"), "specialOffers", this);
		control.initControl();
		itemsModel = new ItemsModel(itemsList);
	}

	@Override
	public void onDeactivate() {
		// Drops the layout, model and list; onActivate rebuilds the layout and model.
		control = null;
		itemsModel = null;
		itemsList = null;
		StoreApp.getStoreApp().onViewClosedCleanup();
	}

	public MenuItemWrapper[] getMenu(Object param) { 
		MenuItemWrapper[] menu = StoreApp.getStoreApp().getMenu(param);
		return menu;
	}

	/**
	 * Menu id 7 goes back; every other id is passed to the app's shared menu handler.
	 */
	public void onMenu(int menuId, Object param) {
		switch (menuId) {
		case 7:
			StoreApp.getStoreApp().goBack();
			break;
		default:
			StoreApp.getStoreApp().onMenu(menuId, param);
			break;
		}
	}

	public void onMenuOpened() {
	}

	public void onMenuClosed() {
	}

	public boolean onKey(int keyEvent, int keyCode) {
		return false;
	}
	
	public boolean onTouch(int keyEvent, int x, int y) {
		return false;
	}
	
	public boolean onAction(String actionId, int action) {
		// Search and home buttons are checked first and take precedence over list actions.
		if (((StoreApp)StoreApp.getApp()).handleSearchAndHomeButtons(actionId, action, currentPage)) return true;

		// Actions 5 and 4 on the list only open bundles (type 12); other item types are ignored
		// here.
		if ((action == 5 ||
		action == 4) && actionId.equals("list_action")) {
			if (itemsModel != null) {
				// An empty model or no selection consumes the action without doing anything.
				if (itemsModel.getElementCount() <= 0) return true;				
				int index = itemsList.getSelectedIndex();
				if (index == -1) return true;
				StoreEngine.AppStoreItem curItem = itemsModel.getAppStoreItemAt(index);
				if (curItem.type == 12) {
					StoreApp.getStoreApp().openBundlePage(curItem);
					return true;
				}
			}
		}
		
		// Action 2 from the two menu-close ids falls through and returns false.
		if (action == 2 && !actionId.equals("close_menu") && !actionId.equals("do_not_close_menu")) {
			if (actionId.equals("SpecialOfferAction") && itemsModel != null) {
				if (itemsModel.getElementCount() <= 0) return true;
				int index = itemsList.getSelectedIndex();
				if (index == -1) return true;
				StoreEngine.AppStoreItem curItem = itemsModel.getAppStoreItemAt(index);
				if (curItem.type == 12) {
					StoreApp.getStoreApp().openBundlePage(curItem);
					return true;
				}
				// For type 13, the first press sets confirmShown and refreshes only that row so
				// its button shows the confirm label; the flag stays on the item, so the next
				// press buys the subscription.
				if (curItem.type == 13) {
					if (!curItem.confirmShown) {
						curItem.confirmShown = true;
						itemsModel.updateElementAt(index);
						itemsList.refreshElement(index);
					} else {
						StoreApp.getStoreApp().purchaseSubscription(curItem);
					}
					return true;
				}
			}
		}
		return false;
	}
	
	public void onLayout() {
		StoreApp.getStoreApp().setHeaderLogo(control, ResourceBundle.getString("TXT_SLIDER_SPECIAL_OFFERS"));
		// The arguments are not used by onUpdate, which reads currentPage and looks the list up
		// again.
		onUpdate(0,currentPage);
	}
	
	public void onUpdate(int updateType, StoreApp.PageInfo updatedPage) {
		itemsList = (LayoutListItem)control.getContainer().findItem("items_list");
		if (itemsList != null && itemsModel != null) {
			itemsList.setModel(itemsModel);
			// The wait dialog is hidden only when at least one offer exists; with none it stays
			// shown.
			if (currentPage.currentNodeDetails.subscriptionOffers != null && currentPage.currentNodeDetails.subscriptionOffers.length > 0) {
				itemsModel.setAppStoreItems(currentPage.currentNodeDetails.subscriptionOffers);
				itemsList.refresh();
				StoreApp.getStoreApp().hideWaitDialog();
			}
		}
	}
	
	class ItemsModel extends ListModelEx {
		public ItemsModel(LayoutListItem list) {
			super(list);
		}
		
		String getButtonText(StoreEngine.AppStoreItem item) {
			// A confirmed item shows the confirm text; otherwise the bundle or subscription button
			// text, chosen by whether the type is 12, is passed to formatPrice.
			String buttonName = item.confirmShown ? ResourceBundle.getString("TXT_CONFIRM") :
                    StoreApp.getStoreApp().formatPrice(  		 
    			(item.type == 12) ? ResourceBundle.getString("TXT_LIST_BUNDLE_BUY_BUTTON") : ResourceBundle.getString("TXT_LIST_SUBSCRIPTION_BUY_BUTTON"),
                -1.0f);
			return buttonName;
		}

		@Override
		public LayoutItem.ListElement calculateElementAt(int index, boolean refresh) {
			StoreEngine.AppStoreItem item = getAppStoreItemAt(index);
			// The last argument marks type 12 items as bundles for the row generator.
			LayoutItem.ListElement elem = StoreApp.getStoreApp().generateListItemBundleSubscription(item.name, item.description2, item.description, getButtonText(item), item.type == 12);
			return elem;
		}
	}
}
