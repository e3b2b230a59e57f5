/*
 * Keeps the entries of a list control in one vector, in which items and group headers are mixed
 * and each header stands directly before the items of its group. Adding, updating and removing
 * items, and reArrangeItems, keep that vector sorted and grouped through the ItemRecognizer, which
 * compares items, decides group membership and supplies row texts and icons. Views see only
 * visible positions, which skip the items of collapsed groups, and the private mapping helpers
 * translate between those positions and vector indexes. Subclasses supply the view through
 * notifyDataSetChanged and the abstract selection and scroll methods. storeState and restoreState
 * carry the collapse state, scroll and selection across a reload.
 */
package com.lanretec.framework.ui;

import com.lanretec.framework.os.Logger;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.UtilsOS;

import java.util.Hashtable;
import java.util.Vector;

public abstract class ControlList extends ControlBase {
	
	/**
	 * Receives the selection of an item row; header clicks toggle collapse instead and never reach
	 * this callback.
	 */
	public interface ListListener extends ControlListener {
		public void onListEntrySelected(ListEntry listEntry);
	}

	/**
	 * An entry is a header or an item; a header's getItem is the first item of its group at the
	 * time the header was built.
	 */
	public interface ListEntry {
		public static final int LIST_ENTRY_TYPE_NONE = 0;
		public static final int LIST_ENTRY_TYPE_ITEM = 1;
		public static final int LIST_ENTRY_TYPE_HEADER = 2;
				
		public int getType();
		public boolean getCollapsed();
		public Object getItem();
	}
	
	/**
	 * Supplies list behaviour: sameItems finds entries, compare orders them when needsSort is
	 * true, and sameHeader says whether two items share a group when needsHeaders is true. The
	 * text and icon ids are the slot constants below.
	 */
	public interface ItemRecognizer {
		public boolean sameItems(Object item1, Object item2);
		public boolean sameHeader(Object header1, Object header2);
		public int compare(Object item1, Object item2);
		
		public boolean needsHeaders();
		public boolean needsSort();
		
		public String getItemText(Object item, int textControlId);
		public String getItemIcon(Object item, int imageControlId);
		
		public String getHeaderText(Object header, int textControlId, boolean collapsed);
		public String getHeaderIcon(Object header, int imageControlId, boolean collapsed);
		
		public static final int LIST_ENTRY_TEXT_UPPER = 0;
		public static final int LIST_ENTRY_TEXT_UPPER_RIGHT = 1;
		public static final int LIST_ENTRY_TEXT_MID = 2;
		public static final int LIST_ENTRY_TEXT_LOWER_LEFT = 3;
		public static final int LIST_ENTRY_TEXT_LOWER_RIGHT = 4;

		public static final int LIST_ENTRY_ICON_LEFT = 0;
		public static final int LIST_ENTRY_ICON_RIGHT = 1;
	}
	
	/**
	 * Snapshot from storeState; collapsedHeaders is used as a set keyed by header upper text.
	 */
	private static class ListState {
		int firstVisible;
		int selection;
		Hashtable collapsedHeaders;
	};
	
	/**
	 * Returned by the lookup helpers when an item, index or position is not found or not visible.
	 */
	protected static final int LIST_ENTRY_UKNOWN_INDEX = -1;
	
	protected String emptyText;
	private ItemRecognizer recognizer;
	private ListListener listListener;
	private Vector itemsVector;
	/**
	 * Shared by every list in the process, so an entry id is unique across lists and a new id
	 * marks an entry as changed.
	 */
	private static int lastEntryId;
	
	public ControlList(String title, ListListener listListener, ItemRecognizer recognizer, UIManager uiManager) {
		
		super(listListener, uiManager);
		
		this.listListener = listListener;
		this.recognizer = recognizer;
		this.setTitle(title);
		this.itemsVector = new Vector();
	}

	public void setRecognizer(ItemRecognizer recognizer) {
		this.recognizer = recognizer;
	}
	
