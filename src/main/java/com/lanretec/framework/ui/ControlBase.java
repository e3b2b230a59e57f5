package com.lanretec.framework.ui;

public abstract class ControlBase {

	protected static final String LOG_TAG = "FW_UI";

	public interface ControlListener {
		public MenuItemWrapper[] getMenu(Object context);
		public void onMenu(int id, Object context);
		public void onMenuOpened();
		public void onMenuClosed();
		public boolean onKey(int keyEvent, int keyCode);
		public boolean onTouch(int event, int x, int y);
	}

	private String title;
	private ControlListener listener;
	private UIManager uiManager;

	protected ControlBase(ControlListener listener, UIManager uiManager) {
		this.listener = listener;
		this.uiManager = uiManager;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	protected UIManager getUIManager() {
		return uiManager;
	}

	public ControlListener getListener() {
		return listener;
	}

	/**
	 * The object the menu refers to; none by default.
	 */
	public Object getCurrentContext() {
		return null;
	}

	public MenuItemWrapper[] getMenu() {
		return listener.getMenu(getCurrentContext());
	}

	/**
	 * The menu together with the control's own commands; only the menu by default.
	 */
	public MenuItemWrapper[] getFullMenu() {
		return getMenu();
	}

	public void onMenu(int id) {
		listener.onMenu(id, getCurrentContext());
	}

	public void onMenuOpened() {
		listener.onMenuOpened();
	}

	public void onMenuClosed() {
		listener.onMenuClosed();
	}
}
