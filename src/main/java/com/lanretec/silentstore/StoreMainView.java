/*
 * Builds and drives the main store screen: a banner above a cover-flow carousel of recommended
 * items and a category list, all found by name in the "store_main" layout. onActivate creates the
 * layout control and picks the page. onLayout then looks up the containers, binds a ListWrapper
 * model to each list, shows what currentPage already holds and calls fillPage for missing parts.
 * Results arrive through onUpdate or onEmptyUpdate, which copy them into currentPage and refresh
 * the matching list or banner. onAction turns header, carousel, banner and category presses into
 * store navigation, and onDeactivate drops the looked-up containers.
 */
package com.lanretec.silentstore;

import com.lanretec.framework.os.Logger;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.ui.ControlBase;
import com.lanretec.framework.ui.ControlLayout;
import com.lanretec.framework.ui.layout.LayoutButtonItem;
import com.lanretec.framework.ui.layout.LayoutCarouselItem;
import com.lanretec.framework.ui.layout.LayoutContainerItem;
import com.lanretec.framework.ui.layout.LayoutImageItem;
import com.lanretec.framework.ui.layout.LayoutItem;
import com.lanretec.framework.ui.layout.LayoutListItem;
import com.lanretec.framework.ui.layout.MainControl;
import com.lanretec.resource.ResourceBundle;

public class StoreMainView extends ContentBrowserViewBase
{
    private final static String LOG_TAG = "MAIN_STORE_VIEW";

    /**
     * Carousel from the layout; onLayout looks it up, and a cover-flow press re-reads it from the
     * cover-flow ListWrapper.
     */
    private LayoutCarouselItem coverflowList;

    /**
     * One model per list, indexed by LIST_COVER_FLOW and LIST_CATEGORIES; it stays null until the
     * first onLayout, and onAction uses that null to send every non-search action to the base
     * class.
     */
    private ListWrapper[] lists;

    private ControlLayout control;
    /**
     * False while onLayout runs and true once it finishes; isInitialized reports this value.
     */
    private boolean initialized;
    private LayoutContainerItem slidingArea;
    private LayoutContainerItem upperContainer;
    /**
     * Must exist in the layout, because refreshCarousel and the empty-update path use it without a
     * null check.
     */
    private LayoutContainerItem carouselPromoContainer;
    /**
     * May be absent from the layout; refreshBanner and onSliderMoving both check it for null.
     */
    private LayoutContainerItem bannerAboveCarouselContainer;

    @Override
    public ControlBase getControl()
    {
        return control;
    }

    @Override
    public int getId()
    {
        return UIDefines.VIEW_ID_STORE_MAIN;
    }

    // lists
    private final static int LIST_COVER_FLOW = 0;
    private final static int LIST_CATEGORIES = 1;
    /**
     * Sizes the lists array; the LIST_* constants index both that array and itemNamesInXml, so the
     * three must stay in step.
     */
    private final static int LISTS_NO = 2;

    /**
     * Layout item names in LIST_* order; the category name is also the action id that onAction
     * compares.
     */
    private static final String[] itemNamesInXml =
    {
            "coverflow_list",
            "categories_list"
    };
    /**
     * Last non-null store returned by getCurrentStore; a later null lookup keeps it, so
     * header_action still has a target.
     */
    private ProxyHelper.PROXYConfigStore currentStore;

    @Override
    public void onActivate(Object obj)
    {
        // A new layout control is created on each activation, and onLayout and the list models
        // later search it by name.
        control = getUIManager().createControlLayout(ResourceBundle.getString("TXT_HOME_TITLE"), "store_main", this);
        control.initControl();

        // A non-null argument must be a StoreApp.Params, or the cast fails; null starts from an
        // empty PageInfo.
        currentPage = (obj != null) ? ((StoreApp.Params) obj).pageInfo : new StoreApp.PageInfo();

        super.onActivate(obj);
    }

    @Override
    public void onDeactivate()
    {
        // The containers are cleared after the base class deactivates, and onSliderMoving then
        // returns early on the null slidingArea.
        super.onDeactivate();

        carouselPromoContainer = null;
        bannerAboveCarouselContainer = null;
        coverflowList = null;
        upperContainer = null;
        slidingArea = null;
        ((StoreApp) StoreApp.getStoreApp()).onViewClosedCleanup();
    }

    @Override
    protected int getSliderMaxHeight()
    {

        // Needs slidingArea from onLayout; the slider's upper bound is the sliding area's absolute
        // Y position.
        return slidingArea.getAbsoluteY();

    }

