package com.lanretec.framework.ui.layout;

import java.io.InputStream;

public abstract class MainControl {
    public static abstract class ItemImage extends Item {
        static public final int FLAG_DONT_KEEP_RATIO = 0x0001; // Image does not keep the aspect ratio
        static public final int FLAG_RESIZE_CUTS_LEFTOVERS = 0x0002; // If the aspect ratio is kept, the image gets cropped instead of empty areas being left
        static public final int FLAG_FORCE_RESIZE = 0x0004; //force resize even if the image is smaller than the container
        static public final int FLAG_FORCE_RESIZE_CENTER = 0x0008; //force resize and center, leaving empty areas
        static public final int FLAG_TILE_IMAGE = 0x0010; // tile the image
        static public final int FLAG_DONT_DITHER = 0x0020;

        static public final String ADS_IMAGE_ID = "(ad_image)";

        public int pagesCount() { return 0; }
        public void setPage(int page) { this.page = page; }
        public int getPage() { return page; }

        abstract public int getImageWidth();
        abstract public int getImageHeight();

        public void setScale(float fx, float fy) { scaleX = fx; scaleY = fy; setItemChanged(); }
        public float getScaleX() { return scaleX; }
        public float getScaleY() { return scaleY; }
        public void setOffset(int ox, int oy) { offsetX = ox; offsetY = oy; }
        public int getOffsetX() { return offsetX; }
        public int getOffsetY() { return offsetY; }

        public void setFrame(Rect frame) { this.frame = frame; setItemChanged(); }

        protected String imageId;
        public String toString() { return super.toString() + " image:" + (imageId != null ? imageId : "null"); }
        /**
         * This resets scale, offset and page as well as the image, so a later setImage() starts
         * from identity scale.
         */
        public void clean() { imageId = null; scaleX = scaleY = 1; offsetX = offsetY = page = 0; setItemChanged(); }
        /**
         * clean() runs first and the id is assigned afterwards, so the new id survives the reset.
         */
        public void setImage(String resId) { clean(); imageId = resId; setItemChanged(); }
        protected String forcedMaskId; public void setForcedMask(String resId) { forcedMaskId = resId; }
        public String getImage() { return imageId; }
        public void setImage(InputStream imgIn) { clean(); setItemChanged(); } // the stream is not read

        protected Rect frame;
        protected Rect sourceRect = new Rect();
        protected float scaleX = 1, scaleY = 1;

        protected int offsetX, offsetY, page;
        protected int flags;
        public void setFlags(int setFlags) { flags = setFlags; setItemChanged(); }

        protected int tilesHoriz = -1, tilesVert = -1;

