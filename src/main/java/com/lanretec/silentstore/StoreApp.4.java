package com.lanretec.silentstore;
import com.lanretec.framework.os.Telephony;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.ui.AppBase;
import com.lanretec.framework.ui.MediaManager;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.JSONParser;
import java.util.Vector;

public class StoreApp extends AppBase implements IPCWrapper.IPCWrapperUIListener, Telephony.NetworkListener, MediaManager.MediaManagerListener {

	public static boolean fatchTopAlbums =  false;
	
	public static String SETTINGS_GET_NOTIFIED = "SETTINGS_GET_NOTIFIED";
	
	Telephony telephony;
	
	public static class Params {
		PageInfo pageInfo;
		public Params(PageInfo pageInfo) {
			this.pageInfo = pageInfo;
			reentry = false;
		}
		boolean reentry;
	}
	
	/**
	 * Maps a media type to an item type by comparing with the configured media type names; an
	 * unknown type gives 0. mediaType must not be null.
	 */
	static int getItemType(String mediaType) {
		return 
			mediaType.equals(StoreSettings.get("MEDIA_TYPE_APP", "")) ? 129 :
			mediaType.equals(StoreSettings.get("MEDIA_TYPE_GAME", "")) ? 130 :
			mediaType.equals(StoreSettings.get("MEDIA_TYPE_RINGTONE", "")) ? 9 :
			mediaType.equals(StoreSettings.get("MEDIA_TYPE_WALLPAPER", "")) ? 10 :
			mediaType.equals(StoreSettings.get("MEDIA_TYPE_THEME", "")) ? 11 :
			mediaType.equals(StoreSettings.get("MEDIA_TYPE_CALLERTUNE", "")) ? 16 :
			mediaType.equals(StoreSettings.get("MEDIA_TYPE_MUSIC", "")) ? 15 :
			0;
		
	}
		
	private ProxyHelper.PROXYConfig storeConfigValues;
	