    @Override
    protected int getSliderMinHeight()
    {
        // The lower bound is the absolute Y of the "space_holder" item, looked up again on each
        // call.
        LayoutContainerItem spaceHolder = (LayoutContainerItem) control.getContainer().findItem(
                "space_holder");
        return spaceHolder.getAbsoluteY();
    }

    @Override
    protected MainControl.ItemContainer getSliderParent()
    {
        return slidingArea.getContainer();
    }

    @Override
    protected boolean isInitialized()
    {
        return initialized;
    }

    @Override
    protected void onSliderMoving(boolean isLayoutActive)
    {
        // Guards calls made before the first onLayout or after onDeactivate, when the containers
        // are null.
        if (slidingArea == null) return;

        upperContainer.setFocused(isLayoutActive);
        upperContainer.setEnabled(isLayoutActive);

        // In landscape, one more container follows the same focus and enabled state: the banner
        // container when the layout has one, otherwise the carousel promo container. Portrait
        // leaves both unchanged.
        if (!isPortrait())
        {
            if (bannerAboveCarouselContainer != null)
            {
                bannerAboveCarouselContainer.setFocused(isLayoutActive);
                bannerAboveCarouselContainer.setEnabled(isLayoutActive);
            }
            else if (carouselPromoContainer != null)
            {
                carouselPromoContainer.setFocused(isLayoutActive);
                carouselPromoContainer.setEnabled(isLayoutActive);
            }
        }

    }

    @Override
    public void onLayout()
    {
        FactoryLogger.getLogger().write(LOG_TAG, "> > onLayout");
        resetPage();

        // Stays false until the end, so isInitialized reports false while items are looked up and
        // filled.
        initialized = false;

        // Every lookup below runs on each onLayout, because onDeactivate clears these fields and
        // each activation creates a new control.
        slidingArea = (LayoutContainerItem) control.getContainer().findItem("sliding_area");
        upperContainer = (LayoutContainerItem) control.getContainer().findItem("upper_container");

        LayoutButtonItem headerButton = (LayoutButtonItem) control.getContainer().findItem("head_image");
        if (headerButton != null)
        {
            headerButton.setEnabled(true);
        }

        carouselPromoContainer = (LayoutContainerItem) control.getContainer().findItem(
                "coverflow_promo_container");
        coverflowList = (LayoutCarouselItem) control.getContainer().findItem("coverflow_list");

        bannerAboveCarouselContainer = (LayoutContainerItem) control.getContainer().findItem(
                "banner_above_carousel_promo_container");

        // Both refresh calls need the containers found just above, and the layout pass after them
        // positions the template items they add.
        refreshBanner();
        refreshCarousel();

        control.getContainer().layoutItems();

        // init lists
        lists = new ListWrapper[LISTS_NO];
        // Each ListWrapper binds itself as the model of its layout item; data already on the page
        // is shown at once when checkItems or checkRecommended returns 2.
        for (int i = 0; i < lists.length; ++i)
        {
            lists[i] = new ListWrapper(i, null);
            if (i == LIST_CATEGORIES && currentPage.checkItems() == 2)
            {
                // The categories can be shown from the page itself, so the wait dialog is hidden
                // here.
                StoreApp.getStoreApp().hideWaitDialog();
                lists[i].setItems(currentPage.items);
            }
            else if (i == LIST_COVER_FLOW && currentPage.checkRecommended() == 2)
            {
                lists[i].setItems(currentPage.recommended);
            }
            // Refreshes only wrappers that carry a listItem.
            if (lists[i].listItem != null)
            {
                lists[i].listItem.refresh();
            }
        }

        // A null store leaves the previous currentStore and header logo in place.
        ProxyHelper.PROXYConfigStore store = StoreApp.getStoreApp().getCurrentStore(currentPage);
        if (store != null)
        {
            currentStore = store;
            StoreApp.getStoreApp().setHeaderLogo(control, currentStore.Name);
        }

        // fillPage is called when checkBanners or checkRecommended returns 1 or the node asks for
        // a re-fetch. The flag is cleared right after, so the next layout requests again only if
        // the flag is set anew.
        if (currentPage.checkBanners() == 1 || currentPage.checkRecommended() == 1
                || currentPage.currentNode.forceReFetch)
        {
            StoreApp.getStoreApp().fillPage(getId(), currentPage);
            currentPage.currentNode.forceReFetch = false;
        }
        else
        {
            StoreApp.getStoreApp().hideWaitDialog();
        }

        // initialized turns true only after the base layout, so it is false for the whole of that
        // call.
        super.onLayout();
        initialized = true;
    }

