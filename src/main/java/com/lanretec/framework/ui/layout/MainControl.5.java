package com.lanretec.framework.ui.layout;
import com.lanretec.framework.utils.SCTimer;

public abstract class MainControl {
    protected static MainControl sInstance;

    public abstract static class ItemContainer extends Item implements SCTimer.SCTimerListener {

        protected EffectData effect;

        protected int flags;

        protected ScrollData scrollData;

        protected int xScrollOffset;
        protected int yScrollOffset;

        protected Rect itemsRect = new Rect();
        protected Rect scrollRect = itemsRect;
        protected ChildItemLayout[] items = new ChildItemLayout[10];
        protected int itemsCount = 0;

        protected class ScrollData {

            public int scrollType = 0;

            public boolean isDrag;
            public boolean isDown;

            public int xDownScroll;
            public int xDownPos;
            public int xOrigin;
            public int xPageOrigin;
            public int xPageOffset;
            public float xScrollDelta;
            public int xScrollSpeed;
            public int xScrollTarget;
            public int yDownScroll;
            public int yDownPos;
            public int yOrigin;
            public int yPageOrigin;
            public int yPageOffset;
            public float yScrollDelta;
            public int yScrollSpeed;
            public int yScrollTarget;
            public long scrollTime;
            public long scrollTimeout;
            public boolean wasNotYetReleased;

            double angle;

            boolean lineSet;

            int originX;
            int originY;

            public void init() {
                if ((flags & 0x10) == 0) {
                    boolean isScrolled = false;
                    int xScrollOffset = ItemContainer.this.xScrollOffset;
                    // With state 0x80, an offset past the far end is clamped to the maximum
                    // through an animated scroll call. Without it, content that does not fit the
                    // view resets the offset straight to the start.
                    if (((state & 0x80) != 0) && ItemContainer.this.xScrollOffset > (scrollRect.right - width)) {
                        xScrollOffset = (scrollRect.right - width);
                    } else if (((state & 0x80) == 0) && (scrollRect.left < ItemContainer.this.xScrollOffset || scrollRect.right > ItemContainer.this.xScrollOffset + width)) {
                        isScrolled = true;
                        ItemContainer.this.xScrollOffset = scrollRect.left;
                    }
                    int yScrollOffset = ItemContainer.this.yScrollOffset;
                    if (((state & 0x100) != 0) && ItemContainer.this.yScrollOffset > (scrollRect.bottom - height)) {
                        yScrollOffset = (scrollRect.bottom - height);
                    } else if (((state & 0x100) == 0) && (scrollRect.top < ItemContainer.this.yScrollOffset || scrollRect.bottom > ItemContainer.this.yScrollOffset + height)) {
                        isScrolled = true;
                        ItemContainer.this.yScrollOffset = scrollRect.top;
                    }
                    // A reset assigned directly to the field only needs a notify and a redraw. Any
                    // other change to the local offset goes through scroll() with no timeout.
                    if (xScrollOffset == ItemContainer.this.xScrollOffset && yScrollOffset == ItemContainer.this.yScrollOffset) {
                        if (isScrolled) {
                            if (layoutItem != null) {
                                layoutItem.onScroll(ItemContainer.this);
                            }
                            redraw();
                        }
                    } else {
                        scroll(xScrollOffset, yScrollOffset, 0);
                    }
                } else {
                    // paging: the page size is the extent of the focusable children that fit on one screen
                    int left = scrollRect.left;
                    int right = scrollRect.left;
                    int top = scrollRect.top;
                    int bottom = scrollRect.top;
                    int count = itemsCount;
                    for (int i = 0; i < count; i++) {
                        ChildItemLayout item = items[i];
                        if (((item.itemFlags & 2) != 0) && item.item.getVisible()) {
                            Item curItem = item.item;
                            int countHoriz = item.getCountHoriz();
                            for (int countX = 0; countX < countHoriz; countX++) {
                                int curOffsetX = countX * item.getAbsOffsetHoriz();
                                int curRight = curItem.right() + curOffsetX;
                                // Only repetitions whose far edge is within one view width of the
                                // start count toward the page. With view width 240 and right edges
                                // 100, 200 and 300, the page is 200 wide.
                                if (curRight - left < width) {
                                    if (right < curRight) {
                                        right = curRight;
                                    }
                                }
                            }
                            int countVert = item.getCountVert();
                            for (int countY = 0; countY < countVert; countY++) {
                                int curOffsetY = countY * item.getAbsOffsetVert();
                                int curBottom = curItem.bottom() + curOffsetY;
                                if (curBottom - top < height) {
                                    if (bottom < curBottom) {
                                        bottom = curBottom;
                                    }
                                }
                            }
                        }
                    }
                    xPageOffset = right - left;
                    yPageOffset = bottom - top;
                    // This centres the page in the view. For the example above, the origin becomes
                    // 0 - (240-200)/2 = -20.
                    left -= (width - xPageOffset) / 2;
                    xOrigin = xPageOrigin = left;
                    top -= (height - yPageOffset) / 2;
                    yOrigin = yPageOrigin = top;
                    scroll(xScrollOffset, yScrollOffset, 0);
                }
            }