	/**
	 * Replaces all content; entries are built unsorted and without headers, then reArrangeItems
	 * sorts, groups and notifies.
	 */
	public void setItems(Object[] items) {
		
		itemsVector.removeAllElements();
		for (int i = 0; i < items.length; i++)
			itemsVector.addElement(new ListEntryImpl(ListEntry.LIST_ENTRY_TYPE_ITEM, items[i]));
		reArrangeItems();
	}
		
	public void addItem(Object item) {
		
		addItem(item, true);
	}

	/**
	 * In sort mode the item is removed and added again so it moves to its new sorted place and
	 * group, with a single notification at the end; otherwise it is replaced in place and given a
	 * new id.
	 */
	public void updateItem(Object item) {
		
		ListEntryImpl le = getCorrespondingListEntry(item);
		if (le != null) {
			
			if (recognizer.needsSort()) {
			
				removeItem(item, false);
				addItem(item, false);
			
			} else {
			
				le.item = item;
				le.id = generateNewId();
			}
			
			notifyDataSetChanged();
		}
	}
	
	public void removeItem(Object item) {
		
		removeItem(item, true);
	}
		
	/**
	 * Does nothing when the item is missing or hidden in a collapsed group, because hidden items
	 * have no list position.
	 */
	public void setSelectedItem(Object item) {
		
		int idx = findItemIndex(item);
		if (idx != LIST_ENTRY_UKNOWN_INDEX) {
			int listPos = getListPositionByEntryIndex(idx);
			if (listPos != LIST_ENTRY_UKNOWN_INDEX)
				setSelection(listPos);
		}
	}

	public ListEntryImpl getSelectedEntry() {
		
		int position = getSelection();
		// A selection of -1 means no selection and gives null.
		return (position != -1 ? getListEntryByListPosition(position) : null);
	}
	
	public Object getCurrentContext() {
		
		return getSelectedEntry();
	}

	public Object[] getHeaderGroup(ListEntry headerListEntry) {
				
		Vector group = getHeaderGroupAsListEntry(headerListEntry, false);		
		int count = group.size();
		Object[] ret = new Object[count];
		for (int i = 0; i < count; i++) {
			ListEntryImpl le = (ListEntryImpl)group.elementAt(i);
			ret[i] = le.item; 
		}
		
		return ret;
	}

	/**
	 * Marks the header and every item up to the next header. Only the header gets a new id, since
	 * its row rendering depends on the collapsed flag.
	 */
	public void setHeaderCollapsed(ListEntry headerListEntry, boolean collapsed) {
		
		if (headerListEntry != null && headerListEntry.getType() == ListEntry.LIST_ENTRY_TYPE_HEADER) {

			Vector group = getHeaderGroupAsListEntry(headerListEntry, true);		
			int size = group.size();
			for (int i = 0; i < size; i++) {
				ListEntryImpl le = (ListEntryImpl)group.elementAt(i);
				le.collapsed = collapsed;
				if (le.type == ListEntry.LIST_ENTRY_TYPE_HEADER)
					le.id = generateNewId();
			}
			
			notifyDataSetChanged();
		}
	}

	public void setAllCollapsed(boolean collapsed) {
		
		int size = itemsVector.size();
		for (int i = 0; i < size; i++) {
			ListEntryImpl le = (ListEntryImpl)itemsVector.elementAt(i);
			if (le.type == ListEntry.LIST_ENTRY_TYPE_HEADER)
				le.id = generateNewId();
			le.collapsed = collapsed;
		}
		notifyDataSetChanged();
	}
	
	public void reArrangeItems() {
		
		reArrangeItems(true);
	}

