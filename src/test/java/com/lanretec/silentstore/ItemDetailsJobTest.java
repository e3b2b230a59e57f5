package com.lanretec.silentstore;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.lanretec.framework.ui.layout.LayoutButtonItem;
import com.lanretec.framework.ui.layout.LayoutImageItem;
import com.lanretec.framework.ui.layout.LayoutListItem;
import com.lanretec.framework.ui.layout.LayoutTextItem;
import com.lanretec.framework.ui.layout.MainControl;
import com.lanretec.framework.ui.layout.impl.OSMainControl;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static com.lanretec.silentstore.BrowseJobTest.*;
import static org.junit.Assert.*;

/** Item details with more/less, screenshots, recommended items and rating one of them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // pictures are decoded from their bytes, as on a device
public class ItemDetailsJobTest
{
	@Test
	public void detailsScreenshotsMoreLessRecommendedAndRate() throws Exception
	{
		final AppHost host = startToHome(MallProcess.class, null);
		tapElement(host, "stores_list", 0);
		waitForList(host, 18, "categories_list");
		tapElement(host, "categories_list", 0);
		waitForList(host, 2, "items_list");
		// names joins the row names with commas; the first entry is row 0.
		assertEquals("Quick Notes", names(host, "items_list").split(",")[0]);
		tapElement(host, "items_list", 0);
		waitForList(host, 8, "may_also_like");
		assertEquals("Quick Notes", text(host, "item_title"));
		assertEquals("Example Soft", text(host, "item_sub_title"));
		assertEquals("(12)", text(host, "rate_counter"));
		assertEquals("Tools", text(host, "bread_crumbs_cont"));

		// the item's picture from the server is decoded when the page is drawn
		assertTrue(((LayoutImageItem) host.item("item_image")).getImage().endsWith("/img/app_notes.png"));
		// The image item's cached bitmap is read after a full draw; null means nothing was decoded
		// and drawn.
		assertNotNull("the picture is drawn", drawnBitmap(host, "item_image"));

		// more gives the description the screenshots' room, less takes it back
		LayoutButtonItem more = (LayoutButtonItem) host.item("more_button");
		// The collapsed height is the baseline that Less must restore exactly.
		int shortHeight = host.item("desc_main_cont").getHeight();
		host.tap("more_button");
		assertEquals("Less", more.getLabel());
		assertTrue(host.item("desc_main_cont").getHeight() > shortHeight);
		host.tap("more_button");
		assertEquals("More", more.getLabel());
		assertEquals(shortHeight, host.item("desc_main_cont").getHeight());

		// a screenshot opens the preview gallery at that screenshot, one a page; a swipe brings the next
		assertEquals(3, ((LayoutListItem) host.item("screenshot_list")).getModel().getElementCount());
		tapElement(host, "screenshot_list", 1);
		// The preview gallery reuses the id screenshot_list, so the item is looked up again once
		// view 4 is shown.
		waitForList(host, 4, "screenshot_list");
		assertEquals("Quick Notes", text(host, "caption"));
		LayoutListItem gallery = (LayoutListItem) host.item("screenshot_list");
		assertEquals(3, gallery.getModel().getElementCount());
		// One screenshot a page: three screenshots give three pages. Pages count like elements, so
		// tapping screenshot 1 opens page 1.
		assertEquals(3, gallery.getMaxPages());
		assertEquals(1, gallery.getPage());
		assertTrue("the tapped screenshot shows whole", shownWhole(gallery, 1));
		MainControl.Item it = gallery.getItem();
		float y = it.getAbsoluteY() + it.getHeight() / 2f;
		// A right-to-left drag across the middle 60% moves one page forward. For example, width
		// 480 drags from x 384 to x 96.
		drag(host, it.getAbsoluteX() + it.getWidth() * 0.8f, y, it.getAbsoluteX() + it.getWidth() * 0.2f, y);
		assertEquals(2, gallery.getPage());
		assertTrue("the next screenshot shows whole", shownWhole(gallery, 2));
		back(host);
		waitForList(host, 8, "may_also_like");

		// the "You may also like" tab: rate the first recommended item, then open it
		tapElement(host, "buttons", 1);
		assertTrue(host.item("may_also_like").getVisible());
		assertEquals("Weather Now,Torch", names(host, "may_also_like"));
		// button0 of the first recommended row opens the rate dialog, titled with that item's
		// name.
		tapElement(host, "may_also_like", 0, "button0");
		assertEquals("Weather Now", ((LayoutTextItem) global("title")).getText());
		host.tap(global("positive").getItem());
		host.idleFor(1000);
		assertNull("the rate dialog closes", global("dialog"));
		tapElement(host, "may_also_like", 0);
		// Both the view id and the title are checked: view 8 is still showing the previous item
		// until the new details load.
		host.runUntil("Weather Now details", new java.util.concurrent.Callable<Boolean>() { public Boolean call() {
			return host.currentViewId() == 8 && "Weather Now".equals(text(host, "item_title")); } });
		// The count shown comes from the server after the rating, not from the dialog.
		assertEquals("the server counted the new rating", "(5)", text(host, "rate_counter"));
	}

	/** Whether the list's element lies whole inside the list. */
	static boolean shownWhole(LayoutListItem list, int index)
	{
		MainControl.Rect r = list.getElementRect(index);
		// The rect is relative to the list: "whole" means within 0 to width and 0 to height.
		return r.left >= 0 && r.top >= 0 && r.right <= list.getItem().getWidth() && r.bottom <= list.getItem().getHeight();
	}

	/** Draws the screen and answers the bitmap that the image item drew, or null. */
	static Bitmap drawnBitmap(AppHost host, String id) throws Exception
	{
		drawnScreen(host);
		// cachedBitmap is private to the image item, so it is read by reflection.
		Field bitmap = OSMainControl.OSItemImage.class.getDeclaredField("cachedBitmap");
		bitmap.setAccessible(true);
		return (Bitmap) bitmap.get(host.item(id).getItem());
	}

	/** Draws the screen and answers it. */
	static Bitmap drawnScreen(AppHost host)
	{
		View view = AppHost.layoutView(host.activity.get().getWindow().getDecorView());
		// The layout view must already be laid out: Bitmap.createBitmap throws for a zero width or
		// height.
		Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
		return screen;
	}
}
