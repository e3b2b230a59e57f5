/*
 * Turns a list model into a scrolling list, horizontal list or grid, built from templates read
 * from layout XML. Only one item template exists: it is replicated once per cell, and the cell
 * index is mapped to and from a (horiz, vert) grid position. calcItemOffset measures elements to
 * find one cell size shared by every cell. Each painted cell is filled from its element in
 * onPaintReplica. The focused element is drawn by moving a selection frame and an optional
 * selected-item template over its cell. Focus, key and touch handlers keep focusedElementIndex in
 * step with the container and post the list's action. getPositionFromIndex returns its result
 * through tmpHoriz and tmpVert, so callers read those fields right after calling it.
 */
package com.lanretec.framework.ui.layout;

import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.utils.SCTimer;
import com.lanretec.framework.utils.XMLParser;

import java.util.Enumeration;
import java.util.Vector;

public class LayoutListItem extends LayoutItem {
	static final String sEmptyLabelId           = "empty_label";
	static final String sHorizSeparatorId       = "horiz_separator";
	static final String sVertSeparatorId        = "vert_separator";
	static final String sPopupId                = "popup";
	static final String sPopupBackId            = "popup_back";
	static final String sShowMoreId             = "show_more";
	static final String sTemplateId             = "template";

	/**
	 * Parallel to sFlagValues: the literal at position i selects the bit value at position i. The
	 * low 16 bits (expand, shrink, paged scrolling) go to the elements container, and the higher
	 * bits are list-only options matching the FLAG_ constants below.
	 */
	static final String[] sFlagLiterals = { "expandtoitems", "expandtoitemsx", "expandtoitemsy",
		"shrinktoitems", "shrinktoitemsx", "shrinktoitemsy",
			"pagedscrolling", "selontop", "grid", "alwayshavesel", "horizontal",
			"vertpage", "horizpage", "cellrelayout"
	};
	/**
	 * The first pair spans both axes (3 = 1|2, 12 = 4|8). 16 is the paged-scrolling bit that the
	 * code tests as 0x10.
	 */
	static final int[] sFlagValues = { 3, 1, 2,
		12, 4, 8,
		16,
		65536, 131072, 262144, 524288, 1048576, 2097152, 4194304
	};

	static final String[] sScrollFlagLiterals  = { "overlap", "hideonidle", "top", "bottom" };
	/**
	 * "bottom" maps to 0, so it sets no bit: any scroll flag set without "top" places a horizontal
	 * list's bar at the bottom.
	 */
	static final int[] sScrollFlagValues = { 1, 2, 4, 0 };


	public static final int FLAG_HORIZONTAL     = 0x80000;

	public static final int FLAG_SCROLL_OVERLAP   = 0x0001;
	public static final int FLAG_SCROLL_HIDEONIDLE= 0x0002;
	public static final int FLAG_SCROLL_TOP       = 0x0004;
	public static final int FLAG_SCROLL_BOTTOM    = 0x0000;

	public static final int FLAG_SEL_ON_TOP       = 0x10000;
	public static final int FLAG_GRID             = 0x20000;
	public static final int FLAG_ALWAYS_HAVE_SEL  = 0x40000;
	public static final int FLAG_VERTPAGE         = 0x100000;
	public static final int FLAG_HORIZPAGE        = 0x200000;
	public static final int FLAG_CELL_RELAYOUT    = 0x400000;

	/**
	 * Covers the list-only option bits above the 16 bits that are passed to the elements
	 * container.
	 */
	static final int LIST_FLAG_MASK     = 0xffff0000;

	/**
	 * Timeout values; SCROLL_HIDE_TIMEOUT is the delay updateScroll arms on scrollHideTimer before
	 * the bar is hidden.
	 */
	static final int CONTEXT_ACTION_TIMEOUT     = 1000;
	static final int SCROLL_HIDE_TIMEOUT        = 500;

	/**
	 * Outer container returned by getItem. It holds the elements container, the scroll bar and the
	 * empty label.
	 */
	protected MainControl.ItemContainer item;
	/**
	 * Holds the selection frame, the selected templates, the replicated item and separator
	 * templates, the show-more item and the popup.
	 */
	protected MainControl.ItemContainer itemsContainer;
	/**
	 * Parsed FLAGS attribute with 0x20 always ORed in by init.
	 */
	protected int flags;
	/**
	 * Frame moved over the focused cell. Its content is the "Selection" child.
	 */
	protected MainControl.ItemContainer selection;
	protected LayoutContainerItem selectionNormal;
	protected LayoutContainerItem horizSeparatorTemplate;
	protected LayoutContainerItem vertSeparatorTemplate;
	/**
	 * Single template replicated for every cell. init dereferences it without a check, so the
	 * layout must contain an ItemTemplate child.
	 */
	protected LayoutContainerItem itemTemplate;
	protected LayoutContainerItem selectedItem;
	protected LayoutContainerItem selectedNonFocusedItem;
	protected LayoutContainerItem popup;
	protected LayoutContainerItem popupBack;
	protected LayoutContainerItem showMore;
	protected LayoutScrollItem scrollItem;
	protected LayoutTextItem emptyListLabel;
	/**
	 * Child widgets of each template, grouped by kind. Slot i of each array is filled from slot i
	 * of the matching ListElement array.
	 */
	protected LayoutImageItem[] itemTemplateImages;
	protected LayoutTextItem[] itemTemplateTexts;
	protected LayoutButtonItem[] itemTemplateButtons;
	protected LayoutProgressItem[] itemTemplateProgresses;
	protected LayoutImageItem[] selectedItemImages;
	protected LayoutTextItem[] selectedItemTexts;
	protected LayoutButtonItem[] selectedItemButtons;
	protected LayoutProgressItem[] selectedItemProgresses;
	protected LayoutImageItem[] selectedNonFocusedItemImages;
	protected LayoutTextItem[] selectedNonFocusedItemTexts;
	protected LayoutButtonItem[] selectedNonFocusedItemButtons;
	protected LayoutProgressItem[] selectedNonFocusedItemProgresses;

	/**
	 * Cell stride: cell size plus separator thickness on that axis. It stays 0 until a measurement
	 * has run with a usable width.
	 */
	protected int itemOffsetX;
	protected int itemOffsetY;
	protected int itemHeight;
	protected int itemWidth;

	/**
	 * Used only in paged scrolling. lineSize is the number of cells along the scroll axis on one
	 * page, and pageSize is lineSize * lineItemCount.
	 */
	protected int pageSize;
	protected int lineSize;
	/**
	 * Number of cells across the non-scrolling axis. It is above 1 only in grid mode and is never
	 * allowed below 1, because it is used as a divisor.
	 */
	protected int lineItemCount = 1;

	/**
	 * Number of replica cells in each direction, set by calcItemOffset.
	 */
	protected int totalHoriz;
	protected int totalVert;

	/**
	 * Output of getPositionFromIndex. The fields are overwritten by every call.
	 */
	protected int tmpHoriz;
	protected int tmpVert;

	/**
	 * Touch coordinates recorded when wasPressed is armed, compared later against
	 * MainControl.TOUCH_TOLERANCE.
	 */
	protected int xDownPos;
	protected int yDownPos;

	/**
	 * Duration passed to moveItem when the selection slides from one visible position to another.
	 * It is forced to 0 when the platform capability bit tested in init is clear.
	 */
	protected int moveTime;
	/**
	 * Last container and index that setSelectionData placed.
	 */
	protected MainControl.ItemContainer prevSelectedContainer;
	protected int prevSelectedIndex;

	/**
	 * Index of the focused element, or -1 for none.
	 */
	protected int focusedElementIndex = -1;
	protected ListModel model;
	/**
	 * Synthetic element whose slots each hold the content that measured largest so far.
	 * Re-applying it to the template reproduces the maximal cell size.
	 */
	protected ListElement largestElement;
	/**
	 * Largest measured size per template slot. While they are non-null and isCalculating is false,
	 * setElementData forces every cell's widgets to these sizes.
	 */
	protected DetailInfo[] largestImages;
	protected DetailInfo[] largestTexts;
	protected DetailInfo[] largestButtons;
	protected DetailInfo[] largestProgresses;
	/**
	 * Guards calcItemOffset against re-entry and disables size forcing in setElementData while
	 * measuring.
	 */
	protected boolean isCalculating = false;

	/**
	 * Pending deferred updateSelection. A non-null value means one is already queued, so
	 * onChildGotFocus does not queue another.
	 */
	protected Runnable moveSelection;
	/**
	 * Created only when the scroll bar has the hideonidle flag. It calls hideScroll when it fires.
	 */
	protected SCTimer scrollHideTimer;


	/**
	 * Width and height of one template slot, as recorded by extractLargest.
	 */
	static private class DetailInfo {
		int width, height;
	}

	@Override
	public MainControl.Item getItem() {
		return item;
	}

