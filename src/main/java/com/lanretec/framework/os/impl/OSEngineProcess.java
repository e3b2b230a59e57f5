package com.lanretec.framework.os.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lanretec.engine.TheEngine;
import com.lanretec.framework.os.ProcessAccess;
import com.lanretec.framework.os.ProcessBase;
import com.lanretec.framework.ui.impl.OSUIApplication;

/**
 * The service that hosts the background engine. A bind names, as its action, the class of the binder to
 * hand out (an IBindable).
 */
public class OSEngineProcess extends Service implements ProcessAccess
{
	static final String LOG_TAG = "FW_OS";

	public interface IBindable
	{
		IBinder getBinder();
	}

	private ProcessBase engine;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set before the engine is built, because framework classes such as OSFSStreamStorage read
		// it through OSContext.getContext.
		OSContext.setContext(getApplicationContext());
		engine = TheEngine.createEngine(this);
		engine.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// The null check covers a destroy without a created engine; the field is cleared
		// afterwards.
		if (engine != null)
			engine.onDestroy();
		engine = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		try
		{
			return ((IBindable) Class.forName(intent.getAction()).newInstance()).getBinder();
		}
		catch (Exception e)
		{
			FactoryLogger.getLogger().write(6, LOG_TAG, "OSEngineProcess::onBind " + e);
			return null;
		}
	}

	public void exit()
	{
		stopSelf();
	}

	public void showForeground(boolean show)
	{
		// Not implemented
	}

	/** Started by the system (boot) when no activity of the application is running. */
	public boolean startedBySystem()
	{
		// Any activity in front means the user started the application.
		return OSUIApplication.getCurrentActivity() == null;
	}

	public void systemTaskFinished()
	{
	}
}
