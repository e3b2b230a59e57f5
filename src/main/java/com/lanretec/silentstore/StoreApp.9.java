package com.lanretec.silentstore;
import com.lanretec.framework.os.Telephony;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.ui.AppBase;
import com.lanretec.framework.ui.ControlLayout;
import com.lanretec.framework.ui.DialogBase;
import com.lanretec.framework.ui.MediaManager;
import com.lanretec.framework.ui.ViewBase;
import com.lanretec.framework.ui.layout.LayoutButtonItem;
import com.lanretec.framework.ui.layout.LayoutContainerItem;
import com.lanretec.framework.ui.layout.LayoutImageItem;
import com.lanretec.framework.ui.layout.LayoutItem;
import com.lanretec.framework.ui.layout.LayoutListItem;
import com.lanretec.framework.ui.layout.LayoutTextItem;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.JSONParser;
import com.lanretec.resource.ResourceBundle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

public class StoreApp extends AppBase implements IPCWrapper.IPCWrapperUIListener, Telephony.NetworkListener, MediaManager.MediaManagerListener {

	/*
	 * Media state listener
	 */
	public interface MediaListener {
		void onMediaUpdate(int playerState);
	}
	
	/*
	 * List model for action menu list
	 */
	class MenuItemsModel implements LayoutItem.ListModel {
		String[] values = {
				ResourceBundle.getString("TXT_TMOBILE_HUB"),
				ResourceBundle.getString("TXT_MY_STUFF"),
				ResourceBundle.getString("TXT_PERSONAL_SETTINGS"),
				ResourceBundle.getString("TXT_TEXT_CALLERTUNES"),
				ResourceBundle.getString("TXT_HELP")
		};
		
		public int getElementCount() {
			return values.length;
		}

		public LayoutItem.ListElement getElementAt(int index) {
			LayoutItem.ListElement element = new LayoutItem.ListElement();
			element.texts = new String[] {values[index]};
			return element;
		}
		
	}
	
	LayoutContainerItem contactsContainer;
	LayoutContainerItem menuContainer;
	LayoutListItem menuList;
	
	private EulaView eulaView;
	
	private ProxyHelper.PROXYConfig storeConfigValues;
	
	private MediaManager  mediaManager;
	private int currentState;
	
	private long lastLoginTime;
	
