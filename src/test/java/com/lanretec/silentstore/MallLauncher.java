package com.lanretec.silentstore;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import storestub.StoreStub;

/**
 * Starts the app under Robolectric, its host here, with the store server stand-in, and saves the first
 * screen loaded from the server as target/mall.png. Not part of the test run: see the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MallLauncher
{
	private StoreStub stub;

	@Before
	public void startServer() throws Exception
	{
		// Port 8180 is fixed; MusicHubLauncher uses the same one, so the two are run one at a
		// time.
		stub = StoreStub.start(8180);
	}

	@After
	public void stopServer()
	{
		// Stopping after each run frees the port for the next launcher.
		stub.stop();
	}

	@Test
	public void start() throws Exception
	{
		launch(MallProcess.class, "target/mall.png");
	}

	/**
	 * Shared by both launchers; only the process class and the output file differ.
	 */
	static void launch(Class<? extends com.lanretec.framework.ui.impl.OSUIProcess> launcher, String png) throws Exception
	{
		final AppHost host = AppHost.start(launcher);
		host.runUntil("the first screen from the server", new Callable<Boolean>() {
			public Boolean call()
			{
				int id = host.currentViewId();
				// Whichever of these three views the app opens first counts as loaded from the
				// server.
				return id == 1 || id == 12 || id == 20;
			}
		});
		// Two seconds let pictures arrive and the screen settle before it is saved.
		host.idleFor(2000);
		host.savePng(new File(png));
		System.out.println("Screen " + host.currentViewId() + " saved as " + png);
	}
}
