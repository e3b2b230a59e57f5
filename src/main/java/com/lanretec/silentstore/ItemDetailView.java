/*
 * Drives an item detail page: title and image, a description that toggles between short and long
 * text, a screenshot strip, up to six action buttons, and a sliding drawer with a "more options"
 * tab and a recommended-items tab. onActivate allocates the button array and the four list models
 * and creates the layout control; onLayout resolves every layout item, binds the models, asks
 * StoreApp for details and recommendations, and arms a short timer that replays data already
 * cached on the page. Data then arrives through onUpdate, which fills gaps in currentNode from
 * currentNodeDetails and rebuilds the buttons. User input reaches onAction, which maps each
 * button's action string back to the billing model stored on it. onDeactivate drops every layout
 * reference and resets the flags for the next activation.
 */
package com.lanretec.silentstore;

import com.lanretec.framework.os.AppsManager;
import com.lanretec.framework.os.impl.FactoryAppsManager;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.ControlBase;
import com.lanretec.framework.ui.ControlLayout;
import com.lanretec.framework.ui.DialogBase;
import com.lanretec.framework.ui.MenuItemWrapper;
import com.lanretec.framework.ui.ViewBase;
import com.lanretec.framework.ui.layout.LayoutButtonItem;
import com.lanretec.framework.ui.layout.LayoutContainerItem;
import com.lanretec.framework.ui.layout.LayoutImageItem;
import com.lanretec.framework.ui.layout.LayoutItem;
import com.lanretec.framework.ui.layout.LayoutListItem;
import com.lanretec.framework.ui.layout.LayoutProgressItem;
import com.lanretec.framework.ui.layout.LayoutTextItem;
import com.lanretec.framework.ui.layout.LayoutTextViewItem;
import com.lanretec.framework.ui.layout.MainControl;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.SCTimer;
import com.lanretec.resource.ResourceBundle;

import java.util.Vector;

public class ItemDetailView extends ViewBase implements ControlLayout.LayoutListener, StoreApp.PageUpdateListener, StoreApp.MediaListener, SliderListener.SliderOperations
{
    /**
     * Layout control created in onActivate; every findItem lookup goes through its container, and
     * it is nulled in onDeactivate.
     */
    private ControlLayout				control;
    /**
     * Page state shared with StoreApp: currentNode holds the list-level item data,
     * currentNodeDetails the fetched details. isMore holds the description toggle and
     * confirmButtonNb the slot awaiting a second press (-1 for none).
     */
    private StoreApp.PageInfo		currentPage;

    /**
     * Six action buttons, button0 to button5, resolved in onLayout; the array index is the slot
     * used by setButton. Each visible button carries its billing model as user data and its own
     * hashCode string as its action.
     */
    LayoutButtonItem[] 					buttonItems;
    /**
     * Price bubble used by showConfirm for slot 1; the "Rev" pair below serves every other slot.
     */
    private LayoutContainerItem 		confirmBubble;
    private LayoutContainerItem 		confirmBubbleRev;
    private LayoutTextItem 			confirmBubbleText;
    private LayoutTextItem 			confirmBubbleTextRev;
    
    /**
     * Upper container whose height bounds the description area in handleMoreLessButton; the drawer
     * takes its focus away while open and gives it back on close.
     */
    private LayoutContainerItem		descriptionArea;
    private LayoutContainerItem		slidingArea;
    private LayoutListItem				listMoreOptions;
    private LayoutListItem				listRecommended;
    private LayoutListItem             screenShotsItems;
    private LayoutListItem              tabButtonsItems;

    /**
     * Replaced whenever getCurrentStore returns non-null; the header action jumps to it only if it
     * is set.
     */
    private ProxyHelper.PROXYConfigStore      currentStore;
    
    LayoutContainerItem	descriptionMainContainer;
    LayoutContainerItem    descriptionContainer;
    LayoutContainerItem    screenshotContainer;
    
    LayoutTextItem		        externalDownload;
    LayoutProgressItem		rateProgressBar;
    LayoutTextItem             rateCounter;

    /**
     * Set when the tab selection changes (action type 3), so the click that follows on the same
     * tab list switches lists instead of closing the drawer.
     */
    boolean						buttonWasChanged;
    /**
     * Gates the "strip_banner" action. It is set on each purchase-policy rebuild and cleared when
     * the strip shows remaining downloads or the description of a type 10 billing model.
     */
    boolean                      stripActionIsEnabled;
    SliderListener	             slider;
    /**
     * One-shot timer created in onLayout and destroyed in onDeactivate, so its callback cannot run
     * against a torn-down view.
     */
    SCTimer						sliderClose;
    
    /**
     * Four list models indexed by the LIST_* constants below; the same constant is also passed to
     * each model as its type.
     */
    private ItemsModel[]					itemsModel;
    /**
     * Set once recommendations arrive, so onLayout does not request them again within the same
     * activation; reset in onDeactivate.
     */
    boolean                        recommendedItemsLoaded = false;
    /**
     * Once a preview button occupies slot 4, the purchased-state buttons shift one slot left (1 to
     * 0, 2 to 1). It stays true until onDeactivate.
     */
    boolean                        previewButtonShown = false;

    /**
     * These values serve both as indices into itemsModel and as the modelType that
     * ItemsModel.calculateElementAt switches on.
     */
    private final static byte  	LIST_TAB_BUTTONS = 0;
    private final static byte  	LIST_SCREENSHOTS = 1;
    private final static byte  	LIST_MORE_OPTIONS = 2;
    private final static byte  	LIST_RECOMMENDED = 3;

    /**
     * Tab restored by switchLists when the tab list has no selection; closeSliderDrawer clears
     * that selection to -1.
     */
    int                          lastFocusedTab = 0;

    public ItemDetailView()
    {
        super();
    }

    @Override
    public void onDeactivate()
    {
        // Drops every reference to layout items and models so that nothing from this control is
        // used after deactivation, and resets the flags so the next onActivate/onLayout pass
        // starts clean.
        control = null;
        tabButtonsItems  = null;
        screenShotsItems = null;
        descriptionArea = null;
        slidingArea = null;
        listMoreOptions = null;
        listRecommended = null;
        descriptionMainContainer = null;
        descriptionContainer = null;
        screenshotContainer = null;
        itemsModel = null;
        stripActionIsEnabled = false;
        recommendedItemsLoaded = false;
        externalDownload = null;
        rateProgressBar = null;
        rateCounter = null;
        previewButtonShown = false;
        lastFocusedTab = 0;

        // Destroying the timer here stops a pending replay from calling onUpdate on a view whose
        // items are already null.
        if (sliderClose != null)
        {
            sliderClose.destroy();
            sliderClose = null;
        }
        slider = null;

        // Stops any preview playback started from a type 9 button before the view goes away.
        StoreApp.getStoreApp().ringtoneStop();
        StoreApp.getStoreApp().onViewClosedCleanup();
    }

    @Override
    public MenuItemWrapper[] getMenu(Object focusedItem)
    {
        MenuItemWrapper[] menu = StoreApp.getStoreApp().getMenu(focusedItem);
        return menu;
    }

    @Override
    public void onMenu(int menuId, Object focusedItem)
    {
        switch (menuId)
        {
            case StoreApp.MENU_BACK:
            // Back first closes an open drawer; only a closed drawer navigates back. This relies
            // on slider, which onLayout creates.
            if (slider.isSliderClosed == true)
                StoreApp.getStoreApp().goBack();
            else
                closeSliderDrawer();
            break;

            default:
            StoreApp.getStoreApp().onMenu(menuId, focusedItem);
        }
    }

