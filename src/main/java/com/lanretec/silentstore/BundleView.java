/*
 * Shows one bundle's name, description, price, image and buy button above a list of its items,
 * loaded a page at a time and kept in the current PageInfo. onActivate builds the layout; onLayout
 * then asks StoreApp to fill the page, or shows at once a bundle that the PageInfo already holds.
 * onUpdate runs in two steps driven by detailsPending: a new page of items first triggers
 * LoadBundleItemsDetails, then the following details update appends those items and their details
 * to the ones already shown and redraws through showBundle. onDeactivate clears control, and every
 * later update is ignored.
 */
package com.lanretec.silentstore;

import com.lanretec.framework.ui.ControlBase;
import com.lanretec.framework.ui.ControlLayout;
import com.lanretec.framework.ui.MenuItemWrapper;
import com.lanretec.framework.ui.ViewBase;
import com.lanretec.framework.ui.layout.LayoutButtonItem;
import com.lanretec.framework.ui.layout.LayoutContainerItem;
import com.lanretec.framework.ui.layout.LayoutImageItem;
import com.lanretec.framework.ui.layout.LayoutItem;
import com.lanretec.framework.ui.layout.LayoutListItem;
import com.lanretec.framework.ui.layout.LayoutTextItem;
import com.lanretec.resource.ResourceBundle;

/**
 * Bundle offer page (view 3, layout "bundle"), opened by StoreApp.openBundlePage: the bundle's
 * details and buy button above the list of its items. The package comes with update 10, the
 * details of its items follow with a second update 10 (LoadBundleItemsDetails); "show more" asks
 * for the next package page (update 0), whose item details are loaded the same way.
 */
public class BundleView extends ViewBase implements ControlLayout.LayoutListener, StoreApp.PageUpdateListenerEx {
	/**
	 * Page size, 10 by default; "show more" is offered only while the item count is a nonzero
	 * multiple of it, and the next page number is count / MAX_ITEMS, e.g. 20 items ask for page 2.
	 */
	final int MAX_ITEMS = StoreSettings.get("STORE_PROXY_MAX_ITEMS", 10);
	private StoreApp.PageInfo currentPage;
	private ControlLayout control;
	private LayoutListItem itemsList;
	private ItemsModel itemsModel;
	private LayoutContainerItem listContainer;
	// details of the items shown before the page whose details are being loaded
	private StoreEngine.AppStoreItemDetails[] shownDetails;
	/**
	 * True from the details request until the details arrive; while set, "show more" is ignored
	 * and the next update 10 is taken as those details.
	 */
	private boolean detailsPending = false;

	public int getId() {
		return UIDefines.VIEW_ID_BUNDLE;
	}

	public void onActivate(Object params) {
		currentPage = ((StoreApp.Params)params).pageInfo;
		detailsPending = false;
		// itemsList is still null here on the first activation and after onDeactivate, so onLayout
		// gives the model its list once the layout exists.
		itemsModel = new ItemsModel(itemsList);
		control = getUIManager().createControlLayout(ResourceBundle.getString("TXT_HOME_TITLE"), "bundle", this);
		control.initControl();
	}

	public void onDeactivate() {
		// With control null, onUpdate and onEmptyUpdate stop touching the view for replies that
		// arrive after it closed.
		control = null;
		itemsModel = null;
		itemsList = null;
		listContainer = null;
		StoreApp.getStoreApp().onViewClosedCleanup();
	}

	public ControlBase getControl() {
		return control;
	}

	public MenuItemWrapper[] getMenu(Object context) {
		return StoreApp.getStoreApp().getMenu(context);
	}

	public void onMenu(int id, Object context) {
		if (id == 7)
			StoreApp.getStoreApp().goBack();
		else
			StoreApp.getStoreApp().onMenu(id, context);
	}

	public void onMenuOpened() {
	}

	public void onMenuClosed() {
	}

	public boolean onKey(int keyEvent, int keyCode) {
		return false;
	}

	public boolean onTouch(int touchEvent, int x, int y) {
		return false;
	}