            public boolean isDragScrolling() {
                return isDrag;
            }

            private int normalizeX(int x, int y) {
                x -= originX;
                y -= originY;
                // This is the x of the projection of the point onto the line: the dot product with
                // the unit direction, times cos. At angle 0 this returns x unchanged, and
                // normalizeY returns originY.
                return originX + roundFloat((float) ((x * Math.cos(angle) + y * Math.sin(angle)) * Math.cos(angle)));
            }

            private int normalizeY(int x, int y) {
                x -= originX;
                y -= originY;
                return originY + roundFloat((float) ((x * Math.cos(angle) + y * Math.sin(angle)) * Math.sin(angle)));
            }

            // wraps the offset around the scroll area when cyclic scrolling is enabled
            private void setOffset(int x, int y) {
                int xDiffC = 0;
                int yDiffC = 0;
                if (lineSet) {
                    int ox = x;
                    // The point is projected onto the line through originX/originY at the given
                    // angle before any wrap test. The original x is kept in ox because normalizeY
                    // needs the unprojected x.
                    x = normalizeX(x, y);
                    y = normalizeY(ox, y);
                    if ((flags & 0x1800) != 0) {
                        if (x > scrollRect.right - width || x < scrollRect.left || y > scrollRect.bottom - height || y < scrollRect.top) {
                            xDiffC = (x - scrollRect.left) / (scrollRect.getWidth() - width);
                            if (x < scrollRect.left) {
                                xDiffC--;
                            }
                            yDiffC = (y - scrollRect.top) / (scrollRect.getHeight() - height);
                            if (y < scrollRect.top) {
                                yDiffC--;
                            }
                            int xDiff;
                            int yDiff;
                            // When scrolling along a line, the axis that overflowed by more
                            // periods sets the shift. The other axis shift comes from the tangent
                            // of the angle, so the wrapped point stays on the line. Both cycle
                            // counts are then set equal, with the sign of the move along the line.
                            if (Math.abs(xDiffC) > Math.abs(yDiffC)) {
                                xDiff = xDiffC * (scrollRect.getWidth() - width);
                                yDiff = roundFloat((float) (xDiff * Math.sin(angle) / Math.cos(angle)));
                                if ((xDiff / Math.cos(angle)) > 0) {
                                    xDiffC = Math.abs(xDiffC);
                                    yDiffC = xDiffC;
                                } else {
                                    xDiffC = -Math.abs(xDiffC);
                                    yDiffC = xDiffC;
                                }
                            } else {
                                yDiff = yDiffC * (scrollRect.getHeight() - height);
                                xDiff = roundFloat((float) (yDiff * Math.cos(angle) / Math.sin(angle)));
                                if ((yDiff / Math.sin(angle)) > 0) {
                                    xDiffC = Math.abs(yDiffC);
                                    yDiffC = xDiffC;
                                } else {
                                    xDiffC = -Math.abs(yDiffC);
                                    yDiffC = xDiffC;
                                }
                            }
                            xScrollTarget -= xDiff;
                            xDownScroll -= xDiff;
                            x -= xDiff;
                            yScrollTarget -= yDiff;
                            yDownScroll -= yDiff;
                            y -= yDiff;
                        }
                    }
                } else {
                    if (((flags & 0x800) != 0) && (x > scrollRect.right - width || x < scrollRect.left)) {
                        // Cyclic wrap for one axis. Java division truncates toward zero, so a
                        // point left of the start needs one extra decrement. With scrollRect.left
                        // 0, scrollRect width 1000 and view width 200, the period is 800: x=900
                        // gives xDiffC 1 and x becomes 100; x=-100 gives 0, then -1, and x becomes
                        // 700.
                        xDiffC = (x - scrollRect.left) / (scrollRect.getWidth() - width);
                        if (x < scrollRect.left) {
                            xDiffC--;
                        }
                        int xDiff = xDiffC * (scrollRect.getWidth() - width);
                        xScrollTarget -= xDiff;
                        // The target and the drag anchor shift by the same period as x. That way a
                        // running animation or drag carries on from the wrapped position instead
                        // of jumping back.
                        xDownScroll -= xDiff;
                        x -= xDiff;
                    }
                    if (((flags & 0x1000) != 0) && (y > scrollRect.bottom - height || y < scrollRect.top)) {
                        yDiffC = (y - scrollRect.top) / (scrollRect.getHeight() - height);
                        if (y < scrollRect.top) {
                            yDiffC--;
                        }
                        int yDiff = yDiffC * (scrollRect.getHeight() - height);
                        yScrollTarget -= yDiff;
                        yDownScroll -= yDiff;
                        y -= yDiff;
                    }
                }
                internalSetOffset(x, y);
                if (layoutItem != null) {
                    // onScrollCycled is only reported when a wrap actually happened. onScroll is
                    // reported on every offset change.
                    if (xDiffC != 0 || yDiffC != 0) {
                        layoutItem.onScrollCycled(ItemContainer.this, xDiffC, yDiffC);
                    }
                    layoutItem.onScroll(ItemContainer.this);
                }
                redraw();
            }
        }