    @Override
    public void onMenuOpened()
    {
    }

    @Override
    public void onMenuClosed()
    {
    }

    @Override
    public void onResume()
    {
    }

    @Override
    public boolean onKey(int key, int keyCode)
    {
        return false;
    }

    protected MainControl.ItemContainer getSliderParent()
    {
        return slidingArea.getContainer();
    }

    @Override
    public boolean onTouch(int type, int x, int y)
    {
        // Every touch is forwarded to the slider for drag handling; returning false leaves the
        // event unconsumed for the framework.
        slider.setTouch(type, x, y);
        return false;
    }

    /**
     * The "more" button is hidden when there is no short description or no screenshots, since
     * without screenshots handleMoreLessButton always shows the expanded text. Otherwise the label
     * follows isMore: true shows the MORE text and more_icon, false shows the LESS text and
     * up_more_icon.
     */
    private void drawMoreButton()
    {
        LayoutButtonItem buttonItem = (LayoutButtonItem)control.getContainer().findItem("more_button");
        if (StoreApp.isNullOrEmpty(currentPage.currentNode.description))
        {
            buttonItem.setVisible(false);
            buttonItem.setEnabled(false);
        }
        else if (currentPage.currentNodeDetails.screenshots != null)
        {
            buttonItem.setVisible(true);
            buttonItem.setEnabled(true);
            buttonItem.setLabel(currentPage.isMore ? ResourceBundle.getString("TXT_BTN_MORE")
                                                   : ResourceBundle.getString("TXT_BTN_LESS"));
            buttonItem.setIcon(currentPage.isMore ? "more_icon" : "up_more_icon");
        }
        else
        {
            buttonItem.setVisible(false);
            buttonItem.setEnabled(false);
        }
    }

    @Override
    public void onUpdate(int type, final StoreApp.PageInfo updatedPage)
    {
        // Update type 28 shows the page's bubble text now. If showBuble returns false, one retry
        // is armed after 2000 ms, and the text is cleared after that attempt. The timer is created
        // either way but armed only on failure.
        if (type == 28)
        {
            SCTimer dialogTimer = new SCTimer(new SCTimer.SCTimerListener()
            {
                public void scTimerOnTimer(Object userData)
                {
                    StoreApp.getStoreApp().showBuble(control, updatedPage.bubbleText);
                    updatedPage.bubbleText = null;
                }
            });
            if (StoreApp.getStoreApp().showBuble(control, updatedPage.bubbleText) == true)
            {
                updatedPage.bubbleText = null;
            }
            else
            {
                dialogTimer.setTimer(2000);
            }
        }
        else
        {
            // A null page keeps the previous currentPage, so the cases below always read a page
            // set either here or in onActivate.
            if (updatedPage != null)
                currentPage = updatedPage;
    
            switch (type)
            {
                case UPDATE_ITEM_DETAILS:
                {
                    // Title and image from the details are used only where the list node lacked
                    // them; a name of a single space counts as missing.
                    if ((currentPage.currentNode.name == null) || (currentPage.currentNode.name.equals(" ") == true))
                    {
                        LayoutTextItem item = (LayoutTextItem)control.getContainer().findItem("item_title");
                        item.setText(currentPage.currentNodeDetails.itemName);
                    }
                    if (currentPage.currentNode.image == null)
                    {
                        LayoutImageItem image = (LayoutImageItem)control.getContainer().findItem("item_image");
                        String buttonImage = StoreApp.getStoreApp().getItemImage(image, null, 0, currentPage.currentNodeDetails.image);
                        image.setImage(buttonImage);
                    }
                    
                    // Fresh details mark the page clean; the rate and purchase actions mark it
                    // dirty again.
                    this.currentPage.setDurty(false);

                    // check parentalControl
                    boolean parentalEnabled = (StoreSettings.get("SETTINGS_PARENTAL", 0) == 1);
                    if (parentalEnabled == true && this.currentPage.currentNodeDetails.isParentalControl == true)
                    {
                        StoreApp.getStoreApp().goBack();
                        DialogBase dlg = this.getUIManager().createQueryDialog(ResourceBundle.getString("TXT_PARENTAL_TITLE"), 
                        								ResourceBundle.getString("TXT_PARENTAL_DISCRIPTION"), ResourceBundle.getString("TXT_CMDOK"), null);
                        if (dlg != null)
                            dlg.show(null);
                    }
                    else
                    {
                        // The wait dialog opened here is hidden at the end of the purchase-options
                        // case. A logged-in user, or any item with an external URL, re-enters
                        // onUpdate with type 8 directly; otherwise the login check runs with no
                        // listener.
                        StoreApp.getStoreApp().showWaitDialog();
                        if (StoreApp.getStoreApp().getIsLoggedIn() == true || currentPage.currentNode.externalURL != null)
                            onUpdate(8, this.currentPage);
                        else
                            StoreApp.getStoreApp().checkIfLogin(currentPage, false, null);
                    }
                }
                break;
    
                case UPDATE_ITEM_DETAILS_RECOMMENDED:
                {
                	// The flag is set even if the model is missing, which still stops onLayout
                	// from requesting recommendations again.
                	recommendedItemsLoaded = true;
                    if (itemsModel[LIST_RECOMMENDED] != null && currentPage != null)
                    {
                        itemsModel[LIST_RECOMMENDED].setAppStoreItems(currentPage.recommended);
                        listRecommended.refresh();
                    }
                }
                break;

                case UPDATE_PURCHASED_OPTIONS:
                {
                    // Fills gaps in currentNode from the details before any buttons are built,
                    // because setButton, the button-type lookup and the action handlers all read
                    // currentNode.
                    StoreApp.getStoreApp().showWaitDialog();
        
                    if (StoreApp.isNullOrEmpty(currentPage.currentNode.fileName))
                        currentPage.currentNode.fileName = currentPage.currentNodeDetails.fileName;
                    
                    // The package name is copied only when missing. A type 10 node becomes type
                    // 170 when it then has a package name, or when the details file name ends in
                    // ".apk".
                    if (StoreApp.isNullOrEmpty(currentPage.currentNode.packageName))
                    {
                        currentPage.currentNode.packageName = currentPage.currentNodeDetails.packageName;
                        if (currentPage.currentNode.type == 10 && !StoreApp.isNullOrEmpty(currentPage.currentNode.packageName))
                            currentPage.currentNode.type =  170;
                        if (currentPage.currentNode.type == 10 && currentPage.currentNodeDetails.fileName != null 
                            && currentPage.currentNodeDetails.fileName.endsWith(".apk") == true && currentPage.currentNode.type == 10)
                        	currentPage.currentNode.type =  170;
                    }
                    
                    // Copied unconditionally, so these two fields always mirror the latest
                    // details.
                    currentPage.currentNode.remainingFreeDownloads = currentPage.currentNodeDetails.remainingFreeDownloads;
                    currentPage.currentNode.updateAvailable = currentPage.currentNodeDetails.updateAvailable;
                    
                    updatePurchasePolicies(StoreApp.getStoreApp().getIsLoggedIn());
        
                    // The more-options entries are built from localized strings. The recommend
                    // entry is skipped for type 16 nodes. onAction identifies the selected entry
                    // by comparing these same strings, so both places must use the same keys. If
                    // neither entry applies, the list is empty.
                    Vector otherItems = new Vector();
                    if (currentPage.currentNodeDetails.recommendationEnabled == true && currentPage.currentNode.type != 16)
                        otherItems.addElement(ResourceBundle.getString("TXT_RECOMMEND_TO_FRIEND"));
                    if (currentPage.currentNodeDetails.giftingEnabled == true)
                        otherItems.addElement(ResourceBundle.getString("TXT_GIFT_ITEM_TO_FRIEND"));
                    itemsModel[LIST_MORE_OPTIONS].setOtherItems(otherItems);
                    listMoreOptions.refresh();
        
                    // An ESRB rating of -1 means none; any other value selects an image in
                    // showESRB.
                    if (currentPage.currentNodeDetails.esrbRating != -1)
                        showESRB();
                    
                    if (currentPage.currentNodeDetails.hasSpecialOffer == true)
                    {
                        ((LayoutImageItem)control.getContainer().findItem("discount_image")).setImage("discount_sale");
                        ((LayoutTextItem)control.getContainer().findItem("discount_text")).setText("Sale");
                    }
                    
                    // The subtitle prefers the details company and falls back to the node's
                    // company only when the details value is null or empty.
                    LayoutTextItem item = (LayoutTextItem)control.getContainer().findItem("item_sub_title");
                    if (currentPage.currentNodeDetails.company != null && !(currentPage.currentNodeDetails.company.equals("")))
                    	item.setText(currentPage.currentNodeDetails.company);
                    else
                    	item.setText(currentPage.currentNode.company);
        
                    // long description
                    if (StoreApp.isNullOrEmpty(currentPage.currentNode.description))
                    	currentPage.currentNode.description = currentPage.currentNodeDetails.longDescription;
                    // Types 16 and 9 drop screenshots. Because of this, the screenshot list is
                    // hidden below, handleMoreLessButton is forced to the expanded layout, and
                    // drawMoreButton hides the toggle.
                    if (currentPage.currentNode.type == 16 || currentPage.currentNode.type == 9)
                    	currentPage.currentNodeDetails.screenshots = null;
        
                    // screen shots
                    if (currentPage.currentNodeDetails.screenshots != null)
                    {
                        itemsModel[LIST_SCREENSHOTS].setOtherItems(currentPage.currentNodeDetails.screenshots);
                        screenShotsItems.refresh();
                    }
                    else
                    {
                        screenShotsItems.setEnabled(false);
                        screenShotsItems.setVisible(false);
                    }
        
                    // Repeats the type 10 to 170 promotion for a node whose package name was
                    // already present, a case the earlier block skipped.
                    if (currentPage.currentNode.type == 10 && !StoreApp.isNullOrEmpty(currentPage.currentNode.packageName))
                        currentPage.currentNode.type =  170;
                    ProxyHelper.PROXYConfigStore store = StoreApp.getStoreApp().getCurrentStore(currentPage);
                    if (store != null)
                    {
                        currentStore = store;
                        StoreApp.getStoreApp().setHeaderLogo(control, currentStore.Name);
                    }
        
                    // Description
                    handleMoreLessButton(!currentPage.isMore);
        
                    drawMoreButton();
                    
                    // Re-enters onUpdate with type 27 on the same page once the buttons and
                    // description are in place.
                    onUpdate(27, currentPage);
        
                	// The details container is laid out again only after every visibility and text
                	// change above, so one pass places all of them.
                	LayoutContainerItem contaner;
                    contaner = (LayoutContainerItem)control.getContainer().findItem("details_cont");
                    contaner.layoutItems();

                    StoreApp.getStoreApp().hideWaitDialog();
                    StoreApp.getStoreApp().checkReopenThankYouPage();
                }
                break;
    
                case UPDATE_ITEM_DETAILS_RATE:
                {
                    // Rating is shown only when the progress item exists in the layout and the
                    // node is not type 16. A null progress value leaves both the bar and the
                    // counter untouched.
                    if (rateProgressBar != null && currentPage.currentNode.type != 16)
                    {
                        LayoutItem.ProgressValues rateProgress = StoreApp.getStoreApp().formatRateProgress(currentPage.currentNodeDetails);
                        if (rateProgress != null)
                        {
                            rateProgressBar.setVisible(true);
                            rateProgressBar.setProgress(rateProgress.value, rateProgress.total);
                            rateCounter.setVisible(true);
                            rateCounter.setText(StoreApp.getStoreApp().formatRate(currentPage.currentNodeDetails));
                        }
                    }
                }
                break;
        
                default:
                break;
    
            }
        }
    }

