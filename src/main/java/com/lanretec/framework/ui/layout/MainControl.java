/*
 * Runs a retained UI tree behind a single MainControl instance, whose platform subclass supplies
 * drawing, fonts, screen size and item factories. Raw touch and key input enters through onTouch
 * and onKey. onTouch turns a fast release into a throw carrying a velocity, and each event goes
 * either to the item holding the touch capture or down from the root ItemContainer. Each
 * ItemContainer places its children by rules that reference the parent or earlier siblings,
 * measured in thousandths of the screen. It also scrolls them by drag, throw, held keys, pages or
 * cyclic wrap, animates child movements and its own entrance or exit effect on one repeating
 * timer, and moves key focus between children. Redraw requests and change marks climb from an Item
 * through its parents to the control's redraw(Rect). ItemText wraps, truncates or tickers its
 * text, and ItemImage derives scale and offsets from the image size.
 */
package com.lanretec.framework.ui.layout;

import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.SCTimer;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/*
 * Контрол, объединяющий в себе все контролы
 */
/**
 * Base of the layout controls. Holds nested helpers for item containers and text items:
 * transition effects, movement records, child layout descriptions, and text splitting,
 * truncation and sizing.
 */
public abstract class MainControl {
	protected static final String LOG_TAG = "FW_UI"; 

	/**
	 * Touch event codes. onTouch records history on PRESS and DRAG and may turn a RELEASE into
	 * THROW_RELEASE; ScrollData.handleTouch switches on the same values as literals (0 down, 1
	 * move, 2 release, 5 throw, -1 cancel).
	 */
	public static final int TOUCHEVENT_DRAG = 1;
	public static final int TOUCHEVENT_RELEASE = 2;
	public static final int TOUCHEVENT_CLICK = 3;
	public static final int TOUCHEVENT_UNCLICK = 4;
	
	public static final int TOUCHEVENT_THROW_RELEASE = 5;
	/**
	 * Minimum release speed, in pixels per second, at which onTouch reports a release as
	 * TOUCHEVENT_THROW_RELEASE instead of a plain release.
	 */
	protected static int THROW_TOLERANCE = 250;
	/**
	 * Throw scrolling in doScroll stops once both speeds fall below this many pixels per second;
	 * onSizeChanged recomputes it as width*height/5000, so a 480x800 screen gives 76.
	 */
	protected static int THROW_STOP_SPEED = 50;

	/**
	 * PRESS restarts the touch history in onTouch; CANCEL is sent by touchCapture to an item that
	 * loses the capture, and ScrollData.handleTouch answers it by restoring the offset from before
	 * the drag.
	 */
	public static final int TOUCHEVENT_PRESS = 0;
	public static final int TOUCHEVENT_CANCEL = -1;

	/**
	 * Values a subclass returns from getTouchMode.
	 */
	public static final int TOUCHMODE_NORMAL = 1;
	public static final int TOUCHMODE_SCREEN_CLICK = 2; 
	public static final int TOUCHMODE_NONE = 0;

	public static final int KEY_EVENT_TIMEOUT = 250;
	
	/**
	 * Key event phases. ItemContainer.onKey and ScrollData.handleKey treat 1 (KEYEVENT_KEY) as the
	 * press that moves focus or starts scrolling and 2 as the release that ends key scrolling;
	 * MainControl.onKey watches 0 and 2 for its debug keys.
	 */
	public static final int KEYEVENT_PRESS = 0;
	public static final int KEYEVENT_KEY = 1;
	public static final int KEYEVENT_RELEASE = 2;

	/**
	 * Key codes are compared as literals further down: ItemContainer.onKey and
	 * ScrollData.handleKey use -3 up, -4 down, -6 right and -7 left.
	 */
	public static final int KEYCODE_LSK = -1;
	public static final int KEYCODE_RSK = -2;
	public static final int KEYCODE_UP = -3;
	public static final int KEYCODE_DOWN = -4;
	public static final int KEYCODE_OK = -5;
	public static final int KEYCODE_RIGHT = -6;
	public static final int KEYCODE_LEFT = -7;
	public static final int KEYCODE_SEND = -8;
	public static final int KEYCODE_CLEAR = -9;

	public static final int KEYCODE_VOLUME_UP = -10;
	public static final int KEYCODE_VOLUME_DOWN = -11;
	public static final int KEYCODE_SPEAKER = -12;
	
	public static final int KEYCODE_DELETE = -13;
	public static final int KEYCODE_SEARCH = -14;

	/**
	 * Action codes; getActionName maps each one to its constant name for logging.
	 */
	public static final int ACTION_PRESS = 0;
	public static final int ACTION_DRAG_OR_REPEAT = 1;
	public static final int ACTION_RELEASE = 2;
	public static final int ACTION_CHANGED = 3;
	public static final int ACTION_OK = 4;
	public static final int ACTION_CONTEXT = 5;
	
	/**
	 * FRAME_TIMEOUT equals the 10 ms re-arm in scTimerOnTimer; the ticker values equal the literal
	 * 100, 2000 and 5 used by ItemText, and 500 equals the duration used for animated snap-back
	 * scrolls.
	 */
	static final int FRAME_TIMEOUT = 10;
	static final int TICKER_FRAME_TIMEOUT = 100;
	static final int TICKER_TIMEOUT = 2000;
	static final int TICKER_STEP = 5;
	static final int IMMEDIATE_SCROLL_TIMEOUT = 500;
	
	/**
	 * Capability bit that startEntranceEffect and startExitEffect test through
	 * getPlatformsCapabilities before running any effect.
	 */
	public static final int CAPFLAG_EFFECTS = 1;

	/**
	 * The single active control. ItemContainer.appendItem and removeItem call
	 * sInstance.resetNativeInput() directly, so it must be set before children are added or
	 * removed.
	 */
	protected static MainControl sInstance = null;

	/**
	 * Screen size shared by every container; calcLayout and ItemText turn thousandths into pixels
	 * with it. onSizeChanged sets it, and appendContainer fills it from the subclass while it is
	 * still zero.
	 */
	protected static int screenWidth, screenHeight;
	
	/**
	 * Key scrolling speed in pixels per second, set by handleKey. doScroll adds 20% on top through
	 * SCROLL_DELTA_ACCELERATION, so a key held for 2 s moves 15*2*1.2 = 36 pixels.
	 */
	protected static float SCROLL_INITIAL_DELTA = 15;
	protected static float SCROLL_DELTA_ACCELERATION = 0.2f;
	/**
	 * Finger travel, in pixels along the dominant axis, before a move starts drag scrolling;
	 * onSizeChanged recomputes it as width*height/10000, e.g. 38 for 480x800.
	 */
	protected static int TOUCH_TOLERANCE = 5;
	/**
	 * Length of the drag ring buffer in onTouch; release speed is measured against the sample
	 * written this many drags earlier.
	 */
	static final int TOUCH_HISTORY = 3;  
    /**
     * With bounce, dragging past an end moves the content at half rate and a throw may overshoot
     * before doScroll pulls it back; without bounce, offsets are held at the ends.
     */
    protected static boolean ALLOW_SCROLL_BOUNCE = true;  

	static {
		// Read once when the class is loaded; changing the configuration parameter later does not
		// change ALLOW_SCROLL_BOUNCE.
		String s = UtilsOS.getConfigParameter("DISABLE_SCROLL_BOUNCE");
    	if ("1".equals(s)) {
    		ALLOW_SCROLL_BOUNCE = false;
    	}
    }

	/**
	 * Writes one log line prefixed with the millisecond part of the current time, formatted
	 * through CommonUtils.format.
	 */
	protected static void log(String format, Object[] params) {
		// 1000 plus the remainder is always four digits (1000..1999), so dropping the first
		// character below leaves a zero-padded millisecond field: 7 ms gives "1007: " and then
		// "007: ".
		long timestamp = 1000 + System.currentTimeMillis() % 1000;
		String s = timestamp + ": ";
    	s = s.substring(1) + CommonUtils.format(format, params);
		FactoryLogger.getLogger().write(s);
	}   

	/**
	 * Returns the ACTION_ constant name for a code, or "wrong action" for any value outside 0..5.
	 */
	public static String getActionName(int action) {
		String ret = "wrong action";
		switch(action) {
		case ACTION_PRESS:
			ret = "ACTION_PRESS";
			break;
		case ACTION_DRAG_OR_REPEAT:
			ret = "ACTION_DRAG_OR_REPEAT";
			break;
		case ACTION_RELEASE:
			ret = "ACTION_RELEASE";
			break;
		case ACTION_CHANGED:
			ret = "ACTION_CHANGED";
			break;
		case ACTION_OK:
			ret = "ACTION_OK";
			break;
		case ACTION_CONTEXT:
			ret = "ACTION_CONTEXT";
			break;
		}
		return ret;
	}

	/**
	 * Rounds to the nearest int, with exact halves going toward zero: 2.5 gives 2, 2.6 gives 3,
	 * -2.5 gives -2 and -2.6 gives -3. The int cast already truncates toward zero, so only a
	 * remainder above one half moves the result.
	 */
	protected static int roundFloat(float f) {
		int i = (int)f;
		if (f > 0 && f - i > 0.5f) {
			i++;
		} else if (f < 0 && f - i < -0.5f) {
			i--;
		}
		return i;
	}

	public static MainControl getInstance() {
		return sInstance;
	}
	
	/**
	 * Resets native input before release() so the subclass can drop its input state first, then
	 * clears the singleton; does nothing when no instance is set.
	 */
	public static void releaseInstance() {
		if (sInstance != null) {
			sInstance.resetNativeInput();
			sInstance.release();
			sInstance = null;
		}
	}
	/**
	 * Hook for subclasses; the base has nothing to free.
	 */
	public void release()	{
	}
	
	/**
	 * Called before the instance is released and at the start of every appendItem and removeItem
	 * on any container.
	 */
	public abstract void resetNativeInput();

	/**
	 * Stores the new screen size in the shared statics, resizes the root container and rescales
	 * the touch thresholds to the screen area.
	 */
	public void onSizeChanged(int width, int height) {
		screenWidth = width;
		screenHeight = height;

		// The root is resized only when its size really differs, so repeated notifications with
		// the same size do not start another layout pass.
		if (container != null && (container.width != width || container.height != height)) {
			FactoryLogger.getLogger().write("setSize: "+width + ", " + height);
			container.setSize(width, height);
		}
		
		// Both thresholds grow with the screen area; for 480x800 the tolerance is 384000/10000 =
		// 38 px and the stop speed 384000/5000 = 76 px/s.
		TOUCH_TOLERANCE = screenWidth * screenHeight/10000;
		THROW_STOP_SPEED = screenWidth * screenHeight/5000;
	}

	public abstract void show();

    public abstract int getTouchMode();

	/**
	 * Ring buffer of the last TOUCH_HISTORY touch samples; curr is the slot written next, which
	 * after a full cycle is also the oldest sample.
	 */
	int[] previousX = new int[TOUCH_HISTORY];
	int[] previousY = new int[TOUCH_HISTORY];
	long[] previousTime = new long[TOUCH_HISTORY];
	int curr;
	/**
	 * Root container. While it is null, onTouch and onKey ignore input and return false.
	 */
	protected ItemContainer container;
	
	/**
	 * Keeps a short history of drag points so a release can be classified as a throw, then passes
	 * the event to the captured item if there is one, otherwise to the root container, and returns
	 * whether it was handled.
	 */
	public boolean onTouch(int touchEvent, int x, int y) {
		boolean handled = false;
		if(container != null) {
			long now = System.currentTimeMillis();

			switch (touchEvent) {
			case TOUCHEVENT_PRESS:
				// Every slot is filled with the press point, so a release after fewer than
				// TOUCH_HISTORY drags still measures speed from the press.
				curr = 0;
				for (int i = 0; i< TOUCH_HISTORY; i++) {
					previousX[i] = x;
					previousY[i] = y;
					previousTime[i] = now;
				}
				break;
			case TOUCHEVENT_DRAG:
				// The newest sample overwrites the oldest one, then curr moves on to what is now
				// the oldest.
				previousX[curr] = x;
				previousY[curr] = y;
				previousTime[curr] = now;
				
				curr = (curr + 1) % TOUCH_HISTORY;
				break;
			case TOUCHEVENT_RELEASE:
				// Slot curr holds the sample from up to TOUCH_HISTORY drags ago; the time check
				// keeps timeDiff above zero before dividing by it.
				if (now > previousTime[curr]) {
					long timeDiff = now - previousTime[curr];
					int pressedX = previousX[curr];
					int pressedY = previousY[curr];
					// Straight-line speed from that older sample to the release point: 120 px in
					// 100 ms gives 1200 px/s, which passes THROW_TOLERANCE.
					float speed = (float)Math.sqrt(
							(x - pressedX) * (x - pressedX) + 
							(y - pressedY) * (y - pressedY)
							) / timeDiff * 1000;   // speed in pixel/s
					
					if (speed >= THROW_TOLERANCE) {
						touchEvent = TOUCHEVENT_THROW_RELEASE;
						// For a throw, x and y stop being positions and become signed finger
						// velocities in px/s; a 120 px leftward move in 100 ms gives x = -1200.
						// ScrollData.scrollThrow reads them as speeds.
						x = (int) ((x - pressedX) * 1000 / timeDiff);
						y = (int) ((y - pressedY) * 1000 / timeDiff);
					} 
				}
				break;
			}

			// A captured item receives every touch, even outside its bounds. Coordinates are
			// shifted into its parent's child space, which includes the parent's scroll offset;
			// a throw's speeds are not positions and stay as they are.
			if (touchItem != null) {
				if (touchItem.parent != null && touchEvent != TOUCHEVENT_THROW_RELEASE) {
					x -= touchItem.parent.getChildrenAbsoluteX();
					y -= touchItem.parent.getChildrenAbsoluteY();
				}
				handled = touchItem.onTouch(touchEvent, x, y);
			} else {
				handled = container.onTouch(touchEvent, x, y);
			}
		}
		return handled;
	}
	
	/**
	 * Platform repaint of an area in screen coordinates; a container with no parent calls it with
	 * its dirty rectangle.
	 */
	protected abstract void redraw(Rect rect);

	/**
	 * Held-down state of key codes 49, 50 and 51, tracked only in debug builds; while all three
	 * are held, each key event toggles the item dump.
	 */
	boolean isOnePressed = false;
	boolean isTwoPressed = false;
	boolean isThreePressed = false;

	/**
	 * In debug builds, watches for the dump toggles before the key reaches the root container; the
	 * key is forwarded to the container in every case.
	 */
	protected boolean onKey(int keyEvent, int keyCode) {
		boolean handled = false;
		if(container != null) {
			if (UtilsOS.isDebug()) {
				if (keyEvent == KEYEVENT_PRESS) {
					switch (keyCode) {
						case 49: isOnePressed = true; break;
						case 50: isTwoPressed = true; break;
						case 51: isThreePressed = true; break;
					}
				} else if (keyEvent == KEYEVENT_RELEASE) {
					switch (keyCode) {
						case 49: isOnePressed = false; break;
						case 50: isTwoPressed = false; break;
						case 51: isThreePressed = false; break;
					}
				}

				// Any of the listed codes pressed, or the full chord held, triggers the dump
				// logic. Code 96 switches the dump on; the other codes and the chord toggle it.
				if ((keyEvent == KEYEVENT_PRESS && (keyCode == 32768 || keyCode == -24480 || keyCode == 96 || keyCode == 126)) ||
						(isOnePressed && isTwoPressed && isThreePressed)) {
					if (keyCode == 32768 || keyCode == -24480 || keyCode == 126 || (isOnePressed && isTwoPressed && isThreePressed)) {
						isDumpItems = !isDumpItems;
					} else {
						isDumpItems = (keyCode == 96);
					}
					if (isDumpItems) {						
						dumpItems(container, "");
					}
					// The root area is repainted whether the dump was switched on or off.
					redraw(container.rect());
				}
			}
			handled = container.onKey(keyEvent, keyCode);
		}
		return handled;
	}
	
    /**
     * Static, so the flag is shared by every MainControl instance.
     */
    static protected boolean isDumpItems = false;

    /**
     * Logs the item, then for containers its scroll offsets, its itemsRect and each child layout
     * record, recursing into children with two more spaces of indent per level.
     */
    protected void dumpItems(Item item, String offset) {
    	log(offset + item, null);
    	if (item instanceof ItemContainer) {
    		ItemContainer cont = (ItemContainer)item;
        	log(offset + "Scroll: {0}, {1} ({2})", new Object[] {new Integer(cont.xScrollOffset), new Integer(cont.yScrollOffset), cont.itemsRect});
        	for (int i = 0; i < cont.itemsCount; i++) {
        		ItemContainer.ChildItemLayout it = cont.items[i];
            	log(offset + "  {0}: {1}", new Object[] {new Integer(i), it.toString()});
            	dumpItems(it.item, offset + "  ");
        	}
    	}
    }

    /**
     * Same toggle as the debug keys; the root container must exist because its rect is repainted.
     */
    public void dumpItems() {
        isDumpItems = !isDumpItems;
        if (isDumpItems) {
        	dumpItems(container, "");
        }
		redraw(container.rect());
    }
    
    /**
     * Item that currently owns the touch stream; onTouch sends it every event. Item.onRemove
     * clears it when the owner is removed.
     */
    protected Item touchItem;
    /**
     * A new capture first sends CANCEL with 0,0 to a different current owner so it can abandon its
     * drag. A release clears the capture only when it comes from the current owner, so a late
     * release from a displaced item cannot drop the new one.
     */
    public void touchCapture(Item item, boolean isAdd) {
   		if (isAdd) {
			if (touchItem != null && touchItem != item) {
				touchItem.onTouch(TOUCHEVENT_CANCEL, 0, 0);
			}
			touchItem = item;
		} else if (touchItem == item) {
			touchItem = null;
		}
    }

    public Item touchItem() {
    	return touchItem;
    }

	/**
	 * Base report: effects are supported. A subclass returning 0 makes startEntranceEffect and
	 * startExitEffect return 0 without animating or calling the end callbacks.
	 */
	public int getPlatformsCapabilities() {
		return CAPFLAG_EFFECTS;
	}

	public ItemContainer mainContainer() {
		return container;
	}
	
	/**
	 * Removes every child of the root; the root container must already exist.
	 */
	public void removeAllContainers() {
		container.clearItems();
	}
	
	/**
	 * Appends a screen-sized child stretched between the parent's edges (no reference ids, so both
	 * references are the parent) at 1000 thousandths, then sizes it to the screen at once instead
	 * of waiting for a layout pass.
	 */
	public void appendContainer(ItemContainer item, boolean focus) {
		container.appendItem(item, container.newHorizLayout(ItemContainer.HORIZ_LEFT_TO_LEFT_FIRST_RIGHT_TO_RIGHT_SECOND), 
				container.newVertLayout(ItemContainer.VERT_TOP_TO_TOP_FIRST_BOTTOM_TO_BOTTOM_SECOND), 1000, 1000, null, 
				focus ? ItemContainer.ITEMFLAG_FOCUSABLE : 0);
		// The shared screen size is still zero before the first onSizeChanged, so the subclass is
		// asked directly.
		if (screenWidth == 0 || screenHeight == 0)	{
			screenWidth = getScreenWidth();
			screenHeight = getScreenHeight();
		}
		// The item is sized when either dimension is known; if both are still zero, the next
		// layout pass sizes it.
		if (screenWidth != 0 || screenHeight != 0) {
			item.setSize(screenWidth, screenHeight);
		}
		// setFocused(true) calls the root's focus(), which scrolls the new child into view and
		// notifies the layout item.
		if (focus) {
			item.setFocused(true);
		}
		container.redraw();
	}

	/**
	 * Appends a child at a fixed rectangle: it is added with parent-relative left and top rules
	 * and zero size, then given targetRect directly as its size and position.
	 */
	public void appendContainer(ItemContainer item, Rect targetRect, boolean focus) {
		container.appendItem(item, container.newHorizLayout(ItemContainer.HORIZ_LEFT_TO_LEFT), 
				container.newVertLayout(ItemContainer.VERT_TOP_TO_TOP), 0, 0, null, 
				focus ? ItemContainer.ITEMFLAG_FOCUSABLE : 0);
		// The new record is the last slot because appendItem adds at the end; its touch-device
		// flag check cannot drop it, since itemFlags here is 0 or 2.
		ItemContainer.ChildItemLayout childItem = container.items[container.itemsCount - 1];
		// targetRect is stored by reference, so later layout passes write their results into the
		// caller's Rect object.
		childItem.calcedRect = targetRect;
		childItem.item.setSize(childItem.calcedRect.getWidth(), childItem.calcedRect.getHeight());
		childItem.item.setPosition(childItem.calcedRect.left, childItem.calcedRect.top);
		childItem.item.redraw();
		if (focus) {
			item.setFocused(true);
		}
		container.redraw();
	}

	/**
	 * Removes the first child found by id (searching from the newest) and repaints the root.
	 */
	public void removeContainer(String contId) {
		container.removeItem(contId);
		container.redraw();
	}

	public ItemContainer getContainer() {
		return container;
	}

	public abstract ItemContainer createItemContainer(String id);

	public abstract ItemImage createItemImage(String id);

	public abstract ItemText createItemText(String id);

	public abstract String[] getLayoutPath();

	/**
	 * Queried by appendContainer while the shared screen size is still zero.
	 */
	public abstract int getScreenHeight();

	public abstract int getScreenWidth();

    /**
     * A container of Items.
     */
	// state: 0x80 scrolls horizontally, 0x100 vertically
	// flags: 0x10 scrolls by pages, 0x80/0x800 and 0x100/0x1000 lift the horizontal/vertical limits
	public abstract static class ItemContainer extends Item implements SCTimer.SCTimerListener {
		/**
		 * Direction codes for findItemInDirection; ItemContainer.onKey passes the same values as
		 * the literals 0..3.
		 */
		protected static final int DIRECTION_LEFT    = 0;
		protected static final int DIRECTION_RIGHT   = 1;
		protected static final int DIRECTION_UP      = 2;
		protected static final int DIRECTION_DOWN    = 3;

		/**
		 * Results of itemById. A layout reference of -2 (parent) is also the default when no
		 * reference id is given, calcLayout treats -1 like the parent, and -3 means the child just
		 * before the one being laid out.
		 */
		public static final int REF_NOT_FOUND    = -1;
		public static final int REF_PARENT		 = -2;
		public static final int REF_PREVIOUS	 = -3;
		
		/**
		 * Effect types for setEffect, where 0 removes the effect. FLY types start the container
		 * outside its parent on one side; RESIZE types start it collapsed to zero width or height
		 * at one edge.
		 */
		public static final int EFFECT_NONE = 0;
		public static final int EFFECT_FLYTOP = 1;
		public static final int EFFECT_FLYBOTTOM = 2;
		public static final int EFFECT_FLYLEFT = 3;
		public static final int EFFECT_FLYRIGHT = 4;
		public static final int EFFECT_RESIZETOP = 5;
		public static final int EFFECT_RESIZEBOTTOM = 6;
		public static final int EFFECT_RESIZELEFT = 7;
		public static final int EFFECT_RESIZERIGHT = 8;

		/**
		 * Per-child flags in ChildItemLayout.itemFlags. FOCUSABLE (2) lets a child take key focus
		 * and be chosen by direction keys, FIRST_FOCUS (4) picks the default focus, and HIDDEN and
		 * DISABLED are applied once by appendItem. appendItem drops a child flagged 0x40 on touch
		 * devices and one flagged 0x80 on other devices.
		 */
		public static final int ITEMFLAG_TOUCH_FEEDBACK = 0x1;
		public static final int ITEMFLAG_FOCUSABLE = 0x2;
		public static final int ITEMFLAG_FIRST_FOCUS = 0x4;
		public static final int ITEMFLAG_HIDDEN = 0x8;
		/**
		 * onTouch tests children with this flag in a second pass, after all the others.
		 */
		public static final int ITEMFLAG_DRAWFIRST = 0x10;
		public static final int ITEMFLAG_DISABLED = 0x20;
		public static final int ITEMFLAG_EXCLUDEINTOUCH = 0x40;  // Just exclude this item from "touch" service
		public static final int ITEMFLAG_INCLUDEINTOUCH = 0x80;  // Process touch only in this element, don't process other elements where not hit
		
		/**
		 * Container state bits above Item's 0x01..0x40. 0x80 and 0x100 are set by initScrolling,
		 * and 0x200 and 0x1000 record that at least one child has DRAWFIRST or FOCUSABLE. While
		 * 0x400 or 0x800 (an effect) is set, onKey and onTouch consume all input.
		 */
		protected static final int STATE_CAN_SCROLL_HORIZ = 0x80;
		protected static final int STATE_CAN_SCROLL_VERT = 0x100;
		protected static final int STATE_HAS_DRAW_FIRST = 0x200;
		protected static final int STATE_ENTRANCE_EFFECT = 0x400;
		protected static final int STATE_EXIT_EFFECT = 0x800;
		protected static final int STATE_HAS_FOCUSABLE = 0x1000;