        @Override
        protected boolean onKey(int keyEvent, int keyCode) {
            // In state 0xc00 every key is consumed and nothing reaches the children.
            if ((state & 0xc00) != 0) {
                return true;
            }
            boolean handled = false;
            ChildItemLayout focusedChild = null;
            boolean hasFocusable = false;
            if ((state & 0x1000) != 0) {
                // Children are scanned from the last to the first. Only the focused, enabled,
                // focusable child gets the key first.
                for (int i = itemsCount - 1; i >= 0 && focusedChild == null; i--) {
                    ChildItemLayout child = items[i];
                    if (((child.itemFlags & 2) != 0) && child.item.getEnabled()) {
                        hasFocusable = true;
                        if (child.item.getFocused()) {
                            focusedChild = child;
                            if (child.item.onKey(keyEvent, keyCode)) {
                                handled = true;
                                break;
                            }
                        }
                    }
                }
            }
            // Non-focusable children are offered the key only when the container has no enabled
            // focusable child at all.
            if (!handled && !hasFocusable) {
                for (int i = itemsCount - 1; i >= 0; i--) {
                    ChildItemLayout child = items[i];
                    if (child.item.getEnabled() && child.item.onKey(keyEvent, keyCode)) {
                        handled = true;
                        break;
                    }
                }
            }
            if (!handled && layoutItem != null && layoutItem.onKey(this, keyEvent, keyCode)) {
                handled = true;
            }
            boolean noMoreFocusable = true;
            // Focus navigation runs only for keyEvent 1 and only when no one has consumed the key
            // yet.
            if (!handled && ((state & 0x1000) != 0) && keyEvent == 1) {
                Rect focusRect = null;
                if (focusedChild != null) {
                    focusRect = focusedChild.item.rect().move(focusedChild.getAbsOffsetHoriz() * focusedChild.getFocusHoriz(),
                            focusedChild.getAbsOffsetVert() * focusedChild.getFocusVert());
                }
                int nextIndex = -1;
                int[] repIndices = new int[2];
                switch (keyCode) {
                    case -7:
                        // With no focused child, the start rectangle is placed just outside the
                        // edge opposite the direction of travel. The search then picks the first
                        // item from that edge.
                        if (focusRect == null) {
                            focusRect = Rect.newRect(itemsRect.getWidth(), 0, 0, itemsRect.getHeight());
                        }
                        nextIndex = findItemInDirection(focusRect, 0, repIndices);
                        break;
                    case -6:
                        if (focusRect == null) {
                            focusRect = Rect.newRect(-1, 0, 0, itemsRect.getHeight());
                        }
                        nextIndex = findItemInDirection(focusRect, 1, repIndices);
                        break;
                    case -4:
                        if (focusRect == null) {
                            focusRect = Rect.newRect(0, -1, itemsRect.getWidth(), 0);
                        }
                        nextIndex = findItemInDirection(focusRect, 3, repIndices);
                        break;
                    case -3:
                        if (focusRect == null) {
                            focusRect = Rect.newRect(0, itemsRect.getHeight(), itemsRect.getWidth(), 0);
                        }
                        nextIndex = findItemInDirection(focusRect, 2, repIndices);
                        break;
                    default:
                        break;
                }
                if (nextIndex != -1) {
                    noMoreFocusable = false;
                    ChildItemLayout next = items[nextIndex];
                    // Moving within the same replica to another cell also counts as a focus
                    // change.
                    if (next != focusedChild || next.getFocusHoriz() != repIndices[0] || next.getFocusVert() != repIndices[1]) {
                        boolean changeFocus = (flags & 0x20) != 0;
                        // Without flag 0x20, focus only moves to a child that is fully inside the
                        // current view. Otherwise the key falls through to scrolling.
                        if (!changeFocus) {
                            // only move the focus to a child that is fully visible
                            Rect visible = next.item.rect()
                                    .move(repIndices[0] * next.getAbsOffsetHoriz(), repIndices[1] * next.getAbsOffsetVert())
                                    .intersection(xScrollOffset, xScrollOffset + width, yScrollOffset, yScrollOffset + height);
                            changeFocus = visible.getWidth() == next.item.getWidth() && visible.getHeight() == next.item.getHeight();
                        }
                        if (changeFocus) {
                            // The focus is cleared first so that setFocused(true) fires again for
                            // the newly selected cell of an already focused replica.
                            if (next.item.getFocused()) {
                                next.item.setFocused(false);
                            }
                            next.setFocusHoriz(repIndices[0]);
                            next.setFocusVert(repIndices[1]);
                            next.item.setFocused(true);
                            handled = true;
                        }
                    }
                }
            }
            if (scrollData != null) {
                // keyEvent 2 always releases a key-driven scroll, even if the key was handled
                // above.
                if (keyEvent == 2) {
                    scrollData.releaseScroll();
                } else if (!handled && (((flags & 0x20) == 0) || noMoreFocusable)) {
                    handled = scrollData.handleKey(keyEvent, keyCode);
                }
            }
            // Flag 0x400 makes the container consume every key, whether or not it was handled.
            if ((flags & 0x400) != 0) {
                handled = true;
            }
            return handled;
        }

