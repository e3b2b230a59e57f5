/*
 * Runs the store search screen: a text field, a result list, a store filter panel and a suggestion
 * list. onActivate fills the shared page state and three list models, which onLayout binds to the
 * layout items. doSearch, applyFilter and "show_more" ask StoreApp.fillPage for a page, and
 * onUpdate appends the items it receives and redraws the result count and "show more" button. A
 * timer watches the field and shows suggestions once the text stops changing. The filter panel and
 * the suggestion list close each other, and onDeactivate destroys the timers and drops every
 * reference.
 */
package com.lanretec.silentstore;

import com.lanretec.framework.ui.ControlBase;
import com.lanretec.framework.ui.ControlLayout;
import com.lanretec.framework.ui.MenuItemWrapper;
import com.lanretec.framework.ui.ViewBase;
import com.lanretec.framework.ui.layout.LayoutButtonItem;
import com.lanretec.framework.ui.layout.LayoutContainerItem;
import com.lanretec.framework.ui.layout.LayoutItem;
import com.lanretec.framework.ui.layout.LayoutListItem;
import com.lanretec.framework.ui.layout.LayoutScrollItem;
import com.lanretec.framework.ui.layout.LayoutTextEditItem;
import com.lanretec.framework.ui.layout.LayoutTextItem;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.SCTimer;
import com.lanretec.resource.ResourceBundle;

import java.util.Vector;

public class SearchView extends ViewBase implements ControlLayout.LayoutListener, SCTimer.SCTimerListener, StoreApp.PageUpdateListener {
	
	/**
	 * Indexes into itemsModel; each is also passed as the model type, so
	 * ItemsModel.calculateElementAt knows whether to draw store items or plain strings.
	 */
	private static final byte LIST_RESULTS = 0;
	private static final byte LIST_FILTERS = 1;
	private static final byte LIST_SUGGESTIONS = 2;
	
	private ControlLayout control;
	private LayoutTextEditItem searchField;
	private LayoutListItem itemsList;
	/**
	 * Built in onActivate and set to null in onDeactivate, so the methods that index it expect the
	 * view to be active.
	 */
	private ItemsModel[] itemsModel;
    private LayoutListItem filtersList, suggestionsList;
    private LayoutContainerItem listContainer;
    private LayoutScrollItem scrollItem;
    /**
     * Hides the scroll indicator SCROLL_HIDE_TIMEOUT ms after the last onScroll, because every
     * scroll re-arms it.
     */
    protected SCTimer scrollHideTimer;
    static final int SCROLL_HIDE_TIMEOUT = 500;
    /**
     * Holds the state kept between visits: keyword, media types, fetched page number, loaded
     * items, total size and the result text; comes from the activation params when they are given.
     */
    private StoreApp.PageInfo currentPage;
    /**
     * Store configs in filter order: filter row 0 is the "all" entry, and row i+1 is stores
     * element i.
     */
    private Vector stores;
	
	LayoutContainerItem searchBuble, searchSuggestions;
	LayoutContainerItem searchResultsContainer;
	LayoutContainerItem suggestionsContainer;
	LayoutButtonItem filterItem;
	
	/**
	 * Polls the search field for suggestions; it is armed when the field gains focus and re-armed
	 * on every tick.
	 */
	SCTimer timer;
	/**
	 * Set when a tick sees new text of two or more characters; the next tick that finds the same
	 * text shows suggestions, so they appear only after the text has stayed the same for a full
	 * delay.
	 */
	boolean waitNextTimer = false;
	final int suggestionDelay = 800;
	boolean searchOpenCloseButtonShown = true;
	String currentStoreForSearch = "";
	
	boolean suggestionsShown = false;
	void showOrHideSearchOpenCloseButton() {
	}
	