    /**
     * List model shared by both lists: the category list is a LayoutListItem passed to the
     * superclass, while the cover flow passes null up and keeps its LayoutCarouselItem in
     * carouselListItem.
     */
    private class ListWrapper extends ListModelEx
    {
        // the cover flow list is kept in its own carousel field
        public LayoutCarouselItem carouselListItem;

        ListWrapper(int type, LayoutItem.LayoutItemListener listener)
        {
            super(type != LIST_COVER_FLOW ? (LayoutListItem) control.getContainer().findItem(
                    itemNamesInXml[type]) : null);

            // modelType picks the branch in setItems and calculateElementAt, and the type index
            // also selects the layout name from itemNamesInXml.
            modelType = type;
            if (type != LIST_COVER_FLOW)
            {
                listItem.setModel(this);

                // The listener is optional; onLayout passes null, so no listener is set there.
                if (listener != null)
                {
                    listItem.setListener(listener);
                }
            }
            else
            {
                carouselListItem = (LayoutCarouselItem) control.getContainer().findItem(
                        itemNamesInXml[type]);
                carouselListItem.setModel(this);

                if (listener != null)
                {
                    carouselListItem.setListener(listener);
                }
            }
        }

        public void setItems(StoreEngine.AppStoreItem[] items)
        {
            // Stores the items in the base model, then refreshes whichever layout item this
            // wrapper is bound to.
            super.setAppStoreItems(items);
            if (modelType != LIST_COVER_FLOW)
            {
                listItem.refresh();
            }
            else
            {
                carouselListItem.refresh();
            }
        }

        /**
         * Builds the element shown at index: an image plus name, company and price for the cover
         * flow, or just the name for categories. Returns null when there is no item at index or
         * when modelType is neither list.
         */
        @Override
        public LayoutItem.ListElement calculateElementAt(int index, boolean isSelected)
        {
            StoreEngine.AppStoreItem appStoreItem = getAppStoreItemAt(index);

            LayoutItem.ListElement ret = null;

            String suggestedPrice;
            String andUpStr = ResourceBundle.getString("TXT_AND_UP");

            if (appStoreItem == null)
            {
                ret = null;
            }
            else
            {
                switch (modelType)
                {
                    case LIST_COVER_FLOW:

                        // The plain suggested price is shown only when it is non-negative and
                        // additionalPrice is negative; otherwise additionalPrice is formatted with
                        // the "and up" text. For example, suggested 5 with additional -1 shows 5,
                        // while suggested 5 with additional 2 shows 2 with the suffix.
                        if ((appStoreItem.suggestedPrice >= 0) && (appStoreItem.additionalPrice < 0))
                        {
                            suggestedPrice = StoreApp.getStoreApp().formatPrice("",
                                    appStoreItem.suggestedPrice);
                        }
                        else
                        {
                            suggestedPrice = StoreApp.getStoreApp().formatPrice("",
                                    appStoreItem.additionalPrice, andUpStr);
                        }

                        ret = new LayoutItem.ListElement(new String[]
                        { StoreApp.getStoreApp().getItemImage(carouselListItem, this, index,
                                appStoreItem.image) },
                       
                                new String[]
                                {   appStoreItem.name,
                                        appStoreItem.company,
                                        suggestedPrice
                                });
                        break;

                    case LIST_CATEGORIES:
                        ret = new LayoutItem.ListElement(null, new String[]
                        { appStoreItem.name });
                        break;
                }
            }

            return ret;
        }
    }

