/*
 * Drives a store search screen that runs one query either across every allowed store media type,
 * showing a few hits per store, or limited to one media type with paging and a footer listing the
 * other stores that had hits. onActivate builds the item models and may start a search at once.
 * doSearch sets the page's view type and fetch size and hands the page to StoreApp.fillPage, and
 * the answer comes back through onUpdate, which fills the per-store lists or the single-category
 * list and then redraws the header and list visibility. onLayout looks up every widget again and
 * refills the lists from the models, so the models, not the widgets, hold the data across
 * relayouts. A repeating timer polls the search field to show suggestions once the typed text
 * stays unchanged over a tick, and a second timer hides the scroll bar shortly after scrolling
 * stops.
 */
package com.lanretec.silentstore;

import com.lanretec.framework.os.Logger;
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
import com.lanretec.framework.ui.layout.LayoutScrollItem;
import com.lanretec.framework.ui.layout.LayoutTextEditItem;
import com.lanretec.framework.ui.layout.LayoutTextItem;
import com.lanretec.framework.ui.layout.MainControl;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.SCTimer;
import com.lanretec.resource.ResourceBundle;

import java.util.Vector;

/**
 * Passes itself as the layout listener to createControlLayout and as the listener of the
 * suggestion timer, so onLayout and scTimerOnTimer are called back on this object.
 */
public class FederatedSearchView extends ViewBase implements ControlLayout.LayoutListener, SCTimer.SCTimerListener, StoreApp.PageUpdateListener
{
	private static final String	LOG_TAG								= "FED_SEARCH";

	/**
	 * Fetch size for full pages of a single-category search; doSearch switches to it once a
	 * category's first batch was requested, and the back menu treats it as the paged state to step
	 * back from.
	 */
	private static final int	FEDERATED_MAX_ITEMS_PER_PAGE		= 25;
	/**
	 * Items requested per media type in a search across all stores; a store's more link appears
	 * only when its total exceeds this.
	 */
	private static final int	FEDERATED_MAX_ITEMS_PER_CAT_MULTIPLY_SEARCH = 3;
	/**
	 * Items requested for the first batch of a single-category search; the more link and the
	 * footer are offered only while itemsToFetch is at most this.
	 */
	private static final int	FEDERATED_MAX_ITEMS_PER_SINGLE_CATEGORY = 8;

	/**
	 * Search state shared with StoreApp: keyword, view type, fetch size, page number, result count
	 * and header text. It is the params' pageInfo object when params are given, so this view edits
	 * that object in place.
	 */
	private StoreApp.PageInfo	currentPage;
	private ControlLayout		control;
	/**
	 * Indexed by the LIST_ constants: slots 0 to 2 hold suggestions, the single-category list and
	 * the footer, and slot LIST_STORES_START + i holds results for allowedStoresMediaTypes[i].
	 * With four media types the array has seven slots.
	 */
	private ItemsModel[]		itemsModel;
	/**
	 * App type read from StoreApp on activation; value 2 selects the music media types and the hub
	 * logo, any other value the mall ones.
	 */
	int							currentApp;
	private LayoutListItem		suggestionsList;
	private LayoutTextEditItem	searchField;

	private LayoutContainerItem	suggestionsContainer;
	private LayoutContainerItem	listContainer;

	/**
	 * Requested state of the suggestions panel, read by showOrHideSuggestions; doSearch clears it
	 * so starting a search closes the panel.
	 */
	private boolean				suggestionsShown;

	/**
	 * Slot numbers in itemsModel and model types passed to ItemsModel; the suggestion and footer
	 * types render plain strings, the others store items.
	 */
	private static final byte	LIST_SUGGESTIONS					= 0;
	private static final byte	LIST_SINGLE_CATEGORY				= 1;
	private static final byte	LIST_FOOTER							= 2;
	/**
	 * First slot of the per-store models; media index i maps to slot i + 3, while
	 * results_container and more_link names use the zero-based index i.
	 */
	private static final byte	LIST_STORES_START					= 3;

	/**
	 * Media types searched, in display order; taken from StoreApp defaults on first activation and
	 * used to size itemsModel, so every loop over the store slots depends on it.
	 */
	private String[]			allowedStoresMediaTypes;

	/**
	 * Suggestion polling timer; each tick re-arms it with suggestionDelay, so it keeps firing
	 * until onDeactivate destroys it.
	 */
	private SCTimer				timer;
	private final int			suggestionDelay						= 800;

	/**
	 * Index into allowedStoresMediaTypes of the category shown in single-category mode; the footer
	 * skips this store, and show more searches it.
	 */
	private int					lastSelectedMedia;

	/**
	 * Set when a tick sees text changed to two or more characters; the next tick that finds the
	 * text unchanged shows suggestions and clears it, so suggestions wait for typing to pause.
	 */
	private boolean				waitNextTimer;

	/**
	 * Delay after the last scroll event before the scroll bar is hidden again.
	 */
	static final int			SCROLL_HIDE_TIMEOUT					= 500;
	protected SCTimer			scrollHideTimer;

	public ControlBase getControl()
	{
		return control;
	}

	public int getId()
	{
		return UIDefines.VIEW_ID_FEDERATED_SEARCH;
	}