	/**
	 * Removing a header uses index-- so that the index++ below checks the same slot again, which
	 * now holds the following entry.
	 */
	protected void reArrangeItems(boolean isNotifyDataSetChanged) {
				
		int size = itemsVector.size();
		//remove previous headers
		int index = 0;
		while (index < size) {
		
			ListEntryImpl le = (ListEntryImpl)itemsVector.elementAt(index);
			if (le.type == ListEntry.LIST_ENTRY_TYPE_HEADER) {
					itemsVector.removeElementAt(index--);
				size--;
			} else {
				le.collapsed = false;
			}			
			index++;
		}
		// Bubble sort that repeats passes until one has no swap; only swapping on compare > 0
		// keeps equal items in their existing order.
		if (recognizer.needsSort()) {
			boolean bSorted = false;
			while (bSorted == false) {
				bSorted = true;
				for (index = 0; index + 1 < size; index++) {
					ListEntryImpl first = (ListEntryImpl)itemsVector.elementAt(index);
					ListEntryImpl second = (ListEntryImpl)itemsVector.elementAt(index + 1);
					if (recognizer.compare(first.item, second.item) > 0) {
						//swap items
						itemsVector.setElementAt(second, index);
						itemsVector.setElementAt(first, index + 1);
						bSorted = false;
					}
				}
			}
		}
		
		addHeadersIfNeeded();
	
		if (isNotifyDataSetChanged)
			notifyDataSetChanged();
	}

	/**
	 * Counts all vector entries, including headers and collapsed items, not only visible rows.
	 */
	public int getCount() {
		
		return (itemsVector != null ? itemsVector.size() : 0);
	}

	/**
	 * pos is a vector index, not a visible position; header entries give null.
	 */
	public Object getItemAt(int pos) {
		
		Object ret = null;
		if (itemsVector != null) {
			ListEntryImpl le = (ListEntryImpl)itemsVector.elementAt(pos);
			if (le.type != ListEntry.LIST_ENTRY_TYPE_HEADER) 
				ret = le.item;
		}
		return ret;
	}
	
	public void setEmptyText(String emptyText) {
		this.emptyText = emptyText;
	}
	
	public String getEmptyText() {
		return emptyText;
	}

	/**
	 * Collapsed headers are remembered by their upper text with collapsed set to true, since the
	 * header entries themselves are rebuilt when the items are reloaded.
	 */
	public Object storeState() {
		
		ListState state = new ListState();
		state.collapsedHeaders = new Hashtable();
		int size = itemsVector.size();
		//remember collapsed headers
		for (int i = 0; i < size; i++) {
			ListEntryImpl le = (ListEntryImpl)itemsVector.elementAt(i);
			if (le.type == ListEntry.LIST_ENTRY_TYPE_HEADER)
				if (le.collapsed == true)
					state.collapsedHeaders.put(recognizer.getHeaderText(le.getItem(), 0, true), "");
		}
		state.firstVisible = getFirstVisible();
		state.selection = getSelection();
		return state;
	}
	
	/**
	 * Rebuilds the entries without notifying, so restoreState(st) below sends the only
	 * notification.
	 */
	public void restoreState(Object st, Object[] items) {
		
		itemsVector.removeAllElements();
		for (int i = 0; i < items.length; i++)
			itemsVector.addElement(new ListEntryImpl(ListEntry.LIST_ENTRY_TYPE_ITEM, items[i]));
		reArrangeItems(false);
		restoreState(st);
	}

	public void restoreState(Object st) {
		
		// Walks the vector in order: each header sets the flag for its group, and the items after
		// it take the same flag. Items before the first header stay expanded.
		final ListState state = (ListState) st;
		boolean isCollapsing = false;
		int size = itemsVector.size();
		for (int i = 0; i < size; i++) {
			ListEntryImpl le = (ListEntryImpl)itemsVector.elementAt(i);
			if (le.type == ListEntry.LIST_ENTRY_TYPE_HEADER) {
				if (state.collapsedHeaders.get(recognizer.getHeaderText(le.getItem(), 0, true)) != null) {
					isCollapsing = true;
				} else {
					isCollapsing = false;
				}
			}
			le.collapsed = isCollapsing;
		}

		notifyDataSetChanged();

		// Scroll position and selection are applied from the Runnable given to
		// UtilsOS.runSerially; the selection is skipped when the last user activity was touch or
		// when no row was selected.
		UtilsOS.runSerially(new Runnable() {
			public void run() {
				setFirstVisible(state.firstVisible);
				if (!UtilsOS.isLastUserActivityTouch())
					if (state.selection != -1)
						setSelection(state.selection);
			}
		});
	}
	
	
	protected ListListener getListListener() {
		return listListener;
	}