	@Override
	protected void init(String id, XMLParser.XMLElement layout) {
		MainControl mainControl = MainControl.getInstance();
		item = mainControl.createItemContainer(id);
		item.setLayoutItem(this);
		// 15 is expandtoitems (3) | shrinktoitems (12) from the flag tables.
		item.setFlags(15);	// expand and shrink to items in both directions
		itemsContainer = mainControl.createItemContainer("elements");
		flags = parseFlags(layout.getStringAttributeUpperCaseName("FLAGS"), sFlagLiterals, sFlagValues) | 0x20;
		// Only the low 16 bits reach the container. The list-only bits above them are kept in
		// flags alone.
		itemsContainer.setFlags(flags & 0xffff);
		itemsContainer.setLayoutItem(this);
		action = layout.getStringAttributeUpperCaseName("ACTION");
		selection = mainControl.createItemContainer("selection");
		int scrollWidth = 0, scrollHeight = 0;
		int scrollFlags = 0;
		MainControl.Rect scrollMargins = null;
		Enumeration children = layout.enumerateChildren();
		while ((children != null) && children.hasMoreElements()) {
			XMLParser.XMLElement child = (XMLParser.XMLElement)children.nextElement();
			if (child.getName().equalsIgnoreCase("Selection")) {
				selectionNormal = (LayoutContainerItem)createLayoutItem("ContainerItem", "selection_normal", child);
				// The selection container holds the normal selection template, so moving the
				// container moves the frame with it.
				selection.appendItem(selectionNormal.getItem(), item.newHorizLayout(5), item.newVertLayout(5), 0, 0, null, 0);
				moveTime = child.getIntAttributeUpperCaseName("MOVETIME");
				if ((MainControl.getInstance().getPlatformsCapabilities() & 1) == 0)
					moveTime = 0;
			}
			else if (child.getName().equalsIgnoreCase("Scroll")) {
				scrollItem = (LayoutScrollItem)createLayoutItem("ScrollItem", "scroll", child);
				// The bar's flag depends on the scroll axis, with 0x400 added in both cases.
				scrollItem.setFlags(((flags & FLAG_HORIZONTAL) == 0 ? 512 : 256) | 0x400);
				scrollWidth = child.getIntAttributeUpperCaseName("WIDTH");
				scrollHeight = child.getIntAttributeUpperCaseName("HEIGHT");
				scrollFlags = parseFlags(child.getStringAttributeUpperCaseName("FLAGS"), sScrollFlagLiterals, sScrollFlagValues);
				scrollMargins = new MainControl.Rect(child.getIntAttributeUpperCaseName("MARGINL"),
										child.getIntAttributeUpperCaseName("MARGINR"),
										child.getIntAttributeUpperCaseName("MARGINT"),
										child.getIntAttributeUpperCaseName("MARGINB"));
				// A bar that hides on idle starts hidden, and the timer hides it again after each
				// update.
				if ((scrollFlags & FLAG_SCROLL_HIDEONIDLE) != 0) {
					scrollItem.setVisible(false);
					scrollHideTimer = new SCTimer(new SCTimer.SCTimerListener(){
						@Override
						public void scTimerOnTimer(Object data) {
							hideScroll();
						}
					});
				}
			}
			else if (child.getName().equalsIgnoreCase("ItemTemplate")) {
				itemTemplate = (LayoutContainerItem)createLayoutItem("ContainerItem", sTemplateId, child);
				// The same per-orientation choice is used for the popup and show-more: 2 for a
				// vertical list, 1 for a horizontal list, 3 for a grid.
				if ((flags & FLAG_GRID) == 0) {
					if ((flags & FLAG_HORIZONTAL) == 0)
						itemTemplate.getContainer().setFlags(2);
					else
						itemTemplate.getContainer().setFlags(1);
				}
				else
					itemTemplate.getContainer().setFlags(3);
				// Collects the template's child widgets by kind. Their order in each array defines
				// which element slot feeds each widget.
				Vector items = findAllItems("image", itemTemplate);
				itemTemplateImages = new LayoutImageItem[items.size()];
				items.copyInto(itemTemplateImages);
				items = findAllItems("text", itemTemplate);
				itemTemplateTexts = new LayoutTextItem[items.size()];
				items.copyInto(itemTemplateTexts);
				items = findAllItems("button", itemTemplate);
				itemTemplateButtons = new LayoutButtonItem[items.size()];
				items.copyInto(itemTemplateButtons);
				items = findAllItems("progress", itemTemplate);
				itemTemplateProgresses = new LayoutProgressItem[items.size()];
				items.copyInto(itemTemplateProgresses);
			}
			else if (child.getName().equalsIgnoreCase("SelectedItemTemplate")) {
				// The selected template starts hidden and is shown over the focused cell only by
				// setSelectionData.
				selectedItem = (LayoutContainerItem)createLayoutItem("ContainerItem", "selected_item", child);
				selectedItem.setVisible(false);
				Vector items = findAllItems("image", selectedItem);
				selectedItemImages = new LayoutImageItem[items.size()];
				items.copyInto(selectedItemImages);
				items = findAllItems("text", selectedItem);
				selectedItemTexts = new LayoutTextItem[items.size()];
				items.copyInto(selectedItemTexts);
				items = findAllItems("button", selectedItem);
				selectedItemButtons = new LayoutButtonItem[items.size()];
				items.copyInto(selectedItemButtons);
				items = findAllItems("progress", selectedItem);
				selectedItemProgresses = new LayoutProgressItem[items.size()];
				items.copyInto(selectedItemProgresses);
			}
			else if (child.getName().equalsIgnoreCase("SelectedNonFocusedItemTemplate")) {
				selectedNonFocusedItem = (LayoutContainerItem)createLayoutItem("ContainerItem", "selected_non_focused_item", child);
				selectedNonFocusedItem.setVisible(false);
				Vector items = findAllItems("image", selectedNonFocusedItem);
				selectedNonFocusedItemImages = new LayoutImageItem[items.size()];
				items.copyInto(selectedNonFocusedItemImages);
				items = findAllItems("text", selectedNonFocusedItem);
				selectedNonFocusedItemTexts = new LayoutTextItem[items.size()];
				items.copyInto(selectedNonFocusedItemTexts);
				items = findAllItems("button", selectedNonFocusedItem);
				selectedNonFocusedItemButtons = new LayoutButtonItem[items.size()];
				items.copyInto(selectedNonFocusedItemButtons);
				items = findAllItems("progress", selectedNonFocusedItem);
				selectedNonFocusedItemProgresses = new LayoutProgressItem[items.size()];
				items.copyInto(selectedNonFocusedItemProgresses);
			}
			else if (child.getName().equalsIgnoreCase("Separator") || child.getName().equalsIgnoreCase("HorizSeparator")) {
				horizSeparatorTemplate = (LayoutContainerItem)createLayoutItem("ContainerItem", sHorizSeparatorId, child);
				horizSeparatorTemplate.getContainer().setFlags(2);
			}
			else if (child.getName().equalsIgnoreCase("VertSeparator")) {
				vertSeparatorTemplate = (LayoutContainerItem)createLayoutItem("ContainerItem", sVertSeparatorId, child);
				vertSeparatorTemplate.getContainer().setFlags(1);
			}
			else if (child.getName().equalsIgnoreCase("EmptyLabel")) {
				emptyListLabel = (LayoutTextItem)createLayoutItem("TextItem", sEmptyLabelId, child);
			}
			else if (child.getName().equalsIgnoreCase("Popup")) {
				popup = (LayoutContainerItem)createLayoutItem("ContainerItem", sPopupId, child);
				int popupFlags = 1536;
				if ((flags & FLAG_GRID) == 0) {
					if ((flags & FLAG_HORIZONTAL) == 0)
						popupFlags |= 2;
					else
						popupFlags |= 1;
				}
				else
					popupFlags |= 3;
				popup.getContainer().setFlags(popupFlags);
				// The popup is hidden and disabled until openPopup places it over the focused
				// cell.
				popup.setVisible(false);
				popup.setEnabled(false);
			}
			else if (child.getName().equalsIgnoreCase("PopupBack")) {
				popupBack = (LayoutContainerItem)createLayoutItem("ContainerItem", sPopupBackId, child);
				popupBack.setVisible(false);
			}
			else if (child.getName().equalsIgnoreCase("ShowMore")) {
				showMore = (LayoutContainerItem)createLayoutItem("ContainerItem", sShowMoreId, child);
				showMore.setVisible(false);
			}
		}
		// The Rect arguments are left, right, top, bottom margins, as in the scroll Rect above.
		// The elements container and empty label are inset by the bar's size on the side where the
		// bar sits. With "overlap" the inset is 0, so the bar draws over the cells.
		if ((flags & FLAG_HORIZONTAL) == 0) {	// vertical
			int scrollSavedWidth = scrollWidth;
			if ((scrollFlags & FLAG_SCROLL_OVERLAP) != 0)
				scrollSavedWidth = 0;
			// Left to right puts the vertical bar on the right; right to left mirrors it to the
			// left margin.
			if (!UtilsOS.isRTL()) {
				item.appendItem(itemsContainer, item.newHorizLayout(5), item.newVertLayout(5), 0, 0, new MainControl.Rect(0, scrollSavedWidth, 0, 0), 3);
				if (scrollItem != null)
					item.appendItem(scrollItem.getItem(), item.newHorizLayout(1, "previous"), item.newVertLayout(5, "previous", "previous"), scrollWidth, 0, scrollMargins, 0);
				if (emptyListLabel != null) {
					item.appendItem(emptyListLabel.getItem(), item.newHorizLayout(5), item.newVertLayout(5), 0, 0, new MainControl.Rect(0, scrollSavedWidth, 0, 0), 0);
				}
			}
			else {	// RTL
				item.appendItem(itemsContainer, item.newHorizLayout(5), item.newVertLayout(5), 0, 0, new MainControl.Rect(scrollSavedWidth, 0, 0, 0), 3);
				if (scrollItem != null)
					item.appendItem(scrollItem.getItem(), item.newHorizLayout(2, "previous"), item.newVertLayout(5, "previous", "previous"), scrollWidth, 0, scrollMargins, 0);
				if (emptyListLabel != null) {
					item.appendItem(emptyListLabel.getItem(), item.newHorizLayout(5), item.newVertLayout(5), 0, 0, new MainControl.Rect(scrollSavedWidth, 0, 0, 0), 0);
				}
			}
		}
		else {	// horizontal
			int scrollSavedHeight = scrollHeight;
			if ((scrollFlags & FLAG_SCROLL_OVERLAP) != 0)
				scrollSavedHeight = 0;
			// Without the "top" bit the horizontal bar goes below the cells.
			if ((scrollFlags & FLAG_SCROLL_TOP) == 0) {	// bottom
				item.appendItem(itemsContainer, item.newHorizLayout(5), item.newVertLayout(5), 0, 0, new MainControl.Rect(0, 0, 0, scrollSavedHeight), 3);
				if (scrollItem != null)
					item.appendItem(scrollItem.getItem(), item.newHorizLayout(5, "previous", "previous"), item.newVertLayout(1, "previous"), 0, scrollHeight, scrollMargins, 0);
				if (emptyListLabel != null) {
					item.appendItem(emptyListLabel.getItem(), item.newHorizLayout(5), item.newVertLayout(5), 0, 0, new MainControl.Rect(0, 0, 0, scrollSavedHeight), 0);
				}
			}
			else {	// top
				item.appendItem(itemsContainer, item.newHorizLayout(5), item.newVertLayout(5), 0, 0, new MainControl.Rect(0, 0, scrollSavedHeight, 0), 3);
				if (scrollItem != null)
					item.appendItem(scrollItem.getItem(), item.newHorizLayout(5, "previous", "previous"), item.newVertLayout(2, "previous"), 0, scrollHeight, scrollMargins, 0);
				if (emptyListLabel != null) {
					item.appendItem(emptyListLabel.getItem(), item.newHorizLayout(5), item.newVertLayout(5), 0, 0, new MainControl.Rect(0, 0, scrollSavedHeight, 0), 0);
				}
			}
		}
		// A listener whose onFocusedChanged always returns true.
		itemTemplate.setListener(new LayoutItemListener(){
			@Override
			public boolean onFocusedChanged() {
				return true;					
			}
		});
		// Appended first, so it exists before the cell replicas and overlays that follow.
		itemsContainer.appendItem(selection, null, null, 0, 0, null, 0);
		// With FLAG_SEL_ON_TOP, 16 is added to the selected templates' and the cell replica's
		// append flags.
		if (selectedItem != null)
			itemsContainer.appendItem(selectedItem.getItem(), null, null, 0, 0, null, 2 | ((flags & FLAG_SEL_ON_TOP) != 0 ? 16 : 0));
		if (selectedNonFocusedItem != null)
			itemsContainer.appendItem(selectedNonFocusedItem.getItem(), null, null, 0, 0, null, (flags & FLAG_SEL_ON_TOP) != 0 ? 16 : 0);
		// In list mode the cell replica is aligned on the non-scrolling axis. In grid mode it uses
		// the same setting on both axes.
		if ((flags & FLAG_GRID) == 0) {
			if ((flags & FLAG_HORIZONTAL) == 0)	// vertical
				itemsContainer.appendReplicaItem(itemTemplate.getItem(), itemsContainer.newHorizLayout(5), itemsContainer.newVertLayout(2), 0, 0, null, 2 | ((flags & FLAG_SEL_ON_TOP) != 0 ? 16 : 0), 0, 0, 0, 0, true);
			else	// horizontal
				itemsContainer.appendReplicaItem(itemTemplate.getItem(), itemsContainer.newHorizLayout(2), itemsContainer.newVertLayout(5), 0, 0, null, 2 | ((flags & FLAG_SEL_ON_TOP) != 0 ? 16 : 0), 0, 0, 0, 0, true);
		}
		else {		// grid
			itemsContainer.appendReplicaItem(itemTemplate.getItem(), itemsContainer.newHorizLayout(2), itemsContainer.newVertLayout(2), 0, 0, null, 2 | ((flags & FLAG_SEL_ON_TOP) != 0 ? 16 : 0), 0, 0, 0, 0, true);
		}
		// Separators are laid out relative to the "template" item, so they line up with the cells.
		// calcItemOffset later sizes their replica counts to one fewer row or column than the
		// cells.
		if (horizSeparatorTemplate != null)
			itemsContainer.appendReplicaItem(horizSeparatorTemplate.getItem(), itemsContainer.newHorizLayout(5, sTemplateId, sTemplateId), itemsContainer.newVertLayout(0, sTemplateId), 0, 0, null, 0, 0, 0, 0, 0, true);
		if (vertSeparatorTemplate != null)
			itemsContainer.appendReplicaItem(vertSeparatorTemplate.getItem(), itemsContainer.newHorizLayout(0, sTemplateId), itemsContainer.newVertLayout(5, sTemplateId, sTemplateId), 0, 0, null, 0, 0, 0, 0, 0, true);
		if (showMore != null)
			itemsContainer.appendItem(showMore.getItem(), null, null, 0, 0, null, 0);
		if (popupBack != null)
			itemsContainer.appendItem(popupBack.getItem(), item.newHorizLayout(5), item.newVertLayout(5), 0, 0, null, 0);
		if (popup != null) {
			itemsContainer.appendItem(popup.getItem(), null, null, 0, 0, null, 2);
			// While the popup exists it consumes every key. Only event 2 with key code -2 closes
			// it.
			popup.setListener(new LayoutItemListener() {
				@Override
				public boolean onKey(int eventType, int keyCode) {
					if ((eventType == 2) && (keyCode == -2))
						closePopup();
					return true;
				}
			});
		}
	}