	protected void setCategoryView(Vector items, String root, int itemType, String historyStr) {
		PageInfo page = new PageInfo();
        boolean hasErr = checkJsonError(items, true, 0);
        JSONParser.JSONObject json = (JSONParser.JSONObject) items.elementAt(0);
        if (json != null) {
        	// check proxy error
            if (!hasErr) {
        		JSONParser.JSONObject json1 = (JSONParser.JSONObject) json.fieldValue(root);
        		Vector menus = ProxyHelper.getProxyMenus(json1);

                ProxyHelper.ExtractMenus extractor = new ProxyHelper.ExtractMenus(menus);
                ProxyHelper.PROXYMenu currentNode = ProxyHelper.getProxyCurrentNode(json1);
                int currentItemType = itemType;
                
                String currentNewRel ="";
                String currentMostPopular ="";
                String currentSpecialOffers ="";
                
                // With itemType -1 the type is looked up from the store whose catalogObjectId
                // matches the current node; otherwise the given type selects the store. If no
                // store matches, the type stays as passed and the three catalog ids stay empty.
                if(itemType == -1)				
                	for(int i=0; i<storeConfigValues.stores.length; i++) {
                		if(currentNode.catalogObjectId.equals(storeConfigValues.stores[i].catalogObjectId)) {
                			currentItemType = storeConfigValues.stores[i].type;
                			currentNewRel = storeConfigValues.stores[i].newReleases;
                			currentMostPopular = storeConfigValues.stores[i].mostPopular;
                			currentSpecialOffers = storeConfigValues.stores[i].specialOffer;
                			break;
                		}
                	}
                else 
                	for(int i=0; i<storeConfigValues.stores.length; i++) {
                		if(currentItemType == storeConfigValues.stores[i].type){
                			currentNewRel = storeConfigValues.stores[i].newReleases;
                			currentMostPopular = storeConfigValues.stores[i].mostPopular;
                			currentSpecialOffers = storeConfigValues.stores[i].specialOffer;
                			break;
                		}	
                	}
                


                page.currentNode = getItemFromMenu(currentNode, currentItemType);
                page.bannerCategoryId = ProxyHelper.getAttribute(currentNode.attributes, "Banner Category");
                page.items = getItemsFromMenus(extractor.menus, currentItemType);
                // Empty strings leave the page's existing catalog ids untouched, so a store with
                // no configured id keeps any earlier value.
                if(!currentNewRel.equals("")) page.newReleasesCatalogId = currentNewRel;
                if(!currentMostPopular.equals("")) page.mostPopularCatalogId = currentMostPopular;
                if(!currentSpecialOffers.equals("")) page.specialOffersCatalogId = currentSpecialOffers;
                	
                
                 
                if(page.items != null && page.items.length >0 && menus != null && menus.size() > 0) {
                		// A first item id starting with "R#" or "T#" forces the first menu's type
                		// to 10, so album and track lists always take the list/album branch below
                		// instead of the type 2 category branch.
                		if(page.items[0].id.startsWith("R#") || page.items[0].id.startsWith("T#")) {
                			((ProxyHelper.PROXYMenu)menus.elementAt(0)).type = 10;
                		}
                		if (((ProxyHelper.PROXYMenu)menus.elementAt(0)).type == 2) {
                			if (isRootCategory(currentItemType, root)) {
                				jumpSetView(18, new Params(page));
                			}
                			else {
                				setView(19, new Params(page), historyStr);
                			}
                		}
                		if (((ProxyHelper.PROXYMenu)menus.elementAt(0)).type == 10 || ((ProxyHelper.PROXYMenu)menus.elementAt(0)).type == 3) {
                			if(currentItemType == 6) {
                				page.viewType = 7;
                			}else if (page.checkBanners() != 0)
                				page.viewType = 5;
                			else 
                				page.viewType = 6;
                    		
                			if (page.items[0].id.startsWith("R#")) {
		                		// Top albums are disabled before the list page opens and fetched
		                		// right after it, so the page first shows without them and the
		                		// fetch result is sent to the view that was just opened. The
		                		// static flag is reset so only one list open per request triggers
		                		// the fetch.
		                		if(fatchTopAlbums) page.isTopAlbumEnabled = false;	
		                		openStoreItemsListPage(historyStr, page);
		                		if(fatchTopAlbums) {
		                			fatchTopAlbums = false;	
		                			SendTopAlbumsToCurrentView(page);
		                		}
		                	} else if (page.items[0].id.startsWith("T#")) {
		                		openAlbumDetailsView(page, historyStr);
		                	} else 
		                		openStoreItemsListPage(historyStr, page);
		                }
                } 
                else {
                	// No items or no menus means no view is opened, so the wait dialog must be
                	// closed here or it would stay up.
                	hideWaitDialog();
                }

            }
        }
	}

	
	private void openAlbumDetailsView(PageInfo page, String historyStr) {
		int counter = StoreApp.getStoreApp().getShowMoreInstructionsCounter();
		// The counter is lowered only while it is zero or more, so it stops at -1.
		if (counter >=0){
			StoreApp.getStoreApp().updateShowMoreInstructionsCounter(counter - 1);
		}                		
		this.setView(14, new Params(page), historyStr);
	}


	private void sendGroupedSearchToCurrentView(final PageInfo page) {
		StoreEngine.getInstance().fetchGroupedSearch(page.searchKeyword, page.entityTypes, 
				page.mediaTypesForSearch==null?null:new String[]{page.mediaTypesForSearch}, page.title, page.artist, page.ISRC, page.UPC,
				page.fetchedPageNo, page.itemsToFetch > 0?page.itemsToFetch:StoreSettings.get("STORE_PROXY_MAX_ITEMS", 10), new StoreEngine.AppStoreListener() {
            public void onCallback(int result, Vector items, Object param) {
                FactoryLogger.getLogger().write("STORE_APP", "fetchGroupedSearch: onCallback");
                if (result < 0) {
                    showError(result, items);
                    SendErrorToCurrentView(result, page, 26);
                } else {
                	SendPageToCurrentView(page, 26, items, StoreSettings.get("STORE_PROXY_SEARCH_ROOT_FIELD", "searchResults"), 0);
                }
            }
        });
	}


