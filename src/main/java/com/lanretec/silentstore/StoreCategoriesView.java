/*
 * Category browsing page with one promotion banner and a slider. onLayout resets the page, looks
 * up the layout items, fills the category list when the page's items are ready, sets the header
 * logo from the current store, runs the base layout and then asks for a refetch if banners need
 * it. onUpdate merges item, banner and update-version results into currentPage, and onAction
 * routes header, promotion and list-selection actions. The slider hooks give the base class the
 * sliding area's bounds and enable parts of the page as the slider moves.
 */
package com.lanretec.silentstore;

import com.lanretec.framework.os.Logger;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.ui.ControlBase;
import com.lanretec.framework.ui.ControlLayout;
import com.lanretec.framework.ui.layout.LayoutButtonItem;
import com.lanretec.framework.ui.layout.LayoutContainerItem;
import com.lanretec.framework.ui.layout.LayoutImageItem;
import com.lanretec.framework.ui.layout.LayoutItem;
import com.lanretec.framework.ui.layout.LayoutListItem;
import com.lanretec.framework.ui.layout.MainControl;
import com.lanretec.resource.ResourceBundle;

public class StoreCategoriesView extends ContentBrowserViewBase {
	private ControlLayout control;
	private static final String LOG_TAG = "HOME_VIEW";
	private LayoutContainerItem singlePromoContainer;
	private ListWrapper categoriesList;
	private LayoutContainerItem slidingArea;
	private LayoutContainerItem upperContainer;
	private ProxyHelper.PROXYConfigStore currentStore;
	boolean initialized = false;
	private LayoutContainerItem categoriesContainer;

	@Override
	public ControlBase getControl() {
		return control;
	}

	@Override
	public int getId() {
		return UIDefines.VIEW_ID_STORE_CATEGORIES;
	}

	@Override
	public void onActivate(Object params) {
		control = getUIManager().createControlLayout(ResourceBundle.getString("TXT_HOME_TITLE"), "store_categories", this);

		control.initControl();
		super.onActivate(params);
	}

	@Override
	public void onDeactivate() {
		// Base deactivation runs first, then the references to layout items are dropped.
		super.onDeactivate();
		control = null;
		slidingArea = null;
		singlePromoContainer = null;
		categoriesContainer = null;
		upperContainer = null;
		StoreApp.getStoreApp().onViewClosedCleanup();
	}

	@Override
	public void onLayout() {
		FactoryLogger.getLogger().write(LOG_TAG, "> > onLayout");
		resetPage();
		// isInitialized reports false while the layout is rebuilt and turns true only after
		// super.onLayout has run.
		initialized = false;
		slidingArea = (LayoutContainerItem)control.getContainer().findItem("sliding_area");
		upperContainer = (LayoutContainerItem)control.getContainer().findItem("upper_container");
		LayoutButtonItem headerButton = (LayoutButtonItem)control.getContainer().findItem("head_image");
		if (headerButton != null) {
			headerButton.setEnabled(true);
		}
		categoriesContainer = (LayoutContainerItem)control.getContainer().findItem("categories_container");
		singlePromoContainer = (LayoutContainerItem)control.getContainer().findItem("single_promo_container");
		// The categories container is assumed present; it is re-enabled and shown on every layout.
		categoriesContainer.setEnabled(true);
		categoriesContainer.setVisible(true);
		// refreshBanner needs singlePromoContainer from the lookup just above, and it also closes
		// the slider.
		refreshBanner();
		StoreApp.getStoreApp().setBreadCrumbs(currentPage, control, "");
		LayoutListItem listItem = (LayoutListItem)control.getContainer().findItem("categories_list");
		// A new wrapper binds itself as the list's model on every layout.
		categoriesList = new ListWrapper(listItem, null);

		// Items are filled here only when checkItems returns 2; otherwise they come later through
		// onUpdate.
		if (currentPage.checkItems() == 2) {
			StoreApp.getStoreApp().hideWaitDialog();
			categoriesList.setItems(currentPage.items);
			categoriesList.listItem.refresh();
		}
		
		ProxyHelper.PROXYConfigStore store = StoreApp.getStoreApp().getCurrentStore(currentPage);
		if (store != null) {
			currentStore = store;
			StoreApp.getStoreApp().setHeaderLogo(control, currentStore.Name);
		}
		super.onLayout();
		initialized = true;
		// A fetch is requested when checkBanners returns 1 or the node forces it. The force flag
		// is cleared afterwards, so the next layout does not fetch again just for it.
		if (currentPage.checkBanners() == 1 || currentPage.currentNode.forceReFetch) {
			StoreApp.getStoreApp().fillPage(getId(),currentPage);
			currentPage.currentNode.forceReFetch=false;
		}
	}