    /**
     * The container is emptied and refilled from its template on each call, so repeated updates
     * never stack images. The image name is "esrb_" plus the rating, for example rating 3 gives
     * "esrb_3".
     */
    private void showESRB()
    {
        LayoutContainerItem lci = (LayoutContainerItem)control.getContainer().findItem("esrb_container");
        lci.removeAllAddedItems();
        lci.addItem("esrb_template", "esrb_template");

        LayoutImageItem esrb = (LayoutImageItem)control.getContainer().findItem("esrb_image");
        String esrbImage = "esrb_" + Integer.toString(currentPage.currentNodeDetails.esrbRating);
        esrb.setImage(esrbImage);
        esrb.setVisible(true);

        lci.getContainer().layoutItems();
    }

    /**
     * A null title hides and disables the slot. Otherwise bm must be non-null, because it becomes
     * the button's user data and its buttonType is read here and in onAction.
     */
    private void setButton(int index, String title, StoreEngine.AppStoreBillingModel bm)
    {
        if (title == null)
        {
            buttonItems[index].setVisible(false);
            buttonItems[index].setEnabled(false);
        }
        else
        {
            // the button's hash code serves as its action id
            String action = String.valueOf(buttonItems[index].hashCode());
            buttonItems[index].setVisible(true);
            buttonItems[index].setEnabled(true);
            buttonItems[index].setLabel(title);
            buttonItems[index].setAction(action);
            buttonItems[index].setUserData(bm);
            
            // For a preview button (type 9), the icon tracks the current playback state, and the
            // button is redrawn because only the icon changed.
            if (bm.buttonType == 9)
            {
                if (StoreApp.getStoreApp().isMediaPlay())
                    buttonItems[index].setIcon("stop_icon");       // set image
                else
                    buttonItems[index].setIcon("preview_icon");       // set image
                buttonItems[index].redraw();
            }

            // Reapplies a pending confirmation when the slot is rebuilt, so an armed second press
            // survives updatePurchasePolicies clearing all six buttons.
            if (currentPage.confirmButtonNb == index)
                showConfirm(index, bm);
        }
    }

    /**
     * The strip is rebuilt from its template each time, and visible false leaves it empty. The
     * whole control is laid out again because the strip's height changes, and the drawer is
     * snapped back to the space_holder position to match the new layout.
     */
    void updatePromotionStrip(String content, boolean visible)
    {
        LayoutContainerItem lci = (LayoutContainerItem)control.getContainer().findItem("promotion_container");
        lci.removeAllAddedItems();
        if (visible == true)
        {
            lci.addItem("promotion_template", "promotion_template");
            LayoutTextItem item1 = (LayoutTextItem)lci.findItem("promo_text");
            item1.setText(content);
        }
        control.getContainer().layoutItems();
        this.closeSliderDrawer(true);
    }
    