	protected void SendSearchToCurrentView(final PageInfo page) {
	    StoreEngine.getInstance().fetchSearch(page.searchKeyword, page.entityTypes, page.mediaTypesForSearch,
	    		page.fetchedPageNo, page.itemsToFetch > 0?page.itemsToFetch:StoreSettings.get("STORE_PROXY_MAX_ITEMS", 10), new StoreEngine.AppStoreListener() {
	        public void onCallback(int result, Vector items, Object param) {
	            FactoryLogger.getLogger().write("STORE_APP", "fetchSearch: onCallback");
	            if (result < 0) {
	                showError(result, items);
	                SendErrorToCurrentView(result, page, 17);
	            } else {
	            	SendPageToCurrentView(page, 17, items, StoreSettings.get("STORE_PROXY_SEARCH_ROOT_FIELD", "searchResults"), 0);
	            }
	        }
        });
	}

	protected void SendBundleToCurrentView(final PageInfo page) {
	    StoreEngine.getInstance().fetchPackage(page.currentNode.id, 0, new StoreEngine.AppStoreListener() {
	        public void onCallback(int result, Vector items, Object param) {
	            FactoryLogger.getLogger().write("STORE_APP", "fetchPackage: onCallback");
	            if (result < 0) {
	                showError(result, items);
                    SendErrorToCurrentView(result, page, 22);
	            } else {
	            	SendPageToCurrentView(page, 10, items, StoreSettings.get("STORE_PROXY_PACKAGE_PAGE", "package"), page.currentNode.type);
	            }
	        }
	    });
	}
	
	public void SendItemDetailsToCurrentView(final PageInfo page) {
	    StoreEngine.getInstance().fetchItemDetails(page.currentNode.id, new StoreEngine.AppStoreListener() {
	        public void onCallback(int result, Vector items, Object param) {
	            FactoryLogger.getLogger().write("STORE_APP", "fetchItemDetails: onCallback");
	            if (result < 0) {
	                showError(result, items);
                    SendErrorToCurrentView(result, page, 5);
	            } else {
	            	SendPageToCurrentView(page, 5, items, StoreSettings.get("STORE_PROXY_ITEMDETAILS_ROOT_FIELD", "item"), 0);
	            }
	        }
	    });
	}
	
    protected void refreshItemPurchaseOptions(final PageInfo page) {
    
    	// Items with an external URL have no purchase options to refresh, so no request or wait
    	// dialog is started for them.
    	if (page.currentNode.externalURL == null) {
    		showWaitDialog();
    		StoreEngine.getInstance().fetchItemDetails(page.currentNode.id, new StoreEngine.AppStoreListener() {
    			public void onCallback(int result, Vector items, Object param) {
    				if (!checkJsonError(items, true, result)) {
    					JSONParser.JSONObject json = (JSONParser.JSONObject) items.elementAt(0);
    	                page.currentNodeDetails = getDetailsFromProxy(json, false);           
    	                
    	                if (getCurrentView() instanceof PageUpdateListener) {
    	    	        	((PageUpdateListener)getCurrentView()).onUpdate(8, page);
    	    	        }
    				}
    			}
    		});
    	}
    }
    
    private boolean isLoggedIn;
    public boolean checkIfLogin(final PageInfo page, final boolean showLogin, final StoreEngine.AppStoreListener listener) {
    	
    	//check if call the server
    	if (getCurrentView() instanceof PageUpdateListener) {
	    	StoreEngine.getInstance().fetchCheckLoggedIn(new StoreEngine.AppStoreListener() {
	            public void onCallback(int result, Vector items, Object param) {
	            	if (getCurrentView() instanceof PageUpdateListener) {
	            		JSONParser.JSONObject json = items.size() == 0?null:(JSONParser.JSONObject) items.elementAt(0);
		                // isLoggedIn is only raised here and lowered by the 403 check, so a
		                // non-200 result or an empty reply keeps whatever value an earlier call
		                // left.
		                if (json!= null && result==200) {
		                	isLoggedIn = true;
		                	//Check also for errorCode 403 
		                	if(checkError403(json)) isLoggedIn = false;
		                }
		                
		                // Without a login the login page is shown; with one, the caller's listener
		                // runs when login was requested, and otherwise the view only refreshes
		                // purchase options (update 8).
		                if (showLogin && !isLoggedIn) {
		                	showLogin(null, null, page);
		                }
		                else
		                	if (showLogin && isLoggedIn && listener != null) {
		                		//action is call the original listener 
		                    	listener.onCallback(result, items, param);
		                	}
		                	else {
		                		//refresh purchase options
		                		((PageUpdateListener)getCurrentView()).onUpdate(8, page);
		                	}
	            	}	
	                
	            }
	        });
    	}
    	// The server check runs asynchronously, so this returns the value left by an earlier
    	// check, not the result of the request just sent. The first call on a fresh instance
    	// returns false even for a logged-in user.
    	return isLoggedIn;

    }
    
