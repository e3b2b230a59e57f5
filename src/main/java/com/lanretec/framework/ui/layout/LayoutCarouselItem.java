/*
 * Shows a list model through a fixed set of cells, a "current" cell plus numbered "before" and
 * "after" neighbours, inside a container that scrolls cyclically along one axis. init builds the
 * cells from the layout XML, and setModel then fills them and centres the scroll position; refresh
 * needs a model, and the scroll geometry needs cells before0 and after0. Each time the container
 * reports a scroll cycle, the focused index moves and every cell is refilled from the model. A
 * timer and onScroll bring the view back to the rest position and swap the current cell with its
 * idle variant.
 */
package com.lanretec.framework.ui.layout;

import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.SCTimer;
import com.lanretec.framework.utils.XMLParser;

import java.util.Enumeration;
import java.util.Vector;

public class LayoutCarouselItem extends LayoutItem {
	/**
	 * Duration passed to item.scroll when the centre timer snaps back to rest;
	 * SCROLL_SLIDE_TIMEOUT is the duration scrollToIndex uses.
	 */
	static final int SCROLL_RESET_TIMEOUT = 100;
	
	static final int SCROLL_SLIDE_TIMEOUT = 500;

	/**
	 * Paired by position with FLAG_VALUES for parseFlags. The first six values are the container's
	 * bound-handling bits (3 = 1|2, 12 = 4|8), and the last three are carousel-only bits above
	 * 0xffff.
	 */
	final static String[] FLAG_LITERALS = { "expandtoitems", "expandtoitemsx",
			"expandtoitemsy", "shrinktoitems", "shrinktoitemsx",
			"shrinktoitemsy", "horizontal", "reverse", "diagonal" };

	final static int[] FLAG_VALUES = { 3, 1, 2, 12, 4, 8,
			0x00080000, 0x00100000, 0x00200000 };

	/*
	 * Various Carousel-related flags.
	 */
	final static int CAROUSEL_FLAG_MASK = 0xffff0000;

	public final static int FLAG_HORIZONTAL = 0x00080000; // Horizontal scrolling.

	public final static int FLAG_REVERSE = 0x00100000; // Reversed direction.

	public final static int FLAG_DIAGONAL = 0x00200000; // Diagonal scrolling line.

	/*
	 * Special IDs.
	 */
	final static String CURRENT = "current";

	final static String FOCUSED = "focused";

	final static String CURRENT_IDLE = "current_idle";

	/**
	 * BEFORE and AFTER are prefixes followed by a decimal index, as in "before0" or "after2". A
	 * suffix that is not an integer makes Integer.parseInt throw.
	 */
	final static String BEFORE = "before";

	final static String AFTER = "after";

	/**
	 * One visual cell: its container plus the image, text, button and progress children found
	 * inside it at init, which setElementData fills by position.
	 */
	private static class CellDetails {
		LayoutContainerItem item;

		LayoutImageItem[] images;

		LayoutTextItem[] texts;

		LayoutButtonItem[] buttons;

		LayoutProgressItem[] progresses;

		CellDetails(LayoutItem item) {
			this.item = (LayoutContainerItem) item;
		}
	}

	protected MainControl.ItemContainer item;

	protected CellDetails current;

	protected CellDetails currentIdle;

	protected CellDetails[] before;

	protected CellDetails[] after;

	protected LayoutItem focused; // Shown while the carousel is focused.

	/**
	 * Restarted on every scroll event, so it fires only after scrolling pauses, and then moves the
	 * view back to the rest offset.
	 */
	protected SCTimer centerTimer;

	/**
	 * Set by fixScrolling: scrollSpan is one cell step and scrollStart is the start of the cyclic
	 * window, so the rest offset is scrollStart + scrollSpan / 2.
	 */
	protected int scrollStart;

	protected int scrollSpan;

	protected boolean isPressed = false;

	protected boolean isDragged = false;

	protected int xDownPos;

	protected int yDownPos;

	/**
	 * Model index shown in the current cell. refresh treats -1 as unset, and Java starts the field
	 * at 0.
	 */
	protected int focusedElementIndex;

	protected ListModel model;

	protected int flags;

