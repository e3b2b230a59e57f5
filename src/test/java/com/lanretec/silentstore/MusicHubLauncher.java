package com.lanretec.silentstore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import storestub.StoreStub;

/**
 * Starts Music Hub under Robolectric with the store server stand-in and saves its first screen as
 * target/musichub.png. Not part of the test run: see the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicHubLauncher
{
	private StoreStub stub;

	@Before
	public void startServer() throws Exception
	{
		// The same fixed port as MallLauncher.
		stub = StoreStub.start(8180);
	}

	@After
	public void stopServer()
	{
		stub.stop();
	}

	@Test
	public void start() throws Exception
	{
		// The Mall's launch routine, with the Hub's process and its own output file.
		MallLauncher.launch(MusicHubProcess.class, "target/musichub.png");
	}
}