	public void onLayout() {
		listContainer = (LayoutContainerItem)control.getContainer().findItem("lists");
		itemsList = (LayoutListItem)control.getContainer().findItem("items_list");
		itemsList.setModel(itemsModel);
		itemsModel.listItem = itemsList;
		// The bundle node's name is passed both as the last breadcrumb and for the header logo.
		StoreApp.getStoreApp().setBreadCrumbs(currentPage, control, currentPage.currentNode.name);
		StoreApp.getStoreApp().setHeaderLogo(control, currentPage.currentNode.name);

		// The bundle is fetched once; a page coming back from the stack shows what it holds.
		if (currentPage.currentNodeDetails == null) {
			StoreApp.getStoreApp().fillPage(getId(), currentPage);
		} else {
			showBundle();
			StoreApp.getStoreApp().hideWaitDialog();
		}
	}

	public boolean onAction(String action, int actionEvent) {
		// Search and home buttons are handled first; every other path returns false, even after
		// acting.
		if (((StoreApp) StoreApp.getApp()).handleSearchAndHomeButtons(action, actionEvent, currentPage))
			return true;
		if (itemsList == null)
			return false;
		int index = itemsList.getSelectedIndex();
		// Event 2 handles the buttons by name; events 4 and 5 on list_action open the selected
		// row.
		if (actionEvent == 2) {
			if (action.equals("buy_button") && currentPage.currentNodeDetails != null) {
				StoreApp.getStoreApp().purchaseBundle(currentPage);
			} else if (action.equals("show_more") && !detailsPending) {
				StoreApp.getStoreApp().showWaitDialog();
				// The wait dialog stays up until onUpdate or onEmptyUpdate hides it.
				StoreApp.getStoreApp().getNextPackagePage(currentPage, itemsModel.getElementCount() / MAX_ITEMS);
			} else if (action.equals("rate") && index >= 0) {
				StoreApp.getStoreApp().rateItem(itemsModel, itemsList, index);
			} else if (action.equals("preview") && index >= 0) {
				StoreApp.getStoreApp().showPreview(itemsModel.getAppStoreItemAt(index));
			}
		} else if ((actionEvent == 5 || actionEvent == 4) && action.equals("list_action") && index >= 0) {
			StoreEngine.AppStoreItem curItem = itemsModel.getAppStoreItemAt(index);
			// Types 14 and 15 open album details; every other type opens the item page.
			if (curItem.type == 15 || curItem.type == 14)
				StoreApp.getStoreApp().getAlbumDetails(curItem);
			else
				StoreApp.getStoreApp().openItemDetailsPage(curItem);
		}
		return false;
	}

	public void onUpdate(int updateType, StoreApp.PageInfo updatedPage) {
		if (control == null)
			return;
		// Taken either for the details reply of a pending load, or for a package page (update 10
		// or 0) that has at least one item.
		if ((updateType == 10 && detailsPending) || ((updateType == 10 || updateType == 0) && updatedPage.items != null && updatedPage.items.length > 0)) {
			if (!detailsPending) {
				// a new page of items: their details are fetched before it is shown
				detailsPending = true;
				// Kept because the merge reads the new page's details from currentPage.itemDetails
				// starting at 0, so the details already shown come from this copy.
				shownDetails = currentPage.itemDetails;
				StoreApp.getStoreApp().LoadBundleItemsDetails(currentPage);
				// The wait dialog is left up for the details step.
				return;
			}
			detailsPending = false;
			// Appends the new page: 10 items shown plus 10 new give arrays of 20, with the new
			// items and details at 10 to 19, so the same index serves both arrays.
			int old = currentPage.itemsStoreItems == null ? 0 : currentPage.itemsStoreItems.length;
			int len = currentPage.items.length;
			StoreEngine.AppStoreItem[] items = new StoreEngine.AppStoreItem[old + len];
			StoreEngine.AppStoreItemDetails[] details = new StoreEngine.AppStoreItemDetails[old + len];
			if (old > 0) {
				System.arraycopy(currentPage.itemsStoreItems, 0, items, 0, old);
				System.arraycopy(shownDetails, 0, details, 0, old);
			}
			System.arraycopy(currentPage.items, 0, items, old, len);
			System.arraycopy(currentPage.itemDetails, 0, details, old, len);
			currentPage.itemsStoreItems = items;
			currentPage.itemDetails = details;
			// Cleared once the page is merged into itemsStoreItems.
			currentPage.items = null;
			showBundle();
		} else if (updateType >= 100) {
			// Updates of type 100 or more end a pending load without merging anything.
			detailsPending = false;
		}
		StoreApp.getStoreApp().hideWaitDialog();
	}