	private String[] searchDictionary = null;
	
	
	public void checkEula() {
		StoreEngine.getInstance().fetchEULA(new StoreEngine.AppStoreListener() {

			public void onCallback(int result, Vector items, Object param) {
				if (!checkJsonError(items, true, result)) {
					JSONParser.JSONObject json = (JSONParser.JSONObject)items.elementAt(0);
					ProxyHelper.PROXY_serviceTerms eula = new ProxyHelper.PROXY_serviceTerms();
					if (eula.init(json)) {
						long lastTime = StoreSettings.get("EULA_TIME", 0L);
						// The agreement text is fetched only when the server's terms are newer
						// than the time stored under "EULA_TIME" and a URL is given; otherwise
						// nothing more happens here.
						if (lastTime < eula.lastUpdateTime && eula.serviceTermsAgreementUrl != null) {
							StoreEngine.getInstance().fetchText(eula.serviceTermsAgreementUrl, new StoreEngine.AppStoreListener() {

								public void onCallback(int result, Vector items, Object param) {
									if (result < 0) 
										showError(result, items);
									else {
										hideWaitDialog();
										if (eulaView == null)
											eulaView = new EulaView();
										PageInfo page = new PageInfo();
										page.eula = (String)items.elementAt(0);
										page.eulaTime = eula.lastUpdateTime;
										// The page is handed to the view with update code 11 only
										// if the current view accepts page updates; the wait
										// dialog shown before it is left for that view to close.
										if (getCurrentView() instanceof PageUpdateListener) {
											showWaitDialog();
											((PageUpdateListener)getCurrentView()).onUpdate(11, page);
										}
									}
								}
							});
						}
					}
					else {
						// When the terms cannot be parsed, the home screen is opened only if there
						// is no view yet or the view with id 12 is showing.
						ViewBase v = getCurrentView();
						if (v == null || v.getId() == 12)
							continueToHomeAfterEULA();
					}
				}
			}
			
		});
	}
	
	
	public void rateItem(PageInfo page) {
		Vector result = new Vector();
		showRateDialog("Rate", page.currentNodeDetails.ratingAverage, page.currentNodeDetails.ratedTimes, result, null, new DialogBase.DialogListener() {

			public boolean onResult(int code, Object userData) {
				// Code 0 with a selected value means the user confirmed a rating; any other result
				// closes the dialog without rating.
				if (code == 0 && result.size() > 0) {
					final Integer rate = (Integer)result.elementAt(0);
					showWaitDialog();
					StoreEngine.getInstance().rate(page.currentNodeDetails.id, rate, new StoreEngine.AppStoreListener() {

						public void onCallback(int result, Vector items, Object param) {
							if (result < 0)
								showError(result, items);
							else if (!checkJsonError(items, true, 0)) {
								// After rating, details are fetched again so the average and count
								// shown come from the server, and the user's own rating is kept on
								// the node.
								StoreEngine.getInstance().fetchItemDetails(page.currentNode.id, new StoreEngine.AppStoreListener() {

									public void onCallback(int result, Vector items, Object param) {
										if (!checkJsonError(items, true, result)) {
											JSONParser.JSONObject json = (JSONParser.JSONObject)items.elementAt(0);
											page.currentNodeDetails = getDetailsFromProxy(json, false);
											page.currentNode.ratingAverage = page.currentNodeDetails.ratingAverage;
											page.currentNode.ratedTimes = page.currentNodeDetails.ratedTimes;
											page.currentNode.userRating = rate.intValue();
											addItemToTempCache(page.currentNode);
											if (getCurrentView() instanceof PageUpdateListener) {
												showToastPopup("Thank you", 3000);
												((PageUpdateListener)getCurrentView()).onUpdate(27, page);
											}
										}
									}
								});
							}
						}
					});
				}
				return true;
			}
		});
	}
	
	
	public void rateItem(final ListModelEx itemsModel, final LayoutListItem itemsList, final int index) {
		Vector result = new Vector();
		final StoreEngine.AppStoreItem item = itemsModel.getAppStoreItemAt(index);
		
		
		showRateDialog(item.name, item.ratingAverage, item.ratedTimes, result, null, new DialogBase.DialogListener() {

			public boolean onResult(int code, Object userData) {
				if (code == 0 && result.size() > 0) {
					final Integer rate = (Integer)result.elementAt(0);
					showWaitDialog();
					StoreEngine.getInstance().rate(item.id, rate, new StoreEngine.AppStoreListener() {

						public void onCallback(int result, Vector items, Object param) {
							if (result < 0)
								showError(result, items);
							else if (!checkJsonError(items, true, 0)) {
								showToastPopup("Thank you", 3000);
								// Unlike the page version, the count is raised locally by one
								// without reloading details, and only the one list row is redrawn.
								item.ratedTimes ++;
								item.userRating = rate.intValue();
								addItemToTempCache(item);
								itemsModel.updateElementAt(index);
								itemsList.refreshElement(index);
							}
						}
					});
				}
				return true;
			}
		});
	}
	
	
	
	public LayoutItem.ListElement generateListItemElement(String image, String title, String subTitle, String price, Boolean isDiscount, int rateAverage, int ratedTimes) {
		LayoutItem.ListElement element = new LayoutItem.ListElement();
		// The slot order of images and texts must match the list item layout; a discounted item
		// shows the price in the discount text slot instead of the price slot.
		element.images = new String[] {
			"list_item",
			image, 
			"list_item", 
			isDiscount.booleanValue() ? "discount_sale" : null, 
			"list_item_selected"
		};
		element.texts = new String[] {
			title, 
			subTitle, 
			isDiscount.booleanValue() ? null : price,
			isDiscount.booleanValue() ? "Discount "+price : null,
			String.valueOf(ratedTimes)
		};
		// The rating bar is left out only when there are no ratings and no average; the average is
		// shown on a scale of 5.
		element.progresses = new LayoutItem.ProgressValues[] {(ratedTimes <= 0) && (rateAverage <= 0) ? null : new LayoutItem.ProgressValues(rateAverage, 5)};
		return element;
	}
	
