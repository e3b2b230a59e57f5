package com.lanretec.silentstore;

import android.graphics.Color;
import android.os.Environment;

import com.lanretec.framework.ui.layout.LayoutListItem;
import com.lanretec.framework.ui.layout.MainControl;
import com.lanretec.resource.ResourceBundle;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import storestub.StoreStub;

import static org.junit.Assert.*;

/** My Stuff -> My Purchases: locker items and subscriptions from the server; download again; cancel a download. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the list is drawn, pictures decoded from their bytes
public class MyPurchasesJobTest
{
	@Test
	public void purchasesAreListedAndDownloadedAgain() throws Exception
	{
		// the server's locker: a free app delivered earlier and a ringtone pack bought earlier
		AppHost.stub = StoreStub.start(0);
		MyStuffWalk.proxy("page=contentDelivery&catalogObjectId=app_notes");
		MyStuffWalk.proxy("page=contentDelivery&catalogObjectId=app_torch"); // its content comes slowly (catalogue "trickle")
		// Payment is on only for the subscription purchase; it is turned off again before the app
		// runs.
		StoreStub.setPaid(true);
		MyStuffWalk.proxy("page=subscriptionPurchase&selectedSubscriptionOffer=sub_rt5");
		StoreStub.setPaid(false);
		final AppHost host = MyStuffWalk.toMyStuffEntry(0, 7);
		host.runUntil("locker and subscriptions", new Callable<Boolean>() { public Boolean call()
		{
			return MyStuffWalk.rows(host, "items_list").contains("Ringtone 5-Pack");
		} });
		String rows = MyStuffWalk.rows(host, "items_list");
		// Each row is listed as its texts in brackets: name, vendor, type.
		assertTrue(rows, rows.startsWith("[Quick Notes, Example Soft, Application"));
		assertTrue(rows, rows.contains("[Classic Beep, Tone Lab, Ringtone"));
		final LayoutListItem list = (LayoutListItem) host.item("items_list");
		assertEquals("Download", list.getModel().getElementAt(0).buttons[0]);
		host.idleFor(1500); // the rows settle once their icons have come
		// the first row's picture shows through its mask and border shadow: the picture's centre is drawn, not their black
		MainControl.Rect row = list.getElementRect(0);
		MainControl.Item picture = host.item("image0").getItem();
		MainControl.ItemContainer area = (MainControl.ItemContainer) list.getItem();
		// Screen point of the picture's centre: the list's child origin, plus the row offset, plus
		// the picture offset, plus half its size. For example, 0 + 10 + 4 + 24 gives 38.
		assertNotEquals(Color.BLACK, ItemDetailsJobTest.drawnScreen(host).getPixel(area.getChildrenAbsoluteX() + row.left + picture.getX() + picture.getWidth() / 2,
				area.getChildrenAbsoluteY() + row.top + picture.getY() + picture.getHeight() / 2));
		host.tapRow((LayoutListItem) host.item("items_list"), 0);
		host.tap(MyStuffWalk.rowButton(host, "items_list", "button0"));
		host.runUntil("downloaded", new Callable<Boolean>() { public Boolean call()
		{
			return !"Download".equals(list.getModel().getElementAt(0).buttons[0]);
		} });
		File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "quicknotes.apk");
		// 32 * 1024 = 32768 bytes, the whole file. The length grows while writing, so the test
		// polls until it matches.
		host.runUntil("file", new Callable<Boolean>() { public Boolean call() { return apk.length() == 32 * 1024; } });

		// a slow download cancelled from its row before it ends: the row offers Download again, no file is completed
		final int torch = MyStuffWalk.rowIndex(host, "items_list", "Torch,");
		assertEquals("Download", list.getModel().getElementAt(torch).buttons[0]);
		host.tapRow((LayoutListItem) host.item("items_list"), torch);
		host.tap(MyStuffWalk.rowButton(host, "items_list", "button0"));
		host.runUntil("download under way", new Callable<Boolean>() { public Boolean call()
		{
			return ((ListModelEx) list.getModel()).getAppStoreItemAt(torch).downloadStatus == 2; // bytes arriving (not queued)
		} });
		// each progress refresh drops a touch selection, so the row and its Cancel are tapped just after one
		final long seen = ((ListModelEx) list.getModel()).getAppStoreItemAt(torch).currentDownloaded;
		host.runUntil("progress refresh", new Callable<Boolean>() { public Boolean call()
		{
			return ((ListModelEx) list.getModel()).getAppStoreItemAt(torch).currentDownloaded != seen;
		} });
		// During a download, button slot 6 of the row carries Cancel.
		assertEquals(ResourceBundle.getString("TXT_BTN_CANCEL"), list.getModel().getElementAt(torch).buttons[6]);
		host.tapRow((LayoutListItem) host.item("items_list"), torch);
		host.tap(MyStuffWalk.rowButton(host, "items_list", "button6"));
		host.runUntil("cancelled", new Callable<Boolean>() { public Boolean call()
		{
			return "Download".equals(list.getModel().getElementAt(torch).buttons[0]);
		} });
		host.idleFor(9000); // longer than the whole trickled download
		assertEquals("Download", list.getModel().getElementAt(torch).buttons[0]);
		// The partial file stays under the full 32768 bytes.
		assertTrue(new File(apk.getParentFile(), "torch.apk").length() < 32 * 1024);
		// the engine drops the cancelled download's partial data: it is not reported as paused
		StoreEngine.AppStoreItem item = ((ListModelEx) list.getModel()).getAppStoreItemAt(torch);
		// Undefined, not paused: the engine keeps nothing of the cancelled download.
		assertEquals(DownloadEngine.STATUS_UNDEFINED, host.app().ipc.checkDownload(item.id, item.fileName, item.type, item.packageName, 0));
	}
}
