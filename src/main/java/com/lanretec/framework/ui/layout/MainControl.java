package com.lanretec.framework.ui.layout;

import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.SCTimer;
import java.util.Vector;

public abstract class MainControl {
	protected static final String LOG_TAG = "FW_UI"; 

	public static final int TOUCHEVENT_DRAG = 1;
	public static final int TOUCHEVENT_RELEASE = 2;
	public static final int TOUCHEVENT_CLICK = 3;
	public static final int TOUCHEVENT_UNCLICK = 4;
	
	public static final int TOUCHEVENT_THROW_RELEASE = 5;
	/**
	 * Minimum release speed, in pixels per second, for a release to be reported as a throw.
	 */
	protected static int THROW_TOLERANCE = 250;
	protected static int THROW_STOP_SPEED = 50;

	public static final int TOUCHEVENT_PRESS = 0;
	public static final int TOUCHEVENT_CANCEL = -1;

	public static final int TOUCHMODE_NORMAL = 1;
	public static final int TOUCHMODE_SCREEN_CLICK = 2; 
	public static final int TOUCHMODE_NONE = 0;

	public static final int KEY_EVENT_TIMEOUT = 250;
	
	public static final int KEYEVENT_PRESS = 0;
	public static final int KEYEVENT_KEY = 1;
	public static final int KEYEVENT_RELEASE = 2;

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

	public static final int ACTION_PRESS = 0;
	public static final int ACTION_DRAG_OR_REPEAT = 1;
	public static final int ACTION_RELEASE = 2;
	public static final int ACTION_CHANGED = 3;
	public static final int ACTION_OK = 4;
	public static final int ACTION_CONTEXT = 5;
	
	static final int FRAME_TIMEOUT = 10;
	static final int TICKER_FRAME_TIMEOUT = 100;
	static final int TICKER_TIMEOUT = 2000;
	static final int TICKER_STEP = 5;
	static final int IMMEDIATE_SCROLL_TIMEOUT = 500;
	
	public static final int CAPFLAG_EFFECTS = 1;

	protected static MainControl sInstance = null;

	protected static int screenWidth, screenHeight;
	
	protected static float SCROLL_INITIAL_DELTA = 15;
	protected static float SCROLL_DELTA_ACCELERATION = 0.2f;
	protected static int TOUCH_TOLERANCE = 5;
	static final int TOUCH_HISTORY = 3;  
    protected static boolean ALLOW_SCROLL_BOUNCE = true;  

	static {
		String s = UtilsOS.getConfigParameter("DISABLE_SCROLL_BOUNCE");
    	if ("1".equals(s)) {
    		ALLOW_SCROLL_BOUNCE = false;
    	}
    }

	protected static void log(String format, Object[] params) {
		// Adding 1000 forces four digits so that substring(1) leaves a zero-padded millisecond
		// field, e.g. 7 ms gives 1007, then "007: ".
		long timestamp = 1000 + System.currentTimeMillis() % 1000;
		String s = timestamp + ": ";
    	s = s.substring(1) + CommonUtils.format(format, params);
		FactoryLogger.getLogger().write(s);
	}   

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
	 * Halves round toward zero: 2.5 gives 2, 2.6 gives 3, and -2.5 gives -2.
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
	
	public static void releaseInstance() {
		// Native input is reset before release, and the instance is cleared last. A second call is
		// therefore a no-op.
		if (sInstance != null) {
			sInstance.resetNativeInput();
			sInstance.release();
			sInstance = null;
		}
	}
	public void release()	{
	}
	
	public abstract void resetNativeInput();

	public void onSizeChanged(int width, int height) {
		screenWidth = width;
		screenHeight = height;

		// The container is resized only when the size really changes, which avoids a relayout on
		// repeated identical notifications.
		if (container != null && (container.width != width || container.height != height)) {
			FactoryLogger.getLogger().write("setSize: "+width + ", " + height);
			container.setSize(width, height);
		}
		
		// Both thresholds scale with screen area. For example, 480x800 gives a touch tolerance of
		// 38 and a stop speed of 76.
		TOUCH_TOLERANCE = screenWidth * screenHeight/10000;
		THROW_STOP_SPEED = screenWidth * screenHeight/5000;
	}