        @Override
        protected boolean onTouch(int touchEvent, int x, int y) {
            if ((state & 0xc00) != 0) {
                return true;
            }
            if (super.onTouch(touchEvent, x, y)) {
                return true;
            }
            boolean handled = false;
            boolean hasFocusable = false;
            // Event 5 and an active drag scroll bypass the children and go straight to scroll
            // handling.
            if (touchEvent != 5 && (scrollData == null || !scrollData.isDragScrolling())) {
                // Touch coordinates are turned into the children's content space, which includes
                // the current scroll offset.
                int childrenX = xScrollOffset + x - this.x;
                int childrenY = yScrollOffset + y - this.y;
                boolean drawFirst = (state & 0x200) != 0;
                boolean check = false;
                // The first pass takes children without item flag 0x10. With state 0x200, a second
                // pass then takes children with that flag. Without that state the loop ends after
                // the first pass.
                do {
                    for (int i = itemsCount - 1; i >= 0 && !handled; i--) {
                        ChildItemLayout child = items[i];
                        if (((child.itemFlags & 0x10) != 0) != check) {
                            continue;
                        }
                        Item item = child.item;
                        if (!item.getEnabled() || !item.getVisible()) {
                            continue;
                        }
                        if (!(child instanceof ReplicaChildItemLayout)) {
                            if (item.contains(childrenX, childrenY)) {
                                if ((child.itemFlags & 2) != 0) {
                                    hasFocusable = true;
                                    if (touchEvent == 0) {
                                        child.item.setFocused(true);
                                    }
                                }
                                handled = item.onTouch(touchEvent, childrenX, childrenY);
                            }
                        } else {
                            int horiz = 0;
                            if (child.getAbsOffsetHoriz() > 0) {
                                // This is the replica cell under the touch. With an offset of 50
                                // and a relative x of 120, the cell is 2 and the span is 100. A
                                // small negative relative x truncates to cell 0, and the contains
                                // test on the shifted point then rejects it.
                                horiz = (childrenX - item.x) / child.getAbsOffsetHoriz();
                            }
                            int vert = 0;
                            if (child.getAbsOffsetVert() > 0) {
                                vert = (childrenY - item.y) / child.getAbsOffsetVert();
                            }
                            int spanHoriz = horiz * child.getAbsOffsetHoriz();
                            int spanVert = vert * child.getAbsOffsetVert();
                            if (horiz >= 0 && horiz < child.getCountHoriz() && vert >= 0 && vert < child.getCountVert()
                                    && item.contains(childrenX - spanHoriz, childrenY - spanVert)) {
                                if ((child.itemFlags & 2) != 0) {
                                    hasFocusable = true;
                                    if (touchEvent == 0) {
                                        // The focus is cleared before it is reassigned when the
                                        // touch lands on another cell of an already focused
                                        // replica.
                                        if (child.item.getFocused() && (child.getFocusHoriz() != horiz || child.getFocusVert() != vert)) {
                                            child.item.setFocused(false);
                                        }
                                        child.setFocusHoriz(horiz);
                                        child.setFocusVert(vert);
                                        child.item.setFocused(true);
                                    }
                                }
                                // The child gets coordinates relative to cell 0, as if the touch
                                // had hit the first repetition.
                                handled = item.onTouch(touchEvent, childrenX - spanHoriz, childrenY - spanVert);
                            }
                        }
                    }
                    drawFirst = !drawFirst;
                    check = !check;
                } while (!drawFirst);
            }
            if (!handled && scrollData != null) {
                handled = scrollData.handleTouch(touchEvent, x, y);
            }
            // A touch that hit no focusable child clears the focus.
            if (!hasFocusable) {
                focus(null);
            }
            // Flag 0x200 makes the container consume every touch.
            if ((flags & 0x200) != 0) {
                handled = true;
            }
            return handled;
        }