    private void updatePurchasePolicies(boolean isLoggedIn)
    {
        // The promotion strip appears only when subscription models exist and the details report
        // neither product nor subscription inventory.
        updatePromotionStrip(ResourceBundle.getString("TXT_PROMOTION"),
                currentPage.currentNodeDetails.subscriptionModels != null && 
                currentPage.currentNodeDetails.hasProductInventoryInfo == false &&
                currentPage.currentNodeDetails.hasSubscriptionInventoryInfo == false);
        stripActionIsEnabled = true;
        // All six slots are cleared first, so each call rebuilds the buttons from scratch and a
        // slot unused this time never keeps a stale model.
        setButton(0, null, null);
        setButton(1, null, null);
        setButton(2, null, null);
        setButton(3, null, null);
        setButton(4, null, null);
        setButton(5, null, null);
        StoreEngine.AppStoreBillingModel bm = new StoreEngine.AppStoreBillingModel();

        // Runs before the buy buttons so that previewButtonShown is already set when the purchased
        // branch picks its slots.
        showPreviewButton();

        // A logged-out user sees only a buy button in slot 1, priced with the node's suggested
        // price.
        if(isLoggedIn == false)
        {
            String title = StoreApp.getStoreApp().formatPrice(StoreEngine.ButtonType.TXT_BUY, currentPage.currentNode.suggestedPrice);
            bm.buttonType = 4;
            setButton(1, title, bm);
        }
        else if (handleExternalItem() == false)
        {
            // The download status is recomputed on each rebuild. Statuses 0 and 3 with no billing
            // models show the remaining-downloads strip and disable its action.
            currentPage.currentNode.downloadStatus = StoreApp.checkDownload(currentPage.currentNode);
            
            if (currentPage.currentNode.downloadStatus == 0 
                    || currentPage.currentNode.downloadStatus == 3)
            {
                if ( currentPage.currentNodeDetails.billingModels == null)
                {
                    showRemainingDownloads();
                    stripActionIsEnabled = false;
                }
            }
            
            // PURCHASE
            if (currentPage.currentNode.downloadStatus == 0 && currentPage.currentNodeDetails.billingModels != null)
            {
                // Each billing model is mapped to a fixed slot: type 4 to slot 1, types 5, 1 and 2
                // to slot 0 (type 2 with its price zeroed), type 7 to slot 3, and type 10 to slot
                // 1 plus the strip. A later model for the same slot overwrites an earlier one, and
                // any other type adds no button.
                for (int i=0; i<currentPage.currentNodeDetails.billingModels.length; i++)
                {
                    // price
                    bm = currentPage.currentNodeDetails.billingModels[i];

                    String title;
                    
                    if (bm.buttonType == 4)
                    {
                        title = StoreApp.getStoreApp().formatPrice(StoreEngine.ButtonType.TXT_BUY, bm.price);
                        setButton(1, title, bm);
                    }
                    else if (bm.buttonType == 5)
                    {
                        title = StoreApp.getStoreApp().formatPrice(StoreEngine.ButtonType.TXT_SUBSCRIBE + '\n', bm.price);
                        setButton(0, title, bm);
                    }
                    else if (bm.buttonType == 1)
                    {
                        setButton(0, StoreEngine.ButtonType.TXT_DOWNLOAD, bm);
                    }
                    else if (bm.buttonType == 2)
                    {
                        bm.price = 0;
                        setButton(0, StoreEngine.ButtonType.TXT_UPDATE, bm);
                    }
                    else if (bm.buttonType == 7)
                    {
                        setButton(3, StoreEngine.ButtonType.TXT_FREE_TRIAL, bm);
                    }
                    else if (bm.buttonType == 10)
                    {
                        setButton(1, StoreEngine.ButtonType.TXT_DOWNLOAD, bm);
                        updatePromotionStrip(bm.description, true);
                        stripActionIsEnabled = false;
                    }
                }
            }

            // ALREADY PURCHASED
            else
            {
                // This branch covers every status other than 0 and status 0 without billing
                // models. The button type comes from StoreApp instead of the billing list.
                bm.buttonType = StoreApp.getButtonType(currentPage.currentNode, currentPage);
                
                // Type 20 fills slot 0 and adds a type 16 button in slot 1. Other types use slot
                // 1, or slot 0 when a preview occupies slot 4. Type 4 is priced with the node's
                // suggested price; every other type has its price set to 0.
                if (bm.buttonType == 20)
                {
                    bm.price = 0;
                    setButton(0, StoreEngine.ButtonType.getTextByType(20), bm);
                    
                    StoreEngine.AppStoreBillingModel bm1 = new StoreEngine.AppStoreBillingModel();
                    bm1.buttonType = 16;
                    setButton(1, StoreEngine.ButtonType.getTextByType(16), bm1);
                }
                else if(bm.buttonType != 4)
                {
                    bm.price = 0;
                    setButton(previewButtonShown == false ? 1 : 0, StoreEngine.ButtonType.getTextByType(bm.buttonType), bm);
                }
                else
                {
                    bm.price = currentPage.currentNode.suggestedPrice;
                    String title = StoreApp.getStoreApp().formatPrice(StoreEngine.ButtonType.TXT_BUY, bm.price);
                    setButton(previewButtonShown == false ? 1 : 0, title, bm);
                }
                
                // RATE BUTTON
                if (currentPage.currentNodeDetails.rateEligible == true)
                {
                    bm = new StoreEngine.AppStoreBillingModel();
                    bm.buttonType = 8;
                    setButton(previewButtonShown == false ? 2 : 1, StoreEngine.ButtonType.TXT_RATE, bm);
                }
            }
        }
    }
    
    void showRemainingDownloads()
    {
        // FreeDownload limit
        if ((currentPage.currentNode.type == 9) && currentPage.currentNodeDetails.hasProductInventoryInfo == true)
        {
            String data = StoreApp.getStoreApp().getDateFromSeconds(currentPage.currentNodeDetails.expirationDate); 
            String msg = CommonUtils.format(ResourceBundle.getString("TXT_REMAIN_DOWNLOADS"), 
                    new String[]{String.valueOf(currentPage.currentNodeDetails.remainingFreeDownloads), data});
            updatePromotionStrip(msg, true);
        }
    }

    void showPreviewButton()
    {
        // Only type 16 or 9 items with a preview URL get the slot 4 preview button, labelled stop
        // or preview according to current playback.
        if ((currentPage.currentNode.type == 16  || currentPage.currentNode.type == 9) && 
            currentPage.currentNodeDetails.previewUrl != null)
        {
            StoreEngine.AppStoreBillingModel bm = new StoreEngine.AppStoreBillingModel();
            bm.buttonType = 9;
            if (StoreApp.getStoreApp().isMediaPlay())
                setButton(4, StoreEngine.ButtonType.TXT_STOP, bm);
            else
                setButton(4, StoreEngine.ButtonType.TXT_PREVIEW, bm);
            previewButtonShown = true;
        }
            
    }