	public LayoutItem.ListElement generateListItemBundleSubscription(String title, String description1, String description2, String buttonText, boolean isBundle) {
		LayoutItem.ListElement element = new LayoutItem.ListElement();
		element.texts = new String[] {
			title, description1, description2
		};
		// The button text goes into the first slot for a bundle and the second for a subscription,
		// so the layout shows a different button for each.
		element.buttons = new String[] {
			isBundle ? buttonText : null,
			isBundle ? null : buttonText,
			null	
		};
		return element;
	}
	
	
	/*
	 * Generate dictionary for auto complete search field
	 */
	public void loadSearchSuggestions() {
		// Loads at most once per successful fetch, and only after the store configuration has been
		// received, since the file name comes from it.
		if (searchDictionary == null && storeConfigValues != null) {
			StoreEngine.getInstance().fetchText(
				storeConfigValues.dictionarySearchFile, 
				new StoreEngine.AppStoreListener() 
				{
					public void onCallback(int result, Vector items, Object param) {
						if (result < 0)
							showError(result, items);
						else {
							String dictFile = (String)items.elementAt(0);
							try {
								InputStream is = new ByteArrayInputStream(dictFile.getBytes("UTF-8"));
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								Vector dict = new Vector();
								int ch;
								// Splits the text into lines: '\r' is dropped and '\n' ends an
								// entry, so "a\r\nb" gives "a" and "b". An empty line still adds
								// an empty entry.
								while (is.available() != 0) {
									while(((ch = is.read()) != -1) && ((char)ch != '\n'))
										if ((char)ch != '\r')
											baos.write((byte)ch);
									// Bytes are turned back into a String with the platform
									// default charset, not UTF-8, so multi-byte characters only
									// survive when the default is UTF-8.
									dict.addElement(new String(baos.toByteArray()));
									baos.reset();
								}
								
								final int len = dict.size();
								searchDictionary = new String[len];
								
								for (int i = 0; i < len; ++i)
									searchDictionary[i] = (String)dict.elementAt(i);
								
							}
							catch (Exception e) {
								return;
							}
						}
					}
				}
			);
		}
	}
	
	Vector getSearchSuggestions(String key) {
		Vector ret = new Vector ();
		
		// An empty or null key, or a dictionary not yet loaded, yields an empty vector rather than
		// null.
		if ((key == null) || key.equals("") || (searchDictionary == null))
			return ret;
		
		final String[] dict = searchDictionary;
		
		int first = 0;
		int upto  = dict.length;
		int mid = 0;
		// At most five entries starting at the probe position are checked, so fewer than five
		// suggestions may be returned even when more entries share the prefix.
		int returnLen = 5;
		
		// Binary search over a dictionary assumed sorted case-insensitively; the key is
		// lower-cased on every comparison, so entries must be ordered by their lower-case form or
		// matches near the probe are missed.
		while (first < upto) {
			mid = (first + upto) / 2;
			if (key.toLowerCase().compareTo(dict[mid].toLowerCase()) < 0)
				// data[mid] is greater than x
				upto = mid;
			else if (key.toLowerCase().compareTo(dict[mid].toLowerCase()) > 0)
				// data[mid] is less than x
				first = mid + 1;
			else
			// x is found at data[mid]
				break;
		}
		
		// Without an exact match the last probed position is still used,
		// so entries starting with the key near it are returned.
		for (int i = mid; (i < dict.length) && (i < (mid + returnLen)); i++)
			if (dict[i].toLowerCase().indexOf(key.toLowerCase()) == 0)
				ret.addElement(dict[i]);
		
		return ret;
	}
	
	
	/**********************************************************************************************
	 * 
	 * Page fetchers
	 * 
	 *********************************************************************************************/
	