	/**
	 * A click on a header collapses or expands its group; a click on an item selects it. False
	 * when nothing was handled.
	 */
	protected boolean handleContextClick(ListEntryImpl listEntry) {
		if (listEntry == null)
			return false;
		if (listEntry.getType() == ListEntry.LIST_ENTRY_TYPE_HEADER)
			setHeaderCollapsed(listEntry, !listEntry.getCollapsed());
		else
			listListener.onListEntrySelected(listEntry);
		return true;
	}
	
	/**
	 * Fills one row description from the recognizer; a header gets an empty container when
	 * needsHeaders is false, and a null entry gives an empty container too.
	 */
	protected ListEntryViewContainer getListEntryViewContainer(ListEntryImpl listEntry) {
		
		ListEntryViewContainer cont = new ListEntryViewContainer();
		
		if (listEntry != null) {
		
			Object item = listEntry.getItem();
			switch (listEntry.getType()) {
			case ListEntry.LIST_ENTRY_TYPE_ITEM:
				cont.imageLeft = recognizer.getItemIcon(item, ItemRecognizer.LIST_ENTRY_ICON_LEFT);
				cont.imageRight = recognizer.getItemIcon(item, ItemRecognizer.LIST_ENTRY_ICON_RIGHT);
				cont.textUpper = recognizer.getItemText(item, ItemRecognizer.LIST_ENTRY_TEXT_UPPER);
				cont.textUpperRight = recognizer.getItemText(item, ItemRecognizer.LIST_ENTRY_TEXT_UPPER_RIGHT);
				cont.textMid = recognizer.getItemText(item, ItemRecognizer.LIST_ENTRY_TEXT_MID);
				cont.textLowerLeft = recognizer.getItemText(item, ItemRecognizer.LIST_ENTRY_TEXT_LOWER_LEFT);
				cont.textLowerRight = recognizer.getItemText(item, ItemRecognizer.LIST_ENTRY_TEXT_LOWER_RIGHT);
				break;
 			case ListEntry.LIST_ENTRY_TYPE_HEADER:
				if (recognizer.needsHeaders()) {
					boolean collapsed = listEntry.getCollapsed();
					cont.imageLeft = recognizer.getHeaderIcon(item, ItemRecognizer.LIST_ENTRY_ICON_LEFT, collapsed);
					cont.imageRight = recognizer.getHeaderIcon(item, ItemRecognizer.LIST_ENTRY_ICON_RIGHT, collapsed);
					cont.textUpper = recognizer.getHeaderText(item, ItemRecognizer.LIST_ENTRY_TEXT_UPPER, collapsed);
					cont.textUpperRight = recognizer.getHeaderText(item, ItemRecognizer.LIST_ENTRY_TEXT_UPPER_RIGHT, collapsed);
					cont.textMid = recognizer.getHeaderText(item, ItemRecognizer.LIST_ENTRY_TEXT_MID, collapsed);
					cont.textLowerLeft = recognizer.getHeaderText(item, ItemRecognizer.LIST_ENTRY_TEXT_LOWER_LEFT, collapsed);
					cont.textLowerRight = recognizer.getHeaderText(item, ItemRecognizer.LIST_ENTRY_TEXT_LOWER_RIGHT, collapsed);
				}
 				break;
			}		
		}
		
		return cont;
	}

	protected int getVisibleEntriesCount() {
		
		int count = 0;
		int size = itemsVector.size();
		for (int i = 0; i < size; i++) {
			ListEntryImpl le = (ListEntryImpl)itemsVector.elementAt(i);
			if (isEntryVisible(le))
				count++;
		}
		return count;
	}
	
	protected int getTotalItemsCount() {
		
		return itemsVector.size();
	}
	