        public void scroll(int xOffset, int yOffset, long timeout) {
            // An animated scroll of type 1 to the same target is not restarted, so the animation
            // keeps its progress. Immediate scrolls (timeout 0) are always applied.
            if (scrollData != null && (xOffset != scrollData.xScrollTarget || yOffset != scrollData.yScrollTarget
                    || timeout == 0 || scrollData.scrollType != 1)) {
                scrollData.scroll(xOffset, yOffset, timeout);
            }
        }

        public boolean isScrolling() {
            return scrollData != null && scrollData.scrollType != 0;
        }

        public int getXScrollOffset() {
            return xScrollOffset;
        }

        public int getYScrollOffset() {
            return yScrollOffset;
        }

        public int getChildItemsWidth() {
            return itemsRect.getWidth();
        }

        public int getChildItemsHeight() {
            return itemsRect.getHeight();
        }

        public int getXMinScrollOffset() {
            return scrollRect.left;
        }

        public int getYMinScrollOffset() {
            return scrollRect.top;
        }

        public int getXMaxScrollOffset() {
            // The maximum offset leaves one view width of content visible at the far end.
            return scrollRect.right - width;
        }

        public int getYMaxScrollOffset() {
            return scrollRect.bottom - height;
        }

        public int getXMaxPages() {
            return (scrollData != null) ? scrollData.getXMaxPages() : 1;
        }