    /**
     * Returns true only when results.operationStatus is false and the first entry of listResults
     * carries code 403; any missing field gives false.
     */
    private boolean checkError403(JSONParser.JSONObject json) {
		JSONParser.JSONObject obj = (JSONParser.JSONObject) json.fieldValue("results");
		if (obj != null) {
			JSONParser.JSONBool operationStatus = (JSONParser.JSONBool) obj.fieldValue("operationStatus");
			if(operationStatus != null && !operationStatus.getBool()) {
				JSONParser.JSONArray resList = (JSONParser.JSONArray) obj.fieldValue("listResults");
				if (resList != null) {
					if (resList.itemCount() > 0) {
						return ProxyHelper.getProxyInt((JSONParser.JSONObject)resList.item(0), "code") == 403;
					}
				}
			}	
		}	
    		
		return false;
	}


	public boolean getIsLoggedIn() {
    	int state = telephony.getNetworkStatus();
        // Parsed as ((state & 4) == 0 && (state & 1) != 0) || (state & 2) != 0, since && binds
        // tighter than ||. Bit 2 alone sets the flag even when bit 4 is set; e.g. state 6 gives
        // true, state 5 gives false. The flag is only ever set here, never cleared.
        if((state & 4) == 0 && (state & 1) != 0 || (state & 2) != 0) 
        		isLoggedIn = true;

        return isLoggedIn;
    }
	
	
	
	public void SendRecommendedItemsToCurrentView(final PageInfo page) {
		fetchRecommended(page, "10");
	}
	protected void  SendTopAlbumsToCurrentView(final PageInfo page) {
		// TTG__ ids are mapped to the id the category fetch expects: the Newest7Digital and
		// TopDownload7Digital ids just lose the prefix, the rest get "G#" in its place; e.g.
		// "TTG__42" becomes "G#42".
		String node = new String(page.currentNode.id);
		if(page.currentNode.id.startsWith("TTG__")) { 
			if(page.currentNode.id.contains("Newest7Digital") || page.currentNode.id.contains("TopDownload7Digital") ) 
				node = CommonUtils.replace(node, "TTG__", "");
			else 
				node = CommonUtils.replace(node, "TTG__", "G#");
		}
		StoreEngine.getInstance().fetchCategory(node, 0, true, new StoreEngine.AppStoreListener() {
	            public void onCallback(int result, Vector items, Object param) {
	                FactoryLogger.getLogger().write("STORE_APP", "fetchTopTrackItems: onCallback");
	                if (result < 0) {
	                    showError(result, items);
	                    SendErrorToCurrentView(result, page, 0);
	                } else {
	                	SendPageToCurrentView(page, 0, items, StoreSettings.get("STORE_PROXY_CATEGORY_PAGE", "category"), 6);
	                }
	            }
	        }
		);
	}
	
	public void changeOptIn(final PageInfo page, final boolean optIn) {
		FactoryLogger.getLogger().write("STORE_APP", "SETTINGS_GET_NOTIFIED: " +  optIn);
		// The setting is stored and saved locally before the server call, and the server result is
		// ignored, so the local value is kept even if the update fails.
		StoreSettings.set(SETTINGS_GET_NOTIFIED, optIn ? 1 : 0);
		StoreSettings.saveSettings();
		
		StoreEngine.getInstance().updateOptIn(optIn, new StoreEngine.AppStoreListener() {
            public void onCallback(int result, Vector items, Object param) {
            	//nothing to do here
            }
        });
	}
	