    @Override
    public boolean onAction(String action, int type)
    {
    	boolean res = false;
    	StoreEngine.AppStoreBillingModel bm;
    	
    	// The search and home buttons are checked first for every action type and win over
    	// everything below.
    	if (((StoreApp)StoreApp.getApp()).handleSearchAndHomeButtons(action, type, currentPage))
    	{
    		res = true;
    	}
        else if ((type == 4 || type == 5) && action.equals("contacts_menu_list_action"))
        {
            StoreApp.getStoreApp().handleContactMenuAction(control, currentPage.currentNode);
            res = true;
        }
        else if(type == 2)
        {
        	// Toggle trace: with isMore true, handleMoreLessButton(true) expands to the long text,
        	// then isMore flips to false and the button reads LESS. The next press collapses the
        	// view and flips isMore back.
        	if (action.equals("more_pressed"))
            {
                handleMoreLessButton(currentPage.isMore);
                currentPage.isMore = !currentPage.isMore;
                drawMoreButton();
                res = true;
            } 
            else if (action.equals("rate") && itemsModel != null && itemsModel[LIST_RECOMMENDED] != null && listRecommended != null)
            {
                if (itemsModel[LIST_RECOMMENDED].getElementCount() <= 0)
                {
                    res = true;
                }
                else
                {
                    int index = listRecommended.getSelectedIndex();
                    if (index == -1)
                        res = true;
                    else
                    {
                        StoreApp.getStoreApp().rateItem(itemsModel[LIST_RECOMMENDED], listRecommended, index);
                    }
                }
            } 
            else if (action.endsWith("strip_banner") && stripActionIsEnabled == true)
            {
                StoreApp.getStoreApp().setView(16, new StoreApp.Params(currentPage), null);
            }
            else if (action.equals("header_action") && currentStore != null)
            {
            	StoreApp.getStoreApp().showWaitDialog();
                StoreApp.getStoreApp().jumpToStore(currentStore);
                res = true;
            }
            else 
            {
            	// Button actions are matched by comparing the action string with each button's
            	// hashCode, the id setButton assigned. The first match is handled and ends the
            	// loop, and res becomes true even for a type that does nothing.
            	for(int i = 0; i < buttonItems.length; i++)
                {
                    if (String.valueOf(buttonItems[i].hashCode()).equals(action) == true)
                    {
                        bm = (StoreEngine.AppStoreBillingModel)buttonItems[i].getUserData();
                        switch (bm.buttonType)
                        {
                            case 1:
                            case 2:
                            case 7:
                            case 10:
                                // Download, update, free trial and type 10 models go through the
                                // two-press confirmation in handlePurchase.
                                handlePurchase(i);
                                break;
                            case 3:
                            case 14:
                                StoreApp.getStoreApp().openMyPurchasesPage();
                                break;
                            case 4:
                            case 18:
                                // Types 4 and 18 open the external URL when the node has one.
                                // Without one, control falls through to case 5 and purchases.
                                if (currentPage.currentNode.externalURL != null)
                                {
                                    UtilsOS.invokeNativeBrowser(currentPage.currentNode.externalURL);
                                    break;
                                }
                                // no external page: purchase as usual
                            case 5:
                                handlePurchase(i);
                                break;
                            case 8:
                                this.currentPage.setDurty(true);
                                StoreApp.getStoreApp().rateItem(currentPage);
                                break;
                            // Preview toggles playback. The wait dialog shown before playing is
                            // hidden by onMediaUpdate once playback starts or fails.
                            case 9:
                                if ( StoreApp.getStoreApp().isMediaPlay())
                                {
                                    StoreApp.getStoreApp().ringtoneStop();
                                }
                                else
                                {
                                    StoreApp.getStoreApp().showWaitDialog();
                                    StoreApp.getStoreApp().ringtonePlay(currentPage.currentNodeDetails.previewUrl);
                                }
                                break;
                            case 15:
                                StoreApp.installItem(currentPage, currentPage.currentNode, null);
                                break;
                            case 16:
                                StoreApp.uninstallItem(currentPage, currentPage.currentNode);
                                break;
                            case 17:
                            {
                            	StoreApp.openItemInBrowser(currentPage.currentNode);
                                break;
                            }
                            case 20:
                                UtilsOS.runApplication(currentPage.currentNode.packageName, null, true);
                                break;
                            case 21:
                            {
                                // The ringtone action depends on the StoreApp flag. Without it, a
                                // selection bubble is shown, anchored on button0.
                                if (StoreApp.getStoreApp().arrivedFromSetRingtone == true)
                                {
                                    StoreApp.getStoreApp().setRingtone(control, currentPage.currentNode);
                                }
                                else
                                {
                                    LayoutButtonItem button = (LayoutButtonItem)control.getContainer().findItem("button0");
                                    StoreApp.getStoreApp().showBubbleSelectDialog(control, null, 0, button);
                                }
                            }
                            break;

                            case 22:
                                // Type 170 nodes use the OS wallpaper call; all other types go
                                // through StoreApp.
                                if (currentPage.currentNode.type == 170)
                                    UtilsOS.setWallPaper();
                                else
                                    StoreApp.getStoreApp().setWallpaper(currentPage.currentNode);
                            break;

                            default:
                                break;
                        }
                        res = true;
                        break;
                    }
                }
            }
        }
        else if(type == 3)
        {
            // Action type 3 on the tab list records the change and shows the matching list, so the
            // type 4 click that follows does not close the drawer.
            if (action.equals("buttons_list"))
            {
                buttonWasChanged = true;
                switchLists();
                res = true;
            }
        }
        else if(type == 4)
        {
            if (action.equals("buttons_list"))
            {
                // A type 4 click on the tab list opens a closed drawer. If the tab just changed it
                // only consumes that flag. Otherwise it closes the drawer, so clicking the
                // already-selected tab closes it.
                if (slider.isSliderClosed == true)
                    openSliderDrawer();
                else if (buttonWasChanged)
                    buttonWasChanged = false;
                else
                    closeSliderDrawer();
                res = true;
            }
            
            else if (action.equals("more_options_list") && itemsModel != null)
            {
                // The selected entry is identified by its localized label, not its index, because
                // the list may hold one entry, the other, both or neither. Both entries open view
                // 17 with different viewType values, 13 and 11.
                int index = listMoreOptions.getSelectedIndex();

                LayoutItem.ListElement selectedElement = itemsModel[LIST_MORE_OPTIONS].getElementAt(index);
                if (selectedElement.texts[0].equals(ResourceBundle.getString("TXT_RECOMMEND_TO_FRIEND")))
                {
                    currentPage.viewType = 13;
                    StoreApp.getStoreApp().setView(17, new StoreApp.Params(currentPage), null);
                }
                else if (selectedElement.texts[0].equals(ResourceBundle.getString("TXT_GIFT_ITEM_TO_FRIEND")))
                {
                    currentPage.viewType = 11;
                    StoreApp.getStoreApp().setView(17, new StoreApp.Params(currentPage), null);
                }
            }
            // Recommended list
            else if (action.equals("recommended_list") && itemsModel != null)
            {
                // An empty list or no selection is consumed without navigation. Type 12 items open
                // a bundle page; all other items open another detail page.
                if (itemsModel[LIST_RECOMMENDED].getElementCount() <= 0)
                {
                    res = true;
                }
                else
                {
                    int index = listRecommended.getSelectedIndex();
                    if (index == -1)
                        res = true;
                    else
                    {
                        StoreEngine.AppStoreItem curItem = itemsModel[LIST_RECOMMENDED].getAppStoreItemAt(index);
                        if (curItem.type == 12)
                            StoreApp.getStoreApp().openBundlePage(curItem);
                        else
                            StoreApp.getStoreApp().openItemDetailsPage(curItem);
                    }
                }
            }
        }
        else if(type == 5)
        {
            if (action.endsWith("screenshot_list") == true)
            {
                openPreview();
                res = true;
            }
        }
    	return res;
    }

    void openPreview()
    {
         // The selected screenshot index is stored on the page before view 4 opens, so the preview
         // view can start from it. Nothing happens when there are no screenshots.
         if (currentPage.currentNodeDetails.screenshots != null)
         {
             currentPage.currentScreenshot = screenShotsItems.getSelectedIndex();
             StoreApp.getStoreApp().setView(4, new StoreApp.Params(currentPage), null);
         }
    }
    
