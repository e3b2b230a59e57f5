/*
 * Shows an album's detail page: cover and titles, a purchase button, a track list whose rows can
 * play, pause or buy a track, and a sliding drawer with two tabs, "more options" and
 * recommendations. onActivate creates the control and reads the parental setting; onLayout, which
 * uses that control, looks up the named layout items, binds one ItemsModel per list, schedules the
 * drawer to close, and then either asks StoreApp to fill the page or replays onUpdate on data it
 * already holds. StoreApp reports progress through onUpdate, user input arrives through onAction
 * and onTouch, and playback changes arrive through onMediaUpdate. The fields selectedTrack,
 * curPlayTrackIndex, curStopTrackIndex and updateToConfirm are shared between these handlers and
 * ItemsModel.calculateElementAt, which reads them to choose each track row's background, buttons
 * and confirm bubble.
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
import com.lanretec.framework.ui.layout.MainControl;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.SCTimer;
import com.lanretec.resource.ResourceBundle;

import java.util.Vector;

public class AlbumDetailView extends ViewBase implements ControlLayout.LayoutListener, SCTimer.SCTimerListener,StoreApp.PageUpdateListener, StoreApp.MediaListener, SliderListener.SliderOperations {
	/**
	 * Indexes into itemsModel. Each ItemsModel also keeps its index as modelType, and
	 * calculateElementAt uses it to pick the row format for that list.
	 */
	private final static byte LIST_TAB_BUTTONS					= 0;
	private final static byte LIST_MORE_OPTIONS					= 1;
	private final static byte LIST_RECOMMENDED					= 2;
	private final static byte LIST_TRACKS						= 3;
	
	private ControlLayout						control = null;
	private LayoutListItem 						tabButtonsItems = null;
	private LayoutContainerItem 				descriptionArea = null;
	private LayoutContainerItem 				slidingArea = null;
	private LayoutListItem 						listMoreOptions = null;
	private LayoutListItem 						listRecommended = null;
	LayoutContainerItem							descriptionMainContainer = null;
	LayoutContainerItem							descriptionContainer = null;
	LayoutContainerItem							screenshotContainer = null;
	LayoutContainerItem							ftmLinkContainer = null;
	private ProxyHelper.PROXYConfigStore		currentStore = null;
	LayoutButtonItem 							buttonItem = null;
	LayoutListItem								itemsListTracks;
	/**
	 * List models indexed by the LIST_ constants; created in onLayout and cleared in onDeactivate.
	 */
	private ItemsModel[]						itemsModel = null;
	LayoutContainerItem 						detailsContainer = null;
	LayoutContainerItem 						trackContainer = null;
	/**
	 * Row of the track last started from the list; -1 after onDeactivate counts as no track, and
	 * onMediaUpdate and the track timer skip it then.
	 */
	private int									curPlayTrackIndex;
	/**
	 * Row of the track last stopped, kept so onMediaUpdate can redraw its buttons after playback
	 * moves to another row or pauses.
	 */
	private int									curStopTrackIndex;
	/**
	 * Set by a type 3 tab change so that a following type 4 event on the tab list leaves the
	 * drawer open instead of closing it.
	 */
	boolean										buttonWasChanged;
	private LayoutContainerItem 				confirmBubble;
	private LayoutContainerItem 				confirmBubbleList;
	private LayoutContainerItem 				confirmBubbleListRev;
	private LayoutTextItem  					confirmBubbleText;
	private LayoutTextItem  					confirmBubbleTextList;
	private LayoutTextItem  					confirmBubbleTextListRev;
	/**
	 * One-shot flag set after the login check for "buytrack"; the next track row built with a
	 * price consumes it, gets the confirm button and positions currBubble.
	 */
	boolean			 							updateToConfirm;
	
	SliderListener
	slider;
	
	boolean 
	isConfirmShown = false;
	
	int
	lastFocusedTab = 0;
	
	SCTimer
	updatetracks = null;
	
	private String 
	artistName;
	
	private StoreApp.PageInfo
	currentPage;
	
	/**
	 * Highlighted track row, -1 for none; calculateElementAt gives the row with this index the
	 * "list_bg_selected" image.
	 */
	private int
	selectedTrack 		= -1;

	/**
	 * True when the parental setting equals 1; it hides the buy button in setButton and keeps the
	 * track timer in onUpdate from starting.
	 */
	boolean
	webGuardEnabled		= false;

	/**
	 * Confirm bubble last placed beside a track row; any touch with eventType 0 and any action
	 * hide it.
	 */
	LayoutContainerItem currBubble;
	
	@Override
	public void onDeactivate() {
		// Layout references are dropped so nothing from this activation is reused; onLayout looks
		// them all up again.
		this.control = null;
		tabButtonsItems = null;
		descriptionArea = null;
		slidingArea = null;
		listMoreOptions = null;
		listRecommended = null;
		descriptionMainContainer = null;
		descriptionContainer = null;
		screenshotContainer = null;
		ftmLinkContainer = null;
		buttonItem = null;
		itemsModel = null;
		detailsContainer = null;
		trackContainer = null;
		isConfirmShown = false;
		// The pending track timer is destroyed before its reference is cleared, as onUpdate also
		// does before creating a new one.
		if (updatetracks != null) {
			updatetracks.destroy();
			updatetracks = null;
		}
		slider = null;
		// Playback is stopped and StoreApp is asked to delete stored tracks, so a preview cannot
		// keep playing once the view is gone.
		StoreApp.getStoreApp().trackStop();
		StoreApp.getStoreApp().deleteTrackStorage();
		StoreApp.getStoreApp().onViewClosedCleanup();
		// Resetting the indexes to -1 makes onMediaUpdate and the timer callback skip row
		// refreshes until a track is chosen again.
		selectedTrack = -1;
		curPlayTrackIndex = -1;
		curStopTrackIndex = -1;
		lastFocusedTab = 0;
	}

	@Override
	public MenuItemWrapper[] getMenu(Object params) {
		// Menu entries come from StoreApp; this view adds none of its own.
		MenuItemWrapper[] menu=StoreApp.getStoreApp().getMenu(params);
		return menu;
	}

	@Override
	public void onMenu(int menuId, Object params) {
		// Back first closes an open drawer and only leaves the view once the drawer is closed;
		// slider must already exist, so this relies on onLayout having run.
		switch(menuId){
			case StoreApp.MENU_BACK:
				if (slider.isSliderClosed) {
					StoreApp.getStoreApp().goBack();
				} else {
					closeSliderDrawer();
				}
				break;
			default:
				StoreApp.getStoreApp().onMenu(menuId, params);
		}
	}

	@Override
	public void onMenuOpened() {
	}

	@Override
	public void onMenuClosed() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public boolean onKey(int eventType, int keyCode) {
		return false;
	}

	protected MainControl.ItemContainer getSliderParent(){
		return slidingArea.getContainer();		
	}

	@Override
	public boolean onTouch(int eventType, int x, int y) {
		// A touch with eventType 0 hides the visible confirm bubble before the touch goes on to
		// the slider, which handles dragging the drawer.
		if (eventType == 0 && currBubble != null){
			currBubble.setVisible(false);
			currBubble.redraw();			
		}
		
		slider.setTouch(eventType, x, y);
		return false;
	}

	@Override
	public void scTimerOnTimer(Object data) {		
	}

	@Override
	public void onUpdate(int updateType, StoreApp.PageInfo inPageInfo) {
		// Titles and the album confirm text are refreshed from currentNode on every update type
		// before the switch. The title is written only when albumId is null or empty, and a
		// non-null company also becomes artistName, which calculateElementAt compares against
		// "Various Artists".
		currentPage = inPageInfo;
		
		LayoutTextItem item = (LayoutTextItem) control.getContainer().findItem("item_title");
		if (currentPage.currentNode != null) {
			if (currentPage.currentNode.albumId == null || currentPage.currentNode.albumId.equals("")) {
				item.setText(currentPage.currentNode.name);
			}
			
			if (currentPage.currentNode.company != null) {
				LayoutTextItem item1 = (LayoutTextItem) control.getContainer().findItem("item_sub_title");
				item1.setText(currentPage.currentNode.company);
				artistName = currentPage.currentNode.company;
			}
			
			// The album confirm bubble shows the suggested price inserted into the
			// TXT_CONFIRM_BUBBLE template.
			String price = StoreApp.getStoreApp().formatPrice("", currentPage.currentNode.suggestedPrice);
			confirmBubbleText.setText(CommonUtils.format(ResourceBundle.getString("TXT_CONFIRM_BUBBLE"), new String[] {price}));
		}
		
		switch(updateType) {
		case UPDATE_ITEMS:
			{
				// The wait dialog opened here is hidden by the track timer callback, or at once
				// when web guard keeps the timer from starting.
				StoreApp.getStoreApp().showWaitDialog();
				LayoutImageItem image = (LayoutImageItem) control.getContainer().findItem("item_image");
				String imageId = StoreApp.getStoreApp().getItemImage(image, null, 0, currentPage.currentNode.image);
				image.setImage(imageId);
				
				LayoutTextItem item1 = (LayoutTextItem) control.getContainer().findItem("item_tracks_num");
				
				// Sets the main button from the album price before the rest of the header is laid
				// out.
				updatePurchasePolicies();
				
				ProxyHelper.PROXYConfigStore store = StoreApp.getStoreApp().getCurrentStore(currentPage);
				if (store != null) {
					currentStore = store;
					StoreApp.getStoreApp().setHeaderLogo(control, currentStore.Name);
				}
				
				if (currentPage.currentNode.hasSpecialOffer) {
					LayoutImageItem discount_image = (LayoutImageItem) control.getContainer().findItem("discount_image");
					discount_image.setImage("discount_sale");
					LayoutTextItem discount_text = (LayoutTextItem) control.getContainer().findItem("discount_text");
					discount_text.setText("Sale");
				}
				
				// The FTM link is rebuilt before detailsContainer is laid out, so the layout
				// includes it when the settings allow it.
				showFtmLink();				
				detailsContainer.layoutItems();
				
				if (currentPage.items != null) {
					// One item selects the TXT_TRACK_NUM string and any other count selects
					// TXT_TRACKS_NUM; for example 12 items format "12" with the plural string.
					item1.setText(CommonUtils.format(ResourceBundle.getString(currentPage.items.length == 1 ? "TXT_TRACK_NUM" : "TXT_TRACKS_NUM"), 
							new String[] { String.valueOf(currentPage.items.length)}));
				}
				
				// Only one pending track refresh exists at a time; a new UPDATE_ITEMS destroys the
				// timer left by the previous one.
				if (updatetracks != null) {
					updatetracks.destroy();
					updatetracks = null;
				}
				// The callback loads the track model, restores the selection from the page's
				// trackId, scrolls the list, redraws the selected and playing rows, lays out
				// trackContainer and hides the wait dialog.
				updatetracks = new SCTimer(new SCTimer.SCTimerListener() {
					public void scTimerOnTimer(Object data) {
						try {
							if (currentPage.items != null) {
								itemsModel[LIST_TRACKS].setAppStoreItems(currentPage.items);
								if (itemsListTracks != null) itemsListTracks.setModel(itemsModel[LIST_TRACKS]);
							}
							
							if (currentPage.currentNode.trackId != null && !currentPage.currentNode.equals("") && selectedTrack == -1) {
								// The comparison ignores case, and the loop keeps the last match:
								// if rows 2 and 5 both carry the trackId, selectedTrack ends as 5.
								for (int i = 0; currentPage.items != null && i < currentPage.items.length; i++) {
									if (currentPage.currentNode.trackId.equalsIgnoreCase(currentPage.items[i].id)) {
										selectedTrack = i;									
									}									
								}
							}
							if (itemsListTracks != null && itemsModel != null && itemsModel[LIST_TRACKS] != null) {
								itemsListTracks.refresh();
								if (selectedTrack != -1) {
									// The row above the selection becomes the first visible one,
									// leaving one row of context: selectedTrack 4 makes row 3
									// first, while row 0 stays first.
									if (selectedTrack != 0) {
										itemsListTracks.setFirstVisible(selectedTrack - 1);
									} else {
										itemsListTracks.setFirstVisible(selectedTrack);
									}
									itemsModel[LIST_TRACKS].updateElementAt(selectedTrack);
									itemsListTracks.refreshElement(selectedTrack);
								}
								
								// The playing row is recalculated so its buttons match the current
								// playback state after the list reload.
								if (curPlayTrackIndex != -1) {
									itemsModel[LIST_TRACKS].updateElementAt(curPlayTrackIndex);
									itemsListTracks.refreshElement(curPlayTrackIndex);									
								}								
							}
								
							trackContainer.layoutItems();
							StoreApp.getStoreApp().hideWaitDialog();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});
				
				// With parental control on, the timer is created but never started, so the track
				// list stays empty and the wait dialog shown above is hidden at once.
				if (!webGuardEnabled) updatetracks.setTimer(500);
				else StoreApp.getStoreApp().hideWaitDialog();
			}
			break;
		case UPDATE_ITEM_DETAILS_RECOMMENDED:
			// Recommendations go into their own model and the list is redrawn; no wait dialog is
			// involved.
			itemsModel[LIST_RECOMMENDED].setAppStoreItems(currentPage.recommended);
			listRecommended.refresh();
			break;
		case UPDATE_PURCHASED_OPTIONS:
			// Hides the wait dialog left by the purchase flow, lets StoreApp reopen its thank-you
			// page, and rebuilds the FTM link.
			StoreApp.getStoreApp().hideWaitDialog();
			StoreApp.getStoreApp().checkReopenThankYouPage();
			showFtmLink();
			break;
		case UPDATE_TRACK_URL:
			{			
				// The preview location for the row in curPlayTrackIndex is known; its data is
				// downloaded with the wait dialog up, and UPDATE_TRACK_PREVIEW later plays the
				// same row.
				StoreEngine.AppStoreItem curItem = itemsModel[LIST_TRACKS].getAppStoreItemAt(curPlayTrackIndex);
				StoreApp.getStoreApp().showWaitDialog();
				StoreApp.getStoreApp().downloadTrackPreview(currentPage, curItem);
			}
			break;
		case UPDATE_TRACK_PREVIEW:
			{
				// Plays the downloaded preview of the playing row and hides the wait dialog opened
				// by the play action or by UPDATE_TRACK_URL.
				StoreEngine.AppStoreItem curItem = itemsModel[LIST_TRACKS].getAppStoreItemAt(curPlayTrackIndex);
				StoreApp.getStoreApp().trackPlay(curItem.trackPreview);			
				StoreApp.getStoreApp().hideWaitDialog();
			}
			break;
		}
	}
	
	private void setButton(String text, String event){
		// Null text or web guard hides and disables the button; otherwise it gets the label and
		// the action string it will report.
		if (text == null || webGuardEnabled) {
			buttonItem.setVisible(false);
			buttonItem.setEnabled(false);		
		} else {
			buttonItem.setVisible(true);
			buttonItem.setEnabled(true);
			buttonItem.setLabel(text);
			buttonItem.setAction(event);
		}
	}

	private void updatePurchasePolicies(){
		// The button is hidden first, then set again from the price. A nonzero price, negative
		// ones included, gives "Buy  " plus the formatted price and the TXT_BUY action; zero gives
		// the free-trial label with the download action.
		setButton(null, null);
		if(currentPage.currentNode.suggestedPrice != 0){
			String sp = StoreApp.getStoreApp().formatPrice("Buy  ", currentPage.currentNode.suggestedPrice);
			
			setButton(sp, StoreEngine.ButtonType.TXT_BUY);
			 
		}else{
			setButton(StoreEngine.ButtonType.TXT_FREE_TRIAL, StoreEngine.ButtonType.TXT_DOWNLOAD);
		} 		 
	}

	private void    handlePurchase (final LayoutButtonItem button){
		// Album purchase takes two presses. The first runs the login check and, in its callback,
		// relabels the button TXT_CONFIRM and shows confirmBubble; a press on a button already
		// labelled TXT_CONFIRM calls purchaseItem for the album at its suggested price.
		if (!button.getLabel().equals(StoreEngine.ButtonType.TXT_CONFIRM)) {
			StoreApp.getStoreApp().showWaitDialog();
			StoreApp.getStoreApp().checkIfLogin(currentPage, true,
				new StoreEngine.AppStoreListener() {
					public void onCallback(int stateCode, Vector objects, Object thisObject) {
						StoreApp.getStoreApp().hideWaitDialog();
						button.setLabel(StoreEngine.ButtonType.TXT_CONFIRM);
						confirmBubble.setVisible(true);
						confirmBubble.layoutItems();
						confirmBubble.redraw();
					}
				}				
			);
		} else {
			StoreApp.getStoreApp().purchaseItem(
				currentPage.currentNode, 
				"", 
				currentPage.currentNode.suggestedPrice,
				5
			);
		}
	}
	
	@Override
	public boolean onAction(String event, int type) {
		boolean result = false;
		// Any action hides the current confirm bubble, so a row confirm stays visible only until
		// the next event.
		if (currBubble != null){
			currBubble.setVisible(false);
			currBubble.redraw();			
		}
		
		// Search and home buttons are handled by StoreApp before this view's own events and end
		// the handling there.
		if (((StoreApp) StoreApp.getApp()).handleSearchAndHomeButtons(event, type, currentPage)) {
			result = true;
			return result;
		}

		switch (type) {
		case 2: 
			if (event.equals("play")) {
				// Play moves the highlight to the selected row. The old highlighted row is
				// recalculated so its "list_bg_selected" background is dropped.
				int prevSelectedTrack = selectedTrack;
				selectedTrack = itemsListTracks.getSelectedIndex();
				
				// Если это не первичное выделение курсором, то очищаем 
				// предыдущий выделенный элемент.
				if (prevSelectedTrack != -1) {
					itemsModel[LIST_TRACKS].updateElementAt(prevSelectedTrack);
				} 
				StoreEngine.AppStoreItem curItem = itemsModel[LIST_TRACKS].getAppStoreItemAt(itemsListTracks.getSelectedIndex());
				
				// Starting a different track stops the one playing and records it as stopped: with
				// row 1 playing and row 3 chosen, trackStop runs, curStopTrackIndex becomes 1 and
				// curPlayTrackIndex becomes 3.
				if (itemsListTracks.getSelectedIndex() != curPlayTrackIndex && curPlayTrackIndex != -1) {
					StoreApp.getStoreApp().trackStop(); // Остановка текущей предыдущей песни перед началом проигрывания новой. 
					curStopTrackIndex = curPlayTrackIndex;					
				} 
				curPlayTrackIndex = itemsListTracks.getSelectedIndex();
				selectedTrack = curPlayTrackIndex;
				
				itemsModel[LIST_TRACKS].updateElementAt(selectedTrack);
				itemsListTracks.refreshElement(selectedTrack);

				// A preview that is already stored plays at once; otherwise fetchTrackPreview
				// starts the chain that ends in the UPDATE_TRACK_URL and UPDATE_TRACK_PREVIEW
				// branches of onUpdate.
				if (curItem.trackPreview != -1 && StoreApp.getStoreApp().trackExist(curItem.trackPreview)) {
					StoreApp.getStoreApp().trackPlay(curItem.trackPreview);
					result = true;
				} else {
					StoreApp.getStoreApp().showWaitDialog();
					StoreApp.getStoreApp().fetchTrackPreview(currentPage, curItem);
				}				
			} else if (event.equals("pause")) {
				int prevSelectedTrack = selectedTrack;
				selectedTrack = itemsListTracks.getSelectedIndex();
				
				// Если это не первичное выделение курсором, то очищаем 
				// предыдущий выделенный элемент.
				if (prevSelectedTrack != -1) {
					itemsModel[LIST_TRACKS].updateElementAt(prevSelectedTrack);
				} 
				
				// Pause stops playback but keeps curPlayTrackIndex, so drawPlayButtons still
				// treats this row as current and asks isMediaPlay for its button layout.
				StoreApp.getStoreApp().trackStop();
				curStopTrackIndex  = curPlayTrackIndex;
				
				itemsModel[LIST_TRACKS].updateElementAt(selectedTrack);
			} else if (event.equals("header_action") && currentStore != null) { 
				StoreApp.getStoreApp().showWaitDialog();
				StoreApp.getStoreApp().jumpToStore(currentStore);
				result = true;
			}
			else if (event.equals("ftm_link")) {
				// A missing FTM setting reads as -1 and shows nothing; 1 selects the
				// TXT_FTM_USECASE1 text and any other non-negative value selects TXT_FTM_USECASE2.
				int delay = StoreSettings.get(StoreApp.SETTINGS_FTM_SUPPORTED, -1);
				
				if (delay >= 0) {
					StoreApp.getStoreApp().showMessageDialog(
						null,
						ResourceBundle.getString(delay == 1 ? "TXT_FTM_USECASE1" : "TXT_FTM_USECASE2"), 
						ResourceBundle.getString("TXT_CMDCLOSE"),
						null,
						null,
						null);
				}
				result = true;
			}
			else if (event.equals("close_ftm_link")) {
				hideFtmLink();
				result = true;
			}
			else {
				if (event.equals("buytrack")) {
					// Buying a track also takes two steps. If the row's first button already reads
					// TXT_CONFIRM the track is bought; otherwise the login check runs and its
					// callback turns the row into its confirm state.
					int prevSelectedTrack = selectedTrack;
					selectedTrack = itemsListTracks.getSelectedIndex();
					
					// Если это не первичное выделение курсором, то очищаем 
					// предыдущий выделенный элемент.
					if (prevSelectedTrack != -1 && selectedTrack != prevSelectedTrack) {
						itemsModel[LIST_TRACKS].updateElementAt(prevSelectedTrack);
					} 
					prevSelectedTrack = selectedTrack;
					
					final StoreEngine.AppStoreItem curItem 			= itemsModel[LIST_TRACKS].getAppStoreItemAt(prevSelectedTrack);
					final LayoutItem.ListElement 	selectedElement = itemsModel[LIST_TRACKS].getElementAt(prevSelectedTrack);
					
					// buttons[0] is the price-or-confirm label slot that drawPlayButtons fills.
					if (selectedElement.buttons[0].equals(StoreEngine.ButtonType.TXT_CONFIRM)) {
						StoreApp.getStoreApp().purchaseItem(curItem, "", curItem.suggestedPrice, 4);						
					} else {
						StoreApp.getStoreApp().showWaitDialog();
						StoreApp.getStoreApp().checkIfLogin(currentPage, true,
							new StoreEngine.AppStoreListener() {																
								@Override
								public void onCallback(int stateCode, Vector object,
										Object anotherObject) {
									StoreApp.getStoreApp().hideWaitDialog();
									
									// Both bubble texts get the price because the row position
									// decides which bubble calculateElementAt uses; the row is
									// then recalculated so that method can consume the flag.
									updateToConfirm = true;
									
									String price = StoreApp.getStoreApp().formatPrice( "", curItem.suggestedPrice);
									confirmBubbleTextList.setText(CommonUtils.format(ResourceBundle.getString("TXT_CONFIRM_BUBBLE"), new String[]{price}));
									confirmBubbleTextListRev.setText(CommonUtils.format(ResourceBundle.getString("TXT_CONFIRM_BUBBLE"), new String[]{price}));
									
									itemsModel[LIST_TRACKS].updateElementAt(selectedTrack);
									itemsListTracks.refreshElement(selectedTrack);
									
									itemsModel[LIST_TRACKS].getElementAt(selectedTrack);
									
									
									// currBubble is whichever bubble calculateElementAt last
									// positioned beside a row.
									currBubble.setVisible(true);
									currBubble.redraw();										
								}										
							}							
						);														
					}
				}		
				// Checked apart from "buytrack": the main "Buy" event runs the album flow in
				// handlePurchase with the header button.
				if (event.equals("Buy")) {
					handlePurchase(buttonItem);					
				}
			}
			break;
		case 3:
			// A tab change marks buttonWasChanged, so the type 4 event on the same list does not
			// close the drawer, and shows the matching list.
			if (event.equals("buttons_list")) {
				buttonWasChanged = true;
				switchLists();
				result = true;
			}
			break;
			
		case 4:
			if (event.equals("buttons_list")) {
				// On the tab list a closed drawer opens. An open drawer closes unless a tab change
				// was handled first, in which case only the flag is cleared; tapping the already
				// active tab therefore closes it.
				if (slider.isSliderClosed) {
					openSliderDrawer();
				} else {
					if (!buttonWasChanged) {
						closeSliderDrawer();
					} else {
						buttonWasChanged = false;
					}
				}
				result = true;
			} else if (event.equals("more_options_list")) {
				if (itemsModel != null) {
					int selectedIndex = listMoreOptions.getSelectedIndex();
					LayoutItem.ListElement selectedElement = itemsModel[LIST_MORE_OPTIONS].getElementAt(selectedIndex);
					// More-option rows are told apart by their localized text; only "recommend to
					// friend" acts, setting viewType 13 on the page and opening view 17 with it.
					if (selectedElement.texts[0].equals(ResourceBundle.getString("TXT_RECOMMEND_TO_FRIEND"))) {
						currentPage.viewType = 13;
						StoreApp.getStoreApp().setView(17, new StoreApp.Params(currentPage), null);
					}					
				}
			} else if (event.equals("recommended_list")) {
				if (itemsModel != null) {
					// An empty list or no selection is reported handled without navigating;
					// otherwise items of type 12 open with openBundlePage and all others with
					// openItemDetailsPage.
					if (itemsModel[LIST_RECOMMENDED].getElementCount() <= 0) {
						result = true;
					} else {
						int selectedIndex = listRecommended.getSelectedIndex();
						if (selectedIndex == -1) {
							result = true;
						} else {
							StoreEngine.AppStoreItem item = itemsModel[LIST_RECOMMENDED].getAppStoreItemAt(selectedIndex);
							if (item.type == 12) {
								StoreApp.getStoreApp().openBundlePage(item);
							} else {
								StoreApp.getStoreApp().openItemDetailsPage(item);
							}
						}
					}					
				}
			}
		
			break;
		}

		return result;
	}

	public void switchLists() {
		try {		
			// Both drawer lists are hidden and disabled first, so only the one chosen below stays
			// visible; a tab index other than 0 or 1 leaves both hidden.
			listMoreOptions.setVisible(false);
			listRecommended.setVisible(false);
			
			listMoreOptions.setEnabled(false);
			listRecommended.setEnabled(false);		

			int focusedTab = tabButtonsItems.getSelectedIndex();

			// closeSliderDrawer clears the tab selection to -1; in that case the last tab is shown
			// and selected again, so reopening the drawer returns to the same list.
			if (focusedTab == -1){
				focusedTab = lastFocusedTab;
				tabButtonsItems.setSelectedIndex(focusedTab);
			}
			
			switch (focusedTab) {
			// Tab 0 matches the first label added in onLayout, the more-options list; tab 1
			// matches the recommendations list.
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
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	} 

	public void openSliderDrawer() {
		slider.isSliderClosed 	= false;
		buttonWasChanged 		= false;
		if (slidingArea != null) {
			// While the drawer is open the description area loses focus and input so events reach
			// the drawer content.
			descriptionArea.setFocused(false);
			descriptionArea.setEnabled(false);

			// The content moves by the gap between the sliding area's top and the handle's top: a
			// sliding area at y 200 and a handle at y 620 give -420, moving the content up 420
			// with duration argument 500. A gap of 0 skips the move.
			int adjustHeight = slidingArea.getAbsoluteY() - slider.slidingHandle.getAbsoluteY();
			if (adjustHeight != 0) {
				MainControl.Rect moveRect = slider.slidingContent.rect();
				moveRect.move(0, adjustHeight);
				getSliderParent().moveItem("sliding_content", moveRect, 500);
			}
			
			switchLists();
		}
	}

	public void closeSliderDrawer() {
		closeSliderDrawer(false);
	}

	private void closeSliderDrawer(boolean firstTime) {
		try {
			// The flags are set before any layout work, so even when no sliding area exists the
			// drawer counts as closed.
			slider.isSliderClosed 	= true;
			buttonWasChanged 		= false;
			if(slidingArea != null){
				descriptionArea.setFocused(true);
				descriptionArea.setEnabled(true);
				
				LayoutContainerItem spaceHolder = (LayoutContainerItem) control.getContainer().findItem("space_holder");
				// Closing aligns the handle with the "space_holder" item instead of the sliding
				// area.
				int adjustHeight = spaceHolder.getAbsoluteY() - slider.slidingHandle.getAbsoluteY();
				
				MainControl.Rect moveRect = slider.slidingContent.rect();
				moveRect.move(0, adjustHeight);
				
				// The first close, from the timer in onLayout, moves the content without animation
				// and only then makes it visible.
				if (firstTime) {
					getSliderParent().moveItem("sliding_content", moveRect, 0);
					slider.slidingContent.setVisible(true);
					slider.slidingContent.redraw();
				} else {
					getSliderParent().moveItem("sliding_content", moveRect, 500);
				}
			}
			// Clearing the tab selection makes switchLists fall back to lastFocusedTab on the next
			// open.
			if(tabButtonsItems != null)
				tabButtonsItems.setSelectedIndex(-1);
		} 
		catch(Exception ex) {
		}
	}



	@Override
	public void onActivate(Object params) {
		// Without params the view starts from an empty PageInfo, so onLayout sends it to fillPage.
		currentPage = (params != null) ? ((StoreApp.Params) params).pageInfo : new StoreApp.PageInfo();
		control = getUIManager().createControlLayout(ResourceBundle.getString("TXT_HOME_TITLE"), "AlbumDetail", this);
		control.initControl();
		
		// The parental setting defaults to 0, which leaves web guard off.
		webGuardEnabled = StoreSettings.get(StoreApp.SETTINGS_PARENTAL, 0) == 1;	
	}


	final String rateButtonCaption	= ResourceBundle.getString("TXT_RATE");
	@Override
	public void onLayout() {
		// Every item lookup below uses the control from onActivate, so that method must have run
		// first.
		StoreApp.getStoreApp().SetGameBase(false);
		itemsListTracks = (LayoutListItem)control.getContainer().findItem("items_list_track");		
		if (currentPage.currentNode != null) {
			LayoutTextItem item = (LayoutTextItem) control.getContainer().findItem("item_title");
			// Same title rule as onUpdate; when company is missing the subtitle falls back to the
			// artistName kept from an earlier update.
			if (currentPage.currentNode.albumId == null || currentPage.currentNode.albumId.equals("")){
				item.setText(currentPage.currentNode.name);
			}
			
			LayoutTextItem item1 = (LayoutTextItem) control.getContainer().findItem("item_sub_title");
			if (currentPage.currentNode.company != null) {
				item1.setText(currentPage.currentNode.company);
				artistName = currentPage.currentNode.company;
			} else {
				item1.setText(artistName);
			}
			
			LayoutImageItem image = (LayoutImageItem) control.getContainer().findItem("item_image");
			String imageId = StoreApp.getStoreApp().getItemImage(image, null, 0, currentPage.currentNode.image);
			image.setImage(imageId);
		}
		descriptionArea = (LayoutContainerItem) control.getContainer().findItem("upper_container");
		
		// All three confirm bubbles start hidden; the album bubble is shown by handlePurchase and
		// the two row bubbles through currBubble.
		confirmBubble = (LayoutContainerItem) control.getContainer().findItem("confirmBubble");
		confirmBubbleText = (LayoutTextItem) confirmBubble.getContainer().findItem("confirmText");
		confirmBubble.setVisible(false);
		
		confirmBubbleList = (LayoutContainerItem) control.getContainer().findItem("confirmBubbleList");
		confirmBubbleTextList = (LayoutTextItem) confirmBubbleList.getContainer().findItem("confirmText");
		confirmBubbleList.setVisible(false);
		
		confirmBubbleListRev = (LayoutContainerItem) control.getContainer().findItem("confirmBubbleListRev");
		confirmBubbleTextListRev = (LayoutTextItem) control.getContainer().findItem("confirmTextRev");
		confirmBubbleListRev.setVisible(false);
		
		slidingArea = (LayoutContainerItem)  control.getContainer().findItem("sliding_area");
		listMoreOptions = (LayoutListItem) control.getContainer().findItem("more_options");
		listRecommended = (LayoutListItem) control.getContainer().findItem("may_also_like");
		tabButtonsItems = (LayoutListItem) control.getContainer().findItem("buttons");
		descriptionMainContainer = (LayoutContainerItem) control.getContainer().findItem("desc_main_cont");
		descriptionContainer = (LayoutContainerItem) control.getContainer().findItem("desc_cont");
		screenshotContainer = (LayoutContainerItem) control.getContainer().findItem("screenshot_container");
		buttonItem = (LayoutButtonItem) control.getContainer().findItem("buttonBuy");
		ftmLinkContainer = (LayoutContainerItem) control.getContainer().findItem("ftm_link_container");
		detailsContainer = (LayoutContainerItem) control.getContainer().findItem("details_cont");
		trackContainer = (LayoutContainerItem) control.getContainer().findItem("track_container");
		
		// The purchase button stays hidden until onUpdate reads the price.
		setButton(null, null);
		// Each model is created with its list, and after setModel its listItem is assigned again.
		itemsModel = new ItemsModel[5];

		itemsModel[LIST_TAB_BUTTONS] = new ItemsModel(LIST_TAB_BUTTONS, tabButtonsItems);
		itemsModel[LIST_MORE_OPTIONS] = new ItemsModel(LIST_MORE_OPTIONS, listMoreOptions);
		itemsModel[LIST_RECOMMENDED] = new ItemsModel(LIST_RECOMMENDED, listRecommended);
		itemsModel[LIST_TRACKS] = new ItemsModel(LIST_TRACKS, itemsListTracks);
		
		// The order of these labels gives the tab indexes that switchLists handles: 0 for more
		// options, 1 for recommendations.
		Vector v = new Vector();
		v.addElement(ResourceBundle.getString("TXT_MORE_OPTIONS"));
		v.addElement(ResourceBundle.getString("TXT_YOU_MAY_ALSO_LIKE"));
		itemsModel[LIST_TAB_BUTTONS].setOtherItems(v);

		Vector v1 = new Vector();
		v1.addElement(ResourceBundle.getString("TXT_RECOMMEND_TO_FRIEND"));
		itemsModel[LIST_MORE_OPTIONS].setOtherItems(v1);

		tabButtonsItems.setModel(itemsModel[LIST_TAB_BUTTONS]);
		itemsModel[LIST_TAB_BUTTONS].listItem = tabButtonsItems;

		listMoreOptions.setModel(itemsModel[LIST_MORE_OPTIONS]);
		itemsModel[LIST_MORE_OPTIONS].listItem = listMoreOptions;
		
		listRecommended.setModel(itemsModel[LIST_RECOMMENDED]);
		itemsModel[LIST_RECOMMENDED].listItem = listRecommended;

		listMoreOptions.refresh();

		// The slider gets the sliding area's container through getSliderParent, so slidingArea
		// must be looked up before this line.
		slider = new SliderListener(control, getSliderParent(), this);

		// hide panel
		new SCTimer(new SCTimer.SCTimerListener() {
			@Override
			public void scTimerOnTimer(Object data) {
				closeSliderDrawer(true);
				
				if (slider != null) {
					slider.isSliderClosed = true;
				}				
			} 
		}).setTimer(300);
		
		ProxyHelper.PROXYConfigStore store = StoreApp.getStoreApp().getCurrentStore(currentPage);
		if (store != null) {
			currentStore = store;
			StoreApp.getStoreApp().setHeaderLogo(control, currentStore.Name);
			StoreApp.getStoreApp().setBreadCrumbs(currentPage, control, currentStore.Name);
		}
		
		// With no data the page is filled by StoreApp, which calls onUpdate later; a parental
		// toast with duration argument 5 * 1000 explains the missing tracks. Held data is replayed
		// at once through onUpdate types 0 and 7.
		if (this.currentPage.items == null && this.currentPage.recommended == null) {
			
			if (webGuardEnabled) {
				StoreApp.getStoreApp().showToastPopup(ResourceBundle.getString("TXT_DISABLED_MP3_DESCR"), 5 * 1000);
			}
			
			StoreApp.getStoreApp().fillPage(getId(), currentPage);
		} else {
			onUpdate(0, currentPage);
			onUpdate(7, currentPage);
		}
	}	
	
	private void showFtmLink() {
		if (ftmLinkContainer != null) {
			// The container is cleared first, so repeated calls add the template at most once.
			ftmLinkContainer.removeAllAddedItems();
			int delay = StoreSettings.get(StoreApp.SETTINGS_FTM_SUPPORTED, -1);
			
			// The link appears only when the FTM setting exists and the instructions counter is
			// not negative.
			if (delay >= 0 && StoreApp.getStoreApp().getShowMoreInstructionsCounter() >= 0) {
				ftmLinkContainer.addItem("ftm_link_template", "ftm_link_template");
			}			
		}
	}
	
	private void hideFtmLink() {
		if (ftmLinkContainer != null) {
			ftmLinkContainer.removeAllAddedItems();
			
			// Both containers are laid out again after the removal, then StoreApp's counter update
			// is called with -1.
			trackContainer.layoutItems();
			detailsContainer.layoutItems();
			
			StoreApp.getStoreApp().updateShowMoreInstructionsCounter(-1);
		}
	}

	@Override
	public int getId() {
		return UIDefines.VIEW_ID_ALBUM_DETAILS;
	}

	@Override
	public ControlBase getControl() {
		return this.control;
	}
	
	class ItemsModel extends ListModelEx {

		public ItemsModel(int modelType, LayoutListItem listItem) {
			super(listItem);

			this.modelType = modelType;
		}
		
		@Override
		public LayoutItem.ListElement calculateElementAt(int index, boolean prepareForDrawing) {
			LayoutItem.ListElement convertedElement = null;
			if (modelType == LIST_RECOMMENDED) {
				StoreEngine.AppStoreItem item = getAppStoreItemAt(index);
				
				convertedElement = calculateItemTemplate(item, index);
			} else if (modelType == LIST_TAB_BUTTONS) { // These are tab buttons
				String str = (String) getOtherItem(index);

				convertedElement = new LayoutItem.ListElement(
						null,
						new String[] { str });
			} else if (modelType == LIST_MORE_OPTIONS) { // These are more options
				String str = (String) getOtherItem(index);

				convertedElement = new LayoutItem.ListElement(
						null,
						new String[] { str });
			} else if (modelType == LIST_TRACKS) { // These are tracks
				StoreEngine.AppStoreItem item = getAppStoreItemAt(index);
				convertedElement = new LayoutItem.ListElement();
				String ratingDescription = null;
				String price = null;
				
				LayoutItem.ProgressValues rate = StoreApp.getStoreApp().formatRateProgress(item);
				String rates = StoreApp.getStoreApp().formatRate(item);
				if (item.suggestedPrice >= 0) {
					price = StoreApp.getStoreApp().formatPrice("Buy ", item.suggestedPrice);
				}
				
				// hasSpecialOffer is forced false, so the sale price and "Sale " slots of every
				// track row stay null.
				item.hasSpecialOffer = false;
				
				String defaultDescription = null;
				// String.valueOf turns a null artistName into "null", so the comparisons below
				// work before any company is known.
				String artistNameString = String.valueOf(artistName);
				// For "Various Artists" the first text is empty and the track name moves to the
				// second text; otherwise the name sits in the first text and the second stays
				// null.
				if (artistNameString.equals("Various Artists")) {
					ratingDescription = null;
				} else {
					ratingDescription = item.name;
				}
				
				if (artistNameString.equals("Various Artists")) {
					defaultDescription = item.name;
				}
			
				if (index == selectedTrack) { // Заполняем элемент картинками.
					convertedElement.images = new String[] { 
						"list_bg_selected", 
						item.hasSpecialOffer ? "discount_sale" : null };
				} else {
					convertedElement.images = new String[] { 
						null, 
						item.hasSpecialOffer ? "discount_sale" : null };
				}
				// Rate-eligible rows put the rating progress in the first slot and always show the
				// company, and get no buttons; other rows show the rate text, the progress in the
				// second slot, and the play and price buttons.
				if(item.rateEligible){
					convertedElement.texts = new String[] { 
							ratingDescription,
							defaultDescription,
							item.company,
							item.hasSpecialOffer ? price : null,
							null,
							item.hasSpecialOffer ? "Sale " : null
					};
					convertedElement.progresses = new LayoutItem.ProgressValues[] {
						rate, null
					};

				} else {
					convertedElement.texts = new String[] { 
							ratingDescription,
							defaultDescription,
							artistNameString.equals("Various Artists") ? item.company : null,
							item.hasSpecialOffer ? price : null,
							rate == null ? null : rates,
							item.hasSpecialOffer ? "Sale " : null
					};
					convertedElement.progresses = new LayoutItem.ProgressValues[] {
						null, rate
					};
				
					// Расположение иконки подтверждения оплаты в строке списка.
					// Подтверждение располагается над или под строкой 
					// в зависимости от положения строки в списке.						
					if (price != null && (price.length() != 0 || !Character.isDigit(price.charAt(0))) && updateToConfirm) {
						// Only one row turns into the confirm state per buy request, because the
						// flag is cleared right away.
						convertedElement.buttons = new String[] { 
							StoreEngine.ButtonType.TXT_CONFIRM
						};

						updateToConfirm = false;

						itemsListTracks.getAbsoluteY();
						MainControl.Rect rect = confirmBubbleList.rect();
						int	height = rect.getHeight();
						int listDY = itemsListTracks.getAbsoluteY() + itemsListTracks.getElementRect(index).getCenterY();
						
						rect.bottom = itemsListTracks.getAbsoluteY() + itemsListTracks.getElementRect(index).getCenterY();
						rect.top = rect.bottom + height;				
						
						LayoutButtonItem btn = (LayoutButtonItem) control.getContainer().findItem("button0");
						int firstVisible = itemsListTracks.getFirstVisible();
						// The bubble sits above the row when the row is at least two below the
						// first visible one, else below it. With listDY 400, button height 40 and
						// bubble height 60, above gives bottom 383 and top 323, while below gives
						// top 420 and bottom 480.
						if (firstVisible + 2 <= index) {
							rect.bottom = listDY - btn.getHeight() / 2 + 3;
							rect.top = rect.bottom - height;
							currBubble = confirmBubbleList;
						} else {
							rect.top = btn.getHeight() / 2 + listDY;
							rect.bottom = rect.top + height;
							currBubble = confirmBubbleListRev;						
						}
						
						drawPlayButtons(index, convertedElement, StoreEngine.ButtonType.TXT_CONFIRM);
						// The bubble is moved with duration 0 in the container that holds it, so
						// it is already in place when the buy callback shows it.
						control.getContainer().getContainer().moveItem(currBubble.getId(), rect, 0);
					} else {
						drawPlayButtons(index, convertedElement, price);
					}
				}						
			} else { 
				convertedElement = null;
			}

			return convertedElement;
		}

		private void drawPlayButtons(int index, LayoutItem.ListElement convertedElement, String price) {
			// Устанавливаем кнопки трека в зависимости от состояния проигрывания.
			if (index == curPlayTrackIndex) {	
				if (StoreApp.getStoreApp().isMediaPlay()) {
					convertedElement.buttons = new String[] { 
						price, null, null, "" 
					};
				} else {
					convertedElement.buttons = new String[] { 
						price, null, "", null
					};
				}					
			} else {
				convertedElement.buttons = new String[] { 
					price, null, "", null
				};
			}
		}
	}	

	@Override
	public void onMediaUpdate(int mediaEvent) {
		// Перерисовываем текущий проигрываемый элемент списка.
		if (curPlayTrackIndex != -1) {
			itemsModel[LIST_TRACKS].updateElementAt(curPlayTrackIndex);
			itemsListTracks.refreshElement(curPlayTrackIndex);
		}
		
		// Перерисовываем остановленный элемент списка.
		if (curStopTrackIndex != -1) {
			itemsModel[LIST_TRACKS].updateElementAt(curStopTrackIndex);
			itemsListTracks.refreshElement(curStopTrackIndex);
		}
	}	
}