	/*
	 * Root item.
	 */
	public MainControl.Item getItem() {
		return item;
	}

	/**
	 * Builds the root container before parsing flags, because setFlags and the timer both use it.
	 * Cells are then collected from the "Item" children by their IDs.
	 */
	protected void init(String defaultId, XMLParser.XMLElement layout) {
		// Root item.
		item = MainControl.getInstance().createItemContainer(defaultId);
		item.setLayoutItem(this);

		flags = parseFlags(layout.getStringAttributeUpperCaseName("FLAGS"),
				FLAG_LITERALS, FLAG_VALUES);

		if ((flags & FLAG_HORIZONTAL) == 0) {
			// Cyclic Y scrolling on vertical carousel.
			flags |= 0x1000;
		} else {
			// Cyclic X scrolling on horizontal carousel.
			flags |= 0x800;
		}
		// The carousel-only high bits are kept in the flags field but are never passed to the
		// container.
		item.setFlags(flags & ~CAROUSEL_FLAG_MASK);

		action = layout.getStringAttributeUpperCaseName("ACTION");

		// Re-centers the carousel on the current cell.
		centerTimer = new SCTimer(new SCTimer.SCTimerListener() {
			public void scTimerOnTimer(Object data) {
				if ((flags & FLAG_HORIZONTAL) == 0) {
					// Scrolls to the rest offset on the scroll axis and to the middle of the range
					// on the other axis.
					item.scroll(
							(item.getXMinScrollOffset() + item
									.getXMaxScrollOffset()) / 2,
							scrollStart + scrollSpan / 2, SCROLL_RESET_TIMEOUT);
				} else {
					item.scroll(scrollStart + scrollSpan / 2, (item.getYMinScrollOffset() + item.getYMaxScrollOffset()) / 2, SCROLL_RESET_TIMEOUT);
				}
			}
		});

		Vector beforeItems = new Vector();
		Vector afterItems = new Vector();
		Vector itemList = null;

		Enumeration children = layout.enumerateChildren();
		// Extract items.
		while (children != null && children.hasMoreElements()) {

			XMLParser.XMLElement child = (XMLParser.XMLElement) children.nextElement();
			// Child item.
			if (child.getName().equalsIgnoreCase("Item")) {
				String id = child.getStringAttributeUpperCaseName("ID");
				// This local item is the child just added; the root container is this.item from
				// here on.
				LayoutItem item = addChildItem(this.item, child, id);
				CellDetails cellDetails = null;

				if (id != null) {
					if (id.equals(CURRENT)) {
						cellDetails = new CellDetails(item);
						current = cellDetails;
					} else if (id.equals(FOCUSED)) {
						focused = item;
					} else if (id.equals(CURRENT_IDLE)) {
						cellDetails = new CellDetails(item);
						currentIdle = cellDetails;
						// The idle variant starts hidden; fixScrolling shows it once the geometry
						// is known.
						currentIdle.item.setVisible(false);
					} else if (id.startsWith(BEFORE)) {
						cellDetails = new CellDetails(item);
						int ind = Integer.parseInt(id.substring(BEFORE.length()));
						if (beforeItems.size() < ind + 1) {
							// Grows the vector to fit the index, so IDs may come in any order.
							// Missing indices stay null, for example before2 without before1.
							beforeItems.setSize(ind + 1);
						}
						beforeItems.setElementAt(cellDetails, ind);
					} else if (id.startsWith(AFTER)) {
						cellDetails = new CellDetails(item);
						int ind = Integer.parseInt(id.substring(AFTER.length()));
						if (afterItems.size() < ind + 1) {
							afterItems.setSize(ind + 1);
						}
						afterItems.setElementAt(cellDetails, ind);
					}
					
					if (cellDetails != null) {
						// Image list.
						itemList = findAllItems("image", cellDetails.item);
						if (itemList.size() > 0) {
							cellDetails.images = new LayoutImageItem[itemList.size()];
							itemList.copyInto(cellDetails.images);
						}

						// Text list.
						itemList = findAllItems("text", cellDetails.item);
						if (itemList.size() > 0) {
							cellDetails.texts = new LayoutTextItem[itemList.size()];
							itemList.copyInto(cellDetails.texts);
						}

						// Button list.
						itemList = findAllItems("button", cellDetails.item);
						if (itemList.size() > 0) {
							cellDetails.buttons = new LayoutButtonItem[itemList.size()];
							itemList.copyInto(cellDetails.buttons);
						}

						// Progress list.
						itemList = findAllItems("progress",
								cellDetails.item);
						if (itemList.size() > 0) {
							cellDetails.progresses = new LayoutProgressItem[itemList
									.size()];
							itemList.copyInto(cellDetails.progresses);
						}
					}
				}
			}
		}

		// The array index equals the numeric suffix of the ID, so before[0] is the cell next to
		// current.
		before = new CellDetails[beforeItems.size()];
		beforeItems.copyInto(before);

		after = new CellDetails[afterItems.size()];
		afterItems.copyInto(after);
	}