	/**
	 * Rebuilds the "N of M" text from the loaded row count and the size given for the whole
	 * search. If the page size is 150 and the maximum is 100, total becomes "100+"; if the size is
	 * 40, it is "40".
	 */
	private void showSearchResults() {
		searchOpenCloseButtonShown = true;
		showOrHideSearchOpenCloseButton();
		int findResultsNb = itemsModel[LIST_RESULTS].getElementCount();
		int maxSearchResults = StoreApp.getStoreApp().getMaxSearchResults();
		String total;
		if (currentPage.size < maxSearchResults)
			total = String.valueOf(currentPage.size);
		else {
			total = String.valueOf(maxSearchResults) + "+";
		}
		
		// The template is removed and added again, so the text item is a fresh copy each time.
		LayoutContainerItem lci = (LayoutContainerItem) control.getContainer().findItem("search_results_container");
		lci.removeAllAddedItems();
		lci.addItem("search_results_template", "search_results_template");
		
		LayoutTextItem searchResults = (LayoutTextItem) lci.findItem("search_results");
		if (findResultsNb > 0)
			currentPage.searchResultString = CommonUtils.format(ResourceBundle.getString("TXT_SEARCH_RESULT_TEXT"), 
					new String[] {String.valueOf(findResultsNb), total, currentPage.searchKeyword});
		else {
			currentPage.searchResultString = ResourceBundle.getString("TXT_NO_ITEMS_FOUND");
			// Clearing the stored items makes onLayout show an empty list when the view is built
			// again.
			currentPage.itemsStoreItems = null;
		}
		searchResults.setText(currentPage.searchResultString);

		// Lays out the outer container again because the result line may have changed size.
		control.getContainer().getContainer().layoutItems();
	}
	
	/**
	 * Acts on suggestionsShown, which the caller sets first. When shown, the container is visible
	 * only if StoreApp has any suggestions for the current keyword, and the filter panel is
	 * closed.
	 */
	private void showOrHideSuggestions() {
		if (suggestionsShown == false) {
			suggestionsContainer.setEnabled(false);
			suggestionsContainer.setVisible(false);
			control.getContainer().getContainer().layoutItems();
		} else {		
			suggestionsShown = true;
			Vector v = StoreApp.getStoreApp().getSearchSuggestions(currentPage.searchKeyword);
			if (v.size() == 0) {
				suggestionsContainer.setEnabled(false);
				suggestionsContainer.setVisible(false);
			}
			else {
				suggestionsContainer.setEnabled(true);
				suggestionsContainer.setVisible(true);
			}
			// No call loop: with filterShown false, showOrHideSearchFilter only hides its panel
			// and never calls back here.
			filterShown = false;//close filter
			showOrHideSearchFilter();
			itemsModel[LIST_SUGGESTIONS].setOtherItems(v);
			suggestionsList.refresh();
			control.getContainer().getContainer().layoutItems();
		}
	}

	boolean filterShown = false;
	void toggleSearchFilter() {
		filterShown = !filterShown;
		showOrHideSearchFilter();
	}
	
	/**
	 * Does nothing when filtersList is null, which happens when onLayout skips the header template
	 * (app type 2). Showing the panel closes the suggestions; that call's hide branch does not
	 * come back here.
	 */
	private void showOrHideSearchFilter() {
		if (filtersList != null) {
			if (filterShown == false) {
				searchBuble.setEnabled(false);
				searchBuble.setVisible(false);						
				control.getContainer().getContainer().layoutItems();
			} else {
				filterShown = true;
				searchBuble.setVisible(true);
				searchBuble.setEnabled(true);							
				suggestionsShown = false;//close suggetions
				showOrHideSuggestions();
				filtersList.refresh();
			}
		}
	}
	/**
	 * Example: the user types "ab", and the tick sees text that differs from the keyword, with
	 * length 2, so it sets waitNextTimer. The next tick still sees "ab", which matches the stored
	 * keyword, so suggestions open and the flag clears. A single character does nothing, and empty
	 * text hides the suggestions.
	 */
	@Override
	public void scTimerOnTimer(Object data) {
		String text = searchField.getText();
		if (text == null || text.equals("")) {
			suggestionsShown = false;
			showOrHideSuggestions();
		} else if (text.equals(currentPage.searchKeyword)) {
			if (waitNextTimer == true) {
				suggestionsShown = true;
				showOrHideSuggestions();
				waitNextTimer = false;
			}
		} else if (text.length() < 2) {
			//nothing to do
		} else
			waitNextTimer = true;

		// Stores the text so the next tick can tell whether it has stopped changing.
		currentPage.searchKeyword = text;
		timer.setTimer(suggestionDelay);
	}

