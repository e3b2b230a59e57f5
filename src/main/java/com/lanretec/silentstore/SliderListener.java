/*
 * Drives a drawer slider from a draggable handle. setTouch arms it when a press of event 0 or 3
 * lands on the handle's box: it records the point, makes this object the handle's listener and
 * turns on touch capture. onTouch then turns handle-relative coordinates into absolute ones. While
 * the point stays inside the sliding area it moves the sliding content by the vertical change
 * since the last point. Leaving the area or ending the gesture releases the capture and asks
 * SliderOperations to open or close the drawer, judged by the point's place against a separator.
 */
package com.lanretec.silentstore;

import com.lanretec.framework.os.Logger;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.ControlLayout;
import com.lanretec.framework.ui.layout.LayoutContainerItem;
import com.lanretec.framework.ui.layout.LayoutImageItem;
import com.lanretec.framework.ui.layout.LayoutItem;
import com.lanretec.framework.ui.layout.MainControl;

class SliderListener extends LayoutItem.LayoutItemListener {

	@Override
	public boolean onTouch(int keyEvent, int _x, int _y) {
		if (slidingHandle != null) {
			// Adding the handle's absolute position gives coordinates in the same space as the
			// sliding area and the separators; _x and _y stay handle-relative and are still used
			// below.
			int x = slidingHandle.getAbsoluteX() + _x;
			int y = slidingHandle.getAbsoluteY() + _y;
			switch (keyEvent) {
			// Events 0 and 3 are only consumed here, because arming is done in setTouch.
			case 0:
			case 3:
				return true;
			case 1:
			{
				try
				{
					if (!isDrag) {
						isDrag = true;
					}
					if (slidingAreaContainer.contains(x, y)) {
						if (slidingContent != null) {
							// Example: last point y 300, new y 280 gives yDiff 20, so the content
							// rectangle moves by -20 (up 20 pixels). The stored point is updated
							// so the next event measures from here.
							int yDiff = yDownPos - y;
							xDownPos = x;
							yDownPos = y;
							MainControl.Rect refRect = slidingContent.rect();
							refRect.move(0, -yDiff);
							// The content is repositioned through its container by its layout
							// name, then both containers redraw.
							slidingAreaContainer.moveItem("sliding_content", refRect, 0);
							slidingContent.getContainer().redraw();
							slidingAreaContainer.redraw();
							// switchLists is called after every content move, not only when the
							// drag ends.
							sliderOperationsListener.switchLists();
						}
					}
					else {
						// Leaving the area ends the drag: the handle stops routing events here and
						// gives up capture, so a new gesture must be armed again through setTouch.
						MainControl.Item hSlidingItem = slidingHandle.getItem();
						slidingHandle.setListener(null);
						hSlidingItem.setTouchCapture(false);
						// Above the upper separator the drawer opens. Below it, the drawer closes
						// only when the handle-relative y is positive; otherwise neither callback
						// runs.
						if (y < hSeparator.getAbsoluteY()) {
							sliderOperationsListener.openSliderDrawer();
						}
						else {
							if (_y > 0) {
								sliderOperationsListener.closeSliderDrawer();
							}
						}
					}
					return true;
				}
				catch (Exception e) {
					// On any failure the capture is released the same way, and break falls through
					// to super.onTouch.
					FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, e);
					MainControl.Item hSlidingItem = slidingHandle.getItem();
					slidingHandle.setListener(null);
					hSlidingItem.setTouchCapture(false);
				}
				break;
			}
			case 5:
			{
				try
				{
					// Event 5 releases the capture and decides by the sign of _y alone: positive
					// closes, zero or negative opens.
					MainControl.Item hSlidingItem = slidingHandle.getItem();
					slidingHandle.setListener(null);
					hSlidingItem.setTouchCapture(false);
					if (isDrag) {
						isDrag = false;
					}
					if (_y > 0) {
						sliderOperationsListener.closeSliderDrawer();
					}
					else {
						sliderOperationsListener.openSliderDrawer();
					}
					return true;
				}
				catch (Exception e) {
					FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, e);
					MainControl.Item hSlidingItem = slidingHandle.getItem();
					slidingHandle.setListener(null);
					hSlidingItem.setTouchCapture(false);
				}
				break;
			}
			// Events -1 and 2 decide by absolute position, using the separator that fits the
			// current state. Example: slider closed, lower separator at y 400, release at y 350
			// gives openSliderDrawer.
			case -1:
			case 2:
			{
				try
				{
					MainControl.Item hSlidingItem = slidingHandle.getItem();
					slidingHandle.setListener(null);
					hSlidingItem.setTouchCapture(false);
					if (isDrag) {
						isDrag = false;
					}
					if (isSliderClosed) {
						if (y < lSeparator.getAbsoluteY()) {
							sliderOperationsListener.openSliderDrawer();
						}
						else {
							sliderOperationsListener.closeSliderDrawer();
						}
					}
					else {
						if (y > hSeparator.getAbsoluteY()) {
							sliderOperationsListener.closeSliderDrawer();
						}
						else {
							sliderOperationsListener.openSliderDrawer();
						}
					}
					return true;
				}
				catch (Exception e) {
					FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, e);
					MainControl.Item hSlidingItem = slidingHandle.getItem();
					slidingHandle.setListener(null);
					hSlidingItem.setTouchCapture(false);
				}
				break;
			}
			default:
				break;
			}
		}
		// unhandled events and failed handling go to the default listener
		return super.onTouch(keyEvent, _x, _y);
	}

	private MainControl.ItemContainer slidingAreaContainer;
	public LayoutContainerItem slidingContent;
	public LayoutImageItem slidingHandle;
	private LayoutContainerItem hSeparator;
	private LayoutContainerItem lSeparator;

	private boolean isDrag = false;
	/**
	 * Read only in onTouch to choose the separator; nothing in this class assigns it.
	 */
	public boolean isSliderClosed = false;

	/**
	 * Last recorded point; yDownPos is the base for the next vertical difference.
	 */
	public int xDownPos;
	public int yDownPos;
	protected static final String LOG_TAG = "SLIDER";
	
	SliderOperations sliderOperationsListener;

	/**
	 * All four items are looked up by name and may be null. The focus listener is installed only
	 * when both separators and the content are found.
	 */
	public SliderListener(ControlLayout control, MainControl.ItemContainer slidingAreaContainer, SliderOperations _sliderOperationsListener) {
		this.slidingAreaContainer = slidingAreaContainer;
		sliderOperationsListener = _sliderOperationsListener;
		slidingContent = (LayoutContainerItem)control.getContainer().findItem("sliding_content");
		slidingHandle = (LayoutImageItem)control.getContainer().findItem("sliding_handle");
		hSeparator = (LayoutContainerItem)control.getContainer().findItem("upper_separator");
		lSeparator = (LayoutContainerItem)control.getContainer().findItem("lower_separator");
		if (hSeparator == null || lSeparator == null) {
			FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, SliderListener.LOG_TAG, "hSeparator or lSeparator is null!");
		} else {
			if (slidingContent != null) {
				slidingContent.setListener(new LayoutItem.LayoutItemListener() {
					// Holds the focus state from listener creation, so the first change is
					// compared against it.
					private boolean focus = slidingContent.getFocused();
					@Override
					public boolean onFocusedChanged() {
						if (slidingContent != null) {
							boolean newFocus = slidingContent.getFocused();
							// Focus changes that follow touch activity do not move the drawer, but
							// focus is still updated below so later comparisons use the current
							// state.
							if (!UtilsOS.isLastUserActivityTouch()) {
								if (newFocus != focus) {
									if (newFocus) {
										sliderOperationsListener.openSliderDrawer();
									}
									else {
										sliderOperationsListener.closeSliderDrawer();
									}
								}
							}
							focus = newFocus;
						}
						return super.onFocusedChanged();
					}

				});
			}
		}
	}

	public void setTouch(int keyEvent, int x, int y) {
		switch (keyEvent) {
		case 0:
		case 3:
			MainControl.Item hSlidingItem = slidingHandle.getItem();
			// The hit box matches the handle's width and extends 5 pixels above and 3 below.
			// Example: handle at y 100 with height 20 accepts y from 95 up to 122.
			if (x >= hSlidingItem.getAbsoluteX() && x < hSlidingItem.getAbsoluteX() +  hSlidingItem.getWidth()) {
				if (y >= hSlidingItem.getAbsoluteY() - 5 && y < hSlidingItem.getAbsoluteY() + hSlidingItem.getHeight() + 3) {
					xDownPos = x;
					yDownPos = y;
					// From here until release, the handle's touch events reach onTouch.
					slidingHandle.setListener(this);
					hSlidingItem.setTouchCapture(true);
				}
			}
			break;
		default:
			break;
		}
	}
	public interface SliderOperations {
		void closeSliderDrawer();
		void openSliderDrawer();
		void switchLists();
	}

}