        @Override
        public void setSize(int w, int h) {
            // Recomputes only when the size differs, a change is pending, or the item is a
            // replica; replicas never keep STATE_CHANGED, so they always recompute here. The
            // changed flag is cleared first, so a setItemChanged() from a callee during layout
            // marks the item dirty again.
            if (this.width != w || this.height != h || getItemChanged() || (state & STATE_REPLICA) != 0) {
                state &= ~STATE_CHANGED;
                width = w; height = h;
                sourceRect.setRect(0, 0, width, height);

                int contentW = getImageWidth(), contentH = getImageHeight();
                // A non-empty frame takes precedence: the source rect stays at the item size and
                // no scaling is applied.
                if ( frame != null && !frame.isEmpty() ) { // todo: tiled update frame rect, too
                    sourceRect.setRect(0, 0, width, height);
                } else
                if (contentW != 0 && contentH != 0) { // if an image has been set
                    sourceRect.setRect(0, 0, contentW, contentH);

                    // With no layout flag set, the requested w/h is ignored and the item takes the
                    // image size times the current scale, e.g. a 100x50 image at scale 1.5 gives
                    // 150x75.
                    if ( (flags & (FLAG_DONT_KEEP_RATIO | FLAG_RESIZE_CUTS_LEFTOVERS | FLAG_FORCE_RESIZE |
                            FLAG_FORCE_RESIZE_CENTER | FLAG_TILE_IMAGE)) == 0 )
                    {
                        this.width = (int)(scaleX * contentW);
                        this.height = (int)(scaleY * contentH);
                    }
                    else if ((flags & FLAG_DONT_KEEP_RATIO) != 0) {
                        // The two scales are set independently, so the image stretches to exactly
                        // w x h. Width and height keep the requested values.
                        scaleX = (float) w / (float) contentW;
                        scaleY = (float) h / (float) contentH;
                    }
                    else if ((flags & FLAG_TILE_IMAGE) != 0) {
                        // A negative tile count leaves that dimension at the requested size. A
                        // count of 0 gives a size of 0. The source rect then spans the whole tiled
                        // area, not one image.
                        if (tilesHoriz >= 0) this.width = tilesHoriz * contentW;
                        if (tilesVert >= 0) this.height = tilesVert * contentH;
                        sourceRect.setRect(0, 0, this.width, this.height);
                    }
                    else if ((flags & FLAG_RESIZE_CUTS_LEFTOVERS) != 0 || (flags & FLAG_FORCE_RESIZE) != 0 || (flags & FLAG_FORCE_RESIZE_CENTER) != 0) {
                        // Both scales start as the plain stretch ratios and are then unified to
                        // one value below. FLAG_RESIZE_CUTS_LEFTOVERS wins over the force-resize
                        // flags when both are set.
                        scaleX = (float) w / (float) contentW;
                        scaleY = (float) h / (float) contentH;

                        if ((flags & FLAG_RESIZE_CUTS_LEFTOVERS) != 0) {
                            // This branch takes the larger ratio, so the image covers the whole
                            // box and overflows on one axis. The negative offset centres the
                            // overflow, e.g. w=200, h=100 with a 100x100 image gives scale 2 and
                            // offsetY=(100-200)/2=-50.
                            if (scaleX > scaleY) {
                                // fit by width
                                scaleY = scaleX;
                                offsetX = 0;
                                offsetY = (int) ((h - contentH * scaleY) / 2f);
                            } else {
                                // fit by height
                                scaleX = scaleY;
                                offsetX = (int) ((w - contentW * scaleX) / 2f);
                                offsetY = 0;
                            }
                        }
                        else if ((flags & FLAG_FORCE_RESIZE) != 0 || (flags & FLAG_FORCE_RESIZE_CENTER) != 0) {
                            // This branch takes the smaller positive ratio, so the whole image
                            // fits inside the box. A non-positive scaleY (h <= 0) forces the width
                            // ratio.
                            if ((scaleX > 0 && scaleX < scaleY) || scaleY <= 0) {
                                // fit by width
                                scaleY = scaleX;
                                // The offset is only recomputed when centring is requested;
                                // otherwise offsets keep their earlier values. Example: w=200,
                                // h=100 with a 100x100 image gives scale 1 and
                                // offsetX=(200-100)/2=50.
                                if ((flags & FLAG_FORCE_RESIZE_CENTER) != 0) { offsetX = 0; offsetY = (int) ((h - contentH * scaleY) / 2f); }
                            } else {
                                // fit by height
                                scaleX = scaleY;
                                if ((flags & FLAG_FORCE_RESIZE_CENTER) != 0) { offsetX = (int) ((w - contentW * scaleX) / 2f); offsetY = 0; }
                            }
                            // Only FLAG_FORCE_RESIZE shrinks the item to the scaled image;
                            // FLAG_FORCE_RESIZE_CENTER alone keeps the requested w/h and leaves
                            // empty areas around the image.
                            if ((flags & FLAG_FORCE_RESIZE) != 0) {
                                this.width = (int)(scaleX * contentW);
                                this.height = (int)(scaleY * contentH);
                            }
                        }
                    }
                }
                // This runs for every recompute, including the frame and no-image paths, so layout
                // listeners see the final width/height.
                super.onSizeChanged();
            }
        }
        public void setTiles(int tilesHoriz, int tilesVert) {
            // This only marks the item changed on a real change, which avoids needless parent
            // invalidation.
            if (this.tilesHoriz != tilesHoriz || this.tilesVert != tilesVert) { this.tilesHoriz = tilesHoriz; this.tilesVert = tilesVert; setItemChanged(); }
        }
        public void setSourceRect(Rect sourceRect) { this.sourceRect = sourceRect; }
        public Rect getSourceRect() { return sourceRect; }
    }