	/**
	 * Setting a model triggers a full refresh. Most other public methods read model without a null
	 * check, so the model must be set before they are called.
	 */
	public void setModel(ListModel model_) {
		model = model_;
		refresh();
	}

	public ListModel getModel() {
		return model;
	}

	/**
	 * Does nothing until a model is set. The popup is closed and the selection hidden before
	 * layoutItems, so neither keeps a stale position while cells are re-measured. After touch
	 * input without FLAG_ALWAYS_HAVE_SEL the focus is dropped; otherwise a missing focus starts at
	 * element 0.
	 */
	public void refresh() {
		if (model != null) {
			if (emptyListLabel != null)
				emptyListLabel.setVisible(model.getElementCount() == 0);
			closePopup();
			itemsContainer.setItemChanged();
			hideSelection();
			item.layoutItems();
			if (UtilsOS.isLastUserActivityTouch() && ((flags & FLAG_ALWAYS_HAVE_SEL) == 0))
				focusedElementIndex = -1;
			else if (focusedElementIndex == -1)
				focusedElementIndex = 0;
			setSelectedIndex(focusedElementIndex);
			// With FLAG_ALWAYS_HAVE_SEL the selection is hidden, and showSelection is queued
			// through UtilsOS.runSerially instead of being called here.
			if ((flags & FLAG_ALWAYS_HAVE_SEL) != 0) {
				hideSelection();
				UtilsOS.runSerially(new Runnable() {
					@Override
					public void run() {
						showSelection();
					}
				});
			}
			itemsContainer.setScrollOffset(itemsContainer.getXScrollOffset(), itemsContainer.getYScrollOffset()); // make sure we are in the scroll range
			updateScroll();
			item.redraw();
		}
	}

	public void setEmptyText(String str) {
		if (emptyListLabel != null)
			emptyListLabel.setText(str);
	}

	public String getEmptyText() {
		return emptyListLabel != null ? emptyListLabel.getText() : null;
	}

