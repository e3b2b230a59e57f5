/*
 * Stores a dialog's texts, icon and user data, and routes its outcome to a DialogListener. show
 * records the listener and asks the UIManager to display the dialog. dismiss and skip consult the
 * listener and then call hide, which asks the UIManager to remove it. Subclasses implement onShow
 * and onHide.
 */
package com.lanretec.framework.ui;

public abstract class DialogBase {

	private String title;
	private String text;
	private String positive;
	private String negative;
	private String icon;
	/**
	 * Opaque value passed back to the listener with each result.
	 */
	private Object userData;
	private DialogListener listener;

	private UIManager uiManager;

	protected DialogBase(String title, String text, String positive, String negative, UIManager uiManager){
		this.title = title;
		this.text = text;
		this.positive = positive;
		this.negative = negative;
		this.uiManager = uiManager;
	}

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}

	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}

	public String getPositive() {
		return positive;
	}
	public void setPositive(String positive) {
		this.positive = positive;
	}
	public String getNegative() {
		return negative;
	}
	public void setNegative(String negative) {
		this.negative = negative;
	}
	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	public void setUserData(Object data){
		this.userData = data;
	}
	public Object getUserData(){
		return this.userData;
	}
	public final void show(DialogListener listener){
		this.listener = listener;
		getUIManager().showDialog(this);
	}
	protected final void setListener(DialogListener listener){
		this.listener = listener;
	}
	
	public final void hide(){
		getUIManager().hideDialog(this);
	}

	protected abstract void onShow();
	protected abstract void onHide();
	
	/**
	 * The listener can veto closing: if onResult returns false, the dialog stays open and false is
	 * returned. With no listener, or when it returns true, the dialog is hidden and true is
	 * returned.
	 */
	public boolean dismiss(int action){
		boolean wasDismissed = true;

		if ((listener != null) && (!listener.onResult(action, userData)))
			wasDismissed = false;
		else
			hide();

		return wasDismissed;
	}
	
	/**
	 * Hides only if the listener allows skipping; with no listener the dialog always hides.
	 * Returns whether it was hidden.
	 */
	public boolean skip(){
		boolean wasSkipped = true;
		
		if (listener != null)
			wasSkipped = listener.canBeSkipped();

		if (wasSkipped)
			hide();
		
		return wasSkipped;
	}

	public DialogListener getListener(){
		return listener;
	}
	
	protected UIManager getUIManager(){
		return uiManager;
	}
	
	/**
	 * canBeSkipped defaults to true, so a subclass overrides it to block skipping.
	 */
	public static abstract class DialogListener {
		public static final int DIALOG_RESULT_OK = 0;
		public static final int DIALOG_RESULT_CANCEL = 1;
		
		public boolean canBeSkipped(){
			return true;
		}
		public abstract boolean onResult(int result, Object userData);
	}

}