    /**
     * Purchases need two presses on the same slot. The first press runs a login check whose
     * callback arms confirmButtonNb and shows the confirmation. A press on the armed slot clears
     * it and performs the download or purchase.
     */
    private void handlePurchase(int index)
    {
        if (index != currentPage.confirmButtonNb)
        {
        	StoreApp.getStoreApp().showWaitDialog();

            StoreApp.getStoreApp().checkIfLogin(currentPage, true, new StoreEngine.AppStoreListener()
            {
                public void onCallback(int operation, Vector augments, Object data)
                {
                    StoreApp.getStoreApp().hideWaitDialog();
                    // Installable items need unknown sources allowed. Otherwise a dialog appears,
                    // and only result 0 arms the slot and opens the system settings; onActivate
                    // drops that armed slot again if the setting is still off when the view
                    // returns.
                    if (StoreApp.isInstallable(currentPage.currentNode) == true)
                    {
                        AppsManager am = FactoryAppsManager.getAppsManager();
                        if (am.unknownSourceAllowed() == false)
                        {
                            DialogBase dlg = getUIManager().createQueryDialog(ResourceBundle.getString("TXT_UNKNOWN_SOURCE_TITLE"),
                                                ResourceBundle.getString("TXT_UNKNOWN_SOURCE_DISCRIPTION"),
                                                ResourceBundle.getString("TXT_UNKNOWN_SOURCE_SETTINGS"),
                                                ResourceBundle.getString("TXT_CANCEL"));
                            dlg.show(new DialogBase.DialogListener()
                            {
                                public boolean onResult(int resultType, Object userData)
                                {
                                    if (resultType == 0)
                                    {
                                        currentPage.confirmButtonNb = index;
                                        buttonItems[index].setLabel(StoreEngine.ButtonType.TXT_CONFIRM);
                                        am.openNativeAppSettings();
                                    }
                                    return true;
                                }
                            });
                            return;
                        }
                    }
                    currentPage.confirmButtonNb = index;
                    StoreEngine.AppStoreBillingModel bm = (StoreEngine.AppStoreBillingModel)buttonItems[index].getUserData();
                    showConfirm(index, bm);
                }
            });
        }

        // confirmButtonNb is read again here, after the login call returns.
        if (index == currentPage.confirmButtonNb)
        {
            currentPage.confirmButtonNb = -1;
            // The node's download size is taken from the details before the transfer begins.
            currentPage.currentNode.downloadSize = currentPage.currentNodeDetails.contentSize;
            try
            {
                StoreEngine.AppStoreBillingModel bm = (StoreEngine.AppStoreBillingModel)buttonItems[index].getUserData();
                String selectedProductOffer = bm.priceId;

                this.currentPage.setDurty(true);

                // Download and update models (types 1 and 2) start a download. Every other model
                // goes to purchaseItem with its price id, price and flag bits, and type 9 nodes
                // add bits 0x18 to 0x4.
                if (bm.buttonType == 1 || bm.buttonType == 2)
                {
                    StoreApp.getStoreApp().showWaitDialog();
                    currentPage.currentNode.updateAvailable = currentPage.currentNodeDetails.updateAvailable;
                    StoreApp.getStoreApp().downloadItem(currentPage.currentNode, true, null);
                }
                else
                {
                    int flags = 0x4;
                    if (this.currentPage.currentNode.type == 9)
                    {
                        flags |= 0x18;
                    }
                    StoreApp.getStoreApp().purchaseItem(currentPage.currentNode, selectedProductOffer, bm.price, flags);
                }
            }
            catch (Exception e){}
        }
    }

    private void showConfirm(int index, StoreEngine.AppStoreBillingModel bm)
    {
        // The label always changes to the confirm text, but the price bubble appears only for a
        // positive price. Slot 1 uses confirmBubble and any other slot the reversed one; for
        // example, price 0 in slot 0 changes only the label.
        buttonItems[index].setLabel(StoreEngine.ButtonType.TXT_CONFIRM);      // set label
        if (bm.price > 0)
        {
            String title = StoreApp.getStoreApp().formatPrice("", bm.price);

            LayoutTextItem lti = (index == 1) ? confirmBubbleText : confirmBubbleTextRev;
            LayoutContainerItem c = (index == 1) ? confirmBubble : confirmBubbleRev;
            
            lti.setText(CommonUtils.format(ResourceBundle.getString("TXT_CONFIRM_BUBBLE"), new String[] {title}));
            c.setVisible(true);
            c.layoutItems();
            c.redraw();
        }
    }

    @Override
    public void switchLists()
    {
        // Exceptions are caught here and not rethrown.
        try
        {
            // Both lists are hidden and disabled first, so at most one tab's list is active
            // afterwards.
            listMoreOptions.setVisible(false);
            listRecommended.setVisible(false);
            listMoreOptions.setEnabled(false);
            listRecommended.setEnabled(false);
            int selIndex = tabButtonsItems.getSelectedIndex();
            // No selection (-1, as left by closeSliderDrawer) falls back to lastFocusedTab and
            // selects it again. Index 0 shows more options and index 1 recommended, matching the
            // label order set in onActivate; any other index leaves both lists hidden.
            if (selIndex == -1)
            {
                selIndex = lastFocusedTab;
                tabButtonsItems.setSelectedIndex(selIndex);
            }
            switch (selIndex)
            {
                case 0:
                    listMoreOptions.setVisible(true);
                    listMoreOptions.setEnabled(true);
                    listMoreOptions.refresh();
                    listMoreOptions.setFirstVisible(0);
                    lastFocusedTab = 0;
                break;

                case 1:
                    listRecommended.setVisible(true);
                    listRecommended.setEnabled(true);
                    listRecommended.refresh();
                    listRecommended.setFirstVisible(0);
                    lastFocusedTab = 1;
                break;

                default:
                    break;
            }
        }
        catch (Exception e)
        {
        }
    }

    private void handleMoreLessButton(boolean isMore)
    {
        // Without screenshots the expanded layout is forced, whatever isMore says.
        if (currentPage.currentNodeDetails.screenshots == null)
            isMore = true;
        MainControl.Rect descRect = descriptionMainContainer.rect();
        LayoutTextViewItem item = (LayoutTextViewItem)control.getContainer().findItem("description");
        if (isMore)
        {
            // Expanded: the description fills the whole upper area and shows the long text.
            // Collapsed: it stops above the screenshot container and shows the short text, for
            // example area height 400 minus screenshot height 120 gives bottom 280.
            descRect.bottom = descriptionArea.getHeight();
            if (currentPage.currentNodeDetails.longDescription != null)
            {
                item.clearContent();
                item.setText(currentPage.currentNodeDetails.longDescription);
                item.setEnabled(true);
                item.setFocused(true);
            }
        }
        else
        {
            descRect.bottom = descriptionArea.getHeight() - screenshotContainer.getHeight();
            if (currentPage.currentNode.description != null)
            {
                item.clearContent();
                item.setText(currentPage.currentNode.description);
                item.setEnabled(true);
                item.setFocused(true);
            }
            // The shade that onLayout hides is made visible only when the view collapses.
            LayoutImageItem shade = (LayoutImageItem)control.getContainer().findItem("shade");
            if (shade != null)
                shade.setVisible(true);
        }
        // The move has duration 0, so it is immediate. Screenshots are visible only when
        // collapsed, and the description container takes focus only when expanded. The scroll goes
        // back to the top so a new text starts from its beginning.
        descriptionArea.getContainer().moveItem("desc_main_cont", descRect, 0);
        screenshotContainer.setVisible(!isMore);
        descriptionContainer.setEnabled(isMore);
        descriptionContainer.setFocused(isMore);
        
        descriptionContainer.getContainer().scroll(0, 0, 0);
    }