	/**
	 * StoreApp gets the first chance at search and home buttons; if it handles one, this returns
	 * true. Event codes 4 and 5 are matched against list actions and code 2 against button
	 * actions.
	 */
	public  boolean onAction(String action, int actionEvent) {
		boolean res = false;		
		if (!StoreApp.getStoreApp().handleSearchAndHomeButtons(action, actionEvent, currentPage)) {		
			if (actionEvent == 5 || actionEvent == 4) {
				if (action.equals("list_action")) {
					if (itemsModel != null) {
						int index = itemsList.getSelectedIndex();
						// No row selected: the event is reported as handled with nothing opened.
						if (index == -1)
							res = true;
						else {
							StoreEngine.AppStoreItem curItem = itemsModel[LIST_RESULTS].getAppStoreItemAt(index);
							// Items of type 12 open the bundle page; all other types open the item
							// details page.
							if (curItem.type == 12)
								StoreApp.getStoreApp().openBundlePage(curItem);
							else
								StoreApp.getStoreApp().openItemDetailsPage(curItem);
						}
					}
				} else if (action.indexOf("filter") != -1) {
					// Scrolls the list back to the top before a filter change replaces the
					// results.
					listContainer.getContainer().scroll(0,0,0);
					
					int i = filtersList.getSelectedIndex();
					if (i >= 0) {
						// Rows with an empty label are ignored and the panel stays open.
						if (((String) itemsModel[LIST_FILTERS].getOtherItem(i)).equals("") == false) {
							applyFilter(i);						
							filterShown = false;							
							showOrHideSearchFilter();
						}
					}
					
					res = true;
				} else if (action.indexOf("suggestions_list_action") != -1) {
					int i = suggestionsList.getSelectedIndex();
					if (i >= 0) {
						String str = (String) itemsModel[LIST_SUGGESTIONS].getOtherItem(i);
						if (str != null && str.equals("") == false) {
							// Only fills the field; no search runs until "do_search". The
							// suggestion timer will then see text that differs from the keyword.
							searchField.setText(str);
						}
					}
					res = true;
				}
			} else if (actionEvent == 2) {
				if (action.equals("do_search")) {
					doSearch();						
					res = true;
				} else if(action.equals("search_open_close")) {	
					toggleSearchFilter();						
					res = true;
				} else {						
					// Asks for the next page; onUpdate appends it to the items already loaded and
					// not in place of them.
					if (action.equals("show_more")) {               
		                StoreApp.getStoreApp().showWaitDialog();
		                currentPage.fetchedPageNo++;
		                StoreApp.getStoreApp().fillPage(getId(), currentPage);
					} else if (action.equals("home_button"))
						StoreApp.getStoreApp().jumpNextPage(1);

					// These button branches return false unless a row is selected; "rate" needs a
					// valid row index.
					int index = itemsList.getSelectedIndex();
					if (index < 0) {
						res = false;
	                } else if (action.equals("rate") && index >= 0) {
	            		StoreApp.getStoreApp().rateItem(itemsModel[LIST_RESULTS], itemsList, index);
	                }
				}
			}
		} else
			res = true;
		return res;
	}

	/**
	 * Adds the "show_more" template only if it is missing. Hiding it removes every item added to
	 * the container, not only the button.
	 */
	private void enableShowMore( LayoutContainerItem container,  boolean isShow){
		boolean exists = container.findItem("show_more") != null;
		if (exists && isShow == false){
			container.removeAllAddedItems();
		}
		else if (exists == false && isShow){
			container.addItem("show_more", "show_more");
		}
	}

