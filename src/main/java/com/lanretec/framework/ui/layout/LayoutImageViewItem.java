/*
 * Builds a scrollable image viewer. An outer container holds an inner content container and two
 * scroll-bar items, and the content container holds one image item. The init method lays these out
 * from the XML element and its HorizScroll and VertScroll children. Setters change the image or
 * its scale and then lay the content out again. The scroll and size callbacks push the content
 * container's scroll offsets into both scroll bars, so the bars follow the content whenever it
 * moves or resizes.
 */
package com.lanretec.framework.ui.layout;

import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.layout.MainControl.Item;
import com.lanretec.framework.ui.layout.MainControl.ItemContainer;
import com.lanretec.framework.ui.layout.MainControl.ItemImage;
import com.lanretec.framework.ui.layout.MainControl.Rect;
import com.lanretec.framework.utils.XMLParser.XMLElement;

import java.io.InputStream;
import java.util.Enumeration;

public class LayoutImageViewItem extends LayoutItem
{
	static final String FLAG_LITERALS[] = new String[] { "expandtoitems", "expandtoitemsx", "expandtoitemsy", "shrinktoitems", "shrinktoitemsx", "shrinktoitemsy" };
	/**
	 * The combined values are the ORs of their axis bits: expandtoitems 0x0003 is 0x0001|0x0002,
	 * and shrinktoitems 0x000C is 0x0004|0x0008.
	 */
	static final int FLAG_VALUES[]      = new int[]    { 0x0003,          0x0001,           0x0002,           0x000C,           0x0004,           0x0008          };
	
	protected ItemContainer item;
	protected LayoutScrollItem scrollVertItem, scrollHorizItem;
	/**
	 * The inner container that actually scrolls; the viewable size and scroll-offset getters all
	 * read from it.
	 */
	protected ItemContainer itemsContainer;
	protected ItemImage imageItem;
	@Override
	public Item getItem()
	{
		return item;
	}
	@Override
	protected void init(String id, XMLElement layout)
	{
		Enumeration enumerator;
		XMLElement nl;
		
		item = MainControl.getInstance().createItemContainer(id);
		item.setLayoutItem(this);
		item.setFlags(15);
		
		itemsContainer = MainControl.getInstance().createItemContainer("elements");
		itemsContainer.setFlags(parseFlags(layout.getStringAttributeUpperCaseName("FLAGS"), FLAG_LITERALS, FLAG_VALUES));
		itemsContainer.setLayoutItem(this);
		
		// Each default of 50 is replaced by the HEIGHT of a HorizScroll child or the WIDTH of a
		// VertScroll child when that child is present.
		int scrollbarh=50, scrollbarv=50;
		enumerator = layout.enumerateChildren();
		while ((enumerator != null) && (enumerator.hasMoreElements()))
		{
			nl = (XMLElement)enumerator.nextElement();
			if (nl.getName().equalsIgnoreCase("HorizScroll"))
			{
				scrollHorizItem = (LayoutScrollItem)createLayoutItem("ScrollItem", "horizScroll", nl);
				scrollHorizItem.setFlags(1280);
				scrollbarh = nl.getIntAttributeUpperCaseName("HEIGHT");
			}
			else if (nl.getName().equalsIgnoreCase("VertScroll"))
			{
				scrollVertItem = (LayoutScrollItem)createLayoutItem("ScrollItem", "vertScroll", nl);
				scrollVertItem.setFlags(1536);
				scrollbarv = nl.getIntAttributeUpperCaseName("WIDTH");
			}
		}
		// The Rect margins follow left, right, top, bottom order. Left to right, the content
		// container reserves the vertical bar's width on its right; right to left, that width
		// moves to its left side. Both layouts reserve the horizontal bar's height at the bottom.
		if (UtilsOS.isRTL() == false)
		{
			item.appendItem(itemsContainer, item.newHorizLayout(5), item.newVertLayout(5), 0, 0, new Rect(0,scrollbarv,0,scrollbarh), 1);
			item.appendItem(scrollVertItem.getItem(), item.newHorizLayout(1), item.newVertLayout(5, "previous", "previous"),  scrollbarv,0, new Rect(0, 0, 0, scrollbarh), 0);
			item.appendItem(scrollHorizItem.getItem(), item.newHorizLayout(5), item.newVertLayout(1), 0, scrollbarh, new Rect(0, scrollbarv, 0, 0), 0);
		}
		else
		{
			item.appendItem(itemsContainer, item.newHorizLayout(5), item.newVertLayout(5), 0, 0, new Rect(scrollbarv, 0, 0, scrollbarh), 1);
			item.appendItem(scrollVertItem.getItem(), item.newHorizLayout(2), item.newVertLayout(5, "previous", "previous"),  scrollbarv, 0, new Rect(0, 0, 0, scrollbarh), 0);
			item.appendItem(scrollHorizItem.getItem(), item.newHorizLayout(5), item.newVertLayout(1), 0, scrollbarh, new Rect(scrollbarv, 0, 0, 0), 0);
		}
		
		imageItem = MainControl.getInstance().createItemImage(null);
		// The image is the only child of the content container, so the content's scroll range
		// comes from the image's laid-out size.
		itemsContainer.appendItem(imageItem, itemsContainer.newHorizLayout(2), itemsContainer.newVertLayout(2), 0, 0, null, 0);
		
		String image = layout.getStringAttributeUpperCaseName("IMAGE");
		if (image != null)
			setImage(image);
	}
	public void clean()
	{
		imageItem.clean();
	}
	public void setImage(String image)
	{
		imageItem.setImage(image);
		itemsContainer.layoutItems();
	}
	public void setImage(InputStream image)
	{
		imageItem.setImage(image);
		itemsContainer.layoutItems();
	}
	public int pagesCount()
	{
		return imageItem.pagesCount();
	}
	public void setPage(int page)
	{
		imageItem.setPage(page);
		item.redraw();
	}
	public int getPage()
	{
		return imageItem.getPage();
	}
	/**
	 * After the re-layout changes the content size, the current offsets are applied again through
	 * setScrollOffset before the outer item is redrawn.
	 */
	public void setScale(float xscale, float yscale)
	{
		imageItem.setScale(xscale, yscale);
		itemsContainer.layoutItems();
		itemsContainer.setScrollOffset(itemsContainer.getXScrollOffset(), itemsContainer.getYScrollOffset());
		item.redraw();
	}
	public int getImageWidth()
	{
		return imageItem.getImageWidth();
	}
	public int getImageHeigh()
	{
		return imageItem.getImageHeight();
	}
	public int getViewableWidth()
	{
		return itemsContainer.getWidth();
	}
	public int getViewableHeight()
	{
		return itemsContainer.getHeight();
	}
	public int getXScrollOffset()
	{
		return itemsContainer.getXScrollOffset();
	}
	public int getYScrollOffset()
	{
		return itemsContainer.getYScrollOffset();
	}
	public int getXMinScrollOffset()
	{
		return itemsContainer.getXMinScrollOffset();
	}
	public int getYMinScrollOffset()
	{
		return itemsContainer.getYMinScrollOffset();
	}
	public int getXMaxScrollOffset()
	{
		return itemsContainer.getXMaxScrollOffset();
	}
	public int getYMaxScrollOffset()
	{
		return itemsContainer.getYMaxScrollOffset();
	}
	public void setScrollOffset(int x, int y)
	{
		itemsContainer.setScrollOffset(x, y);
	}
	public float getScaleX()
	{
		return imageItem.getScaleX();
	}
	public float getScaleY()
	{
		return imageItem.getScaleY();
	}