		/**
		 * Horizontal rules. Types 0..4 place the child by one edge of the first reference: 0 puts
		 * its left at the reference's right, 1 right at right, 2 left at left, 3 right at left, 4
		 * centres it. Types 5..8 stretch it between an edge of the first reference and an edge of
		 * the second.
		 */
		public static final int HORIZ_LEFT_TO_LEFT = 2;
		public static final int HORIZ_RIGHT_TO_RIGHT = 1;
		public static final int HORIZ_LEFT_TO_RIGHT = 0;
		public static final int HORIZ_RIGHT_TO_LEFT = 3;
		public static final int HORIZ_CENTER = 4;

		/**
		 * Two-reference widths: 5 spans first.left..second.right, 6 first.right..second.right, 7
		 * first.left..second.left, 8 first.right..second.left.
		 */
		public static final int HORIZ_LEFT_TO_RIGHT_FIRST_RIGHT_TO_LEFT_SECOND = 8;
		public static final int HORIZ_LEFT_TO_RIGHT_FIRST_RIGHT_TO_RIGHT_SECOND = 6;
		public static final int HORIZ_LEFT_TO_LEFT_FIRST_RIGHT_TO_RIGHT_SECOND = 5;
		public static final int HORIZ_LEFT_TO_LEFT_FIRST_RIGHT_TO_LEFT_SECOND = 7;

		/**
		 * Vertical counterparts with the same numbering: 0 top at bottom, 1 bottom at bottom, 2
		 * top at top, 3 bottom at top, 4 centre, and 5..8 span between two edges in the same
		 * pattern.
		 */
		public static final int VERT_TOP_TO_BOTTOM = 0;
		public static final int VERT_BOTTOM_TO_BOTTOM = 1;
		public static final int VERT_TOP_TO_TOP = 2;
		public static final int VERT_BOTTOM_TO_TOP = 3;
		public static final int VERT_CENTER = 4;

		public static final int VERT_TOP_TO_BOTTOM_FIRST_BOTTOM_TO_BOTTOM_SECOND = 6;
		public static final int VERT_TOP_TO_BOTTOM_FIRST_BOTTOM_TO_TOP_SECOND = 8;
		public static final int VERT_TOP_TO_TOP_FIRST_BOTTOM_TO_BOTTOM_SECOND = 5;
		public static final int VERT_TOP_TO_TOP_FIRST_BOTTOM_TO_TOP_SECOND = 7;

		public static final int FLAG_EXPAND_TO_ITEMS_X = 0x1;	// fits width to internal items.
		public static final int FLAG_EXPAND_TO_ITEMS_Y = 0x2;	// fits height to internal items.
		public static final int FLAG_EXPAND_TO_ITEMS = 0x3;	// fits width and height to internal items.
		public static final int FLAG_SHRINK_TO_ITEMS_X = 0x4;	// fits width to internal items.
		public static final int FLAG_SHRINK_TO_ITEMS_Y = 0x8;	// fits height to internal items.
		public static final int FLAG_SHRINK_TO_ITEMS = 0xC;	// fits width and height to internal items.
		/**
		 * The code tests these bits as literals (0x10 paging, 0x80/0x100 no bounds, 0x800/0x1000
		 * cyclic, 0x20 focus-to-next, 0x40 no auto focus). setFlags only stores them, so they take
		 * effect at the next setSize or layoutItems.
		 */
		public static final int FLAG_PAGED_SCROLLING = 0x10;	// scrolls on a page basis.
		public static final int FLAG_FOCUS_TO_NEXT = 0x20;		// shifts focus to next object when some object is spotted.
		public static final int FLAG_NO_AUTO_FOCUS = 0x40;		// no autofocus is set.
		public static final int FLAG_NO_BOUND_SCROLL_X = 0x80;	// to not have bounded scrolling in x
		public static final int FLAG_NO_BOUND_SCROLL_Y = 0x100;	// to not have bounded scrolling in y
		public static final int FLAG_NO_BOUND_SCROLL = 0x180;		// to not have bounded scrolling at all
		/**
		 * Drain flags make onTouch or onKey report the event as handled even when nothing used it,
		 * so a parent stops offering it to the remaining children.
		 */
		public static final int FLAG_DRAIN_TOUCH = 0x200;
		public static final int FLAG_DRAIN_KEYS = 0x400;
		public static final int FLAG_CYCLIC_SCROLLING_X = 0x800;
		public static final int FLAG_CYCLIC_SCROLLING_Y = 0x1000;
		public static final int FLAG_CYCLIC_SCROLLING = 0x1800;
		/**
		 * initScrolling leaves both scroll state bits clear when this is set, although a paged
		 * container still gets a ScrollData.
		 */
		public static final int FLAG_NO_SCROLL = 0x2000;

		/**
		 * Reference ids that itemById maps, ignoring case, to -3 and -2.
		 */
		public static final String PREVIOUS = "previous";
		public static final String PARENT = "parent";

		/**
		 * Starting capacity of items; addItemsElement doubles it when full: 10, 20, 40.
		 */
		private static final int INITIAL_ITEMS = 10;
		
		/**
		 * Named forms of the bits calcLayout receives as parentRectFlags. A set bit means that
		 * parent edge may serve as an anchor. With all bits clear, the first child that anchors to
		 * the parent chooses its edge, and later children can only use that same edge until the
		 * next round.
		 */
		private static final int PARENTRECT_LEFT_DEFINED = 0x01;
		private static final int PARENTRECT_RIGHT_DEFINED = 0x02;
		private static final int PARENTRECT_HCENTER_DEFINED = 0x04;
		private static final int PARENTRECT_HALL_DEFINED = (PARENTRECT_LEFT_DEFINED | PARENTRECT_RIGHT_DEFINED | PARENTRECT_HCENTER_DEFINED);

		private static final int PARENTRECT_TOP_DEFINED = 0x10;
		private static final int PARENTRECT_BOTTOM_DEFINED = 0x20;
		private static final int PARENTRECT_VCENTER_DEFINED = 0x40;
		private static final int PARENTRECT_VALL_DEFINED = (PARENTRECT_TOP_DEFINED | PARENTRECT_BOTTOM_DEFINED | PARENTRECT_VCENTER_DEFINED);

		/**
		 * 0x77, the value setSize, updateReplicaItem and moveItem pass as the literal 119 when
		 * every parent edge is usable.
		 */
		private static final int PARENTRECT_ALL_DEFINED = (PARENTRECT_HALL_DEFINED | PARENTRECT_VALL_DEFINED);

		/**
		 * Values of ScrollData.scrollType, which the code uses as literals: 1 eases toward a
		 * target over a time, 2 moves while a key is held, 3 coasts after a throw with friction.
		 */
		protected static final int SCROLL_NONE = 0;
		protected static final int SCROLL_EXACT = 1;
		protected static final int SCROLL_ACCELERATE = 2;
		protected static final int SCROLL_THROW = 3;

		/**
		 * Origin of the visible window in child coordinates. A child at child.x appears at this
		 * container's x + child.x - xScrollOffset, as getChildrenAbsoluteX computes.
		 */
		protected int xScrollOffset;
		protected int yScrollOffset;
		
		/**
		 * Union of the children's layout rectangles, including every replica cell, rebuilt by
		 * setSize. scrollRect is normally the same object, but overrideXScrolling and
		 * overrideYScrolling replace it until the next setSize or reset.
		 */
		protected Rect itemsRect = new Rect(); 
		protected Rect scrollRect = itemsRect;  // Scrolling rectangle, in current implementation it coincides with itemsRect
		/**
		 * Dirty area accumulated in this container's parent coordinates. redraw(Item,...) grows
		 * it, internalSetOffset shifts it when the content scrolls, and resetRedraw clears it.
		 */
		protected Rect redrawRect = new Rect();
		/**
		 * One timer drives scrolling, movements and the effect; scTimerOnTimer re-arms it every 10
		 * ms while any of them is active. It stays null until startTimer.
		 */
		protected SCTimer motionTimer;
		/**
		 * Null while the container can neither scroll nor page; created by initScrolling or
		 * setScrollLine.
		 */
		protected ScrollData scrollData;
		/**
		 * Effect set by setEffect; it only advances while state bit 0x400 or 0x800 is set.
		 */
		protected EffectData effect;
		/**
		 * Running child animations (Movement), keyed by child index; removeItem and clearItems
		 * keep the indices in step with items.
		 */
		protected Vector movements; 
		
		protected int flags;
		
		/**
		 * Child records in insertion order; only the first itemsCount slots are used. Order
		 * matters: layout references are indices, -3 means the previous slot, and touch and key
		 * loops go from last to first, so later children are asked first.
		 */
		protected ChildItemLayout[] items = new ChildItemLayout[INITIAL_ITEMS];
		protected int itemsCount = 0;
		/**
		 * Removes slot i, shifts the tail down one place and nulls the freed last slot; returns
		 * null when i is at or past itemsCount. Removing i=1 of 5 copies slots 2..4 to 1..3 and
		 * clears slot 4.
		 */
		protected ChildItemLayout removeItemsElementAt(int i) {
			ChildItemLayout result = null;
			int count = itemsCount - i;
			if (count > 0) {				
				result = items[i];
				if (count > 1) {
					System.arraycopy(items, i + 1, items, i, count - 1);
				}
				items[--itemsCount] = null;
			}
			return result;
		}
		
		/**
		 * Doubles the array when it is full, then appends.
		 */
		protected void addItemsElement(ChildItemLayout item) {
			int prevCapacity = items.length;
			if (prevCapacity == itemsCount) {
				int newCapacity = prevCapacity + prevCapacity;
				ChildItemLayout[] placeholder = new ChildItemLayout[newCapacity];
				System.arraycopy(items, 0, placeholder, 0, prevCapacity);
				items = placeholder;
			}
			items[itemsCount++] = item;
		}

		/**
		 * Link to the control, used only by a container with no parent to reach the screen for
		 * redraws and touch capture.
		 */
		public MainControl control;

		public void setFlags(int flags) {
			this.flags = flags;
		}

		public int itemCount() {
			return itemsCount;
		}

		/**
		 * No count check: indices from itemCount() up to the array length return from a null slot
		 * and fail.
		 */
		public Item itemAt(int i) {
			return items[i].item;
		}

		/**
		 * Capture requests climb to the top-level control, so at most one item in the whole tree
		 * holds the capture.
		 */
		protected void touchCapture (Item item, boolean isAdd) {
			if (parent != null) {
				parent.touchCapture(item, isAdd);
			} else if(control != null) {
				control.touchCapture(item, isAdd);
			}
		}

		/**
		 * Same climb as touchCapture; returns null for a container that is in no tree.
		 */
		protected Item touchItem () {
			return parent != null ? parent.touchItem() : 
				(control != null ? control.touchItem() :
				null);
		}

		/**
		 * Marking STATE_REDRAW stops repeated full requests until resetRedraw, a size change or a
		 * position change clears the bit. Replicas never request here, because their cells are
		 * repainted through redraw(Item, h, v).
		 */
		public void redraw() {
			// state bits 0x10 and 0x20 are defined by Item
			if ((state & 0x30) == 0) {
				if(parent != null) {		
					state |= 0x10;
					parent.redraw(this, rect());					
				} else if (control != null)	{
					state |= 0x10;
					control.redraw(rect());					
				}
			}
		}

		/**
		 * The dirty rectangle is dropped together with the pending flag.
		 */
		protected void resetRedraw() {
			super.resetRedraw();
			redrawRect.reset();
		}

		/**
		 * Biases of -1 mean the whole item. For a replica child that fails the cell check below,
		 * so nothing is repainted; replica cells need an explicit cell.
		 */
		protected void redraw(Item item, Rect redrawRect) {
			redraw(item, -1, -1, redrawRect);
		}
		
		/**
		 * Translates a child's rectangle into this container's parent coordinates (child rect + x
		 * - xScrollOffset), shifted to the requested cell for a replica. It then clips it to this
		 * container, drops it if the pending dirty area already covers it, and otherwise merges it
		 * and passes a copy up. The passed Rect is moved and clipped in place.
		 */
		public void redraw(Item item, int subitemHorizBias, int subitemVertBias, Rect redrawRect) {
			if ((state & 0x20) == 0) {
				if (item.isReplica()) {
					int count = itemsCount;
					for (int i = 0; i < count; i++) {
						ChildItemLayout it = items[i];
						if (it.item == item) {
							if (subitemHorizBias >= 0 && subitemVertBias >= 0 && 
									subitemHorizBias < it.getCountHoriz() && 
									subitemVertBias < it.getCountVert()) {
								// Cell (h, v) of a replica lies h*absOffsetHoriz and
								// v*absOffsetVert from the item itself; a child at l:10 in a
								// container at x 100 with offset 30 ends at l:80.
								redrawRect.move(x - xScrollOffset + it.getAbsOffsetHoriz() * subitemHorizBias, 
												y - yScrollOffset + it.getAbsOffsetVert() * subitemVertBias);
							} else {
								return;
							}
							break;
						}
					}
				} else {
					redrawRect.move(x - xScrollOffset, y - yScrollOffset);				
				}
				// A copy is sent up because each parent moves the Rect it receives into its own
				// parent's space.
				if(!redrawRect.intersection(left(), right(), top(), bottom()).isSizeZero() && !this.redrawRect.contains(redrawRect)) {
					if(parent != null) {
						this.redrawRect.join(redrawRect);
						parent.redraw(this, this.redrawRect.cloneRect());
					} else if (control != null)	{
						this.redrawRect.join(redrawRect);
						control.redraw(this.redrawRect.cloneRect());
					} 
				}
			}
		}	

		/**
		 * Uses a fresh rect() of the item, so the item's own fields are not changed.
		 */
		public void redraw(Item item, int subitemHorizBias, int subitemVertBias) {
			redraw(item, subitemHorizBias, subitemVertBias, item.rect());
		}
		
		/**
		 * Moves focus to cell (repHoriz, repVert) of a replica child. If the child is focused on
		 * another cell it is unfocused first, so setFocused(true) changes state again and focus()
		 * scrolls the new cell into view.
		 */
		public void focusReplica(Item replica, int repHoriz, int repVert) {
			int count = itemsCount;
			for (int i = 0; i < count; i++) {
				ChildItemLayout it = items[i];
				if (it.item == replica) {
					if (it.item.getFocused() && (it.getFocusHoriz() != repHoriz || it.getFocusVert() != repVert)) {
						it.item.setFocused(false);
					}
					it.setFocusHoriz(repHoriz);
					it.setFocusVert(repVert);
					replica.setFocused(true);
					break;
				}
			}
		}

		/**
		 * Screen x of this container's child-coordinate origin; Item.getAbsoluteX adds it up the
		 * chain. A container at absolute 50 scrolled by 20 gives 30, so a child at x 40 appears at
		 * 70.
		 */
		public int getChildrenAbsoluteX() {
			return getAbsoluteX() - xScrollOffset;
		}

		public int getChildrenAbsoluteY() {
			return getAbsoluteY() - yScrollOffset;
		}

        /**
         * Horizontal rule of one child: the layout type plus two reference indices fixed when the
         * rule is created. removeItem renumbers indices above a removed child.
         */
        public static class HorizLayout
        {
            int layoutType;
            int firstRef;
            int secondRef;

            HorizLayout (int layoutType, int firstRef, int secondRef)
            {
                this.layoutType = layoutType;
                this.firstRef = firstRef;
                this.secondRef = secondRef;
            }

            public String toString()
            {
                // layoutType indexes LayoutItem.HORIZ_LAYOUT_LITERALS, so it must be one of the
                // defined types 0..8.
                return CommonUtils.format ("{0} {1} {2}",
                                           new Object[] {
                                               LayoutItem.HORIZ_LAYOUT_LITERALS[layoutType],
                                               new Integer (firstRef),
                                               new Integer (secondRef)
                                           });
            }
        }

        /**
         * Vertical counterpart of HorizLayout with the same reference numbering.
         */
        public static class VertLayout
        {
            int layoutType;
            int firstRef;
            int secondRef;

            VertLayout (int layoutType, int firstRef, int secondRef)
            {
                this.layoutType = layoutType;
                this.firstRef = firstRef;
                this.secondRef = secondRef;
            }

            public String toString()
            {
                return CommonUtils.format ("{0} {1} {2}",
                                           new Object[] {
                                               LayoutItem.VERT_LAYOUT_LITERALS[layoutType],
                                               new Integer (firstRef),
                                               new Integer (secondRef)
                                           });
            }
        }

        /**
         * Layout record for one child: its rules, requested size in thousandths of the screen
         * width and height, margins in thousandths, item flags and the computed rectangle, which
         * includes the margins. The base record describes a single cell at focus cell 0,0, and its
         * focus setters do nothing.
         */
        protected static class ChildItemLayout
        {
            public Item item;
            public HorizLayout horizLayout;
            public VertLayout vertLayout;
            public int width;
            public int height;
            public Rect margins;
            public int itemFlags;
            /**
             * A fresh record's rect is all zero, which isDefined accepts, so a child not yet laid
             * out counts as placed at 0,0 with zero size.
             */
            public Rect calcedRect = new Rect();

            public ChildItemLayout (Item item,
                                    HorizLayout horizLayout, VertLayout vertLayout,
                                    int width, int height,
                                    Rect margins, int itemFlags)
            {
                this.item = item;
                this.horizLayout = horizLayout;
                this.vertLayout = vertLayout;
                this.width = width;
                this.height = height;
                this.margins = margins;
                this.itemFlags = itemFlags;
            }

            public String toString()
            {
                return CommonUtils.format ("({0}, {1}), Horiz({2}) Vert({3}) Margins({4}) Calced({5})",
                                           new Object[] {
                                               new Integer (width), new Integer (height),
                                               horizLayout, vertLayout, margins, calcedRect
                                           });
            }

            /**
             * calcLayout stores Integer.MIN_VALUE as the left or top edge when the child's x or y
             * could not be resolved, which keeps the child undefined for another round in setSize.
             */
            public boolean isDefined()
            {
                return calcedRect.left != Integer.MIN_VALUE &&
                    calcedRect.right != Integer.MIN_VALUE &&
                    calcedRect.top != Integer.MIN_VALUE &&
                    calcedRect.bottom != Integer.MIN_VALUE;
            }
            
            /**
             * Single-cell defaults, so loops over replica cells in setSize, findItemInDirection
             * and onTouch run exactly once for ordinary children.
             */
            public int getCountHoriz()
            {
                return 1;
            }

            public int getCountVert()
            {
                return 1;
            }

            public int getOffsetHoriz()
            {
                return 0;
            }

            public int getOffsetVert()
            {
                return 0;
            }

            public int getAbsOffsetHoriz()
            {
                return 0;
            }

            public int getAbsOffsetVert()
            {
                return 0;
            }

            public int getFocusHoriz()
            {
                return 0;
            }

            public int getFocusVert()
            {
                return 0;
            }

            public void setFocusHoriz (int focusHoriz)
            {
            }

            public void setFocusVert (int focusVert)
            {
            }
        }
   
        /**
         * One Item shown countHoriz by countVert times; cell (h, v) is the item shifted by
         * h*absOffsetHoriz and v*absOffsetVert. focusHoriz and focusVert record which cell holds
         * the focus.
         */
        protected static class ReplicaChildItemLayout
            extends ChildItemLayout
        {
            /**
             * offsetHoriz and offsetVert are in thousandths of the screen, and calcLayout converts
             * the nonzero ones into absOffset pixels; when they are zero, absOffset keeps the
             * pixel value given by appendReplicaItem or updateReplicaItem.
             */
            public int offsetHoriz;
            public int offsetVert;
            public int absOffsetHoriz;
            public int absOffsetVert;
            public int countHoriz;
            public int countVert;
            public int focusHoriz;
            public int focusVert;

            public ReplicaChildItemLayout (Item item,
                                           HorizLayout horizLayout, VertLayout vertLayout,
                                           int width, int height,
                                           Rect margins, int itemFlags)
            {
                super (item, horizLayout, vertLayout, width, height, margins, itemFlags);
            }

            public String toString()
            {
                return super.toString() + " Count(" + countHoriz + ", " + countVert + ")";
            }
            
            public int getCountHoriz()
            {
                return countHoriz;
            }

            public int getCountVert()
            {
                return countVert;
            }

            public int getOffsetHoriz()
            {
                return offsetHoriz;
            }

            public int getOffsetVert()
            {
                return offsetVert;
            }

            public int getAbsOffsetHoriz()
            {
                return absOffsetHoriz;
            }

            public int getAbsOffsetVert()
            {
                return absOffsetVert;
            }

            public int getFocusHoriz()
            {
                return focusHoriz;
            }

            public int getFocusVert()
            {
                return focusVert;
            }

            public void setFocusHoriz (int focusHoriz)
            {
                this.focusHoriz = focusHoriz;
            }

            public void setFocusVert (int focusVert)
            {
                this.focusVert = focusVert;
            }
        }

        /**
         * Animated move of the child at itemIndex from sourceRect to targetRect. targetTime is the
         * absolute end time in ms and timeout the duration that doMovement uses to compute
         * progress.
         */
        protected static class Movement
        {
            public int itemIndex;
            public Rect sourceRect;
            public Rect targetRect;
            public long targetTime;
            public long timeout;

            public Movement(int itemIndex, Rect sourceRect, Rect targetRect, long time, long timeout)
            {
                this.itemIndex = itemIndex;
                this.sourceRect = sourceRect;
                this.targetRect = targetRect;
                targetTime = time;
                this.timeout = timeout;
            }
        }

        /**
         * Scroll engine of one container. Being an inner class, it reads and writes the
         * container's offsets, flags, state and size directly. scrollType selects the running
         * animation, the drag fields follow the finger, the page fields hold the paging grid, and
         * angle and origin restrict scrolling to a line.
         */
        protected class ScrollData {

            /**
             * 0 idle, 1 timed ease to a target, 2 held-key scrolling, 3 throw; any nonzero value
             * keeps the container timer running.
             */
            public int scrollType = 0;

            /**
             * isDown spans press to release; isDrag becomes true only once the finger passes
             * TOUCH_TOLERANCE along a scrollable axis.
             */
            public boolean isDrag;
            public boolean isDown;

            /**
             * Offset and finger position when the drag started. Each move sets offset =
             * xDownScroll + (xDownPos - x), so with a start offset of 100 and a press at 200, a
             * finger at 150 gives 150.
             */
            public int xDownScroll;
            public int xDownPos;
            /**
             * xOrigin is the first page start computed by init, and getXPage counts from it;
             * xPageOrigin is the current page start and xPageOffset the page width.
             */
            public int xOrigin;
            public int xPageOrigin;
            public int xPageOffset;
            /**
             * xScrollDelta is the signed key scrolling speed in px/s; xScrollSpeed is the throw
             * speed; xScrollTarget is the end of a timed scroll, or the offset at which key
             * scrolling began.
             */
            public float xScrollDelta;
            public int xScrollSpeed;
            public int xScrollTarget;
            public int yDownScroll;
            public int yDownPos;
            public int yOrigin;
            public int yPageOrigin;
            public int yPageOffset;
            public float yScrollDelta;
            public int yScrollSpeed;
            public int yScrollTarget;
            /**
             * For type 1 scrollTime is the end time and scrollTimeout the duration; for type 2 it
             * is the start time; for type 3 it is the time of the last step.
             */
            public long scrollTime;
            public long scrollTimeout;
            /**
             * Set when a key starts scrolling, so repeated presses do not restart it until the key
             * is released; stopScroll and every new timed scroll or throw clear it.
             */
            public boolean wasNotYetReleased;

            /**
             * Direction of the scroll line in radians, set only by setScrollLine. While a line is
             * set, offsets are projected onto the line through originX and originY, and scroll()
             * skips its edge clamping whenever angle is nonzero.
             */
            double angle;

            boolean lineSet;

            int originX;
            int originY;

