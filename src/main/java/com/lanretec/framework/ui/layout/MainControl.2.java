package com.lanretec.framework.ui.layout;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.SCTimer;
import java.util.Vector;

public abstract class MainControl {
    static protected MainControl sInstance = null;

    /**
     * ItemContainer is intended to work as base control to layout other items on it.
     */
    static public abstract class ItemContainer extends Item implements SCTimer.SCTimerListener {
        static public class VertLayout {
            int layoutType;
            int firstRef, secondRef;

            VertLayout(int layoutType, int firstRef, int secondRef) {
                this.layoutType = layoutType;
                this.firstRef = firstRef;
                this.secondRef = secondRef;
            }

            public String toString() {
                return CommonUtils.format("{0} {1} {2}", new Object[] {LayoutItem.VERT_LAYOUT_LITERALS[layoutType],
                                                                       (new Integer(firstRef)),
                                                                       (new Integer(secondRef))});
            }
        };

        static public class HorizLayout {
            int layoutType;
            int firstRef, secondRef;

            HorizLayout(int layoutType, int firstRef, int secondRef) {
                this.layoutType = layoutType;
                this.firstRef = firstRef;
                this.secondRef = secondRef;
            }

            public String toString() {
                return CommonUtils.format("{0} {1} {2}", new Object[] {LayoutItem.HORIZ_LAYOUT_LITERALS[layoutType],
                                                                       (new Integer(firstRef)),
                                                                       (new Integer(secondRef))});
            }
        };

        /**
         * Tracks one animated child by its index in items. The index has to stay in step with
         * removals.
         */
        static protected class Movement {
            public int itemIndex;
            public Rect sourceRect;
            public Rect targetRect;
            public long  targetTime;
            public long  timeout;

            public Movement(int itemIndex, Rect sourceRect, Rect targetRect, long targetTime, long timeout) {
                this.itemIndex = itemIndex;
                this.sourceRect = sourceRect;
                this.targetRect = targetRect;
                this.targetTime = targetTime;
                this.timeout = timeout;
            }
        }

        protected Rect   itemsRect = new Rect();
        protected Rect   scrollRect = itemsRect;
        protected Rect   redrawRect = new Rect();
        protected ChildItemLayout[] items = new ChildItemLayout[10];
        protected int itemsCount = 0;
        protected ScrollData scrollData;
        protected Vector movements;
        protected int xScrollOffset, yScrollOffset;
        protected int flags;

        /**
         * Focuses given child {@link Item} of this {@link ItemContainer}, unfocusing the other
         * focusable children, and scrolls the item into view.
         *
         * @param item - exact {@link Item} reference.
         */
        protected void focus(Item item) {
            // Passing null only unfocuses the focusable children, and the container itself keeps
            // its focus.
            if (item != null)
                if (!getFocused()) setFocused(true);
            boolean wasChildFocused = false;
            // State 0x1000 marks that some child has focusable itemFlags 2 (see removeItem).
            // Without it there is nothing to unfocus.
            if ((state & 0x1000) != 0) {
                if (parent != null) {
                    for (int i = 0; i < itemsCount; i++) {
                        ChildItemLayout childItem = items[i];
                        if ((childItem.itemFlags & 2) != 0) {
                            if (childItem.item != item && childItem.item.getFocused()) {
                                wasChildFocused = true;
                                childItem.item.setFocused(false);
                            }
                        }
                    }
                }
            }
            if (item != null) {
                // notify of chosen item
                for (int i = 0, size = itemsCount; i < size; i++) {
                    ChildItemLayout childItem = items[i];
                    if (childItem.item == item) {
                        // visible field (focus rect) calculation
                        Rect focusedRect = childItem.item.rect().move(
                            (childItem.getFocusHoriz() * childItem.getAbsOffsetHoriz()),
                            (childItem.getFocusVert() * childItem.getAbsOffsetVert()));
                        makeRectVisible(focusedRect);
                        if (layoutItem != null)
                            layoutItem.onChildGotFocus(this, item, childItem.getFocusHoriz(),
                                childItem.getFocusVert());
                        break;
                    }
                }
            } else {
                // The listener hears of the loss only if a child actually lost focus, avoiding
                // spurious null notifications.
                if (wasChildFocused) {
                    // lost focus of the item
                    if (layoutItem != null)
                        layoutItem.onChildGotFocus(this, null, 0, 0);
                }
            }
        }

