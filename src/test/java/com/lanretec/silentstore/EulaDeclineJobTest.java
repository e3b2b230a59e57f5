/*
 * Declines the EULA at view 12 and checks that the activity then finishes and that EULA_ACCEPTED
 * still reads 0.
 */
package com.lanretec.silentstore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/** EULA declined: the app closes and the terms stay unaccepted. */
@RunWith(RobolectricTestRunner.class)
public class EulaDeclineJobTest
{
	@Test
	public void decliningTheTermsClosesTheApp() throws Exception
	{
		AppHost host = AppHost.startWithStub(MallProcess.class);
		host.waitForView(12);
		// Checking before the tap ties the finishing to the decline.
		assertFalse(host.activity.get().isFinishing());
		host.tap("decline_button");
		assertTrue(host.activity.get().isFinishing());
		// The default 0 means an absent setting also passes.
		assertEquals(0, StoreSettings.get("EULA_ACCEPTED", 0));
	}
}