	/**
	 * Reads the params, builds the control layout and, on the first entry with a params object,
	 * sets up the models and may search at once. A later activation with reentry already true only
	 * rebuilds the control, keeping itemsModel and allowedStoresMediaTypes from before. The wait
	 * dialog stays up only when a search was started, since onUpdate hides it.
	 */
	@Override
	public void onActivate(Object objParams)
	{
		boolean hideWait = true;
		currentApp = StoreApp.getStoreApp().getAppType();
		StoreApp.Params params = (StoreApp.Params) objParams;
		// Without params a fresh PageInfo is used and the first-entry branch below is skipped, so
		// itemsModel is left as it was.
		currentPage = params != null ? params.pageInfo : new StoreApp.PageInfo();

		StoreApp.getStoreApp().showWaitDialog();

		control = getUIManager().createControlLayout(ResourceBundle.getString("TXT_HOME_TITLE"), "federated_search", this);
		control.initControl();
		if (params != null && !params.reentry)
		{

			// Marked first so the next activation with the same params takes the reentry path.
			params.reentry = true;
			
			// A size of -1 means no search has answered yet: showSearchResultsHeader does nothing
			// for negative sizes and onLayout focuses the field while size is at most 0.
			currentPage.size = -1;
			
			// start loading suggestions
			StoreApp.getStoreApp().loadSearchSuggestions();

			allowedStoresMediaTypes = currentApp == 2 ? StoreApp.getDefaultMusicMediaTypes() : StoreApp.getDefaultMallMediaTypes();

			// A media type in the params opens the view for that category only; its position in
			// allowedStoresMediaTypes becomes lastSelectedMedia, staying 0 when it is not in the
			// list.
			if (currentPage.mediaTypesForSearch != null)
			{ // single category search
				currentPage.viewType = 15;
				currentPage.searchWasOpenedForSingleCategory = true;

				lastSelectedMedia = 0;
				for (int i = 0; i < allowedStoresMediaTypes.length; i++)
				{
					if (currentPage.mediaTypesForSearch.equals(allowedStoresMediaTypes[i]))
					{
						lastSelectedMedia = i;
						break;
					}
				}
			}
			else
			{
				// multiply category
				currentPage.viewType = 14;
			}

			// Each slot gets a model whose type is its own index, which calculateElementAt uses to
			// choose between string and item rendering.
			itemsModel = new ItemsModel[allowedStoresMediaTypes.length + LIST_STORES_START];

			itemsModel[LIST_SUGGESTIONS] = new ItemsModel(LIST_SUGGESTIONS);
			itemsModel[LIST_SINGLE_CATEGORY] = new ItemsModel(LIST_SINGLE_CATEGORY);
			itemsModel[LIST_FOOTER] = new ItemsModel(LIST_FOOTER);

			for (int i = LIST_STORES_START; i < allowedStoresMediaTypes.length + LIST_STORES_START; i++)
			{
				itemsModel[i] = new ItemsModel(i);
			}
			currentPage.fetchedPageNo = 0;
			currentPage.size = -1;

			if (currentPage.searchKeyword != null && currentPage.searchKeyword.length() > 2) { // 'length > 2' means - there are at least 3 characters in search string
				// mediaTypesForSearch is null for a search across all stores and the category
				// otherwise, which decides the view type doSearch sets.
				doSearch(currentPage.mediaTypesForSearch);

				// hideWait is cleared so the dialog opened for the search stays until onUpdate
				// hides it.
				StoreApp.getStoreApp().showWaitDialog();
				hideWait = false;
			}
		}
		if (hideWait)
			StoreApp.getStoreApp().hideWaitDialog();
	}

	/**
	 * Saves the single-category scroll position, destroys both timers and drops the widget
	 * references; itemsModel is kept, so a reentry can lay out the old results again and
	 * restoreOffset can return to the saved position.
	 */
	public void onDeactivate()
	{
		saveOffset();

		// clear suggestions timer
		if (timer != null)
		{
			timer.destroy();
			timer = null;
		}
		if (scrollHideTimer != null)
		{
			scrollHideTimer.destroy();
			scrollHideTimer = null;
		}
		control = null;
		suggestionsList = null;
		suggestionsContainer = null;
		currentPage = null;
		searchField = null;
		suggestionsShown = false;
		listContainer = null;
		StoreApp.getStoreApp().onViewClosedCleanup();
	}

	/**
	 * Stores the list's scroll offset relative to its minimum, so the value stays valid when a
	 * relayout moves the minimum; for example offset 340 with minimum 40 saves 300.
	 */
	private void saveOffset()
	{
		if (itemsModel != null && itemsModel[LIST_SINGLE_CATEGORY] != null && itemsModel[LIST_SINGLE_CATEGORY].listItem != null)
		{
			MainControl.ItemContainer ic = itemsModel[LIST_SINGLE_CATEGORY].listItem.getItem().parent();
			if (ic != null)
			{
				itemsModel[LIST_SINGLE_CATEGORY].scrollOffset = ic.getYScrollOffset() - ic.getYMinScrollOffset();
			}
		}
	}

	/**
	 * Inverse of saveOffset: adds the current minimum back to the saved value and keeps the
	 * horizontal offset, so 300 with a new minimum of 60 scrolls to 360.
	 */
	private void restoreOffset()
	{
		if (itemsModel[LIST_SINGLE_CATEGORY].listItem != null)
		{
			MainControl.ItemContainer ic = itemsModel[LIST_SINGLE_CATEGORY].listItem.getItem().parent();
			if (ic != null)
			{
				ic.setScrollOffset(ic.getXScrollOffset(), itemsModel[LIST_SINGLE_CATEGORY].scrollOffset + ic.getYMinScrollOffset());
			}
		}
	}

	public void onMenuOpened()
	{

	}

	public void onMenuClosed()
	{

	}

	/**
	 * Either of the two key codes starts a search from the field text; all other keys are left
	 * unhandled.
	 */
	public boolean onKey(int keyEvent, int keyCode)
	{
		boolean handled = false;
		if (keyCode == -14 || keyCode == -5)
		{
			startSearch();
			handled = true;
		}
		return handled;
	}