    protected static MainControl sInstance;

    static public abstract class Item {
        protected static final int STATE_VISIBLE = 0x01;
        protected static final int STATE_FOCUSED = 0x02;
        protected static final int STATE_ENABLED = 0x04;
        protected static final int STATE_CHANGED = 0x08;
        protected static final int STATE_REDRAW = 0x10;
        protected static final int STATE_REPLICA = 0x20;
        protected static final int STATE_ANIMATED = 0x40;

        protected String id; protected Object userData;
        protected ItemContainer parent;

        public String toString() { return "Id:" + (id != null ? id : "null") + " " + rect() + " V:" + getVisible() + " E:" + getEnabled() + " F:" + getFocused(); }

        public void setId(String setId) { id = setId; }
        public String getId() { return id; }
        public void setUserData(Object setUserData) { userData = setUserData; }
        public Object getUserData() { return userData; }
        public ItemContainer parent() { return parent; }
        public void setParent(ItemContainer parentSet) { parent = parentSet; }

        protected LayoutItem layoutItem = null;
        public LayoutItem getLayoutItem() { return layoutItem; }
        public void setLayoutItem(LayoutItem set) { layoutItem = set; }

        protected void setReplica() { state |= STATE_REPLICA; }
        protected boolean isReplica() { return (state & STATE_REPLICA) != 0; }

        public boolean postAction(String actionId, int dataValue) {
            // The item's own layoutItem gets the action first; only if it declines does the action
            // bubble to the parent chain.
            return (layoutItem != null && layoutItem.onAction(this, actionId, dataValue))
                    || (parent != null && parent.postAction(actionId, dataValue));
        }

        public void setItemChanged() {
            // A flag that is already set stops the walk up the parents, so repeated calls cost
            // O(1). Replicas never propagate changes to their parent.
            if ((state & (STATE_CHANGED | STATE_REPLICA)) == 0) {
                state |= STATE_CHANGED;
                if (parent != null) parent.setItemChanged();
            }
        }
        public boolean getItemChanged() { return (state & STATE_CHANGED) != 0; }

        public int x, y, width, height;
        public int state = STATE_VISIBLE | STATE_ENABLED;

        public int getX() { return x; }
        public int getY() { return y; }
        public void setPosition(int posX, int posY) { x = posX; y = posY; onPositionChanged(); }
        public int getWidth() { return width; }
        public int getHeight() { return height; }
        public int getCenterX() { return x + width / 2; }
        public int getCenterY() { return y + height / 2; }
        /**
         * Clearing the redraw flag lets the next redraw() reach the parent again, and the changed
         * flag forces the next setSize() to recompute.
         */
        public void reset() { width = 0; height = 0; state = (state & ~STATE_REDRAW) | STATE_CHANGED; }

        public Rect rect() { return Rect.newRect(x, y, width, height); }
        public int left() { return x; }
        public int right() { return x + width; }
        public int top() { return y; }
        public int bottom() { return y + height; }
        public boolean contains(int containsX, int containsY) {
            return containsX >= x && containsX < x + width && containsY >= y && containsY < y + height;
        }

        public boolean getVisible() { return (state & STATE_VISIBLE) != 0; }
        public void setVisible(boolean setVisible) {
            if (getVisible() != setVisible) {
                // Becoming visible clears the redraw flag so that the next redraw() is not
                // suppressed.
                if (setVisible) state = (state | STATE_VISIBLE) & ~STATE_REDRAW;
                else state &= ~STATE_VISIBLE;
                onVisibleChanged();
            }
        }

        public boolean getFocused() { return (state & STATE_FOCUSED) != 0; }
        public void setFocused(boolean setFocused) {
            if (getFocused() != setFocused) {
                // The flag is updated before parent.focus() is called, so the parent already sees
                // this item as focused.
                state = (setFocused ? STATE_FOCUSED : 0) | (state & ~STATE_FOCUSED);
                if (parent != null && setFocused) parent.focus(this);
                onFocusedChanged();
            }
        }