	/*
	 * Fetch next page in some package
	 */
	public void getNextPackagePage(final PageInfo page, int pageNum) {
		// Category ids carry a "TTG__" marker for top-track pages; regular fetches map it to the
		// "G#" form, except for the two listed feeds, which keep the bare id.
		String node = new String(page.currentNode.id);
		if (!node.contains("Newest7Digital") && !node.contains("TopDownload7Digital"))
			node = CommonUtils.replace(node, "TTG__", "G#");
		else
			node = CommonUtils.replace(node, "TTG__", "");
		StoreEngine.getInstance().fetchPackage(node, pageNum, new StoreEngine.AppStoreListener() {

			public void onCallback(int result, Vector items, Object param) {
				if (result >= 0) {
					SendPageToCurrentView(page, 0, items, StoreSettings.get("STORE_PROXY_PACKAGE_PAGE", "package"), 0);
				}
			}
		});
	}
	
	/*
	 * Fetch next page in some category
	 */
	public void getNextPage(final PageInfo page, int pageNum) {
		String node = new String(page.currentNode.id);
		if (!node.contains("Newest7Digital") && !node.contains("TopDownload7Digital"))
			node = CommonUtils.replace(node, "TTG__", "G#");
		else
			node = CommonUtils.replace(node, "TTG__", "");
		
		
		StoreEngine.getInstance().fetchCategory(node, pageNum, true, new StoreEngine.AppStoreListener() {

			public void onCallback(int result, Vector items, Object param) {
				if (result >= 0) {
					PageInfo retPage = SendPageToCurrentView(page, 0, items, StoreSettings.get("STORE_PROXY_CATEGORY_PAGE", "category"), 0);
					SendBannersToCurrentView(retPage);
				}
			}
		});
	}
	
	
	
	
	/*
	 * Fetch next page of top tracks in some category
	 */
	public void getNextTopTrackPage(final PageInfo page, int pageNum) {
		// Inverse of the mapping in getNextPage: "G#" becomes "TTG__", and the two listed feeds
		// get the marker prepended because they have no "G#" prefix.
		String node = new String(page.currentNode.id);
		if (!node.contains("Newest7Digital") && !node.contains("TopDownload7Digital"))
			node = CommonUtils.replace(node, "G#", "TTG__");
		else
			node = "TTG__"+node;
		
		
		StoreEngine.getInstance().fetchCategory(node, pageNum, true, new StoreEngine.AppStoreListener() {

			public void onCallback(int result, Vector items, Object param) {
				if (result >= 0) {
					PageInfo retPage = SendPageToCurrentView(page, 15, items, StoreSettings.get("STORE_PROXY_CATEGORY_PAGE", "category"), 0);
					SendBannersToCurrentView(retPage);
				}
			}
		});
	}
	
	
	/*
	 * Find the store configuration matching the media type of the page
	 */
	public ProxyHelper.PROXYConfigStore getCurrentStore(PageInfo page) {
		ProxyHelper.PROXYConfigStore res = null;
		String curMediaType = "";
		
		
		// A page whose first item came from menu type 10 is treated as mixed content: a media type
		// is chosen only when every item maps to the same one; otherwise no store is returned.
		if (page != null && page.checkItems() == 2 && page.items[0].originalMenuType == 10) {
			if (page.items[0].type != 0) {
				curMediaType = getMediaTypeOfItemType(page.items[0].type);
				for (int i = 1; i < page.items.length; ++i)
					if (getMediaTypeOfItemType(page.items[i].type) != curMediaType) {
						curMediaType = "";
						break;
					}
			}
		}
		
		
		else if (page != null && page.currentNode != null && storeConfigValues != null) {
			// Ids starting with "R#", "G#" or "T#" are always resolved as item type 15.
			if (page.currentNode.id != null && (page.currentNode.id.startsWith("R#") ||
												page.currentNode.id.startsWith("G#") ||
												page.currentNode.id.startsWith("T#")
			   									))
				curMediaType = getMediaTypeOfItemType(15);
			else {
				// A category type maps to its item type; when there is no mapping, the node type
				// itself is taken as the item type, and 0 means no store.
				int itemType = getItemTypeOfCategory(page.currentNode.type);
				if(itemType == 0)
					itemType = page.currentNode.type;
				if (itemType != 0)
					curMediaType = getMediaTypeOfItemType(itemType);
			}
		}
		// Reference comparison with the "" literal it was initialised with; any real media type
		// from the lookup leaves this branch taken.
		if (curMediaType != "") {
			
			for (int i = 0; i < storeConfigValues.stores.length; ++i)
				if (curMediaType.equals(storeConfigValues.stores[i].mediaType)) {
					res = storeConfigValues.stores[i];
					break;
				}
		}
		
		return res;
	}
	
	
	/*
	 * Get store name from current category
	 */
	public String getStoreName(int itemType) {
		// The same fallback as getCurrentStore: a category type is first translated to its item
		// type. Returns "Mall" when no store name is found.
		int tempType = getItemTypeOfCategory(itemType);
		if(tempType != 0)
			itemType = tempType;
		if (itemType != 0) {
			String curMediaType = getMediaTypeOfItemType(itemType);
			String storeName = getStoreName(curMediaType);
			if (storeName != null)
				return storeName;
		}
		
		return "Mall";
	}
	