    @Override
    public boolean onAction(String actionId, int type)
    {
        boolean isConsumed;

        // Search and home buttons are tried first for every action, even before onLayout has built
        // the lists.
        if (((StoreApp) StoreApp.getApp()).handleSearchAndHomeButtons(actionId, type, currentPage))
        {
            isConsumed = true;
        }
        else if (lists == null)
        {
            // Without lists no view-specific action can be handled, so everything goes to the base
            // class.
            isConsumed = super.onAction(actionId, type);
        }
        else
        {
            // Type 2 covers the header, carousel and banner ids and type 4 the category list; any
            // id not handled below falls through to the base class.
            if (type == 2)
            {
                // Needs a store from an earlier getCurrentStore lookup; otherwise the action goes
                // to the base class.
                if (actionId.equals("header_action") && currentStore != null)
                {
                    StoreApp.getStoreApp().showWaitDialog();
                    StoreApp.getStoreApp().jumpToStore( currentStore);
                    return true;
                }
                else if (actionId.equals("cover_flow_press") && currentPage.checkRecommended() == 2)
                {
                     // Re-reads the carousel from the model. The selected index then refers to the
                     // same array setItems received, including the padding copies made in
                     // onUpdate.
                     coverflowList = lists[LIST_COVER_FLOW].carouselListItem;
                    if (coverflowList != null && lists[LIST_COVER_FLOW].getElementCount() > 0)
                    {
                        int index = coverflowList.getSelectedIndex();
                        StoreEngine.AppStoreItem item = currentPage.recommended[index];
                        // An item whose type is -1 is not opened; a toast is shown instead, and
                        // the action still counts as consumed.
                        if (item.type != -1)
                        {
                            StoreApp.getStoreApp().showWaitDialog();
                            StoreApp.getStoreApp().handleBannerPress(item, currentPage);
                            return true;
                        }
                        else
                        {
                            StoreApp.getStoreApp().showToastPopup(ResourceBundle.getString("TXT_CANT_HANDLE_ITEM"), 3000);
                            return true;
                        }
                    }
                }
                else if (actionId.equals("promotion1") && currentPage.banners != null && currentPage.banners.length > 0)
                {
                    
                    // Only the first banner is used, the same one whose image refreshBanner shows.
                    StoreEngine.AppStoreItem item = currentPage.banners[0];
                   
                    // A -1 type is overwritten in place on the page's banner item, first with 129
                    // and then with the category's item type when the node has a type and the
                    // mapping returns a nonzero value. Later presses therefore see the stored
                    // type.
                    if (item.type == -1)
                    {
                    	item.type = 129;
                    	 if (currentPage.currentNode.type != -1)
                         {
                             int tempType = StoreApp.getItemTypeOfCategory(currentPage.currentNode.type);
                             if (tempType != 0)
                             {
                                 item.type = tempType;
                             }
                         } 
                    }
                   
                    StoreApp.getStoreApp().handleBannerPress(item, currentPage);
                    return true;
                }
            }
            else if (type == 4)
            {
                // The category list reports presses with its layout name as the action id, and the
                // selected index picks the entry from currentPage.items.
                if (actionId.equals(itemNamesInXml[LIST_CATEGORIES]))
                {
                    if (lists[LIST_CATEGORIES].listItem != null)
                    {
                        int selectedIndx = lists[LIST_CATEGORIES].listItem.getSelectedIndex();
                        StoreApp.getStoreApp().processNextPage(currentPage, currentPage.items[selectedIndx], true);
                        return true;
                    }
                }
            }

            // Reached for unmatched ids and for matched ids whose conditions failed, such as an
            // empty carousel.
            isConsumed = super.onAction(actionId, type);
        }

        return isConsumed;
    }

    @Override
    public void onEmptyUpdate(int updateType)
    {
        FactoryLogger.getLogger().write(LOG_TAG, "> > onEmptyUpdate - updateType:" + updateType);
        super.onEmptyUpdate(updateType);

        // Update type 7 empties the carousel promo container and type 1 drops the page's banners.
        // Both relayout and close the slider; other types only reach the base class.
        if (updateType == 7)
        {
            carouselPromoContainer.removeAllAddedItems();
            carouselPromoContainer.layoutItems();
            control.getContainer().layoutItems();
            closeSlider();
        }
        else if (updateType == 1)
        {
            // Clearing banners and bannerCategoryId first means refreshBanner sets no banner
            // image.
            currentPage.banners = null;
            currentPage.bannerCategoryId = null;
            refreshBanner();
            control.getContainer().layoutItems();
            closeSlider();
        }
    }