            /**
             * Brings the offsets into a valid state after a layout. Without paging, an offset past
             * the far end is eased back to the end at once, and an axis that cannot scroll but
             * leaves items hidden is reset to scrollRect's start. With paging, the page size and
             * first page origin are computed.
             */
            public void init() {
                if ((flags & 0x10) == 0) {
                    boolean isScrolled = false;
                    int xScrollOffset = ItemContainer.this.xScrollOffset;
                    // Only an offset past the far end is pulled back here; an offset below
                    // scrollRect.left stays as it is.
                    if (((state & 0x80) != 0) && ItemContainer.this.xScrollOffset > (scrollRect.right - width)) {
                        xScrollOffset = (scrollRect.right - width);
                    } else if (((state & 0x80) == 0) && (scrollRect.left < ItemContainer.this.xScrollOffset || scrollRect.right > ItemContainer.this.xScrollOffset + width)) {
                        isScrolled = true;
                        ItemContainer.this.xScrollOffset = scrollRect.left;
                    }
                    int yScrollOffset = ItemContainer.this.yScrollOffset;
                    if (((state & 0x100) != 0) && ItemContainer.this.yScrollOffset > (scrollRect.bottom - height)) {
                        yScrollOffset = (scrollRect.bottom - height);
                    } else if (((state & 0x100) == 0) && (scrollRect.top < ItemContainer.this.yScrollOffset || scrollRect.bottom > ItemContainer.this.yScrollOffset + height)) {
                        isScrolled = true;
                        ItemContainer.this.yScrollOffset = scrollRect.top;
                    }
                    // Equal values mean the only changes were the direct resets, which still need
                    // the notification and repaint; otherwise scroll(…, 0) applies the clamp
                    // through setOffset, which notifies and repaints itself.
                    if (xScrollOffset == ItemContainer.this.xScrollOffset && yScrollOffset == ItemContainer.this.yScrollOffset) {
                        if (isScrolled) {
                            if (layoutItem != null) {
                                layoutItem.onScroll(ItemContainer.this);
                            }
                            redraw();
                        }
                    } else {
                        scroll(xScrollOffset, yScrollOffset, 0);
                    }
                } else {
                    // paging: the page size is the extent of the focusable children that fit on one screen
                    int left = scrollRect.left;
                    // The page grows to the farthest right edge among focusable visible cells that
                    // stays less than one container width from scrollRect.left. With width 300,
                    // left 0 and cell edges 100, 200, 300 and 400, the page is 200 wide.
                    int right = scrollRect.left;
                    int top = scrollRect.top;
                    int bottom = scrollRect.top;
                    int count = itemsCount;
                    for (int i = 0; i < count; i++) {
                        ChildItemLayout item = items[i];
                        if (((item.itemFlags & 2) != 0) && item.item.getVisible()) {
                            Item curItem = item.item;
                            int countHoriz = item.getCountHoriz();
                            for (int countX = 0; countX < countHoriz; countX++) {
                                int curOffsetX = countX * item.getAbsOffsetHoriz();
                                int curRight = curItem.right() + curOffsetX;
                                if (curRight - left < width) {
                                    if (right < curRight) {
                                        right = curRight;
                                    }
                                }
                            }
                            int countVert = item.getCountVert();
                            for (int countY = 0; countY < countVert; countY++) {
                                int curOffsetY = countY * item.getAbsOffsetVert();
                                int curBottom = curItem.bottom() + curOffsetY;
                                if (curBottom - top < height) {
                                    if (bottom < curBottom) {
                                        bottom = curBottom;
                                    }
                                }
                            }
                        }
                    }
                    xPageOffset = right - left;
                    yPageOffset = bottom - top;
                    // The origin is moved back by half the unused width so each page sits centred:
                    // (300 - 200)/2 puts the first page origin at -50.
                    left -= (width - xPageOffset) / 2;
                    xOrigin = xPageOrigin = left;
                    top -= (height - yPageOffset) / 2;
                    yOrigin = yPageOrigin = top;
                    scroll(xScrollOffset, yScrollOffset, 0);
                }
            }

            /**
             * While true, ItemContainer.onTouch stops offering events to children and sends them
             * straight to handleTouch.
             */
            public boolean isDragScrolling() {
                return isDrag;
            }

            /**
             * Projects a point onto the line: the distance along the line is dx*cos + dy*sin,
             * multiplied back by cos for x. At 45 degrees the point (10, 0) from the origin gives
             * 7.07 along the line, and x = 5 after rounding.
             */
            private int normalizeX(int x, int y) {
                x -= originX;
                y -= originY;
                return originX + roundFloat((float) ((x * Math.cos(angle) + y * Math.sin(angle)) * Math.cos(angle)));
            }

            /**
             * Same projection as normalizeX, giving the y part: 7.07*sin 45° gives y = 5 in the
             * same example.
             */
            private int normalizeY(int x, int y) {
                x -= originX;
                y -= originY;
                return originY + roundFloat((float) ((x * Math.cos(angle) + y * Math.sin(angle)) * Math.sin(angle)));
            }

            // wraps the offset around the scroll area when cyclic scrolling is enabled
            private void setOffset(int x, int y) {
                // Sets the offsets, wrapping them by whole scroll periods when cyclic scrolling is
                // on, then notifies the layout item and repaints. The drag start and timed target
                // move with the wrap, so a drag or animation in progress continues without a jump.
                int xDiffC = 0;
                int yDiffC = 0;
                // On a scroll line both axes wrap together: the axis that left its range by more
                // periods decides the shift, and the other axis follows the line's slope.
                if (lineSet) {
                    int ox = x;
                    x = normalizeX(x, y);
                    y = normalizeY(ox, y);
                    if ((flags & 0x1800) != 0) {
                        if (x > scrollRect.right - width || x < scrollRect.left || y > scrollRect.bottom - height || y < scrollRect.top) {
                            xDiffC = (x - scrollRect.left) / (scrollRect.getWidth() - width);
                            if (x < scrollRect.left) {
                                xDiffC--;
                            }
                            yDiffC = (y - scrollRect.top) / (scrollRect.getHeight() - height);
                            if (y < scrollRect.top) {
                                yDiffC--;
                            }
                            int xDiff;
                            int yDiff;
                            // xDiffC and yDiffC end up equal, signed by the direction along the
                            // line, so onScrollCycled reports one count of periods for the line.
                            if (Math.abs(xDiffC) > Math.abs(yDiffC)) {
                                xDiff = xDiffC * (scrollRect.getWidth() - width);
                                yDiff = roundFloat((float) (xDiff * Math.sin(angle) / Math.cos(angle)));
                                if ((xDiff / Math.cos(angle)) > 0) {
                                    xDiffC = Math.abs(xDiffC);
                                    yDiffC = xDiffC;
                                } else {
                                    xDiffC = -Math.abs(xDiffC);
                                    yDiffC = xDiffC;
                                }
                            } else {
                                yDiff = yDiffC * (scrollRect.getHeight() - height);
                                xDiff = roundFloat((float) (yDiff * Math.cos(angle) / Math.sin(angle)));
                                if ((yDiff / Math.sin(angle)) > 0) {
                                    xDiffC = Math.abs(yDiffC);
                                    yDiffC = xDiffC;
                                } else {
                                    xDiffC = -Math.abs(yDiffC);
                                    yDiffC = xDiffC;
                                }
                            }
                            xScrollTarget -= xDiff;
                            xDownScroll -= xDiff;
                            x -= xDiff;
                            yScrollTarget -= yDiff;
                            yDownScroll -= yDiff;
                            y -= yDiff;
                        }
                    }
                } else {
                    if (((flags & 0x800) != 0) && (x > scrollRect.right - width || x < scrollRect.left)) {
                        // Period = scrollRect width minus container width. For a range 0..1000 and
                        // width 200 the period is 800: x = 900 gives one period and becomes 100,
                        // while x = -50 divides to 0, is decremented to -1 and becomes 750.
                        xDiffC = (x - scrollRect.left) / (scrollRect.getWidth() - width);
                        if (x < scrollRect.left) {
                            xDiffC--;
                        }
                        int xDiff = xDiffC * (scrollRect.getWidth() - width);
                        xScrollTarget -= xDiff;
                        xDownScroll -= xDiff;
                        x -= xDiff;
                    }
                    if (((flags & 0x1000) != 0) && (y > scrollRect.bottom - height || y < scrollRect.top)) {
                        yDiffC = (y - scrollRect.top) / (scrollRect.getHeight() - height);
                        if (y < scrollRect.top) {
                            yDiffC--;
                        }
                        int yDiff = yDiffC * (scrollRect.getHeight() - height);
                        yScrollTarget -= yDiff;
                        yDownScroll -= yDiff;
                        y -= yDiff;
                    }
                }
                // onScrollCycled reports how many periods were wrapped before onScroll reports the
                // new offset.
                internalSetOffset(x, y);
                if (layoutItem != null) {
                    if (xDiffC != 0 || yDiffC != 0) {
                        layoutItem.onScrollCycled(ItemContainer.this, xDiffC, yDiffC);
                    }
                    layoutItem.onScroll(ItemContainer.this);
                }
                redraw();
            }

			/**
			 * Changes the offsets without notifying anyone. The pending dirty rectangle is shifted
			 * by the same amount, so it keeps covering the same children on screen.
			 */
			private void internalSetOffset(int xOffset, int yOffset) {
				int xDiff = xScrollOffset - xOffset;
				int yDiff = yScrollOffset - yOffset;
				
				redrawRect.move(xDiff, yDiff);
				
	        	xScrollOffset = xOffset;
	        	yScrollOffset = yOffset;
			}

			/**
			 * One timer step of the active scroll animation, chosen by scrollType.
			 */
			public void doScroll() {
				
		        switch (scrollType) {
		        case 1: { // timed scrolling
		        	long now = System.currentTimeMillis();
		        	if (now >= scrollTime) {
			    		scrollType = 0;
					    setOffset(xScrollTarget, yScrollTarget);
		        	}
		        	else {
		        		// progress falls from 1 to 0 as the end time nears. Each step blends the
		        		// current offset, not the start, toward the target, so motion slows as it
		        		// closes in: from 0 toward 100 over 500 ms, the first 10 ms step lands on
		        		// 2.
		        		float progress = (float) (scrollTime - now) / (float) scrollTimeout;
		        		int xNewOffset = roundFloat( (float) xScrollOffset * progress + (float) xScrollTarget * (1.0f - progress));
		        		int yNewOffset = roundFloat( (float) yScrollOffset * progress + (float) yScrollTarget * (1.0f - progress));
		        		
		        		int trgX = xScrollTarget;
		        		int trgY = yScrollTarget;
		        		// On a scroll line the target is compared in projected form, because
		        		// setOffset stores projected offsets.
		        		if (lineSet) {
		        			trgX = normalizeX(xScrollTarget, yScrollTarget);
		        			trgY = normalizeY(xScrollTarget, yScrollTarget);
		        		}

			    		// The animation can end before its time runs out once the rounded offset
			    		// reaches the target.
			    		if (xNewOffset == trgX && yNewOffset == trgY) {
				    		scrollType = 0;
			    		}
					    setOffset(xNewOffset, yNewOffset);
		        	}
		       		break;
		        }
		        case 2: { // keyboard scrolling
		        	int x = xScrollOffset;
		        	int y = yScrollOffset;
		        	float portion = (float) (System.currentTimeMillis() - scrollTime) / 1000f;
		            // Offset = starting offset + delta * seconds held * 1.2; scroll() then clamps
		            // it to the range.
		            int xNewOffset = xScrollTarget + (int) (xScrollDelta * portion + xScrollDelta * portion * SCROLL_DELTA_ACCELERATION);
		            int yNewOffset = yScrollTarget + (int) (yScrollDelta * portion + yScrollDelta * portion * SCROLL_DELTA_ACCELERATION);      

		            // At an end, scroll() clamps the offset so it stays where it was, and the
		            // check below ends key scrolling.
		            scroll(xNewOffset, yNewOffset, 0);

		            // stop when the target was not reached and the offset did not move
		            if (!((xNewOffset == xScrollOffset && yNewOffset == yScrollOffset)
		                    || (x != xScrollOffset || y != yScrollOffset))) {
		            	scrollType = 0;
		            }
		        	break;
		        }
		        case 3: { // throw scrolling
		        	
                	// A bounced throw that has left the range (with bounds not lifted) is replaced
                	// by a 500 ms timed scroll, which clamps back into range and ends the throw by
                	// setting type 1.
                	if ((state&0x80) != 0 && (flags&0x80) == 0 && (flags&0x800) == 0 &&
                			(xScrollOffset > scrollRect.right - width || xScrollOffset < scrollRect.left)) {
		                    	scroll(xScrollOffset, yScrollOffset, 500); 
	                }
	                else if ((state&0x100) != 0 && (flags&0x100) == 0 && (flags&0x1000) == 0 &&
	                        (yScrollOffset > scrollRect.bottom - height || yScrollOffset < scrollRect.top)) {
	                    	scroll(xScrollOffset, yScrollOffset, 500); 
                	 }
	                else {

			           	// Steps are sized by the real time since the last step, so a late timer
			           	// tick moves farther rather than slowing the throw.
			           	long now = System.currentTimeMillis();
			           	long diff = now - scrollTime;
			           	scrollTime = now;

			           	int xNewOffset = xScrollOffset;
		            	int yNewOffset = yScrollOffset;

		            	// Speeds are finger velocities, so the offset moves the other way: -1200
		            	// px/s over 10 ms raises the offset by 12 pixels.
		            	if ((state&0x80) != 0)
		            		xNewOffset = (int) (xScrollOffset - ((long) xScrollSpeed * diff) / 1000);
		            	if ((state&0x100) != 0)
		            		yNewOffset = (int) (yScrollOffset - ((long) yScrollSpeed * diff) / 1000);
		            	
		            	// apply friction on each step
		            	xScrollSpeed *= 0.98;
		            	// Both speeds are ints, so each multiplication also truncates: 60 becomes
		            	// 58.
		            	yScrollSpeed *= 0.98;

		            	// The throw ends once both speeds fall below the threshold, but this last
		            	// step is still applied below.
		            	if (Math.abs(xScrollSpeed) < THROW_STOP_SPEED && Math.abs(yScrollSpeed) < THROW_STOP_SPEED) {
	                    	scrollType = 0;
		            	}

		            	// With bounce allowed, the offset may overshoot here, and the next tick's
		            	// range check above pulls it back.
		            	if (!ALLOW_SCROLL_BOUNCE) {
		            		if (xNewOffset < scrollRect.left) {
		            			xNewOffset = scrollRect.left;
		            		}
		            		else if (xNewOffset > scrollRect.right - width) {
		            			xNewOffset = scrollRect.right - width;
		            		}

		            		if (yNewOffset < scrollRect.top) {
		            			yNewOffset = scrollRect.top;
		            		}
		            		else if (yNewOffset > scrollRect.bottom - height) {
		            			yNewOffset = scrollRect.bottom - height;
		            		}
		            	}
			           	
					    setOffset(xNewOffset, yNewOffset);
	                }
			        break;
		        }
		        }// end of scrollType switch
			} //end of doScroll()
			
			/**
			 * Halts any scroll animation and re-allows a key press to start scrolling; the offset
			 * stays where it is.
			 */
			public void stopScroll() {
				scrollType = 0;
				wasNotYetReleased = false;
			}

			/**
			 * Without paging, starts coasting at the given velocities. With paging, moves one page
			 * along the dominant axis against the finger direction, over the time the throw speed
			 * needs to cover the distance, or snaps with a 500 ms scroll when no page change is
			 * possible.
			 */
			public void scrollThrow(int xSpeed, int ySpeed) {
				if ((flags&0x10) == 0) {
		            scrollTime = System.currentTimeMillis();
		            xScrollSpeed = xSpeed;
		            yScrollSpeed = ySpeed;
	                scrollType = 3;
	                wasNotYetReleased = false;
	                startTimer();
				}
				else {
					long timeout = 0;

	                // A leftward finger (negative speed) advances to the next page while one
	                // remains; a rightward one goes back.
	                if (Math.abs(xSpeed) > Math.abs(ySpeed)) {
	                	if ((state&0x80) != 0) {
		                	if (xSpeed < 0) {
		                		if (xPageOrigin + width < scrollRect.right) {
		                			xPageOrigin += xPageOffset;
			                		// Duration = remaining distance / speed: an offset of 120, a
			                		// new page origin of 300 and a speed of -1200 give (120 -
			                		// 300)*1000/-1200 = 150 ms.
			                		timeout = (xScrollOffset - xPageOrigin) * 1000 / xSpeed;
		                		}
		                	}
		                	else {
		                		if (xPageOrigin > scrollRect.left) {
		                			xPageOrigin -= xPageOffset;
			                		timeout = (xScrollOffset - xPageOrigin) * 1000 / xSpeed;
		                		}
		                	}
	                	}
	                }
	                else {
	                	if ((state&0x100) != 0) {
		                	if (ySpeed < 0) {
		                		if (yPageOrigin + height < scrollRect.bottom) {
		                			yPageOrigin += yPageOffset;
			                		timeout = (yScrollOffset - yPageOrigin) * 1000 / ySpeed;
		                		}
		                	}
		                	else {
		                		if (yPageOrigin > scrollRect.top) {
				                	yPageOrigin -= yPageOffset;
			                		timeout = (yScrollOffset - yPageOrigin) * 1000 / ySpeed;
		                		}
		                	}
	                	}
	                }

	                xScrollTarget = xPageOrigin;
	                yScrollTarget = yPageOrigin;

	                // A zero timeout means the page did not change, and scroll() then snaps to the
	                // nearest page in 500 ms.
	                if (timeout == 0) {
	                	scroll(xScrollTarget, yScrollTarget, 500);
	                }
	                else {
	            		scrollTime = System.currentTimeMillis() + timeout;
	            		scrollTimeout = timeout;
		                scrollType = 1;
		                wasNotYetReleased = false;
		                startTimer();
	            	}
				}
			}

			/**
			 * Sets a new target. Without paging, each scrollable axis is clamped to scrollRect
			 * (unless bounds are lifted, the scroll is cyclic or a line angle is set) and a
			 * non-scrollable axis is pinned to its start. With paging, the target is rounded to
			 * the nearest page start. Timeout 0 applies it at once; otherwise a timed ease starts.
			 */
			public void scroll(int xOffset, int yOffset, long timeout) {

				if ((flags&0x10) == 0) {
		            // An axis without STATE_CAN_SCROLL keeps the start of scrollRect, whatever
		            // offset was asked for.
		            xScrollTarget = scrollRect.left;

		            if ((state&0x80) != 0) {
			        	xScrollTarget = xOffset;

			        	if (angle == 0.0 && (flags&0x80) == 0 && (flags&0x800) == 0) {
				            if (xScrollTarget > scrollRect.right - width) {
				            	xScrollTarget = scrollRect.right - width;
				            }
				            else if (xScrollTarget < scrollRect.left) {
				            	xScrollTarget = scrollRect.left;
				            }
			        	}
	                }

		            yScrollTarget = scrollRect.top;

		            if ((state&0x100) != 0) {
			    	    yScrollTarget = yOffset;

			    	    if (angle == 0.0 && (flags&0x100) == 0 && (flags&0x1000) == 0) {
				            if (yScrollTarget > scrollRect.bottom - height) {
				            	yScrollTarget = scrollRect.bottom - height;
				            }
				            else if (yScrollTarget < scrollRect.top) {
				            	yScrollTarget = scrollRect.top;
				            }
			    	    }
		            }
				}
				else {
					
					// The requested offset is rounded to whole pages from the current origin: an
					// origin of -50, pages of 200 and a request of 330 round (380/200 = 1.9) to 2
					// pages, giving 350.
					if ((state&0x80) != 0 && xPageOffset > 0) {
						xPageOrigin += roundFloat((float) (xOffset - xPageOrigin) / xPageOffset) * xPageOffset;
						
						// The origin steps back a page at a time while the previous page plus the
						// container width would pass the right end, and forward while the next
						// page ends before the left end.
						while (xPageOrigin - xPageOffset + width > scrollRect.right)
							xPageOrigin -= xPageOffset;
						while (xPageOrigin + xPageOffset < scrollRect.left)
							xPageOrigin += xPageOffset;
					}

					if ((state&0x100) != 0 && yPageOffset > 0) {
						yPageOrigin += roundFloat((float) (yOffset - yPageOrigin) / yPageOffset) * yPageOffset;
						
						while (yPageOrigin - yPageOffset + height > scrollRect.bottom)
							yPageOrigin -= yPageOffset;
						while (yPageOrigin + yPageOffset < scrollRect.top)
							yPageOrigin += yPageOffset;
					}

	                xScrollTarget = xPageOrigin;
	                yScrollTarget = yPageOrigin;
				}
	            
				if (timeout == 0) {
		            scrollType = 0;
				    setOffset(xScrollTarget, yScrollTarget);
				}
				else {
            		scrollTime = System.currentTimeMillis() + timeout;
            		scrollTimeout = timeout;
	                scrollType = 1;
	                wasNotYetReleased = false;
	                startTimer();
            	}
			} // scroll()
			
			/**
			 * Page count = ceil(range width / page width): 1000/200 gives 5 and 1050/200 gives 6;
			 * 1 when the axis cannot scroll or no page size is known.
			 */
			public int getXMaxPages() {
				if ((state&0x80) == 0 || xPageOffset == 0)
					return 1;
				
				return (int) Math.ceil((float) scrollRect.getWidth() / xPageOffset);
			}

			public int getYMaxPages() {
				if ((state&0x100) == 0 || yPageOffset == 0)
					return 1;
				
				return (int) Math.ceil((float) scrollRect.getHeight() / yPageOffset);
			}
			
			/**
			 * Index of the current page counted from the first origin: (350 - (-50))/200 = 2.
			 */
			public int getXPage() {
				return ((state&0x80) == 0 || xPageOffset == 0) ? 0 : (xPageOrigin - xOrigin) / xPageOffset;
			}

			public int getYPage() {
				return ((state&0x100) == 0 || yPageOffset == 0) ? 0 : (yPageOrigin - yOrigin) / yPageOffset;
			}
			
			/**
			 * A drag starts only along a scrollable axis that dominates the movement and has
			 * passed the tolerance: 50 px sideways and 10 px down starts a horizontal drag but not
			 * a vertical one.
			 */
			private boolean isStartScroll(int x, int y) {
				return ((state&0x80) != 0 && Math.abs(xDownPos - x) > Math.abs(yDownPos - y) && Math.abs(xDownPos - x) > TOUCH_TOLERANCE )
	    		||	((state&0x100) != 0 && Math.abs(yDownPos - y) > Math.abs(xDownPos - x) && Math.abs(yDownPos - y) > TOUCH_TOLERANCE);
			}

			/**
			 * Turns touch events into drag scrolling. The drag starts after the threshold,
			 * captures the touch, follows the finger with rubber-banding at the ends, and ends in
			 * a snap, a throw or a restore. Returns true only for events that moved or ended a
			 * drag.
			 */
			public boolean handleTouch(int touchEvent, int x, int y) {
				
		        boolean isHandled = false;
		        
		        switch(touchEvent) {
		        case 0: // down
		    		// A new press stops any animation, so touching a coasting list halts it.
		    		scrollType = 0;
		    		isDown = true;
	        	
	        		xDownPos = x;
	        		yDownPos = y;
	        		xDownScroll = xScrollOffset;
	        		yDownScroll = yScrollOffset;

	                break;
		        case 1: // move
		        	// Until a drag has begun, move events that do not pass isStartScroll are
		        	// ignored; once dragging, every move is followed.
		        	if (!isDown || !isStartScroll(x, y)) {
		        		if (!isDrag)
		        			break;
		        	}
		    		// Positions are re-recorded at the start of the drag, so the content does not
		    		// jump by the tolerance distance already travelled.
		    		if (!isDrag) {
		        		stopScroll();
	        			isDrag = true;
		        		xDownPos = x;
		        		yDownPos = y;
		        		xDownScroll = xScrollOffset;
		        		yDownScroll = yScrollOffset;
						// The capture climbs to the control, so the rest of the gesture reaches
						// this container even outside its bounds and before any child.
						setTouchCapture(true);
		        	}

	        		int xNewScroll = xDownScroll;
	        		if ((state&0x80) != 0) {
	        			xNewScroll += xDownPos - x;

			    		// With bounds lifted, paging or cyclic scrolling, there is no rubber band;
			    		// only a paged container without bounce is held at its page origin when
			    		// dragged past its first or last page.
			    		if ((flags&0x80) != 0 || (flags&0x10) != 0 || (flags&0x800) != 0) {
			    			if (!ALLOW_SCROLL_BOUNCE) {
			    				if ((flags&0x10) != 0) {
			    					if ((xNewScroll > xPageOrigin && xPageOrigin + width >= scrollRect.right) ||
			    						(xNewScroll < xPageOrigin && xPageOrigin <= scrollRect.left)) {

			    						xNewScroll = xPageOrigin;
			    					}
			    				}
			    			}
			    		}
			    		else {
							// With bounce, overscroll moves at half rate: a left edge of 0 and a
							// raw offset of -40 give -20.
							if (xNewScroll < scrollRect.left) {
								if (ALLOW_SCROLL_BOUNCE)
									xNewScroll = scrollRect.left + (xNewScroll - scrollRect.left) / 2;
								else
									xNewScroll = scrollRect.left;
							}
							else if (xNewScroll > scrollRect.right - width) {
								if (ALLOW_SCROLL_BOUNCE)
									xNewScroll = (scrollRect.right - width) + (xNewScroll - scrollRect.right + width) / 2;
								else
									xNewScroll = scrollRect.right - width;
							}
	        			}

	        		}
	        		int yNewScroll = yDownScroll;
	        		if ((state&0x100) != 0) {
	        			yNewScroll += yDownPos - y;

			    		if ((flags&0x100) != 0 || (flags&0x10) != 0  || (flags&0x1000) != 0) {
			    			if (!ALLOW_SCROLL_BOUNCE) {
			    				if ((flags&0x10) != 0) {
			    					if ((yNewScroll > yPageOrigin && yPageOrigin + height >= scrollRect.bottom) ||
				        				(yNewScroll < yPageOrigin && yPageOrigin <= scrollRect.top)) {
				        				
			    						yNewScroll = yPageOrigin;
				        			}
			    				}
			    			}
			    		}
			    		else {
							if (yNewScroll < scrollRect.top) {

								if (ALLOW_SCROLL_BOUNCE)
									yNewScroll = scrollRect.top + (yNewScroll - scrollRect.top) / 2;
								else
									yNewScroll = scrollRect.top;
							}
							else if (yNewScroll > scrollRect.bottom - height) {
								if (ALLOW_SCROLL_BOUNCE)
									yNewScroll = (scrollRect.bottom - height) + (yNewScroll - scrollRect.bottom + height) / 2;
								else
									yNewScroll = scrollRect.bottom - height;
							}
	        			}

	        		}
	        		setOffset(xNewScroll, yNewScroll);
	        		isHandled = true;
	        		
	                break;
		        case 2: // out
	        		// A plain release ends the drag with a 500 ms scroll to the current offset,
	        		// which eases an overscrolled offset back into range or, with paging, to the
	        		// nearest page.
	        		isDown = false;
		    		if (isDrag) {
		    			isDrag = false;
						setTouchCapture(false);
		    			isHandled = true;
		    			scroll(xScrollOffset, yScrollOffset, 500);
		    		}
	                break;
		        case 5: // up
	        		isDown = false;
		    		if (isDrag) {
		    			isDrag = false;
						setTouchCapture(false);
		    			isHandled = true;
	        			// For a throw release, MainControl.onTouch has already replaced x and y
	        			// with the finger velocity in px/s.
	        			scrollThrow(x, y);
		    		}
	                break;
		        case -1: // done: restore the offset from before the drag
		    		if (isDrag) {
		    			isDrag = false;
		    			isDown = false;
	        			scrollType = 0;

		    			// The offset is restored without clamping, and this path repaints and
		    			// notifies itself because internalSetOffset does neither.
		    			internalSetOffset(xDownScroll, yDownScroll);
	        			redraw();

		    			if (layoutItem != null)
		    				layoutItem.onScroll(ItemContainer.this);
		    		}
	        		break;
		        }

		        return isHandled;
			}// end of handleTouch