    /**
     * Marks the drawer open and clears the tab-change flag. The description area loses focus and
     * input so input goes to the drawer.
     */
    public void openSliderDrawer()
    {
        slider.isSliderClosed = false;
        buttonWasChanged = false;

        if (this.slidingArea != null)
        {
            descriptionArea.setFocused(false);
            descriptionArea.setEnabled(false);

            // The content moves by the gap between the sliding area's top and the handle, over 500
            // ms. For example, area Y 100 and handle Y 400 move it up by 300; a gap of 0 skips the
            // move.
            int adjustHeight = slidingArea.getAbsoluteY() - slider.slidingHandle.getAbsoluteY();
            if (adjustHeight != 0)
            {
                MainControl.Rect moveRect = slider.slidingContent.rect();
                moveRect.move(0, adjustHeight);
                this.getSliderParent().moveItem("sliding_content", moveRect, 500);
            }

            switchLists();
        }
    }

    public void closeSliderDrawer()
    {
    	closeSliderDrawer(false);
    }
    
    private void closeSliderDrawer(boolean animate)
    {
        // The state is updated before the move, so onMenu and the tab clicks see the drawer as
        // closed at once.
        slider.isSliderClosed = true;
        buttonWasChanged = false;

        if (this.slidingArea != null)
        {
            descriptionArea.setFocused(true);
            descriptionArea.setEnabled(true);

            LayoutContainerItem spaceHolder = (LayoutContainerItem)this.control.getContainer().findItem("space_holder");
            // Closing aligns the handle with space_holder. With animate true the move takes 0 ms
            // and the content is made visible and redrawn; otherwise it moves over 500 ms.
            int adjustHeight = spaceHolder.getAbsoluteY() - slider.slidingHandle.getAbsoluteY();
            MainControl.Rect moveRect = slider.slidingContent.rect();
            moveRect.move(0, adjustHeight);
            if (animate == true)
            {
                this.getSliderParent().moveItem("sliding_content", moveRect, 0);
                slider.slidingContent.setVisible(true);
                slider.slidingContent.redraw();
            }
            else
            {
                this.getSliderParent().moveItem("sliding_content", moveRect, 500);
            }
        }

        // Clearing the tab selection makes the next switchLists fall back to lastFocusedTab.
        if (tabButtonsItems != null)
        {
            tabButtonsItems.setSelectedIndex(-1);
        }
    }

    @Override
    public void onActivate(Object params)
    {
        // A null parameter gives an empty PageInfo. isMore starts true, so the first
        // purchase-options update lays out the collapsed view.
        currentPage = params != null ? ((StoreApp.Params)params).pageInfo : new StoreApp.PageInfo();
        
        currentPage.isMore = true;
        
        // The button array and the models must exist before onLayout, which fills them. The models
        // are created with whatever list fields are set now and are bound to the real lists in
        // onLayout.
        buttonItems = new LayoutButtonItem[6];
        itemsModel = new ItemsModel[4];
        
        itemsModel[LIST_TAB_BUTTONS] = new ItemsModel(LIST_TAB_BUTTONS, tabButtonsItems);
        itemsModel[LIST_SCREENSHOTS] = new ItemsModel(LIST_SCREENSHOTS, screenShotsItems);
        itemsModel[LIST_MORE_OPTIONS] = new ItemsModel(LIST_MORE_OPTIONS, listMoreOptions);
        itemsModel[LIST_RECOMMENDED] = new ItemsModel(LIST_RECOMMENDED, listRecommended);

        Vector otherItems = new Vector();
        // Tab labels are added in the order switchLists expects: index 0 for more options, index 1
        // for recommended.
        otherItems.addElement(ResourceBundle.getString("TXT_MORE_OPTIONS"));
        otherItems.addElement(ResourceBundle.getString("TXT_YOU_MAY_ALSO_LIKE"));
        itemsModel[LIST_TAB_BUTTONS].setOtherItems(otherItems);

        // installing from unknown sources is not allowed => drop any pending confirmation
        if (StoreApp.isInstallable(currentPage.currentNode) == true)
        {
            // A confirmation armed before leaving for system settings is dropped if unknown
            // sources are still not allowed.
            AppsManager am = FactoryAppsManager.getAppsManager();
            if (am.unknownSourceAllowed() == false)
                currentPage.confirmButtonNb = -1;
        }
        control = getUIManager().createControlLayout(ResourceBundle.getString("TXT_HOME_TITLE"), "itemDetail", this);
        control.initControl();
    }

