/*
 * Shows one store item as a gift page and handles buying it as a gift, recommending it, or
 * accepting or declining a received gift, chosen by the page's viewType. onActivate picks the
 * layout resource and creates the ControlLayout. The onLayout callback looks up the widgets by id,
 * keeps any text already typed, installs the list models, and then calls onUpdate. onUpdate fills
 * in the item details and rating and shows one child of the switch container. onAction sends
 * button, drop-down and header actions to StoreApp, and isConfirm carries the two-step buy flow
 * across presses.
 */
package com.lanretec.silentstore;

import com.lanretec.framework.os.Phonebook;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.FactoryPhonebook;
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
import com.lanretec.framework.ui.layout.LayoutTextEditItem;
import com.lanretec.framework.ui.layout.LayoutTextItem;
import com.lanretec.framework.utils.SCTimer;
import com.lanretec.resource.ResourceBundle;

import java.util.Vector;

/**
 * Listens for layout, timer and page-update callbacks; the timer callback is empty, so only
 * layout, action and update callbacks drive this view.
 */
public class ItemGiftRecView extends ViewBase implements ControlLayout.LayoutListener, SCTimer.SCTimerListener, StoreApp.PageUpdateListener {
	
	/**
	 * Type tags given to ItemsModel; calculateElementAt uses them to decide how a row is built.
	 */
	private static final byte LIST_TAB_BUTTONS = 0;
	private static final byte LIST_DROP_MENU = 1;
	
	private ControlLayout control;
	
	private LayoutListItem tabButtonsItems;
	private LayoutListItem dropDownList;
	private LayoutTextEditItem numberField;
	private LayoutTextItem title;
	private LayoutTextEditItem notificationField;
	private LayoutButtonItem buyButton;
	/**
	 * Index 0 backs the tab buttons and index 1 backs the number drop-down; index 1 stays null
	 * when the layout has no drop_list.
	 */
	private ItemsModel itemsModel[];
	private StoreApp.PageInfo currentPage;
	private LayoutContainerItem dropDownContainer;
	private LayoutListItem dropDownItems;
	/**
	 * True from showDropMenu until hideDropMenu; the container's focus listener reads it to close
	 * the menu on the first focus change.
	 */
	private boolean isOpened;
	/**
	 * Parent of the upper, send-gift and received-gift containers, only one of which is shown at a
	 * time.
	 */
	private LayoutContainerItem switchContainer;
	/**
	 * Assigned only when getCurrentStore returns non-null; the header_action branch does nothing
	 * while this is still null.
	 */
	private ProxyHelper.PROXYConfigStore currentStore;
	
	/**
     * @see com.lanretec.framework.ui.ViewBase#onDeactivate()
     */
	public void onDeactivate(){
		// Widget references are dropped and isConfirm is cleared, so the next activation starts at
		// the first step of the two-step buy.
		control = null;
		tabButtonsItems = null;
		dropDownList = null;
		numberField = null;
		notificationField = null;
		buyButton = null;
		itemsModel = null;
		dropDownContainer = null;
		title = null;
		dropDownItems = null;
		isConfirm = false;
		// StoreApp cleanup runs after the view's own references are released.
		StoreApp.getStoreApp().onViewClosedCleanup();
	}
	
	/**
     * @see com.lanretec.framework.ui.ViewBase#getMenu(Object)
     */
	public MenuItemWrapper[] getMenu(Object mp) {
		// The menu is built entirely by StoreApp for the given parameter.
		MenuItemWrapper[] result = StoreApp.getStoreApp().getMenu(mp);
		
		return result;
	}
	
	public void onMenuOpened(){}

	/**
     * @see com.lanretec.framework.ui.ViewBase#onMenu(int,Object)
     */
	public void onMenu(int id, Object mp){
		switch(id) {
			// BACK KEY - treat like Back button
            case StoreApp.MENU_BACK:
            {
            	// On a viewType 12 page, Back resets the view behind a wait dialog instead of
            	// stepping back; the back_button action in onAction follows the same rule.
            	if (currentPage.viewType == 12) {
        			StoreApp.getStoreApp().showWaitDialog();
            		StoreApp.getStoreApp().resetView();
            	} else {
            		StoreApp.getStoreApp().goBack();
            	}
            } break;
            
            default:
            	// Any other menu id is handled by the shared StoreApp menu logic.
            	StoreApp.getStoreApp().onMenu(id, mp);
            	break;
            	
		}
	}
	
