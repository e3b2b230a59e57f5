/*
 * Builds UI items from XML layouts and wraps each built item so callers can work with it through
 * one type. Static factories find a layout along the configured layout path, load it in binary or
 * text form, and cache the parsed tree. They then create a concrete subclass for each element,
 * choosing it by the element's name. Each instance wraps the MainControl.Item returned by
 * getItem() and forwards geometry, visibility, focus and user-data calls to it. Callbacks that
 * take the underlying item are passed on to an optional LayoutItemListener and return false when
 * no listener is set. Touch handling turns a press followed by a release into posted actions,
 * tracked through wasPressed, and the factory calls init() right after construction.
 */
package com.lanretec.framework.ui.layout;

import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.XMLParser;
import com.lanretec.resource.ResourceBundle;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public abstract class LayoutItem
{
	/**
	 * Adapter with no-op defaults, so a listener overrides only the callbacks it needs; the
	 * boolean ones default to false, and a true from onTouch makes LayoutItem.onTouch skip its own
	 * action handling and report the touch handled.
	 */
	public abstract static class LayoutItemListener
	{
		public boolean onKey(int keyEvent, int keyCode)
		{
			return false;
		}
		
		public boolean onTouch(int event, int x, int y)
		{
			return false;
		}
		
		public boolean onAction(String action, int event)
		{
			return false;
		}
		
		public void onSizeChanged() {}
		
		public void onChildrenLayout() {}
		
		public boolean onVisibleChanged()
		{
			return false;
		}
		
		public boolean onFocusedChanged()
		{
			return false;
		}
		
		public boolean onEnabledChanged()
		{
			return false;
		}
		
		public void onScroll() {}
		
		public void onScrollCycled(int horizCycles, int vertCycles) {}
		
		public void onRemove() {}
		
		public void onAnimated(boolean animated) {}
	}
	
	/**
	 * Progress shown by one list element; the two-argument constructor leaves isEnabled false.
	 */
	public static class ProgressValues
	{
		public int value;
		public int total;
		public boolean isEnabled;
		
		public ProgressValues(int value, int total)
		{
			this.value = value;
			this.total = total;
			isEnabled = false;
		}
		
		public ProgressValues(int value, int total, boolean enabled)
		{
			this.value = value;
			this.total = total;
			isEnabled = enabled;
		}
	}
	
	/**
	 * Content of one list row as arrays of image names, texts, buttons and progresses; the shorter
	 * constructors leave the arrays they do not take null.
	 */
	public static class ListElement
	{
		public String[] images;
		public String[] texts;
		public String[] buttons;
		public ProgressValues[] progresses;
		
		public ListElement() {}
		
		public ListElement(String[] images, String[] texts)
		{
			this.images = images;
			this.texts = texts;
		}
		
		public ListElement(String[] images, String[] texts, String[] buttons)
		{
			this.images = images;
			this.texts = texts;
			this.buttons = buttons;
		}
		
		public ListElement(String[] images, String[] texts, String[] buttons, ProgressValues[] progresses)
		{
			this.images = images;
			this.texts = texts;
			this.buttons = buttons;
			this.progresses = progresses;
		}
	}
	
	public interface ListModel
	{
		public int getElementCount();
		public ListElement getElementAt(int index);
	}
	
	
	static final String FALSE = "false";
	static final String TRUE = "true";
	
	/**
	 * Each literal array is parallel to the values array after it: parseFlags maps the literal at
	 * index k to values[k], so both arrays must keep the same length and order.
	 */
	static final String[] HORIZ_LAYOUT_LITERALS = {"lr", "rr", "ll", "rl", "c", "ll1rr2", "lr1rr2", "ll1rl2", "lr1rl2"};
	static final int[] HORIZ_LAYOUT_TYPES = {0, 1, 2, 3, 4, 5, 6, 7, 8};
	static final String[] VERT_LAYOUT_LITERALS = {"tb", "bb", "tt", "bt", "c", "tt1bb2", "tb1bb2", "tt1bt2", "tb1bt2"};
	static final int[] VERT_LAYOUT_TYPES = {0, 1, 2, 3, 4, 5, 6, 7, 8};
	static final String[] KEY_LITERALS = {"lsk", "rsk", "left", "right", "up", "down", "ok", "send", "clear",
		"volumeup", "volumedown", "speaker", "delete"
	};
	static final int[] KEY_VALUES = {-1, -2, -7, -6, -3, -4, -5, -8, -9, -10, -11, -12, -13};
	/**
	 * Item flags are single bits, so literals joined with '|' combine; layout types are plain
	 * indexes, so OR-ing two of them yields another index, e.g. "rr|ll" gives 1|2 = 3, the same as
	 * "rl".
	 */
	static final String[] ITEMFLAG_LITERALS = {"touch", "focus", "firstfocus", "hidden", "drawfirst", "disabled",
		"excludeintouch", "includeintouch"
	};
	static final int[] ITEMFLAG_VALUES = {1, 2, 4, 8, 16, 32, 64, 128};
	
	/**
	 * Parsed root elements keyed by the resolved .xml path and shared by all loads; loadXmlLayout
	 * returns the cached element itself, so repeat loads of one layout share one tree.
	 */
	protected static Hashtable layoutsCache = new Hashtable();
	
	protected String action;
	/**
	 * Set by an accepted press and required by the matching release before the action is posted;
	 * cancel events and focus loss clear it.
	 */
	protected boolean wasPressed;
	protected LayoutItemListener listener;
	
	
	/**
	 * Builds the class name from this class's own name minus its trailing "Item", plus type, so
	 * type "ProgressItem" loads LayoutProgressItem in this package; the class needs a public
	 * no-argument constructor. On these reflection failures the error is logged and null is
	 * returned; exceptions thrown by init are not caught here.
	 */
	public static LayoutItem createLayoutItem(String type, String id, XMLParser.XMLElement xmlLayout)
	{
		LayoutItem res = null;
		
		try
		{
			String baseClassName = LayoutItem.class.getName();
			Class cls = Class.forName(baseClassName.substring(0, baseClassName.length() - 4) + type);
			res = (LayoutItem)cls.newInstance();
			// init runs only after construction, so subclass constructors cannot rely on the XML
			// attributes.
			res.init(id, xmlLayout);
		}
		catch (InstantiationException ex)
		{
			FactoryLogger.getLogger().write(ex);
		}
		catch (IllegalAccessException ex)
		{
			FactoryLogger.getLogger().write(ex);
		}
		catch (ClassNotFoundException ex)
		{
			FactoryLogger.getLogger().write("XML layout contains invalid or not found layout item '" + type + "'");
			FactoryLogger.getLogger().write(ex);
		}
		
		return res;
	}
	
	/**
	 * Returns the root container in every case; an exception while building is logged and the root
	 * is returned with whatever init built before the failure.
	 */
	public static LayoutContainerItem createLayout(String id, XMLParser.XMLElement xmlLayout)
	{
		LayoutContainerItem rootItem = new LayoutContainerItem();
		
		try
		{
			rootItem.init(id, xmlLayout);
		}
		catch (Exception ex)
		{
			FactoryLogger.getLogger().write("Error while building layout");
			FactoryLogger.getLogger().write(ex);
		}
		
		return rootItem;
	}
	
	/**
	 * Lookup and parse failures propagate as exceptions here, unlike the build step, which only
	 * logs them.
	 */
	public static LayoutContainerItem createLayout(String id, String fileName) throws IOException, XMLParser.XMLException
	{
		return createLayout(id, loadXmlLayout(fileName));
	}
	
	/**
	 * Tries the layout path from its longest prefix down: with dirs {a, b, c} and name "main" it
	 * tries a/b/c/main.xml, then a/b/main.xml, then a/main.xml. At each path a cached element
	 * wins; otherwise the binary form (path + "d") is opened before the text form.
	 */
	protected static XMLParser.XMLElement loadXmlLayout(String xmlLayoutFileName) throws IOException, XMLParser.XMLException
	{
		InputStream stIn = null;
		boolean isBinaryXML = false;
		String[] layoutDirs = MainControl.getInstance().getLayoutPath();
		String fileName = null;
		XMLParser.XMLElement xmlLayout = null;
		
		// Stops at the first cached element or opened stream, leaving fileName on the path that
		// matched, which is also the cache key; an empty layout path makes no attempt and ends in
		// the IOException below.
		for (int nPaths = layoutDirs.length; nPaths > 0 && xmlLayout == null && stIn == null; nPaths--)
		{
			StringBuffer fullName = new StringBuffer();
			
			for (int i = 0; i < nPaths; i++)
			{
				fullName.append(layoutDirs[i]);
				fullName.append("/");
			}
			
			fullName.append(xmlLayoutFileName);
			fullName.append(".xml");
			fileName = fullName.toString();
			
			if ((xmlLayout = (XMLParser.XMLElement)layoutsCache.get(fileName)) == null)
			{
				// isBinaryXML records which form was opened so the matching parser call is used
				// below.
				stIn = UtilsOS.getResourceFileStream(fileName + "d");
				isBinaryXML = true;
				
				if (stIn == null)
				{
					isBinaryXML = false;
					stIn = UtilsOS.getResourceFileStream(fileName);
				}
			}
		}
		
		if (xmlLayout == null && stIn == null)
		{
			throw new IOException("Can't find layout " + xmlLayoutFileName);
		}
		
		if (xmlLayout == null)
		{
			com.lanretec.framework.utils.XMLParser parser = new com.lanretec.framework.utils.XMLParser(stIn);
			
			if (isBinaryXML)
			{
				FactoryLogger.getLogger().write("Deserializing XML");
				xmlLayout = parser.deserializeXMLElement();
			}
			else
			{
				FactoryLogger.getLogger().write("Parsing XML");
				xmlLayout = parser.parseXMLElement();
			}
			
			// Cached under the .xml path even when the binary form was read, which matches the
			// lookup key above.
			layoutsCache.put(fileName, xmlLayout);
		}
		
		return xmlLayout;
	}
	
	/**
	 * A leading '!' makes the rest a resource key, so "!title" looks up "title"; otherwise each
	 * two-character backslash-n sequence becomes a real newline. Null yields null.
	 */
	public static String getString(String stringOrId)
	{
		String res;
		
		if (stringOrId != null && stringOrId.startsWith("!"))
		{
			res = ResourceBundle.getString(stringOrId.substring(1));
		}
		else
		{
			res = (stringOrId == null) ? null : CommonUtils.replace(stringOrId, "\\n", '\n');
		}
		
		return res;
	}
	
	/**
	 * This accessor and the geometry, state and user-data accessors below all forward to the
	 * wrapped item from getItem().
	 */
	public String getId()
	{
		return getItem().getId();
	}
	
	public abstract MainControl.Item getItem();
	
	public void redraw()
	{
		getItem().redraw();
	}
	
	public boolean hasParent()
	{
		return (getItem().parent() != null);
	}
	
	public boolean removeFromParent()
	{
		return getItem().removeFromParent();
	}
	
	public int getX()
	{
		return getItem().getX();
	}
	
	public int getY()
	{
		return getItem().getY();
	}
	
	public void setPosition(int left, int top)
	{
		getItem().setPosition(left, top);
	}
	
	public int getAbsoluteX()
	{
		return getItem().getAbsoluteX();
	}
	
	public int getAbsoluteY()
	{
		return getItem().getAbsoluteY();
	}
	
	public int getWidth()
	{
		return getItem().getWidth();
	}
	
	public int getHeight()
	{
		return getItem().getHeight();
	}
	
	public int getCenterX()
	{
		return getItem().getCenterX();
	}
	
	public int getCenterY()
	{
		return getItem().getCenterY();
	}
	
	public void setSize(int width, int height)
	{
		getItem().setSize(width, height);
	}
	
	public MainControl.Rect rect()
	{
		return getItem().rect();
	}
	
	public boolean getVisible()
	{
		return getItem().getVisible();
	}
	
	public void setVisible(boolean visible)
	{
		getItem().setVisible(visible);
	}
	
	public boolean getFocused()
	{
		return getItem().getFocused();
	}
	
	public void setFocused(boolean focused)
	{
		getItem().setFocused(focused);
	}
	
	public boolean getEnabled()
	{
		return getItem().getEnabled();
	}
	
	public void setEnabled(boolean enabled)
	{
		getItem().setEnabled(enabled);
	}
	
	/**
	 * This and the next two visibility checks ask the parent about this item's rect, so they
	 * expect hasParent() to be true.
	 */
	public void makeVisible()
	{
		getItem().parent().makeRectVisible(rect());
	}
	
	public boolean isFullyVisible()
	{
		return getItem().parent().isFullyVisible(rect());
	}
	
	public boolean isVisible()
	{
		return getItem().parent().isVisible(rect());
	}
	
	public void setUserData(Object data)
	{
		getItem().setUserData(data);
	}
	
	public Object getUserData()
	{
		return getItem().getUserData();
	}
	
	/**
	 * Holds one listener at a time; a later call replaces the earlier one and null detaches it.
	 */
	public void setListener(LayoutItemListener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * A non-null action enables the press/release handling in onTouch; null turns it off.
	 */
	public void setAction(String action)
	{
		this.action = action;
	}
	
	public String getAction()
	{
		return action;
	}
	
	public void onPositionChanged(MainControl.Item item) {}
	
	public void onSizeChanged(MainControl.Item item)
	{
		if (listener != null)
		{
			listener.onSizeChanged();
		}
	}
	
	public void onChildrenLayout(MainControl.Item item)
	{
		if (listener != null)
		{
			listener.onChildrenLayout();
		}
	}
	
	public boolean onVisibleChanged(MainControl.Item item)
	{
		return (listener != null) ? listener.onVisibleChanged() : false;
	}
	
	/**
	 * Losing focus clears wasPressed, so a release that arrives after focus has moved away does
	 * not post the action.
	 */
	public boolean onFocusedChanged(MainControl.Item item)
	{
		boolean res = false;
		
		if (!item.getFocused())
		{
			wasPressed = false;
		}
		
		if (listener != null)
		{
			res = listener.onFocusedChanged();
		}
		
		return res;
	}
	
	public boolean onEnabledChanged(MainControl.Item item)
	{
		return (listener != null) ? listener.onEnabledChanged() : false;
	}
	
	public void onChildGotFocus(MainControl.Item item, MainControl.Item gotFocusItem, int horiz, int vert) {}
	
	public void onScroll(MainControl.Item item)
	{
		if (listener != null)
		{
			listener.onScroll();
		}
	}
	
	public void onScrollCycled(MainControl.Item item, int horizDir, int vertDir)
	{
		if (listener != null)
		{
			listener.onScrollCycled(horizDir, vertDir);
		}
	}
	
	public boolean onKey(MainControl.Item item, int keyEvent, int keyCode)
	{
		return (listener != null) ? listener.onKey(keyEvent, keyCode) : false;
	}
	
	public boolean onAction(MainControl.Item item, String action, int event)
	{
		return (listener != null) ? listener.onAction(action, event) : false;
	}
	
	public void onRemove(MainControl.Item item)
	{
		if (listener != null)
		{
			listener.onRemove();
		}
	}
	
	public boolean onPaintReplica(MainControl.Item replicated, int width, int height)
	{
		return true;
	}
	
	public void onLayoutReplica(MainControl.Item replicated) {}
	
	public void onAnimated(MainControl.Item item, boolean animated)
	{
		if (listener != null)
		{
			listener.onAnimated(animated);
		}
	}
	
	/**
	 * The listener gets the first chance; if it returns true, the touch is reported handled and
	 * the action logic is skipped. With an action set, a press posts it with event 0 and a release
	 * with event 2; only the release returns postAction's result, so a press returns false.
	 */
	public boolean onTouch(MainControl.Item item, int event, int x, int y)
	{
		boolean res;

		if (listener != null && listener.onTouch(event, x, y))
		{
			res = true;
		}
		else if (action != null)
		{
			res = false;
			
			switch (event)
			{
				// For example in touch mode 1, event 0 followed by event 2 posts the action twice
				// and returns the second result; in any other mode only events 3 and 4 take these
				// paths.
				case 0: case 3:
				{
					// Press is accepted in touch mode 1, or for event 3 in any mode
					if (MainControl.getInstance().getTouchMode() == 1 || event == 3)
					{
						wasPressed = true;
						item.postAction(action, 0);
					}
					break;
				}
				// Without a prior accepted press the release is ignored, so a release alone posts
				// nothing.
				case 2: case 4:
				{
					if ((MainControl.getInstance().getTouchMode() == 1 || event == 4) && wasPressed)
					{
						res = item.postAction(action, 2);
					}
					break;
				}
				case -1: case 5:
				{
					wasPressed = false;
					break;
				}
			}
		}
		else
		{
			res = false;
		}
		
		return res;
	}
	
	protected abstract void init(String id, XMLParser.XMLElement xmlLayout);
	
	/**
	 * Splits on '|' and ORs the value of each token that matches a literal, ignoring case; unknown
	 * tokens add nothing and null gives 0. For example "Touch|focus" gives 1|2 = 3, and a repeated
	 * token sets the same bit again with no further effect.
	 */
	protected static int parseFlags(String strParams, String[] literals, int[] values)
	{
		int params;
		
		if (strParams == null)
		{
			params = 0;
		}
		else
		{
			params = 0;
			String[] strHoriz = CommonUtils.split(strParams, '|');
			
			for (int j = 0; j < strHoriz.length; j++)
			{
				int k = 0;
				
				for (; k < literals.length; k++)
				{
					if (strHoriz[j].equalsIgnoreCase(literals[k]))
					{
						params |= values[k];
						break;
					}
				}
			}
		}
		
		return params;
	}
	
	/**
	 * Only a lowercase "0x" prefix is recognised, so "0xFF" gives 255 while "FF" or null gives 0;
	 * invalid digits after the prefix make Integer.parseInt throw NumberFormatException.
	 */
	protected static int parseHex(String value)
	{
		return (value != null && value.startsWith("0x")) ? Integer.parseInt(value.substring(2), 16) : 0;
	}
	
	/**
	 * Collects the items named prefix0, prefix1, ... in order and stops at the first missing
	 * index, so a gap hides every later item and a missing prefix0 gives an empty vector.
	 */
	protected static Vector findAllItems(String prefix, LayoutContainerItem root)
	{
		Vector list = new Vector();

		for (int i = 0; ; i++)
		{
			LayoutItem item = root.findItem(prefix + i);
			
			if (item == null)
			{
				break;
			}

			list.addElement(item);
		}

		return list;
	}

	/**
	 * xmlItem is a positioning wrapper: its attributes give the alignment, size, margins and
	 * flags, and its first child element is the item itself, created by element name.
	 */
	protected static LayoutItem addChildItem(MainControl.ItemContainer root, XMLParser.XMLElement xmlItem, String id)
	{
		LayoutItem res;
		
		int type = parseFlags(xmlItem.getStringAttributeUpperCaseName("HORIZ"), HORIZ_LAYOUT_LITERALS, HORIZ_LAYOUT_TYPES);
		MainControl.ItemContainer.HorizLayout horiz = root.newHorizLayout(type, xmlItem.getStringAttributeUpperCaseName("HORIZREF1"), xmlItem.getStringAttributeUpperCaseName("HORIZREF2"));
		type = parseFlags(xmlItem.getStringAttributeUpperCaseName("VERT"), VERT_LAYOUT_LITERALS, VERT_LAYOUT_TYPES);
		MainControl.ItemContainer.VertLayout vert = root.newVertLayout(type, xmlItem.getStringAttributeUpperCaseName("VERTREF1"), xmlItem.getStringAttributeUpperCaseName("VERTREF2"));
		int width = xmlItem.getIntAttributeUpperCaseName("WIDTH");
		int height = xmlItem.getIntAttributeUpperCaseName("HEIGHT");
		int marginl = xmlItem.getIntAttributeUpperCaseName("MARGINL");
		int marginr = xmlItem.getIntAttributeUpperCaseName("MARGINR");
		int margint = xmlItem.getIntAttributeUpperCaseName("MARGINT");
		int marginb = xmlItem.getIntAttributeUpperCaseName("MARGINB");
		// Margins stay null when all four are 0, so the container receives a margin rect only when
		// at least one margin is set.
		MainControl.Rect margins = null;
		
		if (marginl != 0 || marginr != 0 || margint != 0 || marginb != 0)
		{
			margins = new MainControl.Rect(marginl, marginr, margint, marginb);
		}
		
		int flags = parseFlags(xmlItem.getStringAttributeUpperCaseName("FLAGS"), ITEMFLAG_LITERALS, ITEMFLAG_VALUES);
		boolean skipItem = false;
		
		// 0x40 = excludeintouch, 0x80 = includeintouch
		if ((flags & 0xc0) != 0)
		{
			if ((flags & 0x40) != 0 && UtilsOS.isTouch() ||
                    (flags & 0x80) != 0 && !UtilsOS.isTouch())
			{
				skipItem = true;
			}
		}
		
		if (!skipItem)
		{
			// Only the first child element is read; any further children are not used here.
			XMLParser.XMLElement xmlLayoutItem = (com.lanretec.framework.utils.XMLParser.XMLElement)xmlItem.enumerateChildren().nextElement();
			res = createLayoutItem(xmlLayoutItem.getName(), id, xmlLayoutItem);
			root.appendItem(res.getItem(), horiz, vert, width, height, margins, flags);
		}
		else
		{
			// A skipped item returns null and is not appended to the container.
			res = null;
		}
		
		return res;
	}
}
