/*
 * Shows the end-user licence text with an accept checkbox (radio1), a notification opt-in checkbox
 * (radio2) and accept and decline buttons. onActivate takes the page from the params and loads the
 * "eula" layout. Once it is ready, onLayout either fills the view through onUpdate(11) when the
 * page already holds the text, or shows the wait dialog and calls StoreApp.checkEula. Taps keep
 * eulaAccepted and optIn in step with the boxes, and the accept button passes both to
 * StoreApp.acceptEULA. onUpdate(12) then stores acceptance, its time and the opt-in choice before
 * going on to the home page.
 */
package com.lanretec.silentstore;

import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.ControlBase;
import com.lanretec.framework.ui.ControlLayout;
import com.lanretec.framework.ui.MenuItemWrapper;
import com.lanretec.framework.ui.ViewBase;
import com.lanretec.framework.ui.layout.LayoutButtonItem;
import com.lanretec.framework.ui.layout.LayoutImageItem;
import com.lanretec.framework.ui.layout.LayoutTextItem;
import com.lanretec.framework.ui.layout.LayoutTextViewItem;
import com.lanretec.resource.ResourceBundle;

public class EulaView extends ViewBase implements ControlLayout.LayoutListener, StoreApp.PageUpdateListener {
	private ControlLayout control;
	LayoutTextViewItem eula;
	private MenuItemWrapper[] menu = new MenuItemWrapper[] {
			new MenuItemWrapper(8194, 7, ResourceBundle.getString("TXT_BACK"), null), };
	/**
	 * Page being shown: set in onActivate, replaced by every onUpdate and cleared on deactivate.
	 */
	StoreApp.PageInfo currentPage;
	/**
	 * Starts true so the first onUpdate(11) ticks radio1; after that it follows radio1 and gates
	 * the accept action.
	 */
	boolean eulaAccepted = true;
	boolean optIn;
	boolean oneTime = false;

	@Override
	public void onDeactivate() {
		control = null;
		eula = null;
		currentPage = null;
		StoreApp.getStoreApp().onViewClosedCleanup();
	}

	@Override
	public MenuItemWrapper[] getMenu(Object context) {
		// On manufacturer 1 the 0x2000 bit is cleared from the item with id 7. The change is made
		// on this view's own array, so it persists for later calls.
		if (UtilsOS.getManufacturer() == 1) {
			for (int m=0; m<menu.length; m++) {
				if (menu[m].id == 7)
					menu[m].flags &= ~0x2000;
			}
		}
		return menu;
	}

	@Override
	public void onMenu(int menuId, Object context) {
		// Id 7 is the only item in this view's menu, and it ends the process.
		if (menuId == 7)
			((StoreApp)StoreApp.getStoreApp()).exitProcess();
	}

	@Override
	public void onMenuOpened() {
	}

	@Override
	public void onMenuClosed() {
	}

	@Override
	public boolean onKey(int keyEvent, int keyCode) {
		// Only a key code of -1 is consumed; every other key event is passed on.
		return keyCode==-1;
	}

	@Override
	public boolean onTouch(int touch, int x, int y) {
		return false;
	}

	@Override
	public boolean onAction(String actionId, int cause) {
		if (cause == 2) {
			// Link ids are matched by substring anywhere in the id. For tel: and mailto: the
			// substring drops the prefix length, for example "tel:123" becomes "123".
			if (actionId.indexOf("http") != -1) { 
				UtilsOS.invokeNativeBrowser(actionId);
			} else if (actionId.indexOf("tel:") != -1) {
				UtilsOS.callNumber(actionId.substring(4), 0);
			} else if (actionId.indexOf("mailto:") != -1) {
				UtilsOS.invokeNativeSend(4, actionId.substring(7), "", "", null, null);
			}
			// Tapping the label flips radio1 here, while tapping the box only reads the value the
			// widget already changed. Both paths then copy eulaAccepted onto the accept button's
			// value and enabled state.
			if (actionId.equals("radio1_text")) {
				LayoutButtonItem radio = (LayoutButtonItem)control.getContainer().findItem("radio1");
				radio.setValue(!radio.getValue());
				eulaAccepted = radio.getValue();
				LayoutButtonItem acceptButton = (LayoutButtonItem)control.getContainer().findItem("accept_button");
				acceptButton.setValue(eulaAccepted);
				acceptButton.setEnabled(eulaAccepted);
			} else if (actionId.equals("radio1")) {
				LayoutButtonItem radio = (LayoutButtonItem)control.getContainer().findItem("radio1");
				eulaAccepted = radio.getValue();
				LayoutButtonItem acceptButton = (LayoutButtonItem)control.getContainer().findItem("accept_button");
				acceptButton.setValue(eulaAccepted);
				acceptButton.setEnabled(eulaAccepted);
			}
			// This chain is separate from the radio1 one, so radio1 ids also pass through it and
			// match nothing in it.
			if (actionId.equals("radio2_text")) {
				LayoutButtonItem radio = (LayoutButtonItem)control.getContainer().findItem("radio2");
				radio.setValue(!radio.getValue());
				optIn = radio.getValue();
			} else if (actionId.equals("radio2")) {
				LayoutButtonItem radio = (LayoutButtonItem)control.getContainer().findItem("radio2");
				optIn = radio.getValue();
			} else if (actionId.equals("accept_button")) {
				// radio2 is read again just before acceptEULA, so the stored choice matches the
				// widget even if no radio2 action arrived.
				if (eulaAccepted && currentPage != null) {
					((StoreApp)StoreApp.getStoreApp()).showWaitDialog();
					LayoutButtonItem radio = (LayoutButtonItem)control.getContainer().findItem("radio2");
					optIn = radio.getValue();
					((StoreApp)StoreApp.getStoreApp()).acceptEULA(currentPage, optIn);
				}
			} else if (actionId.equals("decline_button")) {
				((StoreApp)StoreApp.getStoreApp()).exitProcess();
			}
			
		}
		// Every action is reported as handled, including those whose cause is not 2.
		return true;
	}