        /**
         * The rect must be in this container's content coordinates. It is modified in place:
         * trimmed to the view size, then moved into parent coordinates and passed up. Pass a rect
         * you don't need afterwards.
         */
        public void makeRectVisible(Rect rect) {
            if (scrollData != null) {
                boolean needsScrolling = false;
                int scrollToX = 0, scrollToY = 0;

                // The rect starts left of the view and ends before the view's right edge, so
                // scroll left to its left edge.
                if (rect.left < xScrollOffset && rect.right < xScrollOffset + width) {
                    needsScrolling = true;
                    if ((flags & 0x10) == 0) {
                        scrollToX = rect.left;
                        // If the rect is wider than the view, its right edge is aligned instead,
                        // and the rect is trimmed to that visible part. With width 100 and rect
                        // 0..150, scrollToX becomes 50, and the rect becomes 50..150.
                        if (rect.getWidth() > width) scrollToX = rect.left = rect.right - width;
                        scrollToY = yScrollOffset;
                        // Vertical position is adjusted too, but only if vertical scrolling is
                        // enabled (state 0x100). Otherwise the current Y is kept.
                        if ((state & 0x100) != 0) {
                            if (rect.top < scrollToY) scrollToY = rect.top;
                            else if (rect.bottom > scrollToY + height) scrollToY =
                                    rect.bottom - height;
                        }
                    } else {
                        // centered scrolling
                        scrollToX = rect.getCenterX();
                        scrollToY = rect.getCenterY();
                    }
                } else if (rect.right > xScrollOffset + width && rect.left > xScrollOffset) {
                    needsScrolling = true;
                    if ((flags & 0x10) == 0) {
                        scrollToX = rect.right - width;
                        if (rect.getWidth() > width) {
                            scrollToX = rect.left;
                            rect.right = rect.left + width;
                        }
                        scrollToY = yScrollOffset;
                        if ((state & 0x100) != 0) {
                            if (rect.top < scrollToY) scrollToY = rect.top;
                            else if (rect.bottom > scrollToY + height) scrollToY =
                                    rect.bottom - height;
                        }
                    } else {
                        // centered scrolling
                        scrollToX = rect.getCenterX();
                        scrollToY = rect.getCenterY();
                    }
                } else {
                    // The rect is already in horizontal range. A too-wide rect is clipped to the
                    // current view, so parents don't try to scroll for the hidden part.
                    if (rect.getWidth() > width) {
                        rect.left = xScrollOffset;
                        rect.right = xScrollOffset + width;
                    }
                }

                // The vertical pass mirrors the horizontal one. Its targets override any set by
                // the horizontal pass, so when both axes need scrolling, the later vertical branch
                // decides X as well.
                if (rect.top < yScrollOffset && rect.bottom < yScrollOffset + height) {
                    needsScrolling = true;
                    if ((flags & 0x10) == 0) {
                        scrollToY = rect.top;
                        if (rect.getHeight() > height) scrollToY = rect.top = rect.bottom - height;
                        scrollToX = xScrollOffset;
                        if ((state & 0x80) != 0) {
                            if (rect.left < scrollToX) scrollToX = rect.left;
                            else if (rect.right > scrollToX + width) scrollToX =
                                    rect.right - width;
                        }
                    } else {
                        // centered scrolling
                        scrollToX = rect.getCenterX();
                        scrollToY = rect.getCenterY();
                    }
                } else if (rect.bottom > yScrollOffset + height && rect.top > yScrollOffset) {
                    needsScrolling = true;
                    if ((flags & 0x10) == 0) {
                        scrollToY = rect.bottom - height;
                        if (rect.getHeight() > height) {
                            scrollToY = rect.top;
                            rect.bottom = rect.top + height;
                        }
                        scrollToX = xScrollOffset;
                        if ((state & 0x80) != 0) {
                            if (rect.left < scrollToX) scrollToX = rect.left;
                            else if (rect.right > scrollToX + width) scrollToX =
                                    rect.right - width;
                        }
                    } else {
                        // centered scrolling
                        scrollToX = rect.getCenterX();
                        scrollToY = rect.getCenterY();
                    }
                } else {
                    if (rect.getHeight() > height) {
                        rect.top = yScrollOffset;
                        rect.bottom = yScrollOffset + height;
                    }
                }

                // A scroll is animated over 500 ms. When the rect is already in view, any running
                // scroll is stopped.
                if (!needsScrolling) scrollData.stopScroll();
                else scrollData.scroll(scrollToX, scrollToY, 500L);
            }
            // The rect moves from content space into parent space: it is offset by this
            // container's position minus the current scroll. The parent can then bring the same
            // area into its own view.
            if (parent != null) {
                rect.move(x - xScrollOffset, y - yScrollOffset);
                parent.makeRectVisible(rect);
            }
        }