	public void onMenuClosed(){}
	public void onResume(){}
	
	/**
     * @see com.lanretec.framework.ui.ViewBase#onKey(int,int)
     */
	public boolean onKey(int keyEvent, int keyCode){
		// Always reports the key as unhandled; this view does no key processing of its own.
		boolean res=false;
		return res;
	}
	
	public boolean onTouch(int touchEvent, int x, int y){
		// Always reports the touch as unhandled.
		boolean res=false;
		return res;
	}
	
	
	
	/**
     * @see com.lanretec.framework.ui.ViewBase#onActivate(Object)
     */
	public void onActivate(Object params){
		
		// Without params a fresh PageInfo is used; any non-null params must be a StoreApp.Params,
		// or the cast throws ClassCastException.
		currentPage = params != null ? ((StoreApp.Params)params).pageInfo : new StoreApp.PageInfo();
		String currentXML = null;
		
		// The drop-down menu always starts closed on activation.
		isOpened = false;
		
		// viewType 11 and 13 share the send/recommend layout; every other viewType, including 12,
		// loads the received-gift layout.
		if (currentPage.viewType == 11 ||
			currentPage.viewType == 13) {
			currentXML = "itemGiftSendRecommend";
		} else {
			currentXML = "itemGiftRec";
		}
		
		// Widgets are not looked up here; they are fetched by id in onLayout, the LayoutListener
		// callback of this control.
		control = getUIManager().createControlLayout(ResourceBundle.getString("TXT_HOME_TITLE"), currentXML, this);
		control.initControl();
	}
	
	/**
     * @see com.lanretec.framework.ui.ControlLayout.LayoutListener#onLayout()
     */
	public void onLayout(){
		
		// onLayout can run again on the same view, so text typed into the old widgets is read
		// before the fields are reassigned and is then written into the new ones.
		String number = null;
		if (numberField != null)
			number = numberField.getText();
		
		String notif = null;
		if (notificationField != null)
			notif = notificationField.getText();
		
		switchContainer = (LayoutContainerItem)control.getContainer().findItem("switch_container");
		
		tabButtonsItems = (LayoutListItem)control.getContainer().findItem("buttons");
		numberField = (LayoutTextEditItem)control.getContainer().findItem("number_field");
		if (number != null)
			numberField.setText(number);
		
		notificationField = (LayoutTextEditItem)control.getContainer().findItem("notification_field");
		if (notif != null)
			notificationField.setText(notif);
		
		buyButton = (LayoutButtonItem)control.getContainer().findItem("button0");
		title = (LayoutTextItem)control.getContainer().findItem("gift_title_1");
		
		dropDownContainer = (LayoutContainerItem)control.getContainer().findItem("number_droplist_container");
		dropDownItems = (LayoutListItem)control.getContainer().findItem("drop_list");
		
		// The models are rebuilt on every layout pass and point at the freshly found list widgets.
		itemsModel = new ItemsModel[2];
		itemsModel[0] = new ItemsModel(LIST_TAB_BUTTONS, tabButtonsItems);
		Vector v = new Vector();
		
		// The tab list always has exactly these two entries, in this order.
		v.addElement(ResourceBundle.getString("TXT_MORE_OPTIONS"));
		v.addElement(ResourceBundle.getString("TXT_YOU_MAY_ALSO_LIKE"));
		itemsModel[0].setOtherItems(v);
		tabButtonsItems.setModel(itemsModel[0]);
		// Only layouts that contain drop_list get a drop-down model; onAction checks dropDownItems
		// for null before using it.
		if (dropDownItems != null) {
			itemsModel[1] = new ItemsModel(LIST_DROP_MENU, dropDownItems);
			Vector v1 = new Vector();
			
			v1.addElement(ResourceBundle.getString("TXT_MENU_NEW_NUMBER"));
			v1.addElement(ResourceBundle.getString("TXT_MENU_NEW_SEL_ADDR"));
			itemsModel[1].setOtherItems(v1);
			dropDownItems.setModel(itemsModel[1]);
		}
		
		
		// The header logo shows the store name when a store resolves for this page; otherwise the
		// header is left as it was.
		ProxyHelper.PROXYConfigStore store = StoreApp.getStoreApp().getCurrentStore(currentPage);
		if (store != null) {
			currentStore = store;
			StoreApp.getStoreApp().setHeaderLogo(control, currentStore.Name);
		}
		
		// Fill in bread crumbs
		LayoutTextItem breadCrumbsItem = (LayoutTextItem)control.getContainer().findItem("bread_crumbs_cont");
		breadCrumbsItem.setText(currentPage.breadcrumbs);
		
		// The content is filled by the same update path that StoreApp uses for later page updates.
		onUpdate(5, currentPage);
	}