			/**
			 * Ends held-key scrolling by projecting it half a second further (+500 ms) and easing
			 * there over 500 ms, so it slows down rather than stopping dead. After 1 s at delta 15
			 * the end is 15*1.5*1.2 = 27 px past the start.
			 */
			public boolean releaseScroll() {

				boolean isHandled = false;
				
				wasNotYetReleased = false;
	    		if (scrollType == 2) {
					float portion = (float) (System.currentTimeMillis() - scrollTime + 500) / 1000f;
					int xNewOffset = xScrollTarget + (int) (xScrollDelta * portion + xScrollDelta * portion * SCROLL_DELTA_ACCELERATION);
					int yNewOffset = yScrollTarget + (int) (yScrollDelta * portion + yScrollDelta * portion * SCROLL_DELTA_ACCELERATION);

		    		scroll(xNewOffset, yNewOffset, 500);

					isHandled = true;
	    		}

	            return isHandled;
	            
			}// end of releaseScroll

			/**
			 * Starts scrolling on a direction key press when the view is not already at that end,
			 * or when bounds are lifted; the release goes to releaseScroll. Keys are ignored while
			 * a timed scroll runs.
			 */
			public boolean handleKey(int keyEvent, int keyCode) {
				
		        boolean isHandled = false;

		        if (scrollType != 1) {
			        switch(keyEvent) {
			        case 1: // key press
						// While a key scroll is active, repeated press events do not restart its
						// base time.
						if (!wasNotYetReleased) {
				    		scrollType = 0;

					        switch(keyCode) {
					        case -6: // right
	
					        	// Right is allowed while the offset is below the far end, or
					        	// always when horizontal bounds are lifted.
					        	if (xScrollOffset < scrollRect.right - width || (flags&0x80) != 0) {
	
						        	xScrollDelta = SCROLL_INITIAL_DELTA;
							        isHandled = true;
					        	}	
	
		                        break;
					        case -7: // left
	
					        	if (xScrollOffset > scrollRect.left || (flags&0x80) != 0) {
	
						        	xScrollDelta = -SCROLL_INITIAL_DELTA;
							        isHandled = true;
					        	}
	
		                        break;
					        case -3: // up
	
					        	if (yScrollOffset > scrollRect.top || (flags&0x100) != 0) {
	
						        	yScrollDelta = -SCROLL_INITIAL_DELTA;
							        isHandled = true;
					        	}
	
		                        break;
					        case -4: // down
	
					        	if (yScrollOffset < scrollRect.bottom - height || (flags&0x100) != 0) {
					
							        yScrollDelta = SCROLL_INITIAL_DELTA;
							        isHandled = true;
					        	}	
	
		                        break;
					        }

					        // Key scrolling measures from this moment and from the current offset,
					        // which doScroll treats as the base.
					        if (isHandled) {
					        	scrollType = 2;
					            scrollTime = System.currentTimeMillis();
					            xScrollTarget = xScrollOffset;
					            yScrollTarget = yScrollOffset;
					            wasNotYetReleased = true;
					            startTimer();
					        }
						} //end of not yet released
	
			        	break;
			        case 2: // key release
			        	isHandled = releaseScroll();
				        break;
		        	}//end of keyEvent switch
		        }//end of not timed scroll
		        return isHandled;
			}//end of handleKey

        }

        /**
         * Animates the container's own position, size and scroll offsets between two states stored
         * in effectData. An entrance goes from the collapsed or off-screen state to the current
         * one, and an exit goes the other way.
         */
        protected class EffectData
        {
            public int effectType;
            public Hashtable effectData;
            public long effectEndTime;
            public long effectTime;

            public EffectData (int effectType, long effectTime)
            {
                this.effectType = effectType;
                this.effectTime = effectTime;
            }

            /**
             * Records the effect's end time, marks the effect as running in state, starts the
             * timer and builds the from and to states for the chosen effect type.
             */
            public void init (boolean isEntrance)
            {
                effectEndTime = System.currentTimeMillis() + effectTime;

                // 0x400 marks a running entrance effect, 0x800 a running exit effect
                state = (isEntrance ? 0x400 : 0x800) | state & ~0xc00;
                startTimer();

                effectData = new Hashtable();

                Rect rect = null;
                int xOffset = xScrollOffset;
                int yOffset = yScrollOffset;

                // rect is the off-screen / collapsed position of the effect
                switch (effectType) {
                // FLYTOP starts one full height above the parent's top; FLYBOTTOM starts just
                // below the parent's bottom and needs a parent.
                case 1:
                    rect = Rect.newRect (x, -height, width, height);
                    break;

                case 2:
                    rect = Rect.newRect (x, parent.getHeight(), width, height);
                    break;

                case 3:
                    rect = Rect.newRect (-width, y, width, height);
                    break;

                case 4:
                    rect = Rect.newRect (parent.getWidth(), y, width, height);
                    break;

                case 5:
                    // RESIZETOP keeps the top edge and grows downward from zero height, so no
                    // scroll change is needed.
                    rect = Rect.newRect (x, y, width, 0);
                    break;

                case 6:
                    rect = Rect.newRect (x, y + height, width, 0);
                    // RESIZEBOTTOM grows upward from the bottom edge. The offset starts larger by
                    // the full height, so the content keeps its final screen position while the
                    // frame uncovers it (RESIZERIGHT does the same horizontally).
                    yOffset += height;
                    break;

                case 7:
                    rect = Rect.newRect (x, y, 0, height);
                    break;

                case 8:
                    rect = Rect.newRect (x + width, y, 0, height);
                    xOffset += width;
                    break;
                }

                // For an entrance the start state is applied at once, so the first frame already
                // shows the collapsed or off-screen form.
                if (isEntrance) {
                    effectData.put ("torect", Rect.newRect (x, y, width, height));
                    effectData.put ("fromrect", rect);
                    effectData.put ("toxoffset", new Integer (xScrollOffset));
                    effectData.put ("fromxoffset", new Integer (xOffset));
                    effectData.put ("toyoffset", new Integer (yScrollOffset));
                    effectData.put ("fromyoffset", new Integer (yOffset));

                    x = rect.left;
                    y = rect.top;
                    width = rect.getWidth();
                    height = rect.getHeight();
                    xScrollOffset = xOffset;
                    yScrollOffset = yOffset;
                } else {
                    effectData.put ("torect", rect);
                    effectData.put ("fromrect", Rect.newRect (x, y, width, height));
                    effectData.put ("toxoffset", new Integer (xOffset));
                    effectData.put ("fromxoffset", new Integer (xScrollOffset));
                    effectData.put ("toyoffset", new Integer (yOffset));
                    effectData.put ("fromyoffset", new Integer (yScrollOffset));
                }
            }

            /**
             * One effect frame: interpolates position, size and offsets with progress falling from
             * 1 to 0. At the end it snaps to the final state, calls the matching end callback and
             * clears the effect bits, which lets input reach the container again.
             */
            public void doEffect()
            {
                long now = System.currentTimeMillis();
                float progress = (float) (effectEndTime - now) / effectTime;

                // Repaints the old area before the change; the second redraw after it repaints the
                // new area.
                redraw();

                Rect toRect = (Rect) effectData.get ("torect");
                Rect fromRect = (Rect) effectData.get ("fromrect");
                int fromXOffset = ((Integer) effectData.get ("fromxoffset")).intValue();
                int toXOffset = ((Integer) effectData.get ("toxoffset")).intValue();
                int fromYOffset = ((Integer) effectData.get ("fromyoffset")).intValue();
                int toYOffset = ((Integer) effectData.get ("toyoffset")).intValue();
                
                if (now >= effectEndTime) {
                    x = toRect.left;
                    y = toRect.top;
                    width = toRect.getWidth();
                    height = toRect.getHeight();
                    xScrollOffset = toXOffset;
                    yScrollOffset = toYOffset;
                    if ((state & 0x400) != 0)
                        entranceEffectEnded();
                    else if ((state & 0x800) != 0)
                        exitEffectEnded();
                    state &= ~0xc00;
                } else {
                    Rect newRect = Rect.newRect (roundFloat (fromRect.left * progress +
                                                             (1 - progress) * toRect.left),
                                                 roundFloat (fromRect.top * progress +
                                                             (1 - progress) * toRect.top),
                                                 roundFloat (fromRect.getWidth() * progress +
                                                             (1 - progress) * toRect.getWidth()),
                                                 roundFloat (fromRect.getHeight() * progress +
                                                             (1 - progress) * toRect.getHeight()));

                    x = newRect.left;
                    y = newRect.top;
                    width = newRect.getWidth();
                    height = newRect.getHeight();
                    xScrollOffset = roundFloat (fromXOffset * progress + (1 - progress) * toXOffset);
                    yScrollOffset = roundFloat (fromYOffset * progress + (1 - progress) * toYOffset);
                }

                // The first redraw set STATE_REDRAW; clearing it lets the second redraw go
                // through, because x, y and size were written directly rather than through
                // setPosition or setSize.
                state &= ~0x10;

                redraw();
            }
        }

        /**
         * Focuses given child {@link Item} of this {@link ItemContainer}, unfocusing the other
         * focusable children, and scrolls the item into view.
         *
         * @param item - exact {@link Item} reference.
         */
        protected void focus(Item item) {
            // Focusing a child first makes this container focused, which runs the parent's focus()
            // in turn, so focus and visibility propagate up the tree.
            if (item != null)
                if (!getFocused()) setFocused(true);
            // Other focused focusable children are unfocused only when this container has a
            // parent, and wasChildFocused records whether any were.
            boolean wasChildFocused = false;
            if ((state & 0x1000) != 0) {
                if (parent != null) {
                    for (int i = 0; i < itemsCount; i++) {
                        ChildItemLayout childItem = items[i];
                        if ((childItem.itemFlags & 2) != 0) {
                            if (childItem.item != item && childItem.item.getFocused()) {
                                wasChildFocused = true;
                                childItem.item.setFocused(false);
                            }
                        }
                    }
                }
            }
            // The focused cell's rectangle is scrolled into view through every ancestor before the
            // layout item hears about the new focus.
            if (item != null) {
                // notify of chosen item
                for (int i = 0, size = itemsCount; i < size; i++) {
                    ChildItemLayout childItem = items[i];
                    if (childItem.item == item) {
                        // visible field (focus rect) calculation
                        Rect focusedRect = childItem.item.rect().move(
                            (childItem.getFocusHoriz() * childItem.getAbsOffsetHoriz()),
                            (childItem.getFocusVert() * childItem.getAbsOffsetVert()));
                        makeRectVisible(focusedRect);
                        if (layoutItem != null)
                            layoutItem.onChildGotFocus(this, item, childItem.getFocusHoriz(),
                                childItem.getFocusVert());
                        break;
                    }
                }
            } else {
                // With no item, the layout item is told of a loss only when some child really was
                // unfocused here.
                if (wasChildFocused) {
                    // lost focus of the item
                    if (layoutItem != null)
                        layoutItem.onChildGotFocus(this, null, 0, 0);
                }
            }
        }

        /**
         * Scrolls so that a rectangle in child coordinates becomes visible, then repeats the
         * request in each parent. The rect is changed in place: clipped to the view when larger
         * than it, and moved into parent space before recursing.
         */
        public void makeRectVisible(Rect rect) {
            if (scrollData != null) {
                boolean needsScrolling = false;
                int scrollToX = 0, scrollToY = 0;

                // The rect starts left of the view without also passing its right side, so the
                // view moves left to its left edge; a rect wider than the view is aligned by its
                // right edge instead.
                if (rect.left < xScrollOffset && rect.right < xScrollOffset + width) {
                    needsScrolling = true;
                    if ((flags & 0x10) == 0) {
                        scrollToX = rect.left;
                        if (rect.getWidth() > width) scrollToX = rect.left = rect.right - width;
                        scrollToY = yScrollOffset;
                        if ((state & 0x100) != 0) {
                            if (rect.top < scrollToY) scrollToY = rect.top;
                            else if (rect.bottom > scrollToY + height) scrollToY =
                                    rect.bottom - height;
                        }
                    } else {
                        // centered scrolling
                        scrollToX = rect.getCenterX();
                        // With paging the target is the rect's centre, and ScrollData.scroll
                        // rounds it to the nearest page.
                        scrollToY = rect.getCenterY();
                    }
                } else if (rect.right > xScrollOffset + width && rect.left > xScrollOffset) {
                    needsScrolling = true;
                    if ((flags & 0x10) == 0) {
                        scrollToX = rect.right - width;
                        if (rect.getWidth() > width) {
                            scrollToX = rect.left;
                            rect.right = rect.left + width;
                        }
                        scrollToY = yScrollOffset;
                        if ((state & 0x100) != 0) {
                            if (rect.top < scrollToY) scrollToY = rect.top;
                            else if (rect.bottom > scrollToY + height) scrollToY =
                                    rect.bottom - height;
                        }
                    } else {
                        // centered scrolling
                        scrollToX = rect.getCenterX();
                        scrollToY = rect.getCenterY();
                    }
                } else {
                    // Already inside horizontally, or spanning both sides: a rect wider than the
                    // view is clipped to the visible part, so parents only need to show that part.
                    if (rect.getWidth() > width) {
                        rect.left = xScrollOffset;
                        rect.right = xScrollOffset + width;
                    }
                }

                // The vertical pass runs after the horizontal one and overwrites both targets when
                // it needs scrolling; its own branches keep a horizontal correction for containers
                // that scroll on that axis.
                if (rect.top < yScrollOffset && rect.bottom < yScrollOffset + height) {
                    needsScrolling = true;
                    if ((flags & 0x10) == 0) {
                        scrollToY = rect.top;
                        if (rect.getHeight() > height) scrollToY = rect.top = rect.bottom - height;
                        scrollToX = xScrollOffset;
                        if ((state & 0x80) != 0) {
                            if (rect.left < scrollToX) scrollToX = rect.left;
                            else if (rect.right > scrollToX + width) scrollToX =
                                    rect.right - width;
                        }
                    } else {
                        // centered scrolling
                        scrollToX = rect.getCenterX();
                        scrollToY = rect.getCenterY();
                    }
                } else if (rect.bottom > yScrollOffset + height && rect.top > yScrollOffset) {
                    needsScrolling = true;
                    if ((flags & 0x10) == 0) {
                        scrollToY = rect.bottom - height;
                        if (rect.getHeight() > height) {
                            scrollToY = rect.top;
                            rect.bottom = rect.top + height;
                        }
                        scrollToX = xScrollOffset;
                        if ((state & 0x80) != 0) {
                            if (rect.left < scrollToX) scrollToX = rect.left;
                            else if (rect.right > scrollToX + width) scrollToX =
                                    rect.right - width;
                        }
                    } else {
                        // centered scrolling
                        scrollToX = rect.getCenterX();
                        scrollToY = rect.getCenterY();
                    }
                } else {
                    if (rect.getHeight() > height) {
                        rect.top = yScrollOffset;
                        rect.bottom = yScrollOffset + height;
                    }
                }

                // When nothing needs to move, any running scroll animation is stopped as well.
                if (!needsScrolling) scrollData.stopScroll();
                else scrollData.scroll(scrollToX, scrollToY, 500L);
            }
            // Parents are asked even when this container cannot scroll, so an item deep in the
            // tree is brought into view by whichever ancestors can scroll.
            if (parent != null) {
                rect.move(x - xScrollOffset, y - yScrollOffset);
                parent.makeRectVisible(rect);
            }
        }

        /**
         * True when the rect's left or right edge, and its top or bottom edge, fall inside the
         * visible window here and in every ancestor; the rect is moved in place on each step up.
         */
        public boolean isVisible(Rect rect) {
            boolean isVisible = false;
            if ((rect.left >= xScrollOffset && rect.left < xScrollOffset + width ||
                 rect.right >= xScrollOffset && rect.right < xScrollOffset + width) &&
                (rect.top >= yScrollOffset && rect.top < yScrollOffset + height ||
                 rect.bottom >= yScrollOffset && rect.bottom < yScrollOffset + height)) {
                isVisible = true;
            }
            if (parent != null && isVisible) {
                rect.move(x - xScrollOffset, y - yScrollOffset);
                isVisible = parent.isVisible(rect);
            }
            return isVisible;
        }

        /**
         * True only when the whole rect lies inside the visible window here and in every ancestor;
         * it too moves the rect in place.
         */
        public boolean isFullyVisible(Rect rect) {
            boolean isVisible = true;
            if (rect.left < xScrollOffset || rect.right > xScrollOffset + width ||
                rect.top < yScrollOffset || rect.bottom > yScrollOffset + height) {
                isVisible = false;
            }
            if (parent != null && isVisible) {
                rect.move(x - xScrollOffset, y - yScrollOffset);
                isVisible = parent.isFullyVisible(rect);
            }
            return isVisible;
        }

        /**
         * "parent" and "previous" match ignoring case and return their codes; child ids must match
         * exactly. The search runs from the newest child, so with duplicate ids the last one added
         * wins; -1 when none match.
         */
        protected int itemById(String id) {
            if (id.equalsIgnoreCase("parent")) return -2;
            else if (id.equalsIgnoreCase("previous")) return -3;
            for (int i = itemsCount - 1; i >= 0; i--) {
                ChildItemLayout childItem = items[i];
                if (childItem.item.id != null && childItem.item.id.compareTo(id) == 0) return i;
            }
            return -1;
        }

        /**
         * Finds a child by identity, searching from the newest; -1 when it is not a direct child.
         */
        protected int itemByRef(Item item) {
            for (int i = itemsCount - 1; i >= 0; i--) {
                ChildItemLayout childItem = items[i];
                if (childItem.item == item) return i;
            }
            return -1;
        }

        /**
         * Depth-first search in child order: a child's own id is checked before its descendants,
         * and the first match wins. Returns the matched item's LayoutItem, which may be null.
         */
        public LayoutItem findItem(String id) {
            for (int i = 0; i < itemsCount; i++) {
                ChildItemLayout childItem = items[i];
                if (childItem.item.id != null && childItem.item.id.compareTo(id) == 0)
                    return childItem.item.getLayoutItem();
                if (childItem.item instanceof ItemContainer) {
                    LayoutItem item = ((ItemContainer) childItem.item).findItem(id);
                    if (item != null) return item;
                }
            }
            return null;
        }

        public Item getItem(int index) {
            return items[index].item;
        }

        /**
         * Returns the container and all its descendants to an unlaid-out state: empty rectangles,
         * no scrolling, offsets at 0, timer stopped, movements dropped and any effect marked as
         * ended.
         */
        public void reset() {
            super.reset();
            itemsRect.reset();
            redrawRect.reset();
            scrollRect = itemsRect;
            scrollData = null;
            xScrollOffset = yScrollOffset = 0;
            stopTimer();
            movements = null;
            // Child sizes go to zero and each child is marked changed, so the next setSize lays
            // the whole subtree out again.
            state &= ~0xc00;
            for (int i = 0, size = itemsCount; i < size; i++)
                items[i].item.reset();
        }

        /**
         * Lays the children out. It runs only when the size changed, a child reported a change, or
         * the container is a replica. Rounds of calcLayout repeat until every child resolves,
         * fitting the container to its children when the expand or shrink flags ask for it. It
         * then rebuilds the scroll state and notifies the layout item.
         */
        public void setSize(int width, int height) {
            if (this.width != width || this.height != height || getItemChanged() || (state & 0x20) != 0) {
                int prevWidth = this.width, prevHeight = this.height;
                // The changed mark is cleared before the pass; setItemChanged can set it again.
                state &= ~8;
                this.width = width;
                this.height = height;

                // create temp rectangle to calculate margins
                itemsRect.setRect(0, 0, 0, 0);
                // itemsRect was emptied with zero size, so the first join below replaces it with
                // the first defined child's extent. Pointing scrollRect back at it discards any
                // override from overrideXScrolling or overrideYScrolling.
                scrollRect = itemsRect;
                // With any shrink flag set, rectFlags starts at 0, so the first child anchored to
                // the parent chooses which parent edge is usable in this round.
                int rectFlags = 0x77;
                if ((flags & 0xc) != 0)
                    rectFlags &= ~0x7;
                if ((flags & 0xc) != 0)
                    rectFlags &= ~0x70;

                Rect parentRect = Rect.newRect(0, 0, width, height);
                // try to layout children
                boolean allItemsDefined = false;
                boolean firstRound = true;
                // Example with a shrinking container: child A anchors left-to-left and claims the
                // left edge, and child B's right-to-right rule fails this round. The container
                // then shrinks to A's extent, rectFlags returns to 0x77, and in the next round B
                // is placed against the new right edge.
                while (!allItemsDefined) {
                    allItemsDefined = true;
                    for (int i = 0; i < itemsCount; i++) {
                        ChildItemLayout childItem = items[i];
                        // The first round computes every child, because fresh records already
                        // count as defined; later rounds recompute only unresolved ones.
                        if (firstRound || !childItem.isDefined()) {
                            rectFlags = calcLayout(parentRect, rectFlags, childItem, i, true);
                            if (childItem.isDefined()) {
                                // A replica's extent covers all its cells: a 100 px cell at left 0
                                // with 3 columns 110 px apart spans 0..320. min and max keep this
                                // right for negative offsets.
                                int countHoriz = childItem.getCountHoriz(),
                                    countVert = childItem.getCountVert();
                                if (countHoriz > 0 && countVert > 0) {
                                    int xOffset = 0;
                                    if (--countHoriz >= 0)
                                        xOffset = (countHoriz * childItem.getAbsOffsetHoriz());
                                    int yOffset = 0;
                                    if (--countVert >= 0)
                                        yOffset = (countVert * childItem.getAbsOffsetVert());
                                    itemsRect.join(
                                        Math.min(childItem.calcedRect.left,
                                                 childItem.calcedRect.left + xOffset),
                                        Math.max(childItem.calcedRect.right,
                                                 childItem.calcedRect.right + xOffset),
                                        Math.min(childItem.calcedRect.top,
                                                 childItem.calcedRect.top + yOffset),
                                        Math.max(childItem.calcedRect.bottom,
                                                 childItem.calcedRect.bottom + yOffset));
                                    // Expanding widens the container to the children and moves
                                    // parentRect onto their extent, so children laid out later
                                    // anchor to the enlarged area.
                                    if ((flags & 1) != 0 &&
                                         this.width < itemsRect.getWidth()) {
                                        this.width = itemsRect.getWidth();
                                        parentRect.left = itemsRect.left;
                                        parentRect.right = itemsRect.right;
                                    }
                                    if ((flags & 2) != 0 &&
                                        this.height < itemsRect.getHeight()) {
                                        this.height = itemsRect.getHeight();
                                        parentRect.top = itemsRect.top;
                                        parentRect.bottom = itemsRect.bottom;
                                    }
                                }
                            } else allItemsDefined = false;
                        }
                    }
                    // Shrinking is applied after each full round, once every child that could be
                    // placed has joined itemsRect.
                    if ((flags & 4) != 0 &&
                         this.width > itemsRect.getWidth()) {
                        this.width = itemsRect.getWidth();
                        parentRect.left = itemsRect.left;
                        parentRect.right = itemsRect.right;
                    }
                    if ((flags & 8) != 0
                        && this.height > itemsRect.getHeight()) {
                        this.height = itemsRect.getHeight();
                        parentRect.top = itemsRect.top;
                        parentRect.bottom = itemsRect.bottom;
                    }
                    // Later rounds start with every parent edge usable again, with parentRect
                    // possibly moved onto the children's extent.
                    rectFlags = 0x77;
                    firstRound = false;
                }
                // Scrolling is rebuilt after layout so the range reflects the new itemsRect before
                // the layout item hears about the children and the size.
                initScrolling();
                super.onChildrenLayout();
                // onSizeChanged fires only when the final size differs from the size before the
                // call (a replica always fires), even though the requested size was stored
                // earlier.
                if (prevWidth != this.width || prevHeight != this.height ||
                    (state & 0x20) != 0)
                    super.onSizeChanged();
            }
        }