	/**
	 * A search needs at least 3 characters. It resets to page 0 with an empty results model, which
	 * onUpdate attaches to the list when data arrives, and closes the suggestions before the
	 * request.
	 */
	private void doSearch() {
		currentPage.searchKeyword = searchField.getText();                
		if (currentPage.searchKeyword != null && currentPage.searchKeyword.length() >= 3) {
		    currentPage.fetchedPageNo = 0;
		    itemsModel[LIST_RESULTS] = new ItemsModel((byte) LIST_RESULTS, itemsList);
		    
		    StoreApp.getStoreApp().showWaitDialog();
		    listContainer.getContainer().scroll(0,0,0);
		    
		    suggestionsShown = false;
			showOrHideSuggestions();
			
			StoreApp.getStoreApp().fillPage(getId(), currentPage);
		} 
		else
			StoreApp.getStoreApp().showQueryDialog(ResourceBundle.getString("TXT_INCORRECT_SEARCH_TITLE"), ResourceBundle.getString("TXT_INCORRECT_SEARCH"),
	  				ResourceBundle.getString("TXT_CMDCLOSE"), null, null, null);  
	}
	
	/**
	 * Row 0, or having no stores, clears the media type filter. For other rows, stores element
	 * index-1 is used: with stores [A, B] the rows are ["all", A, B], so index 2 picks B. A new
	 * query runs only when the keyword has 3 or more characters, the same limit doSearch uses.
	 */
	private void applyFilter(int index) {
		if (filterItem != null) {
			if (index == 0 || stores == null) {
				currentPage.mediaTypesForSearch = "";
				currentStoreForSearch = "";
				filterItem.setLabel("All");
			} else {
				currentPage.mediaTypesForSearch = ((ProxyHelper.PROXYConfigStore) stores.elementAt(index - 1)).mediaType;
				currentStoreForSearch =((ProxyHelper.PROXYConfigStore) stores.elementAt(index - 1)).Name; 
				filterItem.setLabel((String) itemsModel[LIST_FILTERS].getOtherItem(index));
			}
			currentPage.fetchedPageNo = 0;
		    itemsModel[LIST_RESULTS] = new ItemsModel((byte) LIST_RESULTS, itemsList);
		    
		    if (currentPage.searchKeyword != null && currentPage.searchKeyword.length() > 2) {
			    StoreApp.getStoreApp().fillPage(this.getId(), currentPage);
			    StoreApp.getStoreApp().showWaitDialog();
		    }
		}
	}
	