	protected ListEntryImpl getCorrespondingListEntry(Object item) {
		
		ListEntryImpl ret = null;
		int idx;
		if ((idx = findItemIndex(item)) != LIST_ENTRY_UKNOWN_INDEX)
			ret = (ListEntryImpl)itemsVector.elementAt(idx);
		
		return ret;
	}
	
	/**
	 * pos is a visible position, as used by the view; it is turned into a vector index before
	 * lookup.
	 */
	protected ListEntryImpl getListEntryByListPosition(int pos) {
		
		ListEntryImpl ret = null;
		int index = getEntryIndexByListPosition(pos);
		if (index != LIST_ENTRY_UKNOWN_INDEX)
			ret = (ListEntryImpl)itemsVector.elementAt(index);
		
		return ret;
	}

	
	/**
	 * The entry is matched by reference and counted only among visible entries, so a collapsed
	 * item gives LIST_ENTRY_UKNOWN_INDEX.
	 */
	protected int getListPositionByListEntry(ListEntryImpl entry) {

		if (entry != null) {
			
			int position = 0;
			int size = itemsVector.size();
			for (int index = 0; index < size; index++) {
				ListEntryImpl le = (ListEntryImpl)itemsVector.elementAt(index);
				if (isEntryVisible(le)) {
					if (le == entry)
						return position;
					position++;
				}
			}
		}
		
		return LIST_ENTRY_UKNOWN_INDEX;
	}

	abstract protected void notifyDataSetChanged();
	
	abstract protected int getSelection();
	
	abstract protected void setSelection(int position);
	
	abstract protected int getFirstVisible();
	
	abstract protected void setFirstVisible(int position);
	
	
	/**
	 * Example: with vector [H1 collapsed, a1 collapsed, H2, b1], the visible rows are H1, H2, b1,
	 * so position 2 gives index 3.
	 */
	private int getEntryIndexByListPosition(int pos) {
		
		int count = 0;
		int size = itemsVector.size();
		for (int i = 0; i < size; i++) {
			ListEntryImpl le = (ListEntryImpl)itemsVector.elementAt(i);
			if (isEntryVisible(le)) {
				if (count == pos)
					return i;
				count++;
			}
		}
		return LIST_ENTRY_UKNOWN_INDEX;
	}

	/**
	 * Inverse of getEntryIndexByListPosition; an index of a hidden entry is never reached and
	 * gives LIST_ENTRY_UKNOWN_INDEX.
	 */
	private int getListPositionByEntryIndex(int index) {
		
		int count = 0;
		int size = itemsVector.size();
		for (int i = 0; i < size; i++) {
			ListEntryImpl le = (ListEntryImpl)itemsVector.elementAt(i);
			if (isEntryVisible(le)) {
				if (i == index)
					return count;
				count++;
			}
		}
		return LIST_ENTRY_UKNOWN_INDEX;
	}

	/**
	 * Only item entries are compared, so a header's item is never matched.
	 */
	private int findItemIndex(Object item) {
		
		int size = itemsVector.size();
		for (int i = 0; i < size; i++) {
			ListEntryImpl le = (ListEntryImpl)itemsVector.elementAt(i);
			if (le.type == ListEntry.LIST_ENTRY_TYPE_ITEM)
				if (recognizer.sameItems(le.item, item))
					return i;
		}
		return LIST_ENTRY_UKNOWN_INDEX;
	}

	/**
	 * A collapsed header is still shown so the group can be expanded again.
	 */
	private boolean isEntryVisible(ListEntryImpl le) {
		
		return (le.collapsed == false || le.type == ListEntry.LIST_ENTRY_TYPE_HEADER);
	}
	
