package com.lanretec.framework.ui;

import android.os.Handler;
import android.os.Looper;

import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.ui.layout.LayoutContainerItem;
import com.lanretec.framework.ui.layout.LayoutItem;
import com.lanretec.framework.ui.layout.MainControl;

/**
 * Control that shows a layout loaded from an XML layout file.
 */
public abstract class ControlLayout extends ControlBase {

	public interface LayoutListener extends ControlBase.ControlListener {
		/**
		 * Action of a layout item; actionEvent 2 is a click.
		 */
		public boolean onAction(String actionId, int actionEvent);
		/**
		 * Called each time the layout has been (re)built, so its items can be filled.
		 */
		public void onLayout();
	}

	private String layoutName;
	private LayoutListener layoutListener;
	private LayoutContainerItem container;
	private String[] currentLayoutPath;

	protected ControlLayout(String title, String layoutName, LayoutListener layoutListener, UIManager uiManager) {
		super(layoutListener, uiManager);
		this.layoutName = layoutName;
		this.layoutListener = layoutListener;
		setTitle(title);
	}

	/**
	 * Builds the layout when there is none yet or the layout path has changed (a new path object).
	 */
	public void initControl() {
		if (container == null || currentLayoutPath != MainControl.getInstance().getLayoutPath()) {
			try {
				currentLayoutPath = MainControl.getInstance().getLayoutPath();
				container = LayoutItem.createLayout(null, layoutName);
			} catch (Exception e) {
				FactoryLogger.getLogger().write(e);
			}

			container.setListener(new LayoutItem.LayoutItemListener() {
				public boolean onAction(String action, int actionEvent) {
					return layoutListener.onAction(action, actionEvent);
				}
				public boolean onKey(int keyEvent, int keyCode) {
					return layoutListener.onKey(keyEvent, keyCode);
				}
				public boolean onTouch(int event, int x, int y) {
					// The point arrives in the parent's space; the views compare it with absolute item
					// positions (SliderListener.setTouch), so it is passed on in screen coordinates.
					MainControl.ItemContainer parent = container.getItem().parent();
					if (parent != null)
						return layoutListener.onTouch(event, x + parent.getChildrenAbsoluteX(), y + parent.getChildrenAbsoluteY());
					return layoutListener.onTouch(event, x, y);
				}
			});

			// The views fill their items after onActivate has returned (their page data is set after
			// initControl), so onLayout is posted; at the front of the queue, so that it runs before
			// an update already queued for the view (a server result). The layout is shown first, so
			// that its items have their sizes when the view fills them (a list scrolled to an
			// element), and laid out again with what the view has filled in. A view already left or
			// rebuilt is skipped.
			final LayoutContainerItem built = container;
			new Handler(Looper.getMainLooper()).postAtFrontOfQueue(new Runnable() {
				public void run() {
					ViewBase view = AppBase.getApp() == null ? null : AppBase.getApp().getCurrentView();
					if (container == built && view != null && view.getControl() == ControlLayout.this) {
						onLayoutUpdated();
						layoutListener.onLayout();
						container.getContainer().layoutItems();
					}
				}
			});
		}
	}

	public LayoutContainerItem getContainer() {
		return container;
	}

	protected void onLayoutUpdated() {
	}
}