        /**
         * Restricts scrolling to a line through originX, originY at the given angle in radians. If
         * a later initScrolling finds neither axis scrollable, it drops scrollData and the line
         * with it.
         */
        protected void setScrollLine(int originX, int originY, double angle) {
            if (scrollData == null) scrollData = new ScrollData();
            scrollData.lineSet = true;
            scrollData.originX = originX;
            scrollData.originY = originY;
            scrollData.angle = angle;
        }

        /**
         * Decides which axes can scroll, creates or drops scrollData to match and lets it correct
         * the offsets. A container with zero width or height skips this and keeps its scroll state
         * bits cleared.
         */
        protected void initScrolling() {
            state &= ~0x80;
            state &= ~0x100;
            if (width > 0 && height > 0) {
                // An axis scrolls when its content is larger than the container or its bounds are
                // lifted by flag 0x80 or 0x100; cyclic flags alone do not make an axis scrollable.
                if ((flags & 0x2000) == 0) {
                    // init scrolling
                    state |= (width < scrollRect.getWidth() || (flags &
                             0x80) != 0 ? 0x80 : 0);
                    state |= (height < scrollRect.getHeight() || (flags &
                             0x100) != 0 ? 0x100 : 0);
                }
                // A paged container gets a ScrollData even when neither axis can scroll, so page
                // sizes are computed for it.
                if (scrollData == null && ((state & 0x80) != 0 ||
                    (state & 0x100) != 0 || (flags & 0x10) != 0)) {
                    scrollData = new ScrollData();
                    if (isReplica()) {
                    }
                } else if ((state & 0x80) == 0 && (state & 0x100) == 0) {
                    // An existing ScrollData is dropped once neither axis can scroll, even for a
                    // paged container.
                    scrollData = null;
                }
                if (scrollData != null) {
                    scrollData.init();
                } else {
                    // without scrolling, reset offsets that leave the items out of view
                    boolean wasScrolled = false;
                    if ((state & 0x80) == 0 && (scrollRect.left < xScrollOffset ||
                        scrollRect.right > xScrollOffset + width)) {
                        wasScrolled = true;
                        xScrollOffset = scrollRect.left;
                    }
                    if ((state & 0x100) == 0 && (scrollRect.top < yScrollOffset ||
                        scrollRect.bottom > yScrollOffset + height)) {
                        wasScrolled = true;
                        yScrollOffset = scrollRect.top;
                    }
                    if (wasScrolled) {
                        if (layoutItem != null) layoutItem.onScroll(this);
                        redraw();
                    }
                }
            }
        }

        public void clearItems() {
            // Movements are dropped while their children still hold their slots.
            if (movements != null) {
                // Each animated child is taken out of animation mode while the stored indices
                // still point at it.
                for (int i = 0, size = movements.size(); i < size; i++) {
                    Movement movement = (Movement)movements.elementAt(i);
                    items[movement.itemIndex].item.setAnimated(false);
                }
                movements.removeAllElements();
            }
            // Children are removed from last to first, so no later records need shifting.
            for (int i = itemsCount - 1; i >= 0; i--) {
                ChildItemLayout childItem = items[i];
                removeItemsElementAt(i);
                childItem.item.setFocused(false);
                childItem.item.onRemove();
            }
            // Marks the container changed so the next setSize relays it out, and clears the
            // has-draw-first and has-focusable bits because no child remains.
            setItemChanged();
            state &= ~0x1200;
        }

        /**
         * Forces a relayout at the current size and marks every ancestor as changed too.
         */
        public void layoutItems() {
            layoutItems(true);
        }

        /**
         * With isChangeParent false, only this container's changed bit is set, so setSize reruns
         * here without ancestors relaying themselves out.
         */
        public void layoutItems(boolean isChangeParent) {
            if (isChangeParent) setItemChanged();
            else state |= 8;
            setSize(width, height);
            redraw();
        }

        /**
         * Removes a direct child by identity; false when it is not a child.
         */
        public boolean removeItem(Item item) {
            int index = itemByRef(item);
            if (index >= 0) {
                removeItem(index);
                return true;
            }
            return false;
        }

        /**
         * Removes the newest child with this id; "parent" and "previous" map to negative codes, so
         * they return false.
         */
        public boolean removeItem(String id) {
            int index = itemById(id);
            if (index >= 0) {
                removeItem(index);
                return true;
            }
            return false;
        }

        /**
         * Removes item of this <code>Control</code> with given index.
         * Moves focus to previous active item.
         *
         * @param index - index of item to remove.
         */
        public void removeItem(int index) {
            // reset native input
            MainControl.sInstance.resetNativeInput();
            // Native input has already been reset even when the index is out of range and nothing
            // is removed.
            if (index < 0 || index >= itemsCount) return;

            // The loop runs backwards so that removeElementAt does not skip the entry after a
            // removed one.
            if (movements != null) {
                for (int i = movements.size() - 1; i >= 0; i--) {
                    Movement movement = (Movement)movements.elementAt(i);
                    if (movement.itemIndex == index) {
                        items[movement.itemIndex].item.setAnimated(false);
                        movements.removeElementAt(i);
                    } else if (movement.itemIndex > index) {
                        // later children move down one slot, and their movements with them
                        movement.itemIndex--;
                    }
                }
            }

            ChildItemLayout item = items[index];
            // The parent link is cleared before the slot goes, so later redraw or focus calls from
            // the removed item no longer reach this container.
            item.item.setParent(null);
            removeItemsElementAt(index);
            // Indices above the removed child drop by one. A reference to the removed child itself
            // becomes index - 1, its predecessor; removing 2 turns references 2 and 5 into 1 and
            // 4. Negative codes are untouched.
            for (int i = index; i < itemsCount; i++) {
                ChildItemLayout childItem = items[i];
                if (childItem.horizLayout != null) {
                    if (childItem.horizLayout.firstRef >= index) --childItem.horizLayout.firstRef;
                    if (childItem.horizLayout.secondRef >= index) --childItem.horizLayout.secondRef;
                }
                if (childItem.vertLayout != null) {
                    if (childItem.vertLayout.firstRef >= index) --childItem.vertLayout.firstRef;
                    if (childItem.vertLayout.secondRef >= index) --childItem.vertLayout.secondRef;
                }
            }

            // When a focused child is removed from an auto-focusing container, focus moves to the
            // nearest earlier enabled focusable child, at its first cell.
            if (item.item.getFocused()) {
                item.item.setFocused(false);

                if ((state & 0x1000) != 0 &&
                    (flags & 0x40) == 0) {
                    ChildItemLayout lastChild = null;
                    // look for previous focusable child
                    for (int i = index - 1; i >= 0; i--) {
                        ChildItemLayout otherItem = items[i];
                        if ((otherItem.itemFlags & 2) != 0 &&
                            otherItem.item.getEnabled()) {
                            lastChild = otherItem;
                            break;
                        }
                    }
                    if (lastChild != null) {
                        lastChild.setFocusHoriz(0);
                        lastChild.setFocusVert(0);
                        lastChild.item.setFocused(true);
                    }
                }
            }
            // onRemove clears the touch capture if this child held it and tells its layout item.
            item.item.onRemove();

            // The summary bits are rebuilt only when the removed child set one of them; the scan
            // stops once both bits are found again.
            if ((state & 0x200) != 0 &&
                (item.itemFlags & 0x10) != 0 ||
                (state & 0x1000) != 0 &&
                (item.itemFlags & 2) != 0) {
                state &= ~0x1200;
                for (int i = 0; i < itemsCount &&
                     (state & 0x1200) != 0x1200; i++) {
                    int itemFlags = items[i].itemFlags;
                    if ((itemFlags & 0x10) != 0)
                        state |= 0x200;
                    if ((itemFlags & 2) != 0)
                        state |= 0x1000;
                }
            }
        }

        /**
         * Shortcut with both references on the parent.
         */
        public HorizLayout newHorizLayout(int layoutType) {
            return newHorizLayout(layoutType, null, null);
        }

        public HorizLayout newHorizLayout(int layoutType, String firstRef) {
            return newHorizLayout(layoutType, firstRef, null);
        }

        /**
         * Creates new <code>HorizLayout</code> object by given references.
         *
         * @param layoutType - layout type.
         * @param firstRef - id of first <code>Item</code> reference.
         * @param secondRef - id of second <code>Item</code> reference.
         * @return <code>HorizLayout</code> object.
         */
        public HorizLayout newHorizLayout(int layoutType, String firstRef, String secondRef) {
            // Ids are resolved to indices now, so a referenced child must be appended before this
            // rule is made. An empty or missing id means the parent (-2); an unknown id gives -1,
            // which calcLayout also treats as the parent.
            int first = -2;
            if (firstRef != null && firstRef.length() > 0)
                first = itemById(firstRef);

            int second = -2;
            if (secondRef != null && secondRef.length() > 0)
                second = itemById(secondRef);
            return new HorizLayout(layoutType, first, second);
        }

        /**
         * Shortcut with both references on the parent.
         */
        public VertLayout newVertLayout(int layoutType) {
            return newVertLayout(layoutType, null, null);
        }

        public VertLayout newVertLayout(int layoutType, String firstRef) {
            return newVertLayout(layoutType, firstRef, null);
        }

        /**
         * Creates new <code>VertLayout</code> object by given references.
         *
         * @param layoutType - layout type.
         * @param firstRef - id of first <code>Item</code> reference.
         * @param secondRef - id of second <code>Item</code> reference.
         * @return <code>VertLayout</code> object.
         */
        public VertLayout newVertLayout(int layoutType, String firstRef, String secondRef) {
            // Same resolution as newHorizLayout: missing means parent, unknown gives -1, and
            // "previous" is resolved during layout against the child's own index.
            int first = -2;
            if (firstRef != null && firstRef.length() > 0)
                first = itemById(firstRef);

            int second = -2;
            if (secondRef != null && secondRef.length() > 0)
                second = itemById(secondRef);
            return new VertLayout(layoutType, first, second);
        }

        /**
         * Appends new <code>Item</code> to this Control.
         *
         * @param item - added <code>Item</code> object.
         * @param hLayout - horizontal layout.
         * @param vLayout - vertical layout.
         * @param width - item width.
         * @param height - item height.
         * @param margins - item margins.
         * @param itemFlags - layout flags of <code>Item</code> object.
         */
        public void appendItem(Item item, HorizLayout hLayout, VertLayout vLayout,
                               int width, int height, Rect margins, int itemFlags) {
            // Wraps the arguments in a single-cell record; the child is placed on the next setSize
            // or layoutItems, not here.
            appendItem(new ChildItemLayout(item, hLayout, vLayout, width, height, margins,
                                           itemFlags));
        }

        /**
         * Marks every descendant as a replica too, so their own redraw requests and change marks
         * stop at them.
         */
        protected void setReplica() {
            super.setReplica();
            for (int i = 0; i < itemsCount; i++) {
                ChildItemLayout childItem = items[i];
                childItem.item.setReplica();
            }
        }

        /**
         * Appends new <code>Item</code> as a replica that is repeated in columns and rows.
         *
         * @param item - added <code>Item</code> object.
         * @param hLayout - horizontal layout.
         * @param vLayout - vertical layout.
         * @param width - item width.
         * @param height - item height.
         * @param margins - item margins.
         * @param itemFlags - layout flags of <code>Item</code> object.
         * @param countHoriz - horizontal columns repeat count.
         * @param countVert - vertical rows repeat count.
         * @param offsetHoriz - horizontal offset on columns repeat.
         * @param offsetVert - vertical offset on rows repeat.
         * @param isAbsolute - determines whether offset is relative or absolute.
         */
        public void appendReplicaItem(Item item, HorizLayout hLayout, VertLayout vLayout,
                                      int width, int height, Rect margins, int itemFlags,
                                      int countHoriz, int countVert, int offsetHoriz,
                                      int offsetVert, boolean isAbsolute) {
            ReplicaChildItemLayout childItem = new ReplicaChildItemLayout(
                item, hLayout, vLayout, width, height, margins, itemFlags);
            // The item is marked as a replica before it joins, so its redraws go through
            // cell-aware redraw(Item, h, v).
            item.setReplica();
            childItem.countHoriz = countHoriz;
            childItem.countVert = countVert;
            // Absolute offsets are pixels between cells; relative ones are thousandths of the
            // screen, converted by calcLayout.
            if (isAbsolute) {
                childItem.absOffsetHoriz = offsetHoriz;
                childItem.absOffsetVert = offsetVert;
            } else {
                childItem.offsetHoriz = offsetHoriz;
                childItem.offsetVert = offsetVert;
            }
            appendItem(childItem);
        }

        public void updateReplicaItem(String id, int horizCount, int vertCount, int horizOffset, int vertOffset, boolean bFixedOffset)
        {
            for (int i = 0; i < itemsCount; i++) // найдем item с таким id
            {
                ChildItemLayout c = items[i];

                // The first replica child with exactly this id is updated, and the loop stops
                // there whether or not anything changed.
                if ((c instanceof ReplicaChildItemLayout) && c.item.id != null && c.item.id.compareTo(id) == 0)
                {
                    ReplicaChildItemLayout repl = (ReplicaChildItemLayout)c;

                    // Only a change in counts or in the offset of the chosen kind re-lays the
                    // child out, at once and sized, in this container's own space. The container's
                    // itemsRect is not rebuilt here. With fixed offsets the relative ones are
                    // zeroed, so calcLayout does not overwrite the new pixel values.
                    if (repl.countHoriz != horizCount || repl.countVert != vertCount || (bFixedOffset && (repl.absOffsetHoriz != horizOffset || repl.absOffsetVert != vertOffset)) || (!bFixedOffset && (repl.offsetHoriz != horizOffset || repl.offsetVert != vertOffset)))
                    {
                        // обновим параметры реплики
                        repl.countHoriz = horizCount;
                        repl.countVert = vertCount;

                        if (bFixedOffset)
                        {
                            repl.offsetHoriz = 0;
                            repl.offsetVert = 0;
                            repl.absOffsetHoriz = horizOffset;
                            repl.absOffsetVert = vertOffset;
                        }
                        else
                        {
                            repl.offsetHoriz = horizOffset;
                            repl.offsetVert = vertOffset;
                        }

                        // calcLayout с параметром isChangeItem в значении true для пересчета layout данного item
                        calcLayout(Rect.newRect(0, 0, width, height), 119, c, i, true);
                    }

                    break;
                }
            }
        }

        protected void appendItem(ChildItemLayout childItem)
        {
            MainControl.sInstance.resetNativeInput();

            // флаг 0x40 - не показывать на touch-устройствах, 0x80 - показывать только на touch-устройствах
            if ((childItem.itemFlags & 0xc0) != 0 && (((childItem.itemFlags & 0x40) != 0 && UtilsOS.isTouch()) || ((childItem.itemFlags & 0x80) != 0 && !UtilsOS.isTouch()))) return;

            // The item's size is zeroed and it is marked changed before it joins, so its first
            // layout sizes it from scratch.
            childItem.item.reset(); // очистить данные

            addItemsElement(childItem); // добавить в список элементов

            // The parent link is set after the record is stored, so the item's setItemChanged
            // calls reach this container.
            childItem.item.setParent(this); // установим текущий объект родителем

            // Marks this container and its ancestors changed, so the next setSize places the
            // child.
            setItemChanged();

            // Summary bits are set as children arrive; removeItem and clearItems clear them again.
            if ((childItem.itemFlags & 0x10) != 0) state |= 0x200;

            if ((childItem.itemFlags & 2) != 0) state |= 0x1000;

            // Hidden and disabled are one-time initial states; later setVisible or setEnabled
            // calls on the item override them.
            if ((childItem.itemFlags & 8) != 0) childItem.item.setVisible(false);

            if ((childItem.itemFlags & 0x20) != 0) childItem.item.setEnabled(false);
        }

        public void moveItem(String id, HorizLayout horizLayout, VertLayout vertLayout, int itemWidth, int itemHeight, Rect margins, long animationTimeout)
        {
            // Replaces the child's layout rules and size, computes its new place in this
            // container's own space without resizing it through calcLayout, then applies the
            // result at once or animates toward it.
            int itemIndex = itemById(id);

            if (itemIndex < 0) return; // item не найден

            ChildItemLayout c = items[itemIndex];
            c.horizLayout = horizLayout;
            c.vertLayout = vertLayout;
            c.width = itemWidth;
            c.height = itemHeight;
            c.margins = margins;

            // The layout is computed in this container's own space, a rect at 0,0 of width by
            // height, as setSize and updateReplicaItem do.
            calcLayout(Rect.newRect(0, 0, width, height), 119, c, itemIndex, false);

            // Repainting before and after covers both the old and the new area; setPosition clears
            // STATE_REDRAW, so the second repaint is not suppressed by the first.
            if (animationTimeout == 0)
            {
                c.item.redraw();
                c.item.setSize(c.calcedRect.getWidth(), c.calcedRect.getHeight());
                c.item.setPosition(c.calcedRect.left, c.calcedRect.top);
                c.item.redraw();
            }
            else
            {
                // The animation runs toward calcedRect, which calcLayout has just filled in.
                addMovement(itemIndex, c.calcedRect, animationTimeout);
            }
        }

        public void moveItem(String id, Rect targetRect, long animationTimeout)
        {
            int itemIndex = itemById(id);

            if (itemIndex < 0) return; // item не найден

            // Only the immediate path stores targetRect as the layout result; an animated move
            // leaves calcedRect as it was.
            if (animationTimeout == 0)
            {
                ChildItemLayout c = items[itemIndex];
                c.item.redraw();
                // targetRect is kept by reference, so a later layout pass writes into the caller's
                // object.
                c.calcedRect = targetRect;
                c.item.setSize(c.calcedRect.getWidth(), c.calcedRect.getHeight());
                c.item.setPosition(c.calcedRect.left, c.calcedRect.top);
                c.item.redraw();
            }
            else
            {
                addMovement(itemIndex, targetRect, animationTimeout);
            }
        }

        public void moveItem(Item item, Rect targetRect, long animationTimeout)
        {
            // Same as the id form, but the child is found by identity.
            int itemIndex = itemByRef(item);

            if (itemIndex < 0) return; // item не найден

            if (animationTimeout == 0)
            {
                ChildItemLayout c = items[itemIndex];
                c.item.redraw();
                c.calcedRect = targetRect;
                c.item.setSize(c.calcedRect.getWidth(), c.calcedRect.getHeight());
                c.item.setPosition(c.calcedRect.left, c.calcedRect.top);
                c.item.redraw();
            }
            else
            {
                addMovement(itemIndex, targetRect, animationTimeout);
            }
        }

        protected void addMovement(int itemIndex, Rect targetRect, long animationTimeout)
        {
            // A second request for the same child replaces the running movement unless it has the
            // same target and no longer a timeout, in which case the running movement is kept.
            if (movements == null) movements = new Vector();

            for (int i = 0, count = movements.size(); i < count; i++)
            {
                Movement m = (Movement)movements.elementAt(i);

                if (m.itemIndex == itemIndex)
                {
                    // The replacement starts from the item's current rect, so an interrupted
                    // movement continues from where it got to rather than from its old start.
                    if (!m.targetRect.isSame(targetRect.left, targetRect.right, targetRect.top, targetRect.bottom) || m.timeout > animationTimeout)
                    {
                        items[m.itemIndex].item.setAnimated(false); // отключить режим анимации для item
                        movements.removeElementAt(i); // удаляем предыдущее движение
                        break;
                    }
                    else
                        return;
                }
            }

            // включим режим анимации для item
            items[itemIndex].item.setAnimated(true);

            // добавляем новое движение
            movements.addElement(new Movement(itemIndex, items[itemIndex].item.rect(), targetRect, System.currentTimeMillis() + animationTimeout, animationTimeout));

            // The shared timer fires as soon as possible and then every 10 ms while any movement
            // remains.
            startTimer(); // включим таймер
        }

        /**
         * Advances every movement one frame: each child is repainted at its old place, moved to an
         * interpolated rect and repainted, and finished movements are snapped to their target and
         * removed.
         */
        protected void doMovement()
        {
            long currentTime = System.currentTimeMillis();
            Movement m;
            ChildItemLayout c;
            int i = 0;

            // count and i are adjusted on removal, so the movement that slides into the freed
            // position is still processed this frame.
            for (int count = movements.size(); i < count; i++)
            {
                m = (Movement)movements.elementAt(i);
                c = items[m.itemIndex];

                c.item.redraw();

                if (currentTime >= m.targetTime)
                {
                    // движение окончено

                    c.item.setSize(m.targetRect.getWidth(), m.targetRect.getHeight());
                    // The final frame uses the exact target, so rounding never leaves a child a
                    // pixel off.
                    c.item.setPosition(m.targetRect.left, m.targetRect.top);
                    c.item.redraw();

                    items[m.itemIndex].item.setAnimated(false); // выключить режим анимации для item

                    movements.removeElementAt(i); // удаляем текущее движение
                    count--;
                    i--; // следующее движение сдвинулось на текущую позицию
                }
                else
                {
                    // progress falls from 1 to 0; halfway through a 200 ms move from x 0 to x 100
                    // it is 0.5, which places the child at 50.
                    float progress = ((float)(m.targetTime - currentTime)) / m.timeout;

                    c.item.setSize(roundFloat(m.sourceRect.getWidth() * progress + m.targetRect.getWidth() * (1f - progress)), roundFloat(m.sourceRect.getHeight() * progress + m.targetRect.getHeight() * (1f - progress)));
                    c.item.setPosition(roundFloat(m.sourceRect.left * progress + m.targetRect.left * (1f - progress)), roundFloat(m.sourceRect.top * progress + m.targetRect.top * (1f - progress)));
                    c.item.redraw();
                }
            }
        }

        /**
         * Creates the timer on first use and asks for an immediate tick; calling it again does not
         * create a second timer.
         */
        protected void startTimer()
        {
            if (motionTimer == null) motionTimer = new SCTimer(this);

            motionTimer.setTimer(0);
        }

        /**
         * Each tick advances scrolling, then movements, then the effect, and re-arms the timer for
         * 10 ms while any of them still has work; otherwise the timer is left idle but kept.
         */
        public void scTimerOnTimer(Object data)
        {
            if (scrollData != null && scrollData.scrollType != 0) scrollData.doScroll();

            if (movements != null && movements.size() > 0) doMovement();

            if (effect != null && (state & 0xc00) != 0) effect.doEffect();

            if ((scrollData != null && scrollData.scrollType != 0) || (movements != null && movements.size() != 0) || (effect != null && (state & 0xc00) != 0)) motionTimer.setTimer(10); // вновь включаем таймер, если скролл/движение/эффект получили продолжение
        }

        /**
         * Destroys the timer so no further ticks arrive; startTimer creates a new one when needed.
         */
        protected void stopTimer()
        {
            if (motionTimer != null)
            {
                motionTimer.destroy();
                motionTimer = null;
            }
        }