	/**
	 * Repaints one cell in place. If the element is the focused one and a selected template is
	 * currently drawn over it, the overlay's data is refreshed instead, since that is what is
	 * visible. Indexes at or past the element count do nothing but the touch check below.
	 */
	public void refreshElement(int index) {
		if (index < model.getElementCount()) {
			if ((index != focusedElementIndex) || ((selectedItem == null || !selectedItem.getVisible()) &&
				(selectedNonFocusedItem == null || !selectedNonFocusedItem.getVisible()))
			) {
				getPositionFromIndex(index);
				itemsContainer.redraw(itemTemplate.getItem(), tmpHoriz, tmpVert);
			}
			else {
				setSelectionData();
			}
		}
		// After touch input without FLAG_ALWAYS_HAVE_SEL, refreshing any element also clears the
		// selection.
		if (UtilsOS.isLastUserActivityTouch() && ((flags & FLAG_ALWAYS_HAVE_SEL) == 0))
			setSelectedIndex(-1);
	}

	/**
	 * Converts an element index to a cell position in tmpHoriz and tmpVert. Unpaged vertical with
	 * lineItemCount 3: index 7 gives horiz 1, vert 2. In paged mode cells fill each page down the
	 * scroll axis first, then across. With lineSize 4, lineItemCount 2 and pageSize 8, index 13 is
	 * page 1, remainder 5, so vert = 4*1 + 5%4 = 5 and horiz = 5/4 = 1.
	 */
	protected void getPositionFromIndex(int index) {
		if ((flags & FLAG_HORIZONTAL) == 0) {			// vertical
			// Paging only reorders cells when 0x10 (pagedscrolling) is set and the page flag for
			// the other axis is not.
			if (((flags & 0x10) == 0) || ((flags & FLAG_HORIZPAGE) != 0) ) {	// not paged scrolling
				tmpHoriz = (index % lineItemCount);
				tmpVert = (index / lineItemCount);
			}
			else {
				// With pageSize still 0, before any measurement, tmpHoriz and tmpVert keep their
				// previous values.
				if (pageSize != 0) {
					int page = index / pageSize;
					index -= page * pageSize;
					tmpVert = lineSize * page + (index % lineSize);
					tmpHoriz = (index / lineSize);
				}
			}
		}
		else {			// horizontal
			if (((flags & 0x10) == 0) || ((flags & FLAG_VERTPAGE) != 0) ) {	// not paged scrolling
				tmpHoriz = (index / lineItemCount);
				tmpVert = (index % lineItemCount);
			}
			else {
				if (pageSize != 0) {
					int page = index / pageSize;
					index -= page * pageSize;
					tmpHoriz = lineSize * page + (index % lineSize);
					tmpVert = (index / lineSize);
				}
			}
		}
	}

	/**
	 * Inverse of getPositionFromIndex. Paged vertical example with lineSize 4 and pageSize 8:
	 * position (1, 5) is page 5/4 = 1, so idx = 5%4 + 1*4 + 1*8 = 13. The result can be past the
	 * last element for empty cells, so callers compare it with the element count.
	 */
	protected int getIndexFromPosition(int horiz, int vert) {
		int idx;
		if ((flags & FLAG_HORIZONTAL) == 0) {			// vertical
			if (((flags & 0x10) == 0) || ((flags & FLAG_HORIZPAGE) != 0) ) {	// not paged scrolling
				idx = horiz + vert * lineItemCount;
			}
			else {
				int page = vert / lineSize;
				idx = (vert % lineSize) + horiz * lineSize + page * pageSize;
			}
		}
		else {			// horizontal
			if (((flags & 0x10) == 0) || ((flags & FLAG_VERTPAGE) != 0) ) {	// not paged scrolling
				idx = horiz * lineItemCount + vert;
			}
			else {
				int page = horiz / lineSize;
				idx = (horiz % lineSize) + vert * lineSize + page * pageSize;
			}
		}
		return idx;
	}

	@Override
	public boolean onPaintReplica(MainControl.Item item_, int x, int y) {
		boolean processed = false;
		if (item_ == itemTemplate.getItem()) {
			int idx = getIndexFromPosition(x, y);
			if ((idx < model.getElementCount()) && ((idx != focusedElementIndex) || ((selectedItem == null || !selectedItem.getVisible()) &&
				(selectedNonFocusedItem == null || !selectedNonFocusedItem.getVisible()))
			)) {
				if (!setElementData(itemTemplateImages, itemTemplateTexts, itemTemplateButtons, itemTemplateProgresses, model.getElementAt(idx), false)) {
					calcItemOffset(idx);
					setElementData(itemTemplateImages, itemTemplateTexts, itemTemplateButtons, itemTemplateProgresses, model.getElementAt(idx), false);
					UtilsOS.runSerially(new Runnable() {
						@Override
						public void run() {
							// update the item so the size of template is set
							item.layoutItems();
							updateScroll();
							setSelectionData();
							item.redraw();
						}
					});
				}
				// With FLAG_CELL_RELAYOUT the template is resized to the cell size for each
				// painted cell.
				if ((flags & FLAG_CELL_RELAYOUT) != 0)
					itemTemplate.getContainer().setSize(itemWidth, itemHeight);
				processed = true;
			}
		}
		else
			processed = true;
		return processed;
	}

	/**
	 * Copies the element's images, texts, button labels and progress values into the given
	 * template widgets slot by slot, hiding widgets whose slot is missing. Buttons are enabled
	 * only when isSelection is true. Progress bars are enabled only when isSelection is true and
	 * the element enables them. Outside a measurement, each shown widget is forced to its slot's
	 * largest size. Returns false if a shown slot has no recorded size, or if a non-empty text's
	 * recorded width is 0, which tells the caller to re-measure.
	 */
	protected boolean setElementData(LayoutImageItem[] tplImages, LayoutTextItem[] tplTexts, LayoutButtonItem[] tplButtons, LayoutProgressItem[] tplProgresses, ListElement elem, boolean isSelection) {
		boolean ret = true;
		for (int i = 0; i < tplImages.length; i++) {
			LayoutImageItem image = tplImages[i];
			if (image != null) {
				// An image slot is shown only when the element has a non-null entry at that index.
				if ((elem.images != null) && (elem.images.length > i) && (elem.images[i] != null)) {
					image.setVisible(true);
					image.setImage(elem.images[i]);
					if (!isCalculating && (largestImages != null)) {
						if (largestImages[i] != null)
							image.getItem().setSize(largestImages[i].width, largestImages[i].height);
						else
							ret = false;
					}
				}
				else {
					image.clean();
					image.setVisible(false);
				}
			}
		}
		for (int i = 0; i < tplTexts.length; i++) {
			LayoutTextItem text = tplTexts[i];
			if (text != null) {
				// Unlike images, a text slot is shown even when its entry is null, as long as the
				// texts array is long enough.
				if ((elem.texts != null) && (i < elem.texts.length)) {
					text.setVisible(true);
					text.setText(elem.texts[i]);
					if (!isCalculating && (largestTexts != null)) {
						if ((largestTexts[i] != null) && ((largestTexts[i].width > 0) || (elem.texts[i] == null) || (elem.texts[i].length() == 0)))
							text.getItem().setSize(largestTexts[i].width, largestTexts[i].height);
						else
							ret = false;
					}
				}
				else {
					text.setText(null);
					text.setVisible(false);
				}
			}
		}
		for (int i = 0; i < tplButtons.length; i++) {
			LayoutButtonItem button = tplButtons[i];
			if (button != null) {
				// Every button loses focus first, so a button focused in one cell does not carry
				// focus to the next cell painted.
				button.setFocused(false);
				if ((elem.buttons != null) && (i < elem.buttons.length) && (elem.buttons[i] != null)) {
					button.setLabel(elem.buttons[i]);
					button.setVisible(true);
					button.setEnabled(isSelection);
					if (!isCalculating && (largestButtons != null)) {
						if (largestButtons[i] != null)
							button.getItem().setSize(largestButtons[i].width, largestButtons[i].height);
						else
							ret = false;
					}
				}
				else {
					button.setVisible(false);
					button.setEnabled(false);
				}
			}
		}
		for (int i = 0; i < tplProgresses.length; i++) {
			LayoutProgressItem progress = tplProgresses[i];
			if (progress != null) {
				if ((elem.progresses != null) && (i < elem.progresses.length) && (elem.progresses[i] != null)) {
					progress.setProgress(elem.progresses[i].value, elem.progresses[i].total);
					progress.setVisible(true);
					progress.setEnabled(isSelection && elem.progresses[i].isEnabled);
					if (!isCalculating && (largestProgresses != null)) {
						if (largestProgresses[i] != null)
							progress.getItem().setSize(largestProgresses[i].width, largestProgresses[i].height);
						else
							ret = false;
					}
				}
				else {
					progress.setVisible(false);
					progress.setEnabled(false);
				}
			}
		}
		return ret;
	}

	public int getSelectedIndex() {
		// The focused index is reported only while the elements container has focus or
		// FLAG_ALWAYS_HAVE_SEL is set; otherwise -1.
		return (itemsContainer.getFocused() || ((flags & FLAG_ALWAYS_HAVE_SEL) != 0)) ? focusedElementIndex : -1;
	}