	public void acceptEULA(final PageInfo page, final boolean optIn) {
		StoreEngine.getInstance().fetchAcceptEULA(new StoreEngine.AppStoreListener() {
            public void onCallback(int result, Vector items, Object param) {
        		if (checkJsonError(items, true, result)) {
        			//nothing to update, the eula page is already displayed
        			return;
        		}
        	
        		JSONParser.JSONObject json = (JSONParser.JSONObject) items.elementAt(0);
        		ProxyHelper.PROXY_OperationStatus opStatus = new ProxyHelper.PROXY_OperationStatus(json);
        		// The opt-in change is sent only after the EULA is accepted, and the view is told
        		// (update 12) only when both calls report success.
        		if (opStatus.operationStatus) {
        			//if eula was successfull, send change opt in request
        			StoreEngine.getInstance().updateOptIn(optIn, new StoreEngine.AppStoreListener() {
        	            public void onCallback(int result, Vector items, Object param) {
	        	        	if (!checkJsonError(items, true, result)) {
	        	    			JSONParser.JSONObject json = (JSONParser.JSONObject) items.elementAt(0);
		        	    		ProxyHelper.PROXY_OperationStatus opStatus = new ProxyHelper.PROXY_OperationStatus(json);
		        	    		if (opStatus.operationStatus && getCurrentView() instanceof PageUpdateListener) {
		        		        	((PageUpdateListener)getCurrentView()).onUpdate(12, page);
		        		        }
		    	    		}
        	            }
        			});
        		}
        		
            }
        });
	}
	

	
	public void fillPage(final int id, final PageInfo page) {
		FactoryLogger.getLogger().write("STORE_APP", "fillPage - id:[" + id + "] page:[" + page + "]");
		page.updateSession();
		try {
			switch(id) { 
				case 9:
					break;
	
				case 1:
					loadConfig(new Runnable() {
						public void run() {
							SendHomeToCurrentView(page);
						}
					});

					break;
				case 2:
					SendBannersToCurrentView(page);
					break;
				case 3:
					SendBundleToCurrentView(page);
					break;
				case 5 :
					SendSearchToCurrentView(page);
					break;
				case 8 :
					SendItemDetailsToCurrentView(page);
					break; 
				default :
					switch (page.viewType) {
						case 5:
						case 6:
							if(page.currentNode != null) {
								String fetchID; 
								if(page.currentNode.albumId != null)
									fetchID = page.currentNode.albumId;
								else if(page.currentNode.id.startsWith("T#")) {
									// track id: the album id follows the prefix up to "##"
									int endAlbumId = page.currentNode.id.indexOf("##");
									fetchID = new String("R#"+page.currentNode.id.substring(2, endAlbumId));
								} else 
									fetchID = page.currentNode.id;
								
								StoreEngine.getInstance().fetchCategory(fetchID, 0, true, new StoreEngine.AppStoreListener() {
									public void onCallback(int result, Vector items, Object param) {
										FactoryLogger.getLogger().write("STORE_APP", "MENU ID:" + page.currentNode.id);
										if (result < 0) {
											showError(result, items);
				                    		SendErrorToCurrentView(result, page, 0);
										} else {
											PageInfo retPage = SendPageToCurrentView(page, 0, items, StoreSettings.get("STORE_PROXY_CATEGORY_PAGE", "category"),0);
											SendBannersToCurrentView(retPage);
										}
									}
								});
							}
							break;
						case 7:
							if(page.currentNode != null) {
								// Assumes page.items has at least one entry; an empty or null
								// array throws and lands in the catch below.
								if(!page.items[0].id.startsWith("R#") && !page.items[0].id.startsWith("T#")) {
									SendRecommendedItemsToCurrentView(page);
								} else {
									StoreEngine.getInstance().fetchCategory(page.currentNode, 0, true, new StoreEngine.AppStoreListener() {
										public void onCallback(int result, Vector items, Object param) {
											FactoryLogger.getLogger().write("STORE_APP", "MENU ID:" + page.currentNode.id);
											if (result < 0) {
												showError(result, items);
					                    		SendErrorToCurrentView(result, page, 0);
											} else {
												PageInfo retPage = SendPageToCurrentView(page, 0, items, StoreSettings.get("STORE_PROXY_CATEGORY_PAGE", "category"),0);
												SendBannersToCurrentView(retPage);
											}
										}
									});
								}
							}
							break;
						default:
							break;
					}
				// This break closes the default branch, so cases 18, 19, 10 and 21 below are still
				// reached by their own labels.
				break;
				case 18 :
					// Banners, recommendations, new releases and most popular are requested one
					// after another without waiting; each callback updates the view on its own.
					if(page != null && page.currentNode != null){
						SendBannersToCurrentView(page);
						String fetchObjType = "2";
						
						// A node that is one of the configured store roots asks for
						// recommendations with object type "0", any other node with "2".
						for(int i = 0; i < storeConfigValues.stores.length; i++){
                			if(page.currentNode.id.equals(storeConfigValues.stores[i].catalogObjectId)){
                				fetchObjType = "0";
                				break;
                			}
                		}
						
						fetchRecommended(page, fetchObjType);
						SendNewReleasesToCurrentView(page, StoreSettings.get("STORE_PROXY_CATEGORY_PAGE", "category"), 0);
						SendMostPopularToCurrentView(page, StoreSettings.get("STORE_PROXY_CATEGORY_PAGE", "category"), 0);
					}
				break;
				case 19 :
						SendBannersToCurrentView(page);
						SendNewReleasesToCurrentView(page, StoreSettings.get("STORE_PROXY_CATEGORY_PAGE", "category"), 0);
						SendMostPopularToCurrentView(page, StoreSettings.get("STORE_PROXY_CATEGORY_PAGE", "category"), 0);
				break;
				case 10 :
					SendGiftsToCurrentView(page);
					break;
				case 21:
					sendGroupedSearchToCurrentView(page);
				break; 
			};
		} catch (Exception e) {
			e.printStackTrace();
			FactoryLogger.getLogger().write("STORE_APP", "Error on fillPage MSG[" + e.getMessage()+"]");
			FactoryLogger.getLogger().write(e);
			hideWaitDialog();
		}
	}

