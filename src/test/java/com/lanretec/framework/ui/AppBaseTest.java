package com.lanretec.framework.ui;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The view stack of AppBase through views that register themselves as ViewBase does. StoreApp needs
 * the whole app, so a minimal AppBase and ViewBase stand in for it here.
 */
public class AppBaseTest
{
	private final List<String> log = new ArrayList<String>();

	private class TestApp extends AppBase
	{
		/**
		 * AppBase gets null because nothing in these tests needs what would be passed there.
		 */
		TestApp() { super(null); }
		public void onCreate() { }
		public void onDestroy() { }
		public String getProcessIdentifier() { return "test"; }
		protected String getProductIdentifier() { return "test"; }
		public void clearStartedBySystemFlag() { }
		public boolean isStartedBySystemFlagSet() { return false; }
	}

	private class TestView extends ViewBase
	{
		final int id;
		Object params;
		TestView(int id) { this.id = id; }
		public void onActivate(Object arg) { params = arg; log.add("+" + id); }
		public void onDeactivate() { log.add("-" + id); }
		public ControlBase getControl() { return null; }
		public int getId() { return id; }
	}

	@Test
	public void pushBackJumpAndEmptyStack()
	{
		AppBase app = new TestApp();
		TestView a = new TestView(1), b = new TestView(2), c = new TestView(3);
		Object pa = new Object(), pb = new Object(), pc = new Object();

		app.setView(1, pa);
		app.setView(2, pb);
		// The log shows no -2 before +3, so view 2 is not deactivated on this call.
		app.setViewEx(3, pc, false);
		assertSame(c, app.getCurrentView());
		assertEquals("[+1, -1, +2, +3]", log.toString());

		// back: the previous view comes again with the very params object it had
		b.params = null;
		assertTrue(app.setPreviousView());
		assertSame(b, app.getCurrentView());
		assertSame(pb, b.params);
		assertTrue(app.setPreviousView());
		assertSame(pa, a.params);
		assertEquals("[+1, -1, +2, +3, -3, +2, -2, +1]", log.toString());
		// At the bottom of the stack, going back returns false and leaves the current view in
		// place.
		assertFalse(app.setPreviousView());
		assertSame(a, app.getCurrentView());

		// jump clears the stack
		app.setView(2, pb);
		// After a jump there is no way back, even though view 2 was opened just before it.
		app.jumpSetView(3, pc);
		assertSame(c, app.getCurrentView());
		assertFalse(app.setPreviousView());
		assertSame(c, app.getCurrentView());

		// reload: the current view again, with its params
		c.params = null;
		log.clear();
		// A reset deactivates and then reactivates the same view.
		app.resetCurrentView();
		assertEquals("[-3, +3]", log.toString());
		assertSame(pc, c.params);
	}
}