        public boolean getEnabled() { return (state & STATE_ENABLED) != 0; }
        public void setEnabled(boolean setEnabled) {
            if (getEnabled() != setEnabled) {
                state = (setEnabled ? STATE_ENABLED : 0) | (state & ~STATE_ENABLED);
                onEnabledChanged();
                // This runs after onEnabledChanged(), so listeners see the disabled state while
                // focus is still set.
                if (!setEnabled && getFocused()) setFocused(false); // a disabled item loses focus
            }
        }

        public boolean getAnimated() { return (state & STATE_ANIMATED) != 0; }
        public void setAnimated(boolean setAnimated) {
            if (getAnimated() != setAnimated) {
                state = (setAnimated ? STATE_ANIMATED : 0) | (state & ~STATE_ANIMATED);
                onAnimatedChanged();
            }
        }

        protected void onPositionChanged() {
            state &= ~STATE_REDRAW;
            if (layoutItem != null) layoutItem.onPositionChanged(this);
        }
        abstract public void setSize(int width, int height);
        protected void onSizeChanged() {
            state &= ~STATE_REDRAW;
            if (layoutItem != null) layoutItem.onSizeChanged(this);
        }
        protected void onChildrenLayout() {
            if (layoutItem != null) layoutItem.onChildrenLayout(this);
        }
        protected boolean onVisibleChanged() { return layoutItem != null && layoutItem.onVisibleChanged(this); }
        protected boolean onFocusedChanged() { return layoutItem != null && layoutItem.onFocusedChanged(this); }
        protected boolean onEnabledChanged() { return layoutItem != null && layoutItem.onEnabledChanged(this); }
        protected void onAnimatedChanged() { if (layoutItem != null) layoutItem.onAnimated(this, (state & STATE_ANIMATED) != 0); }
        protected boolean onKey(int keyEvent, int keyCode) { return layoutItem != null && layoutItem.onKey(this, keyEvent, keyCode); }
        protected boolean onTouch(int touchEvent, int posX, int posY) { return layoutItem != null && layoutItem.onTouch(this, touchEvent, posX, posY); }
        protected void onRemove() {
            state &= ~STATE_REDRAW;
            if ( layoutItem != null ) layoutItem.onRemove(this);
            // This drops the controller's reference to a removed item that was receiving touches.
            if ( sInstance != null && sInstance.touchItem == this ) sInstance.touchItem = null;
        }

        public void redraw() {
            // At most one pending redraw request per item goes to the parent until the flag is
            // cleared (by resetRedraw, a position/size change, reset or removal). Items without a
            // parent and replicas never request a redraw.
            if (parent != null && (state & (STATE_REDRAW | STATE_REPLICA)) == 0) {
                state |= STATE_REDRAW;
                parent.redraw(this, rect());
            }
        }
        protected void resetRedraw() { state &= ~STATE_REDRAW; }

        public void setTouchCapture(boolean captured) {
            if (parent != null) parent.touchCapture(this, captured);
        }

        public int getAbsoluteX() { return parent != null ? x + parent.getChildrenAbsoluteX() : x; }
        public int getAbsoluteY() { return parent != null ? y + parent.getChildrenAbsoluteY() : y; }

        public boolean removeFromParent() { return parent != null && parent.removeItem(this); }

        public long startEntranceEffect() { return 0; }
        public long startExitEffect() { return 0; }
        public void entranceEffectEnded() { }
        public void exitEffectEnded() { }
    }

    protected Item touchItem;
    static public class Rect {
        public Rect(){}
        public Rect(Rect other) { set(other); }
        /**
         * The Rect constructor order is (left, right, top, bottom), not x/y/width/height.
         */
        public static Rect newRect(int posX, int posY, int setWidth, int setHeight) { return new Rect(posX, posX + setWidth, posY, posY + setHeight); }

        public Rect cloneRect() { return new Rect(left, right, top, bottom); }