	public void setModel(ListModel model) {
		this.model = model;

		// Adjust visualization.
		refresh();
	}

	public ListModel getModel() {
		return model;
	}

	public void refresh() {
		// Initial focused index.
		int modelSize = model.getElementCount();
		// Clamps a stale index after the model shrinks; for example, index 7 with 5 elements
		// becomes 4.
		if (focusedElementIndex >= modelSize && modelSize > 0) {
			focusedElementIndex = modelSize - 1;
		}
		if (focusedElementIndex == -1 && modelSize > 0) {
			// With 5 elements an unset index starts at 2.
			focusedElementIndex = modelSize / 2;
		}

		updateCells();
		fixScrolling();
		
		if ((flags & FLAG_HORIZONTAL) == 0) {
			setScrollLine();
			// Places the view at rest: the current cell centred, the cross axis mid-range.
			item.setScrollOffset((item.getXMinScrollOffset() + item.getXMaxScrollOffset()) / 2, scrollStart + scrollSpan / 2);
		} else {
			item.setScrollOffset(scrollStart + scrollSpan / 2, (item.getYMinScrollOffset() + item.getYMaxScrollOffset()) / 2);
		}
		
		item.redraw();
	}

	/**
	 * Updates only the cell now showing one model element, finding it by cyclic distance from the
	 * focused index. For example, with 10 elements, focus 1, two after cells and two before cells,
	 * index 9 is 8 steps ahead, beyond the after cells. Going back it is 10 - 9 + 1 = 2 steps, so
	 * it fills beforeItems[1]. Indices shown in no cell are ignored.
	 */
	public void refreshElement(int index) {
		int modelSize = model.getElementCount();

		if (index >= 0 && index < modelSize) {
			CellDetails[] afterItems, beforeItems;
			// FLAG_REVERSE swaps which side holds earlier elements.
			if ((flags & FLAG_REVERSE) == 0) {
				afterItems = after;	
				beforeItems = before;
			} else {
				afterItems = before;
				beforeItems = after;
			}
			
			if (index == focusedElementIndex) {
				setElementData(current, model.getElementAt(focusedElementIndex));
				if (currentIdle != null) {
					setElementData(currentIdle, model.getElementAt(focusedElementIndex));
				}
			} else if (index > focusedElementIndex) {
				if (index - focusedElementIndex <= afterItems.length) {
					setElementData(afterItems[index - focusedElementIndex - 1], model.getElementAt(index));
				} else if (modelSize - index + focusedElementIndex <= beforeItems.length) {
					setElementData(beforeItems[modelSize - index + focusedElementIndex - 1], model.getElementAt(index));
				}
			} else {
				if (focusedElementIndex - index <= beforeItems.length) {
					setElementData(beforeItems[focusedElementIndex - index - 1], model.getElementAt(index));
				} else if (modelSize - focusedElementIndex + index <= afterItems.length) {
					setElementData(afterItems[modelSize - focusedElementIndex + index - 1], model.getElementAt(index));
				}
			}
		}
	}
	
	public int getSelectedIndex() {
		return focusedElementIndex;
	}

	/**
	 * Values above the range clamp to the last element, and negative values are ignored. Only the
	 * cells change; the scroll offset is left as it is.
	 */
	public void setSelectedIndex(int index) {
		int modelSize = model.getElementCount();
		if (index >= modelSize) {
			index = modelSize - 1;
		}
		if (index >= 0 && index < modelSize && focusedElementIndex != index) {
			focusedElementIndex = index;
			updateCells();
			this.redraw();
		}
	}