	/**
	 * Clamps indexes past the end to the last element (count 5, index 9 gives 4). Any negative
	 * index, or an empty model, clears the focus.
	 */
	public void setSelectedIndex(int index) {
		if (index >= model.getElementCount())
			index = model.getElementCount() - 1;
		if ((index >= 0) && (index < model.getElementCount()))
			updateFocusedElement(index);
		else
			updateFocusedElement(-1);
	}

	/**
	 * Divides the scroll distance from the minimum offset by the cell stride on each axis.
	 * Vertical scroll 250 with stride 60 gives row 4, which maps to index 4 * lineItemCount when
	 * unpaged. An axis with stride 0 counts as position 0.
	 */
	public int getFirstVisible() {
		int horiz = 0, vert = 0;
		if (itemOffsetX > 0)
			horiz = (itemsContainer.getXScrollOffset() - itemsContainer.getXMinScrollOffset()) / itemOffsetX;
		if (itemOffsetY > 0)
			vert = (itemsContainer.getYScrollOffset() - itemsContainer.getYMinScrollOffset()) / itemOffsetY;
		return getIndexFromPosition(horiz, vert);
	}

	public int getTotalHorizontal() {
		return totalHoriz;
	}

	public int getTotalVertical() {
		return totalVert;
	}

	/**
	 * Page counts and page numbers come from the scroll axis: Y for vertical lists, X for
	 * horizontal ones.
	 */
	public int getMaxPages() {
		return ((flags & FLAG_HORIZONTAL) == 0) ? itemsContainer.getYMaxPages() : itemsContainer.getXMaxPages();
	}

	public int getPage() {
		return ((flags & FLAG_HORIZONTAL) == 0) ? itemsContainer.getYPage() : itemsContainer.getXPage();
	}

	/**
	 * Scrolls so the element's cell starts at the minimum scroll offset. The selection moves to
	 * that element only with FLAG_ALWAYS_HAVE_SEL; otherwise it is cleared. Out-of-range indexes
	 * are ignored.
	 */
	public void setFirstVisible(int index) {
		if ((index >= 0) && (index < model.getElementCount())) {
			setSelectedIndex((flags & FLAG_ALWAYS_HAVE_SEL) != 0 ? index : -1);
			getPositionFromIndex(index);
			itemsContainer.setScrollOffset(itemsContainer.getXMinScrollOffset() + tmpHoriz * itemOffsetX, itemsContainer.getYMinScrollOffset() + tmpVert * itemOffsetY);
		}
	}

	public void makeElementVisible(int index) {
		if ((index >= 0) && (index < model.getElementCount())) {
			getPositionFromIndex(index);
			// Offsets the template's own rectangle by whole cell strides, treating that rectangle
			// as the position of cell (0, 0).
			MainControl.Rect focusedRect = itemTemplate.rect().move(tmpHoriz * itemOffsetX, tmpVert * itemOffsetY);
			itemsContainer.makeRectVisible(focusedRect);
		}
	}

	public boolean isElementVisible(int index) {
		boolean fullyVisible = false;
		if ((index >= 0) && (index < model.getElementCount())) {
			getPositionFromIndex(index);
			MainControl.Rect focusedRect = itemTemplate.rect().move(tmpHoriz * itemOffsetX, tmpVert * itemOffsetY);
			fullyVisible = itemsContainer.isFullyVisible(focusedRect);
		}
		return fullyVisible;
	}

	/**
	 * Builds the cell rectangle in content coordinates, then shifts it by the container position
	 * minus its scroll offset. Unlike its neighbours, this method does not check the index range.
	 */
	public MainControl.Rect getElementRect(int index) {
		MainControl.Rect rect;
		getPositionFromIndex(index);
		rect = MainControl.Rect.newRect(itemsContainer.getXMinScrollOffset() + tmpHoriz * itemOffsetX, itemsContainer.getYMinScrollOffset() + tmpVert * itemOffsetY, itemWidth, itemHeight);
		rect.move(itemsContainer.getX() - itemsContainer.getXScrollOffset(), itemsContainer.getY() - itemsContainer.getYScrollOffset());
		return rect;
	}

	public LayoutContainerItem getPopup() {
		return popup;
	}

	public void openPopup(int index) {
		updateFocusedElement(index);
		openPopup();
	}

	/**
	 * Opens only for a valid focused element. The popup container is sized to one cell and moved
	 * over the focused cell, then focused and scrolled into view. The backdrop is stretched from
	 * the minimum scroll offset across the whole scrollable range plus one viewport.
	 */
	public void openPopup() {
		if ((popup != null) && (focusedElementIndex >= 0) && (focusedElementIndex < model.getElementCount())) {
			popup.getContainer().setItemChanged();
			popup.getContainer().setSize(itemWidth, itemHeight);
			getPositionFromIndex(focusedElementIndex);
			MainControl.Rect rect = MainControl.Rect.newRect(itemsContainer.getXMinScrollOffset() + tmpHoriz * itemOffsetX, itemsContainer.getYMinScrollOffset() + tmpVert * itemOffsetY, popup.getWidth(), popup.getHeight());
			itemsContainer.moveItem(sPopupId, rect, 0);
			itemsContainer.layoutItems();
			popup.setVisible(true);
			popup.setEnabled(true);
			popup.setFocused(true);
			itemsContainer.makeRectVisible(rect);
			if (popupBack != null) {
				itemsContainer.moveItem(sPopupBackId, MainControl.Rect.newRect(itemsContainer.getXMinScrollOffset(), itemsContainer.getYMinScrollOffset(), itemsContainer.getXMaxScrollOffset() + itemsContainer.getWidth(), itemsContainer.getYMaxScrollOffset() + itemsContainer.getHeight()), 0);
				popupBack.setVisible(true);
			}
			item.redraw();
		}
	}

	/**
	 * The backdrop is always hidden, but the rest runs only if the popup is visible. Resetting its
	 * position and size to 0 keeps the hidden popup from affecting the elements container's
	 * layout.
	 */
	public void closePopup() {
		if (popupBack != null)
			popupBack.setVisible(false);
		if (popup != null && popup.getVisible()) {
			popup.setVisible(false);
			popup.setEnabled(false);
			popup.setFocused(false);
			popup.getContainer().setPosition(0, 0);
			popup.getContainer().setSize(0, 0);
			itemsContainer.layoutItems();
			if (UtilsOS.isLastUserActivityTouch() && ((flags & FLAG_ALWAYS_HAVE_SEL) == 0))
				setSelectedIndex(-1);
			item.redraw();
		}
	}

	public boolean isPopupOpened() {
		return (popup != null) && popup.getVisible();
	}

	/**
	 * Captures the first visible element and the reported selection, which is -1 when the
	 * container is unfocused without FLAG_ALWAYS_HAVE_SEL.
	 */
	public Object storeState() {
		ListState state = new ListState();
		state.firstVisible = getFirstVisible();
		state.selection = getSelectedIndex();
		return state;
	}

	/**
	 * Queued through UtilsOS.runSerially. setFirstVisible runs first because it may clear the
	 * selection. The stored selection is then re-applied, unless the last input was touch or
	 * nothing was selected.
	 */
	public void restoreState(Object st) {
		final ListState state = (ListState)st;
		UtilsOS.runSerially(new Runnable() {
			@Override
			public void run() {
				setFirstVisible(state.firstVisible);
				if (!UtilsOS.isLastUserActivityTouch() && (state.selection != -1))
					setSelectedIndex(state.selection);
			}
		});
	}

	static private class ListState {
		int firstVisible;
		int selection;
	}

	/**
	 * Only toggles visibility. The item is repositioned the next time calcItemOffset runs, since
	 * updateShowMore is called only from there.
	 */
	public void setShowMore(boolean isVisible) {
		if ((showMore != null) && (showMore.getVisible() != isVisible))
			showMore.setVisible(isVisible);
	}

	public LayoutContainerItem getShowMore() {
		return showMore;
	}

	/**
	 * Places show-more in the cell after the last element, index == count. Vertical lists give it
	 * one item's width and horizontal lists one item's height; its size on the other axis is left
	 * to the container flags. When it is hidden or the list is empty, it is collapsed to an empty
	 * rectangle with no flags.
	 */
	private void updateShowMore() {
		if (showMore != null) {
			int count = model.getElementCount();
			if (showMore.getVisible() && (count > 0)) {
				getPositionFromIndex(count);
				MainControl.Rect rect = MainControl.Rect.newRect(itemsContainer.getXMinScrollOffset() + tmpHoriz * itemOffsetX, itemsContainer.getYMinScrollOffset() + tmpVert * itemOffsetY, 0, 0);
				int showMoreFlags = 0;
				if ((flags & FLAG_GRID) == 0) {
					if ((flags & FLAG_HORIZONTAL) == 0) {	// vertical
						showMoreFlags |= 2;
						rect.right = rect.left + itemWidth;
					}
					else {
						showMoreFlags |= 1;
						rect.bottom = rect.top + itemHeight;
					}
				}
				else {			// grid
					showMoreFlags |= 3;
				}
				showMore.getContainer().setFlags(showMoreFlags);
				showMore.getContainer().setItemChanged();
				itemsContainer.moveItem(sShowMoreId, rect, 0);
			}
			else {
				showMore.getContainer().setFlags(0);
				showMore.getContainer().setItemChanged();
				itemsContainer.moveItem(sShowMoreId, new MainControl.Rect(), 0);
			}
		}
	}

