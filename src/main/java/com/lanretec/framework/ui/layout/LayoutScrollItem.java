package com.lanretec.framework.ui.layout;

import com.lanretec.framework.utils.XMLParser;

/*
 * Scroll or progress bar: a track image (BACK) with a bar image (FORE) over the part
 * [from, to] of [0, total].
 */
public class LayoutScrollItem extends LayoutItem
{
	/**
	 * 0x100 horizontal, 0x200 vertical, 0x400 not draggable, 0x800 dragged values round up.
	 */
	static final String FLAG_LITERALS[] = new String[] { "horizontal", "vertical", "nodrag", "roundup" };
	static final int FLAG_VALUES[]      = new int[]    { 0x100,        0x200,      0x400,    0x800 };
	
	protected MainControl.ItemContainer item;
	protected MainControl.ItemImage fore, back;
	protected int flags;
	protected int from, to, total;
	protected boolean isDragged;
	
	public MainControl.Item getItem()
	{
		return item;
	}
	
	/**
	 * Both images stretch to the bar ("dontkeepratio") unless IMAGEFLAGS says otherwise; the
	 * FRAME attributes apply to both.
	 */
	protected void init(String id, XMLParser.XMLElement xmlLayout)
	{
		item = MainControl.getInstance().createItemContainer(id);
		item.setLayoutItem(this);
		// 0x2000: the bar itself never scrolls
		item.setFlags(0x2000);
		
		int imageFlags = parseFlags(xmlLayout.getStringAttributeUpperCaseName("IMAGEFLAGS", "dontkeepratio"), LayoutImageItem.FLAG_LITERALS, LayoutImageItem.FLAG_VALUES);
		MainControl.Rect frame = new MainControl.Rect(xmlLayout.getIntAttributeUpperCaseName("FRAMEL"), xmlLayout.getIntAttributeUpperCaseName("FRAMER"), xmlLayout.getIntAttributeUpperCaseName("FRAMET"), xmlLayout.getIntAttributeUpperCaseName("FRAMEB"));
		
		back = MainControl.getInstance().createItemImage("back");
		back.setImage(xmlLayout.getStringAttributeUpperCaseName("BACK"));
		back.setFlags(imageFlags);
		back.setFrame(frame);
		item.appendItem(back, item.newHorizLayout(5), item.newVertLayout(5), 0, 0, null, 0);
		
		fore = MainControl.getInstance().createItemImage("fore");
		fore.setImage(xmlLayout.getStringAttributeUpperCaseName("FORE"));
		fore.setFlags(imageFlags);
		fore.setFrame(frame);
		item.appendItem(fore, item.newHorizLayout(5), item.newVertLayout(5), 0, 0, null, 0);
		
		flags = parseFlags(xmlLayout.getStringAttributeUpperCaseName("FLAGS"), FLAG_LITERALS, FLAG_VALUES);
		action = xmlLayout.getStringAttributeUpperCaseName("ACTION");
	}
	
	public void setFlags(int flags)
	{
		this.flags = flags;
	}
	
	public int getScrollFrom()
	{
		return from;
	}
	
	public int getScrollTo()
	{
		return to;
	}
	
	public int getScrollTotal()
	{
		return total;
	}
	
	/**
	 * Space left free at each end of the track.
	 */
	protected int getEdgeSpacing()
	{
		return 0;
	}
	
	/**
	 * Places the bar over [from, to] of [0, total] along the track, keeping its size and position
	 * across the track; e.g. a track of 200 with from 50, to 100, total 400 gives a bar from 25 to
	 * 50. Parts outside the track are cut off. A total of 0 leaves the bar where it is.
	 */
	public void setScroll(int from, int to, int total)
	{
		this.from = from;
		this.to = to;
		this.total = total;
		
		if (total > 0)
		{
			int edge = getEdgeSpacing();
			boolean vertical = (flags & 0x200) != 0;
			int length = (vertical ? item.getHeight() : item.getWidth()) - edge * 2;
			int start = edge + Math.max(0, Math.min(length, (int)((long)length * from / total)));
			int end = edge + Math.max(0, Math.min(length, (int)((long)length * to / total)));
			
			if (end < start)
			{
				end = start;
			}
			
			if (vertical)
			{
				item.moveItem(fore, MainControl.Rect.newRect(fore.x, start, fore.getWidth(), end - start), 0);
			}
			else
			{
				item.moveItem(fore, MainControl.Rect.newRect(start, fore.y, end - start, fore.getHeight()), 0);
			}
		}
		
		item.redraw();
	}
	
	/**
	 * A new layout of the bar puts the images back to their layout places, so the bar is placed
	 * again.
	 */
	public void onChildrenLayout(MainControl.Item item)
	{
		if (item == this.item)
		{
			setScroll(from, to, total);
		}
		
		super.onChildrenLayout(item);
	}
}