	/**
     * @see com.lanretec.framework.ui.ViewBase#getControl()
     */
	public ControlBase getControl(){
		return control;
	}
	
	/**
     * @see com.lanretec.framework.ui.ViewBase#getId()
     */
	public int getId(){
		return UIDefines.VIEW_ID_GIFT_RECOMMENDED;
	}
	
	/**
     * @see com.lanretec.framework.ui.ViewBase#onAction(String,int)
     */
	public boolean onAction(String action,int actionEvent){
		boolean res = false;
		
		if (actionEvent == 0) {
			if (action.equals("open_menu_action")) {
				if (dropDownList != null) {
					dropDownList.setSelectedIndex(-1);
				}
			}
		
		} else if (actionEvent == 2) {
			
			// Event 2 covers button presses; each branch compares the action id of the pressed
			// widget.
			if (action.equals("rate")) {
				StoreApp.getStoreApp().rateItem(currentPage);
			} else if (action.equals("header_action") && currentStore != null) {
				StoreApp.getStoreApp().showWaitDialog();
				StoreApp.getStoreApp().jumpToStore(currentStore);
				return true;
			}
			// Handle back button
			else if (action.equals("back_button")) {
				if (currentPage.viewType == 12) {
        			StoreApp.getStoreApp().showWaitDialog();
            		StoreApp.getStoreApp().resetView();
            	} else {
            		StoreApp.getStoreApp().goBack();
            	}
				
				
			} else if (action.equals("accept_gift_button")) {
				
				// Only items of app type 2 can be accepted; before downloading, contentSize from
				// the details is copied into downloadSize on the node.
				if (StoreApp.getStoreApp().getAppTypeForItem(currentPage.currentNode) == 2) {
					
					StoreApp.getStoreApp().showWaitDialog();
					currentPage.currentNode.downloadSize = currentPage.currentNodeDetails.contentSize;
					
					StoreApp.getStoreApp().downloadItem(currentPage.currentNode, true, null);
				}
				
			} else if (action.equals("decline_gift_button")) {
				
				// Declining needs only the node id; the rest of the flow is up to StoreApp.
				StoreApp.getStoreApp().declineGift(currentPage.currentNode.id);
				
			} else if (action.equals("open_menu")) {
				// Opening the menu ends the action here and also skips handleSearchAndHomeButtons.
				showDropMenu();
				
				return true;
				
			} else if (action.equals("buy_button") && buyButton != null) {
				// On viewType 11 the first press only changes the label to confirm and sets
				// isConfirm, and the second press reaches the else branch and purchases. On
				// viewType 13 isConfirm is never set, so every press validates the number and
				// sends the recommendation.
				if (!isConfirm) {
					if (currentPage.viewType == 11) {
						buyButton.setLabel(StoreEngine.ButtonType.TXT_CONFIRM);
						isConfirm = true;
					} else if (currentPage.viewType == 13) {
						
						if (numberField != null && notificationField != null) {
							String numberText = numberField.getText();
							String notificationText = notificationField.getText();
							// The number must be exactly 10 characters: "5551234567" passes,
							// "555-1234" (8) shows the wrong-number dialog. A null notification is
							// sent as a single space.
							if (numberText != null && numberText.length() == 10) {
								if (notificationText == null)
									notificationText = " ";
						    	
								StoreApp.getStoreApp().tellAFriend(currentPage.currentNode.id, numberText, notificationText);
							} else {
								// If the error dialog cannot be created or shown, the exception is
								// only logged and the press has no other effect.
								try{
					                DialogBase dlg = getUIManager().createQueryDialog(ResourceBundle.getString("TXT_ERROR_WRONG_NUMBER_TITLE"), ResourceBundle.getString("TXT_ERROR_WRONG_NUMBER"), ResourceBundle.getString("TXT_CBACANCEL"), null);
					                if (dlg!=null) {
					                    dlg.show(null);
					                }
					            }catch(Exception ex){
					                FactoryLogger.getLogger().write(ex);
					            }
							}
						}
					}
				} else {
					// Confirm step of the viewType 11 flow; it uses the same 10-character rule
					// before purchaseGiftItem.
					if (numberField != null && notificationField != null) {
						
						String numberText = numberField.getText();
						String notificationText = notificationField.getText();
						if (numberText != null && numberText.length() == 10) {
							if (notificationText == null) {
								notificationText = " ";
							}
							
							StoreApp.getStoreApp().purchaseGiftItem(currentPage, numberText, notificationText);
						} else {
							try{
				                DialogBase dlg = getUIManager().createQueryDialog(ResourceBundle.getString("TXT_ERROR_WRONG_NUMBER_TITLE"), ResourceBundle.getString("TXT_ERROR_WRONG_NUMBER"), ResourceBundle.getString("TXT_CBACANCEL"), null);
				                if (dlg!=null) {
				                    dlg.show(null);
				                }
				            }catch(Exception ex){
				                FactoryLogger.getLogger().write(ex);
				            }
						}
					}
				}
			}
		
		} else if (actionEvent == 4) {
			
			// Item picked in the number drop-down list
			if (action.equals("drop_action")) {
				
				// Any drop_action counts as handled, even when no drop list exists.
				res = true;
				
				if (dropDownItems != null) {
					int indx = dropDownItems.getSelectedIndex();
					
					// Row indexes follow the order given to setOtherItems in onLayout: 0 is the
					// new-number entry, which focuses the number field; 1 opens the phonebook.
					if (indx == 0) {
						hideDropMenu();
						if (numberField != null) {
							numberField.setFocused(true);
						}
						
					} else if (indx == 1) {
						hideDropMenu();
						
						Phonebook pb = FactoryPhonebook.getPhonebook();
		                // The contact comes back through the listener. Hyphens are removed, so
		                // "555-123-4567" becomes "5551234567", which meets the 10-character buy
		                // rule. The field is filled only when resultCode is 0 and numberField has
		                // not been cleared by onDeactivate.
		                pb.chooseContact(4096, new Phonebook.ContactListener() {

		                    public void onContactResult(String contactId, int resultCode, Object resultData) {
								String contactNo = (String)resultData;
								if ((contactNo != null) && (contactNo.length()>0)) {
									String contactNo1 = contactNo.replaceAll("-", "");
									
									if ((resultCode == 0) && (numberField != null)) {
										numberField.setText(contactNo1);
									}
								}
		                    }
		                });
					}
				}
			}
		}
		
		// Actions that did not return early are also offered to the shared search/home handling,
		// and a true result from it overrides res.
		boolean isLayout = ((StoreApp) StoreApp.getApp()).handleSearchAndHomeButtons(action, actionEvent, currentPage);
		return isLayout ? isLayout : res;
    }