	public boolean onAction(String actionId, int action) {
		if (((StoreApp)StoreApp.getApp()).handleSearchAndHomeButtons(actionId, action, currentPage)) return true;
		// Action 2 handles the header and promotion ids, action 4 handles list selection, and
		// everything left falls to the base class.
		if (2 == action) {
			if (actionId.equals("header_action")) {
				if (currentStore != null) {
					StoreApp.getStoreApp().showWaitDialog();
					StoreApp.getStoreApp().jumpToStore(currentStore);
					return true;
				}
			}
			
			if (actionId.equals("promotion1") ) {
				if (currentPage.banners != null && currentPage.banners.length > 0) {
					StoreEngine.AppStoreItem curItem = currentPage.banners[0];
					// A banner with type -1 is given type 129, or the category's item type when
					// the node has a type and the lookup gives non-zero. Example: node type -1
					// keeps 129. The new type stays on the banner, so later presses skip this
					// step.
					if (curItem.type == -1) {
						curItem.type = 129;
						if (currentPage.currentNode.type != -1) {
							int tempType = StoreApp.getStoreApp().getItemTypeOfCategory(currentPage.currentNode.type);
							if (tempType != 0) {
								curItem.type = tempType;
							}
						}
					}
						
					StoreApp.getStoreApp().handleBannerPress( curItem, currentPage);
					return true;
				}
			}
		} else if (4 == action) {
			if (actionId.equals("categories_list")) {
				if (categoriesList.listItem != null) {
					int selectedIndx = categoriesList.listItem.getSelectedIndex();
					// selectedIndx is checked against the item array before it is used.
					if (currentPage.items != null && selectedIndx >= 0 && selectedIndx < currentPage.items.length) {
						StoreApp.getStoreApp().processNextPage(currentPage,currentPage.items[selectedIndx], true);
						return true;
					}
				}
			}
		}
		return super.onAction(actionId, action);
	}

	@Override
	public void onUpdate(int updateType, StoreApp.PageInfo updatePage) {
		FactoryLogger.getLogger().write(LOG_TAG, "> > onUpdate - updateType:"+updateType+"updatePage"+updatePage);
		StoreApp.getStoreApp().hideWaitDialog();
		// Stays false for update types not listed below, and for a listed type that throws before
		// setting it; only then does the base class get the update.
		boolean handled = false;
		try {
			switch (updateType) {
			case UPDATE_ITEMS:
				// The item array and the list are only replaced when the update holds items, so an
				// empty update keeps the old rows and their items together.
				if (updatePage.items != null && updatePage.items.length > 0) {
					currentPage.items = updatePage.items;
					categoriesList.setItems(currentPage.items);
				}
				handled = true;
				break;
			case UPDATE_BANNERS:
				currentPage.banners = updatePage.banners;
				refreshBanner();
				handled = true;
				break;
			case UPDATE_ODP_UPDATE:
				currentPage.updateVersion = updatePage.updateVersion;
				showUpdateDialog();
				handled = true;
				break;
			}
			// The store and header logo are refreshed after every update type.
			ProxyHelper.PROXYConfigStore store = StoreApp.getStoreApp().getCurrentStore(currentPage);
			if (store != null) {
				currentStore = store;
				StoreApp.getStoreApp().setHeaderLogo(control, currentStore.Name);
			}
		} catch (Exception e) {
			FactoryLogger.getLogger().write(Logger.LOG_LEVEL_INFO, LOG_TAG, e);
		}
		if (!handled)
		super.onUpdate(updateType, updatePage);
		// The wait dialog is hidden both on entry and on exit.
		StoreApp.getStoreApp().hideWaitDialog();
	}