	@Override
	public void onActivate(Object params) {		
		// Without params a new PageInfo is used, so currentPage is not null when onLayout runs.
		currentPage = (params!=null) ? ((StoreApp.Params)params).pageInfo : new StoreApp.PageInfo();

		// initControl loads the "eula" layout. onLayout runs as the listener callback once it is
		// ready, and the widgets are looked up only from then on.
		control = getUIManager().createControlLayout(ResourceBundle.getString("TXT_HOME_TITLE"), "eula", this);
		control.initControl();		
	}


	@Override
	public void onLayout() {
		// wait for Layout to be loaded
		LayoutImageItem logo = (LayoutImageItem)control.getContainer().findItem("header_logo");
		if (logo != null && StoreApp.getStoreApp().getAppType() == 2)
			logo.setImage("hub_logo");

		if (currentPage.eula == null) {
			((StoreApp)StoreApp.getStoreApp()).showWaitDialog();
			((StoreApp)StoreApp.getStoreApp()).checkEula();
		} else 
			onUpdate(11, currentPage);

	}

	@Override
	public void onUpdate(int type, StoreApp.PageInfo page) {
		// The passed page replaces currentPage for both update types, so type 12 takes eulaTime
		// from it.
		currentPage = page;
		if (type == 11) {
			LayoutButtonItem radio = (LayoutButtonItem)control.getContainer().findItem("radio1");
			radio.setValue(eulaAccepted);
			LayoutTextItem optInText = (LayoutTextItem)control.getContainer().findItem("eula_opt_in_text");
			ProxyHelper.PROXYConfig conf = StoreApp.getStoreApp().getConfigValues();
			if (conf != null && conf.optInText != null && conf.optInText.length() > 0) {
				if (optInText != null) {
					optInText.setText(conf.optInText);
				}
			}
			// The opt-in box starts checked when no notification setting is stored, because the
			// default passed is 1.
			optIn = StoreSettings.get(StoreApp.SETTINGS_GET_NOTIFIED, 1)==1;
			radio = (LayoutButtonItem)control.getContainer().findItem("radio2");
			radio.setValue(optIn);

			LayoutButtonItem acceptButton = (LayoutButtonItem)control.getContainer().findItem("accept_button");
			acceptButton.setEnabled(true);
			// The accept button is disabled only when no page was passed.
			if (currentPage == null) {
				acceptButton.setValue(false);
				acceptButton.setEnabled(false);
			} else {
				acceptButton.setValue(true);
				acceptButton.setEnabled(true);				
			}

			eula = (LayoutTextViewItem)control.getContainer().findItem("eula1");
			eula.setText(currentPage.eula);

			((StoreApp)StoreApp.getStoreApp()).hideWaitDialog();
		} else if (type == 12) {
			// accept and store time
			StoreSettings.set("EULA_ACCEPTED", 1);
			// All three values are set before saveSettings persists them, and only then does
			// control move on to the home page.
			StoreSettings.set("EULA_TIME", currentPage.eulaTime);
			StoreSettings.set(StoreApp.SETTINGS_GET_NOTIFIED, optIn ? 1 : 0);
			StoreSettings.saveSettings();
			((StoreApp)StoreApp.getStoreApp()).continueToHomeAfterEULA();
		}
	}

	@Override
	public int getId() {
		return UIDefines.VIEW_ID_EULA;
	}

	@Override
	public ControlBase getControl() {
		return control;
	}

}