        /**
         * A rect counts as visible when an edge falls within the view on each axis, and every
         * ancestor agrees. The rect is moved in place into parent coordinates while checking.
         */
        public boolean isVisible(Rect rect) {
            boolean isVisible = false;
            if ((rect.left >= xScrollOffset && rect.left < xScrollOffset + width ||
                 rect.right >= xScrollOffset && rect.right < xScrollOffset + width) &&
                (rect.top >= yScrollOffset && rect.top < yScrollOffset + height ||
                 rect.bottom >= yScrollOffset && rect.bottom < yScrollOffset + height)) {
                isVisible = true;
            }
            if (parent != null && isVisible) {
                rect.move(x - xScrollOffset, y - yScrollOffset);
                isVisible = parent.isVisible(rect);
            }
            return isVisible;
        }

        /**
         * Requires the whole rect inside the view here and in every ancestor. The rect is modified
         * in place, the same way as in isVisible.
         */
        public boolean isFullyVisible(Rect rect) {
            boolean isVisible = true;
            if (rect.left < xScrollOffset || rect.right > xScrollOffset + width ||
                rect.top < yScrollOffset || rect.bottom > yScrollOffset + height) {
                isVisible = false;
            }
            if (parent != null && isVisible) {
                rect.move(x - xScrollOffset, y - yScrollOffset);
                isVisible = parent.isFullyVisible(rect);
            }
            return isVisible;
        }

        protected int itemById(String id) {
            if (id.equalsIgnoreCase("parent")) return -2;
            else if (id.equalsIgnoreCase("previous")) return -3;
            // Ids are matched from the last child backwards, so with duplicate ids the most
            // recently appended child wins. The keywords "parent" (-2) and "previous" (-3) ignore
            // case, but child ids are compared case-sensitively. -1 means no match.
            for (int i = itemsCount - 1; i >= 0; i--) {
                ChildItemLayout childItem = items[i];
                if (childItem.item.id != null && childItem.item.id.compareTo(id) == 0) return i;
            }
            return -1;
        }

        protected int itemByRef(Item item) {
            for (int i = itemsCount - 1; i >= 0; i--) {
                ChildItemLayout childItem = items[i];
                if (childItem.item == item) return i;
            }
            return -1;
        }

        /**
         * Searches depth-first through nested containers and returns the first match in child
         * order. This order differs from itemById, which checks only direct children from the end.
         */
        public LayoutItem findItem(String id) {
            for (int i = 0; i < itemsCount; i++) {
                ChildItemLayout childItem = items[i];
                if (childItem.item.id != null && childItem.item.id.compareTo(id) == 0)
                    return childItem.item.getLayoutItem();
                if (childItem.item instanceof ItemContainer) {
                    LayoutItem item = ((ItemContainer) childItem.item).findItem(id);
                    if (item != null) return item;
                }
            }
            return null;
        }

        public Item getItem(int index) {
            return items[index].item;
        }