		// Sizes and positions are in thousandths of the screen. parentRectFlags tells which
		// parent edges are already taken: 1 left, 2 right, 4 centre x, 0x10 top, 0x20 bottom,
		// 0x40 centre y. A reference of -1 or -2 means the parent, -3 the previous item.
		// Integer.MIN_VALUE marks a value that could not be resolved.
		protected int calcLayout(Rect parentRect, int parentRectFlags, ChildItemLayout childItem, int itemIndex, boolean isChangeItem)
		{
			// Width and height come first: without a rule, from the item's current size; with one,
			// from the record's thousandths of the screen or from the span between two references.
			// The item is then sized (when isChangeItem is set), placed, and the result written to
			// calcedRect. Returns the parent-edge flags updated with any edge this child claimed.
			int itemWidth;
			int itemHeight;
			
			Rect horizFirstRef;
			Rect horizSecRef;
			
			Rect vertFirstRef;
			Rect vertSecRef;
			
			int marginl, marginr, margint, marginb;

			marginl = marginr = margint = marginb = 0;
			
			if(childItem.margins != null)
			{
				// Margins are thousandths of the screen, not of the parent: a left margin of 50 on
				// a 480 px screen is 24 px.
				marginl = screenWidth*childItem.margins.left/1000;
				marginr = screenWidth*childItem.margins.right/1000;
				
				margint = screenHeight*childItem.margins.top/1000;
				marginb = screenHeight*childItem.margins.bottom/1000;
			}
			// calcedRect includes the margins, so siblings anchor to the outer box.
			itemWidth = childItem.item.width + marginl + marginr;
			itemHeight = childItem.item.height + margint + marginb;

			horizFirstRef = parentRect;
			horizSecRef = parentRect;

			vertFirstRef = parentRect;
			vertSecRef = parentRect;
			
			if(childItem.horizLayout != null)
			{
				// 250 thousandths on a 480 px wide screen gives 120 px, independent of the
				// parent's width.
				itemWidth = screenWidth*childItem.width/1000;
				if((childItem.horizLayout.firstRef != -2) && (childItem.horizLayout.firstRef != -1))
				{
					// -3 resolves to the child just before this one. A referenced child that is
					// still undefined leaves the parent rectangle as the reference.
					ChildItemLayout horizFirstRefLayout = this.items[childItem.horizLayout.firstRef == -3?itemIndex - 1:childItem.horizLayout.firstRef];
					if(horizFirstRefLayout.isDefined())
						horizFirstRef = horizFirstRefLayout.calcedRect; 
				}
				if((childItem.horizLayout.secondRef != -2) && (childItem.horizLayout.secondRef != -1))
				{
					ChildItemLayout horizSecRefLayout = this.items[childItem.horizLayout.secondRef == -3?itemIndex - 1:childItem.horizLayout.secondRef];
					if(horizSecRefLayout.isDefined())
						horizSecRef = horizSecRefLayout.calcedRect; 
				}
				
					switch(childItem.horizLayout.layoutType)
					{
					case 5:
						// The span is usable when each reference is a sibling or an available
						// parent edge. With both references on the parent and flags 0x77, the
						// width is the parent's full width.
						if((horizSecRef != null) && ((horizSecRef != parentRect) || ((parentRectFlags & 2) != 0) || ((parentRectFlags & 7) == 0 && (horizSecRef != horizFirstRef)))
								&& (horizFirstRef != null) && ((horizFirstRef != parentRect) || ((parentRectFlags & 1) != 0)))
						{
							itemWidth = horizSecRef.right - horizFirstRef.left;
							if((parentRectFlags & 7) == 0)
							{
								if(horizSecRef == parentRect)
									parentRectFlags |= 2;
								else if(horizFirstRef == parentRect)
									parentRectFlags |= 1;
							}
						}
						else
						{
							// In a round where no horizontal parent edge is claimed, the child
							// spans the whole parent and claims both edges.
							if((horizSecRef == parentRect) && (horizFirstRef == parentRect))
							{
								itemWidth = parentRect.getWidth(); 
								parentRectFlags |= 3;
							}
							else
								itemWidth = Integer.MIN_VALUE;
						}
						
						break;
					case 6:
						if((horizSecRef != null) && ((horizSecRef != parentRect) || ((parentRectFlags & 2) != 0) || ((parentRectFlags & 7) == 0 && (horizSecRef != horizFirstRef))))
						{
							if((horizFirstRef != null) && ((horizFirstRef != parentRect) || ((parentRectFlags & 2) != 0)))
							{
								itemWidth = horizSecRef.right - horizFirstRef.right;
								if((parentRectFlags & 7) == 0)
								{
									if(horizSecRef == parentRect)
										parentRectFlags |= 2;
									else if(horizFirstRef == parentRect)
										parentRectFlags |= 2;
								}
							}
							else
								itemWidth = Integer.MIN_VALUE;
						}
						else
							itemWidth = Integer.MIN_VALUE;
						
						break;
					case 7:
						if((horizSecRef != null) && ((horizSecRef != parentRect) || ((parentRectFlags & 1) != 0) || ((parentRectFlags & 7) == 0 && (horizSecRef != horizFirstRef))))
						{
							if((horizFirstRef != null) && ((horizFirstRef != parentRect) || ((parentRectFlags & 1) != 0)))
							{
								itemWidth = horizSecRef.left - horizFirstRef.left;
								if((parentRectFlags & 7) == 0)
								{
									if(horizSecRef == parentRect)
										parentRectFlags |= 1;
									else if(horizFirstRef == parentRect)
										parentRectFlags |= 1;
								}
								
							}
							else
								itemWidth = Integer.MIN_VALUE;
						}
						else
							itemWidth = Integer.MIN_VALUE;
						
						break;
					case 8:
						if((horizSecRef != null) && ((horizSecRef != parentRect) || ((parentRectFlags & 1) != 0) || ((parentRectFlags & 7) == 0 && (horizSecRef != horizFirstRef))))
						{
							if((horizFirstRef != null) && ((horizFirstRef != parentRect) || ((parentRectFlags & 2) != 0)))
							{
								itemWidth = horizSecRef.left - horizFirstRef.right;
								if((parentRectFlags & 7) == 0)
								{
									if(horizSecRef == parentRect)
										parentRectFlags |= 1;
									else if(horizFirstRef == parentRect)
										parentRectFlags |= 2;
								}
								
							}
							else
								itemWidth = Integer.MIN_VALUE;
						}
						else
							itemWidth = Integer.MIN_VALUE;
						break;
					}
				
			}
			if(childItem.vertLayout != null)
			{
				itemHeight = screenHeight*childItem.height/1000;
				
				if((childItem.vertLayout.firstRef != -2) && (childItem.vertLayout.firstRef != -1))
				{
					
					ChildItemLayout vertFirstRefLayout = this.items[childItem.vertLayout.firstRef == -3?itemIndex - 1:childItem.vertLayout.firstRef];
					if(vertFirstRefLayout.isDefined())
						vertFirstRef = vertFirstRefLayout.calcedRect; 
				}
				if((childItem.vertLayout.secondRef != -2) && (childItem.vertLayout.secondRef != -1))
				{
					ChildItemLayout vertSecRefLayout = this.items[childItem.vertLayout.secondRef == -3?itemIndex - 1:childItem.vertLayout.secondRef];
					if(vertSecRefLayout.isDefined())
						vertSecRef = vertSecRefLayout.calcedRect; 
				}
					
				switch(childItem.vertLayout.layoutType)
					{
					case 5:
						if((vertSecRef != null) && ((vertSecRef != parentRect) || ((parentRectFlags & 0x20) != 0) || ((parentRectFlags & 0x70) == 0 && (vertSecRef != vertFirstRef)))
								&& (vertFirstRef != null) && ((vertFirstRef != parentRect) || ((parentRectFlags & 0x10) != 0)))
						{
							itemHeight = vertSecRef.bottom - vertFirstRef.top;
							if((parentRectFlags & 0x70) == 0)
							{
								if(vertSecRef == parentRect)
									parentRectFlags |= 0x20;
								else if(vertFirstRef == parentRect)
									parentRectFlags |= 0x10;
							}
						}
						else
						{
							if((vertSecRef == parentRect) && (vertFirstRef == parentRect))
							{
								itemHeight = parentRect.getHeight(); 
								parentRectFlags |= 0x30;
							}
							else
								itemHeight = Integer.MIN_VALUE;
						}
						
						break;
					case 6:
						if((vertSecRef != null) && ((vertSecRef != parentRect) || ((parentRectFlags & 0x20) != 0) || ((parentRectFlags & 0x70) == 0 && (vertSecRef != vertFirstRef))))
						{
							if((vertFirstRef != null) && ((vertFirstRef != parentRect) || ((parentRectFlags & 0x20) != 0)))
							{
								itemHeight = vertSecRef.bottom - vertFirstRef.bottom;
								if((parentRectFlags & 0x70) == 0)
								{
									if(vertSecRef == parentRect)
										parentRectFlags |= 0x20;
									else if(vertFirstRef == parentRect)
										parentRectFlags |= 0x20;
								}
							}
							else
								itemHeight = Integer.MIN_VALUE;
						}
						else
							itemHeight = Integer.MIN_VALUE;
						break;
					case 7:
						if((vertSecRef != null) && ((vertSecRef != parentRect) || ((parentRectFlags & 0x10) != 0) || ((parentRectFlags & 0x70) == 0 && (vertSecRef != vertFirstRef))))
						{
							if((vertFirstRef != null) && ((vertFirstRef != parentRect) || ((parentRectFlags & 0x10) != 0)))
							{
								itemHeight = vertSecRef.top - vertFirstRef.top;
								if((parentRectFlags & 0x70) == 0)
								{
									if(vertSecRef == parentRect)
										parentRectFlags |= 0x10;
									else if(vertFirstRef == parentRect)
										parentRectFlags |= 0x10;
								}
								
							}
							else
								itemHeight = Integer.MIN_VALUE;
						}
						else
							itemHeight = Integer.MIN_VALUE;
						
						break;
					case 8:
						if((vertSecRef != null) && ((vertSecRef != parentRect) || ((parentRectFlags & 0x10) != 0) || ((parentRectFlags & 0x70) == 0 && (vertSecRef != vertFirstRef))))
						{
							if((vertFirstRef != null) && ((vertFirstRef != parentRect) || ((parentRectFlags & 0x20) != 0)))
							{
								itemHeight = vertSecRef.top - vertFirstRef.bottom;
								if((parentRectFlags & 0x70) == 0)
								{
									if(vertSecRef == parentRect)
										parentRectFlags |= 0x10;
									else if(vertFirstRef == parentRect)
										parentRectFlags |= 0x20;
								}
								
							}
							else
								itemHeight = Integer.MIN_VALUE;
						}
						else
							itemHeight = Integer.MIN_VALUE;
						
						break;
					}
				
			}

			// The item may settle on another size (text and image items adjust themselves), so the
			// width and height are read back from it before positioning.
			if(isChangeItem && (itemWidth != Integer.MIN_VALUE) && (itemHeight != Integer.MIN_VALUE))
			{
				childItem.item.setSize(itemWidth - marginl - marginr, itemHeight - margint - marginb);
			
				if((childItem instanceof ReplicaChildItemLayout) && (layoutItem != null))
					layoutItem.onLayoutReplica(childItem.item);
				itemWidth = childItem.item.getWidth()+ marginl + marginr;
				itemHeight = childItem.item.getHeight()+ margint + marginb;
			}
			
			// Without a horizontal rule the child keeps its current x, less its left margin.
			int itemX = childItem.item.x - marginl;
			if(childItem.horizLayout != null)
			{	
				itemX = Integer.MIN_VALUE;
			
				switch(childItem.horizLayout.layoutType)
				{
				case 5:
					if(itemWidth != Integer.MIN_VALUE)
					{	
						itemX = horizFirstRef.left;
						// When the item ends up narrower than the span, it is centred: a span of
						// 460 from left 20 with an item 300 wide gives x = 20 + 80 = 100.
						if(horizSecRef.right - horizFirstRef.left - itemWidth > 0)
							itemX += (horizSecRef.right - horizFirstRef.left - itemWidth)/2;
					}
					break;
				case 6:
					if(itemWidth != Integer.MIN_VALUE)
					{	
						itemX = horizFirstRef.right;
						if(horizSecRef.right - horizFirstRef.right - itemWidth > 0)
							itemX += (horizSecRef.right - horizFirstRef.right - itemWidth)/2;
					}
					break;
				case 7:
					if(itemWidth != Integer.MIN_VALUE)
					{	
						itemX = horizFirstRef.left;
						if(horizSecRef.left - horizFirstRef.left - itemWidth > 0)
							itemX += (horizSecRef.left - horizFirstRef.left - itemWidth)/2;
					}
					break;
				case 8:
					if(itemWidth != Integer.MIN_VALUE)
					{	
						itemX = horizFirstRef.right;
						if(horizSecRef.left - horizFirstRef.right - itemWidth > 0)
							itemX += (horizSecRef.left - horizFirstRef.right - itemWidth)/2;
					}
					break;
				// Left edge at the reference's right; with the parent as reference, the child sits
				// just outside the parent's right side.
				case 0:
					if((horizFirstRef.right != Integer.MIN_VALUE) && ((horizFirstRef != parentRect) || ((parentRectFlags & 2) != 0) || ((parentRectFlags & 7) == 0)))
					{
						itemX = horizFirstRef.right;
						if((horizFirstRef == parentRect) && ((parentRectFlags & 7) == 0))
							parentRectFlags |= 2;
					}
					break;
				case 4:
					if((horizFirstRef.left != Integer.MIN_VALUE) && (horizFirstRef.right != Integer.MIN_VALUE) && ((horizFirstRef != parentRect) || ((parentRectFlags & 4) != 0)) || ((parentRectFlags & 7) == 0))
					{
						// The child's centre is placed on the reference's centre.
						itemX = horizFirstRef.getCenterX() - itemWidth/2 ;
						if((horizFirstRef == parentRect) && ((parentRectFlags & 7) == 0))
							parentRectFlags |= 4; 
					}
					break;
				
					
				case 2:
					if((horizFirstRef.left != Integer.MIN_VALUE) && ((horizFirstRef != parentRect) || ((parentRectFlags & 1) != 0) || ((parentRectFlags & 7) == 0)))
					{
						itemX = horizFirstRef.left;
						if((horizFirstRef == parentRect) && ((parentRectFlags & 7) == 0))
							parentRectFlags |= 1;
					}
					break;
				// Right edge at the reference's left, so the child sits just before it.
				case 3:
					if(( horizFirstRef.left != Integer.MIN_VALUE) && ((horizFirstRef != parentRect) || ((parentRectFlags & 1) != 0) || ((parentRectFlags & 7) == 0)))
					{
						itemX = horizFirstRef.left - itemWidth;
						if((horizFirstRef == parentRect) && ((parentRectFlags & 7) == 0))
							parentRectFlags |= 1;
					}
					
					break;
				case 1:
					if((horizFirstRef.right != Integer.MIN_VALUE) && ((horizFirstRef != parentRect) || ((parentRectFlags & 2) != 0) || ((parentRectFlags & 7) == 0) ))
					{
						itemX =  horizFirstRef.right - itemWidth;
						if((horizFirstRef == parentRect) && ((parentRectFlags & 7) == 0))
							parentRectFlags |= 2;
					}
					
					break;
				}
			}

			
			int itemY = childItem.item.y - margint;
			
			if(childItem.vertLayout != null)
			{	
				itemY = Integer.MIN_VALUE;
				
				switch(childItem.vertLayout.layoutType)
				{
				case 5:
					if(itemHeight != Integer.MIN_VALUE)
					{	
						itemY = vertFirstRef.top;
						if(vertSecRef.bottom - vertFirstRef.top - itemHeight > 0)
							itemY += (vertSecRef.bottom - vertFirstRef.top - itemHeight)/2;
					}
					break;
				case 6:
					if(itemHeight != Integer.MIN_VALUE)
					{	
						itemY = vertFirstRef.bottom;
						if(vertSecRef.bottom - vertFirstRef.bottom - itemHeight > 0)
							itemY += (vertSecRef.bottom - vertFirstRef.bottom - itemHeight)/2;
					}
					break;
				case 7:
					if(itemHeight != Integer.MIN_VALUE)
					{	
						itemY = vertFirstRef.top;
						if(vertSecRef.top - vertFirstRef.top - itemHeight > 0)
							itemY += (vertSecRef.top - vertFirstRef.top - itemHeight)/2;
					}
					break;
				case 8:
					if(itemHeight != Integer.MIN_VALUE)
					{	
						itemY = vertFirstRef.bottom;
						if(vertSecRef.top - vertFirstRef.bottom - itemHeight > 0)
							itemY += (vertSecRef.top - vertFirstRef.bottom - itemHeight)/2;
					}
					break;
				case 0:
					if((vertFirstRef.bottom != Integer.MIN_VALUE) && ((vertFirstRef != parentRect) || ((parentRectFlags & 0x20) != 0) || ((parentRectFlags & 0x70) == 0)))
					{	
						itemY = vertFirstRef.bottom;
						if((vertFirstRef == parentRect) && ((parentRectFlags & 0x70) == 0))
							parentRectFlags |= 0x20;
					}
					break;
				case 4:
					if((vertFirstRef.top != Integer.MIN_VALUE) && (vertFirstRef.bottom != Integer.MIN_VALUE) && ((vertFirstRef != parentRect) || ((parentRectFlags & 0x40) != 0) || ((parentRectFlags & 0x70) == 0)))
					{
						itemY = vertFirstRef.getCenterY() - itemHeight/2;
						if((vertFirstRef == parentRect) && ((parentRectFlags & 0x70) == 0))
							parentRectFlags |= 0x40;
					}
					break;
				case 2:
					if((vertFirstRef.top != Integer.MIN_VALUE) && ((vertFirstRef != parentRect) || ((parentRectFlags & 0x10) != 0) || ((parentRectFlags & 0x70) == 0)))
					{
						itemY = vertFirstRef.top;
						if((vertFirstRef == parentRect) && ((parentRectFlags & 0x70) == 0))
							parentRectFlags |= 0x10;
					}
					break;
				case 3:
					if((vertFirstRef.top != Integer.MIN_VALUE) && ((vertFirstRef != parentRect) || ((parentRectFlags & 0x10) != 0) || ((parentRectFlags & 0x70) == 0)))
					{
						itemY = vertFirstRef.top - itemHeight;
						if((vertFirstRef == parentRect) && ((parentRectFlags & 0x70) == 0))
							parentRectFlags |= 0x10;
					}
					
					break;
				case 1:
					if((vertFirstRef.bottom != Integer.MIN_VALUE) && ((vertFirstRef != parentRect) || ((parentRectFlags & 0x20) != 0) || ((parentRectFlags & 0x70) == 0) ))
					{
						itemY =  vertFirstRef.bottom - itemHeight;
						if((vertFirstRef == parentRect) && ((parentRectFlags & 0x70) == 0))
							parentRectFlags |= 0x20;
					}
					
					break;
				}
			}
			
			// The item moves only when both coordinates resolved; calcedRect is written in either
			// case, and a MIN_VALUE edge leaves the child undefined for setSize's next round.
			if(isChangeItem && (itemX != Integer.MIN_VALUE) && (itemY != Integer.MIN_VALUE))
				childItem.item.setPosition(itemX + marginl, itemY + margint);
			childItem.calcedRect.setRect(itemX, itemY, itemWidth, itemHeight); 

			// Relative replica offsets are recomputed on every pass, so they follow screen size
			// changes: 300 thousandths of a 480 px screen give 144 px between cells.
			if(childItem instanceof ReplicaChildItemLayout)
			{
				ReplicaChildItemLayout rep = (ReplicaChildItemLayout)childItem;
				if(rep.offsetHoriz != 0)
					rep.absOffsetHoriz = screenWidth*rep.offsetHoriz/1000;
				if(rep.offsetVert != 0)
					rep.absOffsetVert = screenHeight*rep.offsetVert/1000;
			}
			// setSize feeds these flags to the next child, so edges claimed by earlier children
			// constrain later ones in the same round.
			return parentRectFlags;
		}
		
		// Returns the index of the focusable item nearest to prevRect in the given direction
		// (0 left, 1 right, 2 up, 3 down) and stores the replica cell in repIndices.
		protected int findItemInDirection(Rect prevRect, int direction, int[] repIndices)
		{
			// Picks the enabled focusable cell nearest to prevRect in the given direction. A
			// candidate must extend strictly beyond prevRect on that side, and distance runs from
			// prevRect's centre to the midpoint of the candidate's near edge. Returns -1, with
			// both cell indices -1, when nothing qualifies.
			int closestItem = -1;
			int closestDist = 0;
			
			repIndices[0] = -1;
			repIndices[1] = -1;
			
			int xPrevPoint = prevRect.getCenterX();
			int yPrevPoint = prevRect.getCenterY();
			
			Rect rect = new Rect();
			
			for(int i = 0; i < itemsCount; i++)
			{
				ChildItemLayout childItem = items[i];

				if(((childItem.itemFlags & 2) != 0) && childItem.item.getEnabled())
				{
					
					Item item = childItem.item;
					int countHoriz = childItem.getCountHoriz();
					int countVert = childItem.getCountVert();
					
					for(int horiz = 0; horiz < countHoriz; horiz++)
					{
						int spanHoriz = horiz*childItem.getAbsOffsetHoriz();
						for(int vert = 0; vert < countVert; vert++)
						{
							int spanVert = vert*childItem.getAbsOffsetVert(); 
							// set takes left, right, top, bottom in that order, and the cell shift
							// is applied afterwards.
							rect.set(item.left(), item.right(), item.top(), item.bottom());
							rect.move(spanHoriz, spanVert);
							int xCheckPos = 0;
							int yCheckPos = 0;
							
							switch(direction)
							{
							case 0:
								if(rect.left < prevRect.left)
								{
									xCheckPos = rect.right;
									yCheckPos = rect.bottom - rect.getHeight()/2;
								}
								else
									continue;
								break;
							case 1:
								if(rect.right > prevRect.right)
								{
									xCheckPos = rect.left;
									yCheckPos = rect.top + rect.getHeight()/2;
								}
								else
									continue;
								break;
							case 2:
								if(rect.top < prevRect.top)
								{
									xCheckPos = rect.right - rect.getWidth()/2;
									yCheckPos = rect.bottom;
								}
								else
									continue;
								break;
							case 3:
								if(rect.bottom > prevRect.bottom)
								{
									xCheckPos = rect.left + rect.getWidth()/2;
									yCheckPos = rect.top;
								}
								else
									continue;
								break;
							}

							// Squared distance ranks candidates without a square root: moving
							// right from a centre at (50, 50), a cell with left 120 and middle y
							// 60 scores 70² + 10² = 5000.
							int dist = (xCheckPos - xPrevPoint)*(xCheckPos - xPrevPoint) + (yCheckPos - yPrevPoint)*(yCheckPos - yPrevPoint);
							
							// Only a strictly closer cell replaces the current best, so on a tie
							// the earlier child or cell wins.
							if((closestItem == -1) || (closestDist > dist))
							{
								closestItem = i;
								closestDist = dist;
								repIndices[0] = horiz;
								repIndices[1] = vert;
							}
						}
					}
				}
			}
			
			return closestItem;
		}

		/**
		 * When the container gains focus and its layout item does not handle it, focus goes back
		 * to a child for key users. A child that is already focused keeps it; otherwise the
		 * FIRST_FOCUS child gets it, or the first focusable one when none is flagged. Losing focus
		 * unfocuses every child. Returns true in every case.
		 */
		@Override
		protected boolean onFocusedChanged()
		{
			if(!super.onFocusedChanged())
			{
				if(getFocused())
				{
					if(((state & 0x1000) != 0) && ((flags & 0x40) == 0) && !UtilsOS.isLastUserActivityTouch())
					{
						ChildItemLayout firstFocusable = null;
						boolean wasFocus = false;
						
						for(int i = 0; i < itemsCount; i++)
						{
							ChildItemLayout childItem = items[i];
							
							// Only enabled focusable children take part; the search stops at the
							// first one that is already focused.
							if(((childItem.itemFlags & 2) !=0) && childItem.item.getEnabled())
							{
								// Flag 4 marks the item that takes the focus by default
								if((firstFocusable == null) || ((childItem.itemFlags & 4) != 0))
									firstFocusable = childItem;
								
								
								if(childItem.item.getFocused())
								{
									wasFocus = true;
									break;
								}
							}
						}

						// The restored child gets focus at its first cell.
						if(!wasFocus && (firstFocusable != null))
						{
							firstFocusable.setFocusHoriz(0);
							firstFocusable.setFocusVert(0);
							firstFocusable.item.setFocused(true);
						}

						return true;
					}
				}
				else
				{
					for(int i = 0; i < itemsCount; i++)
					{
						ChildItemLayout childItem = items[i];
						childItem.item.setFocused(false);
					}
				}
			}
			
			return true;
		}