    /**
     * Looks up layout items by id. For app type 2 the header template is not added, so filtersList
     * and filterItem stay null and the filter code paths are skipped.
     */
    public void onLayout() {
    	searchField = (LayoutTextEditItem) control.getContainer().findItem("search_field");
    	itemsList = (LayoutListItem) control.getContainer().findItem("items_list");
    	searchBuble = (LayoutContainerItem) control.getContainer().findItem("search_buble_container");
    	suggestionsList = (LayoutListItem) control.getContainer().findItem("suggestions_list");
    	suggestionsContainer = (LayoutContainerItem) control.getContainer().findItem("suggestions_list_container");
    	searchResultsContainer = (LayoutContainerItem) control.getContainer().findItem("search_results_container");
    	if (StoreApp.getStoreApp().getAppType() != 2) {
    		LayoutContainerItem lci = (LayoutContainerItem) control.getContainer().findItem("header_container");
    		lci.removeAllAddedItems();
    		lci.addItem("header_container_template", "header_container_template");

    		filtersList = (LayoutListItem) control.getContainer().findItem("stores_list");
    		filterItem =  (LayoutButtonItem) control.getContainer().findItem("filter_field");
    	}
    	listContainer = (LayoutContainerItem) control.getContainer().findItem("lists");
    	scrollItem = (LayoutScrollItem) control.getContainer().findItem("list_scroll");
		if (itemsList != null) {
			// Needs itemsModel from onActivate; each model's listItem is fixed here because the
			// lists may not have existed when the models were built.
			itemsList.setModel(itemsModel[LIST_RESULTS]);
        	itemsModel[LIST_RESULTS].listItem = itemsList;
		}
		if (filtersList != null && itemsModel != null) {
			filtersList.setModel(itemsModel[LIST_FILTERS]);
			itemsModel[LIST_FILTERS].listItem = filtersList;
		}
		if (suggestionsList != null && itemsModel != null) {
			suggestionsList.setModel(itemsModel[LIST_SUGGESTIONS]);
			itemsModel[LIST_SUGGESTIONS].listItem = suggestionsList;
		}
		// Restores items fetched on an earlier visit. "Show more" stays while fewer rows are
		// loaded than the page size.
		if (currentPage.itemsStoreItems == null)
			itemsModel[LIST_RESULTS].setAppStoreItems(null);
		else {
			itemsModel[LIST_RESULTS].setAppStoreItems(currentPage.itemsStoreItems);
			boolean showMore = itemsModel[LIST_RESULTS].getElementCount() < currentPage.size;
			enableShowMore(listContainer, showMore);
			
			showSearchResults();
		}
		
		searchField.setText(currentPage.searchKeyword);
		
		// Created here but only armed when the search field gains focus, so no suggestions are
		// polled before the user enters the field.
		timer = new SCTimer(this);//for search suggestions
		// Starts with the filter panel closed and the suggestions hidden (suggestionsShown is
		// false at this point).
		filterShown = false;
		showOrHideSearchFilter();
		showOrHideSearchOpenCloseButton();
		showOrHideSuggestions();
		showOrHideSearchFilter();
		
        // Starts suggestion polling while the field has focus and stops it on blur.
        searchField.setListener(new LayoutItem.LayoutItemListener() {
			public boolean onFocusedChanged() {
				if (searchField != null) {
					if (searchField.getFocused() == true) {
						timer.setTimer(suggestionDelay);
					} else {
						timer.resetTimer();
					}
				}
				return super.onFocusedChanged();
			}});
        
        if (scrollItem != null) {
        	scrollItem.setVisible(false);
	        // Hides the scroll indicator again once scrolling has paused.
	        scrollHideTimer = new SCTimer(new SCTimer.SCTimerListener() {
				public void scTimerOnTimer(Object data) {
	                scrollItem.setVisible(false);
	                scrollItem.redraw();
				}});
        }
        listContainer.setListener(new LayoutItem.LayoutItemListener() {
            // Passes the visible top, the visible bottom and the full content height. Offset 100,
            // height 300 and max offset 500 give (100, 400, 800).
            protected void updateScroll() {
            	if (scrollItem != null)
                    scrollItem.setScroll(listContainer.getContainer().getYScrollOffset(), 
                                listContainer.getContainer().getYScrollOffset() + listContainer.getContainer().getHeight(),
                                listContainer.getContainer().getYMaxScrollOffset() + listContainer.getContainer().getHeight()); 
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
            }});
    	if (filterItem != null) {
    		// Rebuilds the button label from the comma-separated media types: each store whose
    		// mediaType matches one of them adds its filter row label (row i+1), separated by ",
    		// ". A value of 2 characters or fewer shows "All".
    		if (currentPage.mediaTypesForSearch != null && currentPage.mediaTypesForSearch.length() > 2) {
    			String[] types = CommonUtils.split(currentPage.mediaTypesForSearch, ',');
    			String text = "";
    			for (int i = 0; stores != null && i < stores.size(); ++i) {
    				ProxyHelper.PROXYConfigStore store = (ProxyHelper.PROXYConfigStore) stores.elementAt(i);
    				for (int j = 0; j < types.length; ++j) {
    					if (store.mediaType.equals(types[j])) {
    						if (text.length() == 0)
    			    			text = (String) itemsModel[LIST_FILTERS].getOtherItem(i + 1);
    			    		else
    			    			text += ", " + (String) itemsModel[LIST_FILTERS].getOtherItem(i + 1);
    					}
    				}
    			}
        		filterItem.setLabel(text);
        	} else
        		filterItem.setLabel("All");
    	}
    	// Restores the saved result text, including the "no items found" message, when coming back
    	// to the view.
    	if (currentPage.searchResultString != null) {
			LayoutContainerItem lci = (LayoutContainerItem) control.getContainer().findItem("search_results_container");
			lci.removeAllAddedItems();
			lci.addItem("search_results_template", "search_results_template");
    		LayoutTextItem searchResults = (LayoutTextItem) lci.findItem("search_results");
    		searchResults.setText(currentPage.searchResultString);
    	}
    }
    