	@Override
	public boolean onFocusedChanged(Item item)
	{
		// Copies the outer item's focus state to the inner container only when the two differ.
		if ((item == this.item) && (item.getFocused() != itemsContainer.getFocused()))
			itemsContainer.setFocused(item.getFocused());
			
		return super.onFocusedChanged(item); 
	}
	@Override
	public void onScroll(Item item)
	{
		super.onScroll(item);
		// Each bar gets the visible start, the visible end and the total extent, all shifted so
		// that the minimum offset maps to 0. For example, a y offset of 100, a minimum of 0, a
		// height of 200 and a maximum of 300 give setScroll(100, 300, 500).
		scrollVertItem.setScroll(itemsContainer.getYScrollOffset() - itemsContainer.getYMinScrollOffset(),
				 itemsContainer.getYScrollOffset() + itemsContainer.getHeight() - itemsContainer.getYMinScrollOffset(),
				 itemsContainer.getYMaxScrollOffset() - itemsContainer.getYMinScrollOffset() + itemsContainer.getHeight());
		scrollHorizItem.setScroll(itemsContainer.getXScrollOffset() - itemsContainer.getXMinScrollOffset(),
				  itemsContainer.getXScrollOffset() + itemsContainer.getWidth() - itemsContainer.getXMinScrollOffset(),
				  itemsContainer.getXMaxScrollOffset() - itemsContainer.getXMinScrollOffset() + itemsContainer.getWidth()); 
	}
	@Override
	public void onSizeChanged(Item item)
	{
		super.onSizeChanged(item);
		// A size change alters the visible extent, so the scroll bars are recomputed through
		// onScroll.
		onScroll(item);
	}
}