        /**
         * Children are kept but reset. Scroll state, timer and animations are discarded, and
         * scrollRect falls back to itemsRect.
         */
        public void reset() {
            super.reset();
            itemsRect.reset();
            redrawRect.reset();
            scrollRect = itemsRect;
            scrollData = null;
            xScrollOffset = yScrollOffset = 0;
            stopTimer();
            movements = null;
            state &= ~0xc00;
            for (int i = 0, size = itemsCount; i < size; i++)
                items[i].item.reset();
        }

        public void setSize(int width, int height) {
            // Relayout runs when the size changes, when a child change is pending, or when state
            // bit 0x20 is set. Otherwise the call does nothing.
            if (this.width != width || this.height != height || getItemChanged() || (state & 0x20) != 0) {
                int prevWidth = this.width, prevHeight = this.height;
                // Clears the bit that layoutItems(false) sets, so the request is consumed by this
                // layout.
                state &= ~8;
                this.width = width;
                this.height = height;

                // create temp rectangle to calculate margins
                itemsRect.setRect(0, 0, 0, 0);
                scrollRect = itemsRect;
                int rectFlags = 0x77;
                if ((flags & 0xc) != 0)
                    rectFlags &= ~0x7;
                if ((flags & 0xc) != 0)
                    rectFlags &= ~0x70;

                Rect parentRect = Rect.newRect(0, 0, width, height);
                // try to layout children
                boolean allItemsDefined = false;
                boolean firstRound = true;
                // Layout repeats until every child reports defined. The first round lays out all
                // children. Later rounds retry only the undefined ones, because a child can depend
                // on a sibling that is defined later in the array. The loop ends only once
                // calcLayout defines every child.
                while (!allItemsDefined) {
                    allItemsDefined = true;
                    for (int i = 0; i < itemsCount; i++) {
                        ChildItemLayout childItem = items[i];
                        if (firstRound || !childItem.isDefined()) {
                            rectFlags = calcLayout(parentRect, rectFlags, childItem, i, true);
                            if (childItem.isDefined()) {
                                int countHoriz = childItem.getCountHoriz(),
                                    countVert = childItem.getCountVert();
                                // A replica child covers countHoriz x countVert copies. The last
                                // copy sits at (count - 1) * absolute offset. For example, left
                                // 10, right 50, countHoriz 3 and absOffsetHoriz 40 give xOffset
                                // 80, so the joined span is 10..130. min/max keep the span correct
                                // when offsets are negative.
                                if (countHoriz > 0 && countVert > 0) {
                                    int xOffset = 0;
                                    if (--countHoriz >= 0)
                                        xOffset = (countHoriz * childItem.getAbsOffsetHoriz());
                                    int yOffset = 0;
                                    if (--countVert >= 0)
                                        yOffset = (countVert * childItem.getAbsOffsetVert());
                                    itemsRect.join(
                                        Math.min(childItem.calcedRect.left,
                                                 childItem.calcedRect.left + xOffset),
                                        Math.max(childItem.calcedRect.right,
                                                 childItem.calcedRect.right + xOffset),
                                        Math.min(childItem.calcedRect.top,
                                                 childItem.calcedRect.top + yOffset),
                                        Math.max(childItem.calcedRect.bottom,
                                                 childItem.calcedRect.bottom + yOffset));
                                    // Flag 1 (and 2 for height) grows the container to fit its
                                    // content. parentRect follows itemsRect, so children laid out
                                    // later measure against the enlarged bounds.
                                    if ((flags & 1) != 0 &&
                                         this.width < itemsRect.getWidth()) {
                                        this.width = itemsRect.getWidth();
                                        parentRect.left = itemsRect.left;
                                        parentRect.right = itemsRect.right;
                                    }
                                    if ((flags & 2) != 0 &&
                                        this.height < itemsRect.getHeight()) {
                                        this.height = itemsRect.getHeight();
                                        parentRect.top = itemsRect.top;
                                        parentRect.bottom = itemsRect.bottom;
                                    }
                                }
                            } else allItemsDefined = false;
                        }
                    }
                    // Flag 4 (and 8 for height) shrinks the container to its content once per
                    // round, after all children in that round are placed.
                    if ((flags & 4) != 0 &&
                         this.width > itemsRect.getWidth()) {
                        this.width = itemsRect.getWidth();
                        parentRect.left = itemsRect.left;
                        parentRect.right = itemsRect.right;
                    }
                    if ((flags & 8) != 0
                        && this.height > itemsRect.getHeight()) {
                        this.height = itemsRect.getHeight();
                        parentRect.top = itemsRect.top;
                        parentRect.bottom = itemsRect.bottom;
                    }
                    // Later rounds use the full 0x77 rectFlags, dropping the masking applied for
                    // flags 0xc before the first round.
                    rectFlags = 0x77;
                    firstRound = false;
                }
                initScrolling();
                super.onChildrenLayout();
                // onSizeChanged fires only if the final size differs from the size before this
                // call, or if bit 0x20 forces it. Children-layout notification always fires.
                if (prevWidth != this.width || prevHeight != this.height ||
                    (state & 0x20) != 0)
                    super.onSizeChanged();
            }
        }

