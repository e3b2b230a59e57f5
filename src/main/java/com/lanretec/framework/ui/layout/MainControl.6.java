package com.lanretec.framework.ui.layout;
import com.lanretec.framework.utils.SCTimer;

abstract public class MainControl {

	// general settings for the UI

	protected static float SCROLL_INITIAL_DELTA = 15f;
	protected static float SCROLL_DELTA_ACCELERATION = 0.2f;
	protected static boolean ALLOW_SCROLL_BOUNCE;
	protected static int TOUCH_TOLERANCE = 5;
	protected static int THROW_STOP_SPEED = 50;

	// state: 0x80 scrolls horizontally, 0x100 vertically
	// flags: 0x10 scrolls by pages, 0x80/0x800 and 0x100/0x1000 lift the horizontal/vertical limits
	static public abstract class ItemContainer extends Item implements SCTimer.SCTimerListener {


		protected class ScrollData {

			public int scrollType = 0; // 0 = none, 1 = timed, 2 = keyboard, 3 = throw
			public long scrollTime;
			public long scrollTimeout;
			boolean lineSet;

			public int xScrollTarget;
			public int yScrollTarget;

			public int xPageOrigin;
			public int yPageOrigin;
			public int xPageOffset;
			public int yPageOffset;

			public int xOrigin;
			public int yOrigin;

			public float xScrollDelta;
			public float yScrollDelta;

			public int xScrollSpeed;
			public int yScrollSpeed;

			public int xDownPos;
			public int yDownPos;
			public int xDownScroll;
			public int yDownScroll;

			public boolean isDown;
			public boolean isDrag;
			public boolean wasNotYetReleased;

			double angle;

			private void internalSetOffset(int xOffset, int yOffset) {
				int xDiff = xScrollOffset - xOffset;
				int yDiff = yScrollOffset - yOffset;
				
				redrawRect.move(xDiff, yDiff);
				
	        	xScrollOffset = xOffset;
	        	yScrollOffset = yOffset;
			}