        /**
         * Offers a key first to the focused focusable child, then, when the container has no
         * focusable children at all, to every enabled child from last to first, then to the layout
         * item. An unused direction press then moves focus, and what is left may scroll. Keys are
         * consumed while an effect runs.
         */
        @Override
        protected boolean onKey(int keyEvent, int keyCode) {
            if ((state & 0xc00) != 0) {
                return true;
            }
            boolean handled = false;
            ChildItemLayout focusedChild = null;
            boolean hasFocusable = false;
            if ((state & 0x1000) != 0) {
                // The loop stops at the first focused child found, whether or not it used the key.
                for (int i = itemsCount - 1; i >= 0 && focusedChild == null; i--) {
                    ChildItemLayout child = items[i];
                    if (((child.itemFlags & 2) != 0) && child.item.getEnabled()) {
                        hasFocusable = true;
                        if (child.item.getFocused()) {
                            focusedChild = child;
                            if (child.item.onKey(keyEvent, keyCode)) {
                                handled = true;
                                break;
                            }
                        }
                    }
                }
            }
            // When focusable children exist, the other children never see keys.
            if (!handled && !hasFocusable) {
                for (int i = itemsCount - 1; i >= 0; i--) {
                    ChildItemLayout child = items[i];
                    if (child.item.getEnabled() && child.item.onKey(keyEvent, keyCode)) {
                        handled = true;
                        break;
                    }
                }
            }
            if (!handled && layoutItem != null && layoutItem.onKey(this, keyEvent, keyCode)) {
                handled = true;
            }
            boolean noMoreFocusable = true;
            // Focus moves only on KEYEVENT_KEY presses that nothing above consumed.
            if (!handled && ((state & 0x1000) != 0) && keyEvent == 1) {
                Rect focusRect = null;
                if (focusedChild != null) {
                    focusRect = focusedChild.item.rect().move(focusedChild.getAbsOffsetHoriz() * focusedChild.getFocusHoriz(),
                            focusedChild.getAbsOffsetVert() * focusedChild.getFocusVert());
                }
                int nextIndex = -1;
                int[] repIndices = new int[2];
                switch (keyCode) {
                    case -7:
                        // With no focused child, the search starts from a zero-width line at the
                        // far right, so every child counts as lying to its left; the other
                        // directions start from the opposite edge in the same way.
                        if (focusRect == null) {
                            focusRect = Rect.newRect(itemsRect.getWidth(), 0, 0, itemsRect.getHeight());
                        }
                        nextIndex = findItemInDirection(focusRect, 0, repIndices);
                        break;
                    case -6:
                        if (focusRect == null) {
                            focusRect = Rect.newRect(-1, 0, 0, itemsRect.getHeight());
                        }
                        nextIndex = findItemInDirection(focusRect, 1, repIndices);
                        break;
                    case -4:
                        if (focusRect == null) {
                            focusRect = Rect.newRect(0, -1, itemsRect.getWidth(), 0);
                        }
                        nextIndex = findItemInDirection(focusRect, 3, repIndices);
                        break;
                    case -3:
                        if (focusRect == null) {
                            focusRect = Rect.newRect(0, itemsRect.getHeight(), itemsRect.getWidth(), 0);
                        }
                        nextIndex = findItemInDirection(focusRect, 2, repIndices);
                        break;
                    default:
                        break;
                }
                if (nextIndex != -1) {
                    noMoreFocusable = false;
                    ChildItemLayout next = items[nextIndex];
                    // Nothing changes when the nearest candidate is the cell that already has
                    // focus.
                    if (next != focusedChild || next.getFocusHoriz() != repIndices[0] || next.getFocusVert() != repIndices[1]) {
                        // FOCUS_TO_NEXT moves focus even to a child that is out of view, and
                        // makeRectVisible then scrolls to it.
                        boolean changeFocus = (flags & 0x20) != 0;
                        if (!changeFocus) {
                            // only move the focus to a child that is fully visible
                            Rect visible = next.item.rect()
                                    .move(repIndices[0] * next.getAbsOffsetHoriz(), repIndices[1] * next.getAbsOffsetVert())
                                    .intersection(xScrollOffset, xScrollOffset + width, yScrollOffset, yScrollOffset + height);
                            // A cell cut by the window edge fails this size comparison, so the key
                            // falls through to scrolling instead of moving focus.
                            changeFocus = visible.getWidth() == next.item.getWidth() && visible.getHeight() == next.item.getHeight();
                        }
                        // The child is unfocused first when it is focused on another cell, so
                        // setFocused(true) changes state and focus() scrolls the new cell into
                        // view.
                        if (changeFocus) {
                            if (next.item.getFocused()) {
                                next.item.setFocused(false);
                            }
                            next.setFocusHoriz(repIndices[0]);
                            next.setFocusVert(repIndices[1]);
                            next.item.setFocused(true);
                            handled = true;
                        }
                    }
                }
            }
            // A release ends key scrolling even when a child consumed the press. With
            // FOCUS_TO_NEXT set, key scrolling starts only when no candidate was found.
            if (scrollData != null) {
                if (keyEvent == 2) {
                    scrollData.releaseScroll();
                } else if (!handled && (((flags & 0x20) == 0) || noMoreFocusable)) {
                    handled = scrollData.handleKey(keyEvent, keyCode);
                }
            }
            // Draining makes the parent treat the key as consumed.
            if ((flags & 0x400) != 0) {
                handled = true;
            }
            return handled;
        }

        /**
         * Offers a touch first to the layout item, then to the children under the point (newest
         * first), then to scrolling. A child is skipped for throw releases and while a drag scroll
         * runs, and focus is cleared when the touch hits no focusable child. Touches are consumed
         * while an effect runs.
         */
        @Override
        protected boolean onTouch(int touchEvent, int x, int y) {
            if ((state & 0xc00) != 0) {
                return true;
            }
            if (super.onTouch(touchEvent, x, y)) {
                return true;
            }
            boolean handled = false;
            boolean hasFocusable = false;
            if (touchEvent != 5 && (scrollData == null || !scrollData.isDragScrolling())) {
                // Converts to child space: a touch at x 150 in a container at x 100 scrolled by 30
                // hits children at 80.
                int childrenX = xScrollOffset + x - this.x;
                int childrenY = yScrollOffset + y - this.y;
                // Children without DRAWFIRST are tried in the first pass and those with it in a
                // second pass. The second pass runs only when state says such a child exists,
                // because drawFirst must flip twice before the loop ends.
                boolean drawFirst = (state & 0x200) != 0;
                boolean check = false;
                do {
                    for (int i = itemsCount - 1; i >= 0 && !handled; i--) {
                        ChildItemLayout child = items[i];
                        if (((child.itemFlags & 0x10) != 0) != check) {
                            continue;
                        }
                        Item item = child.item;
                        if (!item.getEnabled() || !item.getVisible()) {
                            continue;
                        }
                        if (!(child instanceof ReplicaChildItemLayout)) {
                            // A focusable child gains focus on press even if it does not use the
                            // event itself.
                            if (item.contains(childrenX, childrenY)) {
                                if ((child.itemFlags & 2) != 0) {
                                    hasFocusable = true;
                                    if (touchEvent == 0) {
                                        child.item.setFocused(true);
                                    }
                                }
                                handled = item.onTouch(touchEvent, childrenX, childrenY);
                            }
                        } else {
                            // The cell index comes from the offset inside the replica: with item x
                            // 10, cells 110 apart and a touch at 250, the column is 2, and the
                            // item is tested at 250 - 220 = 30.
                            int horiz = 0;
                            if (child.getAbsOffsetHoriz() > 0) {
                                horiz = (childrenX - item.x) / child.getAbsOffsetHoriz();
                            }
                            int vert = 0;
                            if (child.getAbsOffsetVert() > 0) {
                                vert = (childrenY - item.y) / child.getAbsOffsetVert();
                            }
                            int spanHoriz = horiz * child.getAbsOffsetHoriz();
                            int spanVert = vert * child.getAbsOffsetVert();
                            // Touches outside the cell grid, or in the gap between cells, miss the
                            // replica.
                            if (horiz >= 0 && horiz < child.getCountHoriz() && vert >= 0 && vert < child.getCountVert()
                                    && item.contains(childrenX - spanHoriz, childrenY - spanVert)) {
                                if ((child.itemFlags & 2) != 0) {
                                    hasFocusable = true;
                                    if (touchEvent == 0) {
                                        if (child.item.getFocused() && (child.getFocusHoriz() != horiz || child.getFocusVert() != vert)) {
                                            child.item.setFocused(false);
                                        }
                                        child.setFocusHoriz(horiz);
                                        child.setFocusVert(vert);
                                        child.item.setFocused(true);
                                    }
                                }
                                handled = item.onTouch(touchEvent, childrenX - spanHoriz, childrenY - spanVert);
                            }
                        }
                    }
                    drawFirst = !drawFirst;
                    check = !check;
                } while (!drawFirst);
            }
            // Scrolling receives the event only when no child used it, in this container's parent
            // coordinates as passed in.
            if (!handled && scrollData != null) {
                handled = scrollData.handleTouch(touchEvent, x, y);
            }
            // This runs for every event that hits no focusable child, including every move during
            // a drag scroll and the throw release, because the child loop is skipped then.
            if (!hasFocusable) {
                focus(null);
            }
            // Draining makes the parent stop offering the touch to the remaining children.
            if ((flags & 0x200) != 0) {
                handled = true;
            }
            return handled;
        }

        /**
         * A repeat request with the same target and a nonzero timeout is ignored while a timed
         * scroll is already heading there, so callers can repeat it every frame without restarting
         * the ease.
         */
        public void scroll(int xOffset, int yOffset, long timeout) {
            if (scrollData != null && (xOffset != scrollData.xScrollTarget || yOffset != scrollData.yScrollTarget
                    || timeout == 0 || scrollData.scrollType != 1)) {
                scrollData.scroll(xOffset, yOffset, timeout);
            }
        }

        /**
         * True while any animation or key scroll runs.
         */
        public boolean isScrolling() {
            return scrollData != null && scrollData.scrollType != 0;
        }

        public int getXScrollOffset() {
            return xScrollOffset;
        }

        public int getYScrollOffset() {
            return yScrollOffset;
        }

        public int getChildItemsWidth() {
            return itemsRect.getWidth();
        }

        public int getChildItemsHeight() {
            return itemsRect.getHeight();
        }

        public int getXMinScrollOffset() {
            return scrollRect.left;
        }

        public int getYMinScrollOffset() {
            return scrollRect.top;
        }

        /**
         * Largest valid offset: children 1000 wide in a 300 wide container give 700.
         */
        public int getXMaxScrollOffset() {
            return scrollRect.right - width;
        }

        public int getYMaxScrollOffset() {
            return scrollRect.bottom - height;
        }

        /**
         * Page queries fall back to one page, page 0, when the container has no scroll engine.
         */
        public int getXMaxPages() {
            return (scrollData != null) ? scrollData.getXMaxPages() : 1;
        }

        public int getYMaxPages() {
            return (scrollData != null) ? scrollData.getYMaxPages() : 1;
        }

        public int getXPage() {
            return (scrollData != null) ? scrollData.getXPage() : 0;
        }

        public int getYPage() {
            return (scrollData != null) ? scrollData.getYPage() : 0;
        }

        /**
         * The horizontal range becomes x .. x + width + span, letting the view move span pixels
         * from x. It stays until the next setSize or reset points scrollRect back at itemsRect.
         */
        public void overrideXScrolling(int x, int span) {
            scrollRect = Rect.newRect(x, scrollRect.top, width + span, scrollRect.getHeight());
            initScrolling();
        }

        /**
         * Vertical counterpart of overrideXScrolling with the same lifetime.
         */
        public void overrideYScrolling(int y, int span) {
            scrollRect = Rect.newRect(scrollRect.left, y, scrollRect.getWidth(), height + span);
            initScrolling();
        }

        /**
         * Jumps to the offset at once, clamped or page-rounded as scroll() does; does nothing when
         * the container cannot scroll.
         */
        public void setScrollOffset(int xOffset, int yOffset) {
            if (scrollData != null) {
                scrollData.scroll(xOffset, yOffset, 0);
            }
        }

        /**
         * effectTime is the duration in ms; type 0 removes the effect.
         */
        public void setEffect(int effectType, long effectTime) {
            effect = (effectType != 0) ? new EffectData(effectType, effectTime) : null;
        }

        /**
         * Returns how long the entrance effect will run. When the platform lacks the effects
         * capability it returns 0, and no end callbacks are made.
         */
        @Override
        public long startEntranceEffect() {
            return ((MainControl.sInstance.getPlatformsCapabilities() & 1) != 0) ? startEffect(true) : 0;
        }

        @Override
        public long startExitEffect() {
            return ((MainControl.sInstance.getPlatformsCapabilities() & 1) != 0) ? startEffect(false) : 0;
        }

        /**
         * The end notice is passed to every visible child.
         */
        @Override
        public void entranceEffectEnded() {
            super.entranceEffectEnded();
            for (int i = 0; i < itemsCount; i++) {
                ChildItemLayout child = items[i];
                if (child.item.getVisible()) {
                    child.item.entranceEffectEnded();
                }
            }
        }

        /**
         * The end notice is passed to every visible child.
         */
        @Override
        public void exitEffectEnded() {
            super.exitEffectEnded();
            for (int i = 0; i < itemsCount; i++) {
                ChildItemLayout child = items[i];
                if (child.item.getVisible()) {
                    child.item.exitEffectEnded();
                }
            }
        }

        // starts the effect on all visible children and returns the longest effect duration
        protected long startEffect(boolean isEntrance) {
            long totalTime = super.startEntranceEffect();
            for (int i = 0; i < itemsCount; i++) {
                ChildItemLayout child = items[i];
                if (child.item.getVisible()) {
                    long childTime = isEntrance ? child.item.startEntranceEffect() : child.item.startExitEffect();
                    if (childTime > totalTime) {
                        totalTime = childTime;
                    }
                }
            }
            // Without an effect of its own, the end callback runs at once, which also passes it to
            // the visible children; the returned time still covers the children's own effects.
            if (effect != null) {
                effect.init(isEntrance);
                if (effect.effectTime > totalTime) {
                    totalTime = effect.effectTime;
                }
            } else if (isEntrance) {
                entranceEffectEnded();
            } else {
                exitEffectEnded();
            }
            return totalTime;
        }

        /**
         * Stops the timer so no further ticks touch a removed container, then passes the removal
         * to each child.
         */
        @Override
        protected void onRemove() {
            super.onRemove();
            stopTimer();
            for (int i = 0; i < itemsCount; i++) {
                items[i].item.onRemove();
            }
        }
	}

	/**
	 * Text item measured through the abstract font methods. setSize wraps words into lines (with a
	 * line limit and "..." truncation), sizes itself to one line, runs a ticker for a line that is
	 * too wide, or truncates it lazily in getLine. The split lines are cached in splitText until
	 * text, flags or font change.
	 */
	public static abstract class ItemText extends Item 
		implements SCTimer.SCTimerListener
    {
        /**
         * setSize reads TICKER, SHADOW (one extra pixel per line), WRAP and RESIZETOTEXT; the
         * other flags are only stored here.
         */
        public static final int FLAG_TICKER = 1;
        public static final int FLAG_SHADOW = 2;
        public static final int FLAG_WRAP = 4;
        public static final int FLAG_UNDERLINE = 8;
        public static final int FLAG_BOLD = 16;
        public static final int FLAG_RESIZETOTEXT = 32;

        public static final int FLAG_EDIT_TEXT = 64;
        public static final int FLAG_EDIT_NUMBER = 128;
        public static final int FLAG_EDIT_PHONE = 256;
        public static final int FLAG_EDIT_SECRET = 512;
        public static final int FLAG_EDIT =
            FLAG_EDIT_TEXT | FLAG_EDIT_NUMBER | FLAG_EDIT_PHONE |
            FLAG_EDIT_SECRET;

        public static final int FLAG_STRIKE = 1024;

        public static final int ALIGN_LOCALE = 0;
        public static final int ALIGN_LEFT = 1;
        public static final int ALIGN_RIGHT = 2;
        public static final int ALIGN_CENTER = 3;

        public static final int FONT_NORMAL = 0;
        public static final int FONT_SMALL = 1;
        public static final int FONT_LARGE = 2;
        public static final int FONT_TINY = 3;
        public static final int FONT_NANOTINY = 4;

        public static final int EDITBUTTON_DEFAULT = 0;
        public static final int EDITBUTTON_DONE = 1;
        public static final int EDITBUTTON_GO = 2;
        public static final int EDITBUTTON_NEXT = 3;
        public static final int EDITBUTTON_SEND = 4;
        public static final int EDITBUTTON_SEARCH = 5;

        /**
         * emptyText replaces text in measuring and splitting whenever text is null or empty.
         */
        protected String text;
        protected String emptyText;
        protected int textColor;
        protected int emptyTextColor;
        protected int shadowColor;
        protected int flags;
        protected int font = FONT_NORMAL;
        protected int alignment;
        /**
         * Line limit for wrapped text; 0 or less means no limit.
         */
        protected int maxLines;
        /**
         * Margins in thousandths of the screen: left and right of its width, top and bottom of its
         * height.
         */
        protected Rect margins;

        /**
         * Full pixel width of the single unwrapped line; the ticker scrolls up to maxWidth minus
         * the visible width, and getLine uses it to estimate where to cut.
         */
        protected int maxWidth;
        /**
         * Ticker scroll position in pixels, stepped by 5.
         */
        protected int tickerPos;
        protected SCTimer tickerTimer;
        /**
         * Set when the ticker reaches its end; the next tick restarts from the beginning.
         */
        protected boolean resetTicker = false;

        protected int editButtonType;
        protected String editTextTitle;

        /**
         * Cached lines. Null means they must be rebuilt; a null element means that line is
         * truncated on first request in getLine.
         */
        private String[] splitText;

        protected static final String TRUNCATION_MARK = "...";

        /**
         * Shows at most the first 10 characters of the text.
         */
        public String toString()
        {
            return super.toString() + " text:" +
                (text != null
                    ? (text.length() > 10
                        ? (text.substring (0, 10) + "...")
                        : text)
                    : "null");
        }

        /**
         * Compares references, so an equal string in a new object still starts a re-measure. The
         * cache is dropped, and a non-replica remeasures at once at its current size and marks its
         * parents changed.
         */
        public void setText(String text)
        {
            if (this.text != text) {
                this.text = text;
                splitText = null;
                
                if ((state & 0x20) == 0) {
                    setSize(width, height);
                    setItemChanged();
                }
            }
        }

        public void setEmptyText(String emptyText)
        {
            if (this.emptyText != emptyText) {
                this.emptyText = emptyText;
                splitText = null;

                if ((state & 0x20) == 0) {
                    setSize(width, height);
                    setItemChanged();
                }
            }
        }

        public void setEditTextTitle (String editTextTitle)
        {
            this.editTextTitle = editTextTitle;
        }

        public void setEditButtonType (int editButtonType)
        {
            this.editButtonType = editButtonType;
        }

        public String getText()
        {
            return this.text;
        }

        public String getEmptyText()
        {
            return emptyText;
        }

        public void setTextColor(int textColor)
        {
            this.textColor = textColor;
        }

        public void setEmptyTextColor(int textColor)
        {
            this.emptyTextColor = textColor;
        }

        public void setShadowColor(int shadowColor)
        {
            this.shadowColor = shadowColor;
        }

        public void setAlignment(int alignment)
        {
            this.alignment = alignment;
        }

        public void setMaxLines(int maxLines)
        {
            this.maxLines = maxLines;
        }

        public void setMargins(Rect margins)
        {
            this.margins = margins;
        }

        /**
         * Dropping the cache forces setSize to rebuild the lines with the new flags.
         */
        public void setFlags(int flags)
        {
            this.flags = flags;
            splitText = null;

            if ((state & 0x20) == 0) {
                setSize(width, height);
                setItemChanged();
            }
        }

        public int getFlags()
        {
            return this.flags;
        }

        /**
         * The value is only passed on through getFontWidth and getFontHeight; the cache is rebuilt
         * to fit it.
         */
        public void setFont(int font)
        {
            this.font = font;
            splitText = null;
            
            if ((state & 0x20) == 0) {
                setSize(width, height);
                setItemChanged();
            }
        }

        /**
         * Restarts the ticker from position 0 with a 2 s pause before the first step.
         */
        protected void startTimer()
        {
            tickerPos = 0;  // reset ticker position
            resetTicker = false;

            if (tickerTimer == null) {
                tickerTimer = new SCTimer(this);
            }
            tickerTimer.setTimer(2000);
        }

        protected void stopTimer()
        {
            if (tickerTimer != null) {
                tickerTimer.destroy();
                tickerTimer = null;
            }
        }

        /**
         * Ticker cycle: wait 2 s, step 5 px every 100 ms until the end is visible, wait 2 s, then
         * restart. 400 px of text in a 300 px field takes 20 steps, 2 s of scrolling.
         */
        public void scTimerOnTimer(Object data)
        {
            // The visible width is the item width less the margins converted to pixels.
            int textWidth = width - (margins != null
                                     ? margins.left + margins.right : 0) *
                screenWidth / 1000;

            if (resetTicker) {
                startTimer();
            }
            else if (tickerPos < (maxWidth - textWidth)) {
                tickerPos += 5;
                tickerTimer.setTimer(100);
            } 
            else {
                resetTicker = true;
                tickerTimer.setTimer(2000);		
            }

            // Repaints through Item.redraw.
            super.redraw();
        }

        /**
         * Stops the ticker so it cannot fire for a removed item.
         */
        protected void onRemove()
        {
            super.onRemove();
            stopTimer();
        }

        /**
         * Splits the text into words at spaces, commas, full stops, tabs and semicolons, keeping
         * each delimiter on its word, then fills lines greedily by measured width. addLine cuts at
         * maxLines. The caller must have a non-null text or emptyText, as setSize checks.
         */
        protected void splitString(int textWidth)
        {
            Vector strs = new Vector();
            String txt = text;
            if ((txt == null || txt.length() == 0) && emptyText != null) {
                txt = emptyText;
            }

            // split words-lines into lines
            Vector wordsV = new Vector();
            int startx = 0;
            int length = txt.length();
            for(int cursor = 0; cursor < length; cursor++){
                char ch = txt.charAt(cursor);
                // "Hello, world" yields "Hello,", " " and "world"; each delimiter is its own word
                // boundary, so a comma before a space gives a one-character word.
                if(ch == ' ' ||  ch == ',' || ch == '.' || ch == '\t' || ch == ';'){
                    String item = txt.substring(startx, cursor+1);
                    wordsV.addElement(item);
                    startx = cursor+1;
                }else if(ch == '\n'){
                    // A newline ends the current word and adds a marker, which forces a line break
                    // and is itself never drawn.
                    String item = txt.substring(startx, cursor);
                    wordsV.addElement(item);                    
                    wordsV.addElement("\n");
                    startx = cursor+1;
                }
            }
            if(startx < length){
                wordsV.addElement(txt.substring(startx));
            }

            // join words into lines
            String[] wordsArr = new String[wordsV.size()];
            wordsV.copyInto(wordsArr);
            StringBuffer line = new StringBuffer("");
            int lineLen = 0;
            // lineLen adds up measured word widths; a word that would overflow starts the next
            // line, and a single word wider than the field still goes onto a line of its own.
            for (int i = 0; i < wordsArr.length; i++) {
                if (wordsArr[i].equals("\n")) {
                    // A forced break counts as more text following, so the last allowed line is
                    // cut with the truncation mark.
                    if (addLine(strs, line.toString(), textWidth, true)) {
                        splitText = new String[strs.size()];
                        strs.copyInto(splitText);
                        return;
                    }

                    line = new StringBuffer("");
                    lineLen = 0;
                } else {
                    int wordLen = getFontWidth(wordsArr[i]);

                    lineLen += wordLen;

                    if (lineLen > textWidth) {
                        if (addLine(strs, line.toString(), textWidth, true)) {
                            splitText = new String[strs.size()];
                            strs.copyInto(splitText);
                            return;
                        }

                        line = new StringBuffer(wordsArr[i]);
                        lineLen = wordLen;
                    } else {
                        line.append(wordsArr[i]);
                    }
                }
            }

            // The final line is added as having no more text, so it is not cut even at the line
            // limit.
            if (line.length() > 0) {
                addLine(strs, line.toString(), textWidth, false);
            }

            splitText = new String[strs.size()];
            strs.copyInto(splitText);
        }

        /**
         * Adds one line and returns true when it is the last one maxLines allows, which stops
         * splitString. When more text follows, that line is shortened one character at a time
         * until it fits together with "...". With maxLines 2 and one line already stored, this
         * line is the last.
         */
        private boolean addLine (Vector strs, String line,
                                 int textWidth, boolean hasMoreText)
        {
            boolean isLastLine = maxLines > 0 && strs.size() + 1 >= maxLines;

            if (isLastLine && hasMoreText) {
                int widthWithoutElipses =
                    textWidth - getFontWidth (TRUNCATION_MARK);
                int pos = line.length();
                int size = getFontWidth (line);

                while (pos > 0 && size > widthWithoutElipses)
                    size = getFontWidth (line.substring (0, --pos));

                line = line.substring (0, pos) + TRUNCATION_MARK;
            }

            strs.addElement (line.toString());

            return isLastLine;
        }

        /**
         * Measures the text and resizes the item around it. Nothing is done when the size is
         * unchanged, the lines are cached and nothing changed, unless it is a replica. Height only
         * grows to fit the text, while width is replaced in the RESIZETOTEXT case and when there
         * is no text.
         */
        public void setSize(int width, int height)
        {
            if (this.width == width && this.height == height &&
                splitText != null && !(getItemChanged()) &&
                (state & 0x20) == 0)
            {
                return;
            }

            state &= ~8; 

            this.width = width;
            this.height = height;

            // A running ticker is stopped; the non-wrap path below restarts it if the line is
            // still too wide.
            stopTimer();

            int lineHeight = getFontHeight();
            if ((flags & FLAG_SHADOW) != 0) {
                lineHeight++;
            }

            // Margins in pixels: 20 thousandths on each side of a 480 px screen is 18 px (each
            // side gives 9.6, summed before dividing).
            int xMargins = (margins != null
                            ? margins.left + margins.right
                            : 0) * screenWidth / 1000;
            int yMargins = (margins != null
                            ? margins.top + margins.bottom
                            : 0) * screenHeight / 1000;

            int textWidth = width - xMargins;
            int textHeight = 0;

            String txt = this.text;
            if ((txt == null || txt.length() == 0) && emptyText != null) {
                txt = emptyText;
            }

            if (txt != null) {
                // Wrapped height is lines * line height: 3 lines of 20 px with 10 px of vertical
                // margin need 70, so a requested 50 grows to 70.
                if ((flags & FLAG_WRAP) != 0) {
                    if (textWidth > 0) {
                        splitString(textWidth);

                        textHeight = (splitText.length) * lineHeight;
                    }
                } else if ((flags & FLAG_RESIZETOTEXT) != 0) { //! to text width
                    // The width follows the text: 180 px of text plus 18 px of margins makes the
                    // item 198 wide.
                    textHeight = lineHeight;
                    textWidth = getFontWidth(txt);

                    splitText = new String[1];
                    splitText[0] = txt;
                } else {
                    textHeight = lineHeight;
                    maxWidth = getFontWidth(txt);

                    splitText = new String[1];
                    splitText[0] = txt;

                    tickerPos = 0;

                    // A line wider than the field either tickers or is cut later; a line that fits
                    // is drawn as it is.
                    if(textWidth > 0 && maxWidth > 0) {
                        if(maxWidth > textWidth) { //! larger than max width
                            if ((flags & FLAG_TICKER) != 0) {
                                startTimer();
                            } else {
                                // truncated lazily in getLine
                                splitText[0] = null;
                            }
                        }
                    }
                }
                // The margins are added back, so width and height describe the whole item.
                textHeight += yMargins;
                textWidth += xMargins;
            } else {
                textWidth = 0;
            }

            this.width = textWidth;

            // Height never drops below the requested value.
            if(this.height < textHeight) {
                this.height = textHeight;
            }

            super.onSizeChanged();
        }

        protected int getLineCount() 
        {
            return splitText != null
                ? splitText.length
                : 0;
        }

        protected String getLine(int index) 
        {
            String s;
            
            if(splitText != null) {
                if(splitText[index] == null) {
                    String txt = text;
                    if ((txt == null || txt.length() == 0) && emptyText != null) {
                        txt = emptyText;
                    }

                    int xMargins = (margins != null
                                    ? margins.left + margins.right
                                    : 0) * screenWidth / 1000;

                    int textWidth = width - xMargins;
                    int total = textWidth - getFontWidth(TRUNCATION_MARK);

                    if(total > 0) {
                        // The first guess is proportional: 40 characters 400 px wide, a 300 px
                        // field and a 30 px mark give total 270 and pos 27, which the loops then
                        // correct.
                        int pos = (txt.length() * total) / maxWidth;
                        int size = getFontWidth( txt.substring(0,pos) );

                        // Growing first and shrinking after leaves the longest prefix no wider
                        // than the limit, whichever side the guess landed on.
                        while(pos < txt.length() && size < total)
                            size = getFontWidth( txt.substring(0,++pos) );

                        while(pos > 0 && size > total)
                            size = getFontWidth( txt.substring(0,--pos) );

                        splitText[index] = txt.substring(0,pos) + TRUNCATION_MARK;
                    } else {
                        splitText[index] = "";
                    }
                }
                s = splitText[index];
            } else {
                s = null;
            }
            
            return s;
        }

        /**
         * Pixel width of a string and the height of one line in the current font, supplied by the
         * platform subclass.
         */
        public abstract int getFontWidth(String s);
        public abstract int getFontHeight();
    }