        protected void setScrollLine(int originX, int originY, double angle) {
            if (scrollData == null) scrollData = new ScrollData();
            scrollData.lineSet = true;
            scrollData.originX = originX;
            scrollData.originY = originY;
            scrollData.angle = angle;
        }

        /**
         * An axis scrolls when content exceeds the view or when flag 0x80/0x100 forces it. Flag
         * 0x2000 leaves both scroll bits cleared. A zero width or height skips everything.
         */
        protected void initScrolling() {
            state &= ~0x80;
            state &= ~0x100;
            if (width > 0 && height > 0) {
                if ((flags & 0x2000) == 0) {
                    // init scrolling
                    state |= (width < scrollRect.getWidth() || (flags &
                             0x80) != 0 ? 0x80 : 0);
                    state |= (height < scrollRect.getHeight() || (flags &
                             0x100) != 0 ? 0x100 : 0);
                }
                // Flag 0x10 (centered scrolling) keeps ScrollData even when neither axis is
                // scrollable.
                if (scrollData == null && ((state & 0x80) != 0 ||
                    (state & 0x100) != 0 || (flags & 0x10) != 0)) {
                    scrollData = new ScrollData();
                    if (isReplica()) {
                    }
                } else if ((state & 0x80) == 0 && (state & 0x100) == 0) {
                    scrollData = null;
                }
                if (scrollData != null) {
                    scrollData.init();
                } else {
                    // without scrolling, reset offsets that leave the items out of view
                    boolean wasScrolled = false;
                    // With no scroller, an offset that leaves content outside the view snaps back
                    // to the content's top-left edge. The change is reported through onScroll and
                    // then redrawn.
                    if ((state & 0x80) == 0 && (scrollRect.left < xScrollOffset ||
                        scrollRect.right > xScrollOffset + width)) {
                        wasScrolled = true;
                        xScrollOffset = scrollRect.left;
                    }
                    if ((state & 0x100) == 0 && (scrollRect.top < yScrollOffset ||
                        scrollRect.bottom > yScrollOffset + height)) {
                        wasScrolled = true;
                        yScrollOffset = scrollRect.top;
                    }
                    if (wasScrolled) {
                        if (layoutItem != null) layoutItem.onScroll(this);
                        redraw();
                    }
                }
            }
        }

        public void clearItems() {
            // Children are removed from the end backwards, so earlier indices stay valid during
            // removal.
            for (int i = itemsCount - 1; i >= 0; i--) {
                ChildItemLayout childItem = items[i];
                removeItemsElementAt(i);
                childItem.item.setFocused(false);
                childItem.item.onRemove();
            }
            if (movements != null) {
                for (int i = 0, size = movements.size(); i < size; i++) {
                    Movement movement = (Movement)movements.elementAt(i);
                    items[movement.itemIndex].item.setAnimated(false);
                }
                movements.removeAllElements();
            }
            setItemChanged();
            // No children remain, so the summary bits for focusable (0x1000) and 0x10-flagged
            // (0x200) children are cleared.
            state &= ~0x1200;
        }

        public void layoutItems() {
            layoutItems(true);
        }

        /**
         * With false, the parent is not told of the change. Bit 8 is set and setSize clears it.
         */
        public void layoutItems(boolean isChangeParent) {
            if (isChangeParent) setItemChanged();
            else state |= 8;
            setSize(width, height);
            redraw();
        }

