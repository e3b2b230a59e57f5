package com.lanretec.silentstore;

import com.lanretec.app.TheApp;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void mallStartsStoreAppAndConnectsTheEngine() throws Exception
	{
		final AppHost host = AppHost.start(MallProcess.class);
		assertTrue(TheApp.getAppBase() instanceof StoreApp);
		assertEquals(StoreApp.APP_TYPE_MALL, host.app().getAppType());
		host.runUntil("engine connected", new Callable<Boolean>() {
			public Boolean call() { return host.app().ipc.engineConnected(); } });
	}
}