	/**
	 * Animates a relative scroll by whole cell steps, choosing the shorter direction round the
	 * cycle. For example, with 10 elements, focus 1 and target 9, forward is 8 steps and backward
	 * is -2 steps. The sum 6 is positive, so it scrolls -2 steps. For target 0, the index first
	 * becomes 10, giving 9 forward and -1 backward, so it picks -1.
	 */
	public void scrollToIndex(int index) {
		int modelSize = model.getElementCount();
		if (index >= 0 && index < modelSize) {
			if (index < focusedElementIndex) {
				index += modelSize;
			}
			int scroll = (index - focusedElementIndex) * scrollSpan;
			int scroll2 = (index - modelSize - focusedElementIndex) * scrollSpan;
			// Take the shorter way round.
			if (scroll + scroll2 > 0) {
				scroll = scroll2;
			}
			if ((flags & FLAG_HORIZONTAL) == 0) {
				item.scroll((item.getXMinScrollOffset() + item.getXMaxScrollOffset()) / 2, item.getYScrollOffset() + scroll , SCROLL_SLIDE_TIMEOUT);
			} else {
				item.scroll(item.getXScrollOffset() + scroll, (item.getYMinScrollOffset() + item.getYMaxScrollOffset()) / 2, SCROLL_SLIDE_TIMEOUT);
			}
		}
	}

	protected void updateCells() {
		if (model != null) {
			int modelSize = model.getElementCount();
			if (modelSize > 0) {
				setElementData(current, model.getElementAt(focusedElementIndex));
				if (currentIdle != null) {
					setElementData(currentIdle, model.getElementAt(focusedElementIndex));
				}
				CellDetails[] afterItems, beforeItems;
				if ((flags & FLAG_REVERSE) == 0) {
					afterItems = after;		
					beforeItems = before;
				} else {
					afterItems = before;
					beforeItems = after;
				}
			
				int element = focusedElementIndex;
				for (int i = 0; i < beforeItems.length; i++) {
					// Walks backwards with wraparound; adding modelSize keeps the operand
					// non-negative. With 3 elements and focus 0, the before cells get 2, 1, 0, 2
					// and so on, so elements repeat when cells outnumber them.
					element = (element + modelSize - 1) % modelSize;
					setElementData(beforeItems[i], model.getElementAt(element));
				}
				
				element = focusedElementIndex;
				for (int i = 0; i < afterItems.length; i++) {
					element = (element + 1) % modelSize;
					setElementData(afterItems[i], model.getElementAt(element));
				}
			}
		}
	}

	/**
	 * Matches the widgets to the element arrays by index. Widgets with no matching entry are
	 * hidden: images are also cleaned, texts cleared and buttons disabled. elem must be non-null.
	 * The cell is laid out again at the end, because its visible children may have changed.
	 */
	protected void setElementData(CellDetails item, ListElement elem) {
		if (item.images != null) {
			for (int i = 0; i < item.images.length; i++) {
				LayoutImageItem image = item.images[i];
				if (image != null) {
					if (elem.images != null && elem.images.length > i && elem.images[i] != null) {
						image.setVisible(true);
						image.setImage(elem.images[i]);
					} else {
						image.clean();
						image.setVisible(false);
					}
				}
			}
		}
		
		if (item.texts != null) {
			for (int i = 0; i < item.texts.length; i++) {
				LayoutTextItem text = item.texts[i];
				if (text != null) {
					if (elem.texts != null && i < elem.texts.length) {
						text.setVisible(true);
						text.setText(elem.texts[i]);
					} else {
						text.setText(null);
						text.setVisible(false);
					}
				}
			}
		}
		
		if (item.buttons != null) {
			for (int i = 0; i < item.buttons.length; i++) {
				LayoutButtonItem button = item.buttons[i];
				if (button != null) {
					// Any focus left from the previous element is cleared, since the button now
					// shows different data.
					button.setFocused(false);
					if (elem.buttons != null && i < elem.buttons.length && elem.buttons[i] != null) {
						button.setLabel(elem.buttons[i]);
						button.setVisible(true);
						button.setEnabled(true);
					} else {
						button.setVisible(false);
						button.setEnabled(false);
					}
				}
			}
		}
		
		if (item.progresses != null) {
			for (int i = 0; i < item.progresses.length; i++) {
				LayoutProgressItem progress = item.progresses[i];
				if (progress != null) {
					if (elem.progresses != null && i < elem.progresses.length && elem.progresses[i] != null) {
						progress.setProgress(elem.progresses[i].value, elem.progresses[i].total);
						progress.setVisible(true);
					} else {
						progress.setVisible(false);
					}					
				}
			}
		}

		item.item.layoutItems();
	}