	private void showDropMenu() {
		// The flag is set before the listener is attached, so the first focus change after opening
		// closes the menu.
		isOpened = true;
		
		if (dropDownContainer != null) {
			dropDownContainer.setVisible(true);
			dropDownContainer.setEnabled(true);
			dropDownContainer.setFocused(true);
			// Re-laying out the outer container lets the now-visible drop-down take its space.
			control.getContainer().getContainer().layoutItems();
			
			// While the menu is open, any focus change on the container closes it and is reported
			// as handled; once closed, the default handling applies.
			dropDownContainer.setListener(new LayoutItem.LayoutItemListener(){

				public boolean onFocusedChanged() {
					if (isOpened) {
						hideDropMenu();
						return true;
					} else {
						return super.onFocusedChanged();
					}
				}
			});
		}
	}

	private void hideDropMenu() {
		isOpened = false;
		
		if (dropDownContainer != null) {
			
			// The listener is detached and isOpened is already false before unfocusing, so the
			// setFocused(false) below cannot call hideDropMenu again.
			dropDownContainer.setListener(null);
			
			dropDownContainer.setVisible(false);
			dropDownContainer.setEnabled(false);
			dropDownContainer.setFocused(false);
			control.getContainer().getContainer().layoutItems();
		}
	}

    /**
     * Hide all containers inside the switch container
     */
    private void hideAllSwitchContainerItems() {
    	// Each of the three children is hidden, disabled and unfocused if present, and only this
    	// container is re-laid out; callers then show the one child they want.
    	if (switchContainer != null) {
    		LayoutContainerItem cont = null;
    		cont = (LayoutContainerItem)switchContainer.findItem("upper_container");
    		if (cont != null) {
    			cont.setVisible(false);
    			cont.setEnabled(false);
    			cont.setFocused(false);
    		}
    		
    		cont = (LayoutContainerItem)switchContainer.findItem("send_gift_container");
    		if (cont != null) {
    			cont.setVisible(false);
    			cont.setEnabled(false);
    			cont.setFocused(false);
    		}
    		
    		cont = (LayoutContainerItem)switchContainer.findItem("received_gift_container");
    		if (cont != null) {
    			cont.setVisible(false);
    			cont.setEnabled(false);
    			cont.setFocused(false);
    		}
    		
    		switchContainer.layoutItems();
    	}
    }
    
