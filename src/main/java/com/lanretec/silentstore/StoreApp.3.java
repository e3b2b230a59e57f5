package com.lanretec.silentstore;
import com.lanretec.framework.os.Telephony;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.AppBase;
import com.lanretec.framework.ui.DialogBase;
import com.lanretec.framework.ui.MediaManager;
import com.lanretec.framework.ui.layout.LayoutAnimationItem;
import com.lanretec.framework.ui.layout.LayoutButtonItem;
import com.lanretec.framework.ui.layout.LayoutContainerItem;
import com.lanretec.framework.ui.layout.LayoutItem;
import com.lanretec.framework.ui.layout.LayoutListItem;
import com.lanretec.framework.ui.layout.LayoutProgressItem;
import com.lanretec.framework.ui.layout.LayoutTextEditItem;
import com.lanretec.framework.ui.layout.LayoutTextItem;
import com.lanretec.framework.ui.layout.LayoutTextViewItem;
import com.lanretec.framework.ui.layout.MainControl;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.DateFormatter;
import com.lanretec.framework.utils.JSONParser;
import com.lanretec.resource.ResourceBundle;
import java.net.URL;
import java.util.Vector;

public class StoreApp extends AppBase implements IPCWrapper.IPCWrapperUIListener, Telephony.NetworkListener,
		MediaManager.MediaManagerListener {

	private DialogBase.DialogListener 		listener;
	private LayoutContainerItem 			dialogContainer;
	private Object 							userData;
	public static Vector 					downloadingItems;
	String iUserName = "";
	String iFailedMessage;
	boolean iLoginHide = true;
	public IPCWrapper ipc;
	private boolean isLoggedIn;

	//the session cookie persist on the current network 
	private String 				sessionCookie = null;

	public Vector 				sessionInfo = null;

	private boolean 			skipRegistrationForCurrentSession = false;
	private ProxyHelper.PROXYConfig storeConfigValues;

	public static String 		SETTINGS_MMS_PDN_ROUTING_HOST = "SETTINGS_MMS_PDN_ROUTING_HOST";

	public boolean showQueryDialog(String layout, String title, String message, final String positive, final String negative, DialogBase.DialogListener listener, Object userData) {
		hideWaitDialog();

		FactoryLogger.getLogger().write("STORE_APP", "showQueryDialog() - hideDialog()");

		// Each dialog first closes the current one; if that fails, nothing is replaced and false
		// is returned so the caller knows no dialog is shown.
		if (!hideDialog())
			return false;

		// Listener and user data are shared fields, so a later dialog overwrites them; the result
		// callbacks read them at click time, not at creation time.
		this.listener = listener;
		this.userData = userData;

		// If layout creation throws, the failure is only logged and the following findItem calls
		// run on the previous or a null container.
		try {
			dialogContainer = LayoutItem.createLayout("dialog", layout);
		}catch (Exception ex) {
			FactoryLogger.getLogger().write("STORE_APP", "Error creating dialog");
			FactoryLogger.getLogger().write(ex);
		}

		LayoutAnimationItem animation = (LayoutAnimationItem)dialogContainer.findItem("animation");
		if (animation != null)
			animation.startOneTimeAnimation();

		LayoutTextItem titleItem = (LayoutTextItem) dialogContainer.findItem("title");
		if (titleItem != null)
			titleItem.setText(title);

		LayoutItem textItem = dialogContainer.findItem("text");
		if (textItem instanceof LayoutTextItem)
			((LayoutTextItem)textItem).setText(message);
		else if (textItem instanceof LayoutTextViewItem)
			((LayoutTextViewItem)textItem).setText(message);

		// Exactly one button set is made visible and enabled; when both labels are null none of
		// the branches runs and the layout's defaults remain.
		if ((positive != null) && (negative != null)) {
			dialogContainer.findItem("two_buttons").setVisible(true);
			dialogContainer.findItem("single_positive").setVisible(false);
			dialogContainer.findItem("single_negative").setVisible(false);
			dialogContainer.findItem("two_buttons").setEnabled(true);
			dialogContainer.findItem("single_positive").setEnabled(false);
			dialogContainer.findItem("single_negative").setEnabled(false);

			LayoutButtonItem button = (LayoutButtonItem) dialogContainer.findItem("positive");
			button.setLabel(positive);

			button = (LayoutButtonItem) dialogContainer.findItem("negative");
			button.setLabel(negative);
		} else if (positive != null) {
			dialogContainer.findItem("two_buttons").setVisible(false);
			dialogContainer.findItem("single_negative").setVisible(false);
			dialogContainer.findItem("two_buttons").setEnabled(false);
			dialogContainer.findItem("single_negative").setEnabled(false);

			LayoutButtonItem button = (LayoutButtonItem) dialogContainer.findItem("single_positive");
			button.setVisible(true);
			button.setEnabled(true);
			button.setLabel(positive);
		} else if (negative != null) {
			dialogContainer.findItem("two_buttons").setVisible(false);
			dialogContainer.findItem("single_positive").setVisible(false);
			dialogContainer.findItem("two_buttons").setEnabled(false);
			dialogContainer.findItem("single_positive").setEnabled(false);

			LayoutButtonItem button = (LayoutButtonItem) dialogContainer.findItem("single_negative");
			button.setVisible(true);
			button.setEnabled(true);
			button.setLabel(negative);
		}

		dialogContainer.setListener(new LayoutItem.LayoutItemListener() {
			public boolean onAction(String id, int actionEventType) {
				if (actionEventType == 2) {
					// With only a negative button shown, that button lives in "single_negative",
					// yet a "negative" id with no negative label is still treated as the positive
					// result (0).
					if (((positive != null) && (id.equals("positive")))
						|| ((negative == null) && (id.equals("negative")))) {
						if ((StoreApp.this.listener == null) || StoreApp.this.listener.onResult(0, StoreApp.this.userData))
							StoreApp.this.hideDialog();
					} else if ((negative != null) && (id.equals("negative"))) {
						if ((StoreApp.this.listener == null) || StoreApp.this.listener.onResult(1, StoreApp.this.userData))
							StoreApp.this.hideDialog();
					}
				}

				// Result 0 means positive and 1 negative; the dialog is closed only when there is
				// no listener or the listener returns true.
				return super.onAction(id, actionEventType);
			}
		});

		MainControl.getInstance().appendContainer(dialogContainer.getContainer(), true);
		return true;
	}

	public boolean showRateDialog(String title, final int currentRating, int ratersCount, final Vector result, Object userData, DialogBase.DialogListener listener) {
		hideWaitDialog();

		if (!hideDialog())
			return false;

		this.listener = listener;
		this.userData = userData;

		try {
			dialogContainer = LayoutItem.createLayout("dialog", "rate_dialog");
		}catch (Exception ex) {
			FactoryLogger.getLogger().write("STORE_APP", "Error creating dialog");
			FactoryLogger.getLogger().write(ex);
		}

		LayoutTextItem titleItem = (LayoutTextItem) dialogContainer.findItem("title");
		titleItem.setText(title);

		LayoutTextItem textItem = (LayoutTextItem) dialogContainer.findItem("raters_text");
		textItem.setText(CommonUtils.format(ResourceBundle.getString("TXT_RATERS_TEXT"),
			new Object[] {new Integer(ratersCount)}));

		LayoutProgressItem progressItem = (LayoutProgressItem) dialogContainer.findItem("current_rating");
		// A rating of 0 is shown as 1, so both bars always start within 1..5.
		progressItem.setProgress(currentRating==0?1:currentRating, 5);

		final LayoutProgressItem resultItem = (LayoutProgressItem) dialogContainer.findItem("new_rating");
		resultItem.setProgress(currentRating==0?1:currentRating, 5);

		dialogContainer.setListener(new LayoutItem.LayoutItemListener() {
			public boolean onAction(String id, int actionEventType) {
				FactoryLogger.getLogger().write("STORE_APP", "Action " + id);
				if (actionEventType == 2) {
					if (id.equals("positive")) {
						// A zero progress value is reported as 1, so the result vector always
						// holds a rating from 1 to 5.
						int pr = resultItem.getProgressValue();
						if (pr == 0)
							pr = 1;
						// The caller's vector is cleared and refilled, so it carries exactly one
						// value after the positive button.
						result.removeAllElements();
						result.addElement(new Integer(pr));

						if ((StoreApp.this.listener == null) || StoreApp.this.listener.onResult(0, StoreApp.this.userData))
							StoreApp.this.hideDialog();
					} else if (id.equals("negative"))
						if ((StoreApp.this.listener == null) || StoreApp.this.listener.onResult(1, StoreApp.this.userData))
							StoreApp.this.hideDialog();
				}
				else if ((actionEventType == 4) && (id.equals("rating"))) {
					// cycle the new rating through 1..5
					int progress = resultItem.getProgressValue();
					progress++;
					if (progress > 5)
						progress = 1;
					resultItem.setProgress(progress, 5);
				}

				return super.onAction(id, actionEventType);
			}
		});

		MainControl.getInstance().appendContainer(dialogContainer.getContainer(), true);
		return true;
	}
	public SortModel sortModel = new SortModel();

	public boolean showSortDialog(String title, int curSortType, final Vector result, DialogBase.DialogListener listener, Object userData) {
		hideWaitDialog();

		if (!hideDialog())
			return false;

		this.listener = listener;
		this.userData = userData;

		try {
			dialogContainer = LayoutItem.createLayout("dialog", "sort_dialog");
		}catch (Exception ex) {
			FactoryLogger.getLogger().write("STORE_APP", "Error creating dialog");
			FactoryLogger.getLogger().write(ex);
		}

		LayoutTextItem titleItem = (LayoutTextItem) dialogContainer.findItem("title");
		titleItem.setText(title);

		final LayoutListItem listItem = (LayoutListItem) dialogContainer.findItem("sort_type_list");
		listItem.setModel(sortModel);
		// The selected index is written into the shared model after binding, and the list
		// selection is copied back into it on every change so the positive button reports the
		// latest choice.
		sortModel.selectedIndex = curSortType;

		dialogContainer.setListener(new LayoutItem.LayoutItemListener() {
			public boolean onAction(String id, int actionEventType) {
				FactoryLogger.getLogger().write("STORE_APP", "Action " + id);
				if (actionEventType == 2) {
					if (id.equals("positive")) {
						result.removeAllElements();
						result.addElement(new Integer(sortModel.selectedIndex));

						if ((StoreApp.this.listener == null) || StoreApp.this.listener.onResult(0, StoreApp.this.userData))
							StoreApp.this.hideDialog();
					} else if (id.equals("negative"))
						if ((StoreApp.this.listener == null) || StoreApp.this.listener.onResult(1, StoreApp.this.userData))
							StoreApp.this.hideDialog();
				} else if (actionEventType == 4) {
					if (id.equals("sort_type_list")) {
						sortModel.selectedIndex = listItem.getSelectedIndex();
						dialogContainer.redraw();
					}
				}

				return super.onAction(id, actionEventType);
			}
		});

		MainControl.getInstance().appendContainer(dialogContainer.getContainer(), true);
		return true;
	}

	public String getDateFromSeconds(long sec) {
		return DateFormatter.format(ResourceBundle.getString("TXT_DATE_MEDIUM"), sec);
	}

	public boolean showLoginDialog(String title, String failedMessage, final Vector result, DialogBase.DialogListener listener, Object userData) {
		hideWaitDialog();
		FactoryLogger.getLogger().write("STORE_APP", "showLoginDialog() - hideDialog()");

		if (!hideDialog())
			return false;

		this.listener = listener;
		this.userData = userData;

		try {
			dialogContainer = LayoutItem.createLayout("dialog", "login_dialog");
		}catch (Exception ex) {
			FactoryLogger.getLogger().write("STORE_APP", "Error creating dialog");
			FactoryLogger.getLogger().write(ex);
		}

		final LayoutTextEditItem editUsername = (LayoutTextEditItem) dialogContainer.findItem("username");
		final LayoutTextEditItem editPassword = (LayoutTextEditItem) dialogContainer.findItem("password");
		LayoutTextItem statusTxt = (LayoutTextItem) dialogContainer.findItem("status_txt");


		// If the message contains '>' followed later by '<', only the text
		// between the first '>' and the last '<' is shown.
		iFailedMessage = failedMessage;
		if (failedMessage != null) {
			int first = failedMessage.indexOf(">");
			int last = CommonUtils.lastIndexOf(failedMessage, "<");            	                
			if ((failedMessage != null) && (first < last)) {
				failedMessage = failedMessage.substring(first + 1, last);
			}
		}
		statusTxt.setText(failedMessage);

		// A name typed in a previous attempt wins over the stored subscriber, so a failed login
		// keeps what the user entered.
		editUsername.setText(iUserName.equals("") ? StoreSettings.get("STORE_SUBSCRIBER", "") : iUserName);
		if (UtilsOS.isDebug())
			editPassword.setText("DEBUG_PASSWORD_PLACEHOLDER");

		// Marks the login dialog as open; every path that closes it sets this back to true first.
		iLoginHide = false;

		dialogContainer.setListener(new LayoutItem.LayoutItemListener() {
			public boolean onAction(String id, int actionEventType) {
				FactoryLogger.getLogger().write("STORE_APP", "Action " + id);
				if (actionEventType == 2) {
					if (id.equals("login_edit")) {
						editPassword.setFocused(true);
					} else if (id.equals("forgot_password")) {
						String url = StoreSettings.get("FORGOT_PASSWORD_URL", "");
						UtilsOS.invokeNativeBrowser(url);
					} else if (id.equals("register")) {
						String url = StoreSettings.get("REGISTER_URL", "");
						UtilsOS.invokeNativeBrowser(url);
					} else if (id.equals("positive")) {
						iUserName = editUsername.getText();

						// Empty fields are rejected locally with a toast and return true, so no
						// login request is sent and the dialog stays open.
						if (isNullOrEmpty(editPassword.getText()) || isNullOrEmpty(editUsername.getText())) {
							showToastPopup("User name or password empty,try again please", 3000);
							return true;
						}

						LayoutTextItem statusTxt = (LayoutTextItem) dialogContainer.findItem("status_txt");
						statusTxt.setText("Processing...");


						StoreEngine.getInstance().login(editUsername.getText(), editPassword.getText(), new StoreEngine.AppStoreListener() {
							public void onCallback(int resultCode, Vector result, Object userData) {
								// Negative result codes are transport errors: the dialog is closed
								// before the error is shown so the error is not hidden behind it.
								if (resultCode < 0) {
									StoreApp.this.iLoginHide = true;
									StoreApp.this.hideDialog();
									StoreApp.this.showError(resultCode, result);
								} else if (!StoreApp.this.checkJsonError(result, true, 0)) {
									// On success the subscriber name is saved only when the
									// listener accepts, so a rejecting listener leaves the dialog
									// open and settings untouched.
									if ((StoreApp.getStoreApp().listener == null) || StoreApp.getStoreApp().listener.onResult(0, StoreApp.getStoreApp().userData)) {
										StoreApp.this.iUserName = "";
										StoreApp.this.iLoginHide = true;
										StoreApp.this.isLoggedIn = true;
										StoreApp.this.hideDialog();

										StoreSettings.set("STORE_SUBSCRIBER", editUsername.getText());
										StoreSettings.saveSettings();

										//preinstalled feature
										StoreApp.this.ipc.preinstalledApp(null);

										if (result.size() > 0)
											StoreApp.this.parseSubscriberParams(result);
									}
								}
							}
						});
					} else if (id.equals("negative")) {
						StoreApp.this.iUserName = "";
						if ((StoreApp.this.listener == null) || StoreApp.this.listener.onResult(1, StoreApp.this.userData)) {
							StoreApp.this.iLoginHide = true;
							StoreApp.this.hideDialog();
						}
					}
				}

				// Unlike the other dialogs, the login listener consumes every action instead of
				// passing it to the default handler.
				return true;
			}
		});

		MainControl riPocketPC = MainControl.getInstance();

		riPocketPC.appendContainer(dialogContainer.getContainer(), true);
		return true;
	}


	public boolean showAboutDialog(String title, String failedMessage, final Vector result, DialogBase.DialogListener listener, Object userData) {
		hideWaitDialog();

		if (!hideDialog())
			return false;

		this.listener = listener;
		this.userData = userData;

		try {
			dialogContainer = LayoutItem.createLayout("dialog", "about_dialog");
		}catch (Exception ex) {
			FactoryLogger.getLogger().write("STORE_APP", "Error creating dialog");
			FactoryLogger.getLogger().write(ex);
		}

		dialogContainer.setListener(new LayoutItem.LayoutItemListener() {
			public boolean onAction(String id, int actionEventType) {
				FactoryLogger.getLogger().write("STORE_APP", "Action " + id);
				if (actionEventType == 2) {
					if (id.equals("positive")) {
						StoreApp.this.hideDialog();
					} else if (id.indexOf("http") != -1) {
						UtilsOS.invokeNativeBrowser(id);
					} else if (id.indexOf("tel:") != -1) {
						UtilsOS.callNumber(id.substring("tel:".length()), 0);
					} else if (id.indexOf("mailto:") != -1) {
						UtilsOS.invokeNativeSend(4, id.substring("mailto:".length()), "", "", null, null);
					}
				}

				return super.onAction(id, actionEventType);
			}
		});

		MainControl.getInstance().appendContainer(dialogContainer.getContainer(), true);
		return true;
	}

	public void onNetworkStatusChange(int newStatus) {
		// Any network change drops the login state and the session cookie, so the next request
		// must log in again.
		isLoggedIn = false;
		setSessionCookie(null);

		if ((newStatus == 1) || (newStatus == 2)
			|| (newStatus == 4)
		)
			resetCurrentView();

		// Status 0 also shows an error, but only when a view is still on screen after the reset.
		if (newStatus == 0) {
			resetCurrentView();
			if (getCurrentView() != null)
				showError(-2, "");
		}
	}

	public void onDownloadStatusChanged(String id, int status) {
	}

	public void onError(String id, int error, String description) {
		// Error -1 is shown as error -9, 403 opens the login dialog instead of an error, and every
		// other code is shown as error -2.
		if (error == -1) {
			showError(-9, description);
		} else if (error == 403) {
			showLogin(null, null, null);
		} else {
			showError(-2, description);
		}

		FactoryLogger.getLogger().write(3, "", "onError id=" + id + " has error: " + DownloadEngine.getErrorDescr(error));
	}

	/**
	 * Formats by decimal digit count, not by 1024: under 4 digits stays bytes, 4 to 6 digits drops
	 * the last three digits as KB, more than 6 keeps whole MB plus one tenth digit. Example: 999
	 * gives "999B", 45678 gives "45KB", 2345678 gives "2.3MB". Values are truncated, never
	 * rounded; a negative size counts its minus sign as a digit.
	 */
	public static String formatDownloadSize(long size) {//size in Bytes
		String size_str = String.valueOf(size);
		int len = size_str.length();

		if (len < 4)
			size_str = size_str + "B";
		else if (4 <= len && len <= 6) {
			size_str = size_str.substring(0, size_str.length() - 3);
			size_str = size_str + "KB";
		} else if (6 < len) {
			// The tenths digit is taken from the remainder below one million, so 2345678 % 1000000
			// / 100000 = 3.
			long digit = (size % 1000000) / 100000;
			size_str = size_str.substring(0, size_str.length() - 6);
			size_str = size_str + "." + digit + "MB";
		}
		return size_str;
	}

	/**
	 * Session state is cleared before the engine and IPC session are shut down and before the base
	 * class ends the process.
	 */
	public void exitProcess() {
		hideWaitDialog();
		downloadingItems = null;
		sessionCookie = null;
		sessionInfo = null;
		skipRegistrationForCurrentSession = false;

		StoreEngine.getInstance().destroy();
		if (ipc != null) 
			ipc.closeSession();

		super.exitProcess();
	}

	public void clearConfigValues() {
		storeConfigValues = null;
	}

	public ProxyHelper.PROXYConfig getConfigValues() {
		return storeConfigValues;
	}

	private void setConfig(JSONParser.JSONObject result) {
		storeConfigValues = ProxyHelper.parseConfig(result);

		// One settings entry is written per host slot; a missing or malformed URL stores an empty
		// host, so entries from an earlier configuration are always overwritten.
		for (int i = 0, l = ProxyHelper.PROXYConfig.hostNb; i < l; i++) {			
			String host = "";
			try {
				URL mms_host_url = new URL(storeConfigValues.MMSPDNRoutingHost[i]);
				host = mms_host_url.getHost();
			} catch (Exception ex) {
			}

			StoreSettings.set(SETTINGS_MMS_PDN_ROUTING_HOST + i, host);
		}

		StoreSettings.saveSettings();
	}

	/**
	 * Category nodes are first mapped to their item type so both resolve to the same media type
	 * setting.
	 */
	static String getMediaType(PageInfo pageInfo) {
		int type = pageInfo.currentNode.type;

		if (isCategory(type))
			type = getItemTypeOfCategory(type);

		return getMediaTypeOfItemType(type);
	}

	/**
	 * Types 14 and 15 share the music setting and 10 and 170 share the wallpaper setting; unknown
	 * types return a single space, not an empty string.
	 */
	static String getMediaTypeOfItemType(int type) {
		if (type == 129)
			return StoreSettings.get("MEDIA_TYPE_APP", "");

		if (type == 130)
			return StoreSettings.get("MEDIA_TYPE_GAME", "");

		if (type == 9)
			return StoreSettings.get("MEDIA_TYPE_RINGTONE", "");

		if ((type == 10) || (type == 170))
			return StoreSettings.get("MEDIA_TYPE_WALLPAPER", "");

		if (type == 11)
			return StoreSettings.get("MEDIA_TYPE_THEME", "");

		if (type == 16)
			return StoreSettings.get("MEDIA_TYPE_CALLERTUNE", "");

		if (type == 15)
			return StoreSettings.get("MEDIA_TYPE_MUSIC", "");

		if (type == 14)
			return StoreSettings.get("MEDIA_TYPE_MUSIC", "");

		return " ";
	}

	/**
	 * Unlike the media type lookup, 170 gets its own display name here.
	 */
	static String getMediaTypeName(int type) {
		if (type == 129)
			return ResourceBundle.getString("TXT_MEDIA_APP");

		if (type == 130)
			return ResourceBundle.getString("TXT_MEDIA_GAME");

		if (type == 9)
			return ResourceBundle.getString("TXT_MEDIA_RINGTONE");

		if (type == 10)
			return ResourceBundle.getString("TXT_MEDIA_WALLPAPER");

		if (type == 170)
			return ResourceBundle.getString("TXT_MEDIA_LIVE_WALLPAPER");

		if (type == 11)
			return ResourceBundle.getString("TXT_MEDIA_THEME");

		if (type == 16)
			return ResourceBundle.getString("TXT_MEDIA_CALLERTUNE");

		if (type == 15)
			return ResourceBundle.getString("TXT_MEDIA_AUDIO");

		if (type == 14)
			return ResourceBundle.getString("TXT_MEDIA_AUDIO");

		return " ";
	}

	/**
	 * Unknown categories map to 0, which has no media type. Category 6 maps to 15 only, even
	 * though both 14 and 15 map back to it.
	 */
	static int getItemTypeOfCategory(int type) {
		switch (type) {
			case 33:
				return 129;
			case 34:
				return 130;
			case 4:
				return 10;
			case 5:
				return 11;
			case 3:
				return 9;
			case 7:
				return 16;
			case 6:
				return 15;
			default:
				return 0;
		}
	}

	// Unknown item types are returned unchanged.
	static int getCategoryOfItem(int type) {
		switch (type) {
			case 129:
				return 33;
			case 130:
				return 34;
			case 10:
				return 4;
			case 170:
				return 4;
			case 11:
				return 5;
			case 9:
				return 3;
			case 16:
				return 7;
			case 14:
				return 6;
			case 15:
				return 6;
			default:
				return type;
		}
	}

}