	public void onScroll(MainControl.Item item) {
		super.onScroll(item);
		centerTimer.resetTimer();
		// While a finger is down or an animation runs, the full current cell replaces the idle
		// one.
		if (isPressed || this.item.isScrolling()) {
			if (currentIdle != null && currentIdle.item.getVisible()) {
				currentIdle.item.setVisible(false);
				current.item.setVisible(true);
				current.item.redraw();
			}
		} else {
			if ((flags & FLAG_HORIZONTAL) == 0) {
				if (this.item.getYScrollOffset() != scrollStart + scrollSpan / 2) {
					if (currentIdle != null && currentIdle.item.getVisible()) {
						currentIdle.item.setVisible(false);
						current.item.setVisible(true);
						current.item.redraw();
					}
					// At rest but off-centre, schedules the re-centring scroll.
					centerTimer.setTimer(10);
				} else {
					// At rest and centred, switches to the idle variant.
					if (currentIdle != null && current.item.getVisible()) {
						currentIdle.item.setVisible(true);
						current.item.setVisible(false);
						currentIdle.item.redraw();
					}		
				}				
			} else {
				if (this.item.getXScrollOffset() != scrollStart + scrollSpan / 2) {
					if (currentIdle != null && currentIdle.item.getVisible()) {
						currentIdle.item.setVisible(false);
						current.item.setVisible(true);
						current.item.redraw();
					}
					centerTimer.setTimer(10);
				} else {
					if (currentIdle != null && current.item.getVisible()) {
						currentIdle.item.setVisible(true);
						current.item.setVisible(false);
						currentIdle.item.redraw();
					}		
				}				
			}
		}
	}

	/**
	 * A cycle count moves the focus by that many elements. Adding (|cycles| / size + 1) * size
	 * keeps the sum non-negative before %. For example, with size 5, focus 0 and cycles -7, that
	 * adds 10 and gives (0 - 7 + 10) % 5 = 3. Listeners get action code 3 before the cells are
	 * refilled.
	 */
	public void onScrollCycled(MainControl.Item item, int xCycles, int yCycles) {
		super.onScrollCycled(item, xCycles, yCycles);
		if (model != null) {
			int modelSize = model.getElementCount();
			if (modelSize != 0) {
				if ((flags & FLAG_HORIZONTAL) == 0) {
					focusedElementIndex = (focusedElementIndex + yCycles + ((Math.abs(yCycles) / modelSize + 1) * modelSize)) % modelSize;
				} else {
					focusedElementIndex = (focusedElementIndex + xCycles + ((Math.abs(xCycles) / modelSize + 1) * modelSize)) % modelSize;
				}
				if (action != null) {
					item.postAction(action, 3);
				}
				updateCells(); 
			}
		}
	}

	/**
	 * The cell positions may have moved, so the scroll geometry is recomputed.
	 */
	public void onChildrenLayout(MainControl.Item item) {
		fixScrolling();
	}

	public boolean onFocusedChanged(MainControl.Item item) {
		// The "focused" overlay follows the container's focus state.
		if (focused != null && this.item.getFocused() != focused.getVisible()) {
			focused.setVisible(this.item.getFocused());
			focused.redraw();
		}
		return super.onFocusedChanged(item);
	}