	@Override
	public boolean onAction(MainControl.Item pressedItem, String itemTag, int itemData) {
		boolean actionRes = super.onAction(pressedItem, itemTag, itemData);
		if (itemData == 2)
			wasPressed = false;
		return actionRes;
	}

	@Override
	public void onChildGotFocus(MainControl.Item container, MainControl.Item focusedItem, int lineTag, int colTag) {
		super.onChildGotFocus(container, focusedItem, lineTag, colTag);
		if ((focusedItem == itemTemplate.getItem()) && (model != null) && (model.getElementCount() > 0)) {
			int prevFocusedElement = focusedElementIndex;
			int newIndex = getIndexFromPosition(lineTag, colTag);
			if (newIndex >= model.getElementCount())
				updateFocusedElement(-1);	// focused cell has no element
			else {
				updateFocusedElement(newIndex);
				updateSelection();
				if (moveSelection == null) {
					moveSelection = new Runnable() {
						@Override
						public void run() {
							updateSelection();
							moveSelection = null;
						}
					};
					UtilsOS.runSerially(moveSelection);
				}
				// A focus move between elements by keys drops a press begun on the previous
				// element.
				if ((prevFocusedElement >= 0) && (prevFocusedElement != focusedElementIndex) && !UtilsOS.isLastUserActivityTouch())
					wasPressed = false;
			}
		}
	}

	/**
	 * Shows exactly one overlay on the focused cell. The focused template is used when the
	 * container has focus, or when no non-focused template exists; otherwise the non-focused one
	 * is used. The overlay is filled from the focused element, moved to the cell rectangle and,
	 * for the focused template, given focus.
	 */
	protected void setSelectionData() {
		if ((focusedElementIndex >= 0) && (focusedElementIndex < model.getElementCount())) {
			boolean setFocus = false;
			MainControl.ItemContainer selectedContainer = null;
			if (selectedItem != null)
				selectedItem.setVisible(false);
			if (selectedNonFocusedItem != null)
				selectedNonFocusedItem.setVisible(false);
			// Both overlays are hidden first, so switching between them never leaves both visible.
			if ((selectedItem != null) && (itemsContainer.getFocused() || (selectedNonFocusedItem == null))) {
				setFocus = true;
				selectedContainer = selectedItem.getContainer();
				ListElement elem = model.getElementAt(focusedElementIndex);
				setElementData(selectedItemImages, selectedItemTexts, selectedItemButtons, selectedItemProgresses, elem, true);
				if ((flags & FLAG_CELL_RELAYOUT) != 0)
					selectedContainer.setItemChanged();
			}
			else if ((selectedNonFocusedItem != null) && !itemsContainer.getFocused()) {
				selectedContainer = selectedNonFocusedItem.getContainer();
				ListElement elem = model.getElementAt(focusedElementIndex);
				setElementData(selectedNonFocusedItemImages, selectedNonFocusedItemTexts, selectedNonFocusedItemButtons, selectedNonFocusedItemProgresses, elem, false);
				if ((flags & FLAG_CELL_RELAYOUT) != 0)
					selectedContainer.setItemChanged();
			}
			if (selectedContainer != null) {
				selectedContainer.setVisible(true);
				if ((prevSelectedContainer != selectedContainer) || (prevSelectedIndex != focusedElementIndex)) {
					prevSelectedContainer = selectedContainer;
					prevSelectedIndex = focusedElementIndex;
				}
				getPositionFromIndex(focusedElementIndex);
				MainControl.Rect rect = MainControl.Rect.newRect(itemsContainer.getXMinScrollOffset() + tmpHoriz * itemOffsetX, itemsContainer.getYMinScrollOffset() + tmpVert * itemOffsetY, itemWidth, itemHeight);
				itemsContainer.moveItem(selectedContainer.getId(), rect, 0);
				if (setFocus) {
					selectedContainer.setFocused(true);
				}
			}
		}
	}

	/**
	 * The selection is shown only for a valid index while the container is focused or
	 * FLAG_ALWAYS_HAVE_SEL is set; in any other case it is hidden.
	 */
	protected void updateSelection() {
		if ((focusedElementIndex >= 0) && (focusedElementIndex < model.getElementCount()) && (itemsContainer.getFocused() || ((flags & FLAG_ALWAYS_HAVE_SEL) != 0))) {
			updateFocusedElement(focusedElementIndex);
			showSelection();
		}
		else
			hideSelection();
	}

	/**
	 * An already visible frame slides to the new cell using moveTime. A hidden one jumps there
	 * with time 0, so it never animates in from its parked position.
	 */
	private void showSelection() {
		getPositionFromIndex(focusedElementIndex);
		MainControl.Rect rect = MainControl.Rect.newRect(itemsContainer.getXMinScrollOffset() + tmpHoriz * itemOffsetX, itemsContainer.getYMinScrollOffset() + tmpVert * itemOffsetY, itemWidth, itemHeight);
		if (selection.getVisible())
			itemsContainer.moveItem(selection.getId(), rect, moveTime);
		else {
			selection.setVisible(true);
			itemsContainer.moveItem(selection.getId(), rect, 0);
		}
		setSelectionData();
	}

	/**
	 * Expresses the viewport as pixel offsets from the minimum scroll position. Vertical example:
	 * min 0, offset 100, height 300, max 900 gives from 100, to 400, total 1200. The bar is hidden
	 * when all content fits. It is updated only when a value changed, and with hide-on-idle the
	 * hide timer is restarted on each change.
	 */
	protected void updateScroll() {
		if (scrollItem != null) {
			int from, to, total;
			if ((flags & FLAG_HORIZONTAL) == 0) {			// vertical
				from = itemsContainer.getYScrollOffset() - itemsContainer.getYMinScrollOffset();
				to = (itemsContainer.getYScrollOffset() + itemsContainer.getHeight()) - itemsContainer.getYMinScrollOffset();
				total = itemsContainer.getYMaxScrollOffset() - itemsContainer.getYMinScrollOffset() + itemsContainer.getHeight();
			}
			else {			// horizontal
				from = itemsContainer.getXScrollOffset() - itemsContainer.getXMinScrollOffset();
				to = (itemsContainer.getXScrollOffset() + itemsContainer.getWidth()) - itemsContainer.getXMinScrollOffset();
				total = itemsContainer.getXMaxScrollOffset() - itemsContainer.getXMinScrollOffset() + itemsContainer.getWidth();
			}
			if (from == 0 && to >= total)
				scrollItem.setVisible(false);
			else if ((scrollItem.getScrollTotal() != total) || (scrollItem.getScrollFrom() != from) || (scrollItem.getScrollTo() != to)) {
				scrollItem.setVisible(true);
				scrollItem.setScroll(from, to, total);
				if (scrollHideTimer != null) {
					scrollItem.setVisible(true);
					scrollItem.redraw();
					scrollHideTimer.setTimer(SCROLL_HIDE_TIMEOUT);
				}
			}
		}
	}

	/**
	 * Posts action code 3 only when the index actually changes while the container is focused.
	 * With focus, the container's focus is moved to the cell itself. Without focus, the selection
	 * is shown or hidden depending on FLAG_ALWAYS_HAVE_SEL. Index -1 hides the selection and
	 * unfocuses the template.
	 */
	protected void updateFocusedElement(int elemIndex) {
		if (focusedElementIndex != elemIndex) { 
			focusedElementIndex = elemIndex;
			if ((action != null) && itemsContainer.getFocused())
				item.postAction(action, 3);
		}
		if (focusedElementIndex >= 0) {
			if (itemsContainer.getFocused()) {
				getPositionFromIndex(focusedElementIndex);
				itemsContainer.focusReplica(itemTemplate.getItem(), tmpHoriz, tmpVert);
			}
			else if ((flags & FLAG_ALWAYS_HAVE_SEL) == 0)
				hideSelection();
			else
				showSelection();
		}
		else {
			hideSelection();
			itemTemplate.setFocused(false);
		}
		selection.redraw();
	}