	/**
	 * Get store name from the given media type.
	 */
	public String getStoreName(String mediaType) {
		// Returns the media type itself when no store matches, so callers get a non-null name
		// whenever a media type was given.
		if (storeConfigValues != null && mediaType != null && mediaType != "") {
			for (int i = 0; i < storeConfigValues.stores.length; ++i)
				if (String.valueOf(mediaType).equals(storeConfigValues.stores[i].mediaType)) {
					mediaType = storeConfigValues.stores[i].Name;
					break;
				}
		}
		return mediaType;
	}
	
	public String lastStoreName = "";
	
	/*
	 * Get store name from current node
	 */
	public String getCurrentStoreName(PageInfo page) {
		// Also records the result in lastStoreName, which stays "Mall" while the configuration or
		// current node is missing.
		String res = "Mall";
		if (page != null && page.currentNode != null && storeConfigValues != null)
			res = getStoreName(page.currentNode.type);
		lastStoreName = res;
		return res;
	}
	
	/*
	 * Set last login time
	 */
	public void setLastLoginTime(long lastLoginTime) {
		FactoryLogger.getLogger().write("STORE_APP", "Last login - "+lastLoginTime);
		this.lastLoginTime = lastLoginTime;
	}
	
	/*
	 * Get last login time
	 */
	public long getLastLoginTime() {
		return lastLoginTime;
	}
		
	
	/**
	 * Copy Only common fields to AppStoreItemDetails.
	 */
	public StoreEngine.AppStoreItemDetails copyCommonFieldsToItemDetails(StoreEngine.AppStoreItem item) {
		StoreEngine.AppStoreItemDetails itemDetail = null;
		if(item != null) {
			itemDetail = new StoreEngine.AppStoreItemDetails();
			itemDetail.company = item.company;
			itemDetail.id = item.id;
			itemDetail.image = item.image;
			itemDetail.ratedTimes = item.ratedTimes;
			itemDetail.rateEligible = item.rateEligible;
			itemDetail.ratingAverage = item.ratingAverage;
		}
		return itemDetail;

	}

	public StoreEngine.AppStoreItem[] ExtractMusicStore(StoreEngine.AppStoreItem[] oldItems){

		return null;
	}

	public void playerUpdate(int playerstate) {
		FactoryLogger.getLogger().write("STORE_APP", "playerstate " + playerstate);
		// States 1 and 2 rewind to the start and report state 2 (paused); states 3, 4 and 10 stop
		// the player and report 0. In every case except 0 the listener is removed, so later player
		// events are not received.
		switch(playerstate){
			case 0:{
				currentState = 1;
				if (getCurrentView() instanceof MediaListener)
					((MediaListener)getCurrentView()).onMediaUpdate(currentState);
			}
			break;
			case 1:
			case 2:{
				mediaManager.seekTo(0L);
				currentState = 2;
				if (getCurrentView() instanceof MediaListener)
					((MediaListener)getCurrentView()).onMediaUpdate(currentState);
				mediaManager.removeListener(this);
			}
			break;
			case 3:
			case 4:{
				mediaManager.stopPlayer();
				mediaManager.removeListener(this);
				currentState = 0;
				if (getCurrentView() instanceof MediaListener)
					((MediaListener)getCurrentView()).onMediaUpdate(currentState);
			}
			break;
			case 10:{
				mediaManager.stopPlayer();
				mediaManager.removeListener(this);
				currentState = 0;
				if (getCurrentView() instanceof MediaListener)
					((MediaListener)getCurrentView()).onMediaUpdate(currentState);
			}
			break;
		}
	}
	