    public int getId() {
        return UIDefines.VIEW_ID_SEARCH;
    }

	/**
	 * With no params, a blank PageInfo is used and nothing is fetched automatically.
	 */
	public void onActivate(Object objParams) {
		StoreApp.Params params = (StoreApp.Params) objParams;
		currentPage = params != null ? params.pageInfo : new StoreApp.PageInfo();
		
		StoreApp.getStoreApp().showWaitDialog();
		control = getUIManager().createControlLayout(ResourceBundle.getString("TXT_HOME_TITLE"), "search", this);
        control.initControl();
		
		StoreApp.getStoreApp().loadSearchSuggestions();
		
		// Lists may still be null here; onLayout attaches each model's listItem.
		itemsModel = new ItemsModel[3];
    	itemsModel[LIST_RESULTS] = new ItemsModel(LIST_RESULTS, itemsList);
    	itemsModel[LIST_FILTERS] = new ItemsModel(LIST_FILTERS, filtersList);
    	itemsModel[LIST_SUGGESTIONS] = new ItemsModel(LIST_SUGGESTIONS, suggestionsList);
    	
    	stores = StoreApp.getStoreApp().getStoresVector();
    	// Filter rows: the "all" text first, then the store names in stores order, which keeps row
    	// i+1 matching stores element i.
    	Vector v = new Vector();
    	v.addElement(ResourceBundle.getString("TXT_SEARCH_ALL"));
		for(int i = 0; stores != null && i < stores.size(); ++i) {
			v.addElement(((ProxyHelper.PROXYConfigStore) stores.elementAt(i)).Name);
		}
		itemsModel[LIST_FILTERS].setOtherItems(v);
		
		// Fills in a default only when no filter was chosen before: empty for most app types,
		// StoreApp's default music media types for type 2.
		if (currentPage.mediaTypesForSearch == null) {
			if (StoreApp.getStoreApp().getAppType() != 2)
				currentPage.mediaTypesForSearch = "";
			else 
				currentPage.mediaTypesForSearch = StoreApp.getDefaultMusicMediaTypesProxyFormat();
		}

		if (currentPage.itemsStoreItems == null)
			currentPage.fetchedPageNo = 0;
		boolean hideWait = true;
		// Only the first activation with these params reruns the stored keyword search; later
		// returns use the stored items. While that fetch is pending the wait dialog stays open,
		// and onUpdate closes it.
		if (params != null && params.reentry == false) {
			params.reentry = true;
			if (currentPage.searchKeyword != null && currentPage.searchKeyword.length() > 2) {
				StoreApp.getStoreApp().fillPage(this.getId(), currentPage);
				StoreApp.getStoreApp().showWaitDialog();
				hideWait = false;
			} 
		}
		if (hideWait == true)
			StoreApp.getStoreApp().hideWaitDialog();
	}
	