    /**
     * Image item whose setSize derives scale, offsets, source rectangle and often its own size
     * from the image's natural size and the fit flags; drawing is left to subclasses.
     */
    public static abstract class ItemImage extends Item {
        static public final int FLAG_DONT_KEEP_RATIO = 0x0001; // Image does not keep the aspect ratio
        static public final int FLAG_RESIZE_CUTS_LEFTOVERS = 0x0002; // If the aspect ratio is kept, the image gets cropped instead of empty areas being left
        static public final int FLAG_FORCE_RESIZE = 0x0004; //force resize even if the image is smaller than the container
        static public final int FLAG_FORCE_RESIZE_CENTER = 0x0008; //force resize and center, leaving empty areas
        static public final int FLAG_TILE_IMAGE = 0x0010; // tile the image
        static public final int FLAG_DONT_DITHER = 0x0020;

        static public final String ADS_IMAGE_ID = "(ad_image)";

        /**
         * Base images have no pages; setPage only stores the number.
         */
        public int pagesCount() { return 0; }
        public void setPage(int page) { this.page = page; }
        public int getPage() { return page; }

        abstract public int getImageWidth();
        abstract public int getImageHeight();

        /**
         * Scale is read back only by setSize's default path, which sizes the item to scale *
         * natural size; the changed mark triggers that.
         */
        public void setScale(float fx, float fy) { scaleX = fx; scaleY = fy; setItemChanged(); }
        public float getScaleX() { return scaleX; }
        public float getScaleY() { return scaleY; }
        public void setOffset(int ox, int oy) { offsetX = ox; offsetY = oy; }
        public int getOffsetX() { return offsetX; }
        public int getOffsetY() { return offsetY; }

        public void setFrame(Rect frame) { this.frame = frame; setItemChanged(); }

        protected String imageId;
        public String toString() { return super.toString() + " image:" + (imageId != null ? imageId : "null"); }
        /**
         * Resets the id, scale, offsets and page, and marks the item changed so the next setSize
         * recomputes everything.
         */
        public void clean() { imageId = null; scaleX = scaleY = 1; offsetX = offsetY = page = 0; setItemChanged(); }
        public void setImage(String resId) { clean(); imageId = resId; setItemChanged(); }
        protected String forcedMaskId; public void setForcedMask(String resId) { forcedMaskId = resId; }
        public String getImage() { return imageId; }
        public void setImage(InputStream imgIn) { clean(); setItemChanged(); } // the stream is not read

        protected Rect frame;
        protected Rect sourceRect = new Rect();
        protected float scaleX = 1, scaleY = 1;

        protected int offsetX, offsetY, page;
        protected int flags;
        public void setFlags(int setFlags) { flags = setFlags; setItemChanged(); }

        /**
         * Tile counts; -1 keeps the requested size on that axis.
         */
        protected int tilesHoriz = -1, tilesVert = -1;

        /**
         * A frame makes the source the full item. Without flags the item takes scale * natural
         * size (200x100 at 1.5 gives 300x150) and ignores w and h. The first matching flag then
         * chooses stretch, tiling, cover-and-crop or fit. Nothing beyond the source rect is
         * computed until the image has a nonzero size.
         */
        @Override
        public void setSize(int w, int h) {
            if (this.width != w || this.height != h || getItemChanged() || (state & STATE_REPLICA) != 0) {
                state &= ~STATE_CHANGED;
                width = w; height = h;
                sourceRect.setRect(0, 0, width, height);

                int contentW = getImageWidth(), contentH = getImageHeight();
                if ( frame != null && !frame.isEmpty() ) { // todo: tiled update frame rect, too
                    sourceRect.setRect(0, 0, width, height);
                } else
                if (contentW != 0 && contentH != 0) { // if an image has been set
                    sourceRect.setRect(0, 0, contentW, contentH);

                    if ( (flags & (FLAG_DONT_KEEP_RATIO | FLAG_RESIZE_CUTS_LEFTOVERS | FLAG_FORCE_RESIZE |
                            FLAG_FORCE_RESIZE_CENTER | FLAG_TILE_IMAGE)) == 0 )
                    {
                        this.width = (int)(scaleX * contentW);
                        this.height = (int)(scaleY * contentH);
                    }
                    else if ((flags & FLAG_DONT_KEEP_RATIO) != 0) {
                        // Stretch: each axis is scaled to fill w and h separately, so the aspect
                        // ratio may change.
                        scaleX = (float) w / (float) contentW;
                        scaleY = (float) h / (float) contentH;
                    }
                    else if ((flags & FLAG_TILE_IMAGE) != 0) {
                        // The item becomes a whole number of tiles: 3 tiles of a 64 px image make
                        // it 192 wide.
                        if (tilesHoriz >= 0) this.width = tilesHoriz * contentW;
                        if (tilesVert >= 0) this.height = tilesVert * contentH;
                        sourceRect.setRect(0, 0, this.width, this.height);
                    }
                    else if ((flags & FLAG_RESIZE_CUTS_LEFTOVERS) != 0 || (flags & FLAG_FORCE_RESIZE) != 0 || (flags & FLAG_FORCE_RESIZE_CENTER) != 0) {
                        scaleX = (float) w / (float) contentW;
                        scaleY = (float) h / (float) contentH;

                        // Cover: both axes use the larger scale and the overflow is centred
                        // off-screen. 200x100 into 300x300 gives scales 1.5 and 3, so 3 is used
                        // and offsetX = (300 - 600)/2 = -150.
                        if ((flags & FLAG_RESIZE_CUTS_LEFTOVERS) != 0) {
                            if (scaleX > scaleY) {
                                // fit by width
                                scaleY = scaleX;
                                offsetX = 0;
                                offsetY = (int) ((h - contentH * scaleY) / 2f);
                            } else {
                                // fit by height
                                scaleX = scaleY;
                                offsetX = (int) ((w - contentW * scaleX) / 2f);
                                offsetY = 0;
                            }
                        }
                        else if ((flags & FLAG_FORCE_RESIZE) != 0 || (flags & FLAG_FORCE_RESIZE_CENTER) != 0) {
                            // Fit: both axes use the smaller positive scale. 200x100 into 300x300
                            // gives 1.5, an image 300x150, and with CENTER an offsetY of (300 -
                            // 150)/2 = 75.
                            if ((scaleX > 0 && scaleX < scaleY) || scaleY <= 0) {
                                // fit by width
                                scaleY = scaleX;
                                if ((flags & FLAG_FORCE_RESIZE_CENTER) != 0) { offsetX = 0; offsetY = (int) ((h - contentH * scaleY) / 2f); }
                            } else {
                                // fit by height
                                scaleX = scaleY;
                                if ((flags & FLAG_FORCE_RESIZE_CENTER) != 0) { offsetX = (int) ((w - contentW * scaleX) / 2f); offsetY = 0; }
                            }
                            // FORCE_RESIZE shrinks the item to the fitted image;
                            // FORCE_RESIZE_CENTER keeps the requested size and centres the image
                            // inside it.
                            if ((flags & FLAG_FORCE_RESIZE) != 0) {
                                this.width = (int)(scaleX * contentW);
                                this.height = (int)(scaleY * contentH);
                            }
                        }
                    }
                }
                super.onSizeChanged();
            }
        }
        /**
         * Marks the item changed only when a count really changes.
         */
        public void setTiles(int tilesHoriz, int tilesVert) {
            if (this.tilesHoriz != tilesHoriz || this.tilesVert != tilesVert) { this.tilesHoriz = tilesHoriz; this.tilesVert = tilesVert; setItemChanged(); }
        }
        /**
         * The given rect replaces the source until the next setSize rebuilds it.
         */
        public void setSourceRect(Rect sourceRect) { this.sourceRect = sourceRect; }
        public Rect getSourceRect() { return sourceRect; }
    }

    /**
     * Base node of the tree. It has a position in its parent's child space, a size, a state
     * bitmask, an id and a parent link. An optional LayoutItem receives every callback and can
     * consume input. Change marks, redraws, actions and touch capture travel up through the parent
     * links.
     */
    static public abstract class Item {
        /**
         * ItemContainer continues this bit set from 0x80 upward, and both share the single state
         * field.
         */
        protected static final int STATE_VISIBLE = 0x01;
        protected static final int STATE_FOCUSED = 0x02;
        protected static final int STATE_ENABLED = 0x04;
        protected static final int STATE_CHANGED = 0x08;
        protected static final int STATE_REDRAW = 0x10;
        protected static final int STATE_REPLICA = 0x20;
        protected static final int STATE_ANIMATED = 0x40;

        /**
         * id is what itemById and findItem match; userData is never read by this code.
         */
        protected String id; protected Object userData;
        protected ItemContainer parent;

        public String toString() { return "Id:" + (id != null ? id : "null") + " " + rect() + " V:" + getVisible() + " E:" + getEnabled() + " F:" + getFocused(); }

        public void setId(String setId) { id = setId; }
        public String getId() { return id; }
        public void setUserData(Object setUserData) { userData = setUserData; }
        public Object getUserData() { return userData; }
        public ItemContainer parent() { return parent; }
        public void setParent(ItemContainer parentSet) { parent = parentSet; }

        protected LayoutItem layoutItem = null;
        public LayoutItem getLayoutItem() { return layoutItem; }
        public void setLayoutItem(LayoutItem set) { layoutItem = set; }

        protected void setReplica() { state |= STATE_REPLICA; }
        protected boolean isReplica() { return (state & STATE_REPLICA) != 0; }

        /**
         * The item's own layout item gets the action first, then each ancestor in turn, until one
         * returns true.
         */
        public boolean postAction(String actionId, int dataValue) {
            return (layoutItem != null && layoutItem.onAction(this, actionId, dataValue))
                    || (parent != null && parent.postAction(actionId, dataValue));
        }

        /**
         * Propagation stops at an item that is already marked, since its ancestors are marked too,
         * and at replicas, so replica changes never reach their parents.
         */
        public void setItemChanged() {
            if ((state & (STATE_CHANGED | STATE_REPLICA)) == 0) {
                state |= STATE_CHANGED;
                if (parent != null) parent.setItemChanged();
            }
        }
        public boolean getItemChanged() { return (state & STATE_CHANGED) != 0; }

        /**
         * Position relative to the parent's child space. The fields are public, and EffectData
         * writes x and y directly without the position callback.
         */
        public int x, y, width, height;
        /**
         * A new item starts visible and enabled, not focused and not changed.
         */
        public int state = STATE_VISIBLE | STATE_ENABLED;

        public int getX() { return x; }
        public int getY() { return y; }
        public void setPosition(int posX, int posY) { x = posX; y = posY; onPositionChanged(); }
        public int getWidth() { return width; }
        public int getHeight() { return height; }
        public int getCenterX() { return x + width / 2; }
        public int getCenterY() { return y + height / 2; }
        /**
         * Zero size plus a change mark makes the next setSize treat the item as new; position and
         * focus are kept.
         */
        public void reset() { width = 0; height = 0; state = (state & ~STATE_REDRAW) | STATE_CHANGED; }

        /**
         * A new Rect on each call, so callers that move or clip it do not affect the item.
         */
        public Rect rect() { return Rect.newRect(x, y, width, height); }
        public int left() { return x; }
        public int right() { return x + width; }
        public int top() { return y; }
        public int bottom() { return y + height; }
        /**
         * Half-open bounds: an item at x 10 with width 100 contains 10..109.
         */
        public boolean contains(int containsX, int containsY) {
            return containsX >= x && containsX < x + width && containsY >= y && containsY < y + height;
        }

        public boolean getVisible() { return (state & STATE_VISIBLE) != 0; }
        /**
         * Becoming visible clears the pending-redraw bit so the next redraw request goes through;
         * no repaint is requested here.
         */
        public void setVisible(boolean setVisible) {
            if (getVisible() != setVisible) {
                if (setVisible) state = (state | STATE_VISIBLE) & ~STATE_REDRAW;
                else state &= ~STATE_VISIBLE;
                onVisibleChanged();
            }
        }

        public boolean getFocused() { return (state & STATE_FOCUSED) != 0; }
        /**
         * The bit is set before the parent is told, so focus() sees this child as focused while it
         * unfocuses the siblings and scrolls; losing focus only runs the hook.
         */
        public void setFocused(boolean setFocused) {
            if (getFocused() != setFocused) {
                state = (setFocused ? STATE_FOCUSED : 0) | (state & ~STATE_FOCUSED);
                if (parent != null && setFocused) parent.focus(this);
                onFocusedChanged();
            }
        }

        public boolean getEnabled() { return (state & STATE_ENABLED) != 0; }
        /**
         * Disabling a focused item also takes its focus away.
         */
        public void setEnabled(boolean setEnabled) {
            if (getEnabled() != setEnabled) {
                state = (setEnabled ? STATE_ENABLED : 0) | (state & ~STATE_ENABLED);
                onEnabledChanged();
                if (!setEnabled && getFocused()) setFocused(false); // a disabled item loses focus
            }
        }

        public boolean getAnimated() { return (state & STATE_ANIMATED) != 0; }
        public void setAnimated(boolean setAnimated) {
            if (getAnimated() != setAnimated) {
                state = (setAnimated ? STATE_ANIMATED : 0) | (state & ~STATE_ANIMATED);
                onAnimatedChanged();
            }
        }

        /**
         * Clearing the pending-redraw bit lets the next redraw request for the new position reach
         * the parent.
         */
        protected void onPositionChanged() {
            state &= ~STATE_REDRAW;
            if (layoutItem != null) layoutItem.onPositionChanged(this);
        }
        abstract public void setSize(int width, int height);
        protected void onSizeChanged() {
            state &= ~STATE_REDRAW;
            if (layoutItem != null) layoutItem.onSizeChanged(this);
        }
        protected void onChildrenLayout() {
            if (layoutItem != null) layoutItem.onChildrenLayout(this);
        }
        protected boolean onVisibleChanged() { return layoutItem != null && layoutItem.onVisibleChanged(this); }
        protected boolean onFocusedChanged() { return layoutItem != null && layoutItem.onFocusedChanged(this); }
        protected boolean onEnabledChanged() { return layoutItem != null && layoutItem.onEnabledChanged(this); }
        protected void onAnimatedChanged() { if (layoutItem != null) layoutItem.onAnimated(this, (state & STATE_ANIMATED) != 0); }
        protected boolean onKey(int keyEvent, int keyCode) { return layoutItem != null && layoutItem.onKey(this, keyEvent, keyCode); }
        protected boolean onTouch(int touchEvent, int posX, int posY) { return layoutItem != null && layoutItem.onTouch(this, touchEvent, posX, posY); }
        /**
         * If this item holds the global touch capture, the capture is dropped, so later events do
         * not go to a removed item.
         */
        protected void onRemove() {
            state &= ~STATE_REDRAW;
            if ( layoutItem != null ) layoutItem.onRemove(this);
            if ( sInstance != null && sInstance.touchItem == this ) sInstance.touchItem = null;
        }

        /**
         * Requests a repaint of the whole item once until the bit is cleared again; replicas are
         * skipped because their cells are repainted through the parent's cell-aware redraw.
         */
        public void redraw() {
            if (parent != null && (state & (STATE_REDRAW | STATE_REPLICA)) == 0) {
                state |= STATE_REDRAW;
                parent.redraw(this, rect());
            }
        }
        protected void resetRedraw() { state &= ~STATE_REDRAW; }

        /**
         * The request climbs the parents to the control, which holds the single capture.
         */
        public void setTouchCapture(boolean captured) {
            if (parent != null) parent.touchCapture(this, captured);
        }

        /**
         * Absolute position = own x plus every ancestor's child origin, which accounts for their
         * scroll offsets.
         */
        public int getAbsoluteX() { return parent != null ? x + parent.getChildrenAbsoluteX() : x; }
        public int getAbsoluteY() { return parent != null ? y + parent.getChildrenAbsoluteY() : y; }

        /**
         * False when the item has no parent or is no longer among its parent's children.
         */
        public boolean removeFromParent() { return parent != null && parent.removeItem(this); }

        /**
         * Plain items have no effect: they report 0 ms, and the end callbacks do nothing.
         */
        public long startEntranceEffect() { return 0; }
        public long startExitEffect() { return 0; }
        public void entranceEffectEnded() { }
        public void exitEffectEnded() { }
    }

    /**
     * Mutable rectangle with exclusive right and bottom edges. The four-int constructor and set
     * take left, right, top, bottom, while newRect and setRect take position then size. Most
     * operations change the object and return it for chaining.
     */
    static public class Rect {
        public Rect(){}
        public Rect(Rect other) { set(other); }
        /**
         * newRect(10, 20, 30, 40) gives left 10, right 40, top 20, bottom 60.
         */
        public static Rect newRect(int posX, int posY, int setWidth, int setHeight) { return new Rect(posX, posX + setWidth, posY, posY + setHeight); }

        public Rect cloneRect() { return new Rect(left, right, top, bottom); }

        public int left, right, top, bottom;
        public Rect(int l, int r, int t, int b) { left = l; right = r; top = t; bottom = b; }

        /**
         * The all-zero result counts as empty for isEmpty and as zero size for join and
         * intersection.
         */
        public void reset()	{ left = right = top = bottom = 0; }
        public void set(int l, int r, int t, int b) { left = l; right = r; top = t; bottom = b; }
        /**
         * A null source leaves the rect all zero.
         */
        public void set(Rect source) { reset(); if (source != null) { left = source.left; right = source.right; top = source.top; bottom = source.bottom; } }
        public void setRect(int l, int t, int rectW, int rectH) { left = l; top = t; right = l + rectW; bottom = t + rectH; }
        public Rect move(int mx, int my) { left += mx; right += mx; top += my; bottom += my; return this; }
        public void enlarge(int l, int r, int t, int b) { left -= l; right += r; top -= t; bottom += b; }
        public int getWidth() { return right - left; }
        public int getHeight() { return bottom - top; }
        public int getCenterX() { return (left + right) / 2; }
        public int getCenterY() { return (top + bottom) / 2; }
        /**
         * Only the all-zero rect is empty here; a zero-size rect elsewhere is not.
         */
        public boolean isEmpty() { return left == 0 && right == 0 && top == 0 && bottom == 0; }
        public boolean isSizeZero() { return right - left == 0 || bottom - top == 0; }

        public boolean contains(int pointX, int pointY) { return pointX >= left && pointX < right && pointY >= top && pointY < bottom; }
        /**
         * A zero-size rect is never contained; otherwise its top-left and bottom-right inner
         * corners must both lie inside.
         */
        public boolean contains(Rect rect) { return rect.right - rect.left != 0 && rect.bottom - rect.top != 0 && contains(rect.left, rect.top) && contains(rect.right - 1, rect.bottom - 1); }

        public boolean intersects(Rect o) { return intersects(o.left, o.right, o.top, o.bottom); }
        /**
         * A zero-size argument never intersects, while a zero-size receiver intersects anything
         * with area.
         */
        public boolean intersects(int ol, int or, int ot, int ob) {
            if (or - ol == 0 ||	ob - ot == 0) return false;
            if (right - left == 0 || bottom - top == 0) return true;
            int ileft = left, iright = right, itop = top, ibottom = bottom;
            if (ileft < ol) ileft = ol; if (iright > or) iright = or;
            if (itop < ot) itop = ot; if (ibottom > ob) ibottom = ob;
            return iright > ileft && ibottom > itop;
        }
        public Rect intersection(Rect o) { return intersection(o.left, o.right, o.top, o.bottom); }
        /**
         * Clips this rect in place. A zero-size argument empties it, a zero-size receiver is left
         * as it is, and disjoint rects collapse to zero width or height: 0..10 clipped by 20..30
         * becomes 20..20.
         */
        public Rect intersection(int ol, int or, int ot, int ob) {
            if (or - ol == 0 ||	ob - ot == 0) reset();
            else if (right - left != 0 && bottom - top != 0) {
                if (left < ol) left = ol;
                if (right > or) right = or;
                if (top < ot) top = ot;
                if (bottom > ob) bottom = ob;
                if (right < left) right = left;
                if (bottom < top) bottom = top;
            }
            return this;
        }
        public Rect join(Rect o) { return join(o.left, o.right, o.top, o.bottom); }
        /**
         * Grows this rect to cover the other in place; a zero-size argument is ignored, and a
         * zero-size receiver is replaced by the argument.
         */
        public Rect join(int ol, int or, int ot, int ob) {
            if (or - ol == 0 ||	ob - ot == 0 ) ; // nop
            else if (right - left == 0 || bottom - top == 0 ) set(ol, or, ot, ob);
            else {
                if (left > ol) left = ol;
                if (right < or) right = or;
                if (top > ot) top = ot;
                if (bottom < ob) bottom = ob;
            }
            return this;
        }

        public boolean isSame(Rect o) { return left == o.left && right == o.right && top == o.top && bottom == o.bottom; }
        public boolean isSame(int l, int r, int t, int b) { return left == l && right == r && top == t && bottom == b; }

        public String toString() { return "l:"+left + " t:"+top + " r:"+right + " b:"+bottom; }
    }
}
