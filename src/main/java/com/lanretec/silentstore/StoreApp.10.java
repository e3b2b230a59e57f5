package com.lanretec.silentstore;

import com.lanretec.framework.os.Telephony;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.AppBase;
import com.lanretec.framework.ui.ControlLayout;
import com.lanretec.framework.ui.MediaManager;
import com.lanretec.framework.ui.ViewBase;
import com.lanretec.framework.ui.layout.LayoutContainerItem;
import com.lanretec.framework.ui.layout.LayoutListItem;
import com.lanretec.framework.ui.layout.LayoutTextItem;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.SCTimer;
import java.util.Vector;

public class StoreApp extends AppBase implements IPCWrapper.IPCWrapperUIListener, Telephony.NetworkListener,
        MediaManager.MediaManagerListener 
{
	public static class Params
	{
		PageInfo pageInfo;
		boolean reentry;

		public Params(PageInfo pageInfo)
		{
			this.pageInfo = pageInfo;
			reentry = false;
		}
	}

	public interface PageUpdateListenerEx extends PageUpdateListener
	{
		public void onEmptyUpdate(int updateType);
	}

	private static Vector historyV = new Vector();
	public static Vector downloadingItems;
	public static boolean fatchTopAlbums = false;
	StoreEngine.AppStoreItem delayedDownloadItem = null;

	private boolean isLoggedIn;
	private String[] lastArguments;
	LayoutContainerItem menuContainer;
	LayoutListItem menuList;

	LayoutContainerItem contactsContainer;

	boolean arrivedFromSetRingtone = false;

	private boolean skipRegistrationForCurrentSession = false;
	public Runnable callAfterRegistration = null;

	private void fetchRecommended(final PageInfo page, String fetchObjType)
	{
		StoreEngine.getInstance().fetchRecommendedItems(page.currentNode.id, fetchObjType, getMediaType(page),
				new StoreEngine.AppStoreListener()
		{

			@Override
			public void onCallback(int result, final Vector items, Object optParam)
			{
				FactoryLogger.getLogger().write("STORE_APP", "fetchRecommendedItems: onCallback");
				if (result < 0)
				{
					((PageUpdateListenerEx) getCurrentView()).onEmptyUpdate(7);
					showError(result, items);
					return;
				}
				SendPageToCurrentView(page, 7, items, StoreSettings.get("STORE_PROXY_RECOMMENDED_PAGE", "recommendedEntities"), page.currentNode.type);
			}
		});
	}

	/********* History Section ***********/
	public void clearHistory()
	{
		historyV.removeAllElements();
	}

	public void resetHistory(String historyStr)
	{
		historyV.removeAllElements();
		historyV.addElement(historyStr);
	}

	public void setBreadCrumbs(PageInfo currentPage, ControlLayout control, String defaultVal)
	{
		// History longer than one character wins over the page's own breadcrumbs. Otherwise the
		// page's breadcrumbs reseed the history, and only when both are missing is defaultVal
		// used.
		if (getStoreApp().getHistoryStr().length() > 1)
			currentPage.breadcrumbs = getStoreApp().getHistoryStr();
		else if (currentPage.breadcrumbs != null)
			getStoreApp().resetHistory(currentPage.breadcrumbs);
		else
			currentPage.breadcrumbs = defaultVal;

		((LayoutTextItem) control.getContainer().findItem("bread_crumbs_cont")).setText(currentPage.breadcrumbs);
	}

	/********* GUI Section ***********/

	public void openMyPurchasesPage()
	{

		setView(7, new Params(new PageInfo()), null);
	}

	public void jumpToStore(final ProxyHelper.PROXYConfigStore store)
	{
		if (store != null)
		{
			clearHistory();
			StoreEngine.AppStoreItem storeItem = new StoreEngine.AppStoreItem();
			storeItem.name = store.Name;
			storeItem.id = store.catalogObjectId;
			storeItem.type = 1;
			storeItem.originalMenuType = store.type;
			storeItem.url = store.externalURL;
			processNextPage(null, storeItem, true);
		}
		else
		{
			jumpNextPage(1);
		}
	}

	public boolean handleSearchAndHomeButtons(String action, int actionEvent, PageInfo currentPage)
	{
		boolean menuState = false;
		if (menuContainer != null)
		{
			menuState = menuContainer.getVisible();
		}

		// menuContainer is used here without the null check applied above, so the menu button must
		// only fire when the menu exists.
		if (actionEvent == 2 && action.equals("menu_button"))
		{
			menuContainer.setVisible(!menuState);
			menuContainer.setEnabled(!menuState);
			menuContainer.redraw();
			return true;
		}
		else if (action.equals("menu_list_action") && menuList != null && (actionEvent == 5 || actionEvent == 4))
		{
			switch (menuList.getSelectedIndex())
			{

			case 0:
				onMenu(10, null);
				break;

			case 1:
				onMenu(1, null);
				break;
			case 2:
				onMenu(11, null);
				break;
			case 3:
				onMenu(9, null);
				break;
			case 4:
				onMenu(3, null);
				break;
			}
			return true;
		}
		else if (menuState && action.equals("close_menu") && actionEvent == 2)
		{
			// The menu state is captured before posting, so the runnable acts on the state at the
			// moment the event arrived.
			final boolean state = menuState;
			UtilsOS.runSerially(new Runnable()
			{

				public void run()
				{
					if (state)
					{
						menuContainer.setVisible(false);
						menuContainer.setEnabled(false);
						menuContainer.redraw();
					}
					if (contactsContainer != null)
					{
						// Close the contacts container as well
						contactsContainer.setVisible(false);
						contactsContainer.setEnabled(false);
						contactsContainer.redraw();
					}
				}
			});

		}
		else if (actionEvent == 2 && action.equals("search_button"))
		{
			StoreEngine.getInstance().cancelAllActions();

			PageInfo page = new PageInfo();
			page.viewType = 0;
			ProxyHelper.PROXYConfigStore currentStore = getStoreApp().getCurrentStore(currentPage);
			page.mediaTypesForSearch = currentStore == null ? null : currentStore.mediaType;
			setView(getSearchViewId(), new StoreApp.Params(page), null);
			return true;
		}
		else if (actionEvent == 2 && action.equals("home_button"))
		{
			jumpNextPage(1);
			return true;
		}
		return false;
	}

	public void openBundlePage(StoreEngine.AppStoreItem item)
	{
		PageInfo page = new PageInfo();
		page.currentNode = item;
		page.viewType = 5;

		Params params = new Params(page);
		getStoreApp().setView(3, params, null);
	}

	public void checkStackAndRunBrowser(String url)
	{
		UtilsOS.invokeNativeBrowser(url);
		closeAppIfNoActiveView();
	}

	private void closeAppIfNoActiveView()
	{
		ViewBase currentView = getCurrentView();
		// Opening a browser exits the process after 500 ms when no view is active or the current
		// view is 23. The delay gives the browser launch time to proceed.
		if(currentView==null || (currentView!=null
				&& currentView.getId()==23))
		{
			UtilsOS.runSerially(new Runnable()
			{
				@Override
				public void run()
				{
					new SCTimer(new SCTimer.SCTimerListener() {
						@Override
						public void scTimerOnTimer(Object arg0)
						{
							exitProcess();
						}
					}).setTimer(500);
				}
			});
		}
	}
	public void openItemDetailsPage(StoreEngine.AppStoreItem item)
	{
		openItemDetailsPage(item, null);
	}

	public void openItemDetailsPage(StoreEngine.AppStoreItem item, String historyStr)
	{
		showWaitDialog();
		if (!item.directLinkItem)
		{
			// Album-like items of types 14 and 15 take the album path, and other items open view
			// 8.
			if (item.type == 15 || item.type == 14)
				getStoreApp().getAlbumDetails(item);
			else
			{
				PageInfo page = new PageInfo();
				page.currentNode = item;
				page.viewType = 5;
				Params params = new Params(page);
				getStoreApp().setView(8, params, historyStr);
			}
		}
		else
		{
			// Open in device default browser
			UtilsOS.invokeNativeBrowser(item.url);
		}
	}

	private void openStoreItemsListPage(String historyStr, PageInfo page)
	{
		setView(2, new StoreApp.Params(page), historyStr);
	}

	public void setView(int id, Object params, String historyStr)
	{
		// Opening view 17 from view 10 uses setViewEx with false and skips tryRedirect. Every
		// other id may be redirected, and in that case no history entry is pushed and no wait
		// dialog is shown.
		boolean execute = (id == 17 && getCurrentView().getId() == 10);
		if (execute)
		{
			showWaitDialog();
			// Each view change pushes one history entry, which may be null. goBack pops one entry
			// per step, so the two must stay paired.
			historyV.addElement(historyStr);
			getApp().setViewEx(id, params, false);
		}
		else
		{
			if (!tryRedirect(id, params))
			{
				showWaitDialog();
				historyV.addElement(historyStr);
				getApp().setView(id, params);
			}
		}
	}

	public void handleBannerPress(StoreEngine.AppStoreItem item, PageInfo currentPage)
	{
		handleBannerPress(item, currentPage, false);
	}

	public void handleBannerPress(StoreEngine.AppStoreItem item, final PageInfo currentPage, boolean forceCategory)
	{
		item.isBanner = true;
		// Type 4096 banners and banners handled by a redirect do nothing more here. Banners with
		// an unlisted originalMenuType are also ignored.
		if (item.type != 4096 && !tryRedirect(item, true))
		{
			if (!forceCategory && (item.type == 15 || item.type == 14))
			{
				showWaitDialog();
				final StoreEngine.AppStoreItem curr_item = item;
				StoreEngine.getInstance().fetchCategory(item, 0, true, new StoreEngine.AppStoreListener()
				{

					@Override
					public void onCallback(int result, Vector items, Object optParam)
					{
						getStoreApp().hideWaitDialog();
						if (result < 0)
							getStoreApp().showError(result, items);
						else if (items != null && items.size() > 0)
						{
							// A single result is treated as one album and opened directly. Several
							// results are shown as a category list.
							if (items.size() > 1)
							{
								getStoreApp().setCategoryView(items, "category", curr_item.type, curr_item.name);
							}
							else
							{
								StoreEngine.AppStoreItem album = getStoreApp().parseItem(items);
								if (album != null)
								{
									album.trackId = curr_item.trackId;
									getStoreApp().getAlbumDetails(album);
								}
							}
						}
					}
				});
			}
			else if (item.originalMenuType == 10 || item.originalMenuType == 3)
			{
				openItemDetailsPage(item);
			}
			else if (item.originalMenuType == 2)
			{
				item.type = getCategoryOfItem(item.type);
				processNextPage(currentPage, item, false);
			}
		}
	}

	public void processNextPage(final PageInfo parentNode, final StoreEngine.AppStoreItem selectedItem, boolean handleURLArg)
	{
		if (handleURLArg && tryRedirect(selectedItem))
		{
			return;
		}

		// Clearing the stored arguments marks this session as in-app navigation, which changes how
		// goBack ends when the stack runs out.
		lastArguments = null;
		setApplicationArguments(null);

		showWaitDialog();
		StoreEngine.getInstance().cancelAllActions();

		switch (selectedItem.type)
		{
		case 1:
			checkIfRegistered(new Runnable()
			{
				@Override
				public void run()
				{
					StoreEngine.getInstance().fetchPackage(selectedItem.id, 0, new StoreEngine.AppStoreListener()
					{
						@Override
						public void onCallback(int result, Vector items, Object optParam)
						{
							if (result < 0)
								showError(result, items);
							else if (items != null && items.size() > 0)
								setCategoryView(items, "package", -1, selectedItem.name);
						}
					});
				}
			});
			break;
		case 6:
			// Building a new String fails with a NullPointerException when the item id is null, so
			// a type 6 item must always carry an id.
			String tmpId=new String(selectedItem.id);
			if (tmpId.startsWith("TTG__"))
				fatchTopAlbums = true;
			else
				fatchTopAlbums = false;
			// fall through to the category fetch
		case 3:
		case 4:
		case 5:
		case 7:
		case 33:
		case 34:
			StoreEngine.getInstance().fetchCategory(selectedItem, 0, true, new StoreEngine.AppStoreListener()
			{
				@Override
				public void onCallback(int result, Vector items, Object optParam)
				{
					if (result < 0)
						showError(result, items);
					else if (items != null && items.size() > 0)
						setCategoryView(items, "category", selectedItem.type, selectedItem.name);
				}
			});

			break;
		case 9:
		case 10:
		case 11:
		case 14:
		case 15:
		case 16:
		case 129:
		case 130:
		case 170:
			openItemDetailsPage(selectedItem);
			break;
		case 2456:
			StoreEngine.getInstance().fetchPackage(selectedItem.id, 0, new StoreEngine.AppStoreListener()
			{
				@Override
				public void onCallback(int result, Vector items, Object optParam)
				{
					if (result < 0)
						showError(result, items);
					else if (items != null && items.size() > 0)
						setCategoryView(items, "package", -1, selectedItem.name);
				}
			});
			break;
		// An unknown item type only hides the wait dialog shown above, so nothing opens.
		default:
			hideWaitDialog();
			break;
		}
	}

	public void getAlbumDetails(final StoreEngine.AppStoreItem item)
	{
		if (item.directLinkItem || !tryRedirect(item))
		{
			showWaitDialog();
			if (!item.directLinkItem)
			{
				PageInfo page = new PageInfo();
				page.currentNode = item;
				page.viewType = 5;
				openAlbumDetailsView(page, null);
				SendRecommendedItemsToCurrentView(page);
			}
			else
			{
				UtilsOS.invokeNativeBrowser(item.url);
			}
		}
	}

	public void continueToHomeAfterEULA()
	{
		checkIfRegistered(new Runnable()
		{
			public void run()
			{
				continueToHome();
			}
		});
	}

	private void checkIfRegistered(Runnable callback)
	{
		int mhRegState = StoreSettings.get("SETTINGS_HUB_REGISTERED", -1);
		// Registration is demanded only for app type 2 when the hub setting is not 1 and has not
		// been skipped this session. The callback is kept in callAfterRegistration to run after
		// registration.
		if (getAppType() == 2
				&& mhRegState != 1
				&& !skipRegistrationForCurrentSession)
		{
			callAfterRegistration=callback;
			showRegistrationWelcome();
		}
		else
		{
			run(callback);
		}
	}

	public void continueToHome()
	{
		String[] args = getApplicationArguments();
		if( !handleArguments(args) )
			jumpNextPage(1);
		else
			lastArguments = args;
		
		checkEula();
	}

	public void jumpNextPage(int id)
	{
		if (!tryRedirect(id, null))
		{
			showWaitDialog();
			StoreEngine.getInstance().cancelAllActions();
			PageInfo page = new PageInfo();
			switch (id)
			{
			case 11:
				page.viewType = 9;
				break;
			case 15:
				page.viewType = 10;
				// Id 15 opens view 11 with viewType 10, while id 11 opens the same view with
				// viewType 9.
				id = 11;
				break;
			default:
				page.viewType = 0;
				break;

			}
			clearHistory();
			jumpSetView(id, new Params(page));
		}
	}

	public void goBack()
	{
		// menuContainer is dereferenced without a null check, so back handling assumes the menu
		// layout is already built.
		if(menuContainer.getVisible())
		{
			menuContainer.setVisible(false);
			menuContainer.setEnabled(false);
			menuContainer.redraw();
		}
		else if(contactsContainer != null && contactsContainer.getVisible())
		{
			contactsContainer.setVisible(false);
			contactsContainer.setEnabled(false);
			contactsContainer.redraw();
		}
		else
		{
			// The history entry is popped before setPreviousView, so the breadcrumbs read by the
			// previous view no longer include the page being left.
			if (historyV != null && historyV.size() > 0)
				historyV.removeElementAt(historyV.size() - 1);
			showWaitDialog();
			if (!setPreviousView())
			{
				// With no previous view, an app started without external arguments falls back to
				// home unless it is already on view 1. An app started by a link exits instead.
				if (lastArguments == null && getCurrentView().getId() != 1)
					jumpNextPage(1);
				else
				{
					exitProcess();
				}
			}
		}
	}

	
	private String findArg(String name, String[] args)
	{
		// Arguments are read as name/value pairs, so only even indexes are compared as names. A
		// name in the last slot with no value after it yields null, the same as a missing name.
		for (int i = 0; i < args.length; i += 2)
		{
			if (args[i].equals(name))
			{
				if (i + 1 < args.length)
					return args[i + 1];
			}
		}
		return null;
	}



	private void doHandleArguments(String[] arguments)
	{
		if (arguments != null)
		{
			resetViewStack();
			clearHistory();
			if (arguments.length >= 2)
			{
				String viewId = findArg("-vid", arguments);
				String item = findArg("-si", arguments);
				String viewType = findArg("-vtype", arguments);
				String environment=findArg("-se", arguments);
				arrivedFromSetRingtone = findArg("-set_ringtone", arguments) != null;

				Environment env=new Environment();
				env.assign(environment);
				isLoggedIn=env.isLoggedIn;
				// Already pending download state is kept, and downloads from the environment are
				// added to any existing list rather than replacing it.
				if(delayedDownloadItem==null)
				{
					delayedDownloadItem=env.delayedDownloadItem;
				}
				if(downloadingItems==null)
				{
					downloadingItems=env.downloadingItems;
				}
				else
				{
					for(int i=0;env.downloadingItems!=null && i<env.downloadingItems.size();i++)
					{
						downloadingItems.addElement(env.downloadingItems.elementAt(i));
					}
				}
				if (viewId != null)
				{
					// Integer.parseInt throws NumberFormatException on a non-numeric "-vid" or
					// "-vtype", and this pair branch has no catch, so the exception leaves the
					// method.
					int id = Integer.parseInt(viewId);
					if (item != null)
					{
						StoreEngine.AppStoreItem appItem = new StoreEngine.AppStoreItem();
						appItem.assign(item);
						Params params = new Params(new PageInfo());
						params.pageInfo.currentNode = appItem;
						// When "-vtype" is absent, viewType is null and parseInt throws, so "-vid"
						// together with "-si" also needs "-vtype".
						params.pageInfo.viewType = Integer.parseInt(viewType);
						setView(id, params, null);
					}
					else
					{
						jumpNextPage(id);
					}
				}
				else if (item != null)
				{
					StoreEngine.AppStoreItem appItem = new StoreEngine.AppStoreItem();
					// This assigns arguments[1], the value in the second slot, rather than the
					// "-si" value found by name. The two match only when "-si" is the first pair.
					appItem.assign(arguments[1]);
					processNextPage(null, appItem, true);
				}
				else
				{
					jumpNextPage(1);
				}
			}
			else if (arguments.length == 1)
			{
				try
				{
					boolean isHttp = false;
					String delimeter = StoreSettings.get("STOREAPP_DIRECTLINK_DELIMETER", "/srt/d/mystore/page.");
					int delimeterStart = arguments[0].indexOf(delimeter);
					if (delimeterStart < 0)
					{
						delimeter = StoreSettings.get("STOREAPP_DIRECTLINK_DELIMETER_SHORT", "/srt/d/mystore");
						delimeterStart = arguments[0].indexOf(delimeter);
						// The short delimiter only counts past index 0; a match at the very start
						// falls through to the "//" search. The same "> 0" test below treats a
						// delimiter at index 0 as not found.
						if (delimeterStart > 0)
						{
							jumpNextPage(22);
							return;
						}
						delimeter = "//";
						delimeterStart = arguments[0].indexOf(delimeter);
					}
					else
						isHttp = true;

					if (delimeterStart > 0)
					{
						delimeterStart += delimeter.length();
						int result = arguments[0].indexOf('?');
						String task;
						if (result > 0)
						{
							task = arguments[0].substring(delimeterStart, result);
						}
						else
						{
							task = arguments[0].substring(delimeterStart);
						}
						// substring never returns null, so an empty task goes on to the name
						// checks below instead of taking this branch.
						if (task == null)
							jumpNextPage(1);
						else
						{
							String params = "";
							if (result > 0)
							{
								params = arguments[0].substring(result + 1);
							}
							String[] sParams = CommonUtils.split(params, '&');
							if (sParams != null)
							{
								String appId = findURLValue(sParams, "app_id");
								settAppId(appId);
							}
							if (task.equalsIgnoreCase("search"))
							{
								processAPISearch(sParams);
							}
							else if (task.equalsIgnoreCase("MyPurchasesPage.Ringtone"))
							{
								arrivedFromSetRingtone = true;
								jumpNextPage(7);
							}
							else if (task.equalsIgnoreCase("mystuff.mypurchases") || task.equalsIgnoreCase("MyPurchasesPage"))
								jumpNextPage(7);
							else if (task.equalsIgnoreCase("mystuff.ps") || task.equalsIgnoreCase("PersonalSettingsPage"))
								jumpNextPage(9);
							else if (task.equalsIgnoreCase("mystuff") || task.equalsIgnoreCase("MyStuffPage"))
								jumpNextPage(11);
							else if (task.equalsIgnoreCase("music_hub"))
							{
								jumpNextPage(1);
							}
							else if (task.equalsIgnoreCase("mallapp"))
								jumpNextPage(22);
							else
							{
								if (task.equalsIgnoreCase("PackagePage"))
								{
									String mediaType = findURLValue(sParams, "mediaType");
									if (mediaType != null)
										processAPITask(mediaType, null, null,false);
									else
									{
										String id = findURLValue(sParams, "id");
										StoreEngine.AppStoreItem storeItem = new StoreEngine.AppStoreItem();
										storeItem.id = id;
										storeItem.type = 2456;
										storeItem.originalMenuType=2;
										processNextPage(null, storeItem, true);
									}
								}
								else if (task.equalsIgnoreCase("package"))
								{
									String id = findURLValue(sParams, "packId");
									StoreEngine.AppStoreItem storeItem = new StoreEngine.AppStoreItem();
									storeItem.id = id;
									storeItem.type = 2456;
									storeItem.originalMenuType=2;
									processNextPage(null, storeItem, true);
								}
								else if (task.equalsIgnoreCase("ContentItemPage"))
								{
									String mediaType = findURLValue(sParams, "mediaType");
									String id = findURLValue(sParams, "id");
                                    
									processAPITask(mediaType, id, null, false);
								}
								else if (task.equalsIgnoreCase("CategoryPage"))
								{
									String mediaType = findURLValue(sParams, "mediaType");
									String id = findURLValue(sParams, "id");
									String trackId = findURLValue(sParams, "track_id");
									processAPITask(mediaType, id, trackId, true);
								}
								else if (task.equalsIgnoreCase("category"))
								{
									String mediaType = findURLValue(sParams, "mediaType");
									String id = findURLValue(sParams, "catId");
									processAPITask(mediaType, id, null, true);
								}
								else if (task.equalsIgnoreCase("BundleOfferPage"))
								{
									String id = findURLValue(sParams, "p.id");
									StoreEngine.AppStoreItem item = new StoreEngine.AppStoreItem();
									item.type = 12;
									item.id = id;
									openBundlePage(item);
								}
								else if (task.equalsIgnoreCase("bundle"))
								{
									String id = findURLValue(sParams, "bundleId");
									StoreEngine.AppStoreItem item = new StoreEngine.AppStoreItem();
									item.type = 12;
									item.id = id;
									openBundlePage(item);
								}
								else if (!isHttp)
								{
									String id = findURLValue(sParams, "id");
									String trackId = findURLValue(sParams, "track_id");
									processAPITask(task, id, trackId, false);
								}
								else
								{
									jumpNextPage(1);
								}
							}
						}
					}
					else
						jumpNextPage(1);
				}

				catch (Exception ex)
				{
					FactoryLogger.getLogger().write(3, "STORE_APP", ex);
					jumpNextPage(1);
				}
			}
			
		}
		
	}
}