	/**
	 * If the item is the only member of its group, its header is removed too. Example: in [H1, a1,
	 * H2, b1], removing a1 at 1 finds H1 before it and H2 after it, removes H1, and returns 0, the
	 * new index of a1.
	 */
	private int removeHeaderIfNeeded(int itemIndex) {
		
		//there may be orphan headers left. remove them
		if (itemsVector.size() > itemIndex && recognizer.needsHeaders()) {
			int prev = itemIndex - 1, next = itemIndex + 1;
			if (prev >= 0) {
				ListEntryImpl prevEntry = (ListEntryImpl)itemsVector.elementAt(prev);
				if (prevEntry.type == ListEntry.LIST_ENTRY_TYPE_HEADER) {
					ListEntryImpl nextEntry = null;
					if (next < itemsVector.size())
						nextEntry = (ListEntryImpl)itemsVector.elementAt(next);
					if (nextEntry == null || nextEntry.type == ListEntry.LIST_ENTRY_TYPE_HEADER) {
						itemsVector.removeElementAt(prev);
						itemIndex = prev;
					}
				}
			}
		}
		return itemIndex;
	}

	/**
	 * The header takes the item of the first entry whose group differs from the last header, and
	 * is inserted before it; size grows so the loop still reaches the end of the vector.
	 */
	private void addHeadersIfNeeded() {
		
		int size = itemsVector.size();
		//clear collapse state
		for (int i = 0; i < size; i++)
			((ListEntryImpl)itemsVector.elementAt(i)).collapsed = false;

		if (recognizer.needsHeaders()) {
			ListEntryImpl lastHeader = null;
			for (int i = 0; i < size; i++) {
				ListEntryImpl le = (ListEntryImpl)itemsVector.elementAt(i);
				if (le.type == ListEntry.LIST_ENTRY_TYPE_HEADER) {
					lastHeader = le;
				} else {
					if (lastHeader == null || !recognizer.sameHeader(lastHeader.item, le.item)) {
						lastHeader = new ListEntryImpl(ListEntry.LIST_ENTRY_TYPE_HEADER, le.item);
						itemsVector.insertElementAt(lastHeader, i);
						size++;
					}
				}
			}
		}
	}
	
	/**
	 * The header is matched with equals, which ListEntryImpl does not override, so it must be the
	 * same object. Collection stops at the next header.
	 */
	private Vector getHeaderGroupAsListEntry(ListEntry headerListEntry, boolean includeHeader) {

		Vector group = new Vector();
		
		if (headerListEntry != null && headerListEntry.getType() == ListEntry.LIST_ENTRY_TYPE_HEADER) {

			boolean start = false;
			int size = itemsVector.size();
			for (int i = 0; i < size; i++) {
				ListEntryImpl le = (ListEntryImpl)itemsVector.elementAt(i);
				if (start == false) {
					if (le.equals(headerListEntry)) {
						start = true;
						if (includeHeader == false)
							continue;
					} else {
						continue;
					}
				} else {
					if (le.type == ListEntry.LIST_ENTRY_TYPE_HEADER && !le.equals(headerListEntry))
						break;
				}
				group.addElement(le);
			}
		}
		return group;
	}
	
	
	private static int generateNewId() {
		
		return ++lastEntryId;
	}
	
	/**
	 * Walks from the start until the added item is reached, matched by reference, or until an item
	 * whose group has no header before it; at most one header is inserted there. Then the
	 * collapsed flags of the group from that header up to the next header are cleared, so the new
	 * item is shown expanded.
	 */
	private void setHeadersAfterAdd(Object item) {
		
		ListEntryImpl lastHeader = null, le;
		int lastHeaderIdx = -1;
		
		int size = itemsVector.size();
		int i = 0;
		for (i = 0; i < size; i++) {
			le = (ListEntryImpl)itemsVector.elementAt(i);
			if (le.type == ListEntry.LIST_ENTRY_TYPE_HEADER) {
				lastHeader = le;
				lastHeaderIdx = i;
			} else {
				if (lastHeader == null || !recognizer.sameHeader(lastHeader.item, le.item)) {
					
					ListEntryImpl header = new ListEntryImpl(ListEntry.LIST_ENTRY_TYPE_HEADER, le.item);
					itemsVector.insertElementAt(header, i);
					lastHeaderIdx = i;
					size++;
					break;
				}
				if (le.item == item)
					break;
			}
		}
		
		for (i = lastHeaderIdx; lastHeaderIdx != -1 && i < size; i++) {
			
			le = (ListEntryImpl)itemsVector.elementAt(i);
			if (le.type == ListEntry.LIST_ENTRY_TYPE_HEADER && i != lastHeaderIdx)
				break;
			le.collapsed = false;
		}
	}
	
