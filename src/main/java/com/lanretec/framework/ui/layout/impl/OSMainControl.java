/*
 * Android implementation of MainControl: it creates item types that paint themselves on an Android
 * Canvas, hosts them in a FrameLayout whose only child is MainView (an AbsoluteLayout), and paints
 * the whole item tree from MainView.onDraw by calling the root container's paint, which recurses
 * through paintChildren. Input flows the other way: MainView turns keys, trackball motion and
 * touches into onKey and onTouch calls with event types 0, 1 and 2, using a timer for key repeat
 * and for a delayed trackball release. Native views such as the text editor, ad views and decoding
 * progress bars are added to MainView at absolute positions on top of the painted items. Every
 * nested class reaches the control through the static sInstance set in the constructor, so the
 * control must exist before items are painted or edited. OSItemText also needs a current activity
 * when its class is first loaded.
 */
package com.lanretec.framework.ui.layout.impl;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.InputType;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanretec.framework.os.Logger;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.UIManager;
import com.lanretec.framework.ui.impl.FactoryUIManager;
import com.lanretec.framework.ui.impl.OSImages;
import com.lanretec.framework.ui.impl.OSUIApplication;
import com.lanretec.framework.ui.impl.OSUIManager;
import com.lanretec.framework.ui.impl.PdfDecoder;
import com.lanretec.framework.ui.layout.MainControl;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.SCThread;
import com.lanretec.framework.utils.SCTimer;
import com.lanretec.framework.utils.TiffDecoder;

import java.io.IOException;
import java.io.InputStream;
import java.text.Bidi;
import java.util.Vector;

/**
 * The constructor stores itself in the shared sInstance, which getMainControl and the nested item
 * classes read, so a second instance would replace the first for all of them.
 */
public class OSMainControl extends MainControl {
	protected static final String LAYOUTFOLDER_ROOT = "layouts"; 
	protected static final String LAYOUTFOLDER_LANDSCAPE = "landscape";
	protected static final String LAYOUTFOLDER_TOUCH = "touch";
	
	/**
	 * Folder paths from the layouts root downward; getLayoutPath chooses between the
	 * landscape-touch and the touch variant by comparing display width and height.
	 */
	static final String[] LAYOUTPATH_LANDSCAPE_TOUCH = {LAYOUTFOLDER_ROOT, LAYOUTFOLDER_LANDSCAPE, LAYOUTFOLDER_TOUCH};
	static final String[] LAYOUTPATH_TOUCH = {LAYOUTFOLDER_ROOT, LAYOUTFOLDER_TOUCH};
	static final String[] LAYOUTPATH_LANDSCAPE = {LAYOUTFOLDER_ROOT, LAYOUTFOLDER_LANDSCAPE};
	static final String[] LAYOUTPATH = {LAYOUTFOLDER_ROOT};

	/**
	 * Set by the constructor for one device model; when true, OSItemText.paint passes each line
	 * through processBidi before drawing it.
	 */
	protected static boolean bidiPatch = false;

	/**
	 * Cached result of getLayoutPath; MainView.onSizeChanged sets it back to null on a width
	 * change so the orientation is checked again.
	 */
	protected String[] layoutPath;
	
	/**
	 * The factories return the OS subclasses so every item in the tree implements OSItem, which
	 * paintChildren relies on when it casts each child.
	 */
	@Override
	public MainControl.ItemContainer createItemContainer(String id) {
        ItemContainer item = new OSItemContainer();
        item.setId(id);
        return item;
	}

	@Override
	public MainControl.ItemImage createItemImage(String id) {
        ItemImage item = new OSItemImage();
        item.setId(id);
        return item;
	}

	@Override
	public MainControl.ItemText createItemText(String id) {
        ItemText item = new OSItemText();
        item.setId(id);
        return item;
	}

	/**
	 * Gets size-change hooks around the base relayout and supplies ad views, ad sizes and cached
	 * images to the item classes.
	 */
	protected OSUIManager uiManager;
	
	/**
	 * Set as the activity's content view by show; mainView is added to it as its only child in the
	 * constructor.
	 */
	private FrameLayout rootView;
	protected MainView mainView;
	
	/**
	 * Looks up a background resource by orientation and leaves the background unchanged when
	 * OSImages returns -1 for every candidate.
	 */
	public void setBackground() {
		Display display = OSUIApplication.getCurrentActivity().getWindowManager().getDefaultDisplay();
		boolean isPortrait = (display.getHeight() > display.getWidth()); 
		
		// Example: a 480x800 display is portrait and looks up "bg"; an 800x480 display tries
		// "bg_land" and, if that yields -1, falls back to "bg".
		int bgId = OSImages.getIcon(isPortrait ? "bg" : "bg_land");
		if (bgId == -1 && !isPortrait)
			bgId = OSImages.getIcon("bg");
		if (bgId != -1) 
			rootView.setBackgroundResource(bgId);
	}
	
	/**
	 * Detaches rootView only while it is shown; the views and items stay intact so show can attach
	 * them again.
	 */
	public void hide() {
		if (rootView.isShown()) {
	        ViewGroup parent = (ViewGroup)rootView.getParent();
	        if (parent != null)
	        	parent.removeView(rootView);
		}
	}

	public void show() {
		// Detach first, because an Android view can have only one parent and setContentView would
		// fail while rootView is still attached elsewhere.
		if (!rootView.isShown()) {
	        Activity activity = uiManager.getActivity();
	        ViewGroup parent = (ViewGroup)rootView.getParent();
	        if (parent != null)
	        	parent.removeView(rootView);
	        
	        activity.setContentView(rootView);
	        
	        rootView.setFocusable(true);
	        rootView.setFocusableInTouchMode(true);
	        
	        mainView.setFocusable(true);
	        mainView.setFocusableInTouchMode(true);
	        // A ViewGroup skips onDraw by default; clearing will-not-draw lets MainView.onDraw
	        // paint the item tree.
	        mainView.setWillNotCacheDrawing(false);
	        mainView.setWillNotDraw(false);

	        rootView.requestFocus();
		}
		
        // Runs even when the view was already shown, so each show call repaints the whole screen.
        redraw(Rect.newRect(0, 0, getScreenWidth(), getScreenHeight()));
	}

	/**
	 * The cast result is null until the constructor has run.
	 */
	public static OSMainControl getMainControl() {
		return (OSMainControl)sInstance;
	}
	
	/**
	 * Follows the view's current touch mode, which Android switches as the user moves between
	 * touch and key input; getTouchMode below reports 1 regardless.
	 */
	public boolean hasTouchSupport() { 
		return mainView.isInTouchMode();
	} 
	
	/**
	 * Screen size is the MainView size, which Android reports as 0 until the first layout pass.
	 */
	public int getScreenWidth() { 
		return mainView.getWidth();
	}

	public int getScreenHeight() { 
		return mainView.getHeight();
	}

	/**
	 * Example: an 800x480 display yields the landscape-touch path, a 480x800 one the touch path;
	 * the result is cached until a width change clears it.
	 */
	public String[] getLayoutPath() { 
		if (layoutPath == null) {
			Display display = OSUIApplication.getCurrentActivity().getWindowManager().getDefaultDisplay();
			int absWidth = display.getWidth();
			int absHeight = display.getHeight();
			if (absWidth > absHeight)
				layoutPath = LAYOUTPATH_LANDSCAPE_TOUCH;
			else
				layoutPath = LAYOUTPATH_TOUCH;
		}
			
		return layoutPath;
	} 
	
	public int getTouchMode() { 
		return 1;
	} 
	
	/**
	 * sInstance is assigned before anything else so the nested classes created later can reach
	 * this control.
	 */
	public OSMainControl(OSUIManager osuiManager) {
		log("OSMainControl() {0}", new String[]{String.valueOf(Thread.currentThread().getId())});
		
		sInstance = this;
		
		uiManager = osuiManager;
		
        rootView = new FrameLayout(OSUIApplication.getApplication());
        mainView = new MainView(OSUIApplication.getApplication());
        rootView.addView(mainView);
        
    	// The root container gets a back reference to this control and is sized from mainView,
    	// which is still 0x0 here since no layout has happened; sizeChanged later passes the real
    	// size to the base class.
    	container = new OSItemContainer();
    	((OSItemContainer)container).control = this;
    	container.setId("MainContainer");
        container.setSize(mainView.getWidth(), mainView.getHeight());
        
        // Build.MODEL is matched ignoring case; a match enables the bidi reordering in
        // OSItemText.paint.
        if (Build.MODEL.equalsIgnoreCase("GT-S5570I"))
        	bidiPatch = true;
	}

	@Override
	public void resetNativeInput() {
        if (mainView != null) 
        	mainView.stopKeyRepeat();
		if (OSUIApplication.getCurrentActivity() != null) {
	        InputMethodManager imm = (InputMethodManager)OSUIApplication.getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(mainView.getWindowToken(), 0);
		}
	}

	@Override
	protected void redraw(MainControl.Rect redrawRect) {
        mainView.invalidate(redrawRect.left, redrawRect.top, redrawRect.right, redrawRect.bottom);
	}
	
	/**
	 * Hides the soft keyboard, then runs the base relayout between the UI manager's pre and post
	 * hooks, in that order.
	 */
	protected void sizeChanged(int width, int height) {
        InputMethodManager imm = (InputMethodManager)OSUIApplication.getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mainView.getWindowToken(), 0);

