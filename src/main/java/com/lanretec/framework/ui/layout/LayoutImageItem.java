/*
 * Wraps a single image item from the main control as a layout element that is configured from XML
 * attributes and can answer a key press with its action. The init method creates the item, and
 * every accessor after that forwards to it, so none of them may run before init. Changing the
 * image through either setter also redraws the item.
 */
package com.lanretec.framework.ui.layout;

import com.lanretec.framework.ui.layout.MainControl.Item;
import com.lanretec.framework.ui.layout.MainControl.ItemImage;
import com.lanretec.framework.ui.layout.MainControl.Rect;
import com.lanretec.framework.utils.XMLParser.XMLElement;

import java.io.InputStream;

public class LayoutImageItem extends LayoutItem
{
	/**
	 * Paired with FLAG_VALUES by index, so both arrays must keep the same length and order for the
	 * flag names to map to the right bits.
	 */
	static final String FLAG_LITERALS[] = new String[] { "dontkeepratio", "cutleftovers", "forceresize", "forceresizecenter", "tile", "dontdither" };
	static final int FLAG_VALUES[]      = new int[]    { 0x001,           0x002,           0x004,         0x008,               0x010,  0x020 };
		
	protected ItemImage item;
	@Override
	public Item getItem()
	{
		return item;
	}
	@Override
	protected void init(String id, XMLElement layout)
	{
		item = MainControl.getInstance().createItemImage(id);
		item.setLayoutItem(this);
		
		item.setForcedMask(layout.getStringAttributeUpperCaseName("FORCEDMASK"));
		item.setImage(layout.getStringAttributeUpperCaseName("IMAGE"));
		
		// The FLAGS text is turned into a bit mask using the literal and value tables above, e.g.
		// "tile" maps to 0x010.
		item.setFlags(parseFlags(layout.getStringAttributeUpperCaseName("FLAGS"), FLAG_LITERALS, FLAG_VALUES));
		// Both tile counts fall back to -1 when the attribute is absent.
		item.setTiles(layout.getIntAttributeUpperCaseName("TILESHORIZ", -1), layout.getIntAttributeUpperCaseName("TILESVERT", -1));
		// The Rect arguments are given in left, right, top, bottom order.
		item.setFrame(new Rect(layout.getIntAttributeUpperCaseName("FRAMEL"), layout.getIntAttributeUpperCaseName("FRAMER"), layout.getIntAttributeUpperCaseName("FRAMET"), layout.getIntAttributeUpperCaseName("FRAMEB")));
		
		action = layout.getStringAttributeUpperCaseName("ACTION");
	}
	public void clean()
	{
		item.clean();
	}
	public void setImage(String image)
	{
		item.setImage(image);
		item.redraw();
	}
	public String getImage()
	{
		return item.getImage();
	}
	public void setSourceRect(Rect rect)
	{
		item.setSourceRect(rect);
	}
	public Rect getSourceRect()
	{
		return item.getSourceRect();
	}
	public void setImage(InputStream image)
	{
		item.setImage(image);
		item.redraw();
	}
	public int pagesCount()
	{
		return item.pagesCount();
	}
	public int getPage()
	{
		return item.getPage();
	}
	public void setPage(int page)
	{
		item.setPage(page);
	}
	public void setScale(float xscale, float yscale)
	{
		item.setScale(xscale, yscale);
	}
	public float getScaleX()
	{
		return item.getScaleX();
	}
	public float getScaleY()
	{
		return item.getScaleY();
	}
	@Override
	public boolean onKey(Item item, int eventType, int keyCode)
	{
		boolean r;
		
		// Only a focused item with an action handles this key code; in any other case the key goes
		// to the superclass handler.
		if ((action != null) && (getFocused()) && (keyCode==-5))
		{
			switch(eventType)
			{
			// Event types 0 and 2 each post the action with their own type; any other type posts
			// nothing but is still reported as handled.
			case 0:
				item.postAction(action, 0);
				break;
			case 2:
				item.postAction(action, 2);
				break;
			default:
				break;
			}
			r = true;
		}
		else
			r = super.onKey(item, eventType, keyCode);
		
		return r;
	}
}