    @Override
    public void onLayout()
    {
    	// Every layout item this view uses is resolved here, after the control exists. Both
    	// confirmation bubbles start hidden until showConfirm shows one.
    	descriptionArea = (LayoutContainerItem)control.getContainer().findItem("upper_container");
        confirmBubble = (LayoutContainerItem)control.getContainer().findItem("confirmBubble");
        confirmBubbleRev = (LayoutContainerItem)control.getContainer().findItem("confirmBubbleRev");
        confirmBubbleText = (LayoutTextItem)control.getContainer().findItem("confirmText");
        confirmBubbleTextRev = (LayoutTextItem)control.getContainer().findItem("confirmTextRev");
        confirmBubble.setVisible(false);
        confirmBubbleRev.setVisible(false);
        
        slidingArea = (LayoutContainerItem)control.getContainer().findItem("sliding_area");
        listMoreOptions = (LayoutListItem)control.getContainer().findItem("more_options");
        listRecommended = (LayoutListItem)control.getContainer().findItem("may_also_like");
        tabButtonsItems    = (LayoutListItem)control.getContainer().findItem("buttons");
        screenShotsItems    = (LayoutListItem)control.getContainer().findItem("screenshot_list");
        
        descriptionMainContainer = (LayoutContainerItem)control.getContainer().findItem("desc_main_cont");
        descriptionContainer = (LayoutContainerItem)control.getContainer().findItem("desc_cont");
        screenshotContainer = (LayoutContainerItem)control.getContainer().findItem("screenshot_container");
        
        externalDownload = (LayoutTextItem)control.getContainer().findItem("external_download");
        rateProgressBar = (LayoutProgressItem)control.getContainer().findItem("rate_progress");
        rateCounter = (LayoutTextItem)control.getContainer().findItem("rate_counter");
        
        buttonItems[0] = (LayoutButtonItem)control.getContainer().findItem("button0");
        buttonItems[1] = (LayoutButtonItem)control.getContainer().findItem("button1");
        buttonItems[2] = (LayoutButtonItem)control.getContainer().findItem("button2");
        buttonItems[3] = (LayoutButtonItem)control.getContainer().findItem("button3");
        buttonItems[4] = (LayoutButtonItem)control.getContainer().findItem("button4");
        buttonItems[5] = (LayoutButtonItem)control.getContainer().findItem("button5");
        
        // All slots start hidden, with no billing model, until the purchase options arrive.
        setButton(0, null, null);
        setButton(1, null, null);
        setButton(2, null, null);
        setButton(3, null, null);
        setButton(4, null, null);
        setButton(5, null, null);
        
        // Each model is bound both ways: the list gets its model, and the model keeps a reference
        // to its list.
        tabButtonsItems.setModel(itemsModel[LIST_TAB_BUTTONS]);
        itemsModel[LIST_TAB_BUTTONS].listItem = tabButtonsItems;
        
        screenShotsItems.setModel(itemsModel[LIST_SCREENSHOTS]);
        itemsModel[LIST_SCREENSHOTS].listItem = screenShotsItems;
        
        listMoreOptions.setModel(itemsModel[LIST_MORE_OPTIONS]);
        itemsModel[LIST_MORE_OPTIONS].listItem = listMoreOptions;
        
        listRecommended.setModel(itemsModel[LIST_RECOMMENDED]);
        itemsModel[LIST_RECOMMENDED].listItem = listRecommended;

        StoreApp.getStoreApp().SetGameBase(currentPage.currentNode.type == 130);

        // The slider needs the sliding area resolved above as its parent; onTouch, onMenu and the
        // drawer methods all use it.
        slider = new SliderListener(control, getSliderParent(), this);
       
        ProxyHelper.PROXYConfigStore store = StoreApp.getStoreApp().getCurrentStore(currentPage);
        if (store != null)
        {
            currentStore = store;
            StoreApp.getStoreApp().setHeaderLogo(control, currentStore.Name);
            StoreApp.getStoreApp().setBreadCrumbs(currentPage, control, currentStore.Name);
        }

        // The title and image come from the list node first; the details update fills them in
        // later only if these were missing.
        LayoutTextItem item = (LayoutTextItem)control.getContainer().findItem("item_title");
        item.setText(currentPage.currentNode.name);
        LayoutImageItem image = (LayoutImageItem)control.getContainer().findItem("item_image");
        String buttonImage = StoreApp.getStoreApp().getItemImage(image, null, 0, currentPage.currentNode.image);
        image.setImage(buttonImage);
        
        LayoutImageItem shade = (LayoutImageItem)control.getContainer().findItem("shade");
        if (shade != null)
        {
            shade.setVisible(false);
        }

        // Start loading NodeDetails
        int flag = 0;
        // Bit 1 means cached details are present and valid; otherwise they are requested. Bit 2
        // means recommendations are already present or already loaded; otherwise they are
        // requested. The bits are stored on the page for the timer.
        if (currentPage.currentNodeDetails != null && currentPage.isPageValid() == true)
        {
            flag |= 1;
        }
        else
        {
            StoreApp.getStoreApp().SendItemDetailsToCurrentView(currentPage);
        }
        
        if (currentPage.recommended == null && recommendedItemsLoaded == false)
        {
            StoreApp.getStoreApp().SendRecommendedItemsToCurrentView(currentPage);
        }
        else
        {
            flag |= 2;
        }
        currentPage.userData = new Integer(flag);
        
        sliderClose = new SCTimer(new SCTimer.SCTimerListener()
        {
            public void scTimerOnTimer(Object userData)
            {
            	// After 100 ms the drawer snaps closed, then the cached data is replayed because
            	// no request will deliver it. Bit 1 replays type 5 and bit 2 replays type 7; for
            	// example, flag 1 replays only the details, while recommendations load from the
            	// request.
            	closeSliderDrawer(true);
            	if (slider != null)
            		slider.isSliderClosed = true;
            	if (userData != null)
	          	{
	          		StoreApp.PageInfo page = (StoreApp.PageInfo)userData;
	          		if (page != null && (((Integer)page.userData).intValue() & 1) != 0)
	          			onUpdate(5, page);
	          		if (page != null && (((Integer)page.userData).intValue() & 2) != 0)
	          			onUpdate(7, page);
	          	}
            }
        });
        sliderClose.setTimer(100, (Object)currentPage);
    }

    private boolean handleExternalItem()
    {
        boolean handled = false;
        // With an external URL, type 16 items get a "see price" button (type 4, price -1) and no
        // download note. Other items get a type 18 button and a platform note, whose text key
        // depends on whether the platform index is "AN". Returning true skips the normal purchase
        // logic.
        if (currentPage.currentNode.externalURL != null)
        {
            StoreEngine.AppStoreBillingModel bm = new StoreEngine.AppStoreBillingModel(); 
            if (currentPage.currentNode.type == 16)
            {
                String title = StoreApp.getStoreApp().formatPrice(StoreEngine.ButtonType.TXT_SEE_PRICE, -1);
                externalDownload.setVisible(false);
                bm.buttonType = 4;
                setButton(1, title, bm);
            }
            else
            {
                bm.buttonType = 18;
                setButton(1, StoreEngine.ButtonType.getTextByType(bm.buttonType), bm);
                externalDownload.setVisible(true);
                externalDownload.setText(ResourceBundle.getString("AN".equals(UtilsOS.getPlatformIndex()) ? "TXT_EXTERNAL_DOWNLOAD_ANDROID" : "TXT_EXTERNAL_DOWNLOAD_BB"));
            }
            handled = true;
        }
        else
        {
            externalDownload.setVisible(false);
        }
        return handled;
    }

    public int getId()
    {
        return UIDefines.VIEW_ID_ITEM_DETAIL;
    }

    public ControlBase getControl()
    {
        return control;
    }

    /**
     * Slot 4 is rebuilt with a new type 9 model for each state. State 1 hides the wait dialog and
     * shows stop, state 2 shows preview, and any other state shows preview and an error dialog.
     */
    public void onMediaUpdate(int state)
    {
        StoreEngine.AppStoreBillingModel bm = new StoreEngine.AppStoreBillingModel();
        bm.buttonType = 9;
        switch (state)
        {
        case 1:
            StoreApp.getStoreApp().hideWaitDialog();
            setButton(4, StoreEngine.ButtonType.TXT_STOP, bm);
            break;
        case 2:
            setButton(4, StoreEngine.ButtonType.TXT_PREVIEW, bm);
            break;
        default:
        {
            StoreApp.getStoreApp().hideWaitDialog();
            setButton(4, StoreEngine.ButtonType.TXT_PREVIEW, bm);
            DialogBase dlg = this.getUIManager().createQueryDialog(ResourceBundle.getString("TXT_ERROR_TITLE"), ResourceBundle.getString("TXT_MEDIA_ERROR"), ResourceBundle.getString("TXT_CMDOK"), null);
            dlg.show(null);
        }
        break;
        }
    }

    /**
     * List model whose element building depends on modelType. The recommended list renders store
     * items through the inherited template, the two text lists wrap one string per element, and
     * the screenshot list loads an image for each index.
     */
    class ItemsModel extends ListModelEx
    {
        public ItemsModel(int type, LayoutListItem list)
        {
            super(list);
            modelType = type;
        }

        @Override
        public LayoutItem.ListElement calculateElementAt(int index, boolean isUpdate)
        {
            LayoutItem.ListElement element = null;
            if (modelType == LIST_RECOMMENDED)
            {
                StoreEngine.AppStoreItem item = this.getAppStoreItemAt(index);
                element = calculateItemTemplate(item, index);
            }
            else if (modelType == LIST_TAB_BUTTONS)
            {
                String str = (String)this.getOtherItem(index);
                element = new LayoutItem.ListElement(null, new String[] {str});
            }
            else if (modelType == LIST_SCREENSHOTS)
            {
                // The screenshot image is requested with the list, this model and the index, so
                // StoreApp can update that row once the image is available.
                String buttonImage = StoreApp.getStoreApp().getItemImage(ItemDetailView.this.screenShotsItems, this, index, (String)this.getOtherItem(index));
                element = new LayoutItem.ListElement(new String[] {buttonImage}, null);
            }
            else if (modelType == LIST_MORE_OPTIONS)
            {
                String str = (String)this.getOtherItem(index);
                element = new LayoutItem.ListElement(null, new String[] {str});
            }
            // An unknown model type returns null.
            return element;
        }
    }
}
