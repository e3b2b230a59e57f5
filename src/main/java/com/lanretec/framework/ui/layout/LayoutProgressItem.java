/*
 * Shows a progress bar built on the scroll item: the progress value is the scroll position, with
 * the start of the scroll range fixed at 0, and an optional knob image moves with it. Flag 0x200
 * switches the bar from horizontal to vertical for knob placement, drag mapping and track sizing.
 */
package com.lanretec.framework.ui.layout;

import com.lanretec.framework.utils.XMLParser;

public class LayoutProgressItem extends LayoutScrollItem
{
	/**
	 * Created only when the KNOB attribute is present; each knob-related step below checks it for
	 * null.
	 */
	protected MainControl.ItemImage knob;
	protected int knobRatio;
	
	
	protected void init(String id, XMLParser.XMLElement xmlLayout)
	{
		super.init(id, xmlLayout);
		
		String knobImage = xmlLayout.getStringAttributeUpperCaseName("KNOB");

		if (knobImage != null)
		{
			knob = MainControl.getInstance().createItemImage("knob");
			knob.setImage(knobImage);
			item.appendItem(knob, item.newHorizLayout(2), item.newVertLayout(2),
			                                                       0, 0, null, 0);
			// Track thickness is the knob image size times 100 divided by this ratio, so the
			// default of 100 makes them equal and 200 halves the track.
			knobRatio = xmlLayout.getIntAttributeUpperCaseName("KNOBRATIO", 100);
		}
	}
	
	public int getProgressValue()
	{
		return getScrollTo();
	}
	
	public int getProgressTotal()
	{
		return getScrollTotal();
	}
	
	/**
	 * Clamps progress into [0, total]; a zero total becomes 1 with progress 0. For example (150,
	 * 100) stores 100 and (-5, 100) stores 0.
	 */
	public void setProgress(int progress, int total)
	{
		if (total == 0)
		{
			total = 1;
			progress = 0;
		}

		if (progress > total)
		{
			progress = total;
		}
		else if (progress < 0)
		{
			progress = 0;
		}

		setScroll(0, progress, total);
	}
	
	// Flag 0x200 marks a vertical progress bar
	protected int getEdgeSpacing()
	{
		return (knob != null) ? ((flags & 0x200) != 0) ? knob.getImageHeight()/ 2 : knob.getImageWidth() / 2 : super.getEdgeSpacing();
	}
	
	/**
	 * Moves the knob along the bar in proportion to to/total and centres it across the bar: a
	 * 200-wide bar with a 20-wide knob at 50 of 100 puts the knob at x = 180 * 50 / 100 = 90.
	 */
	public void setScroll(int from, int to, int total)
	{
		super.setScroll(from, to, total);
		
		if (total > 0 && knob != null)
		{
			if ((flags & 0x200) != 0)
			{
				MainControl.Rect rc = MainControl.Rect.newRect((item.getWidth() - knob.getWidth()) / 2, (item.getHeight() - knob.getHeight()) * to / total, knob.getWidth(), knob.getHeight());
				item.moveItem("knob", rc, 0);
			}
			else
			{
				MainControl.Rect rc = MainControl.Rect.newRect((item.getWidth() - knob.getWidth()) * to / total, (item.getHeight() - knob.getHeight()) / 2, knob.getWidth(), knob.getHeight());
				item.moveItem("knob", rc, 0);
			}
		}
	}
	
	/**
	 * A press starts a drag with touch capture, and a release or cancel ends it; each touch seen
	 * while dragging maps the coordinate to progress and posts the action with event 3. With flag
	 * 0x400 set, touches the listener declines return false.
	 */
	public boolean onTouch(MainControl.Item item, int event, int x, int y)
	{
		boolean res = true;
		
		if (listener != null && listener.onTouch(event, x, y))
		{
			res = true;
		}
		else if ((flags & 0x400) != 0)
		{
			res = false;
		}
		else
		{
			switch (event)
			{
				case 0: case 3:
				{
					if (MainControl.getInstance().getTouchMode() == 1 || event == 3)
					{
						item.setTouchCapture(true);
						isDragged = true;
					}
					break;
				}

				case -1: case 2: case 4: case 5:
				{
					if (MainControl.getInstance().getTouchMode() == 1 || event == 4)
					{
						item.setTouchCapture(false);
						isDragged = false;
					}
					break;
				}
			}
			
			// A release clears isDragged first, so the release itself does not update the
			// progress.
			if (isDragged)
			{
				float progress;
				
				if ((flags & 0x200) != 0)
				{
					// Subtracting the edge spacing at both ends makes the knob centre follow the
					// touch: with height 220, spacing 10, a touch 110 below the top and total 100,
					// progress is 100*100/200 = 50.
					progress = (float)((y - item.top() - getEdgeSpacing()) * total) / (float)(item.getHeight() - getEdgeSpacing() * 2);
					
					// Flag 0x800 rounds the dragged value up
					if ((flags & 0x800) != 0)
					{
						progress = (float)Math.ceil(progress);
					}
					
					// setProgress clamps touches that land beyond either end of the bar.
					setProgress((int)progress, total);
				}
				else
				{
					progress = (float)((x - item.left() - getEdgeSpacing()) * total) / (float)(item.getWidth() - getEdgeSpacing() * 2);
					
					if ((flags & 0x800) != 0)
					{
						progress = (float)Math.ceil(progress);
					}
					
					setProgress((int)progress, total);
				}

				if (action != null)
				{
					item.postAction(action, 3);
				}
			}
		}
		
		return res;
	}
	
	/**
	 * After layout, sizes the fore and back tracks across the bar from the knob image and centres
	 * them on the knob, then reapplies the progress so the knob is placed for the new size.
	 */
	public void onChildrenLayout(MainControl.Item item)
	{
		if (item == this.item && knob != null)
		{
			// Sizes are divided by the scale so the comparison uses the same units passed to
			// setSize.
			int width = (int)(fore.getWidth() / fore.getScaleX());
			int height = (int)(fore.getHeight() / fore.getScaleY());
			
			if ((flags & 0x200) != 0)
			{
				int rem = knob.getImageWidth() * 100 / knobRatio;
				
				if (width != rem)
				{
					fore.setSize(rem, height);
					back.setSize(rem, height);
				}
				
				rem = knob.x + (knob.getImageWidth() - rem) / 2 + this.item.getXScrollOffset();
				
				if (back.x != rem)
				{
					fore.setPosition(rem, fore.y);
					back.setPosition(rem, back.y);
				}
			}
			else
			{
				int rem = knob.getImageHeight() * 100 / knobRatio;
				
				if (height != rem)
				{
					fore.setSize(width, rem);
					back.setSize(width, rem);
				}
				
				rem = knob.y + (knob.getImageHeight() - rem) / 2 + this.item.getYScrollOffset();
				
				if (back.y != rem)
				{
					fore.setPosition(fore.x, rem);
					back.setPosition(back.x, rem);
				}
			}

			setProgress(to, total);
		}
		
		super.onChildrenLayout(item);
	}
}