        uiManager.preSizeChanged(width, height);
        super.onSizeChanged(width, height);
        uiManager.postSizeChanged(width, height);
	}

	/**
	 * Painting contract for each item: the parent has already translated and clipped the canvas,
	 * rect is the area to repaint in the same coordinates as the item's x and y, and absX/absY
	 * carry the accumulated offset from the MainView origin.
	 */
	protected static interface OSItem {
		public void paint(Canvas canvas, Rect redrawRect, int absX, int absY);
	}
	
	/**
	 * Container that paints its children directly, or, when it has scroll data, renders them into
	 * an off-screen bitmap that is shifted on scrolling so only the uncovered strips are
	 * repainted; idle bitmaps are freed by a shared timer.
	 */
	public static class OSItemContainer extends MainControl.ItemContainer implements OSItem {

		/**
		 * Milliseconds a scroll cache may go unused before the timer frees it.
		 */
		static final int CACHE_TIME_INTERVAL = 5000;
		
		/**
		 * Shared by all containers: each container currently holding a scroll bitmap, scanned by
		 * cacheTimer.
		 */
		protected static Vector cachedContainers = new Vector();
		
		/**
		 * Frees caches whose last use is older than CACHE_TIME_INTERVAL. Example: a cache stamped
		 * at 0 survives a tick at 5000, since 0 < 0 is false, and is freed on the next tick.
		 */
		protected static SCTimer cacheTimer = new SCTimer(new SCTimer.SCTimerListener() {
			
			@Override
			public void scTimerOnTimer(Object data) {
				long now = System.currentTimeMillis();
				int size = cachedContainers.size();
				for (int i=0;i<size;i++) {
					OSItemContainer c = (OSItemContainer)cachedContainers.elementAt(i);
					if (c.scrollCache != null && c.cacheTimestamp < now - CACHE_TIME_INTERVAL) {
						c.releaseScrollCache();
						// releaseScrollCache removed the current element, so the index and the
						// size both step back to look at the element that moved into its place.
						--i;
						--size;
					}
				}
				
				// The timer re-arms only while some container still holds a cache.
				if (size > 0)
					cacheTimer.setTimer(CACHE_TIME_INTERVAL);
				
			}
		});
		
		/**
		 * Double buffer: scrollCache holds the rendered viewport, and scrollCachePrev is the spare
		 * bitmap a scroll shift is drawn into before the two are swapped.
		 */
		protected Bitmap scrollCache;
		protected Bitmap scrollCachePrev;
		/**
		 * Scroll offsets the cached pixels were rendered at, compared with the current offsets on
		 * each paint.
		 */
		protected int scrollCacheX;
		protected int scrollCacheY;
		/**
		 * Time of the last paint that used the cache; the timer frees caches whose stamp is older
		 * than CACHE_TIME_INTERVAL.
		 */
		protected long cacheTimestamp;
		/**
		 * Dirty area copied from redrawRect on each cached paint, so only that part of the bitmap
		 * is cleared and repainted.
		 */
		protected Rect invalidRect;
		
		protected void initScrolling() {
			super.initScrolling();
			
			if (scrollCache != null) {
				if (scrollCache.getWidth() >= width && scrollCache.getHeight() >= height) {
					// Pushing the recorded offsets ten viewports away makes the next paint see a
					// jump larger than the viewport and repaint the whole cache. Example: width
					// 300 and offset 0 give scrollCacheX 3000, a difference of -3000.
					scrollCacheX = xScrollOffset + width * 10;
					scrollCacheY = yScrollOffset + height * 10;
				} else {
					// A cache smaller than the container can't hold the viewport, so both bitmaps
					// are recycled and paint allocates new ones at the current size.
					try {
						scrollCache.recycle();
					} catch (Exception e) {}
					scrollCache = null;
					try {
						scrollCachePrev.recycle();
					} catch (Exception e) {}
					scrollCachePrev = null;
					invalidRect = null;
				}
			}
		}
		
		@Override
		protected void onRemove() {
			super.onRemove();
			
			releaseScrollCache();
		}

		@Override
		protected boolean onVisibleChanged() {
			if (!getVisible())
				releaseScrollCache();
			
			return super.onVisibleChanged();
		}
		
		/**
		 * Releases both bitmaps and drops this container from the timer's list; with no cache held
		 * it does nothing, so a second call has no effect. The try blocks also absorb a null spare
		 * bitmap.
		 */
		protected void releaseScrollCache() {
			if (scrollCache != null) {
				try {
					scrollCache.recycle();
				} catch (Exception e) {}
				scrollCache = null;
				try {
					scrollCachePrev.recycle();
				} catch (Exception e) {}
				scrollCachePrev = null;
				invalidRect = null;
				
				cachedContainers.removeElement(this);
			}
		}
		
		/**
		 * On OutOfMemoryError the UI manager is asked to drop its sized images and the allocation
		 * is tried once more; if that also fails the error is logged and null is returned.
		 */
		private static Bitmap createBitmap(int w, int h) {
			Bitmap bm = null;
			try {
				bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			} catch (OutOfMemoryError err) {
				FactoryUIManager.getUIManager().cleanupSizedImages();
				try {
					bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				} catch (OutOfMemoryError err1) {
					FactoryLogger.getLogger().write(Logger.LOG_LEVEL_ERROR, "FW_UI", "Failed to allocate bitmap");
				}
			}
			return bm;
		}
		
		public void paint(Canvas canvas, Rect rect, int absX, int absY) {
			// With isDumpItems set, each item draws its outline, orange and 2 px wide when
			// focused, white and 1 px otherwise.
			if (OSMainControl.isDumpItems) {
				Paint p = new Paint();
				if (getFocused()) {
					p.setColor(0xffff9f2c);
					p.setStrokeWidth(2);
				}
				else {
					p.setColor(Color.WHITE);
					p.setStrokeWidth(1);
				}
				p.setStyle(Paint.Style.STROKE);
				canvas.drawRect(x, y, x + width - 1, y + height - 1, p);
			}
			// Converts rect from parent coordinates to scrolled content coordinates, in place.
			// Example: x 10, xScrollOffset 50 and rect.left 20 give 60.
			rect.move(xScrollOffset - x, yScrollOffset - y);
			
			// Maps content coordinates back to canvas coordinates; the cached paths pass the
			// negated scroll offsets instead, which map content onto bitmap coordinates.
			int xTranslate = x - xScrollOffset;
			int yTranslate = y - yScrollOffset;
			// Without scroll data the children paint straight onto the canvas.
			if (scrollData == null) {
				resetRedraw();
				paintChildren(canvas, rect, absX, absY, xTranslate, yTranslate);
			} else {
				// First cached paint: allocate both bitmaps, render the whole viewport, and
				// register with the timer.
				if (scrollCache == null) {
					resetRedraw();
					
					invalidRect = new Rect();
					scrollCache = createBitmap(width, height);
					scrollCachePrev = createBitmap(width, height);
					Canvas canvasCache = new Canvas(scrollCache);
					// Content point (xScrollOffset, yScrollOffset) lands at bitmap (0,0); absX and
					// absY still gain xTranslate and yTranslate so children know where the bitmap
					// will appear.
					paintChildren(canvasCache, Rect.newRect(xScrollOffset, yScrollOffset, width, height), absX + xTranslate, absY + yTranslate, -xScrollOffset, -yScrollOffset);
					
					cachedContainers.addElement(this);
					cacheTimer.setTimer(CACHE_TIME_INTERVAL);
				} else {
					// The pending dirty area is copied before resetRedraw clears it.
					invalidRect.set(redrawRect);
					resetRedraw();
					
					if (xScrollOffset != scrollCacheX || yScrollOffset != scrollCacheY) {
						int xDiff = xScrollOffset - scrollCacheX;
						int yDiff = yScrollOffset - scrollCacheY;
						// A shift smaller than the viewport reuses the old pixels: they are drawn
						// into the spare bitmap moved by minus the difference.
						if (Math.abs(xDiff) < width && Math.abs(yDiff) < height) {
							Canvas canvasCache = new Canvas(scrollCachePrev);
							canvasCache.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
							canvasCache.drawBitmap(scrollCache, -xDiff, -yDiff, null);
							// heightRect is the strip of |xDiff| columns uncovered on the leading
							// side, widthRect the strip of |yDiff| rows over the remaining
							// columns. Example: width 300, height 200, xDiff 40, yDiff 0 give
							// heightRect at x 260 sized 40x200 and a widthRect of height 0, so
							// only the right strip is repainted.
							Rect heightRect = Rect.newRect(xDiff < 0 ? 0 : width - xDiff, 0, Math.abs(xDiff), height);
							Rect widthRect = Rect.newRect(xDiff < 0 ? 0 - xDiff : 0, yDiff < 0 ? 0 : height - yDiff, width - Math.abs(xDiff), Math.abs(yDiff));
							// Saved before the first clip so restore can lift it before the second
							// strip is clipped; a clip can only shrink otherwise.
							canvasCache.save();
							if (!heightRect.isSizeZero()) {
								canvasCache.clipRect(heightRect.left, heightRect.top, heightRect.right, heightRect.bottom);
								// The strip is in bitmap coordinates for clipping; adding the
								// scroll offset turns it into the content coordinates
								// paintChildren tests items against.
								heightRect.move(xScrollOffset, yScrollOffset);
								paintChildren(canvasCache, heightRect, absX + xTranslate, absY + yTranslate, -xScrollOffset, -yScrollOffset);
							}
							if (!widthRect.isSizeZero()) {
								canvasCache.restore();
								canvasCache.clipRect(widthRect.left, widthRect.top, widthRect.right, widthRect.bottom);
								widthRect.move(xScrollOffset, yScrollOffset);
								paintChildren(canvasCache, widthRect, absX + xTranslate, absY + yTranslate, -xScrollOffset, -yScrollOffset);
							}
							
							// The freshly shifted bitmap becomes the cache and the old one is kept
							// as the spare for the next shift.
							Bitmap tmp = scrollCache;
							scrollCache = scrollCachePrev;
							scrollCachePrev = tmp;
						} else {
							// A jump of a full width or height leaves nothing to reuse: the whole
							// cache is cleared and repainted, which covers any dirty area too, so
							// invalidRect is emptied.
							invalidRect.reset();
							Canvas canvasCache = new Canvas(scrollCache);
							canvasCache.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
							paintChildren(canvasCache, Rect.newRect(xScrollOffset, yScrollOffset, width, height), absX + xTranslate, absY + yTranslate, -xScrollOffset, -yScrollOffset);
						}
					}
					
					// The dirty area is repainted only if it overlaps the container's box, and is
					// first cleared to transparent with CLEAR so stale pixels don't show through
					// partly transparent children.
					if (!invalidRect.isSizeZero() && !invalidRect.intersection(x, x + width, y, y + height).isSizeZero()) {
						Canvas canvasCache = new Canvas(scrollCache);
						Paint paint = new Paint();
						paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
						paint.setStyle(Paint.Style.FILL);
						paint.setColor(Color.TRANSPARENT);
						// Shift from parent to bitmap coordinates for clearing, then on to content
						// coordinates for painting children.
						invalidRect.move(-x, -y);
						canvasCache.drawRect(invalidRect.left, invalidRect.top, invalidRect.right, invalidRect.bottom, paint);
						invalidRect.move(xScrollOffset, yScrollOffset);
						paintChildren(canvasCache, invalidRect, absX + xTranslate, absY + yTranslate, -xScrollOffset, -yScrollOffset);
					}
				}
				// Record the offsets this bitmap now represents, then blit it; refreshing the
				// timestamp keeps an actively drawn cache from expiring.
				scrollCacheX = xScrollOffset;
				scrollCacheY = yScrollOffset;
				canvas.drawBitmap(scrollCache, x, y, null);
				
				cacheTimestamp = System.currentTimeMillis(); 
			}
		}

		/**
		 * Draws the children in up to two passes keyed on itemFlags bit 0x10. drawFirst starts
		 * from state bit 0x200: when set, the first pass draws children with bit 0x10 set and the
		 * second those without; when clear, the loop flips drawFirst to true after one pass, so
		 * only children without bit 0x10 are drawn.
		 */
		private void paintChildren(Canvas canvas, Rect rect, int absX, int absY, int xTranslate, int yTranslate) {
			Rect itemRect = new Rect();
			boolean drawFirst = ((state & 0x200) != 0);
			do {
				for (int i=0;i<itemCount();i++) {
					ChildItemLayout childItem = items[i];
					if ((((childItem.itemFlags & 0x10) != 0) == drawFirst)) {
						MainControl.Item item = childItem.item;
						if (item.getVisible()) {
							// A child may repeat as a grid of replicas, getCountHoriz by
							// getCountVert copies, each shifted by the absolute offsets. Example:
							// 3 horizontal copies with offset 50 are tested at x shifts 0, 50 and
							// 100.
							for (int horiz = 0; horiz < childItem.getCountHoriz(); horiz++) {
								int spanHoriz = horiz * childItem.getAbsOffsetHoriz();
								for (int vert = 0; vert < childItem.getCountVert(); vert++) {
									int spanVert = vert * childItem.getAbsOffsetVert();
									
									itemRect.set(item.left(), item.right(), item.top(), item.bottom());
									itemRect.move(spanHoriz, spanVert);
	
									// Copies outside the dirty rect are skipped; the layout item
									// may also veto a single replica through onPaintReplica.
									if (!itemRect.intersection(rect).isSizeZero()) {
										boolean isPaint = true;
										if (childItem instanceof ReplicaChildItemLayout && layoutItem != null)
											isPaint = layoutItem.onPaintReplica(item, horiz, vert);
										if (isPaint) {
											canvas.save();
											// The canvas is translated by the replica offset and
											// itemRect moved back, so the item paints at its own x
											// and y whichever copy is drawn; the clip keeps it
											// inside its box.
											canvas.translate(xTranslate + spanHoriz, yTranslate + spanVert);
											itemRect.move(-spanHoriz, -spanVert);
											canvas.clipRect(itemRect.left, itemRect.top, itemRect.right, itemRect.bottom);
											((OSItem)item).paint(canvas, itemRect, absX + xTranslate + spanHoriz, absY + yTranslate + spanVert);
											canvas.restore();
										}
									}
								}
							}
						}
					}
				}
				drawFirst = !drawFirst;
			} while (!drawFirst);
		}
		
	}
	
	/**
	 * Text item drawn line by line with a TextPaint. For editable flags, gaining focus overlays a
	 * native EditText on mainView at the item's absolute position, and losing focus copies its
	 * text back into the item and removes it.
	 */
	public static class OSItemText extends MainControl.ItemText implements OSItem {

		/**
		 * Pixel sizes for font codes 0 to 4, fixed once for the process by the static block below.
		 */
		protected static int nanoTinySize;
		protected static int tinySize;
		protected static int smallSize;
		protected static int normalSize;
		protected static int largeSize;
		
		/**
		 * Repeated once per character of a password line.
		 */
		static final String PASSWORD_CHAR = "\u2022 ";

		static final float FONTSIZE_NANOTINY = 0.025f;
		static final float FONTSIZE_TINY = 0.037f;
		static final float FONTSIZE_SMALL = 0.056f;
		static final float FONTSIZE_NORMAL = 0.085f;
		static final float FONTSIZE_LARGE = 0.1f;
		
		static {
			DisplayMetrics metrics = new DisplayMetrics();
			OSUIApplication.getCurrentActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			
			int pixels;
			if (metrics.widthPixels > metrics.heightPixels)
				pixels = metrics.heightPixels;
			else
				pixels = metrics.widthPixels;
			
			// Example: a 480x800 display gives pixels 480, so the default normal size is (int)(480
			// * 0.085) = 40 px.
			String size = UtilsOS.getConfigParameter("FONTSIZE_NANOTINY");
			float fSize = size == null ? FONTSIZE_NANOTINY : Float.valueOf(size);
			nanoTinySize = (int)(pixels * fSize);

			size = UtilsOS.getConfigParameter("FONTSIZE_TINY");
			fSize = size == null ? FONTSIZE_TINY : Float.valueOf(size);
			tinySize = (int)(pixels * fSize);

			size = UtilsOS.getConfigParameter("FONTSIZE_SMALL");
			fSize = size == null ? FONTSIZE_SMALL : Float.valueOf(size);
			smallSize = (int)(pixels * fSize);
			
			size = UtilsOS.getConfigParameter("FONTSIZE_NORMAL");
			fSize = size == null ? FONTSIZE_NORMAL : Float.valueOf(size);
			normalSize = (int)(pixels * fSize);
			
			size = UtilsOS.getConfigParameter("FONTSIZE_LARGE");
			fSize = size == null ? FONTSIZE_LARGE : Float.valueOf(size);
			largeSize = (int)(pixels * fSize);

		}
		
		/**
		 * fontHeight is the paint's line spacing plus 1 px, used as the line pitch by paint; it is
		 * recomputed whenever the size or style flags change.
		 */
		protected Paint paint;
		protected int fontHeight;
		
		protected EditText edit;
		
		/**
		 * Anti-aliased fill paint; the text size stays at the TextPaint default until setFont is
		 * called.
		 */
		public OSItemText() {
			paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			paint.setStyle(Paint.Style.FILL);
			paint.setAntiAlias(true);
			
			fontHeight = (int)paint.getFontSpacing() + 1;
		}
		
		protected boolean onFocusedChanged() {
			// Only items with any of the bits in 0x3c0 set become editable. Key repeat is stopped
			// first so a held navigation key doesn't keep firing once the editor takes focus.
			if ((flags & 0x3c0) != 0) {
				if (getFocused()) {
					OSMainControl.getMainControl().mainView.stopKeyRepeat();
					setupEdit();
				} else
					clearEdit();
			}				
			
			return super.onFocusedChanged();
		}

		/**
		 * Maps font codes 0 to 4 onto the precomputed pixel sizes; any other code leaves textSize
		 * at 0. An open editor is closed, copying its text back, since it was built with the old
		 * size.
		 */
		public void setFont(int font) {
			float textSize = 0;
			switch (font) {
			case 0:
				textSize = normalSize;
				break;
			case 1:
				textSize = smallSize;
				break;
			case 2:
				textSize = largeSize;
				break;
			case 3:
				textSize = tinySize;
				break;
			case 4:
				textSize = nanoTinySize;
				break;
			}
			
			paint.setTextSize(textSize);
			fontHeight = (int)paint.getFontSpacing() + 1;
			clearEdit();
			
			super.setFont(font);
		}

		/**
		 * Keeps an open editor showing the same text as the item.
		 */
		public void setText(String text) {
			super.setText(text);
			if (edit != null)
				edit.setText(text);
		}

		/**
		 * Alignment and margin changes reach an open editor only by rebuilding it, since setupEdit
		 * reads the current fields.
		 */
		public void setAlignment(int alignment) {
			super.setAlignment(alignment);
			if (edit != null) 
				setupEdit();
		}

		public void setMargins(Rect margins) {
			super.setMargins(margins);
			if (edit != null) 
				setupEdit();
		}
		
		/**
		 * Bit 8 underlines, bit 2 adds a shadow of radius 3 offset by 1 px (radius 0 removes the
		 * paint's shadow layer), bit 0x400 turns on strike-through and bit 0x10 fake bold. Line
		 * height is recomputed after the style change.
		 */
		public void setFlags(int flags) {
			super.setFlags(flags);
			
			paint.setUnderlineText((flags & 8) != 0);
			if ((flags & 2) != 0)
				paint.setShadowLayer(3, 1, 1, shadowColor | 0xff000000);
			else
				paint.setShadowLayer(0, 0, 0, ((shadowColor) | 0xff000000));
			if ((flags & 0x400) != 0)
				paint.setStrikeThruText(true);
			paint.setFakeBoldText((flags & 0x10) != 0);
			fontHeight = (int)paint.getFontSpacing() + 1;

			if (edit != null) 
				setupEdit();
		}
		
		/**
		 * While editing, the live EditText content is returned; it is written back to the base
		 * text only by clearEdit.
		 */
		public String getText() {
			return edit != null ? edit.getText().toString() : super.getText();
		}

		/**
		 * Builds a fresh EditText over the item, replacing any existing one.
		 */
		private void setupEdit() {
			clearEdit();

			edit = new EditText(OSUIApplication.getCurrentActivity());
			
			// All four next-focus ids point at mainView, so D-pad navigation out of the field
			// lands back on the view that handles framework focus.
			int id = OSMainControl.getMainControl().mainView.getId();
			edit.setNextFocusDownId(id);
			edit.setNextFocusUpId(id);
			edit.setNextFocusLeftId(id);
			edit.setNextFocusRightId(id);
			
			edit.setMovementMethod(new EditTextMovementMethod());
			edit.setFocusable(true);
			
			edit.setBackgroundColor(Color.TRANSPARENT);
			// Input class from flags: 0x80 numeric, else 0x100 phone, else plain text; 0x200 adds
			// password masking and 4 adds multi-line input.
			int inputType = InputType.TYPE_CLASS_TEXT;
			if ((flags & 0x80) != 0)
				inputType = InputType.TYPE_CLASS_NUMBER;
			else if ((flags & 0x100) != 0)
				inputType = InputType.TYPE_CLASS_PHONE;
			
			if ((flags & 0x200) != 0) {
				inputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
				PasswordTransformationMethod ptm = PasswordTransformationMethod.getInstance();
				edit.setTransformationMethod(ptm);
			}
			if ((flags & 4) != 0) {
				inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
			}
			edit.setInputType(inputType);
			
			// Matches the drawn text: pixel text size, text colour with alpha forced to 0xff,
			// underline from bit 8, anti-aliasing, and shadow and fake bold as in setFlags.
			edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, paint.getTextSize());
			edit.setTextColor(textColor | 0xff000000);
			
			edit.setPaintFlags(edit.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG | ((flags & 8) != 0 ? Paint.UNDERLINE_TEXT_FLAG : 0) | Paint.ANTI_ALIAS_FLAG);
			if ((flags & 2) != 0)
				edit.setShadowLayer(3, 1, 1, shadowColor | 0xff000000);
			else
				edit.setShadowLayer(0, 0, 0, shadowColor | 0xff000000);
			edit.getPaint().setFakeBoldText((flags & 0x10) != 0);
			
			// Alignment 1, 2 and 3 pick left, right and centre; other values keep the EditText
			// default. The next line keeps only the horizontal part and adds vertical centring.
			switch (alignment) {
			case 1:
				edit.setGravity(Gravity.LEFT);
				break;
			case 2:
				edit.setGravity(Gravity.RIGHT);
				break;
			case 3:
				edit.setGravity(Gravity.CENTER_HORIZONTAL);
				break;
			}
			edit.setGravity(edit.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK | Gravity.CENTER_VERTICAL);

			edit.setText(text, TextView.BufferType.EDITABLE);

			// Added at 0,0 with the item's size; setting editAbsX to -1 forces refreshEdit to
			// apply padding and the real position.
			AbsoluteLayout.LayoutParams absParams = new AbsoluteLayout.LayoutParams(width, height, 0, 0);
			OSMainControl.getMainControl().mainView.addView(edit, absParams);
			
			editAbsX = -1;
			refreshEdit();
			
			edit.setVisibility(View.VISIBLE);
			edit.requestFocus();
			
			// editButtonType chooses the soft keyboard action; 0 and 1 both give Done, and other
			// values leave the default.
			switch (editButtonType) {
			case 0:
			case 1:
				edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
				break;
			case 2:
				edit.setImeOptions(EditorInfo.IME_ACTION_GO);
				break;
			case 3:
				edit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
				break;
			case 4:
				edit.setImeOptions(EditorInfo.IME_ACTION_SEND);
				break;
			case 5:
				edit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
				break;
			}
			// Releasing the D-pad centre inside the field is forwarded as a release of the fire
			// code -5, the same code translateKey gives KEY_FIRE.
			edit.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_UP)
						return OSMainControl.getMainControl().onKey(2, -5);
					return false;
				}
			});
			// Editor actions not triggered by a key carry a null KeyEvent, so a null event also
			// counts as a fire release; when no branch applies the listener still returns true and
			// consumes the action.
			edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (event == null || event.getAction() == KeyEvent.ACTION_UP)
						return OSMainControl.getMainControl().onKey(2, -5);
					else if (event.getAction() == KeyEvent.KEYCODE_SEARCH)
						return OSMainControl.getMainControl().onKey(2, -14);
	
					return true;
				}
			});
				
			// Single-line fields start with all text selected, so typing replaces it.
			if ((flags & 4) == 0)
					edit.selectAll();
			
			// The soft keyboard is forced open only when the last user input was a touch.
			if (UtilsOS.isLastUserActivityTouch()) {
		        InputMethodManager imm = (InputMethodManager)OSUIApplication.getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.showSoftInput(edit, InputMethodManager.SHOW_FORCED | inputType);
			}
		}
		
		/**
		 * Arrow keys the text movement method doesn't consume are passed to mainView.onKeyDown, so
		 * focus navigation keeps working from inside the field.
		 */
		private static class EditTextMovementMethod extends ArrowKeyMovementMethod {
			
			@Override
			public boolean onKeyDown(TextView widget, Spannable buffer, int keyCode, KeyEvent event) {
				boolean wasHandled = super.onKeyDown(widget, buffer, keyCode, event);
				switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_DPAD_DOWN:
				case KeyEvent.KEYCODE_DPAD_UP:
				case KeyEvent.KEYCODE_DPAD_LEFT:
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					if (!wasHandled)
						wasHandled = OSMainControl.getMainControl().mainView.onKeyDown(keyCode, event);
					break;
				}
				return wasHandled;
			}
		}

		/**
		 * Absolute position the editor was last placed at; -1 forces the next refreshEdit to
		 * reposition.
		 */
		protected int editAbsX;
		protected int editAbsY;
		
		/**
		 * Repositions the editor only when the item's absolute position changed. Margins are
		 * thousandths of the screen size: margins.left 20 on a 480 px wide screen gives 20 * 480 /
		 * 1000 = 9 px of padding. The editor sits 1 px above the item's absolute top.
		 */
		private void refreshEdit() {
			int xPos = getAbsoluteX();
			int yPos = getAbsoluteY();
			if (editAbsX == -1 || editAbsX != xPos || editAbsY != yPos) {
				editAbsX = xPos;
				editAbsY = yPos; 
				int screenWidth = MainControl.getInstance().getScreenWidth();
				int screenHeight = MainControl.getInstance().getScreenHeight();
				int marginLeft = (margins != null ? margins.left : 0) * screenWidth / 1000;
				int marginRight = (margins != null ? margins.right : 0) * screenWidth / 1000;
				int marginTop = (margins != null ? margins.top : 0) * screenHeight / 1000;
				int marginBottom = (margins != null ? margins.bottom : 0) * screenHeight / 1000;
				edit.setPadding(marginLeft, marginTop, marginRight, marginBottom);
				FactoryLogger.getLogger().write("TEST1", "Edit pos " + xPos + ", " + yPos);
				AbsoluteLayout.LayoutParams absParams = new AbsoluteLayout.LayoutParams(width, height, xPos, yPos - 1);
				OSMainControl.getMainControl().mainView.updateViewLayout(edit, absParams);
			}
		}

		/**
		 * super.setText stores the text in the base item without writing it back into the editor
		 * being removed; focus returns to mainView before the reference is dropped.
		 */
		private void clearEdit() {
			if (edit != null) {
				InputMethodManager imm = (InputMethodManager)OSUIApplication.getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(OSMainControl.getMainControl().mainView.getWindowToken(), 0);
				
				super.setText(edit.getText().toString());
				
				edit.clearFocus();
				OSMainControl.getMainControl().mainView.removeView(edit);
				OSMainControl.getMainControl().mainView.requestFocus();
				edit = null;
			}
		}
		
		/**
		 * Size and position changes move an open editor along with the item.
		 */
		protected void onSizeChanged() {
			super.onSizeChanged();
			
			if (edit != null)
				refreshEdit();
		}
		
		protected void onPositionChanged() {
			super.onPositionChanged();
			
			if (edit != null)
				refreshEdit();
		}
		
		/**
		 * Rebuilds an open editor so it takes the new colour.
		 */
		public void setTextColor(int textColor) {
			super.setTextColor(textColor);
			
			if (edit != null)
				setupEdit();
		}

		/**
		 * Reapplies the current flags so the paint's shadow layer picks up the new colour.
		 */
		public void setShadowColor(int shadowColor) {
			super.setShadowColor(shadowColor);
			
			setFlags(flags);
		}

		public int getFontHeight() {
			return fontHeight;
		}

		/**
		 * Measured width rounded to whole pixels; null text measures 0.
		 */
		public int getFontWidth(String str) {
			return str == null ? 0 : Math.round(paint.measureText(str));
		}
		
		public void paint(Canvas canvas, Rect rect, int absX, int absY) {
			resetRedraw();
			if (OSMainControl.isDumpItems) {
				Paint p = new Paint();
				if (getFocused()) {
					p.setColor(0xffff9f2c);
					p.setStrokeWidth(2);
				}
				else {
					p.setColor(Color.WHITE);
					p.setStrokeWidth(1);
				}
				p.setStyle(Paint.Style.STROKE);
				canvas.drawRect(x, y, x + width - 1, y + height - 1, p);
			}
			// While an editor is open the native view draws the text, and paint only keeps it
			// positioned.
			if (edit != null)
				refreshEdit();
			else {
				int lineCount = getLineCount();
				if (lineCount != 0) {
					int screenWidth = MainControl.getInstance().getScreenWidth();
					int screenHeight = MainControl.getInstance().getScreenHeight();
					// Text area is the item box minus margins given in thousandths of the screen
					// size.
					int textWidth = width - (margins != null ? margins.left + margins.right : 0) * screenWidth / 1000;
					int textHeight = height - (margins != null ? margins.top + margins.bottom : 0) * screenHeight / 1000;
					int xPos = x + (margins != null ? margins.left : 0) * screenWidth / 1000;
					int yPos = y + (margins != null ? margins.top : 0) * screenHeight / 1000;
					
					// Short text is centred vertically. Example: area height 100, fontHeight 20
					// and 2 lines move yPos down (100 - 40) / 2 = 30 px.
					if (textHeight > fontHeight * lineCount)
						yPos += (textHeight - fontHeight * lineCount) / 2;
					
					canvas.save();
					canvas.clipRect(xPos, yPos, xPos + textWidth, yPos + textHeight);
					
					// Alignment 0 follows UtilsOS.isRTL. A RIGHT anchor sits at the right edge,
					// hence xPos plus textWidth, and CENTER at the middle; tickerPos shifts every
					// alignment by the ticker offset.
					switch (alignment) {
					case 0:
						if (UtilsOS.isRTL()) {
							paint.setTextAlign(Paint.Align.RIGHT);
							xPos += tickerPos + textWidth;
						} else {
							paint.setTextAlign(Paint.Align.LEFT);
							xPos -= tickerPos;
						}
						break;
					case 1:
						paint.setTextAlign(Paint.Align.LEFT);
						xPos -= tickerPos;
						break;
					case 2:
						paint.setTextAlign(Paint.Align.RIGHT);
						xPos += tickerPos + textWidth;
						break;
					case 3:
						paint.setTextAlign(Paint.Align.CENTER);
						xPos += textWidth / 2 - tickerPos;
						break;
					}
					// Empty text is drawn in emptyTextColor; both colours are forced opaque.
					paint.setColor(textColor | 0xff000000);
					if (text == null || text.length() == 0)
						paint.setColor(emptyTextColor | 0xff000000);
					
					int lineIndex = (rect.top - yPos) / fontHeight;
					if (lineIndex < 0)
						lineIndex = 0;
					int yMax = Math.min(yPos + textHeight, rect.bottom);
					
					yPos += fontHeight * lineIndex;
					for (; lineIndex < lineCount && yPos < yMax; yPos += fontHeight, lineIndex++) {
						String line = getLine(lineIndex);
						if (bidiPatch)
							line = processBidi(line);
						
						// Password items draw one PASSWORD_CHAR per character instead of the text,
						// while empty text is drawn as is. Subtracting ascent, which is negative,
						// puts the baseline one ascent below the line top.
						if ((flags & 0x200) != 0 && text != null && text.length() != 0)
							canvas.drawText(CommonUtils.repeat(PASSWORD_CHAR, line.length()), xPos, yPos - paint.ascent(), paint);
						else
							canvas.drawText(line, xPos, yPos - paint.ascent(), paint);
					}
					
					canvas.restore();
				}
			}
		}
		
	}

	/**
	 * Image item with three sources: a Drawable decoded from a stream (TIFF, PDF or anything
	 * BitmapFactory reads), a UIManager CachedImage looked up by id whose bitmap is memoized in
	 * cachedBitmap, or an ad slot backed by a native view. paint chooses framed, tiled, unscaled
	 * or scaled drawing from frame, flag 0x10 and the scale.
	 */
	public static class OSItemImage extends MainControl.ItemImage implements OSItem {
		
		protected DecodedDrawable decodedImage;
		protected TiffDrawable tiffImage;
		protected PdfDrawable pdfImage;
		protected Drawable image;

		/**
		 * Ad mode: the item reserves adWidth x adHeight and positions adView, a native view from
		 * the UI manager, over it.
		 */
		protected boolean isAd = false;
		protected int adWidth;
		protected int adHeight;
		protected View adView;
		
		/**
		 * cachedBitmap is the bitmap last drawn from cachedImage; it is dropped whenever flags,
		 * size, scale or source rect change, so paint fetches one that matches.
		 */
		protected UIManager.CachedImage cachedImage;
		protected Bitmap cachedBitmap;
		protected Paint paint;
		
		/**
		 * Natural size comes from the drawable first, then the cached image's source size, then
		 * the ad size, else 0.
		 */
		public int getImageWidth() {
			return image != null ? image.getIntrinsicWidth() : (cachedImage != null ? cachedImage.getSourceWidth() : (isAd ? adWidth : 0));
		}
		
		public int getImageHeight() {
			return image != null ? image.getIntrinsicHeight() : (cachedImage != null ? cachedImage.getSourceHeight() : (isAd ? adHeight : 0));
		}
		
		/**
		 * Closes each decoder, which for TIFF and PDF also signals the background thread and
		 * removes the progress bar, before dropping all references.
		 */
		public void clean() {
			super.clean();

			image = null;
			if (tiffImage != null)
				tiffImage.close();
			tiffImage = null;
			if (decodedImage != null)
				decodedImage.close();
			decodedImage = null;
			if (pdfImage != null)
				pdfImage.close();
			pdfImage = null;
			cachedImage = null;
			cachedBitmap = null;
			paint = null;
		}
		
		/**
		 * A flag change drops the memoized bitmap; bit 0x20 turns dithering off on the drawable
		 * or, for cached images, on the paint.
		 */
		public void setFlags(int flags) {
			if (this.flags != flags)
				cachedBitmap = null;

			super.setFlags(flags);

			if (image != null)
				image.setDither((flags & 0x20) == 0);
			else if (paint != null)
				paint.setDither((flags & 0x20) == 0);
		}
		
		/**
		 * The ad view lives in mainView, not in the item tree, so it is removed explicitly.
		 */
		protected void onRemove() {
			super.onRemove();
			
			if (adView != null) {
				OSMainControl.getMainControl().mainView.removeView(adView);
				adView = null;
			}
		}

		/**
		 * For ads the native view is created on first positioning and then added to mainView, or
		 * moved if already attached, at the item's absolute coordinates.
		 */
		public void setPosition(int x, int y) {
			super.setPosition(x, y);
			
			if (isAd) {
				if (adView == null)
					adView = ((OSMainControl)MainControl.getInstance()).uiManager.adProxyView();
				MainView mainView = OSMainControl.getMainControl().mainView;
				AbsoluteLayout.LayoutParams absParams = new AbsoluteLayout.LayoutParams(adWidth, adHeight, getAbsoluteX(), getAbsoluteY());
				if (adView.getParent() == null)
					mainView.addView(adView, absParams);
				else 
					mainView.updateViewLayout(adView, absParams);
				mainView.invalidate();
			} 
		}
		
		public void setImage(String imageId) {
			final OSUIManager uiManager = ((OSMainControl)MainControl.getInstance()).uiManager;
			
			if (imageId != null && uiManager != null) {
				// The id "(ad_image)" makes the item an ad slot sized by the UI manager; when
				// adProxySize returns false the item is left as it was.
				if (imageId.equals("(ad_image)")) {
					int adSize[] = new int[2];
					if (uiManager.adProxySize(adSize)) {
						adWidth = adSize[0];
						adHeight = adSize[1];
						setSize(adWidth, adHeight);
						isAd = true;
					}
				} else {
					super.setImage(imageId);

					// A forced mask id is appended after a comma, so the lookup key differs from
					// the plain image's.
					if (forcedMaskId == null)
						cachedImage = uiManager.getImage(imageId);
					else
						cachedImage = uiManager.getImage(imageId + "," + forcedMaskId); 
					paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
				}
			} else {
				super.setImage(imageId);
			}
			
			setFlags(flags);
			// Framed images use the whole item box as source rect. Otherwise the source rect is
			// the full image and, unless state bit 0x20 is set, flags 0 resizes the item to the
			// image (a 64x32 image gives a 64x32 item) while other flags keep the current size.
			if (image != null || cachedImage != null) {
				if (frame != null && !frame.isEmpty()) {
		            sourceRect.setRect(0, 0, width, height);
				} else {
		            sourceRect.setRect(0, 0, getImageWidth(), getImageHeight());
					if ((state & 0x20) == 0) {
						if (flags == 0) 
							setSize(getImageWidth(), getImageHeight());
						else
							setSize(width, height);
					}
				}
			}
		}

		@Override
		public void setImage(InputStream imageData) {
			super.setImage(imageData);
			
			if (imageData != null) {
				// The stream is marked at its available length so the 4-byte header read can be
				// undone with reset, which needs a stream that supports mark.
				int len = 0;
				try {
					len = imageData.available();
					imageData.mark(len);
		        } catch (IOException e1) {
		        	FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "FW_UI", e1);
				}
				
				this.decodedImage = null;
				this.tiffImage = null;
				this.pdfImage = null;
				this.cachedImage = null;
				this.cachedBitmap = null;
				this.paint = null;
				
				// Streams reporting 4 bytes or fewer are not decoded. Header "II" or "MM" selects
				// TIFF, "%PDF" selects PDF, and anything else goes to BitmapFactory.
				if (len > 4) {
					byte[] header = new byte[4];
					try {
						imageData.read(header);
						imageData.reset();
						
						if (header[0] == 'I' && header[1] == 'I' || header[0] == 'M' && header[1] == 'M') {
							try {
								tiffImage = new TiffDrawable(imageData);
								// A new TIFF starts on its first subfile.
								page = 0;
								image = tiffImage;
							} catch (Exception e) {
								tiffImage = null;
								FactoryLogger.getLogger().write(e);
								FactoryLogger.getLogger().write("Error decoding tiff");
							}
						} else if (header[0] == '%' && header[1] == 'P' && header[2] == 'D' && header[3] == 'F') {
								image = pdfImage = new PdfDrawable(imageData);
						} else {
							decodedImage = new DecodedDrawable(imageData);
							// BitmapFactory reports -1 dimensions when it can't read the header;
							// decodedImage is then kept but not used as image.
							if (decodedImage.getIntrinsicWidth() != -1 && decodedImage.getIntrinsicHeight() != -1)
								image = decodedImage;
						}
					} catch (Exception e) {
						FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "FW_UI", e);
					}
				}
			}

			// Flags are reapplied so the new drawable gets the dithering setting, then the item is
			// sized as in setImage(String).
			setFlags(flags);
			if (imageData != null) {
				if (frame != null && !frame.isEmpty())
		            sourceRect.setRect(0, 0, width, height);
				else {
		            sourceRect.setRect(0, 0, getImageWidth(), getImageHeight());
					if ((state & 0x20) == 0) {
						if (flags == 0) 
							setSize(getImageWidth(), getImageHeight());
						else
							setSize(width, height);
					}
				}
			}
		}
		
		/**
		 * Compared after super.setSize, so only a real change drops the memoized bitmap.
		 */
		public void setSize(int width, int height) {
			int prevWidth = this.width;
			int prevHeight = this.height;
			super.setSize(width, height);
			if (prevWidth != this.width || prevHeight != this.height)
				cachedBitmap = null;
		}
		public void setScale(float scaleX, float scaleY) {
			super.setScale(scaleX, scaleY);
			cachedBitmap = null;
		}
		/**
		 * Checked before super.setSourceRect overwrites the field, so only a differing source rect
		 * drops the bitmap.
		 */
		public void setSourceRect(Rect sourceRect) {
			if (!this.sourceRect.isSame(sourceRect.left, sourceRect.right, sourceRect.top, sourceRect.bottom))
				cachedBitmap = null;
			super.setSourceRect(sourceRect);
		}
		
		/**
		 * Page count and page changes go to the TIFF or PDF drawable when one is present,
		 * otherwise to the base class.
		 */
		public int pagesCount() {
			return tiffImage != null ? tiffImage.getPageCount() : (pdfImage != null ? pdfImage.getPageCount() : super.pagesCount());
		}
		
		public void setPage(int page) {
			if (tiffImage != null)
				tiffImage.setPage(page);
			else if (pdfImage != null)
				pdfImage.setPage(page);
			
			super.setPage(page);
		}

		/**
		 * Draws a source region onto a target region by scaling the whole drawable and clipping to
		 * the target. Example: source x 90, width 10 mapped to target x 200, width 40 gives scale
		 * 4 and bounds starting at 200 - 360 = -160, so source column 90 lands at 200.
		 */
		protected void drawImagePart(Canvas canvas, int srcX, int srcY, int srcW, int srcH, int trgX, int trgY, int trgW, int trgH) {
			canvas.save();
			canvas.clipRect(trgX, trgY, trgX + trgW, trgY + trgH);
			
			float xScale = (float)trgW / (float)srcW;
			float yScale = (float)trgH / (float)srcH;

			float scaledX = trgX - srcX  * xScale;
			float scaledY = trgY - srcY * yScale;
			
			image.setBounds(Math.round(scaledX), Math.round(scaledY), Math.round(getImageWidth() * xScale + scaledX), Math.round(getImageHeight() * yScale + scaledY));
			image.draw(canvas);
			
			canvas.restore();
		}
		
		public void paint(Canvas canvas, Rect rect, int absX, int absY) {
			resetRedraw();
			if (OSMainControl.isDumpItems) {
				Paint p = new Paint();
				if (getFocused()) {
					p.setColor(0xffff9f2c);
					p.setStrokeWidth(2);
				}
				else {
					p.setColor(Color.WHITE);
					p.setStrokeWidth(1);
				}
				p.setStyle(Paint.Style.STROKE);
				canvas.drawRect(x, y, x + width - 1, y + height - 1, p);
			}
			// Order of precedence: a frame wins over tiling (flag 0x10), tiling over plain
			// drawing, and scale 1 on both axes selects the unscaled path.
			if (image != null) {
				if (frame != null && !frame.isEmpty())
					drawFrame(canvas);
				else if ((flags & 0x10) != 0)
					drawTiles(canvas, rect);
				else if (scaleX == 1.0 && scaleY == 1.0)
					drawUnscaledImage(canvas);
				else
					drawScaledImage(canvas, rect);
			} else if (cachedImage != null) {
				if (frame != null && !frame.isEmpty()) {
					canvas.save();
					canvas.clipRect(x, y, x + width, y + height);

					// createFrame returns null for a zero-sized source rect or after a failure;
					// nothing is drawn then and it is tried again on the next paint.
					if (cachedBitmap == null || cachedBitmap.isRecycled())
						cachedBitmap = createFrame();
					if (cachedBitmap != null)
						canvas.drawBitmap(cachedBitmap, sourceRect.left + x, sourceRect.top + y, paint);
					canvas.restore();
				} else if ((flags & 0x10) != 0) {
					canvas.save();
					canvas.clipRect(x, y, x + width, y + height);

					if (cachedBitmap == null || cachedBitmap.isRecycled())
						cachedBitmap = getSourceBitmap();
					if (cachedBitmap != null) {
						// Limits the dirty rect to the source rect window, then copies only the
						// visible part of each tile. Example: 64 px tiles and a dirty area
						// starting 150 px into the item begin at tile 128 and copy from column 22
						// of it.
						rect.intersection(sourceRect.left + x, sourceRect.right + x, sourceRect.top + y, sourceRect.bottom + y);
						int imageWidth = cachedImage.getSourceWidth();
						int imageHeight = cachedImage.getSourceHeight();
						
						android.graphics.Rect srcRect = new android.graphics.Rect();
						android.graphics.Rect destRect = new android.graphics.Rect();
						int startW = (rect.left - x) / imageWidth * imageWidth;
						int startH = (rect.top - y) / imageHeight * imageHeight;
						for (int w = startW; w < rect.right - x; w += imageWidth) {
							int srcX = Math.max(rect.left - x - w, 0);
							int srcW = Math.min(imageWidth - srcX, rect.right - x - w);
							for (int h = startH; h < rect.bottom - y; h += imageHeight) {
								int srcY = Math.max(rect.top - y - h, 0);
								int srcH = Math.min(imageHeight - srcY, rect.bottom - y - h);

								srcRect.set(srcX, srcY, srcX + srcW, srcY + srcH);
								destRect.set(x + w + srcX, y + h + srcY, x + w + srcX + srcW, y + h + srcY + srcH);
								canvas.drawBitmap(cachedBitmap, srcRect, destRect, paint);
							}
						}
					}
					canvas.restore();
				} else {
					// Unscaled: the source bitmap is drawn at the item offset and clipped to the
					// source rect window.
					if (scaleX == 1.0 && scaleY == 1.0) {
						canvas.save();
						canvas.clipRect(x + offsetX + sourceRect.left, y + offsetY + sourceRect.top, x + offsetX + sourceRect.right - sourceRect.left, y + offsetY + sourceRect.bottom - sourceRect.top);

						if (cachedBitmap == null || cachedBitmap.isRecycled())
							cachedBitmap = getSourceBitmap();
						if (cachedBitmap != null)
							canvas.drawBitmap(cachedBitmap, x + offsetX, y + offsetY, paint);
						canvas.restore();
					} else {
						canvas.save();
						canvas.clipRect(x, y, x + width, y + height);
						
						// Scaled: the UI manager supplies a bitmap pre-scaled to the truncated
						// target size, e.g. a 200x100 source at scale 1.5 asks for 300x150.
						if (cachedBitmap == null || cachedBitmap.isRecycled()) {
							int w = (int)(cachedImage.getSourceWidth() * scaleX);
							int h = (int)(cachedImage.getSourceHeight() * scaleY);
							cachedBitmap = getSizedBitmap(w, h);
						}
						if (cachedBitmap != null)
							canvas.drawBitmap(cachedBitmap, x + offsetX, y + offsetY, paint);
						
						canvas.restore();
					}
				}
			}
				
		}

		/**
		 * Builds a nine-part framed bitmap at the source rect size from the cached source image,
		 * or returns the one the cached image already holds for that size; returns null when
		 * either dimension is 0.
		 */
		private Bitmap createFrame() {
			int destW = sourceRect.getWidth();
			int destH = sourceRect.getHeight();
			if (destW != 0 && destH != 0) {
				int srcW;
				int srcH;
				Bitmap bitmap = null;
				OSUIManager.OSSizedImage sizedImage = (OSUIManager.OSSizedImage)cachedImage.getImage(destW, destH);
				if (sizedImage != null) 
					bitmap = sizedImage.getBitmap();
				else {
					try {
						srcW = cachedImage.getSourceWidth();
						srcH = cachedImage.getSourceHeight();
						// Frame values are thousandths of the source size, shared proportionally
						// when both sides exceed the target. Example: frame 250/250 on a 100 px
						// source gives 25 + 25; for a 40 px target that is too wide, so left
						// becomes 40 * 250 / 500 = 20 and right 20.
						Rect fr = new Rect(frame.left * srcW / 1000, frame.right * srcW / 1000, frame.top * srcH / 1000, frame.bottom * srcH / 1000);
						if (fr.left + fr.right > sourceRect.getWidth()) {
							fr.left = (int)sourceRect.getWidth() * frame.left / (frame.left + frame.right);
							fr.right = (int)sourceRect.getWidth() - fr.left;
						}
						if (fr.top + fr.bottom > sourceRect.getHeight()) {
							fr.top = (int)sourceRect.getHeight() * frame.top / (frame.top + frame.bottom);
							fr.bottom = (int)sourceRect.getHeight() - fr.top;
						}
						
						int frl = 0, frt = 0, frr = 0, frb = 0;
						if (fr != null) {
							frl = fr.left;
							frt = fr.top;
							frr = fr.right;
							frb = fr.bottom;
						}
						
						// Corners are copied at source size, top and bottom edges stretched
						// horizontally, left and right edges vertically, and the centre in both
						// directions; the centre is drawn even without any border.
						Bitmap source = getSourceBitmap();
						bitmap = Bitmap.createBitmap(destW, destH, Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(bitmap);
						android.graphics.Rect src = new android.graphics.Rect();
						android.graphics.Rect dst = new android.graphics.Rect();

						if (fr != null && !fr.isEmpty()) {
							//northern:
							if (frt > 0) {
								if (frl > 0) {
									src.set(0, 0, frl, frt);
									dst.set(0, 0, frl, frt);
									canvas.drawBitmap(source, src, dst, null);
								}
								if (frr > 0) {
									src.set(srcW - frr, 0, srcW, frt);
									dst.set(destW - frr, 0, destW, frt);
									canvas.drawBitmap(source, src, dst, null);
								}
								src.set(frl, 0, srcW - frr, frt);
								dst.set(frl, 0, destW - frr, frt);
								canvas.drawBitmap(source, src, dst, null);
							}
							
							//southern:
							if (frb > 0) {
								if (frl > 0) {
									src.set(0, srcH - frb, frl, srcH);
									dst.set(0, destH - frb, frl, destH);
									canvas.drawBitmap(source, src, dst, null);
								}
								if (frr > 0) {
									src.set(srcW - frr, srcH - frb, srcW, srcH);
									dst.set(destW - frr, destH - frb, destW, destH);
									canvas.drawBitmap(source, src, dst, null);
								}

								src.set(frl, srcH - frb, srcW - frr, srcH);
								dst.set(frl, destH - frb, destW - frr, destH);
								canvas.drawBitmap(source, src, dst, null);
							}
							
							//west:
							if (frl > 0) {
								src.set(0, frt, frl, srcH - frb);
								dst.set(0, frt, frl, destH - frb);
								canvas.drawBitmap(source, src, dst, null);
							}
							
							//east:
							if (frr > 0) {
								src.set(srcW - frr, frt, srcW, srcH - frb);
								dst.set(destW - frr, frt, destW, destH - frb);
								canvas.drawBitmap(source, src, dst, null);
							}
						}
						src.set(frl, frt, srcW - frr, srcH - frb);
						dst.set(frl, frt, destW - frr, destH - frb);
						canvas.drawBitmap(source, src, dst, null);
						
						// Stored in the cached image so later calls find it through
						// getImage(destW, destH) without rebuilding.
						cachedImage.addImage(new OSUIManager.OSSizedImage(bitmap, true));
					} catch (Exception err){
						FactoryLogger.getLogger().write(err);
					} catch (Error e) {
						FactoryLogger.getLogger().write(e.toString());
					}
				}
				return bitmap;
			}
			return null;
		}

		/**
		 * Both helpers unwrap the UI manager's OSSizedImage and return null when it supplies none.
		 */
		private Bitmap getSourceBitmap() {
			OSUIManager.OSSizedImage sizedImage = (OSUIManager.OSSizedImage)((OSMainControl)getInstance()).uiManager.getSourceImage(cachedImage);
			return sizedImage != null ? sizedImage.getBitmap() : null;
		}

		private Bitmap getSizedBitmap(int w, int h) {
			OSUIManager.OSSizedImage sizedImage = (OSUIManager.OSSizedImage)((OSMainControl)getInstance()).uiManager.getSizedImage(cachedImage, w, h);
			return sizedImage != null ? sizedImage.getBitmap() : null;
		}
		
		/**
		 * The drawable is drawn at its natural size at the item offset, clipped to the source rect
		 * window.
		 */
		private void drawUnscaledImage(Canvas canvas) {
			int imageWidth = getImageWidth();
			int imageHeight = getImageHeight();
			
			canvas.save();
			canvas.clipRect(x + sourceRect.left + offsetX, y + sourceRect.top + offsetY, x + sourceRect.getWidth() + offsetX, y + sourceRect.getHeight() + offsetY);
			image.setBounds(x + offsetX, y + offsetY, x + imageWidth + offsetX, y + imageHeight + offsetY);
			image.draw(canvas);
			canvas.restore();
		}
		
		/**
		 * Computes the visible part: the scaled image box is cut to the dirty rect, moved to
		 * image-local coordinates and cut to the scaled source rect; the drawable is then drawn
		 * whole at scaled bounds under that clip, or skipped when nothing is visible.
		 */
		private void drawScaledImage(Canvas canvas, Rect rect) {
			int imageWidth = getImageWidth();
			int imageHeight = getImageHeight();
			
			Rect imageRect = Rect.newRect(x + offsetX, y + offsetY, Math.round(imageWidth * scaleX), Math.round(imageHeight * scaleY));
			imageRect.intersection(rect.left, rect.right, rect.top, rect.bottom);
			imageRect.move(-(x + offsetX), -(y + offsetY));
			imageRect.intersection(Math.round(sourceRect.left * scaleX), Math.round(sourceRect.right * scaleX), Math.round(sourceRect.top * scaleY), Math.round(sourceRect.bottom * scaleY));
			if (!imageRect.isSizeZero()) {
				canvas.save();
				canvas.clipRect(imageRect.left + x + offsetX, imageRect.top + y + offsetY, imageRect.right + x + offsetX, imageRect.bottom + y + offsetY);
				image.setBounds(x + offsetX, y + offsetY, Math.round(scaleX * getImageWidth()) + x + offsetX, Math.round(scaleY * getImageHeight()) + y + offsetY);
				image.draw(canvas);
				canvas.restore();
			}
		}
		
		/**
		 * Tiles restart at the image-size multiple at or before the dirty rect, e.g. 64 px tiles
		 * and a dirty left 150 px into the item start at 128; each tile is drawn whole and trimmed
		 * by the clip. rect is modified in place.
		 */
		private void drawTiles(Canvas canvas, Rect rect) {
			rect.intersection(sourceRect.left + x, sourceRect.right + x, sourceRect.top + y, sourceRect.bottom + y);
			canvas.save();
			canvas.clipRect(rect.left, rect.top, rect.right, rect.bottom);
			int imageWidth = getImageWidth();
			int imageHeight = getImageHeight();
			int startW = (rect.left - x) / imageWidth * imageWidth;
			int startH = (rect.top - y) / imageHeight * imageHeight;
			for (int w = startW; w < rect.right - x; w += imageWidth)
				for (int h = startH; h < rect.bottom - y; h += imageHeight) {
					image.setBounds(x + w, y + h, x + w + imageWidth, y + h + imageHeight);
					image.draw(canvas);
				}
			canvas.restore();
		}
		
		/**
		 * Nine-part frame drawn directly from the drawable with the same frame arithmetic as
		 * createFrame: corners unscaled, edges stretched along one axis and the centre along both,
		 * each part through drawImagePart.
		 */
		private void drawFrame(Canvas canvas) {
			int imageWidth = getImageWidth();
			int imageHeight = getImageHeight();
			
			Rect fr = new Rect(frame.left * imageWidth / 1000, frame.right * imageWidth / 1000, frame.top * imageHeight / 1000, frame.bottom * imageHeight / 1000);
			if (fr.left + fr.right > sourceRect.getWidth()) {
				fr.left = (int)sourceRect.getWidth() * frame.left / (frame.left + frame.right);
				fr.right = (int)sourceRect.getWidth() - fr.left;
			}
			if (fr.top + fr.bottom > sourceRect.getHeight()) {
				fr.top = (int)sourceRect.getHeight() * frame.top / (frame.top + frame.bottom);
				fr.bottom = (int)sourceRect.getHeight() - fr.top;
			}
			
			// northern:
			if (fr.left > 0 && fr.top > 0)
				drawImagePart(canvas, 0, 0, fr.left, fr.top, x + sourceRect.left, y + sourceRect.top, fr.left, fr.top);
			if (fr.right > 0 && fr.top > 0)
				drawImagePart(canvas, imageWidth - fr.right, 0, fr.right, fr.top, x + sourceRect.right - fr.right, y + sourceRect.top, fr.right, fr.top);

			// southern:
			if (fr.left > 0 && fr.bottom > 0)
				drawImagePart(canvas, 0, imageHeight - fr.bottom, fr.left, fr.bottom, x + sourceRect.left, y + sourceRect.bottom - fr.bottom, fr.left, fr.bottom);
			if (fr.right > 0 && fr.bottom > 0)
				drawImagePart(canvas, imageWidth - fr.right, imageHeight - fr.bottom, fr.right, fr.bottom, x + sourceRect.right - fr.right, y + sourceRect.bottom - fr.bottom, fr.right, fr.bottom);

			// top and bottom edges:
			if (fr.top > 0 && sourceRect.getWidth() - fr.left - fr.right > 0)
				drawImagePart(canvas, fr.left, 0, imageWidth - fr.left - fr.right, fr.top, x + sourceRect.left + fr.left, y + sourceRect.top, sourceRect.getWidth() - fr.left - fr.right, fr.top);
			if (fr.bottom > 0 && sourceRect.getWidth() - fr.left - fr.right > 0)
				drawImagePart(canvas, fr.left, imageHeight - fr.bottom, imageWidth - fr.left - fr.right, fr.bottom, x + sourceRect.left + fr.left, y + sourceRect.bottom - fr.bottom, sourceRect.getWidth() - fr.left - fr.right, fr.bottom);

			// left and right edges:
			if (fr.left > 0 && sourceRect.getHeight() - fr.top - fr.bottom > 0)
				drawImagePart(canvas, 0, fr.top, fr.left, imageHeight - fr.top - fr.bottom, x + sourceRect.left, y + sourceRect.top + fr.top, fr.left, sourceRect.getHeight() - fr.top - fr.bottom);
			if (fr.right > 0 && sourceRect.getHeight() - fr.top - fr.bottom > 0)
				drawImagePart(canvas, imageWidth - fr.right, fr.top, fr.right, imageHeight - fr.top - fr.bottom, x + sourceRect.right - fr.right, y + sourceRect.top + fr.top, fr.right, sourceRect.getHeight() - fr.top - fr.bottom);

			// center:
			if (sourceRect.getWidth() - fr.left - fr.right > 0 && sourceRect.getHeight() - fr.top - fr.bottom > 0)
				drawImagePart(canvas, fr.left, fr.top, imageWidth - fr.left - fr.right, imageHeight - fr.top - fr.bottom, x + sourceRect.left + fr.left, y + sourceRect.top + fr.top, sourceRect.getWidth() - fr.left - fr.right, sourceRect.getHeight() - fr.top - fr.bottom);
		}
		
		/**
		 * Decodes lazily at the size of its bounds and keeps the stream open so it can reset to
		 * the mark and decode again when the bounds change.
		 */
		private static class DecodedDrawable extends Drawable {
		    
			private InputStream imageData;
			private android.graphics.Rect prevBounds;
		    private Bitmap imageBitmap;
		    private int imageWidth;
		    private int imageHeight;
			
			public DecodedDrawable(InputStream imageData) {
				this.imageData = imageData;
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;

				// Reads only the header for the dimensions; no pixels are decoded here.
				BitmapFactory.decodeStream(imageData, null, options);
				imageWidth = options.outWidth;
				imageHeight = options.outHeight;
			}
			
			@Override
			public int getIntrinsicWidth() {
				return imageWidth;
			}

			@Override
			public int getIntrinsicHeight() {
				return imageHeight;
			}

			public void close() {
				if (imageBitmap != null)
					imageBitmap.recycle();
				if (imageData != null) {
					try {
						imageData.close();
					} catch (IOException e) {
					}
				}
			}
			
			@Override
			public void draw(Canvas canvas) {
				// prevBounds is null before the first decode, but the null bitmap check
				// short-circuits before it is used.
				if (imageBitmap == null || !prevBounds.equals(getBounds())) {
					prevBounds = copyBounds();
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = false;
					
					try {
						imageData.reset();
					} catch (IOException e) {
					}
					
					if (prevBounds.width() == imageWidth && prevBounds.height() == imageHeight) {
						try {
							System.gc();
							imageBitmap = BitmapFactory.decodeStream(imageData, null, options);
							
						} catch(OutOfMemoryError err){
							FactoryLogger.getLogger().write(err.toString());
						}
					} else {
						// The sample size comes from whichever axis shrinks less. Example:
						// 2000x1000 into 500x500 gives scales 0.25 and 0.5, sample 4 from x, then
						// 2 because the y scale is larger.
						float scaleX = (float)prevBounds.width() / (float)(imageWidth);
						float scaleY = (float)prevBounds.height() / (float)(imageHeight);
						
						options.inSampleSize = (int)(1 / scaleX);
						
						if (scaleY > scaleX)
							options.inSampleSize = (int)(1 / scaleY);
						
						// Images with more pixels than the screen are decoded at least at half
						// resolution, even when the target is nearly full size.
						if (options.inSampleSize < 2 && (imageWidth * imageHeight) > (MainControl.getInstance().getScreenWidth() * MainControl.getInstance().getScreenHeight()))
							options.inSampleSize = 2;

						try{
							System.gc();
							Bitmap bm = BitmapFactory.decodeStream(imageData, null, options);
							// The subsampled decode is scaled to the exact bounds, and the
							// intermediate is recycled unless createScaledBitmap returned that
							// same object.
							imageBitmap = Bitmap.createScaledBitmap(bm, prevBounds.width(), prevBounds.height(), true);
							if (bm != imageBitmap)
								bm.recycle();
							
						}catch(OutOfMemoryError err){
							FactoryLogger.getLogger().write(err.toString());
						}
					}
				}
				canvas.drawBitmap(imageBitmap, prevBounds.left, prevBounds.top, new Paint());
			}

			/**
			 * Reported as opaque; setAlpha and setColorFilter are ignored.
			 */
			@Override
			public int getOpacity() {
				return PixelFormat.OPAQUE;
			}

			@Override
			public void setAlpha(int i) {
			}

			@Override
			public void setColorFilter(ColorFilter colorfilter) {
			}
			
		}

		/**
		 * PDF page drawable: the decoder renders on a background thread while a spinner shows, and
		 * the finished page is scaled to the bounds on later draws.
		 */
		private class PdfDrawable extends Drawable {
			
			private int imageWidth;
			private int imageHeight;

			private int curPage;
			
			private boolean decoded;
			
			private PdfDecoder decoder;
			
		    private Bitmap imageBitmap;
			private android.graphics.Rect prevBounds;
			
			private boolean interrupted;
			private ProgressBar progressBar;
			
			private SCThread decoderThread;
			
			public PdfDrawable(InputStream imageData) throws Exception {
				FactoryLogger.getLogger().write("pdf init");
				
				// The decoder implementation is loaded by class name; if it can't be loaded or
				// initialised the constructor throws and setImage(InputStream) logs the exception.
				Class<?> pdfDecClass = Class.forName("com.lanretec.framework.ui.impl.PdfDecoderImpl");
				decoder = (PdfDecoder)pdfDecClass.newInstance();
				decoder.init(imageData);
				imageData.close();
				decoder.setPage(0, false);
				
				// curPage -1 marks that the page 0 decode started above is still the one wanted,
				// so draw waits for it instead of requesting the page again.
				curPage = -1;
				imageWidth = decoder.getWidth();
				imageHeight = decoder.getHeight();
				FactoryLogger.getLogger().write("pdf decoded " + imageWidth + " " + imageHeight + " pages " + getPageCount());
				
				decoded = false;
			}
			
			/**
			 * Signals the decoder thread through interrupted without waiting for it, and removes
			 * the spinner.
			 */
			public void close() {
				if (decoderThread != null) {
					interrupted = true;
					decoderThread = null;
				}
				if (progressBar != null) {
					ViewGroup mainView = OSMainControl.getMainControl().getMainView();
					mainView.removeView(progressBar);
					progressBar = null;
				}
			}
			
			/**
			 * setPage(0) while curPage is -1 keeps the initial decode; any other call records the
			 * page. Either way the next draw starts a decode.
			 */
			public void setPage(int page) {
				FactoryLogger.getLogger().write("setPage (UI) " + page);

				decoded = false;
				if (page != 0 || curPage != -1)
					curPage = page;
			}

			@Override
			public int getIntrinsicWidth() {
				return imageWidth;
			}

			@Override
			public int getIntrinsicHeight() {
				return imageHeight;
			}

			public int getPageCount() {
				return decoder != null ? decoder.getNumPages() : 0;
			}
			
			@Override
			public void draw(Canvas canvas) {
				// Until a page is decoded, draw only starts the work: the first call adds a
				// spinner and a background thread, later calls draw nothing.
				if (!decoded) {
					if (decoderThread == null) {
						progressBar = new ProgressBar(OSUIApplication.getCurrentActivity());
						final MainView mainView = (MainView)OSMainControl.getMainControl().getMainView();
						// The spinner is a square 10% of the clip width, centred in the clip. The
						// canvas translation minus the origin recorded by MainView.onDraw converts
						// canvas coordinates into positions inside mainView.
						android.graphics.Rect clip = canvas.getClipBounds();
						int w = (int)(clip.width() * 0.1);
						int h = (int)(clip.width() * 0.1);
						
						float[] mat = new float[9]; 
						canvas.getMatrix().getValues(mat);
						AbsoluteLayout.LayoutParams absParams = new AbsoluteLayout.LayoutParams(w, h, (int)mat[Matrix.MTRANS_X] - mainView.getCurrentXOrigin() + (clip.width() - w) / 2, (int)mat[Matrix.MTRANS_Y] - mainView.getCurrentYOrigin() + (clip.height() - h) / 2);
						mainView.addView(progressBar, absParams);
						progressBar.setIndeterminate(true);
						
						decoderThread = new SCThread("PdfDecoder", new Runnable() {
							
							@Override
							public void run() {
								try {
									System.gc();
									FactoryLogger.getLogger().write("pdf set page " + curPage);
									// The thread waits for the initial decode or decodes curPage,
									// updates the size, and posts removal of the spinner plus a
									// redraw through UtilsOS.runSerially; when interrupted it
									// skips those steps and leaves decoderThread set.
									if (curPage < 0) {
										decoder.waitForFinish();
									} else
										decoder.setPage(curPage, true);
									
									imageWidth = decoder.getWidth();
									imageHeight = decoder.getHeight();
									decoded = true;
									imageBitmap = null;
									
									if (!interrupted) {
										OSItemImage.this.setFlags(OSItemImage.this.flags);
										UtilsOS.runSerially(new Runnable() {
											public void run() {
												mainView.removeView(progressBar);
												progressBar = null;
												OSItemImage.this.redraw();
											}
										});
										decoderThread = null;
									}
								} catch (OutOfMemoryError err) {
									FactoryLogger.getLogger().write(err.toString());
								}
							}
						});
						decoderThread.start();
						decoderThread.setPriority(Thread.currentThread().getThreadGroup().getMaxPriority());
						
					}
				} else {
					// The page bitmap is rescaled only when the bounds change or no bitmap is
					// held.
					if (imageBitmap == null || !prevBounds.equals(getBounds())) {
						prevBounds = copyBounds();
						
						if (imageBitmap == null || prevBounds.width() != imageWidth || prevBounds.height() != imageHeight) {
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inJustDecodeBounds = false;
							
							float scaleX = (float)prevBounds.width() / (float)(imageWidth);
							float scaleY = (float)prevBounds.height() / (float)(imageHeight);
							
							options.inSampleSize = (int)(1 / scaleX);
							
							if (scaleY > scaleX)
								options.inSampleSize = (int)(1 / scaleY);
							
							if (options.inSampleSize < 2 && (imageWidth * imageHeight) > (MainControl.getInstance().getScreenWidth() * MainControl.getInstance().getScreenHeight()))
								options.inSampleSize = 2;
								
							Bitmap bm = decoder.getImage();
							imageBitmap = Bitmap.createScaledBitmap(bm, prevBounds.width(), prevBounds.height(), true);
							if (bm != imageBitmap)
								bm.recycle();
						}
					}
					
					canvas.drawBitmap(imageBitmap, prevBounds.left, prevBounds.top, new Paint());
				}
			}

			@Override
			public int getOpacity() {
				return PixelFormat.OPAQUE;
			}

			@Override
			public void setAlpha(int alpha) {
			}

			@Override
			public void setColorFilter(ColorFilter cf) {
			}
		}
		
		/**
		 * TIFF drawable: decodes the current subfile row by row on a background thread into a
		 * bitmap, showing a determinate progress bar, then draws it as a BitmapDrawable.
		 */
		private class TiffDrawable extends Drawable {
		    
			private InputStream imageData;
		    private BitmapDrawable image;
			private boolean interrupted;
			
			private int progress;
			private ProgressBar progressBar;
			private SCThread decoderThread;
			private TiffDecoder decoder;
			
			public TiffDrawable(InputStream imageData) throws Exception {
				this.imageData = imageData;
				decoder = new TiffDecoder(imageData);
				decoder.setSubfile(0);
			}
			
			/**
			 * Sets interrupted and joins the thread, whose row loop checks the flag, before
			 * recycling the bitmap and closing the stream.
			 */
			public void close() {
				if (decoderThread != null) {
					interrupted = true;
					try {
						decoderThread.join();
					} catch (InterruptedException e) {
						FactoryLogger.getLogger().write(e);
					}
					decoderThread = null;
				}
				if (progressBar !=null) {
					ViewGroup mainView = OSMainControl.getMainControl().getMainView();
					mainView.removeView(progressBar);
					progressBar = null;
				}
				if (image != null) 
					image.getBitmap().recycle();

				try {
					imageData.close();
				} catch (IOException e) {
				}
			}
			
			@Override
			public int getIntrinsicWidth() {
				return decoder.getSubfileWidth();
			}

			@Override
			public int getIntrinsicHeight() {
				return decoder.getSubfileHeight();
			}

			public int getPageCount() {
				return decoder.getSubfileCount();
			}
			
			/**
			 * Clears the bitmap so the next draw decodes again; an out-of-range page keeps the
			 * current subfile but still forces the redecode.
			 */
			public void setPage(int page) {
				image = null;
				if (page >= 0 && page < decoder.getSubfileCount())
					decoder.setSubfile(page);
			}
			
			@Override
			public void draw(Canvas canvas) {
				// The first draw without a bitmap adds the progress bar and starts the decode
				// thread; draw paints nothing until image is set.
				if (image == null) {
					if (decoderThread == null) {
						progress = 0;
						interrupted = false;
						progressBar = new ProgressBar(OSUIApplication.getCurrentActivity());
						final MainView mainView = (MainView)OSMainControl.getMainControl().getMainView();
						android.graphics.Rect clip = canvas.getClipBounds();
						int w = (int)(clip.width() * 0.1);
						int h = (int)(clip.width() * 0.1);
						
						float[] mat = new float[9]; 
						canvas.getMatrix().getValues(mat);
						AbsoluteLayout.LayoutParams absParams = new AbsoluteLayout.LayoutParams(w, h, (int)mat[Matrix.MTRANS_X] - mainView.getCurrentXOrigin() + (clip.width() - w) / 2, (int)mat[Matrix.MTRANS_Y] - mainView.getCurrentYOrigin() + (clip.height() - h) / 2);
						mainView.addView(progressBar, absParams);
						progressBar.setIndeterminate(false);
						progressBar.setMax(100);
						progressBar.setProgress(0);
						
						decoderThread = new SCThread("TiffDecoder", new Runnable() {
							
							@Override
							public void run() {
								System.gc();
								int srcWidth = decoder.getSubfileWidth(); 
								int srcHeight = decoder.getSubfileHeight();
								int trgWidth = srcWidth;
								int trgHeight = srcHeight;
								Bitmap bm = null;
								int depth = 0;
								// depth is the last entry of the bit depths, in whole bytes
								// rounded up: 1 or 8 bits give 1, 16 bits give 2.
								int[] bitDepth = decoder.getBitDepth();
								for (int i=0;i<bitDepth.length;i++)
									depth = bitDepth[i];
								depth = (depth - 1) / 8 + 1;
								Bitmap.Config config = Bitmap.Config.ARGB_8888;
								// One channel of up to 8 bits, or three channels under 4 bytes,
								// use RGB_565; other depths under 4 bytes use ARGB_4444, and the
								// rest ARGB_8888.
								if (depth == 1 && bitDepth.length == 1)
									config = Bitmap.Config.RGB_565;
								else if (depth < 4) {
									if (bitDepth.length == 3)
										config = Bitmap.Config.RGB_565;
									else
										config = Bitmap.Config.ARGB_4444;
								}
								
								// shrink the target size until the bitmap fits in memory
								while (bm == null) {
									try {
										bm = Bitmap.createBitmap(trgWidth, trgHeight, config);
									} catch (OutOfMemoryError err){
										FactoryLogger.getLogger().write(err.toString() + ": Failed to allocate bitmap " + trgWidth + " X " + trgHeight);
										// Example: 4000x3000 fails, then 3200x2400 is tried, then
										// 2560x1920.
										trgWidth *= 0.8;
										trgHeight *= 0.8;
									}
								}
								// One row of pixels at the target width, reused for every
								// scanline.
								int[] buffer = new int[trgWidth];
								
								try {
									for (int y=0;y<trgHeight && !interrupted;y++) {
										// Rows are sampled nearest-neighbour: 1000 source rows
										// shrunk to 800 make target row 400 read source row 500.
										int srcY = y * srcHeight / trgHeight;
										decoder.decodeScanline(buffer, 0, 0, srcY, trgWidth, trgWidth);

										bm.setPixels(buffer, 0, trgWidth, 0, y, trgWidth, 1);
										// Progress is the percentage of rows done, and the bar is
										// updated at each multiple of 10.
										progress = y * 100 / trgHeight;
										if (progress % 10 == 0)
											progressBar.setProgress(progress);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								if (!interrupted) {
									image = new BitmapDrawable(bm);
									OSItemImage.this.setFlags(OSItemImage.this.flags);
									UtilsOS.runSerially(new Runnable() {
										public void run() {
											mainView.removeView(progressBar);
											progressBar = null;
											OSItemImage.this.redraw();
										}
									});
									decoderThread = null;
								}
							}
						});
						decoderThread.start();
						decoderThread.setPriority(Thread.currentThread().getThreadGroup().getMaxPriority());
						
					}
				} else {
					image.setBounds(getBounds());
					image.draw(canvas);
				}
			}

			@Override
			public int getOpacity() {
				return PixelFormat.OPAQUE;
			}

			@Override
			public void setAlpha(int i) {
			}

			@Override
			public void setColorFilter(ColorFilter colorfilter) {
			}
			
		}
		
	}
	
	/**
	 * Hosts native overlays at absolute positions, paints the item tree in onDraw and turns
	 * Android input into onKey and onTouch calls: event type 0 on press, 1 for each repeat step
	 * and 2 on release. The timer repeats held keys and sends a trackball release after movement
	 * stops.
	 */
	protected class MainView extends AbsoluteLayout implements SCTimer.SCTimerListener {
        /**
         * 250 ms is both the delay between repeat steps of a held key and the trackball idle time
         * before a release is sent.
         */
        static final int KEY_EVENT_NAVI_RELEASE_TIMEOUT = 250;
        static final int TRACKBALL_MULTIPLE_THRESHOLD = 3;
		
		/**
		 * Android key codes that translateKey maps to the framework's negative codes.
		 */
		static final int KEY_UP = KeyEvent.KEYCODE_DPAD_UP;
		static final int KEY_DOWN = KeyEvent.KEYCODE_DPAD_DOWN;
		static final int KEY_LEFT = KeyEvent.KEYCODE_DPAD_LEFT;
		static final int KEY_RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT;
		static final int KEY_SEND = KeyEvent.KEYCODE_CALL;
		static final int KEY_FIRE = KeyEvent.KEYCODE_DPAD_CENTER;
		static final int KEY_CLEAR = KeyEvent.KEYCODE_CLEAR;
		static final int KEY_DELETE = KeyEvent.KEYCODE_DEL;
		static final int SK_LEFT = KeyEvent.KEYCODE_MENU;
		static final int SK_RIGHT = KeyEvent.KEYCODE_BACK;
		
		private float deltaX;
		private float deltaY;
		
		protected int xOrigin;
		protected int yOrigin;
		
		public MainView(Context context) {
			super(context);
		}
		
		/**
		 * keyRepeat holds the translated code waiting for repeat or release (0 for none); keyEvent
		 * 1 marks a held key that repeats, 2 a trackball move waiting for its release.
		 */
		protected int keyRepeat = 0;
		protected int keyEvent = 0;
		protected SCTimer keyRepeatTimer = new SCTimer(this);
		
		/**
		 * Cancels the timer only; keyRepeat keeps its value.
		 */
		public void stopKeyRepeat() {
			keyRepeatTimer.resetTimer();
		}
		
		/**
		 * A held key sends another type 1 event and re-arms the timer; a trackball move sends its
		 * release once and clears keyRepeat.
		 */
		public void scTimerOnTimer(Object data) {
			try {
				if (keyRepeat != 0) {
					if (keyEvent == 1) {
						OSMainControl.this.onKey(1, keyRepeat);
						keyRepeatTimer.setTimer(KEY_EVENT_NAVI_RELEASE_TIMEOUT);
					} else if (keyEvent == 2) {
						OSMainControl.this.onKey(2, keyRepeat);
						keyRepeat = 0;
					}
				}
			} catch (Exception e) {
                FactoryLogger.getLogger().write(e);
			}
		}
		
		/**
		 * Navigation and soft keys map to codes -1 to -13; any other key maps to its Unicode
		 * character, which Android reports as 0 for keys without one.
		 */
		protected int translateKey(KeyEvent event) {
			switch (event.getKeyCode()) {
			case KEY_UP:
				return -3;
			case KEY_DOWN:
				return -4;
			case KEY_FIRE:
				return -5;
			case KEY_RIGHT:
				return -6;
			case KEY_LEFT:
				return -7;
			case KEY_SEND:
				return -8;
			case KEY_CLEAR:
				return -9;
			case KEY_DELETE:
				return -13;
			case SK_LEFT:
				return -1;
			case SK_RIGHT:
				return -2;
			}
			return event.getUnicodeChar();
		}
		
	    /**
	     * Hiding the window or losing focus flushes pending input through resetTimer.
	     */
	    protected void onWindowVisibilityChanged(int visibility) {
	        if (visibility == VISIBLE)
	            requestFocus();
	        else
	        	resetTimer();
	        
	        super.onWindowVisibilityChanged(visibility);
	    }

	    public void onWindowFocusChanged(boolean hasWindowFocus) {
	    	if (!hasWindowFocus)
	    		resetTimer();
	    	
	        super.onWindowFocusChanged(hasWindowFocus);
	    }
		
		/**
		 * Only the trackball state (keyEvent 2) gets a release here; a held key's release comes
		 * from onKeyUp.
		 */
		private void resetTimer() {
			if (keyRepeat != 0) {
				if (keyEvent == 2)
					OSMainControl.this.onKey(2, keyRepeat);
				
				keyRepeatTimer.resetTimer();
				keyRepeat = 0;				
			}
		}

	    /**
	     * Movement accumulates until one axis passes 0.5 units; the larger axis wins. Example:
	     * deltaX 1.7 sends code -6 (right) and loops while i < 1.7, giving 2 steps.
	     */
	    public boolean onTrackballEvent(MotionEvent event) {
	    	
	    	if (event.getAction() == MotionEvent.ACTION_MOVE) {
				float dx = event.getX();
				float dy = event.getY();
				deltaX += dx;
				deltaY += dy;
				
				int keyCode = 0;
				float repeat = 0;
				
				if (Math.abs(deltaX) >= Math.abs(deltaY)) {
					if (deltaX <= -0.5) {
						keyCode = -7;
						repeat = Math.abs(deltaX);
					} else if (deltaX > 0.5) {
						keyCode = -6;
						repeat = Math.abs(deltaX);
					}
				} else {
					if (deltaY < -0.5) {
						keyCode = -3;
						repeat = Math.abs(deltaY);
					} else if (deltaY > 0.5) {
						keyCode = -4;
						repeat = Math.abs(deltaY);
					}
				}
				
				try {
					// A new direction first ends the previous one through resetTimer, then sends a
					// press for the new code.
					if (keyRepeat != keyCode) {
						resetTimer();
						OSMainControl.this.onKey(0, keyCode);
					}
					
					// The deltas restart after each step burst, and a release follows 250 ms after
					// the last movement.
					if (keyCode != 0) {
						deltaX = 0;
						deltaY = 0;
						for (int i=0;i<repeat;i++)
							OSMainControl.this.onKey(1, keyCode);
						
						keyRepeatTimer.setTimer(KEY_EVENT_NAVI_RELEASE_TIMEOUT);
						keyRepeat = keyCode;
						keyEvent = 2;
					}
				} catch (Throwable e) {
					e.printStackTrace();
					FactoryLogger.getLogger().write(e.toString());
				}
				
				return true;
	        }
	    	
	    	return false;
	    }

	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	    	boolean b = false;
	    	// Android's own auto-repeat events, with a repeat count above 0, are ignored because
	    	// the timer produces repeats.
	    	if (event.getRepeatCount() <= 0) {
	    		
	    		b = false;
	    		
		    	resetTimer();
		    	
	        	if (event.getAction() == KeyEvent.ACTION_DOWN) {
	        		int translateKey = translateKey(event);
					keyRepeat = translateKey;
					keyEvent = 1;
					keyRepeatTimer.setTimer(KEY_EVENT_NAVI_RELEASE_TIMEOUT);
					try {
						b = OSMainControl.this.onKey(0, translateKey);
						// onKey(1) comes first in the || so the step is sent even when the press
						// was handled; the result is true if either call handled it.
						b = OSMainControl.this.onKey(1, translateKey) || b;
					} catch (Exception e) {
					    FactoryLogger.getLogger().write(e);
					}
	        	}
	    	}

	    	return b;
	    }
		
		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event) {
			boolean b = false;
			
			int translateKey = translateKey(event);
			
			resetTimer();
			
			try {
				b = OSMainControl.this.onKey(2, translateKey);
			} catch (Exception e) {
			    FactoryLogger.getLogger().write(e);
			}
			
			return b;
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			
			try {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					OSMainControl.this.onTouch(2, (int) event.getX(), (int) event.getY());
					break;
				case MotionEvent.ACTION_DOWN:
					OSMainControl.this.onTouch(0, (int) event.getX(), (int) event.getY());
					break;
				case MotionEvent.ACTION_MOVE:
					OSMainControl.this.onTouch(1, (int) event.getX(), (int) event.getY());
					break;
				}
			} catch (Exception e) {
			    FactoryLogger.getLogger().write(e);
			}
			return true;
		}
		
        public int getCurrentXOrigin() {
            return xOrigin;
        }

        public int getCurrentYOrigin() {
            return yOrigin;
        }
        
        /**
         * Reused on every draw.
         */
        protected Rect rect = new Rect();
        android.graphics.Rect bounds = new android.graphics.Rect();
        
        @Override
        protected void onDraw(Canvas canvas) {
        	if (container != null) {
            	canvas.getClipBounds(bounds);
            	// The clip bounds are the area invalidated by redraw; MainControl.Rect takes left,
            	// right, top, bottom in that order.
            	rect.set(bounds.left, bounds.right, bounds.top, bounds.bottom);
				
    			try {
    				float[] mat = new float[9]; 
    				canvas.getMatrix().getValues(mat);
    				// The stored translation lets the PDF and TIFF drawables convert canvas
    				// coordinates to mainView positions.
    				xOrigin = (int)mat[Matrix.MTRANS_X];
    				yOrigin = (int)mat[Matrix.MTRANS_Y];
    					
					((OSItem)container).paint(canvas, rect, 0, 0);
				} catch (Exception e) {
				    // Exceptions thrown while painting are logged instead of escaping onDraw.
				    FactoryLogger.getLogger().write(e);
				}
            }

            super.onDraw(canvas);
        }  
        
        @Override
        protected void onSizeChanged (int w, int h, int oldw, int oldh) {
        	if (w != oldw) {
    			try {
    				layoutPath = null;
    				sizeChanged(w, h);
    			} catch (Exception e) {
    			    FactoryLogger.getLogger().write(e);
    			}
        	}
        	super.onSizeChanged(w, h, oldw, oldh);
        }
        
	}

	public ViewGroup getMainView() {
		return mainView;
	}
	
	public FrameLayout getRootView() {
		return rootView;
	}

	/**
	 * Character classes used by processBidi's bracket mirroring pass.
	 */
	private static final int BIDI_LTR = 0;
	private static final int BIDI_RTL = 1;
	private static final int BIDI_DIGIT = 2;
	private static final int BIDI_NEUTRAL = 3;
	/**
	 * Two passes for text that needs bidi handling: first brackets in right-to-left context are
	 * mirrored, then java.text.Bidi splits the text into runs that reorderVisually puts into
	 * display order before they are joined.
	 */
	public static String processBidi(String text) {
        // Example: "abc" needs no bidi processing, so requiresBidi is false and the text is
        // returned unchanged.
        if (Bidi.requiresBidi(text.toCharArray(), 0, text.length())) {
        	StringBuffer ret = new StringBuffer(text.length());
			char[] arr = text.toCharArray();
			int len = text.length();
			
			int prevType = BIDI_NEUTRAL;
			int lastType = BIDI_NEUTRAL;
			
			for (int i = 0; i < len; i++) {
				char c = arr[i];
				int currType = charBidiType(c);
				int nextType = lastType;
				// A neutral character looks one character ahead; when that one is also neutral, or
				// the text ends, the last strong direction seen decides.
				if (currType == BIDI_NEUTRAL && i + 1 < len) {
					nextType = charBidiType(arr[i + 1]);
					if (nextType == BIDI_NEUTRAL) nextType = lastType;
				}
				
				// Neutrals next to right-to-left text count as right-to-left. Digits and neutrals
				// after digits leave lastType alone, so a digit run doesn't change the direction
				// later neutrals see.
				if (currType == BIDI_RTL || 
					(currType == BIDI_NEUTRAL && prevType == BIDI_RTL) ||
					(currType == BIDI_NEUTRAL && nextType == BIDI_RTL))
					{
					// mirror brackets inside right-to-left runs
					switch (c) {
					case '(':
						c = ')';
						break;
					case ')':
						c = '(';
						break;
					case '[':
						c = ']';
						break;
					case ']':
						c = '[';
						break;
					case '{':
						c = '}';
						break;
					case '}':
						c = '{';
						break;
					}
					lastType = BIDI_RTL;
					prevType = BIDI_RTL;
				} else if (currType == BIDI_DIGIT ||
					(currType == BIDI_NEUTRAL && prevType == BIDI_DIGIT)){
					prevType = BIDI_DIGIT;
				} else {
					lastType = BIDI_LTR;
					prevType = BIDI_LTR;
				}

				// Appends the possibly mirrored character.
				ret.insert(ret.length(), c);
			}
			
			text = ret.toString();
			
			// The base direction comes from the first strong character, right-to-left when there
			// is none.
			Bidi bidi = new Bidi(text, Bidi.DIRECTION_DEFAULT_RIGHT_TO_LEFT);
			
			byte[] levels = new byte[bidi.getRunCount()];
			String[] strings = new String[levels.length];
			for (int i=0; i<levels.length; i++)
			{
				int start = bidi.getRunStart(i);
				int limit = bidi.getRunLimit(i);
				int level = bidi.getRunLevel(i);
				String str = text.substring(start, limit);
				levels[i] = (byte)level;
				strings[i] = str;
			}
			
			String newText = "";
			Bidi.reorderVisually(levels, 0, strings, 0, levels.length);
			for (int i = 0; i < strings.length; i++)
				newText += strings[i];
			text = newText;
		}
		return text;
	}
	
	private static int charBidiType(char c) {
		// The range U+05D0 to U+06FE, covering Hebrew letters and most of the Arabic block, counts
		// as right-to-left; ASCII '0' to '9' are digits.
		if (c >= 0x5D0 && c <= 0x6FE) {
			return BIDI_RTL;
		}
		if (c >= 0x30 && c <= 0x39) {
			return BIDI_DIGIT;
		}
		// Neutral: ASCII control and punctuation up to '/', ':' to '?', '[' to '`', '{' through
		// U+00C0, and the ellipsis U+2026. Everything else, such as 'A' or '@', counts as
		// left-to-right.
		if (c <= 0x2f ||
			c >= 0x3a && c <= 0x3f ||
			c >= 0x5B && c <= 0x60 ||
			c >= 0x7B && c <= 0xC0 ||
			c == 0x2026) {
			return BIDI_NEUTRAL;
		}
		return BIDI_LTR;
	}
	
}
