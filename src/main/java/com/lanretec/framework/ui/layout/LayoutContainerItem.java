package com.lanretec.framework.ui.layout;

import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.utils.XMLParser;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/*
 * Layout container holding child items, templates and key actions.
 */
public class LayoutContainerItem extends LayoutItem {
	/* Container flags.
	 * 
	 * 0x0000000f - Bounds handling flags:
	 *  
	 *  0x00000003 - Resize this item to fit all children,
	 *  0x00000001 - Resize width.
	 *  0x00000002 - Resize height.
	 *  0x0000000c - Shrink this item to fit children,
	 *  0x00000004 - Shrink width,
	 *  0x00000008 - Shrink height. 
	 *  
	 * 0x000000f0 - Behavior flags:
	 * 
	 * 	0x00000010 - Wheel scrolling is paged.
	 *  0x00000020 - Focus next item on scrolling.
	 *  0x00000040 - No autofocus.
	 *  
	 * 0x00000f00 - Input-related flags:
	 * 
	 * 	0x00000200 - Drain touch events. 
	 *  0x00000400 - Drain key events.
	 *  
	 * 0x00001800 - Cycle scrolling control:
	 * 
	 *  0x00000800 - Cycle scrolling in X axis.
	 * 	0x00001000 - Cycle scrolling in Y axis.
	 *  0x00001800 - Cycle scroll in both axes.
	 *  
	 *  0x00002000 - Disable scrolling.
	 *  0xFFFF0000 - Class-specific flags.
	 *  		
	 */
	
	final static String[] FLAG_LITERALS = { "expandtoitems", "expandtoitemsx", 
											"expandtoitemsy", "shrinktoitems",
											"shrinktoitemsx", "shrinktoitemsy", "pagedscrolling",
											"focustonext", "noautofocus", "draintouch",
											"drainkeys", "cyclicscrolling", "cyclicscrollingx",
											"cyclicscrollingy", "noscroll"};
	
	/**
	 * Parallel to FLAG_LITERALS by position; "cyclicscrolling" 6144 is 0x1800, both cyclic axes.
	 */
	final static int[] FLAG_VALUES = { 3, 1,
									   2, 12,
									   4, 8,
									   16, 32,
									   64, 512, 1024,
									   6144, 2048, 
									   4096, 8192 };
	
	/**
	 * Effects are ordinal codes rather than bit masks, so combining several literals gives a
	 * meaningless value.
	 */
	final static String[] EFFECT_LITERALS = { "flytop", "flybottom", "flyleft", "flyright",
											  "resizetop", "resizebottom", "resizeleft",
											  "resizeright" };
	
	final static int[] EFFECT_VALUES = { 1,
										 2, 3,
										 4,
										 5, 6, 
										 7, 8};
	
	protected MainControl.ItemContainer item;
	
	protected int layoutItemCount;
	
	protected Hashtable templates;
	
	protected Hashtable actions;
	
	public MainControl.Item getItem() {
		return item;
	}
	
	public void init(String defaultId, int flags) {		
		item = MainControl.getInstance().createItemContainer(defaultId);
		item.setLayoutItem(this);
		item.setFlags(flags);		
	}

	/**
	 * Flags and effect come from the outer element even when INCLUDE replaces the children source.
	 */
	protected void init(String defaultId, XMLParser.XMLElement layout) {
		// Setup item.
		init(defaultId, parseFlags(layout.getStringAttributeUpperCaseName("FLAGS"), FLAG_LITERALS, FLAG_VALUES));
		
		item.setEffect(parseFlags(layout.getStringAttributeUpperCaseName("EFFECT"), EFFECT_LITERALS, EFFECT_VALUES), layout.getIntAttributeUpperCaseName("EFFECTTIME"));
		
		action = layout.getStringAttributeUpperCaseName("ACTION");
		
		String layoutName = layout.getStringAttributeUpperCaseName("INCLUDE");
		// If loading fails the element's own children are used; the log line prints the element,
		// not the file name.
		if (layoutName != null) {
			try {
				layout = loadXmlLayout(layoutName);
				
			} catch (XMLParser.XMLException e) {
				FactoryLogger.getLogger().write("Error parsing layout " + layout);
				e.printStackTrace();
			} catch (IOException e) {
				FactoryLogger.getLogger().write("Error opening layout file " + layout);
				e.printStackTrace();
			}			
		}
		
		Enumeration children = layout.enumerateChildren();
		// Extract items.
		while (children != null && children.hasMoreElements()) {
			XMLParser.XMLElement child = (XMLParser.XMLElement) children.nextElement();
			// Child item.
			if (child.getName().equalsIgnoreCase("Item")) {
				String id = child.getStringAttributeUpperCaseName("ID");	
				addChildItem(item, child, id);
			} else if (child.getName().equalsIgnoreCase("Template")) {
				if (templates == null) {
					templates = new Hashtable();
				}
				// Templates are kept as raw XML and only built into items by addItem.
				templates.put(child.getStringAttributeUpperCaseName("ID"), child);				
			} else if (child.getName().equalsIgnoreCase("ActionItem")) {
				String key = child.getStringAttributeUpperCaseName("KEY");
				if (key != null && key.length() > 0) {
					// Named keys map through KEY_LITERALS; anything else uses its first
					// character's code.
					int keyCode = parseFlags(key, KEY_LITERALS, KEY_VALUES);
					if (keyCode == 0) {
						keyCode = key.charAt(0);
					}
					if (actions == null) {
						actions = new Hashtable();
					}
					actions.put(new Integer(keyCode), child.getStringAttributeUpperCaseName("ACTION"));
				}
			}
		}
		// Items present after loading form the base that removeAllAddedItems keeps.
		layoutItemCount = item.itemCount();
	}
		
	public LayoutItem findItem(String id) {
		return item.findItem(id);
	}

	public boolean isTemplateExist(String id) {
		return templates != null && templates.containsKey(id);
	}

	public LayoutItem addItem(String templateId, String newItemId) {
		// An unknown templateId passes null to addChildItem.
		return templates != null ? addChildItem(item, (XMLParser.XMLElement) templates.get(templateId), newItemId) : null;
	}
	
	public boolean removeItem(String id) {
		return item.removeItem(id);
	}
	
	/**
	 * Removes only items added after init, from the end, assuming added items stay after the
	 * layout ones.
	 */
	public void removeAllAddedItems() {
		while (item.itemCount() > layoutItemCount) {
			item.removeItem(item.itemCount() - 1);
		}
	}
	
	public void clearItems() {
		item.clearItems();
	}

	public void layoutItems() {
		item.layoutItems();
	}

	public MainControl.ItemContainer getContainer() {
		return item;
	}
	
	/**
	 * Here keyCode is the event type and key the key code. Event 0 posts action code 0, event 1
	 * posts 4 and event 2 posts 2. A mapped key is always consumed, even for other event types.
	 */
	public boolean onKey(MainControl.Item item, int keyCode, int key) {
		if (actions != null) {
			Integer code = new Integer(key);
			if (actions.containsKey(code)) {
				switch (keyCode) {
					case 0:
						item.postAction((String) actions.get(code), 0);
						break;
					case 1:
						item.postAction((String) actions.get(code), 4);
						break;
					case 2:
						item.postAction((String) actions.get(code), 2);
						break;
				}
				return true;
			}
		}
		return super.onKey(item, keyCode, key);
	}
}