        public int left, right, top, bottom;
        public Rect(int l, int r, int t, int b) { left = l; right = r; top = t; bottom = b; }

        public void reset()	{ left = right = top = bottom = 0; }
        public void set(int l, int r, int t, int b) { left = l; right = r; top = t; bottom = b; }
        public void set(Rect source) { reset(); if (source != null) { left = source.left; right = source.right; top = source.top; bottom = source.bottom; } }
        public void setRect(int l, int t, int rectW, int rectH) { left = l; top = t; right = l + rectW; bottom = t + rectH; }
        public Rect move(int mx, int my) { left += mx; right += mx; top += my; bottom += my; return this; }
        public void enlarge(int l, int r, int t, int b) { left -= l; right += r; top -= t; bottom += b; }
        public int getWidth() { return right - left; }
        public int getHeight() { return bottom - top; }
        public int getCenterX() { return (left + right) / 2; }
        public int getCenterY() { return (top + bottom) / 2; }
        /**
         * Only an all-zero rect counts as empty; a zero-size rect elsewhere is not empty, see
         * isSizeZero().
         */
        public boolean isEmpty() { return left == 0 && right == 0 && top == 0 && bottom == 0; }
        public boolean isSizeZero() { return right - left == 0 || bottom - top == 0; }

        public boolean contains(int pointX, int pointY) { return pointX >= left && pointX < right && pointY >= top && pointY < bottom; }
        /**
         * A zero-size rect is never contained; right-1/bottom-1 are checked because the right and
         * bottom edges are exclusive.
         */
        public boolean contains(Rect rect) { return rect.right - rect.left != 0 && rect.bottom - rect.top != 0 && contains(rect.left, rect.top) && contains(rect.right - 1, rect.bottom - 1); }

        public boolean intersects(Rect o) { return intersects(o.left, o.right, o.top, o.bottom); }
        public boolean intersects(int ol, int or, int ot, int ob) {
            // A zero-size argument never intersects. A zero-size receiver is treated as unbounded,
            // so it intersects everything.
            if (or - ol == 0 ||	ob - ot == 0) return false;
            if (right - left == 0 || bottom - top == 0) return true;
            int ileft = left, iright = right, itop = top, ibottom = bottom;
            if (ileft < ol) ileft = ol; if (iright > or) iright = or;
            if (itop < ot) itop = ot; if (ibottom > ob) ibottom = ob;
            return iright > ileft && ibottom > itop;
        }
        public Rect intersection(Rect o) { return intersection(o.left, o.right, o.top, o.bottom); }
        public Rect intersection(int ol, int or, int ot, int ob) {
            // A zero-size argument empties this rect. A zero-size receiver is left unchanged.
            // Otherwise this rect is clipped in place, and disjoint input collapses it to zero
            // width or height instead of inverting it.
            if (or - ol == 0 ||	ob - ot == 0) reset();
            else if (right - left != 0 && bottom - top != 0) {
                if (left < ol) left = ol;
                if (right > or) right = or;
                if (top < ot) top = ot;
                if (bottom > ob) bottom = ob;
                if (right < left) right = left;
                if (bottom < top) bottom = top;
            }
            return this;
        }
        public Rect join(Rect o) { return join(o.left, o.right, o.top, o.bottom); }
        public Rect join(int ol, int or, int ot, int ob) {
            // A zero-size argument adds nothing. A zero-size receiver takes the argument as is;
            // otherwise the union bounding box is stored in place.
            if (or - ol == 0 ||	ob - ot == 0 ) ; // nop
            else if (right - left == 0 || bottom - top == 0 ) set(ol, or, ot, ob);
            else {
                if (left > ol) left = ol;
                if (right < or) right = or;
                if (top > ot) top = ot;
                if (bottom < ob) bottom = ob;
            }
            return this;
        }

        public boolean isSame(Rect o) { return left == o.left && right == o.right && top == o.top && bottom == o.bottom; }
        public boolean isSame(int l, int r, int t, int b) { return left == l && right == r && top == t && bottom == b; }

        public String toString() { return "l:"+left + " t:"+top + " r:"+right + " b:"+bottom; }
    }
}