    @Override
    public void onUpdate(int updateType, StoreApp.PageInfo updatedPageInfo)
    {
        FactoryLogger.getLogger().write(LOG_TAG, "> > onUpdate - updateType:" + updateType + "updatePage"
                + updatedPageInfo);

        boolean consumed = false;

        // The wait dialog is hidden before handling and again at the end, after the base class may
        // have run.
        StoreApp.getStoreApp().hideWaitDialog();

        try
        {
            // Handled types set consumed and skip the base class. An exception thrown before the
            // flag is set leaves it false, so that update goes on to the base class.
            switch (updateType)
            {
                case UPDATE_ITEMS:
                    // Items are stored even when empty, but the list is refilled only for a
                    // non-empty array, so an empty result keeps the old rows on screen.
                    currentPage.items = updatedPageInfo.items;
                    if (updatedPageInfo.items != null && updatedPageInfo.items.length > 0)
                    {
                        lists[LIST_CATEGORIES].setItems(currentPage.items);
                        control.getContainer().layoutItems();
                    }
                    consumed = true;
                    break;

                case UPDATE_ITEM_DETAILS_RECOMMENDED:
                    currentPage.recommended = updatedPageInfo.recommended;
                    if (updatedPageInfo.checkRecommended() == 2)
                    {
                        // the carousel needs at least 6 elements, repeat the available ones
                        if (currentPage.recommended != null && currentPage.recommended.length < 6 && currentPage.recommended.length > 0)
                        {
                            StoreEngine.AppStoreItem[] items = new StoreEngine.AppStoreItem[6];
                            for (int i = 0; i < 6; i++)
                            {
                                items[i] = currentPage.recommended[i % currentPage.recommended.length];
                            }
                            // The padded array replaces currentPage.recommended, so onAction
                            // indexes the same six entries the carousel shows.
                            currentPage.recommended = items;
                        }
                        lists[LIST_COVER_FLOW].setItems(currentPage.recommended);
                    }
                    consumed = true;
                    break;

                case UPDATE_BANNERS:
                    currentPage.banners = updatedPageInfo.banners;
                    refreshBanner();
                    consumed = true;
                    break;
                case UPDATE_ODP_UPDATE:
                {
                    // This case falls through to default, which only breaks.
                    currentPage.updateVersion = updatedPageInfo.updateVersion;
                    showUpdateDialog();
                    consumed = true;
                }
                default:
                    break;
            }
            
            // Runs after every update type, handled or not, so the header logo follows the latest
            // store lookup.
            ProxyHelper.PROXYConfigStore store = StoreApp.getStoreApp().getCurrentStore(currentPage);
            if (store != null)
            {
                currentStore = store;
                StoreApp.getStoreApp().setHeaderLogo(control, currentStore.Name);
            }
        }
        catch (Exception e)
        {
            // Exceptions are logged at info level and not rethrown.
            FactoryLogger.getLogger().write(Logger.LOG_LEVEL_INFO, LOG_TAG, e);
        }

        if (!consumed)
        {
            super.onUpdate(updateType, updatedPageInfo);
        }

        StoreApp.getStoreApp().hideWaitDialog();
    }

    private void refreshCarousel()
    {
        // Clears earlier added items before adding the template, so repeated calls do not stack
        // templates.
        carouselPromoContainer.removeAllAddedItems();
        carouselPromoContainer.addItem("coverflow_promo_container_template",
                "coverflow_promo_container_template");
    }

    private void refreshBanner()
    {
        // A layout without the banner container skips all of this.
        if (bannerAboveCarouselContainer != null)
        {
            bannerAboveCarouselContainer.removeAllAddedItems();

            // When checkBanners returns 0, the container is left empty, with no template.
            if (currentPage.checkBanners() == 0)
            {
                return;
            }

            bannerAboveCarouselContainer.addItem("banner_above_carousel_template",
                    "banner_above_carousel_template");

            if (currentPage.banners != null && currentPage.banners.length > 0)
            {
                LayoutImageItem image = (LayoutImageItem) bannerAboveCarouselContainer
                        .findItem("banner_above_carousel_promotion");

                String bannerImage = currentPage.banners[0].banner_image_small;

                // The image is set only when both the small banner image and the resolved image
                // string are non-empty and differ from the app's default image; only then is the
                // container laid out and enabled.
                if (image != null && bannerImage != null && !bannerImage.equals("")
                        && !bannerImage.equals(StoreApp.getDefaultImage()))
                {
                    String imageStr = StoreApp.getStoreApp().getItemImage(currentPage.currentNode, image,
                            bannerAboveCarouselContainer, bannerImage);
                    if (imageStr != null && imageStr.length() > 0 && !imageStr.equals(StoreApp.getDefaultImage()))
                    {
                        image.setImage(imageStr);

                        bannerAboveCarouselContainer.layoutItems();
                        bannerAboveCarouselContainer.setEnabled(true);
                    }
                }
            }
        }
    }
}