	/**
	 * Parks both overlays at (0, 0) with zero size, then repaints the focused cell. onPaintReplica
	 * fills that cell again once no overlay is visible.
	 */
	private void hideSelection() {
		if (selection.getVisible()) {
			selection.redraw();
			selection.setVisible(false);
			selection.setPosition(0, 0);
		}
		if (selectedItem != null) {
			selectedItem.setVisible(false);
			selectedItem.getItem().setPosition(0, 0);
			selectedItem.getItem().setSize(0, 0);
		}
		if (selectedNonFocusedItem != null) {
			selectedNonFocusedItem.setVisible(false);
			selectedNonFocusedItem.getItem().setPosition(0, 0);
			selectedNonFocusedItem.getItem().setSize(0, 0);
		}
		if (focusedElementIndex >= 0) {
			getPositionFromIndex(focusedElementIndex);
			itemsContainer.redraw(itemTemplate.getItem(), tmpHoriz, tmpVert);
		}
	}

	@Override
	public boolean onFocusedChanged(MainControl.Item item) {
		if ((item == itemsContainer) && (model != null) && (model.getElementCount() > 0)) {
			if (itemsContainer.getFocused()) {
				if (UtilsOS.isLastUserActivityTouch() && ((flags & FLAG_ALWAYS_HAVE_SEL) == 0)) {
					int index = 0;
					if (focusedElementIndex >= 0 && focusedElementIndex < model.getElementCount())
						index = focusedElementIndex;
					getPositionFromIndex(index);
					MainControl.Rect focusedRect = itemTemplate.rect().move(tmpHoriz * itemOffsetX, tmpVert * itemOffsetY);
					itemsContainer.makeRectVisible(focusedRect);
				}
				else {
					if ((focusedElementIndex == -1) && ((flags & FLAG_ALWAYS_HAVE_SEL) == 0)) {
						focusedElementIndex = 0;
					}
					updateFocusedElement(focusedElementIndex);
				}
			}
			else {
				wasPressed = false;
				if (UtilsOS.isLastUserActivityTouch() && ((flags & FLAG_ALWAYS_HAVE_SEL) == 0)) {
					focusedElementIndex = -1;
				}
				updateFocusedElement(focusedElementIndex);
				itemTemplate.setFocused(false);
			}
			updateScroll();
			return true;
		}
		return super.onFocusedChanged(item);
	}

	@Override
	public void onScroll(MainControl.Item item) {
		super.onScroll(item);
		if (item == itemsContainer)
			updateScroll();
	}

	private void hideScroll() {
		scrollItem.setVisible(false);
		scrollItem.redraw();
	}

	@Override
	public void onSizeChanged(MainControl.Item item) {
		super.onSizeChanged(item);
		if (item == itemsContainer) {
			updateScroll();
			selection.setVisible(false);
			updateSelection();
			if ((flags & FLAG_ALWAYS_HAVE_SEL) != 0)
				selection.setVisible(true);
		}
	}

	@Override
	public void onLayoutReplica(MainControl.Item item) {
		if ((item == itemTemplate.getItem()) && (model != null)) {
			calcItemOffset(-1);
		}
	}

	/**
	 * Compares each visible template widget with its slot's recorded size. When a slot is new or
	 * its widget is wider or taller, the size is stored and the widget's current content is copied
	 * into largestElement. Returns true if any slot grew. Button labels are stored as "" instead
	 * of null, and a progress slot gets fresh values the first time it is recorded.
	 */
	protected boolean extractLargest() {
		boolean isStillGrowing = false;
		for (int i = 0; i < itemTemplateImages.length; i++) {
			LayoutImageItem image = itemTemplateImages[i];
			DetailInfo prevInfo = largestImages[i];
			if (image.getVisible() && ((prevInfo == null) || (prevInfo.width < image.getWidth()) || (prevInfo.height < image.getHeight()))) {
				if (prevInfo == null) {
					prevInfo = new DetailInfo();
					largestImages[i] = prevInfo;
				}
				largestElement.images[i] = image.getImage();
				prevInfo.width = image.getWidth();
				prevInfo.height = image.getHeight();
				isStillGrowing = true;
			}
		}
		for (int i = 0; i < itemTemplateTexts.length; i++) {
			LayoutTextItem text = itemTemplateTexts[i];
			DetailInfo prevInfo = largestTexts[i];
			if (text.getVisible() && ((prevInfo == null) || (prevInfo.width < text.getWidth()) || (prevInfo.height < text.getHeight()))) {
				if (prevInfo == null) {
					prevInfo = new DetailInfo();
					largestTexts[i] = prevInfo;
				}
				largestElement.texts[i] = text.getText();
				prevInfo.width = text.getWidth();
				prevInfo.height = text.getHeight();
				isStillGrowing = true;
			}
		}
		for (int i = 0; i < itemTemplateButtons.length; i++) {
			LayoutButtonItem button = itemTemplateButtons[i];
			DetailInfo prevInfo = largestButtons[i];
			if (button.getVisible() && ((prevInfo == null) || (prevInfo.width < button.getWidth()) || (prevInfo.height < button.getHeight()))) {
				if (prevInfo == null) {
					prevInfo = new DetailInfo();
					largestButtons[i] = prevInfo;
				}
				largestElement.buttons[i] = button.getLabel();
				if (largestElement.buttons[i] == null)
					largestElement.buttons[i] = "";
				prevInfo.width = button.getWidth();
				prevInfo.height = button.getHeight();
				isStillGrowing = true;
			}
		}
		for (int i = 0; i < itemTemplateProgresses.length; i++) {
			LayoutProgressItem progress = itemTemplateProgresses[i];
			DetailInfo prevInfo = largestProgresses[i];
			if (progress.getVisible() && ((prevInfo == null) || (prevInfo.width < progress.getWidth()) || (prevInfo.height < progress.getHeight()))) {
				if (prevInfo == null) {
					prevInfo = new DetailInfo();
					largestProgresses[i] = prevInfo;
					largestElement.progresses[i] = new ProgressValues(0, 0);
				}
				largestElement.progresses[i].total = progress.getProgressTotal();
				largestElement.progresses[i].value = progress.getProgressValue();
				prevInfo.width = progress.getWidth();
				prevInfo.height = progress.getHeight();
				isStillGrowing = true;
			}
		}
		return isStillGrowing;
	}