			public void doScroll() {
				
		        switch (scrollType) {
		        case 1: { // timed scrolling
		        	long now = System.currentTimeMillis();
		        	if (now >= scrollTime) {
			    		scrollType = 0;
					    setOffset(xScrollTarget, yScrollTarget);
		        	}
		        	else {
		        		// Progress runs from 1 at the start down to 0 at scrollTime, so each tick
		        		// eases the current offset toward the target. The interpolation starts
		        		// from the live offset, not from where the scroll began, so the motion
		        		// slows as it nears the target. Example: timeout 500, 250 ms left, offset
		        		// 0, target 100 gives progress 0.5 and a new offset of 50.
		        		float progress = (float) (scrollTime - now) / (float) scrollTimeout;
		        		int xNewOffset = roundFloat( (float) xScrollOffset * progress + (float) xScrollTarget * (1.0f - progress));
		        		int yNewOffset = roundFloat( (float) yScrollOffset * progress + (float) yScrollTarget * (1.0f - progress));
		        		
		        		int trgX = xScrollTarget;
		        		int trgY = yScrollTarget;
		        		// When lineSet is true, the finishing test compares against the normalized
		        		// target, because the interpolated offset may never exactly equal the raw
		        		// target.
		        		if (lineSet) {
		        			trgX = normalizeX(xScrollTarget, yScrollTarget);
		        			trgY = normalizeY(xScrollTarget, yScrollTarget);
		        		}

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
		            // The distance grows with time held plus a fixed acceleration share. Example:
		            // delta 15 held for 2000 ms gives portion 2 and 15*2 + 15*2*0.2 = 36 pixels
		            // past the start offset.
		            int xNewOffset = xScrollTarget + (int) (xScrollDelta * portion + xScrollDelta * portion * SCROLL_DELTA_ACCELERATION);
		            int yNewOffset = yScrollTarget + (int) (yScrollDelta * portion + yScrollDelta * portion * SCROLL_DELTA_ACCELERATION);      

		            scroll(xNewOffset, yNewOffset, 0);

		            // stop when the target was not reached and the offset did not move
		            if (!((xNewOffset == xScrollOffset && yNewOffset == yScrollOffset)
		                    || (x != xScrollOffset || y != yScrollOffset))) {
		            	scrollType = 0;
		            }
		        	break;
		        }
		        case 3: { // throw scrolling
		        	
                	// A throw that begins outside the limits of a bounded axis first springs back
                	// over 500 ms instead of moving with speed. A horizontal overshoot is handled
                	// before a vertical one.
                	if ((state&0x80) != 0 && (flags&0x80) == 0 && (flags&0x800) == 0 &&
                			(xScrollOffset > scrollRect.right - width || xScrollOffset < scrollRect.left)) {
		                    	scroll(xScrollOffset, yScrollOffset, 500); 
	                }
	                else if ((state&0x100) != 0 && (flags&0x100) == 0 && (flags&0x1000) == 0 &&
	                        (yScrollOffset > scrollRect.bottom - height || yScrollOffset < scrollRect.top)) {
	                    	scroll(xScrollOffset, yScrollOffset, 500); 
                	 }
	                else {

			           	long now = System.currentTimeMillis();
			           	long diff = now - scrollTime;
			           	scrollTime = now;

			           	int xNewOffset = xScrollOffset;
		            	int yNewOffset = yScrollOffset;

		            	if ((state&0x80) != 0)
		            		xNewOffset = (int) (xScrollOffset - ((long) xScrollSpeed * diff) / 1000);
		            	if ((state&0x100) != 0)
		            		yNewOffset = (int) (yScrollOffset - ((long) yScrollSpeed * diff) / 1000);
		            	
		            	// apply friction on each step
		            	xScrollSpeed *= 0.98;
		            	yScrollSpeed *= 0.98;

		            	// Both axes must drop below THROW_STOP_SPEED before the throw ends. The
		            	// final step below still applies this tick's movement.
		            	if (Math.abs(xScrollSpeed) < THROW_STOP_SPEED && Math.abs(yScrollSpeed) < THROW_STOP_SPEED) {
	                    	scrollType = 0;
		            	}

		            	// Without bounce, the throw is clamped on both axes here, even on axes
		            	// whose limits are lifted by flags.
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
			
			public void stopScroll() {
				scrollType = 0;
				wasNotYetReleased = false;
			}

			public void scrollThrow(int xSpeed, int ySpeed) {
				// Without paging, a release starts a free throw that decays under friction. With
				// paging, it moves at most one page in the dominant direction.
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

	                if (Math.abs(xSpeed) > Math.abs(ySpeed)) {
	                	if ((state&0x80) != 0) {
		                	if (xSpeed < 0) {
		                		// A negative speed advances to the next page, but only while the
		                		// current page does not already reach the right edge.
		                		if (xPageOrigin + width < scrollRect.right) {
		                			xPageOrigin += xPageOffset;
			                		// The timeout is the distance divided by speed, in
			                		// milliseconds, so the page animation roughly keeps the
			                		// release speed. Example: offset 40, new origin 240, speed
			                		// -800 gives 250 ms.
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

	                // A zero timeout means no page change was possible, so the content snaps back
	                // to the current page over 500 ms.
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

			public void scroll(int xOffset, int yOffset, long timeout) {

				// In free mode, the target is clamped to the limits unless the axis is rotated or
				// its limits are lifted by flags. An axis that does not scroll is pinned to the
				// rect's top or left.
				if ((flags&0x10) == 0) {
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
					
					if ((state&0x80) != 0 && xPageOffset > 0) {
						// In paged mode, the offset is rounded to the nearest page step relative
						// to the current origin. Example: origin 0, page 300, request 420 rounds
						// 1.4 to 1, giving 300.
						xPageOrigin += roundFloat((float) (xOffset - xPageOrigin) / xPageOffset) * xPageOffset;
						
						// These loops pull the page origin back into scrollRect, so a far request
						// cannot select a page beyond the content. The loops rely on xPageOffset >
						// 0, which is checked above.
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
	            
				// A zero timeout applies the target at once and cancels any running animation.
				// Otherwise the timer drives a timed scroll that ends exactly at scrollTime.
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
			
			public int getXMaxPages() {
				if ((state&0x80) == 0 || xPageOffset == 0)
					return 1;
				
				// The page count is rounded up, so a partial last page still counts. Example: a
				// width of 1000 with a page of 300 gives 4 pages.
				return (int) Math.ceil((float) scrollRect.getWidth() / xPageOffset);
			}

			public int getYMaxPages() {
				if ((state&0x100) == 0 || yPageOffset == 0)
					return 1;
				
				return (int) Math.ceil((float) scrollRect.getHeight() / yPageOffset);
			}
			
			public int getXPage() {
				return ((state&0x80) == 0 || xPageOffset == 0) ? 0 : (xPageOrigin - xOrigin) / xPageOffset;
			}

			public int getYPage() {
				return ((state&0x100) == 0 || yPageOffset == 0) ? 0 : (yPageOrigin - yOrigin) / yPageOffset;
			}
			
			private boolean isStartScroll(int x, int y) {
				// A drag starts only along a scrolling axis that moved more than the other axis
				// and more than TOUCH_TOLERANCE.
				return ((state&0x80) != 0 && Math.abs(xDownPos - x) > Math.abs(yDownPos - y) && Math.abs(xDownPos - x) > TOUCH_TOLERANCE )
	    		||	((state&0x100) != 0 && Math.abs(yDownPos - y) > Math.abs(xDownPos - x) && Math.abs(yDownPos - y) > TOUCH_TOLERANCE);
			}

			public boolean handleTouch(int touchEvent, int x, int y) {
				
		        boolean isHandled = false;
		        
		        switch(touchEvent) {
		        case 0: // down
		    		scrollType = 0;
		    		isDown = true;
	        	
	        		xDownPos = x;
	        		yDownPos = y;
	        		xDownScroll = xScrollOffset;
	        		yDownScroll = yScrollOffset;

	                break;
		        case 1: // move
		        	// A move event is ignored until a drag has started. Once dragging, every move
		        	// scrolls, even within the tolerance.
		        	if (!isDown || !isStartScroll(x, y)) {
		        		if (!isDrag)
		        			break;
		        	}
		    		if (!isDrag) {
		        		stopScroll();
	        			isDrag = true;
		        		// The down position is reset at the drag start, so the content does not
		        		// jump by the tolerance distance already travelled.
		        		xDownPos = x;
		        		yDownPos = y;
		        		xDownScroll = xScrollOffset;
		        		yDownScroll = yScrollOffset;
						setTouchCapture(true);
		        	}

	        		int xNewScroll = xDownScroll;
	        		if ((state&0x80) != 0) {
	        			xNewScroll += xDownPos - x;

			    		// On an axis that is paged or has lifted limits, no edge clamp applies. In
			    		// paged mode without bounce, the drag cannot leave the first or last page.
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
	        		isDown = false;
		    		if (isDrag) {
		    			isDrag = false;
						setTouchCapture(false);
		    			isHandled = true;
		    			// Leaving the area ends the drag with a 500 ms settle at the current
		    			// offset. In paged mode this snaps to the nearest page.
		    			scroll(xScrollOffset, yScrollOffset, 500);
		    		}
	                break;
		        case 5: // up
	        		isDown = false;
		    		if (isDrag) {
		    			isDrag = false;
						setTouchCapture(false);
		    			isHandled = true;
	        			// The touch coordinates are passed on as the throw speeds.
	        			scrollThrow(x, y);
		    		}
	                break;
		        case -1: // done: restore the offset from before the drag
		    		if (isDrag) {
		    			isDrag = false;
		    			isDown = false;
	        			scrollType = 0;

		    			// Restoring the offset bypasses setOffset and forces a full redraw.
		    			internalSetOffset(xDownScroll, yDownScroll);
	        			redraw();

		    			if (layoutItem != null)
		    				layoutItem.onScroll(ItemContainer.this);
		    		}
	        		break;
		        }

		        return isHandled;
			}// end of handleTouch


			public boolean releaseScroll() {

				boolean isHandled = false;
				
				wasNotYetReleased = false;
	    		if (scrollType == 2) {
					// The extra 500 ms adds the distance the keyboard scroll would cover over the
					// 500 ms animation that follows.
					float portion = (float) (System.currentTimeMillis() - scrollTime + 500) / 1000f;
					int xNewOffset = xScrollTarget + (int) (xScrollDelta * portion + xScrollDelta * portion * SCROLL_DELTA_ACCELERATION);
					int yNewOffset = yScrollTarget + (int) (yScrollDelta * portion + yScrollDelta * portion * SCROLL_DELTA_ACCELERATION);

		    		scroll(xNewOffset, yNewOffset, 500);

					isHandled = true;
	    		}

	            return isHandled;
	            
			}// end of releaseScroll

			public boolean handleKey(int keyEvent, int keyCode) {
				
		        boolean isHandled = false;

		        // Keys are ignored while a timed animation runs. A repeated press before release
		        // does not restart the scroll.
		        if (scrollType != 1) {
			        switch(keyEvent) {
			        case 1: // key press
						if (!wasNotYetReleased) {
				    		scrollType = 0;

					        switch(keyCode) {
					        case -6: // right
	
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

		}// end of ScrollData
		
		protected int xScrollOffset;
		protected int yScrollOffset;
		protected Rect scrollRect = itemsRect;

		protected int flags;
		protected Rect redrawRect = new Rect();
	}// end of ItemContainer

	}
