package com.lanretec.app;

import android.app.Application;

import com.lanretec.framework.os.ProcessAccess;
import com.lanretec.framework.ui.AppBase;
import com.lanretec.silentstore.StoreApp;

/**
 * Ties the framework to this product's application: its identifier and the one AppBase of the UI process.
 */
public final class TheApp
{
	/** The product's identifier; the same value StoreApp and EngineMain report. */
	public static final String PRODUCT_IDENTIFIER = "StoreApp";

	private static AppBase appBase;

	private TheApp()
	{
	}

	/**
	 * Creates the application object; one StoreApp serves both launchers (the variant comes from the
	 * activity's meta-data name).
	 */
	public static void createAppBase(Application app)
	{
		// The Application must implement ProcessAccess, or this cast throws ClassCastException.
		// Each call replaces the previous AppBase.
		appBase = new StoreApp((ProcessAccess) app);
	}

	/** Null before createAppBase and after resetAppBase. */
	public static AppBase getAppBase()
	{
		return appBase;
	}

	public static void resetAppBase()
	{
		// Only this field is cleared; AppBase.getApp still returns the last AppBase constructed.
		appBase = null;
	}
}