	public void onEmptyUpdate(int updateType) {
		// a bundle without items, or no further page
		if (control != null) {
			showBundle();
			enableShowMore(false);
		}
		StoreApp.getStoreApp().hideWaitDialog();
	}

	private void showBundle() {
		// The header is filled only once the bundle's details exist; the list is refreshed either
		// way.
		StoreEngine.AppStoreItemDetails details = currentPage.currentNodeDetails;
		if (details != null) {
			((LayoutTextItem)control.getContainer().findItem("bundle_name")).setText(details.name != null ? details.name : currentPage.currentNode.name);
			((LayoutTextItem)control.getContainer().findItem("bundle_description")).setText(details.longDescription != null ? details.longDescription : "");
			((LayoutTextItem)control.getContainer().findItem("bundle_price")).setText(StoreApp.getStoreApp().formatPrice("", currentPage.currentNode.suggestedPrice));
			LayoutImageItem image = (LayoutImageItem)control.getContainer().findItem("bundle_image");
			image.setImage(StoreApp.getStoreApp().getItemImage(image, null, 0, details.image));
			// the bundle is bought through its first subscription model (purchaseBundle)
			boolean canBuy = details.subscriptionModels != null && details.subscriptionModels.length > 0;
			LayoutButtonItem buy = (LayoutButtonItem)control.getContainer().findItem("buy_button");
			buy.setVisible(canBuy);
			buy.setEnabled(canBuy);
		}
		itemsModel.setAppStoreItems(currentPage.itemsStoreItems);
		itemsList.refresh();
		// 20 items keep "show more", 7 or 0 remove it.
		enableShowMore(itemsModel.getElementCount() != 0 && (itemsModel.getElementCount() % MAX_ITEMS) == 0);
		control.getContainer().layoutItems();
	}

	// adds or removes the "show more" item of the list container
	private void enableShowMore(boolean isShow) {
		boolean exists = (listContainer.findItem("show_more") != null);
		if (exists && !isShow)
			listContainer.removeAllAddedItems();
		else if (!exists && isShow)
			listContainer.addItem("show_more", "show_more");
		listContainer.layoutItems();
	}

	class ItemsModel extends ListModelEx {
		public ItemsModel(LayoutListItem list) {
			super(list);
		}

		// A row shows the item's details when they arrived, else what the package listed; the name
		// always comes from the package, as the details' name is that of their first subscription offer.
		public LayoutItem.ListElement calculateElementAt(int index, boolean isUpdate) {
			StoreEngine.AppStoreItem item = getAppStoreItemAt(index);
			// A details array shorter than the item list, or a null entry, makes the row fall back
			// to the package data.
			StoreEngine.AppStoreItemDetails d = currentPage.itemDetails != null && index < currentPage.itemDetails.length ? currentPage.itemDetails[index] : null;
			StoreApp app = StoreApp.getStoreApp();
			if (d == null)
				return app.generateListItemElement(app.getItemImage(listItem, this, index, item.image), item.name, item.company,
						app.formatPrice("", item.suggestedPrice), Boolean.valueOf(item.hasSpecialOffer), item.ratingAverage, item.ratedTimes);
			return app.generateListItemElement(app.getItemImage(listItem, this, index, d.image), item.name, d.company,
					app.formatPrice("", d.suggestedPrice), Boolean.valueOf(d.hasSpecialOffer), d.ratingAverage, d.ratedTimes);
		}
	}
}