	/**
	 * 
	 * Set png logo on main store screen
	 * 
	 */
	void setHeaderLogo(ControlLayout control, String storeName) {
		setHeaderLogo(control, storeName, true);
	}
	
	void setHeaderLogo(ControlLayout control, String storeName, boolean enableLink) {
		LayoutContainerItem logoContainer = (LayoutContainerItem)control.getContainer().findItem("head_logo_container");
		LayoutImageItem headerLogo = (LayoutImageItem)control.getContainer().findItem("head_logo");
		menuContainer = (LayoutContainerItem)control.getContainer().findItem("menu_container");
		contactsContainer = (LayoutContainerItem)control.getContainer().findItem("contacts_container");
		menuList = (LayoutListItem)control.getContainer().findItem("menu_list");

		LayoutImageItem watermark = (LayoutImageItem)control.getContainer().findItem("watermark");
		if (watermark != null)
			watermark.setVisible(getAppType() == 2);
		
		if (menuList != null) {
			if (menuContainer != null) {
				MenuItemsModel menuItemsModel = new MenuItemsModel();
				menuList.setModel(menuItemsModel);
				menuContainer.redraw();
			}
		}
		
		if (headerLogo != null) {
			if (logoContainer != null) {
				logoContainer.setVisible(true);
				headerLogo.setAction("home_button");
			}
			
			// Show the 'game base' logo, the standard logo or the store name as header title
			if (getAppType() == 1) {
				if(getStoreApp().GetGameBase() && enableLink){
					headerLogo.setImage("game_base");
					headerLogo.setVisible(true);
					headerLogo.setAction("header_action");
				}
				else{
					if (storeName == null) {
						headerLogo.setImage("logo");
						headerLogo.setVisible(true);
					}
					else {
						LayoutTextItem storeNameItem = (LayoutTextItem) control.getContainer().findItem("header_title");
						headerLogo.setVisible(false);
						storeNameItem.setText(storeName);
						storeNameItem.setVisible(true);
					}
				}
			} else {
				headerLogo.setImage("hub_logo");
				headerLogo.setVisible(true);
				if (storeName != null) {
					LayoutTextItem storeNameItem = (LayoutTextItem) control.getContainer().findItem("hub_header_title");
					storeNameItem.setText(storeName);
					storeNameItem.setVisible(true);
				}
			}
			LayoutButtonItem headerButton = (LayoutButtonItem) control.getContainer().findItem("head_image");
			if (headerButton != null && enableLink) {
				headerButton.setEnabled(true);
				// Without a store name the header button returns to the home screen; with one, its
				// existing action is kept.
				if (storeName == null)
					headerButton.setAction("home_button");
			}
			
		}
	}
	
	
	public String removeSpecialCharacters(String filename) {
	    String illegalCharsString = "|\\?*<\":>+[]/'";
	    char replacedChar;
	 
	    for (int i = 0; i < illegalCharsString.length(); i++) {
	        replacedChar = illegalCharsString.charAt(i);
	        // Each listed character is replaced by '_', so "a/b:c" becomes "a_b_c".
	        filename = filename.replace( replacedChar, '_');
	    }
	    return filename;     
	}
	
	public StoreEngine.AppStoreItem parseItem(Vector items) {
		StoreEngine.AppStoreItem res = new StoreEngine.AppStoreItem();
		
		// Returns null when the response carries a JSON error; otherwise the first item found in
		// the "category" menus is returned.
		final boolean hasErr = checkJsonError(items, true, 0);
		if (hasErr)
			res = null;
		else {
			JSONParser.JSONObject json = (JSONParser.JSONObject)items.elementAt(0);
			json = (JSONParser.JSONObject)json.fieldValue("category");
			
			
			Vector menus = ProxyHelper.getProxyMenus(json);
			
			ProxyHelper.ExtractMenus extractor = new ProxyHelper.ExtractMenus(menus);
			
			StoreEngine.AppStoreItem[] itemslist = getItemsFromMenus(extractor.menus, -1);
			res = itemslist[0];
		}
		
		return res;
	}
}