	private void addItem(Object item, boolean notify) {
		
		boolean inserted = false;
		
		// Duplicates are rejected only in sort mode. The item goes before the first item that
		// compares >= 0, or at the end when none does.
		if (recognizer.needsSort()) {
		
			int prevHeaderPos = -1;
			int size = itemsVector.size();
			for (int i = 0; i < size; i++) {
				
				ListEntryImpl le = (ListEntryImpl)itemsVector.elementAt(i);
				if (le.type == ListEntry.LIST_ENTRY_TYPE_ITEM) {
					if (recognizer.sameItems(le.item, item)) {
						FactoryLogger.getLogger().write(Logger.LOG_LEVEL_INFO, LOG_TAG, "attempt to add duplicate items to list");
						return;
					}
					if (recognizer.compare(le.item, item) >= 0) {
						
						// Example: in [H(a), a1, H(b), b1] with a1 < a2 < b1, a2 meets header H(b)
						// at 2 and then b1 at 3; since a2 is not in b's group it is inserted at 2,
						// giving [H(a), a1, a2, H(b), b1].
						if (recognizer.needsHeaders() && prevHeaderPos != -1 && prevHeaderPos == i - 1 && !recognizer.sameHeader(item, le.item)) {
							//item belongs to a different group than the preceding header, insert it before that header
							itemsVector.insertElementAt(new ListEntryImpl(ListEntry.LIST_ENTRY_TYPE_ITEM, item), prevHeaderPos);
						} else {
							itemsVector.insertElementAt(new ListEntryImpl(ListEntry.LIST_ENTRY_TYPE_ITEM, item), i);
						}
						
						inserted = true;
						break;
					} else {
						
						// A header counts as directly before the insertion point only if no item
						// lies between them.
						prevHeaderPos = -1;
					}
				} else {
					//headers come before items
					prevHeaderPos = i;
				}
			}
		}
		
		if (!inserted)
			itemsVector.addElement(new ListEntryImpl(ListEntry.LIST_ENTRY_TYPE_ITEM, item));

		if (recognizer.needsHeaders())
			setHeadersAfterAdd(item);
		if (notify)
			notifyDataSetChanged();
	}
	
	/**
	 * removeHeaderIfNeeded may delete the header before the item, so it returns the item's shifted
	 * index for the removal.
	 */
	private void removeItem(Object item, boolean notify) {
		
		int idx = findItemIndex(item);
		if (idx != LIST_ENTRY_UKNOWN_INDEX) {
			idx = removeHeaderIfNeeded(idx);
			itemsVector.removeElementAt(idx);
			if (notify)
				notifyDataSetChanged();
		}
	}

	/**
	 * One vector entry. collapsed is set on a header and all of its items, and id is renewed
	 * whenever the entry's contents or collapse state changes.
	 */
	protected static class ListEntryImpl implements ListEntry {

		private int type;
		private Object item;
		private boolean collapsed;
		private int id;
		
		/**
		 * Free slot for subclasses; this class never reads it.
		 */
		private Object userData;
		
		protected ListEntryImpl(int type, Object item) {
			
			this.type = type;
			this.item = item;
			id = generateNewId();
		}

		public boolean getCollapsed() {
			return collapsed;
		}
		
		public Object getItem() {
			return item;
		}

		public int getType() {
			return type;
		}
		
		
		public void setUserData(Object userData) {
			this.userData = userData;
		}

		public Object getUserData() {
			return this.userData;
		}
		
		public int getId() {
			return id;
		}
	}
	
	/**
	 * Row contents for a view: icon names and text per ItemRecognizer slot, left null when not
	 * set.
	 */
	protected static class ListEntryViewContainer {
		
		public String imageLeft;
		public String imageRight;
		public String textUpper;
		public String textUpperRight;
		public String textMid;
		public String textLowerLeft;
		public String textLowerRight;
	}
}