	@Override
	public void onEmptyUpdate(int updateType) {
		super.onEmptyUpdate(updateType);
		// Update type 1 coming back empty clears the banner data and rebuilds the banner area
		// without it.
		if (updateType == 1) {
			currentPage.banners = null;
			currentPage.bannerCategoryId = null;
			refreshBanner();
		}
	}

	@Override
	protected int getSliderMaxHeight() {
		// The slider's upper limit is the sliding area's absolute y, and its lower limit is the
		// space holder's (below).
		return slidingArea.getAbsoluteY();
	}

	@Override
	protected int getSliderMinHeight() {
		LayoutContainerItem spaceHolder = (LayoutContainerItem)control.getContainer().findItem("space_holder");
		return spaceHolder.getAbsoluteY();
	}

	@Override
	protected MainControl.ItemContainer getSliderParent() {
		return slidingArea.getContainer();
	}

	@Override
	protected boolean isInitialized() {
		return initialized;
	}

	@Override
	protected void onSliderMoving(boolean down) {
		// Moving down focuses and enables the upper container. The promotion container follows
		// only when not in portrait.
		if (slidingArea != null) {
			upperContainer.setFocused(down);
			upperContainer.setEnabled(down);
			if (!isPortrait()) {
				if (singlePromoContainer != null) {
					singlePromoContainer.setFocused(down);
					singlePromoContainer.setEnabled(down);
				}
			}
		}
	}

	private void refreshBanner() {
		if (singlePromoContainer != null) {
			// Previously added items are removed each time, so the template is never added twice.
			singlePromoContainer.removeAllAddedItems();
			if (currentPage.checkBanners() != 0) {
				// The template is added hidden and disabled. It is shown only when the first
				// banner has a non-empty, non-default small image and getItemImage returns a
				// non-empty, non-default string.
				singlePromoContainer.addItem("promotion_template", "promotion_template");
				singlePromoContainer.setVisible(false);
				singlePromoContainer.setEnabled(false);
				if (currentPage.banners != null && currentPage.banners.length > 0) {
					LayoutImageItem image = (LayoutImageItem)singlePromoContainer.findItem("promotion");
					String bannerImage = currentPage.banners[0].small_image;
					if (image != null && !bannerImage.equals("") && !bannerImage.equals(StoreApp.getDefaultImage())) {
						String imageStr = StoreApp.getStoreApp().getItemImage(currentPage.currentNode , image, singlePromoContainer, bannerImage);
						if (imageStr != null && imageStr.length() > 0 && !imageStr.equals(StoreApp.getDefaultImage())) {
							image.setImage(imageStr);
							singlePromoContainer.setVisible(true);
							singlePromoContainer.setEnabled(true);
							control.getContainer().layoutItems();	
						}	
					} 
				}
			} else {
				singlePromoContainer.layoutItems();
				control.getContainer().layoutItems();
			}
		}
		// The slider is closed on every refresh, even when the promotion container is missing.
		closeSlider();
	}

	/**
	 * List model that binds itself to its list, with an optional listener, and renders each item
	 * as a one-text element holding its name.
	 */
	private class ListWrapper extends ListModelEx {

		public ListWrapper(LayoutListItem list, LayoutItem.LayoutItemListener listener) {
			super(list);
			listItem = list;
			listItem.setModel(this);
			if (listener != null) {
				listItem.setListener(listener);
			}
		}

		@Override
		public LayoutItem.ListElement calculateElementAt(int index, boolean refresh) {
			StoreEngine.AppStoreItem item = getAppStoreItemAt(index);
			// A missing item gives a null element instead of a row.
			if (item == null) return null;
			return new LayoutItem.ListElement(null, new String[] {item.name} );
		}

		public void setItems(StoreEngine.AppStoreItem[] newItems) {
			super.setAppStoreItems(newItems);
			// Each replacement of the items refreshes the list right away.
			listItem.refresh();
		}
	}
}