    /**
     * Requires switchContainer from onLayout, because findItem is called on it without a null
     * check.
     */
    private void openReceivedGift() {
    	hideAllSwitchContainerItems();
    	
    	LayoutContainerItem cont = (LayoutContainerItem)switchContainer.findItem("received_gift_container");
    	if (cont != null) {
			cont.setVisible(true);
			cont.setEnabled(true);
			cont.setFocused(true);
		}
    	
    	// The outer container is re-laid out after the switch change so that siblings take the new
    	// size.
    	control.getContainer().layoutItems();
    }
    
    private void openSentGift() {
    	hideAllSwitchContainerItems();
    	
    	// Shared by viewType 11 and 13, which both use the send-gift container.
    	LayoutContainerItem cont = (LayoutContainerItem)switchContainer.findItem("send_gift_container");
    	if (cont != null) {
			cont.setVisible(true);
			cont.setEnabled(true);
			cont.setFocused(true);
		}
    	
    	control.getContainer().layoutItems();
    }
    
    //Drag and click related members
  	int xDownPos;
  	int yDownPos;
  	boolean isDrag;
  	boolean buttonWasChanged;
  	boolean isSliderClosed;
  	boolean isSliderInProcess;
  	
  	/**
  	 * False means the buy button is at its first step; it is set only on viewType 11 and cleared
  	 * by onDeactivate.
  	 */
  	boolean isConfirm = false;
	
	/**
     * @see com.lanretec.framework.utils.SCTimer.SCTimerListener#scTimerOnTimer(Object)
     */
	public void scTimerOnTimer(Object data){
	}
	