	public abstract void show();

    public abstract int getTouchMode();

	int[] previousX = new int[TOUCH_HISTORY];
	int[] previousY = new int[TOUCH_HISTORY];
	long[] previousTime = new long[TOUCH_HISTORY];
	int curr;
	protected ItemContainer container;
	
	public boolean onTouch(int touchEvent, int x, int y) {
		boolean handled = false;
		if(container != null) {
			long now = System.currentTimeMillis();

			switch (touchEvent) {
			case TOUCHEVENT_PRESS:
				// Filling every slot with the press point means a release after fewer than
				// TOUCH_HISTORY drags still finds a valid sample at curr.
				curr = 0;
				for (int i = 0; i< TOUCH_HISTORY; i++) {
					previousX[i] = x;
					previousY[i] = y;
					previousTime[i] = now;
				}
				break;
			case TOUCHEVENT_DRAG:
				previousX[curr] = x;
				previousY[curr] = y;
				previousTime[curr] = now;
				
				// Advancing curr leaves it on the slot holding the oldest sample, which the
				// release step compares against.
				curr = (curr + 1) % TOUCH_HISTORY;
				break;
			case TOUCHEVENT_RELEASE:
				// Skips the throw check when no time has passed, so the speed division never
				// divides by zero. After a series of drags, curr points at the oldest of the last
				// TOUCH_HISTORY samples, so speed is measured over that span rather than the last
				// step.
				if (now > previousTime[curr]) {
					long timeDiff = now - previousTime[curr];
					int pressedX = previousX[curr];
					int pressedY = previousY[curr];
					float speed = (float)Math.sqrt(
							(x - pressedX) * (x - pressedX) + 
							(y - pressedY) * (y - pressedY)
							) / timeDiff * 1000;   // speed in pixel/s
					
					if (speed >= THROW_TOLERANCE) {
						touchEvent = TOUCHEVENT_THROW_RELEASE;
						// For a throw, x and y stop being positions and become the velocity in
						// pixels per second. For example, moving 100 px in 200 ms gives 500.
						x = (int) ((x - pressedX) * 1000 / timeDiff);
						y = (int) ((y - pressedY) * 1000 / timeDiff);
					} 
				}
				break;
			}

			// A captured item receives every touch, even outside its bounds. Coordinates are
			// shifted into its parent's child space, which includes the parent's scroll offset.
			if (touchItem != null) {
				if (touchItem.parent != null) {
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
	
	protected abstract void redraw(Rect rect);

	boolean isOnePressed = false;
	boolean isTwoPressed = false;
	boolean isThreePressed = false;

	protected boolean onKey(int keyEvent, int keyCode) {
		boolean handled = false;
		if(container != null) {
			if (UtilsOS.isDebug()) {
				if (keyEvent == KEYEVENT_PRESS) {
					switch (keyCode) {
						// The three keys are tracked while held, and the chord fires only when all
						// three are down together.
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

				if ((keyEvent == KEYEVENT_PRESS && (keyCode == 32768 || keyCode == -24480 || keyCode == 96 || keyCode == 126)) ||
						(isOnePressed && isTwoPressed && isThreePressed)) {
					// Most trigger codes and the three-key chord toggle the dump. Code 96 forces
					// it on, and any other listed code forces it off.
					if (keyCode == 32768 || keyCode == -24480 || keyCode == 126 || (isOnePressed && isTwoPressed && isThreePressed)) {
						isDumpItems = !isDumpItems;
					} else {
						isDumpItems = (keyCode == 96);
					}
					if (isDumpItems) {						
						dumpItems(container, "");
					}
					redraw(container.rect());
				}
			}
			// Debug handling never consumes the key, so the container still receives every event.
			handled = container.onKey(keyEvent, keyCode);
		}
		return handled;
	}
	
    static protected boolean isDumpItems = false;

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

    public void dumpItems() {
        isDumpItems = !isDumpItems;
        if (isDumpItems) {
        	dumpItems(container, "");
        }
		redraw(container.rect());
    }
    
    protected Item touchItem;
    public void touchCapture(Item item, boolean isAdd) {
   		if (isAdd) {
			// Taking capture sends the previous holder a TOUCHEVENT_CANCEL so it can drop its
			// pressed state. Re-capturing the same item sends nothing.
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

	public int getPlatformsCapabilities() {
		return CAPFLAG_EFFECTS;
	}

	public ItemContainer mainContainer() {
		return container;
	}
	
	public void removeAllContainers() {
		container.clearItems();
	}
	
	public void appendContainer(ItemContainer item, boolean focus) {
		container.appendItem(item, container.newHorizLayout(ItemContainer.HORIZ_LEFT_TO_LEFT_FIRST_RIGHT_TO_RIGHT_SECOND), 
				container.newVertLayout(ItemContainer.VERT_TOP_TO_TOP_FIRST_BOTTOM_TO_BOTTOM_SECOND), 1000, 1000, null, 
				focus ? ItemContainer.ITEMFLAG_FOCUSABLE : 0);
		// If no size notification has arrived yet, the subclass is asked for the screen size. If
		// both values are still zero, the child keeps its own size.
		if (screenWidth == 0 || screenHeight == 0)	{
			screenWidth = getScreenWidth();
			screenHeight = getScreenHeight();
		}
		if (screenWidth != 0 || screenHeight != 0) {
			item.setSize(screenWidth, screenHeight);
		}
		if (focus) {
			item.setFocused(true);
		}
		container.redraw();
	}

	public void appendContainer(ItemContainer item, Rect targetRect, boolean focus) {
		container.appendItem(item, container.newHorizLayout(ItemContainer.HORIZ_LEFT_TO_LEFT), 
				container.newVertLayout(ItemContainer.VERT_TOP_TO_TOP), 0, 0, null, 
				focus ? ItemContainer.ITEMFLAG_FOCUSABLE : 0);
		// This relies on appendItem placing the new child at the end of items. The given rect
		// replaces the computed layout for that child.
		ItemContainer.ChildItemLayout childItem = container.items[container.itemsCount - 1];
		childItem.calcedRect = targetRect;
		childItem.item.setSize(childItem.calcedRect.getWidth(), childItem.calcedRect.getHeight());
		childItem.item.setPosition(childItem.calcedRect.left, childItem.calcedRect.top);
		childItem.item.redraw();
		if (focus) {
			item.setFocused(true);
		}
		container.redraw();
	}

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

	public abstract int getScreenHeight();

	public abstract int getScreenWidth();

	public abstract static class ItemContainer extends Item implements SCTimer.SCTimerListener {
		protected static final int DIRECTION_LEFT    = 0;
		protected static final int DIRECTION_RIGHT   = 1;
		protected static final int DIRECTION_UP      = 2;
		protected static final int DIRECTION_DOWN    = 3;

		public static final int REF_NOT_FOUND    = -1;
		public static final int REF_PARENT		 = -2;
		public static final int REF_PREVIOUS	 = -3;
		
		public static final int EFFECT_NONE = 0;
		public static final int EFFECT_FLYTOP = 1;
		public static final int EFFECT_FLYBOTTOM = 2;
		public static final int EFFECT_FLYLEFT = 3;
		public static final int EFFECT_FLYRIGHT = 4;
		public static final int EFFECT_RESIZETOP = 5;
		public static final int EFFECT_RESIZEBOTTOM = 6;
		public static final int EFFECT_RESIZELEFT = 7;
		public static final int EFFECT_RESIZERIGHT = 8;

		public static final int ITEMFLAG_TOUCH_FEEDBACK = 0x1;
		public static final int ITEMFLAG_FOCUSABLE = 0x2;
		public static final int ITEMFLAG_FIRST_FOCUS = 0x4;
		public static final int ITEMFLAG_HIDDEN = 0x8;
		public static final int ITEMFLAG_DRAWFIRST = 0x10;
		public static final int ITEMFLAG_DISABLED = 0x20;
		public static final int ITEMFLAG_EXCLUDEINTOUCH = 0x40;  // Just exclude this item from "touch" service
		/**
		 * Hits on other elements are ignored while this one takes touch.
		 */
		public static final int ITEMFLAG_INCLUDEINTOUCH = 0x80;  // Process touch only in this element, don't process other elements where not hit
		
		protected static final int STATE_CAN_SCROLL_HORIZ = 0x80;
		protected static final int STATE_CAN_SCROLL_VERT = 0x100;
		protected static final int STATE_HAS_DRAW_FIRST = 0x200;
		protected static final int STATE_ENTRANCE_EFFECT = 0x400;
		protected static final int STATE_EXIT_EFFECT = 0x800;
		protected static final int STATE_HAS_FOCUSABLE = 0x1000;

		public static final int HORIZ_LEFT_TO_LEFT = 2;
		public static final int HORIZ_RIGHT_TO_RIGHT = 1;
		public static final int HORIZ_LEFT_TO_RIGHT = 0;
		public static final int HORIZ_RIGHT_TO_LEFT = 3;
		public static final int HORIZ_CENTER = 4;

		public static final int HORIZ_LEFT_TO_RIGHT_FIRST_RIGHT_TO_LEFT_SECOND = 8;
		public static final int HORIZ_LEFT_TO_RIGHT_FIRST_RIGHT_TO_RIGHT_SECOND = 6;
		public static final int HORIZ_LEFT_TO_LEFT_FIRST_RIGHT_TO_RIGHT_SECOND = 5;
		public static final int HORIZ_LEFT_TO_LEFT_FIRST_RIGHT_TO_LEFT_SECOND = 7;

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
		public static final int FLAG_PAGED_SCROLLING = 0x10;	// scrolls on a page basis.
		public static final int FLAG_FOCUS_TO_NEXT = 0x20;		// shifts focus to next object when some object is spotted.
		public static final int FLAG_NO_AUTO_FOCUS = 0x40;		// no autofocus is set.
		public static final int FLAG_NO_BOUND_SCROLL_X = 0x80;	// to not have bounded scrolling in x
		public static final int FLAG_NO_BOUND_SCROLL_Y = 0x100;	// to not have bounded scrolling in y
		public static final int FLAG_NO_BOUND_SCROLL = 0x180;		// to not have bounded scrolling at all
		public static final int FLAG_DRAIN_TOUCH = 0x200;
		public static final int FLAG_DRAIN_KEYS = 0x400;
		public static final int FLAG_CYCLIC_SCROLLING_X = 0x800;
		public static final int FLAG_CYCLIC_SCROLLING_Y = 0x1000;
		public static final int FLAG_CYCLIC_SCROLLING = 0x1800;
		public static final int FLAG_NO_SCROLL = 0x2000;

		public static final String PREVIOUS = "previous";
		public static final String PARENT = "parent";

		private static final int INITIAL_ITEMS = 10;
		
		private static final int PARENTRECT_LEFT_DEFINED = 0x01;
		private static final int PARENTRECT_RIGHT_DEFINED = 0x02;
		private static final int PARENTRECT_HCENTER_DEFINED = 0x04;
		private static final int PARENTRECT_HALL_DEFINED = (PARENTRECT_LEFT_DEFINED | PARENTRECT_RIGHT_DEFINED | PARENTRECT_HCENTER_DEFINED);

		private static final int PARENTRECT_TOP_DEFINED = 0x10;
		private static final int PARENTRECT_BOTTOM_DEFINED = 0x20;
		private static final int PARENTRECT_VCENTER_DEFINED = 0x40;
		private static final int PARENTRECT_VALL_DEFINED = (PARENTRECT_TOP_DEFINED | PARENTRECT_BOTTOM_DEFINED | PARENTRECT_VCENTER_DEFINED);

		private static final int PARENTRECT_ALL_DEFINED = (PARENTRECT_HALL_DEFINED | PARENTRECT_VALL_DEFINED);

		protected static final int SCROLL_NONE = 0;
		protected static final int SCROLL_EXACT = 1;
		protected static final int SCROLL_ACCELERATE = 2;
		protected static final int SCROLL_THROW = 3;

		protected int xScrollOffset;
		protected int yScrollOffset;
		
		protected Rect itemsRect = new Rect(); 
		/**
		 * Both fields refer to the same object, so a change through either is seen by both.
		 */
		protected Rect scrollRect = itemsRect;  // Scrolling rectangle, in current implementation it coincides with itemsRect
		protected Rect redrawRect = new Rect();
		protected SCTimer motionTimer;
		protected ScrollData scrollData;
		protected EffectData effect;
		protected Vector movements; 
		
		protected int flags;
		
		protected ChildItemLayout[] items = new ChildItemLayout[INITIAL_ITEMS];
		protected int itemsCount = 0;
		/**
		 * Returns null when i is not below itemsCount. Later entries shift down one place, and the
		 * freed last slot is nulled.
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
		
		protected void addItemsElement(ChildItemLayout item) {
			int prevCapacity = items.length;
			// Capacity doubles when full. It starts at INITIAL_ITEMS, so it is never zero.
			if (prevCapacity == itemsCount) {
				int newCapacity = prevCapacity + prevCapacity;
				ChildItemLayout[] placeholder = new ChildItemLayout[newCapacity];
				System.arraycopy(items, 0, placeholder, 0, prevCapacity);
				items = placeholder;
			}
			items[itemsCount++] = item;
		}

		public MainControl control;

		public void setFlags(int flags) {
			this.flags = flags;
		}

		public int itemCount() {
			return itemsCount;
		}

		public Item itemAt(int i) {
			return items[i].item;
		}

		protected void touchCapture (Item item, boolean isAdd) {
			if (parent != null) {
				parent.touchCapture(item, isAdd);
			} else if(control != null) {
				control.touchCapture(item, isAdd);
			}
		}

		protected Item touchItem () {
			return parent != null ? parent.touchItem() : 
				(control != null ? control.touchItem() :
				null);
		}

		public void redraw() {
			// state bits 0x10 and 0x20 are defined by Item
			if ((state & 0x30) == 0) {
				// Bit 0x10 marks a full redraw as already requested, so further calls do nothing
				// until that bit is cleared. A container with no parent and no control sets no bit
				// and requests nothing.
				if(parent != null) {		
					state |= 0x10;
					parent.redraw(this, rect());					
				} else if (control != null)	{
					state |= 0x10;
					control.redraw(rect());					
				}
			}
		}

		protected void resetRedraw() {
			super.resetRedraw();
			redrawRect.reset();
		}

		protected void redraw(Item item, Rect redrawRect) {
			redraw(item, -1, -1, redrawRect);
		}
		
		public void redraw(Item item, int subitemHorizBias, int subitemVertBias, Rect redrawRect) {
			// A replica redraws only the one cell selected by the two bias values. Out-of-range
			// biases return without any redraw. The two-argument overload passes -1, so through it
			// a replica is never redrawn.
			if ((state & 0x20) == 0) {
				if (item.isReplica()) {
					int count = itemsCount;
					for (int i = 0; i < count; i++) {
						ChildItemLayout it = items[i];
						if (it.item == item) {
							if (subitemHorizBias >= 0 && subitemVertBias >= 0 && 
									subitemHorizBias < it.getCountHoriz() && 
									subitemVertBias < it.getCountVert()) {
								// The rect is moved from child coordinates into this container's
								// coordinates. The scroll offset is subtracted, and the cell's
								// offset is added for replicas.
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
				// Propagation stops when the rect lies outside this container or is already
				// covered by the pending redraw area. Otherwise the pending area grows, and a copy
				// from cloneRect is passed upward so the receiver does not hold the accumulated
				// rect.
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

		public void redraw(Item item, int subitemHorizBias, int subitemVertBias) {
			redraw(item, subitemHorizBias, subitemVertBias, item.rect());
		}
		
		public void focusReplica(Item replica, int repHoriz, int repVert) {
			int count = itemsCount;
			for (int i = 0; i < count; i++) {
				ChildItemLayout it = items[i];
				if (it.item == replica) {
					// The replica loses focus first only when the focused cell actually changes,
					// so focusing the same cell again causes no unfocus.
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
		 * Child positions are given relative to this origin, so scrolling right moves the children
		 * left.
		 */
		public int getChildrenAbsoluteX() {
			return getAbsoluteX() - xScrollOffset;
		}

		public int getChildrenAbsoluteY() {
			return getAbsoluteY() - yScrollOffset;
		}
	}
}
