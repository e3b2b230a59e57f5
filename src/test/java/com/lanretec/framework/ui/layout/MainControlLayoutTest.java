/*
 * Checks how the layout engine places and moves items on a 480x800 screen. Each test parses layout
 * XML into item trees, attaches them to one main control and then drives that control with touch
 * events, scroll offsets, movements and text sizes. setUp makes a Robolectric activity the current
 * one before the control is built, and fixes the screen size that every thousandth in the XML is
 * measured against. Scrolling, movements and effects run on the main looper, so those tests poll
 * it through idleUntil before asserting.
 */
package com.lanretec.framework.ui.layout;

import android.app.Activity;
import android.os.Looper;

import com.lanretec.framework.ui.impl.OSUIApplication;
import com.lanretec.framework.ui.layout.impl.OSMainControl;
import com.lanretec.framework.utils.XMLParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainControlLayoutTest
{
	MainControl mc;

	@Before
	public void setUp()
	{
		// The activity must be current before OSMainControl is built, because the control and its
		// items are created against it.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		OSUIApplication.setCurrentActivity(activity);
		mc = new OSMainControl(null);
		// The 480x800 size is the base for every placement below: 1000 units of HEIGHT are 800 px
		// and 1000 units of WIDTH are 480 px.
		mc.onSizeChanged(480, 800);
	}

	static XMLParser.XMLElement xml(String text) throws Exception
	{
		// Parses the UTF-8 bytes of the string into the same element tree that layouts loaded from
		// assets produce.
		return new XMLParser(new ByteArrayInputStream(text.getBytes("UTF-8"))).parseXMLElement();
	}

	LayoutContainerItem show(String layout) throws Exception
	{
		// Builds the item tree and then appends its container to the main control without the
		// flag, so its items are sized against the 480x800 screen.
		LayoutContainerItem root = LayoutItem.createLayout("root", xml(layout));
		mc.appendContainer(root.getContainer(), false);
		return root;
	}

	@Test
	public void layoutXmlIsPlacedInThousandthsOfTheScreen() throws Exception
	{
		// sizes and margins are 1/1000 of the 480x800 screen
		LayoutContainerItem root = show("<Layout>"
			+ "<Item ID=\"top\" HORIZ=\"ll1rr2\" VERT=\"tt\" HEIGHT=\"100\"><TextItem TEXT=\"!TXT_HOME\"/></Item>"
			+ "<Item ID=\"left\" HORIZ=\"ll\" VERT=\"tb\" VERTREF1=\"top\" WIDTH=\"250\" HEIGHT=\"200\" MARGINL=\"25\"><ContainerItem/></Item>"
			+ "<Item ID=\"right\" HORIZ=\"lr\" HORIZREF1=\"left\" VERT=\"tt\" VERTREF1=\"previous\" WIDTH=\"500\" HEIGHT=\"100\"><ContainerItem/></Item>"
			+ "<Item ID=\"bottom\" HORIZ=\"c\" VERT=\"bb\" WIDTH=\"500\" HEIGHT=\"100\"><ContainerItem/></Item>"
			+ "<Item ID=\"fill\" HORIZ=\"rr\" VERT=\"tb1bt2\" VERTREF1=\"top\" VERTREF2=\"bottom\" WIDTH=\"250\" FLAGS=\"hidden\"><ContainerItem/></Item>"
			+ "<Item ID=\"keysOnly\" HORIZ=\"ll\" VERT=\"tt\" FLAGS=\"excludeintouch\"><ContainerItem/></Item>"
			+ "</Layout>");
		// The root takes the whole screen because its items fill the control it was appended to.
		assertEquals(480, root.getWidth());
		assertEquals(800, root.getHeight());
		// HEIGHT 100 is 80 px; "ll1rr2" spans the full width.
		assertPlaced(root.findItem("top"), 0, 0, 480, 80);
		// the left margin (12 px) comes out of the 120 px width
		assertPlaced(root.findItem("left"), 12, 80, 108, 160);
		// "right" starts where "left" ends (x 120); WIDTH 500 is 240 px, and "previous" puts it at
		// the same top (80) as "left".
		assertPlaced(root.findItem("right"), 120, 80, 240, 80);
		// "c" centres 240 px in 480 px, (480 - 240) / 2 = 120; "bb" puts its bottom at 800, so its
		// top is 720.
		assertPlaced(root.findItem("bottom"), 120, 720, 240, 80);
		// "rr" pins 120 px to the right edge (x 360); "tb1bt2" runs from the bottom of "top" (80)
		// to the top of "bottom" (720), which gives 640 px.
		assertPlaced(root.findItem("fill"), 360, 80, 120, 640);
		assertFalse(root.findItem("fill").getVisible());
		// An item flagged excludeintouch is not returned by findItem, even though it sits in the
		// layout.
		assertNull(root.findItem("keysOnly"));
		// "!KEY" text resolves through ResourceBundle
		assertEquals("Home", ((LayoutTextItem)root.findItem("top")).getText());
		assertEquals("Home", LayoutItem.getString("!TXT_HOME"));
		assertEquals("NO_SUCH_KEY", LayoutItem.getString("!NO_SUCH_KEY"));
		// The two characters backslash and n in the text become a line break.
		assertEquals("a\nb", LayoutItem.getString("a\\nb"));
		assertNull(LayoutItem.getString(null));
	}

	static void assertPlaced(LayoutItem item, int x, int y, int width, int height)
	{
		// Compares one string holding the position and size, so a failure shows all four values
		// together, labelled with the item id.
		assertEquals(item.getId(), x + "," + y + " " + width + "x" + height,
			item.getX() + "," + item.getY() + " " + item.getWidth() + "x" + item.getHeight());
	}

	@Test
	public void layoutsLoadFromAssetsAndAMissingOneIsAnError() throws Exception
	{
		// A layout name that is a string is read from the assets by that name.
		LayoutContainerItem row = LayoutItem.createLayout("row", "row_text");
		assertTrue(row.findItem("text0") instanceof LayoutTextItem);
		try
		{
			LayoutItem.createLayout("none", "no_such_layout");
			fail("a missing layout must throw");
		}
		catch (IOException expected)
		{
		}
	}

	@Test
	public void draggingPastTheEndBouncesAndSettlesAtTheLimit() throws Exception
	{
		String row = "<ContainerItem/></Item>";
		LayoutContainerItem root = show("<Layout>"
			+ "<Item ID=\"list\" HORIZ=\"ll1rr2\" VERT=\"tt\" HEIGHT=\"500\"><ContainerItem>"
			+ "<Item ID=\"r0\" HORIZ=\"ll1rr2\" VERT=\"tt\" HEIGHT=\"250\">" + row
			+ "<Item ID=\"r1\" HORIZ=\"ll1rr2\" VERT=\"tb\" VERTREF1=\"previous\" HEIGHT=\"250\">" + row
			+ "<Item ID=\"r2\" HORIZ=\"ll1rr2\" VERT=\"tb\" VERTREF1=\"previous\" HEIGHT=\"250\">" + row
			+ "</ContainerItem></Item></Layout>");
		// Each row is 250 units, which is 200 px, so three rows make 600 px; the list is 500
		// units, which is 400 px. The scroll range is therefore 0 to 600 - 400 = 200.
		final MainControl.ItemContainer list = ((LayoutContainerItem)root.findItem("list")).getContainer();
		// 600 px of rows in a 400 px view
		assertEquals(0, list.getYMinScrollOffset());
		assertEquals(200, list.getYMaxScrollOffset());
		// Offsets set directly are clamped to the range, both above the top and below the bottom.
		list.setScrollOffset(0, 1000);
		assertEquals(200, list.getYScrollOffset());
		list.setScrollOffset(0, -100);
		assertEquals(0, list.getYScrollOffset());

		list.setScrollOffset(0, 200);
		mc.onTouch(MainControl.TOUCHEVENT_PRESS, 240, 350);
		mc.onTouch(MainControl.TOUCHEVENT_DRAG, 240, 250);
		// The finger moves up 600 px from the press, which pushes the content beyond its last row.
		mc.onTouch(MainControl.TOUCHEVENT_DRAG, 240, -250);
		// dragged 500 px past the end (200): with bounce on, the list follows by half
		assertEquals(450, list.getYScrollOffset());
		// On release the list leaves the overshoot and animates back, so the test waits for the
		// scrolling to stop before it checks the offset.
		mc.onTouch(MainControl.TOUCHEVENT_RELEASE, 240, -250);
		idleUntil(new Callable<Boolean>() { public Boolean call() { return !list.isScrolling(); } });
		assertFalse(list.isScrolling());
		assertEquals(200, list.getYScrollOffset());
	}

	/** Runs the main looper until the condition holds or 5 s have passed. */
	static void idleUntil(Callable<Boolean> done) throws Exception
	{
		// On timeout the loop simply ends without failing. The assertions after each call catch a
		// condition that never held.
		long end = System.currentTimeMillis() + 5000;
		while (!done.call() && System.currentTimeMillis() < end)
		{
			// Runs the tasks that are already due on the main looper, then sleeps so that tasks
			// timed by the wall clock can fall due.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void aListInAMovedContainerIsThrownTheWayTheFingerWent() throws Exception
	{
		String row = "HORIZ=\"ll1rr2\" VERT=\"tb\" VERTREF1=\"previous\" HEIGHT=\"250\"><ContainerItem/></Item>";
		// the list fills the screen's lower half (y 400): 600 px of rows in a 400 px view
		LayoutContainerItem root = show("<Layout>"
			+ "<Item ID=\"box\" HORIZ=\"ll1rr2\" VERT=\"bb\" HEIGHT=\"500\"><ContainerItem>"
			+ "<Item ID=\"list\" HORIZ=\"ll1rr2\" VERT=\"tt1bb2\"><ContainerItem>"
			+ "<Item ID=\"r0\" HORIZ=\"ll1rr2\" VERT=\"tt\" HEIGHT=\"250\"><ContainerItem/></Item>"
			+ "<Item ID=\"r1\" " + row + "<Item ID=\"r2\" " + row
			+ "</ContainerItem></Item></ContainerItem></Item></Layout>");
		final MainControl.ItemContainer list = ((LayoutContainerItem)root.findItem("list")).getContainer();
		// The box is 500 units high (400 px) and sits at the bottom, so its top is at 800 - 400 =
		// 400; the list fills the box, so it starts there too.
		assertEquals(400, list.getAbsoluteY());
		list.setScrollOffset(0, 100);
		// a slow flick down: 60 px in 200 ms, 300 px/s
		mc.onTouch(MainControl.TOUCHEVENT_PRESS, 240, 600);
		mc.onTouch(MainControl.TOUCHEVENT_DRAG, 240, 630);
		mc.onTouch(MainControl.TOUCHEVENT_DRAG, 240, 660);
		// Backdates the touch times the control recorded, so the release measures the 60 px move
		// over 200 ms.
		Arrays.fill(mc.previousTime, System.currentTimeMillis() - 200);
		mc.onTouch(MainControl.TOUCHEVENT_RELEASE, 240, 660);
		idleUntil(new Callable<Boolean>() { public Boolean call() { return !list.isScrolling(); } });
		// Moving the finger down lowers the offset, so the throw carries the offset below its
		// starting value of 100.
		assertTrue("thrown back toward the top: " + list.getYScrollOffset(), list.getYScrollOffset() < 100);
	}

	@Test
	public void movementsKeepToTheirChildrenAndLayoutMovesUseTheContainersSpace() throws Exception
	{
		String child = "HORIZ=\"ll\" VERT=\"tt\" WIDTH=\"100\" HEIGHT=\"100\"><ContainerItem/></Item>";
		LayoutContainerItem root = show("<Layout>"
			+ "<Item ID=\"box\" HORIZ=\"rr\" VERT=\"bb\" WIDTH=\"500\" HEIGHT=\"500\"><ContainerItem>"
			+ "<Item ID=\"a\" " + child + "<Item ID=\"b\" " + child + "<Item ID=\"c\" " + child
			+ "</ContainerItem></Item></Layout>");
		final MainControl.ItemContainer box = ((LayoutContainerItem)root.findItem("box")).getContainer();
		// "rr"/"bb" with 500 units place the 240x400 box at 480 - 240 = 240 and 800 - 400 = 400.
		assertEquals(240, box.getX());
		assertEquals(400, box.getY());
		final MainControl.Item a = box.getItem(0), b = box.getItem(1), c = box.getItem(2);

		// a layout move places the child in the box's own space: filling it from its corner
		box.moveItem("a", box.newHorizLayout(5), box.newVertLayout(5), 0, 0, null, 0);
		// The result is relative to the box, which is why it reads 0,0 and not 240,400.
		assertEquals("0,0 240x400", a.getX() + "," + a.getY() + " " + a.getWidth() + "x" + a.getHeight());

		// removing an earlier child keeps a later child's movement on that child
		box.moveItem("c", MainControl.Rect.newRect(100, 200, 48, 80), 100);
		// Removing "a" shifts "c" down by one place among the children, yet the movement must
		// still apply to "c".
		box.removeItem("a");
		idleUntil(new Callable<Boolean>() { public Boolean call() { return !c.getAnimated(); } });
		assertEquals("100,200", c.getX() + "," + c.getY());
		// "b" keeps its place because no movement targeted it.
		assertEquals("0,0", b.getX() + "," + b.getY());

		// clearing the box drops a pending movement
		box.moveItem("b", MainControl.Rect.newRect(100, 200, 48, 80), 1000);
		box.clearItems();
		assertEquals(0, box.itemCount());
		// clearItems must stop the animation of an item it drops, not only remove the item.
		assertFalse(b.getAnimated());
	}

	@Test
	public void anEntranceEffectEndsOnceWhenItsTimeIsUp() throws Exception
	{
		final int[] ended = new int[1];
		// The anonymous subclass counts how often the end of the entrance effect is reported.
		final MainControl.ItemContainer probe = new OSMainControl.OSItemContainer() {
			public void entranceEffectEnded() { ended[0]++; } };
		probe.setEffect(1, 200);
		MainControl.ItemContainer root = show("<Layout/>").getContainer();
		root.appendItem(probe, root.newHorizLayout(5), root.newVertLayout(5), 0, 0, null, 0);
		root.layoutItems();
		// The return value is the 200 ms duration passed to setEffect.
		assertEquals(200, probe.startEntranceEffect());
		idleUntil(new Callable<Boolean>() { public Boolean call() {
			// Polling stops once the bits of this mask in the probe's state are clear. Until then,
			// the end of the effect must not have been reported.
			if ((probe.state & 0xc00) == 0)
				return true;
			assertEquals("ended while it still runs", 0, ended[0]);
			return false; } });
		// The end is reported exactly once, and the probe finishes at its laid-out position.
		assertEquals(1, ended[0]);
		assertEquals(0, probe.getY());
	}

	@Test
	public void wrappedTextBreaksIntoLinesAndMaxLinesTruncates() throws Exception
	{
		String text = "TEXT=\"ab cd ab cd\\nab\"";
		LayoutTextItem wrapped = (LayoutTextItem)LayoutItem.createLayoutItem("TextItem", "w", xml("<TextItem " + text + " FLAGS=\"wrap\"/>"));
		MainControl.ItemText item = (MainControl.ItemText)wrapped.getItem();
		// room for exactly two words a line
		int width = item.getFontWidth("ab ") + item.getFontWidth("cd ");
		item.setSize(width, 0);
		// The escaped newline forces a third line holding the final "ab".
		assertEquals(3, item.getLineCount());
		assertEquals("ab cd ", item.getLine(0));
		assertEquals("ab cd", item.getLine(1));
		assertEquals("ab", item.getLine(2));
		// Height with wrapping is the line count times the font height.
		assertEquals(3 * item.getFontHeight(), item.getHeight());

		LayoutTextItem limited = (LayoutTextItem)LayoutItem.createLayoutItem("TextItem", "m", xml("<TextItem " + text + " FLAGS=\"wrap\" MAXLINES=\"2\"/>"));
		item = (MainControl.ItemText)limited.getItem();
		item.setSize(width, 0);
		assertEquals(2, item.getLineCount());
		// With MAXLINES 2, the text left over is cut and the last kept line ends in an ellipsis.
		assertTrue(item.getLine(1), item.getLine(1).endsWith("..."));

		LayoutTextItem single = (LayoutTextItem)LayoutItem.createLayoutItem("TextItem", "s", xml("<TextItem " + text + "/>"));
		item = (MainControl.ItemText)single.getItem();
		item.setSize(width, 0);
		// Without the wrap flag, the text stays on one line at the same width.
		assertEquals(1, item.getLineCount());
	}
}
