package com.lanretec.engine;

import com.lanretec.framework.os.ProcessAccess;
import com.lanretec.framework.os.ProcessBase;
import com.lanretec.silentstore.EngineMain;

/**
 * Ties the framework to this product's background engine.
 */
public final class TheEngine
{
	private TheEngine()
	{
	}

	/** The UI needs the engine for every download, so it runs whenever the application does. */
	public static boolean hasToRunAlways()
	{
		return true;
	}

	/** Creates the engine that OSEngineProcess hosts. */
	public static ProcessBase createEngine(ProcessAccess pa)
	{
		// Each call builds a new EngineMain; OSEngineProcess keeps it until onDestroy.
		return new EngineMain(pa);
	}
}