	/**
	 * Computes the shared cell size and the replica counts. With a usable width, or in grid mode,
	 * elements are laid into the template and the largest size is kept. The result is then
	 * normalised by re-applying largestElement, so per-slot sizes come from one element. Strides
	 * add separator thickness. lineItemCount and the page geometry then set totalHoriz and
	 * totalVert, which are pushed to the item and separator replicas. An empty model collapses all
	 * replicas to 0.
	 */
	private void calcItemOffset(int specificIndex) {
		if (!isCalculating) {
			isCalculating = true;	// prevent recursion
			itemOffsetX = itemOffsetY = 0;
			int elemCount = model.getElementCount();
			if (elemCount > 0) {
				int vertSepWidth = 0, horizSepHeight = 0;
				// The scroll axis is measured unconstrained (0): height for vertical lists, width
				// for horizontal ones, both in a grid.
				int width = itemsContainer.getWidth(), height = itemsContainer.getHeight();
				if ((flags & FLAG_GRID) != 0) {
					width = height = 0;
				}
				else if ((flags & FLAG_HORIZONTAL) == 0)	// vertical
					height = 0;
				else
					width = 0;
				if ((itemsContainer.getWidth() > 0) || ((flags & FLAG_GRID) != 0)) {
					largestImages = new DetailInfo[itemTemplateImages.length];
					largestTexts = new DetailInfo[itemTemplateTexts.length];
					largestButtons = new DetailInfo[itemTemplateButtons.length];
					largestProgresses = new DetailInfo[itemTemplateProgresses.length];
					// The first run starts from zero. Later runs begin from the previous largest
					// element, so an earlier maximum is not lost when only the first few elements
					// are measured again.
					if (largestElement == null) {
						largestElement = new ListElement(new String[itemTemplateImages.length], new String[itemTemplateTexts.length], new String[itemTemplateButtons.length], new ProgressValues[itemTemplateProgresses.length]);
						itemHeight = itemWidth = 0;
					}
					else {
						setElementData(itemTemplateImages, itemTemplateTexts, itemTemplateButtons, itemTemplateProgresses, largestElement, false);
						itemTemplate.getContainer().setSize(width, height);
						itemHeight = itemTemplate.getHeight();
						itemWidth = itemTemplate.getWidth();
						extractLargest();
					}
					// measure at least two elements and keep going while the largest size still grows
					boolean isStillGrowing = false;
					for (int idx = 0; (idx < elemCount) && (isStillGrowing || (idx < 2)); idx++) {
						isStillGrowing = measureElement(width, height, idx);
					}
					if (specificIndex >= 0)
						measureElement(width, height, specificIndex);

					// Recorded sizes are cleared and rebuilt from largestElement laid out at the
					// final cell size. Slot sizes then all match one consistent layout.
					largestImages = new DetailInfo[itemTemplateImages.length];
					largestTexts = new DetailInfo[itemTemplateTexts.length];
					largestButtons = new DetailInfo[itemTemplateButtons.length];
					largestProgresses = new DetailInfo[itemTemplateProgresses.length];
					setElementData(itemTemplateImages, itemTemplateTexts, itemTemplateButtons, itemTemplateProgresses, largestElement, false);
					itemTemplate.getContainer().setSize(itemWidth, itemHeight);
					extractLargest();

					if ((selectedItem != null) && (focusedElementIndex >= 0) && (focusedElementIndex < elemCount) && selectedItem.getVisible())
						setElementData(selectedItemImages, selectedItemTexts, selectedItemButtons, selectedItemProgresses, model.getElementAt(focusedElementIndex), true);
					if ((selectedNonFocusedItem != null) && (focusedElementIndex >= 0) && (focusedElementIndex < elemCount) && selectedNonFocusedItem.getVisible())
						setElementData(selectedNonFocusedItemImages, selectedNonFocusedItemTexts, selectedNonFocusedItemButtons, selectedNonFocusedItemProgresses, model.getElementAt(focusedElementIndex), false);
					if (vertSeparatorTemplate != null) {
						vertSeparatorTemplate.getContainer().layoutItems();
						vertSepWidth = vertSeparatorTemplate.getWidth();
					}
					if (horizSeparatorTemplate != null) {
						horizSeparatorTemplate.getContainer().layoutItems();
						horizSepHeight = horizSeparatorTemplate.getHeight();
					}
					itemOffsetX = itemWidth + vertSepWidth;
					itemOffsetY = itemHeight + horizSepHeight;
				}

				lineItemCount = 1;
				if ((flags & FLAG_GRID) != 0) {
					// Separators sit only between cells, so one separator's thickness is added
					// before dividing. Width 320, item 76 and separator 2 give stride 78 and (320
					// + 2) / 78 = 4 columns (4*76 + 3*2 = 310).
					if (((flags & FLAG_HORIZONTAL) == 0) && (itemOffsetX > 0) && (itemsContainer.getWidth() > 0))
						lineItemCount = (itemsContainer.getWidth() + vertSepWidth) / itemOffsetX;
					else if (((flags & FLAG_HORIZONTAL) != 0) && (itemOffsetY > 0) && (itemsContainer.getHeight() > 0))
						lineItemCount = (itemsContainer.getHeight() + horizSepHeight) / itemOffsetY;
				}
				if (lineItemCount <= 0)
					lineItemCount = 1;
				if ((flags & FLAG_HORIZONTAL) == 0) {			// vertical
					if (((flags & 0x10) == 0) || ((flags & FLAG_HORIZPAGE) != 0) ) {	// not paged scrolling
						totalHoriz = lineItemCount;
						// Rounds up: 7 elements in 3 columns give (7 - 1) / 3 + 1 = 3 rows.
						totalVert = (elemCount - 1) / lineItemCount + 1;
					}
					else {
						lineSize = 1;
						if (itemOffsetY > 0)
							lineSize = itemsContainer.getHeight() / itemOffsetY;
						if (lineSize == 0)
							lineSize = 1;
						// Example with 13 elements, lineSize 4 and lineItemCount 2: pageSize 8, 1
						// full page, 5 left over. totalVert = 4 + min(4, 5) = 8 and totalHoriz =
						// min(2, 12/4 + 1) = 2.
						pageSize = lineSize * lineItemCount;
						int pages = elemCount / pageSize;
						int lastPageCount = elemCount - pages * pageSize;	// the count of items in the last page, may be 0.
						totalVert = pages * lineSize + Math.min(lineSize, lastPageCount);
						totalHoriz = Math.min(lineItemCount, ((elemCount - 1) / lineSize) + 1);
					}
				}
				else {			// horizontal
					if (((flags & 0x10) == 0) || ((flags & FLAG_VERTPAGE) != 0) ) {	// not paged scrolling
						totalVert = lineItemCount;
						totalHoriz = (elemCount - 1) / lineItemCount + 1;
					}
					else {
						lineSize = 1;
						if (itemOffsetX > 0)
							lineSize = itemsContainer.getWidth() / itemOffsetX;
						if (lineSize == 0)
							lineSize = 1;
						pageSize = lineSize * lineItemCount;
						int pages = elemCount / pageSize;
						int lastPageCount = elemCount - pages * pageSize;	// the count of items in the last page, may be 0.
						totalHoriz = pages * lineSize + Math.min(lineSize, lastPageCount);
						totalVert = Math.min(lineItemCount, ((elemCount - 1) / lineSize) + 1);
					}
				}
				// Separator replicas get one fewer row or column than the cells, so none is drawn
				// after the last line.
				itemsContainer.updateReplicaItem(sTemplateId, totalHoriz, totalVert, itemOffsetX, itemOffsetY, true);
				if (horizSeparatorTemplate != null)
					itemsContainer.updateReplicaItem(sHorizSeparatorId, totalHoriz, totalVert - 1, itemOffsetX, itemOffsetY, true);
				if (vertSeparatorTemplate != null)
					itemsContainer.updateReplicaItem(sVertSeparatorId, totalHoriz - 1, totalVert, itemOffsetX, itemOffsetY, true);
			}
			else {
				itemsContainer.updateReplicaItem(sTemplateId, 0, 0, 0, 0, true);
				if (horizSeparatorTemplate != null)
					itemsContainer.updateReplicaItem(sHorizSeparatorId, 0, 0, 0, 0, true);
				if (vertSeparatorTemplate != null)
					itemsContainer.updateReplicaItem(sVertSeparatorId, 0, 0, 0, 0, true);
			}
			updateShowMore();
			isCalculating = false;
		}
	}

	/**
	 * Lays element i into the template at the given constraints and grows itemWidth and itemHeight
	 * to fit. Returns true if the cell or any slot grew, which keeps the measuring loop in
	 * calcItemOffset going.
	 */
	private boolean measureElement(int width, int height, int i) {
		boolean isStillGrowing = false;
		setElementData(itemTemplateImages, itemTemplateTexts, itemTemplateButtons, itemTemplateProgresses, model.getElementAt(i), false);
		itemTemplate.getContainer().setSize(width, height);
		if (itemHeight < itemTemplate.getHeight()) {
			itemHeight = itemTemplate.getHeight();
			isStillGrowing = true;
		}
		if (itemWidth < itemTemplate.getWidth()) {
			itemWidth = itemTemplate.getWidth();
			isStillGrowing = true;
		}
		if (extractLargest())
			isStillGrowing = true;
		return isStillGrowing;
	}

	@Override
	public boolean onKey(MainControl.Item item_, int event, int data) {
		boolean processed = false;
		if (((popup == null) || !popup.getVisible()) && (itemsContainer == item_) && !super.onKey(item_, event, data)
				&& (action != null) && (data == -5)) {
			processed = true;
			switch(event) {
				case 2:
					if ((action != null) && wasPressed && (focusedElementIndex >= 0))
						item_.postAction(action, 4);
					wasPressed = false;
					break;
				case 0:
					wasPressed = true;
					break;
			}
		}
		return processed;
	}

	/**
	 * Compares squared distances, so no square root is needed. dx 3, dy 4 and tol 5 give 25 <= 25,
	 * which is in range.
	 */
	private boolean inRange(int x1, int y1, int x2, int y2, int tol) {
		return (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2) <= tol * tol;
	}

	@Override
	public boolean onTouch(MainControl.Item item_, int event, int x, int y) {
		boolean retVal = true;
		if ((listener == null) || !listener.onTouch(event, x, y)) {
			retVal = false;
			if (((popup == null) || !popup.getVisible()) && (itemsContainer == item_)) {
				switch (event) {
				case 1:
					// Moving beyond MainControl.TOUCH_TOLERANCE from the recorded position cancels
					// the pending press and, without FLAG_ALWAYS_HAVE_SEL, clears the selection.
					if (wasPressed && !inRange(xDownPos, yDownPos, x, y, MainControl.TOUCH_TOLERANCE)) {
						wasPressed = false;
						if ((flags & FLAG_ALWAYS_HAVE_SEL) == 0) {
							setSelectedIndex(-1);
						}
					}
					break;
				case -1:
					wasPressed = false;
					if ((flags & FLAG_ALWAYS_HAVE_SEL) == 0) {
						setSelectedIndex(-1);
					}
					break;
				case 2:
				case 4:
					// Posts action code 5 and falls back to code 4 when that post returns false.
					// Event 4 always qualifies; event 2 only in touch mode 1.
					if ((action != null) && (MainControl.getInstance().getTouchMode() == 1 || event == 4) && wasPressed && (focusedElementIndex >= 0)) {
						if (!item_.postAction(action, 5))
							item_.postAction(action, 4);
					}
					wasPressed = false;
					break;
				case 0:
					// Event 0 also hides the selection frame without FLAG_ALWAYS_HAVE_SEL, then
					// shares event 3's recording of the press position.
					if ((flags & FLAG_ALWAYS_HAVE_SEL) == 0) {
						selection.setVisible(false);
					}
					// fall through
				case 3:
					if (action != null) {
						wasPressed = true;
						xDownPos = x;
						yDownPos = y;
					}
					break;
				}
			}
		}
		return retVal;
	}
}
