package com.lanretec.framework.ui.impl;

import com.lanretec.framework.ui.UIManager;

/**
 * Implementation of factory for UI manager
 */
public class FactoryUIManager {
	private static OSUIManager uiManager;
	
	private FactoryUIManager() {
		//dummy
	}
	
	/**
	 * Returns uiManager instance for controls and menus
	 * @return uiManager instance for controls and menus
	 */
	public static synchronized UIManager getUIManager() {
		// init runs once, right after creation and still inside the lock, so callers never see an
		// uninitialised manager.
		if (uiManager == null) {
			uiManager = new OSUIManager();
			uiManager.init();
		}

		return uiManager;
	}

	/**
	 * Clears the reference after destroying it, so the next getUIManager call builds and
	 * initialises a new manager.
	 */
	public static void onDestroy() {
		if (uiManager != null) {
			uiManager.onDestroy();
			uiManager = null;
		}
	}
	
}