	/**
	 * StoreApp's shared search and home buttons are tried first. Events 4 and 5 select entries in
	 * the result, suggestion and footer lists, and event 2 handles buttons; the button branches
	 * other than do_search fall through to return false.
	 */
	public boolean onAction(String action, int actionEvent)
	{
		if (StoreApp.getStoreApp().handleSearchAndHomeButtons(action, actionEvent, currentPage))
		{
			return true;
		}
		else if (actionEvent == 5 || actionEvent == 4)
		{
			if (action.equals("list_action"))
			{
				// Finds which list has a selection: the single-category list in view type 15,
				// otherwise the first per-store list that has one.
				int itemDetails[] = findListAndSelection();

				if (itemDetails != null)
				{
					StoreEngine.AppStoreItem curItem = itemsModel[itemDetails[0]].getAppStoreItemAt(itemDetails[1]);

					// Items of type 12 open a bundle page; other items clear the navigation
					// history before opening the details page.
					if (curItem.type == 12)
					{
						StoreApp.getStoreApp().openBundlePage(curItem);
					}
					else
					{
						StoreApp.getStoreApp().clearHistory();
						StoreApp.getStoreApp().openItemDetailsPage(curItem);
					}
					return true;
				}
			}
			else if (action.indexOf("suggestions_list_action") != -1)
			{
				int i = suggestionsList.getSelectedIndex();
				if (i >= 0)
				{
					// Suggestion text comes from the model's plain-string items, filled by
					// showOrHideSuggestions.
					String str = (String) itemsModel[LIST_SUGGESTIONS].getOtherItem(i);

					if (str != null && !str.equals(""))
					{
						// A trailing space is added to the suggestion; startSearch trims it off
						// before searching.
						searchField.setText(str + " ");
						startSearch();
						suggestionsContainer.setEnabled(false);
						suggestionsContainer.setVisible(false);
						control.getContainer().getContainer().layoutItems();
					}
				}
				return true;
			}
			else if (action.equals("footer_action") && itemsModel[LIST_FOOTER].listItem != null)
			{
				// Footer rows list only stores other than the current one with a non-zero total,
				// in media order, so the row index is mapped back by skipping those same stores as
				// fillFooter does. For example with lastSelectedMedia 1 and store 2 empty, row 0
				// is store 0 and row 1 is store 3.
				int count = 0;
				int pos = itemsModel[LIST_FOOTER].listItem.getSelectedIndex();

				for (int i = LIST_STORES_START; pos >= 0 && i < allowedStoresMediaTypes.length + LIST_STORES_START; i++)
				{
					if (i == (lastSelectedMedia + LIST_STORES_START) || itemsModel[i].total == 0)
					{
						continue;
					}

					if (pos == count)
					{
						lastSelectedMedia = i - LIST_STORES_START;
						currentPage.mediaTypesForSearch = allowedStoresMediaTypes[lastSelectedMedia];
						currentPage.itemsToFetch = 0;
						// Copies the store's total from the all-stores results so the more logic
						// has a total before the first single-category answer; onUpdate only
						// raises it.
						itemsModel[LIST_SINGLE_CATEGORY].total = itemsModel[lastSelectedMedia + LIST_STORES_START].total;
						itemsModel[LIST_SINGLE_CATEGORY].setAppStoreItems(null);
						// clearSearchResults(false) removes the widgets but keeps the per-store
						// models, whose totals the footer still needs.
						clearSearchResults(false);
						doSearch(allowedStoresMediaTypes[lastSelectedMedia]);
						break;
					}
					count++;
				}
				return true;
			}
		}
		else if (actionEvent == 2)
		{
			if (action.equals("do_search"))
			{
				startSearch();
				return true;
			}
			else if (action.equals("home_button"))
			{
				StoreApp.getStoreApp().jumpNextPage(1);
			}
			else if (action.equals("rate"))
			{
				int itemDetails[] = findListAndSelection();
				if (itemDetails != null)
				{
					StoreApp.getStoreApp().rateItem(itemsModel[itemDetails[0]], itemsModel[itemDetails[0]].listItem, itemDetails[1]);
				}
			}
			else if (action.equals("show_more"))
			{
				// Requests the next page of the current category; onUpdate appends it because
				// fetchedPageNo is above 0, and doSearch asks for 25 once itemsToFetch is already
				// 8 or more.
				StoreApp.getStoreApp().showWaitDialog();
				currentPage.fetchedPageNo++;
				doSearch(allowedStoresMediaTypes[lastSelectedMedia]);
			}
			else if (action.equals("more_link_single_cat"))
			{
				// Restarts the current category from page 0; with itemsToFetch already 8 or more,
				// doSearch moves to the full page size of 25, which hides the more link and the
				// footer.
				StoreApp.getStoreApp().showWaitDialog();
				currentPage.fetchedPageNo = 0;
				doSearch(allowedStoresMediaTypes[lastSelectedMedia]);
			}
			else if (action.startsWith("more_link"))
			{
				try
				{
					// The suffix is the zero-based media index set by fillList, so more_link2
					// selects allowedStoresMediaTypes[2] and its model in slot 5. A suffix that is
					// not a number is logged at debug level and ignored.
					String s = action.substring("more_link".length());
					lastSelectedMedia = Integer.parseInt(s);

					itemsModel[LIST_SINGLE_CATEGORY].total = itemsModel[lastSelectedMedia + 3].total;
					itemsModel[LIST_SINGLE_CATEGORY].setAppStoreItems(null);
					clearSearchResults(false);
					doSearch(allowedStoresMediaTypes[lastSelectedMedia]);
				}
				catch (Exception e)
				{
					FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, e);
				}
			}
		}
		return false;
	}

	/**
	 * Back steps through the search levels before leaving the view: from a category reached from
	 * the all-stores view it returns to that view, from full pages of a category opened directly
	 * it refetches the first batch, and otherwise StoreApp goes back.
	 */
	public void onMenu(int index, Object context)
	{
		switch (index)
		{
			case StoreApp.MENU_BACK:
				if (currentPage.viewType == 15 )
				{
					if ( !currentPage.searchWasOpenedForSingleCategory )
					{
						// single category search at gloval search level
						currentPage.viewType = 14;
						// Resetting itemsToFetch and laying out again from the kept per-store
						// models shows the earlier all-stores results without a new request.
						currentPage.itemsToFetch = 0;
						onLayout();
						control.getContainer().layoutItems();
						break;
					}
					else if (currentPage.itemsToFetch == FEDERATED_MAX_ITEMS_PER_PAGE)
					{
						// single category search at single category level
						currentPage.viewType = 15;
						// Refetches the first 8 items from page 0; when the keyword is shorter
						// than three characters nothing is fetched and the view goes back instead.
						currentPage.itemsToFetch = FEDERATED_MAX_ITEMS_PER_SINGLE_CATEGORY;
						currentPage.fetchedPageNo = 0;
						currentPage.size = -1;
						if (currentPage.searchKeyword != null && currentPage.searchKeyword.length() > 2 )
						{
							StoreApp.getStoreApp().showWaitDialog();
							StoreApp.getStoreApp().fillPage(getId(), currentPage);
							break;
						}
					}
				}
				StoreApp.getStoreApp().goBack();
				break;
			default:
				StoreApp.getStoreApp().onMenu(index, context);
		}
	}

	public MenuItemWrapper[] getMenu(Object context)
	{
		MenuItemWrapper[] menuItems = StoreApp.getStoreApp().getMenu(context);
		return menuItems;
	}

	public boolean onTouch(int touchEvent, int x, int y)
	{
		return false;
	}

	/**
	 * Called when the layout is built or rebuilt: looks up every widget again, binds the
	 * suggestion model and refills the visible lists from itemsModel, so the results survive the
	 * widgets being recreated.
	 */
	public void onLayout()
	{
		StoreApp.getStoreApp().setHeaderLogo(control, null, false);

		// Saves the offset before the lookups, while listItem still refers to the previous list
		// widget.
		saveOffset();

		searchField = (LayoutTextEditItem) control.getContainer().findItem("search_field");
		suggestionsList = (LayoutListItem) control.getContainer().findItem("suggestions_list");

		suggestionsContainer = (LayoutContainerItem) control.getContainer().findItem("suggestions_list_container");
		listContainer = (LayoutContainerItem) control.getContainer().findItem("list_container");
		if (currentApp == 2)
		{
			control.getContainer().findItem("head_logo_hub").setVisible(true);
		}
		else
		{
			control.getContainer().findItem("head_logo_mall").setVisible(true);
		}

		if (suggestionsList != null && itemsModel != null)
		{
			suggestionsList.setModel(itemsModel[LIST_SUGGESTIONS]);
			itemsModel[LIST_SUGGESTIONS].listItem = suggestionsList;
		}

		// Restores the last results header from currentPage without waiting for a new answer.
		if (currentPage.searchResultString != null)
		{
			LayoutContainerItem lci = (LayoutContainerItem) control.getContainer().findItem("search_results_container");
			lci.removeAllAddedItems();
			lci.addItem("search_results_template", "search_results_template");
			LayoutTextItem searchResults = (LayoutTextItem) lci.findItem("search_results");
			searchResults.setText(currentPage.searchResultString);
		}

		// fillSingleList returns early when the model holds no items, so an empty model leaves the
		// category container empty.
		if (currentPage.viewType == 15)
		{
			fillSingleList(itemsModel[LIST_SINGLE_CATEGORY].getAppStoreItems(), itemsModel[LIST_SINGLE_CATEGORY].mediaType, itemsModel[LIST_SINGLE_CATEGORY].total, false);
			restoreOffset();
			fillFooter();
		}
		else
		{
			for (int i = LIST_STORES_START; i < allowedStoresMediaTypes.length + LIST_STORES_START; i++)
				fillList(itemsModel[i].getAppStoreItems(), itemsModel[i].mediaType, itemsModel[i].total);
		}
		connectScrollToList();

		showSearchResultsHeader();
		setListsVisible();

		searchField.setText(currentPage.searchKeyword);
		
		// Focus goes to the search field only while no results have arrived.
		if ( currentPage.size <= 0  )
		{
			UtilsOS.runSerially(new Runnable()
			{
				public void run()
				{
					searchField.setFocused(true);
				}
			});
		}
		
		// The suggestion timer is made on the first layout after activation and kept on a later
		// one, so a pending poll goes on; onDeactivate destroys it. Gaining focus starts it and
		// losing focus resets it.
		if (timer == null)
		{
			timer = new SCTimer(this);
		}

		searchField.setListener(new LayoutItem.LayoutItemListener()
		{
			public boolean onFocusedChanged()
			{
				if (searchField != null)
				{
					if (searchField.getFocused())
					{
						timer.setTimer(suggestionDelay);
					}
					else
					{
						timer.resetTimer();
					}
				}
				return super.onFocusedChanged();
			}
		});

	}

	/**
	 * Runs on each suggestion tick and compares the field with the keyword saved on the previous
	 * tick. Empty text hides the panel, text changed to two or more characters sets waitNextTimer,
	 * and text unchanged since such a tick shows suggestions. For example typing ab and pausing:
	 * one tick sees ab differ from the old keyword and sets the flag, the next sees ab unchanged
	 * and shows suggestions.
	 */
	public void scTimerOnTimer(Object data)
	{
		final String text = searchField.getText();
		if (text == null || text.equals(""))
		{
			suggestionsShown = false;
			showOrHideSuggestions();
		}
		else
		{
			if (text.equals(currentPage.searchKeyword))
			{
				if ( waitNextTimer == true )
				{
					suggestionsShown = true;
					showOrHideSuggestions();
					waitNextTimer = false;
				}
			}
			else
			{
				if ( text.length() >= 2 )
					waitNextTimer = true;
			}
		}
		// Saving the text here is what lets the next tick detect a pause; re-arming the timer
		// keeps polling going while the view is active.
		currentPage.searchKeyword = text;
		timer.setTimer(suggestionDelay);
	}

	/**
	 * Receives the answer to fillPage. currentPage.size starts at 0 and sums the items placed,
	 * which turns the header from hidden into a results or no-items message.
	 */
	public void onUpdate( int currentStage, StoreApp.PageInfo pagesData )
	{
		currentPage.size = 0;
		
		if (pagesData != null && pagesData.groupedResults != null)
		{
			if (currentPage.viewType == 15)
			{
				for (int i = 0; i < pagesData.groupedResults.length; i++)
				{

					StoreApp.GroupedSearchResult results = pagesData.groupedResults[i];

					int j;
					// In single-category mode, groups for other media types or without items only
					// update that store's total and media type, which fillFooter reads; only the
					// selected type's items reach the list.
					if (results.items == null || results.items.length <= 0 || !allowedStoresMediaTypes[lastSelectedMedia].equals(results.mediaType))
					{
						for (j = 0; j < allowedStoresMediaTypes.length; j++)
						{
							if (allowedStoresMediaTypes[j].equals(results.mediaType))
							{
								itemsModel[j + LIST_STORES_START].total = results.total;
								itemsModel[j + LIST_STORES_START].mediaType = results.mediaType;
								break;
							}
						}
						continue;
					}
					currentPage.size += results.items.length;
					// The total only grows here, keeping the larger of the copied all-stores total
					// and the one just returned.
					if( itemsModel[LIST_SINGLE_CATEGORY].total < results.total )
					{
						itemsModel[LIST_SINGLE_CATEGORY].total = results.total;  
					}
					// Pages after the first are appended to the list; page 0 replaces its
					// contents.
					fillSingleList(results.items, results.mediaType, results.total, currentPage.fetchedPageNo > 0);
				}
				fillFooter();
			}
			else
			{
				for (int i = 0; i < pagesData.groupedResults.length; i++)
				{
					if (pagesData.groupedResults[i].items != null)
					{
						int size = pagesData.groupedResults[i].items.length;
						currentPage.size += size;
						fillList(pagesData.groupedResults[i].items, pagesData.groupedResults[i].mediaType, pagesData.groupedResults[i].total);
					}
				}
			}
		}
		else
		{ // no results: 'Show more...' is not allowed
			enableShowMore(false);
		}

		showSearchResultsHeader();
		setListsVisible();
		control.getContainer().getContainer().layoutItems();

		// Hides the wait dialog shown by doSearch or by the show more actions.
		StoreApp.getStoreApp().hideWaitDialog();
	}

	/**
	 * Does nothing while size is negative, before any answer. Otherwise it stores the header text
	 * in currentPage, so onLayout can redraw it, and replaces the header widget.
	 */
	private void showSearchResultsHeader()
	{
		if (currentPage.size >= 0)
		{
			if (currentPage.size > 0)
			{
				currentPage.searchResultString = CommonUtils.format(ResourceBundle.getString("TXT_FEDERATED_SEARCH_RESULT_TEXT"), new String[] { currentPage.searchKeyword });
			}
			else
			{
				currentPage.searchResultString = ResourceBundle.getString("TXT_NO_ITEMS_FOUND");
			}

			if (currentPage.searchResultString != null)
			{
				LayoutContainerItem lci = (LayoutContainerItem) control.getContainer().findItem("search_results_container");
				lci.removeAllAddedItems();
				lci.addItem("search_results_template", "search_results_template");
				LayoutTextItem searchResults = (LayoutTextItem) lci.findItem("search_results");
				searchResults.setText(currentPage.searchResultString);
			}
		}
	}

	/**
	 * Fills the single-category list and picks its paging control. While the first batch is shown,
	 * with itemsToFetch at most 8, and the total is above 8, a more link naming the store and
	 * total is shown and show more is removed; otherwise show more appears only while fewer items
	 * are loaded than the total. For example total 30 with 8 shown gives the more link; at 25 per
	 * page, 25 of 30 gives show more.
	 */
	private void fillSingleList(StoreEngine.AppStoreItem[] items, String mediaType, int total, boolean append)
	{
		if (items == null || items.length <= 0 || mediaType == null)
			return;

		StoreApp app = StoreApp.getStoreApp();
		String storeName = app.getStoreName(mediaType);

		if (listContainer != null)
		{
			// The template is added only when missing, so later pages append to the same list
			// widget instead of a new one.
			if (listContainer.findItem("list_container_template") == null)
			{
				listContainer.removeAllAddedItems();
				listContainer.addItem("list_container_template", "list_container_template");
			}
			LayoutTextItem title = (LayoutTextItem) listContainer.findItem("single_cat_title");
			if (title != null)
			{
				title.setText(CommonUtils.format(ResourceBundle.getString("TXT_SEARCH_SINGLE_CATEGORY_TITLE"), new String[] { storeName }));
			}

			itemsModel[LIST_SINGLE_CATEGORY].listItem = (LayoutListItem) listContainer.findItem("items_list");

			if (append)
				itemsModel[LIST_SINGLE_CATEGORY].setDataAppend(items, mediaType, total);
			else
				itemsModel[LIST_SINGLE_CATEGORY].setData(items, mediaType, total);

			if (itemsModel[LIST_SINGLE_CATEGORY].listItem != null)
			{
				itemsModel[LIST_SINGLE_CATEGORY].listItem.setModel(itemsModel[LIST_SINGLE_CATEGORY]);
				itemsModel[LIST_SINGLE_CATEGORY].listItem.refresh();
			}

			connectScrollToList();

			boolean showMore = itemsModel[LIST_SINGLE_CATEGORY].getElementCount() < itemsModel[LIST_SINGLE_CATEGORY].total;

			LayoutButtonItem moreLink = (LayoutButtonItem) listContainer.findItem("more_link");

			if (moreLink != null)
			{
				if (total > FEDERATED_MAX_ITEMS_PER_SINGLE_CATEGORY && currentPage.itemsToFetch <= FEDERATED_MAX_ITEMS_PER_SINGLE_CATEGORY)
				{
					moreLink.setLabel(CommonUtils.format(ResourceBundle.getString("TXT_SEARCH_MORE_LINK"), new String[] { storeName, getTotalResultsNb(total) }));
					moreLink.setVisible(true);
					moreLink.setEnabled(true);

					enableShowMore(false);
				}
				else
				{
					moreLink.setVisible(false);
					moreLink.setEnabled(false);

					enableShowMore(showMore);
				}
			}

			listContainer.layoutItems();
		}
	}

	/**
	 * Caps the shown total at StoreApp's maximum search results and marks it with a plus: with a
	 * maximum of 100, 42 shows as 42 and 100 or 250 as 100+.
	 */
	String getTotalResultsNb(int total)
	{
		int maxSearchResults = StoreApp.getStoreApp().getMaxSearchResults();
		return total < maxSearchResults ? String.valueOf(total) : String.valueOf(maxSearchResults) + "+";
	}

	/**
	 * Rebuilds one store's box in the all-stores view. The box name and the more link action both
	 * use the zero-based media index, so results for allowedStoresMediaTypes[1] go into
	 * results_container1 and its link sends more_link1. Empty results and media types not in the
	 * allowed list are ignored.
	 */
	private void fillList(StoreEngine.AppStoreItem[] items, String mediaType, int total)
	{
		if (items == null || items.length <= 0 || mediaType == null)
			return;

		StoreApp app = StoreApp.getStoreApp();
		int i = getListIdByMedia(mediaType);
		if (i < 0)
			return;

		String storeName = app.getStoreName(mediaType);
		int number = i - LIST_STORES_START;
		LayoutContainerItem lci = (LayoutContainerItem) control.getContainer().findItem("results_container" + number);
		if (lci != null)
		{

			lci.removeAllAddedItems();

			lci.addItem("results_container_template", "results_container_template" + number);

			LayoutTextItem title = (LayoutTextItem) lci.findItem("title");
			if (title != null)
				title.setText(storeName);

			LayoutButtonItem moreLink = (LayoutButtonItem) lci.findItem("more_link");
			if (moreLink != null)
			{
				if (total > FEDERATED_MAX_ITEMS_PER_CAT_MULTIPLY_SEARCH)
				{
					moreLink.setLabel(CommonUtils.format(ResourceBundle.getString("TXT_SEARCH_MORE_LINK"), new String[] { storeName, getTotalResultsNb(total) }));
					moreLink.setAction("more_link" + number);
					moreLink.setVisible(true);
					moreLink.setEnabled(true);
					moreLink.getItem().parent().layoutItems();
				}
				else
				{
					moreLink.setVisible(false);
					moreLink.setEnabled(false);
				}
			}

			itemsModel[i].listItem = (LayoutListItem) lci.findItem("items_list");
			itemsModel[i].setData(items, mediaType, total);

			if (itemsModel[i].listItem != null)
			{
				itemsModel[i].listItem.setModel(itemsModel[i]);
				itemsModel[i].listItem.refresh();
			}
		}
	}

	/**
	 * Maps a media type to its itemsModel slot, or -1 when it is null or not allowed.
	 */
	private int getListIdByMedia(String mediaType)
	{
		if (mediaType == null)
			return -1;
		for (int i = 0; i < allowedStoresMediaTypes.length; i++)
		{
			if (allowedStoresMediaTypes[i].equals(mediaType))
			{
				return i + LIST_STORES_START;
			}
		}
		return -1;
	}

	/**
	 * Hides the panel when suggestionsShown is false; otherwise fetches StoreApp's suggestions for
	 * the current keyword and shows the panel only if there is at least one. The suggestion model
	 * is refreshed even when the list is empty, so earlier entries are replaced.
	 */
	private void showOrHideSuggestions()
	{
		if (suggestionsContainer != null)
		{
			if (!suggestionsShown)
			{
				suggestionsContainer.setEnabled(false);
				suggestionsContainer.setVisible(false);
				control.getContainer().getContainer().layoutItems();
			}
			else
			{
				suggestionsShown = true;
				Vector v = StoreApp.getStoreApp().getSearchSuggestions(currentPage.searchKeyword);
				if (v.size() == 0)
				{
					suggestionsContainer.setEnabled(false);
					suggestionsContainer.setVisible(false);
				}
				else
				{
					suggestionsContainer.setEnabled(true);
					suggestionsContainer.setVisible(true);
				}

				itemsModel[LIST_SUGGESTIONS].setOtherItems(v);
				suggestionsList.refresh();
				control.getContainer().getContainer().layoutItems();
			}
		}
	}

	/**
	 * Trims the field text into the keyword and rejects keywords under three characters with a
	 * dialog. A valid keyword scrolls the list container to the top, drops all earlier results and
	 * per-store models, and searches the category in mediaTypesForSearch, or all stores when it is
	 * null.
	 */
	private void startSearch()
	{
		if (searchField != null)
		{
			currentPage.searchKeyword = searchField.getText().trim();

			if (currentPage.searchKeyword == null || currentPage.searchKeyword.length() < 3)
			{
				StoreApp.getStoreApp().showQueryDialog(ResourceBundle.getString("TXT_INCORRECT_SEARCH_TITLE"),
						ResourceBundle.getString("TXT_INCORRECT_SEARCH"),
						ResourceBundle.getString("TXT_CMDCLOSE"), null, null, null);

			}
			else
			{
				LayoutContainerItem lci = (LayoutContainerItem) control.getContainer().findItem("items_list_container");
				if (lci != null)
				{
					lci.getContainer().scroll(0, 0, 0L);
				}
				clearSearchResults(true);
				doSearch(currentPage.mediaTypesForSearch);
			}
		}
	}

	/**
	 * Sets the view type and fetch size and sends the page to StoreApp.fillPage, whose answer
	 * arrives in onUpdate. A media type gives a single-category search: itemsToFetch below 8 asks
	 * for 8, and 8 or more asks for 25 since a first batch was already requested. A null media
	 * type asks for 3 items per store across all stores.
	 */
	private void doSearch(String mediaType)
	{
		StoreApp.getStoreApp().showWaitDialog();
		suggestionsShown = false;
		showOrHideSuggestions();

		if (mediaType != null)
		{
			currentPage.viewType = 15;
			currentPage.mediaTypesForSearch = mediaType;

			if (currentPage.itemsToFetch < FEDERATED_MAX_ITEMS_PER_SINGLE_CATEGORY)
			{
				currentPage.itemsToFetch = FEDERATED_MAX_ITEMS_PER_SINGLE_CATEGORY;
			}
			else
			{
				currentPage.itemsToFetch = FEDERATED_MAX_ITEMS_PER_PAGE;
			}
		}
		else
		{
			currentPage.viewType = 14;
			currentPage.itemsToFetch = FEDERATED_MAX_ITEMS_PER_CAT_MULTIPLY_SEARCH;
			currentPage.mediaTypesForSearch = null;
		}
		StoreApp.getStoreApp().fillPage(getId(), currentPage);
	}

	/**
	 * Returns the model slot and the selected row of the list that has a selection, or null when
	 * none does.
	 */
	private int[] findListAndSelection()
	{
		if (currentPage.viewType == 15)
		{
			if (itemsModel[LIST_SINGLE_CATEGORY].listItem != null)
			{
				int sel = itemsModel[LIST_SINGLE_CATEGORY].listItem.getSelectedIndex();
				if (sel >= 0)
					return new int[] { LIST_SINGLE_CATEGORY, sel };
			}
		}
		else
		{
			for (int i = LIST_STORES_START; i < itemsModel.length; i++)
			{
				if (itemsModel[i].listItem != null)
				{
					int sel = itemsModel[i].listItem.getSelectedIndex();
					if (sel >= 0)
						return new int[] { i, sel };
				}
			}
		}
		return null;
	}

	/**
	 * Resets paging, the result count and the item lookup fields of currentPage, then empties
	 * every results widget and the header. With clearData the per-store models are replaced too;
	 * without it their totals survive for the footer and later more links.
	 */
	private void clearSearchResults(boolean clearData)
	{
		currentPage.fetchedPageNo = 0;
		currentPage.itemsToFetch = 0;
		currentPage.size = 0;
		currentPage.artist = null;
		currentPage.title = null;
		currentPage.ISRC = null;
		currentPage.UPC = null;

		for (int i = LIST_STORES_START; i < itemsModel.length; i++)
		{
			LayoutContainerItem lci = ((LayoutContainerItem) (control.getContainer().findItem("results_container" + (i - LIST_STORES_START))));
			if (lci != null)
			{
				lci.removeAllAddedItems();
			}

			if (clearData)
				itemsModel[i] = new ItemsModel(i);
		}

		if (listContainer != null)
			listContainer.removeAllAddedItems();

		LayoutContainerItem lci = (LayoutContainerItem) control.getContainer().findItem("search_results_container");
		if (lci != null)
		{
			lci.removeAllAddedItems();
		}
		control.getContainer().getContainer().layoutItems();
	}

	/**
	 * Adds the show more button only when it is missing and removes it only when present, so
	 * repeated calls never add it twice. Removal clears every added item of that container, not
	 * only the button.
	 */
	private void enableShowMore(boolean isShow)
	{
		LayoutContainerItem container;
		container = (LayoutContainerItem) control.getContainer().findItem("items_list_container");

		if (container != null)
		{
			boolean exists = container.findItem("show_more") != null;

			if (exists && !isShow)
			{
				container.removeAllAddedItems();
			}
			else if (!exists && isShow)
			{
				container.addItem("show_more", "show_more");
			}
		}
	}

	/**
	 * Shows one of the two result areas according to the view type and enables only the visible
	 * one; a view type other than 14 or 15 hides both.
	 */
	private void setListsVisible()
	{
		LayoutContainerItem fedList = (LayoutContainerItem) control.getContainer().findItem("federated_list_container");
		if (listContainer != null)
		{
			boolean visible = currentPage.viewType == 15;
			listContainer.setVisible(visible);
			listContainer.setEnabled(visible);
		}
		if (fedList != null)
		{
			boolean visible = currentPage.viewType == 14;
			fedList.setVisible(visible);
			fedList.setEnabled(visible);
		}
	}

	/**
	 * Connects the custom scroll bar to the items list container: each scroll updates the bar,
	 * shows it and restarts the hide timer, which hides it again after SCROLL_HIDE_TIMEOUT. The
	 * bar starts hidden, and each call assigns a new timer to scrollHideTimer.
	 */
	private void connectScrollToList()
	{
		final LayoutScrollItem scrollItem = (LayoutScrollItem) control.getContainer().findItem("list_scroll");
		final LayoutContainerItem lci = (LayoutContainerItem) control.getContainer().findItem("items_list_container");
		if (lci != null && scrollItem != null)
		{
			lci.setListener(new LayoutItem.LayoutItemListener()
			{
				protected void updateScroll()
				{
					if (scrollItem != null)
					{
						// Passes the visible top, the visible bottom and the full content height,
						// the maximum offset plus the viewport height; offset 120, height 300 and
						// maximum offset 500 give 120, 420 and 800.
						scrollItem.setScroll(lci.getContainer().getYScrollOffset(), lci.getContainer().getYScrollOffset() + lci.getContainer().getHeight(), lci.getContainer()
								.getYMaxScrollOffset()
								+ lci.getContainer().getHeight());
					}
				}

				public void onScroll()
				{
					super.onScroll();
					if (scrollItem != null)
					{
						updateScroll();

						if (scrollHideTimer != null)
						{ // the timer is cleared when the view is deactivated
							scrollItem.setVisible(true);
							scrollItem.redraw();
							scrollHideTimer.setTimer(SCROLL_HIDE_TIMEOUT);
						}
					}
				}

			});
			if (scrollItem != null)
			{
				scrollItem.setVisible(false);
				scrollHideTimer = new SCTimer(new SCTimer.SCTimerListener()
				{
					public void scTimerOnTimer(Object data)
					{
						scrollItem.setVisible(false);
						scrollItem.redraw();
					}
				});
			}
		}
	}

	/**
	 * Lists the other stores with hits below a category's results, one row per store with its name
	 * and total, using totals recorded by the all-stores search or by onUpdate. The footer shows
	 * only in single-category mode before full pages are fetched; otherwise its container is
	 * emptied. Its row order must match the footer action in onAction.
	 */
	private void fillFooter()
	{
		int i;

		LayoutContainerItem lci = (LayoutContainerItem) control.getContainer().findItem("items_list_footer");

		if (currentPage.viewType != 14 && currentPage.itemsToFetch <= FEDERATED_MAX_ITEMS_PER_SINGLE_CATEGORY)
		{
			Vector names = new Vector();
			StoreApp app = StoreApp.getStoreApp();
			for (i = LIST_STORES_START; i < allowedStoresMediaTypes.length + LIST_STORES_START; i++)
			{
				if (i == (lastSelectedMedia + LIST_STORES_START) || itemsModel[i].total == 0)
				{
					continue;
				}

				String storeName = app.getStoreName(itemsModel[i].mediaType);
				String s = CommonUtils.format(ResourceBundle.getString("TXT_SEARCH_SINGLE_CATEGORY_FOOTER"), new String[] { storeName, String.valueOf(itemsModel[i].total) });

				names.addElement(s);
			}

			if (names.size() > 0 && lci != null)
			{
				lci.removeAllAddedItems();
				lci.addItem("items_list_footer_template", "items_list_footer_template");

				LayoutTextItem title = (LayoutTextItem) lci.findItem("single_cat_footer_title");
				if (title != null && currentPage.searchKeyword != null)
				{
					title.setText(CommonUtils.format(ResourceBundle.getString("TXT_SEARCH_MORE_TEXT"), new String[] { currentPage.searchKeyword }));
				}

				// The footer list widget is looked up in listContainer, not in the footer
				// container found above.
				itemsModel[LIST_FOOTER].listItem = (LayoutListItem) listContainer.findItem("other_results_list");
				itemsModel[LIST_FOOTER].setOtherItems(names);

				if (itemsModel[LIST_FOOTER].listItem != null)
				{
					itemsModel[LIST_FOOTER].listItem.setModel(itemsModel[LIST_FOOTER]);
					itemsModel[LIST_FOOTER].listItem.refresh();
				}
			}
		}
		else
		{
			if (lci != null)
			{
				lci.removeAllAddedItems();
				lci.getItem().parent().layoutItems();
			}
		}
	}

	/**
	 * List model for one itemsModel slot: suggestion and footer slots render their plain strings,
	 * other slots render store items through calculateItemTemplate. It also keeps the media type,
	 * the server total and the saved scroll offset of its list.
	 */
	class ItemsModel extends ListModelEx
	{
		String	mediaType;
		int		total;
		int		scrollOffset;

		public ItemsModel(int type)
		{
			super(null);
			modelType = type;
		}
		public LayoutItem.ListElement calculateElementAt(int index, boolean calculateImages)
		{
			LayoutItem.ListElement element;
			if (modelType == LIST_SUGGESTIONS || modelType == LIST_FOOTER )
			{
				element = new LayoutItem.ListElement();
				element.texts = new String[] { (String) getOtherItem(index) };
			}
			else
			{
				StoreEngine.AppStoreItem item = getAppStoreItemAt(index);
				element = calculateItemTemplate(item, index);
			}
			return element;
		}

		public void setData(StoreEngine.AppStoreItem[] items, String mediaType, int size)
		{
			this.mediaType = mediaType;
			this.total = size;
			setAppStoreItems(items);
		}

		/**
		 * Adds items after those already held, for pages after the first; the total is replaced,
		 * not added to.
		 */
		public void setDataAppend(StoreEngine.AppStoreItem[] items, String mediaType, int size)
		{
			this.mediaType = mediaType;
			this.total = size;
			appendAppStoreItems( items );
		}
	}

}
