package com.lanretec.framework.ui.layout;

import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.utils.SCTimer;

public abstract class MainControl
{
	protected static int screenWidth;
	protected static int screenHeight;

	public static abstract class ItemContainer extends Item implements SCTimer.SCTimerListener
	{
		protected int flags;
		
		protected ChildItemLayout[] items = new MainControl.ChildItemLayout[10];
		
		protected int itemsCount = 0;
		
		// Sizes and positions are in thousandths of the screen. parentRectFlags tells which
		// parent edges are already taken: 1 left, 2 right, 4 centre x, 0x10 top, 0x20 bottom,
		// 0x40 centre y. A reference of -1 or -2 means the parent, -3 the previous item.
		// Integer.MIN_VALUE marks a value that could not be resolved.
		protected int calcLayout(Rect parentRect, int parentRectFlags, ChildItemLayout childItem, int itemIndex, boolean isChangeItem)
		{
			int itemWidth;
			int itemHeight;
			
			Rect horizFirstRef;
			Rect horizSecRef;
			
			Rect vertFirstRef;
			Rect vertSecRef;
			
			int marginl, marginr, margint, marginb;

			marginl = marginr = margint = marginb = 0;
			
			// Margins are thousandths of the screen, e.g. left 25 on a 480-pixel-wide screen gives
			// 480*25/1000 = 12 pixels.
			if(childItem.margins != null)
			{
				marginl = screenWidth*childItem.margins.left/1000;
				marginr = screenWidth*childItem.margins.right/1000;
				
				margint = screenHeight*childItem.margins.top/1000;
				marginb = screenHeight*childItem.margins.bottom/1000;
			}
			// Width and height include the margins, and calcedRect is stored that way too. Margins
			// are taken off again only when the item itself is sized or moved.
			itemWidth = childItem.item.width + marginl + marginr;
			itemHeight = childItem.item.height + margint + marginb;

			horizFirstRef = parentRect;
			horizSecRef = parentRect;

			vertFirstRef = parentRect;
			vertSecRef = parentRect;
			
			if(childItem.horizLayout != null)
			{
				// On a laid-out axis the stored size replaces the item's current size, e.g. width
				// 500 on a 480-pixel-wide screen gives 240.
				itemWidth = screenWidth*childItem.width/1000;
				if((childItem.horizLayout.firstRef != -2) && (childItem.horizLayout.firstRef != -1))
				{
					// A referenced item that is not yet defined leaves the parent as the
					// reference. Items should therefore refer only to items that were laid out
					// before them.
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
				
					// Types 5 to 8 stretch the item between two references. 5 runs from the
					// first's left to the second's right, 6 from right to right, 7 from left to
					// left, and 8 from the first's right to the second's left.
					switch(childItem.horizLayout.layoutType)
					{
					case 5:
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
							// When both references fall back to the parent, the item takes the
							// parent's full width and claims both parent edges.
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
						// In this type the first reference is measured from its right edge, so
						// claiming the parent always sets the right flag.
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

			// The item is resized only when both sizes resolved, so a MIN_VALUE result never
			// reaches setSize.
			if(isChangeItem && (itemWidth != Integer.MIN_VALUE) && (itemHeight != Integer.MIN_VALUE))
			{
				childItem.item.setSize(itemWidth - marginl - marginr, itemHeight - margint - marginb);
			
				// Replica items are reported to the layout item after resizing, which may change
				// their size before it is read back.
				if((childItem instanceof ReplicaChildItemLayout) && (layoutItem != null))
					layoutItem.onLayoutReplica(childItem.item);
				// The size is read back from the item rather than reused, because setSize may not
				// keep the requested values.
				itemWidth = childItem.item.getWidth()+ marginl + marginr;
				itemHeight = childItem.item.getHeight()+ margint + marginb;
			}
			
			int itemX = childItem.item.x - marginl;
			if(childItem.horizLayout != null)
			{	
				// On a laid-out axis the position starts as unresolved, so a type with no case, or
				// a failed check, leaves it as MIN_VALUE.
				itemX = Integer.MIN_VALUE;
			
				switch(childItem.horizLayout.layoutType)
				{
				case 5:
					if(itemWidth != Integer.MIN_VALUE)
					{	
						// The item sits at the start of the span and is centred only when the span
						// is wider. For example, a span of 200 and a width of 120 give an offset
						// of 40; a narrower span gives no offset.
						itemX = horizFirstRef.left;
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
				// Types 0 to 4 use only the first reference. 0 starts at its right edge, 1 ends at
				// its right edge, 2 starts at its left edge, 3 ends at its left edge, and 4
				// centres on it.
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
						// Centring subtracts half the width from the reference centre, e.g. centre
						// 240 and width 100 give x = 190.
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
			
			// The item is moved only when both coordinates resolved. calcedRect is still written
			// so later references can see an unresolved value.
			if(isChangeItem && (itemX != Integer.MIN_VALUE) && (itemY != Integer.MIN_VALUE))
				childItem.item.setPosition(itemX + marginl, itemY + margint);
			// Later items that refer to this one read calcedRect, so it must be set before they
			// are laid out.
			childItem.calcedRect.setRect(itemX, itemY, itemWidth, itemHeight); 

			if(childItem instanceof ReplicaChildItemLayout)
			{
				ReplicaChildItemLayout rep = (ReplicaChildItemLayout)childItem;
				// Replica offsets are thousandths of the screen, e.g. 100 on a 480-pixel-wide
				// screen gives 48 pixels between copies. A zero offset leaves the previous
				// absolute value unchanged.
				if(rep.offsetHoriz != 0)
					rep.absOffsetHoriz = screenWidth*rep.offsetHoriz/1000;
				if(rep.offsetVert != 0)
					rep.absOffsetVert = screenHeight*rep.offsetVert/1000;
			}
			return parentRectFlags;
		}
		
		// Returns the index of the focusable item nearest to prevRect in the given direction
		// (0 left, 1 right, 2 up, 3 down) and stores the replica cell in repIndices.
		protected int findItemInDirection(Rect prevRect, int direction, int[] repIndices)
		{
			int closestItem = -1;
			int closestDist = 0;
			
			// The replica indices are reset first, so a caller never sees cell values left over
			// from an earlier search.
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
							// Each replica cell is the item's own rectangle shifted by its column
							// and row multiples of the absolute offsets.
							rect.set(item.left(), item.right(), item.top(), item.bottom());
							rect.move(spanHoriz, spanVert);
							int xCheckPos = 0;
							int yCheckPos = 0;
							
							switch(direction)
							{
							case 0:
								// A cell counts only if its edge lies strictly beyond the same
								// edge of prevRect, so the current item is not found again.
								// Distance is measured from the facing edge's midpoint.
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

							// This is the squared distance, which compares the same as the real
							// distance without needing a square root. Values can overflow int only
							// for very large coordinates.
							int dist = (xCheckPos - xPrevPoint)*(xCheckPos - xPrevPoint) + (yCheckPos - yPrevPoint)*(yCheckPos - yPrevPoint);
							
							// A strictly smaller distance is needed to replace the current best,
							// so on a tie the earlier item and cell win.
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

		@Override
		protected boolean onFocusedChanged()
		{
			if(!super.onFocusedChanged())
			{
				if(getFocused())
				{
					// A child is given the focus by default only on state 0x1000, when flag 0x40
					// is clear and the last input was not touch. Otherwise touch users would see a
					// focus they did not choose.
					if(((state & 0x1000) != 0) && ((flags & 0x40) == 0) && !UtilsOS.isLastUserActivityTouch())
					{
						ChildItemLayout firstFocusable = null;
						boolean wasFocus = false;
						
						for(int i = 0; i < itemsCount; i++)
						{
							ChildItemLayout childItem = items[i];
							
							if(((childItem.itemFlags & 2) !=0) && childItem.item.getEnabled())
							{
								// Flag 4 marks the item that takes the focus by default
								if((firstFocusable == null) || ((childItem.itemFlags & 4) != 0))
									firstFocusable = childItem;
								
								
								// If a child already has the focus, it is kept and no default is
								// applied.
								if(childItem.item.getFocused())
								{
									wasFocus = true;
									break;
								}
							}
						}

						if(!wasFocus && (firstFocusable != null))
						{
							// The default focus always goes to the first replica cell.
							firstFocusable.setFocusHoriz(0);
							firstFocusable.setFocusVert(0);
							firstFocusable.item.setFocused(true);
						}

						return true;
					}
				}
				else
				{
					// Losing the focus clears it from every child, so no child stays focused
					// inside an unfocused container.
					for(int i = 0; i < itemsCount; i++)
					{
						ChildItemLayout childItem = items[i];
						childItem.item.setFocused(false);
					}
				}
			}
			
			// The method reports the change as handled on every path.
			return true;
		}

	}
}