	/**
	 * Angles the scroll line along the vector from before0's centre to after0's centre, with angle
	 * -atan(dx / dy). It is skipped when either delta is zero, and it is called only on vertical
	 * carousels.
	 */
	private void setScrollLine() {
		if ((flags & FLAG_DIAGONAL) != 0) {
			MainControl.Rect before0 = before[0].item.rect();
			MainControl.Rect after0 = after[0].item.rect();
			int dx = after0.getCenterX() - before0.getCenterX();		
			int dy = after0.getCenterY() - before0.getCenterY();
			if (dy != 0 && dx != 0) {
				double tg = (double) dx / dy;
				double angle = -CommonUtils.atan(tg);
				item.setScrollLine((item.getXMinScrollOffset() + item.getXMaxScrollOffset()) / 2, scrollStart + scrollSpan / 2, angle);
			}
		}
	}

	private void fixScrolling() {
		MainControl.Rect before0 = before[0].item.rect();
		MainControl.Rect after0 = after[0].item.rect();
		if ((flags & FLAG_HORIZONTAL) == 0) {
			// One step is half the distance from before0 to after0. For example, centres at y=40
			// and y=140 give 50. scrollStart then puts the rest offset at the value that centres
			// current in the container: current.y=100, height 300 and cell height 60 give -20 - 25
			// = -45, so the rest offset is -20.
			scrollSpan = (after0.getCenterY() - before0.getCenterY()) / 2;
			scrollStart = current.item.getY() - (item.getHeight() - current.item.getHeight()) / 2 - scrollSpan / 2;
			setScrollLine();
			item.overrideYScrolling(scrollStart, scrollSpan);	
		} else {
			scrollSpan = (after0.getCenterX() - before0.getCenterX()) / 2;
			scrollStart = current.item.getX() - (item.getWidth() - current.item.getWidth()) / 2 - scrollSpan / 2;
			item.overrideXScrolling(scrollStart, scrollSpan);	
		}
		if (currentIdle != null) {
			currentIdle.item.setVisible(true);
			current.item.setVisible(false);
		}
	}

	/**
	 * The parent handler goes first. With an action set, key code -5 is consumed on press, and on
	 * release, after that press, it posts action code 4. Other keys report not processed.
	 */
	public boolean onKey(MainControl.Item item, int keyEvent, int keyCode) {
		boolean processed = true;

		if (!super.onKey(item, keyEvent, keyCode)) {
			switch (keyEvent) {
				case 0:
					isPressed = true;
					if (action != null) {
						if (keyCode == -5) {
							break;
						}
					}
					processed = false;
					break;
				case 2:
					if (isPressed) {
						isPressed = false;
						if (action != null) {
							if (keyCode == -5) {
								// Select the focused element.
								if (focusedElementIndex >= 0) {
									item.postAction(action, 4);
									break;
								}
							}
						}
					}
					processed = false;
					break;
				default:
					processed = false;
					break;
			}
		}

		return processed;
	}

	/**
	 * A listener that handles the touch ends it here. Otherwise the touch only updates press and
	 * drag state, and the method returns false.
	 */
	public boolean onTouch(MainControl.Item item, int touchCode, int x, int y) {
		boolean processed = true;

		// Parent event.
		if (listener != null && listener.onTouch(touchCode, x, y)) {
			// Was processed by the listener.
			return processed;
		}

		switch (touchCode) {
			case 0:
				isPressed = true;
				isDragged = false;
				// Start and end positions.
				xDownPos = x;
				yDownPos = y;
				break;
			case 1:
				// A move counts as a drag once it leaves the tolerance circle around the down
				// point.
				if (isPressed
						&& !inRange(xDownPos, yDownPos, x, y,
								MainControl.TOUCH_TOLERANCE)) {
					isDragged = true;
				}
				break;
			case 2:
			case 4:
			case -1:
			case 5:
				isPressed = false;
		}

		return !processed;
	}

	/**
	 * Compares squared distances, so no square root is needed. For example, dx 3, dy 4 and
	 * tolerance 5 give 25 <= 25, which is in range.
	 */
	private boolean inRange(int xFirst, int yFirst, int xSecond, int ySecond,
			int allowedRange) {
		return ((xFirst - xSecond) * (xFirst - xSecond) + (yFirst - ySecond)
				* (yFirst - ySecond)) <= allowedRange * allowedRange;
	}
}