	protected void SendGiftsToCurrentView(final PageInfo page) {
		// Both gift lists are requested in one call as a comma-separated field list.
		String query = StoreSettings.get("STORE_PROXY_MYACCOUNT_RECEIVED_GIFTS","receivedGifts") + "," +
		StoreSettings.get("STORE_PROXY_MYACCOUNT_PURCHASED_GIFTS","purchasedGifts");
		StoreEngine.getInstance().fetchMyAccount(query, "", 0, false, new StoreEngine.AppStoreListener() {
            public void onCallback(int result, Vector items, Object param) {
            	//update received and sent gifts
    			if (!checkJsonError(items, true, result)) {
    				boolean wasUpdateSent = false;
    				page.giftReceivedItems = getItemsFromProductInventoryInfos("reveivedGiftsItems", (JSONParser.JSONObject) items.elementAt(0), page);
    		        //update ui
    		        if (getCurrentView() instanceof PageUpdateListener && page.giftReceivedItems != null) {
    		        	((PageUpdateListener)getCurrentView()).onUpdate(13, page);
    		        	wasUpdateSent = true;
    		        }
    		        
    		        page.giftSentItems = getItemsFromProductInventoryInfos("purchasedGiftsItems", (JSONParser.JSONObject) items.elementAt(0), page);
    		        //update ui
    		        if (getCurrentView() instanceof PageUpdateListener && page.giftSentItems != null) {
    		        	((PageUpdateListener)getCurrentView()).onUpdate(14, page);
    		        	wasUpdateSent = true;
    		        }
    		        
    		        // The wait dialog is closed here only when neither gift list produced an
    		        // update; otherwise closing it is left to the view handling the update.
    		        if (!wasUpdateSent) {
    		        	hideWaitDialog();
    		        }
    			}
            }
        });
		
	}
	
	
}