	/**
	 * Destroying the timers stops their callbacks from touching the nulled fields; the flags go
	 * back to their starting values for the next activation.
	 */
	public void onDeactivate() {
		if (timer != null) {
			timer.destroy();
			timer = null;
		}
		
		if (scrollHideTimer != null) {
			scrollHideTimer.destroy();
			scrollHideTimer = null;
		}
		
		itemsList = null;
        control = null;
		itemsModel = null;
		itemsList = null;
		filtersList = null;
		suggestionsList = null;
		searchBuble = searchSuggestions = null;
		searchResultsContainer  = suggestionsContainer = null;
		currentPage = null;
		searchField = null;
		stores = null;
		
		waitNextTimer = false;
		searchOpenCloseButtonShown = true;
		
		suggestionsShown = false;		
		filterShown = false;
		
		StoreApp.getStoreApp().onViewClosedCleanup();
	}
	
    public MenuItemWrapper[] getMenu(Object context) {
    	MenuItemWrapper[] menu = StoreApp.getStoreApp().getMenu(context);
    	return menu;
    }

    public void onMenu(int id, Object context) {
        switch (id) {
            case StoreApp.MENU_BACK:
                StoreApp.getStoreApp().goBack();
                break;
            default:
            	StoreApp.getStoreApp().onMenu(id, context);
            	break;
        }
    }

    public void onMenuOpened() {
    }

    public void onMenuClosed() {
    }

	public ControlBase getControl() {
		return control;
	}

	public boolean onKey(int keyEvent, int keyCode) {
		boolean res = false;
		// Key codes -14 and -5 both start a search, the same as the "do_search" button.
		if (keyCode == -14 || keyCode == -5) {
			doSearch();
			res = true;
		}
		return res;
	}

	public boolean onTouch(int touchEvent, int x, int y) {
		return false;
	}
	
	/**
	 * A null page clears the list and, with zero rows, shows the "no items found" text. A page
	 * with items appends them, and an empty item array changes nothing. The wait dialog is closed
	 * in every case.
	 */
	public void onUpdate(int updateType, StoreApp.PageInfo updatedPage) {
		if (updatedPage == null){
			itemsModel[LIST_RESULTS].setAppStoreItems(null);					
			itemsList.setModel(itemsModel[LIST_RESULTS]);
        	itemsModel[LIST_RESULTS].listItem = itemsList;
        	itemsList.refresh();
            enableShowMore(listContainer, false);
            showSearchResults();
		}
		else if (updatedPage.items != null && updatedPage.items.length > 0){
			currentPage.itemsStoreItems = itemsModel[LIST_RESULTS].appendAppStoreItems(updatedPage.items);                				
			// The items are dropped from the update once they are held by the model and the stored
			// page state.
			updatedPage.items = null;
	    	boolean showMore = itemsModel[LIST_RESULTS].getElementCount() < currentPage.size;
			
	    	if (itemsList != null) {
				itemsList.setModel(itemsModel[LIST_RESULTS]);
	        	itemsModel[LIST_RESULTS].listItem = itemsList;
	        	itemsList.refresh();
			}
	    	
	        enableShowMore(listContainer, showMore);
	        showSearchResults();
	        
	        if (currentPage.fetchedPageNo == 0) {
	        	// layout items. because controls may appear on screen
	        	listContainer.layoutItems();
	        }
		}
		StoreApp.getStoreApp().hideWaitDialog();
	}
	
	/**
	 * One model class serves all three lists; modelType decides how a row is drawn.
	 */
	class ItemsModel extends ListModelEx {
		public ItemsModel(int modelType, LayoutListItem list) {
			super(list);
			this.modelType = modelType;
		}
		
		public LayoutItem.ListElement calculateElementAt(int index, boolean isUpdate) {
			LayoutItem.ListElement element;
			// Result rows come from store items through calculateItemTemplate; filter and
			// suggestion rows are a single text taken from the model's other items.
			if(modelType == LIST_RESULTS){                				
				StoreEngine.AppStoreItem item = getAppStoreItemAt(index);
				element = calculateItemTemplate(item, index);					
			} 
			else {
				element = new LayoutItem.ListElement();
    			element.texts = new String[] {(String) getOtherItem(index)};               				
			}
			return element;
		}
	}

}