	/**
	 * @see StoreApp.PageUpdateListener#onUpdate(int, StoreApp.PageInfo)
	 */
	public void onUpdate(int type, StoreApp.PageInfo updatedPage) {
		
		// A null page keeps the current one, so callers can trigger a refresh without passing a
		// page.
		if (updatedPage != null) {
			currentPage = updatedPage;
		}
		
		switch(type) {
			case UPDATE_ITEM_DETAILS:
			{
				// Closes any wait dialog opened by an earlier action, such as rate or the header
				// jump, once details arrive.
				StoreApp.getStoreApp().hideWaitDialog();
				
				// When no details were fetched, they are built from the node's common fields so
				// the code below can read company, rating and price.
				if (currentPage.currentNodeDetails == null) {
					currentPage.currentNodeDetails = StoreApp.getStoreApp().copyCommonFieldsToItemDetails(currentPage.currentNode);
				}

				if(currentPage.currentNode != null){
					// Show title
					LayoutTextItem titleText = (LayoutTextItem)control.getContainer().findItem("item_title");                    
					titleText.setText(currentPage.currentNode.name);

					// Show subtitle which is the provider
					LayoutTextItem subtitleText = (LayoutTextItem)control.getContainer().findItem("item_sub_title");
					// The provider from the details wins; the node's own company is the fallback
					// when that is null or empty.
					if (!StoreApp.isNullOrEmpty(currentPage.currentNodeDetails.company)) {
						subtitleText.setText(currentPage.currentNodeDetails.company);
					} else {
						subtitleText.setText(currentPage.currentNode.company);
					}
					
					subtitleText = (LayoutTextItem)control.getContainer().findItem("item_sub_title2");
					if(subtitleText!=null){
						subtitleText.setText(StoreApp.getStoreApp().getMediaTypeOfItemType(currentPage.currentNode.type));
					}
					
					int appType = StoreApp.getStoreApp().getAppTypeForItem(currentPage.currentNode);
					// Items that are not app type 2 have their accept button set to state 2,
					// matching onAction, which downloads only type 2 items.
					if (appType != 2) {
						LayoutButtonItem button = (LayoutButtonItem)switchContainer.findItem("btn_accept");
						button.setState(2);
					}
				}
				
                	// This part runs outside the null check above, so it checks
                	// currentNode itself.
                	if (currentPage.currentNode != null) {
                	LayoutImageItem image = (LayoutImageItem)control.getContainer().findItem("item_image");
                	String strImage = StoreApp.getStoreApp().getItemImage(image, null, 0, currentPage.currentNode.image);
    				image.setImage(strImage);
                	}
    				
    			// set rating (or rate it button)
                	LayoutButtonItem rateButton = (LayoutButtonItem)control.getContainer().findItem("rate_button");
                	LayoutProgressItem rateProgressBar = (LayoutProgressItem)control.getContainer().findItem("rate_progress");
                	LayoutProgressItem rateProgressBarSmall = (LayoutProgressItem)control.getContainer().findItem("rate_progress_small");
                	LayoutTextItem rateCounter = (LayoutTextItem)control.getContainer().findItem("rate_counter");
                    
                	// The full rating display needs the button, both progress bars and the details; if any of
                	// them is missing, only the rate button is hidden.
                	if (rateButton != null && rateProgressBar != null && rateProgressBarSmall != null && currentPage.currentNodeDetails != null) {
                		LayoutItem.ProgressValues rateProgress = StoreApp.getStoreApp().formatRateProgress(currentPage.currentNodeDetails);
                	
                		// Eligible items show the rate button with the small bar; others show the
                		// full bar with a text counter. Both use the same value/total pair from
                		// formatRateProgress.
                		if (currentPage.currentNodeDetails.rateEligible) {
                			rateButton.setVisible(true);
                			rateProgressBarSmall.setVisible(true);
                			rateProgressBarSmall.setProgress(rateProgress.value, rateProgress.total);
                			rateProgressBar.setVisible(false);
                			rateCounter.setVisible(false);
                		} else {
                			rateButton.setVisible(false);
                			rateProgressBarSmall.setVisible(false);
                			rateProgressBar.setVisible(true);
                			rateProgressBar.setProgress(rateProgress.value, rateProgress.total);
                			rateCounter.setVisible(true);
                			rateCounter.setText(StoreApp.getStoreApp().formatRate(currentPage.currentNodeDetails));
                		}
                		
                	} else if (rateButton != null) {
	                    rateButton.setVisible(false);
	                }
                	
                // Each viewType sets its own header, title and button label and shows one child of
                // the switch container.
                if (currentPage.viewType == 11) {
                	ProxyHelper.PROXYConfigStore store = StoreApp.getStoreApp().getCurrentStore(currentPage);
    				if (store != null) {
    					currentStore = store;
    					StoreApp.getStoreApp().setHeaderLogo(control, currentStore.Name);
    				}
    				
    				if (title != null) {
    					title.setText(ResourceBundle.getString("TXT_GIFT_BUY_SEND_TITLE"));
    				}
    				
    				if (buyButton != null) {
    					// Before confirming, the label is the send text, a newline and the
    					// formatted suggested price; once isConfirm is set, it shows the confirm
    					// text instead.
    					buyButton.setLabel(!isConfirm ? ResourceBundle.getString("TXT_GIFT_BUY_SEND_BUTTON") + "\n" + StoreApp.getStoreApp().formatPrice("", currentPage.currentNodeDetails.suggestedPrice) : 
    													StoreEngine.ButtonType.TXT_CONFIRM);
    				}
    				
    				openSentGift();
                    
                } else if (currentPage.viewType == 12) {
                	
                	// Received gifts always show the gift store name in the header, not a store
                	// looked up for the page.
                	StoreApp.getStoreApp().setHeaderLogo(control, ResourceBundle.getString("TXT_GIFT_STORE_NAME"));
                	
                	if (title != null) {
    					title.setText("");
    				}
                	
                	LayoutTextItem tempTitle = (LayoutTextItem)control.getContainer().findItem("gift_title_1");
                	if (tempTitle != null) {
                		// The first line is the localized prefix followed directly by the sender
                		// id from the node.
                		tempTitle.setText(ResourceBundle.getString("TXT_GIFT_RECV_TITLE1") + currentPage.currentNode.giftSenderId);
        			}
                	
                	tempTitle = (LayoutTextItem)control.getContainer().findItem("gift_title_2");
                	if (tempTitle != null) {
                		tempTitle.setText(ResourceBundle.getString("TXT_GIFT_RECV_TITLE2"));
        			}
                	openReceivedGift();
                	
                } else if (currentPage.viewType == 13) {
                	ProxyHelper.PROXYConfigStore store = StoreApp.getStoreApp().getCurrentStore(currentPage);
    				if (store != null) {
    					currentStore = store;
    					StoreApp.getStoreApp().setHeaderLogo(control, currentStore.Name);
    				}
    				
    				if (title != null) {
    					title.setText(ResourceBundle.getString("TXT_RECOMMEND_TITLE"));
    				}
    				
    				if (buyButton != null) {
    					// Unlike viewType 11, the label carries no price, because recommending
    					// does not purchase.
    					buyButton.setLabel(!isConfirm ? ResourceBundle.getString("TXT_SEND_BUTTON") :
    													StoreEngine.ButtonType.TXT_CONFIRM);
    				}
    				
    				LayoutTextItem send_title_1 = (LayoutTextItem)control.getContainer().findItem("send_title_1");
    				LayoutTextItem send_title_11 = (LayoutTextItem)control.getContainer().findItem("send_title_11");
    				LayoutTextItem send_title_12 = (LayoutTextItem)control.getContainer().findItem("send_title_12");
    				
    				if (send_title_1 != null) {
    					send_title_1.setText(ResourceBundle.getString("TXT_RECOMMEND_TITLE_1"));
    				}
    				
    				// send_title_12 is filled only when send_title_11 is also present in the
    				// layout.
    				if (send_title_11 != null) {
    					send_title_11.setText(ResourceBundle.getString("TXT_RECOMMEND_TITLE_11"));
    					
    					if (send_title_12 != null) {
    						send_title_12.setText(ResourceBundle.getString("TXT_RECOMMEND_TITLE_12"));
    					}
    				}
    				
    				openSentGift();
                }
			}
			break;
		}
	}
	
	/**
	 * List model that builds each row from the strings given through setOtherItems, using
	 * modelType to decide the row shape.
	 */
	class ItemsModel extends ListModelEx {
		
		public ItemsModel(int modelType, LayoutListItem layout) {
			super(layout);
			this.modelType = modelType;
		}
		
		/**
	     * @see ListModelEx#calculateElementAt(int, boolean)
	     */
		public LayoutItem.ListElement calculateElementAt(int index, boolean init) {
			LayoutItem.ListElement result = null;

			// Tab rows are built through the two-argument constructor with a null first argument,
			// and drop-menu rows through the empty constructor with texts set afterwards; any
			// other modelType yields null.
			if (modelType == LIST_TAB_BUTTONS) {
				final String obj = (String)getOtherItem(index);
				
				result = new LayoutItem.ListElement(null, new String[]{obj});
			} else if (modelType == LIST_DROP_MENU) {
				result = new LayoutItem.ListElement();
				result.texts = new String[]{(String)getOtherItem(index)};
			}
			
			return result;
		}
	}
}