        public int getYMaxPages() {
            return (scrollData != null) ? scrollData.getYMaxPages() : 1;
        }

        public int getXPage() {
            return (scrollData != null) ? scrollData.getXPage() : 0;
        }

        public int getYPage() {
            return (scrollData != null) ? scrollData.getYPage() : 0;
        }

        public void overrideXScrolling(int x, int span) {
            // span is the travel beyond the view width. The offset can then range from x to x +
            // span.
            scrollRect = Rect.newRect(x, scrollRect.top, width + span, scrollRect.getHeight());
            initScrolling();
        }

        public void overrideYScrolling(int y, int span) {
            scrollRect = Rect.newRect(scrollRect.left, y, scrollRect.getWidth(), height + span);
            initScrolling();
        }

        public void setScrollOffset(int xOffset, int yOffset) {
            if (scrollData != null) {
                scrollData.scroll(xOffset, yOffset, 0);
            }
        }

        public void setEffect(int effectType, long effectTime) {
            effect = (effectType != 0) ? new EffectData(effectType, effectTime) : null;
        }

        @Override
        public long startEntranceEffect() {
            // Effects only run when platform capability bit 1 is set. Otherwise the duration is 0.
            return ((MainControl.sInstance.getPlatformsCapabilities() & 1) != 0) ? startEffect(true) : 0;
        }

        @Override
        public long startExitEffect() {
            return ((MainControl.sInstance.getPlatformsCapabilities() & 1) != 0) ? startEffect(false) : 0;
        }

        @Override
        public void entranceEffectEnded() {
            super.entranceEffectEnded();
            for (int i = 0; i < itemsCount; i++) {
                ChildItemLayout child = items[i];
                if (child.item.getVisible()) {
                    child.item.entranceEffectEnded();
                }
            }
        }

        @Override
        public void exitEffectEnded() {
            super.exitEffectEnded();
            for (int i = 0; i < itemsCount; i++) {
                ChildItemLayout child = items[i];
                if (child.item.getVisible()) {
                    child.item.exitEffectEnded();
                }
            }
        }

        // starts the effect on all visible children and returns the longest effect duration
        protected long startEffect(boolean isEntrance) {
            // Visible children start their own effects, and the longest duration among them and
            // this container's effect is returned.
            long totalTime = super.startEntranceEffect();
            for (int i = 0; i < itemsCount; i++) {
                ChildItemLayout child = items[i];
                if (child.item.getVisible()) {
                    long childTime = isEntrance ? child.item.startEntranceEffect() : child.item.startExitEffect();
                    if (childTime > totalTime) {
                        totalTime = childTime;
                    }
                }
            }
            if (effect != null) {
                effect.init(isEntrance);
                if (effect.effectTime > totalTime) {
                    totalTime = effect.effectTime;
                }
            } else if (isEntrance) {
                entranceEffectEnded();
            } else {
                exitEffectEnded();
            }
            return totalTime;
        }

        @Override
        protected void onRemove() {
            super.onRemove();
            // The timer is stopped before the children are removed, so no tick reaches a removed
            // tree.
            stopTimer();
            for (int i = 0; i < itemsCount; i++) {
                items[i].item.onRemove();
            }
        }
    }
}
