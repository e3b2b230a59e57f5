package com.lanretec.framework.ui;

import com.lanretec.framework.os.ProcessAccess;
import com.lanretec.framework.os.ProcessBase;

import java.util.Vector;

/**
 * Base of a UI application: holds the views that register themselves and the stack of the
 * views shown before the current one.
 */
public abstract class AppBase extends ProcessBase {

	private static AppBase app;

	private Vector views = new Vector();
	/**
	 * Earlier views as {view, params} pairs, the last one on top.
	 */
	private Vector viewStack = new Vector();
	private ViewBase currentView;
	private Object currentParams;
	private String[] applicationArguments;
	private String applicationName;

	protected AppBase(ProcessAccess pa) {
		super(pa);
		// The most recently constructed AppBase is the one getApp returns.
		app = this;
	}

	public static AppBase getApp() {
		return app;
	}

	void registerView(ViewBase view) {
		// Duplicates aren't checked; findView prefers the latest registration.
		views.addElement(view);
	}

	public ViewBase getCurrentView() {
		return currentView;
	}

	public void setView(int viewId, Object params) {
		setViewEx(viewId, params, true);
	}

	/**
	 * Shows the view and stacks the current one for setPreviousView. With deactivate false the
	 * current view is not deactivated.
	 */
	public void setViewEx(int viewId, Object params, boolean deactivate) {
		ViewBase view = findView(viewId);
		// An unknown id changes nothing, not even the stack.
		if (view != null) {
			if (currentView != null)
				viewStack.addElement(new Object[] { currentView, currentParams });
			activate(view, params, deactivate);
		}
	}

	/**
	 * Clears the view stack, then shows the view.
	 */
	public void jumpSetView(int viewId, Object params) {
		ViewBase view = findView(viewId);
		if (view != null) {
			// The current view is not stacked, so setPreviousView can't return to it.
			resetViewStack();
			activate(view, params, true);
		}
	}

	/**
	 * Shows the previous view again with the params object it had; false when the stack is empty.
	 */
	public boolean setPreviousView() {
		if (viewStack.isEmpty())
			return false;
		Object[] entry = (Object[]) viewStack.lastElement();
		// Popped without stacking the current view, so repeated calls walk back down the stack.
		viewStack.removeElementAt(viewStack.size() - 1);
		activate((ViewBase) entry[0], entry[1], true);
		return true;
	}

	public void resetViewStack() {
		viewStack.removeAllElements();
	}

	/**
	 * Deactivates the current view and activates it again with its params.
	 */
	public void resetCurrentView() {
		if (currentView != null)
			activate(currentView, currentParams, true);
	}

	private void activate(ViewBase view, Object params, boolean deactivate) {
		// The old view is deactivated before the fields change; onActivate runs last, so
		// getCurrentView already returns the new view.
		if (currentView != null && deactivate)
			currentView.onDeactivate();
		currentView = view;
		currentParams = params;
		view.onActivate(params);
	}

	private ViewBase findView(int viewId) {
		for (int i = views.size() - 1; i >= 0; i--) {
			ViewBase view = (ViewBase) views.elementAt(i);
			if (view.getId() == viewId)
				return view;
		}
		return null;
	}

	public void onResume() {
		if (currentView != null)
			currentView.onResume();
	}

	public void onPause() {
		if (currentView != null)
			currentView.onPause();
	}

	public void setApplicationArguments(String[] arguments) {
		applicationArguments = arguments;
	}

	public String[] getApplicationArguments() {
		return applicationArguments;
	}

	public void setApplicationName(String name) {
		applicationName = name;
	}

	public String getApplicationName() {
		return applicationName;
	}

	/**
	 * Window flags: 1 no title bar, 2 fullscreen.
	 */
	public int getAppFlags() {
		// 0: neither the no-title-bar nor the fullscreen flag.
		return 0;
	}

	public abstract void clearStartedBySystemFlag();

	public abstract boolean isStartedBySystemFlagSet();
}