        public boolean removeItem(Item item) {
            int index = itemByRef(item);
            if (index >= 0) {
                removeItem(index);
                return true;
            }
            return false;
        }

        public boolean removeItem(String id) {
            int index = itemById(id);
            if (index >= 0) {
                removeItem(index);
                return true;
            }
            return false;
        }

        /**
         * Removes item of this <code>Control</code> with given index.
         * Moves focus to previous active item.
         *
         * @param index - index of item to remove.
         */
        public void removeItem(int index) {
            // reset native input
            MainControl.sInstance.resetNativeInput();
            // Native input is reset before the index check, so it happens even for an out-of-range
            // index.
            if (index < 0 || index >= itemsCount) return;

            if (movements != null) {
                for (int i = movements.size() - 1; i >= 0; i--) {
                    Movement movement = (Movement)movements.elementAt(i);
                    if (movement.itemIndex == index) {
                        items[movement.itemIndex].item.setAnimated(false);
                        movements.removeElementAt(i);
                        break;
                    }
                }
            }

            ChildItemLayout item = items[index];
            // The child is detached before its slot is removed, and onRemove is called only after
            // focus has been moved.
            item.item.setParent(null);
            removeItemsElementAt(index);
            // Layout references are child indices, so every reference at or above the removed slot
            // shifts down by one to keep pointing at the same child. Negative references (-1, -2
            // parent, -3 previous) are always below a valid index and stay unchanged.
            for (int i = index; i < itemsCount; i++) {
                ChildItemLayout childItem = items[i];
                if (childItem.horizLayout != null) {
                    if (childItem.horizLayout.firstRef >= index) --childItem.horizLayout.firstRef;
                    if (childItem.horizLayout.secondRef >= index) --childItem.horizLayout.secondRef;
                }
                if (childItem.vertLayout != null) {
                    if (childItem.vertLayout.firstRef >= index) --childItem.vertLayout.firstRef;
                    if (childItem.vertLayout.secondRef >= index) --childItem.vertLayout.secondRef;
                }
            }

            if (item.item.getFocused()) {
                item.item.setFocused(false);

                // Focus passes to the nearest earlier child that is focusable and enabled, with
                // its replica cell reset to 0,0. Flag 0x40 disables this, and if no such child
                // exists, nothing gets focus.
                if ((state & 0x1000) != 0 &&
                    (flags & 0x40) == 0) {
                    ChildItemLayout lastChild = null;
                    // look for previous focusable child
                    for (int i = index - 1; i >= 0; i--) {
                        ChildItemLayout otherItem = items[i];
                        if ((otherItem.itemFlags & 2) != 0 &&
                            otherItem.item.getEnabled()) {
                            lastChild = otherItem;
                            break;
                        }
                    }
                    if (lastChild != null) {
                        lastChild.setFocusHoriz(0);
                        lastChild.setFocusVert(0);
                        lastChild.item.setFocused(true);
                    }
                }
            }
            item.item.onRemove();

            // The summary bits are rebuilt only if the removed child fed one of them. The scan
            // stops as soon as both bits are set again.
            if ((state & 0x200) != 0 &&
                (item.itemFlags & 0x10) != 0 ||
                (state & 0x1000) != 0 &&
                (item.itemFlags & 2) != 0) {
                state &= ~0x1200;
                for (int i = 0; i < itemsCount &&
                     (state & 0x1200) != 0x1200; i++) {
                    int itemFlags = items[i].itemFlags;
                    if ((itemFlags & 0x10) != 0)
                        state |= 0x200;
                    if ((itemFlags & 2) != 0)
                        state |= 0x1000;
                }
            }
        }

        public HorizLayout newHorizLayout(int layoutType) {
            return newHorizLayout(layoutType, null, null);
        }

        public HorizLayout newHorizLayout(int layoutType, String firstRef) {
            return newHorizLayout(layoutType, firstRef, null);
        }

