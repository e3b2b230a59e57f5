package com.lanretec.silentstore;

import android.os.Environment;

import com.lanretec.framework.ui.layout.LayoutListItem;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import storestub.StoreStub;

import static org.junit.Assert.*;

/** Job 12: My Stuff -> My Purchases: locker items and subscriptions from the server; download again. */
@RunWith(RobolectricTestRunner.class)
public class MyPurchasesJobTest
{
	@Test
	public void purchasesAreListedAndDownloadedAgain() throws Exception
	{
		// the server's locker: a free app delivered earlier and a ringtone pack bought earlier
		AppHost.stub = StoreStub.start(0);
		MyStuffWalk.proxy("page=contentDelivery&catalogObjectId=app_notes");
		StoreStub.setPaid(true);
		MyStuffWalk.proxy("page=subscriptionPurchase&selectedSubscriptionOffer=sub_rt5");
		StoreStub.setPaid(false);
		final AppHost host = MyStuffWalk.toMyStuffEntry(0, 7);
		host.runUntil("locker and subscriptions", new Callable<Boolean>() { public Boolean call()
		{
			return MyStuffWalk.rows(host, "items_list").contains("Ringtone 5-Pack");
		} });
		String rows = MyStuffWalk.rows(host, "items_list");
		assertTrue(rows, rows.startsWith("[Quick Notes, Example Soft, Application"));
		assertTrue(rows, rows.contains("[Classic Beep, Tone Lab, Ringtone"));
		final LayoutListItem list = (LayoutListItem) host.item("items_list");
		assertEquals("Download", list.getModel().getElementAt(0).buttons[0]);
		MyStuffWalk.tapElement(host, "items_list", 0);
		host.tap(MyStuffWalk.rowButton(host, "items_list", "button0"));
		host.runUntil("downloaded", new Callable<Boolean>() { public Boolean call()
		{
			return !"Download".equals(list.getModel().getElementAt(0).buttons[0]);
		} });
		File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "quicknotes.apk");
		host.runUntil("file", new Callable<Boolean>() { public Boolean call() { return apk.length() == 32 * 1024; } });
	}
}