        /**
         * Creates new <code>HorizLayout</code> object by given references.
         *
         * @param layoutType - layout type.
         * @param firstRef - id of first <code>Item</code> reference.
         * @param secondRef - id of second <code>Item</code> reference.
         * @return <code>HorizLayout</code> object.
         */
        public HorizLayout newHorizLayout(int layoutType, String firstRef, String secondRef) {
            // With no id given, the reference defaults to -2, the parent. An id that matches no
            // child gives -1 from itemById.
            int first = -2;
            if (firstRef != null && firstRef.length() > 0)
                first = itemById(firstRef);

            int second = -2;
            if (secondRef != null && secondRef.length() > 0)
                second = itemById(secondRef);
            return new HorizLayout(layoutType, first, second);
        }

        public VertLayout newVertLayout(int layoutType) {
            return newVertLayout(layoutType, null, null);
        }

        public VertLayout newVertLayout(int layoutType, String firstRef) {
            return newVertLayout(layoutType, firstRef, null);
        }

        /**
         * Creates new <code>VertLayout</code> object by given references.
         *
         * @param layoutType - layout type.
         * @param firstRef - id of first <code>Item</code> reference.
         * @param secondRef - id of second <code>Item</code> reference.
         * @return <code>VertLayout</code> object.
         */
        public VertLayout newVertLayout(int layoutType, String firstRef, String secondRef) {
            // Same rule as newHorizLayout: a missing or empty id means the parent (-2), and an
            // unknown id gives -1.
            int first = -2;
            if (firstRef != null && firstRef.length() > 0)
                first = itemById(firstRef);

            int second = -2;
            if (secondRef != null && secondRef.length() > 0)
                second = itemById(secondRef);
            return new VertLayout(layoutType, first, second);
        }

        /**
         * Appends new <code>Item</code> to this Control.
         *
         * @param item - added <code>Item</code> object.
         * @param hLayout - horizontal layout.
         * @param vLayout - vertical layout.
         * @param width - item width.
         * @param height - item height.
         * @param margins - item margins.
         * @param itemFlags - layout flags of <code>Item</code> object.
         */
        public void appendItem(Item item, HorizLayout hLayout, VertLayout vLayout,
                               int width, int height, Rect margins, int itemFlags) {
            appendItem(new ChildItemLayout(item, hLayout, vLayout, width, height, margins,
                                           itemFlags));
        }

        /**
         * Replica status spreads to every current child. Children appended later are not marked by
         * this call.
         */
        protected void setReplica() {
            super.setReplica();
            for (int i = 0; i < itemsCount; i++) {
                ChildItemLayout childItem = items[i];
                childItem.item.setReplica();
            }
        }

        /**
         * Appends new <code>Item</code> as a replica that is repeated in columns and rows.
         *
         * @param item - added <code>Item</code> object.
         * @param hLayout - horizontal layout.
         * @param vLayout - vertical layout.
         * @param width - item width.
         * @param height - item height.
         * @param margins - item margins.
         * @param itemFlags - layout flags of <code>Item</code> object.
         * @param countHoriz - horizontal columns repeat count.
         * @param countVert - vertical rows repeat count.
         * @param offsetHoriz - horizontal offset on columns repeat.
         * @param offsetVert - vertical offset on rows repeat.
         * @param isAbsolute - determines whether offset is relative or absolute.
         */
        public void appendReplicaItem(Item item, HorizLayout hLayout, VertLayout vLayout,
                                      int width, int height, Rect margins, int itemFlags,
                                      int countHoriz, int countVert, int offsetHoriz,
                                      int offsetVert, boolean isAbsolute) {
            ReplicaChildItemLayout childItem = new ReplicaChildItemLayout(
                item, hLayout, vLayout, width, height, margins, itemFlags);
            // The item is marked as a replica before it is added. isAbsolute chooses which offset
            // pair is stored, and the other pair keeps its default.
            item.setReplica();
            childItem.countHoriz = countHoriz;
            childItem.countVert = countVert;
            if (isAbsolute) {
                childItem.absOffsetHoriz = offsetHoriz;
                childItem.absOffsetVert = offsetVert;
            } else {
                childItem.offsetHoriz = offsetHoriz;
                childItem.offsetVert = offsetVert;
            }
            appendItem(childItem);
        }
    }

}
