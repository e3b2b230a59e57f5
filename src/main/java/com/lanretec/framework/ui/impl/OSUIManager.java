/*
 * Android implementation of the UI manager, which builds the framework's controls and dialogs and
 * shows them inside one shared main view. Each factory method first calls initIfNeeded, which
 * builds the main-thread handler and the main layout, and records the title, back, help, menu and
 * panel items that later track the current control's menu. The Android options-menu, context-menu,
 * back and action-bar callbacks are mapped onto the framework menu through onMenu and
 * onMenuByFlags. The image helpers measure, decode, scale and mask bitmaps for the image cache,
 * retrying after freeing cached images when memory runs out. An ad banner is built by reflection
 * when its SDK classes are present.
 */
package com.lanretec.framework.ui.impl;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.FloatMath;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsoluteLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.lanretec.app.TheApp;
import com.lanretec.framework.os.Logger;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.FactoryPhonebook;
import com.lanretec.framework.os.impl.OSContext;
import com.lanretec.framework.os.impl.OSPhonebook;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.ControlBase;
import com.lanretec.framework.ui.ControlLayout;
import com.lanretec.framework.ui.ControlList;
import com.lanretec.framework.ui.ControlText;
import com.lanretec.framework.ui.ControlValues;
import com.lanretec.framework.ui.DialogBase;
import com.lanretec.framework.ui.DialogInput;
import com.lanretec.framework.ui.DialogProgress;
import com.lanretec.framework.ui.DialogWait;
import com.lanretec.framework.ui.InputItemWrapper;
import com.lanretec.framework.ui.MenuItemWrapper;
import com.lanretec.framework.ui.UIManager;
import com.lanretec.framework.ui.layout.LayoutButtonItem;
import com.lanretec.framework.ui.layout.LayoutContainerItem;
import com.lanretec.framework.ui.layout.LayoutItem;
import com.lanretec.framework.ui.layout.LayoutTextItem;
import com.lanretec.framework.ui.layout.impl.OSMainControl;
import com.lanretec.framework.utils.CommonUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Shared state (mainControl, layout items, handler) is rebuilt together by initMainControl and
 * dropped in onDestroy, so the fields reflect the latest layout.
 */
public class OSUIManager extends UIManager {
    static final String ADPROXY_SDK_KEY_ID = "ADPROXY_SDK_KEY_ID";
    static final String ADPROXY_IS_TEST_MODE = "ADPROXY_IS_TEST_MODE";
    /**
     * Evaluates to 300000 and is passed to the ad SDK's setConfigExpireTimeout in adProxyView.
     */
    static final long ADPROXY_CONFIG_EXPIRE_TIMEOUT = 5*1000*60;
    /**
     * Base banner size, multiplied by display density before use; at density 1.5 the 320x50 banner
     * becomes 480x75 pixels.
     */
    static final int ADPROXY_WIDTH = 320;
    static final int ADPROXY_HEIGHT = 50;

    static final String CONTROL_ITEM_ID = "control";
    static final String MAIN_ID = "main";
    static final String MAIN_LAYOUT = "main";
    static final String TITLE_ITEM_ID = "app_title";
    static final String BACK_ITEM_ID = "app_back";
    static final String HELP_ITEM_ID = "app_help";
    static final String MENU_ITEM_ID = "app_menu";
    static final String APP_PANEL_ITEM_ID = "app_panel";
    static final String BACK_ACTION = "app_back";
    static final String HELP_ACTION = "app_help";
    static final String MENU_ACTION = "app_menu";

    /**
     * Values held in activityState through setActivityState; this class only stores and returns
     * them.
     */
    static final int ACTIVITY_STATE_TRANSITION = 0;
    static final int ACTIVITY_STATE_RESUMED = 1;
    static final int ACTIVITY_STATE_PAUSED = 2;
    
	static final int FLAG_ACTIVITY_NO_ANIMATION = 0x10000;
    

	/**
	 * Zero means the action bar home id is not known, which turns off the home-button check in
	 * onOptionsItemSelected; init fills it on API 12 and later.
	 */
	int ACTIONBAR_BACK_ID = 0;
	/**
	 * Used both as the value and as the mask in setDisplayOptions, so only the home-as-up bit is
	 * changed.
	 */
	public static final int DISPLAY_HOME_AS_UP = 0x04;

    private int activityState;
    
    /**
     * Bound to the main looper in initMainControl so showNote can post toasts from any thread.
     */
    private Handler handler;
    private OSMainControl mainControl;
    private LayoutContainerItem mainLayout;
    private LayoutContainerItem controlItem;
    private LayoutTextItem titleItem;
    private LayoutButtonItem backItem;
    private LayoutButtonItem helpItem;
    private LayoutButtonItem menuItem;
    private LayoutContainerItem appPanelItem;
    /**
     * Set only when the app panel declares a template for the matching item id, and then used to
     * decide whether refreshTitleBarButtons adds that button to the panel.
     */
    private boolean isBackTemplate;
    private boolean isHelpTemplate;
    private boolean isMenuTemplate;
    /**
     * True when bit 1 of the app flags is set; the layout's own menu button is then used where no
     * hardware menu key exists, and action-bar updates are skipped.
     */
    private boolean isDontUseTitlePane;
    /**
     * Compared by reference against the main control's current path in preSizeChanged to notice
     * that a different layout applies.
     */
    private String[] currentLayoutPath;
    private ListView prefListView;
    /**
     * Only set on API 14 and later; stays false on older systems.
     */
    boolean isMenuHwExist = false;

    int getActivityState() {
    	return activityState; 
    }
    
    void setActivityState(int state) {
    	activityState = state;
    }
    
    /**
     * Every factory method calls initIfNeeded first, so the main control and handler exist before
     * a control or dialog is built.
     */
    public ControlLayout createControlLayout(String name, String group, ControlLayout.LayoutListener listener) {
        initIfNeeded();
        OSControlLayout control = new OSControlLayout(name, group, listener, this);
	        return control;
    }
    
    public ControlList createControlList(String name, ControlList.ListListener listener, ControlList.ItemRecognizer recognizer) {
        initIfNeeded();
        OSControlList control = new OSControlList(name,listener, recognizer, this);
        return control;
    }
    
    public ControlValues createControlValues(String name, ControlValues.ValuesListener listener) {
        initIfNeeded();
        OSControlValues control = new OSControlValues(name, listener, this);
        return control;
    }
    
    public ControlText createConttrolText(ControlText.TextListener listener) {
        initIfNeeded();
        OSControlText control = new OSControlText(listener, this);
        return control;
    }
    
    public DialogBase createQueryDialog(String title, String text, String yesText, String noText) {
        initIfNeeded();
        OSDialogBase dialog = new OSDialogBase(title, text, yesText, noText, this);
        return dialog;
    }

    public DialogInput createInputDialog(String text, InputItemWrapper input, String yesText, String noText) {
        initIfNeeded();
        OSDialogInput dialog = new OSDialogInput(text, input, yesText, noText, this);
        return dialog;
    }

    public DialogWait createWaitDialog(String text, String yesText, String noText) {
        initIfNeeded();
        OSDialogWait dialog = new OSDialogWait(text, yesText, noText, this);
        return dialog;
    }

    public DialogProgress createProgressDialog(String text, String image, String yesText, String noText) {
        initIfNeeded();
        OSDialogProgress dialog = new OSDialogProgress(text, image, yesText, noText, this);
        return dialog;
    }

    /**
     * Shows a query dialog; when no activity is running, the dialog is shown in its own activity
     * @param title dialog title
     * @param text dialog text
     * @param yesText yes button text
     * @param noText no button text
     * @param listener query dialog listener
     * @return DialogBase instance
     */
    public DialogBase showEngineQueryDialog(String title, String text, String yesText, String noText, DialogBase.DialogListener listener) {
        // With no foreground activity the dialog cannot be attached to one, so a wrapper is
        // registered and shown by a separate dialog activity instead; otherwise a normal query
        // dialog is created and shown at once.
        DialogBase dialog;
        if (getActivity() == null) {
            OSEngineDialogActivity.DialogWrapper wrapper = new OSEngineDialogActivity.DialogWrapper(text, title, yesText, noText, listener);
            dialog = wrapper;
            // Starting an activity from the application context requires FLAG_ACTIVITY_NEW_TASK on
            // Android.
            Intent intent = new Intent(OSUIApplication.getApplication(), OSEngineDialogActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            // The wrapper's toString is the key the dialog activity uses to find it; addDialog
            // registers it before startActivity so it is already there when the activity looks it
            // up.
            intent.putExtra("DIALOG_ID", dialog.toString());
            OSEngineDialogActivity.addDialog(wrapper);
            OSUIApplication.getApplication().startActivity(intent);
        } else {
            initIfNeeded();
            dialog = createQueryDialog(title, text, yesText, noText);
            dialog.show(listener);
        }
        return dialog;
    }

    public void showNote(final String text, final int duration) {
        initIfNeeded();
        // Posted to the main-thread handler because toasts must be created on the UI thread.
        handler.post(new Runnable() {
            public void run() {
                // A duration of -1 selects Toast.LENGTH_LONG; any other value goes to Toast
                // unchanged, so callers are expected to pass a Toast length constant.
                Toast.makeText(OSContext.getContext(), text, (duration == -1)  ? Toast.LENGTH_LONG : duration).show();
            }
        });
    }

	/**
	 * android.R.id.home is read by reflection only on API 12 and later; on older systems
	 * ACTIONBAR_BACK_ID stays 0.
	 */
	void init() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			UtilsOS.ReflectionWrapper r= new UtilsOS.ReflectionWrapper(android.R.id.class);
			ACTIONBAR_BACK_ID = r.getIntField("home");
		}
	}
	
	public void onDestroy() {
		// Clearing mainControl makes the next initIfNeeded rebuild the whole main view for the new
		// activity.
		mainControl = null;
		super.onDestroy();
	}
	
    void initIfNeeded() {
        if (mainControl == null) 
            initMainControl();
    }

    void initMainControl() { 
    	// Needs a current activity, since ViewConfiguration.get reads it; hasPermanentMenuKey is
    	// called by reflection only from API 14 on.
    	UtilsOS.ReflectionWrapper r = new UtilsOS.ReflectionWrapper(ViewConfiguration.get(getActivity()));
    	if (Build.VERSION.SDK_INT >= 14) {		// ICE CREAM
    		isMenuHwExist = r.invokeMethodReturnBool("hasPermanentMenuKey", null);
    	}
   	
        handler = new Handler(Looper.getMainLooper());
        int appFlags = TheApp.getAppBase().getAppFlags();
        isDontUseTitlePane = (appFlags & 1) != 0;
        // An existing main control is reused; a new one is created only when none is registered.
        mainControl = OSMainControl.getMainControl();
        if (mainControl == null) {
            mainControl = new OSMainControl(this);
        }
        // Kept so preSizeChanged can tell when the main control switches to another layout path.
        currentLayoutPath = mainControl.getLayoutPath();
        try {
            // Any failure here, such as a missing layout or an item of the wrong type, is logged
            // and handled by the fallback below.
            mainLayout = LayoutItem.createLayout(MAIN_LAYOUT, MAIN_ID);
            // controlItem is the container that showControl hands to each control's onShow, so
            // controls are drawn inside it.
            controlItem = (LayoutContainerItem) mainLayout.getContainer().findItem(CONTROL_ITEM_ID);
            titleItem = (LayoutTextItem) mainLayout.findItem(TITLE_ITEM_ID);
            backItem = (LayoutButtonItem) mainLayout.findItem(BACK_ITEM_ID);
            helpItem = (LayoutButtonItem) mainLayout.findItem(HELP_ITEM_ID);
            menuItem = (LayoutButtonItem) mainLayout.findItem(MENU_ITEM_ID);
            appPanelItem = (LayoutContainerItem) mainLayout.findItem(APP_PANEL_ITEM_ID);
            if (appPanelItem != null) {
                isHelpTemplate = appPanelItem.isTemplateExist(HELP_ITEM_ID);
                isBackTemplate = appPanelItem.isTemplateExist(BACK_ITEM_ID);
                isMenuTemplate = appPanelItem.isTemplateExist(MENU_ITEM_ID);
            }
            // Removing first leaves the main layout as the only container of the main view.
            mainControl.removeAllContainers();
            mainControl.appendContainer(mainLayout.getContainer(), true);
            mainLayout.setListener(new LayoutItem.LayoutItemListener() {
                // Maps the layout's button actions to the menu: back goes through onBackKey, help
                // selects items with flag 64, and menu opens the platform options menu as a
                // hardware menu key press would.
                public boolean onAction(String action, int state) {
                    boolean result = false;
                    // 2 is the click event
                    if (state == 2) {
                        if (action.equals(BACK_ACTION)) {
                            result = onBackKey();
                        } else if (action.equals(HELP_ACTION)) {
                            result = onMenuByFlags(64);
                        } else if (action.equals(MENU_ACTION)) {
                            getActivity().getWindow().openPanel(Window.FEATURE_OPTIONS_PANEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
                            result = true;
                        }
                    }
                    return result;
                }
            });
        } catch (Exception e) {
            FactoryLogger.getLogger().write("Main layout invalid or doesn't - reverting to default");
        }
        // Fallback when no main layout was built: a bare container named "control" fills the main
        // view, with no title or buttons.
        if (mainLayout == null) {
            controlItem = new LayoutContainerItem();
            controlItem.init(CONTROL_ITEM_ID, 0);
            mainControl.removeAllContainers();
            mainControl.appendContainer(controlItem.getContainer(), true);
            mainControl.setBackground();
        }
        // A hidden, disabled list carrying the platform id android.R.id.list, so lookups of that
        // id in the main view find it.
        prefListView = new ListView(getActivity());
        prefListView.setId(android.R.id.list);
        prefListView.setCacheColorHint(Color.TRANSPARENT);
        // AbsoluteLayout parameters are width, height, x and y, all zero here, so the list takes
        // no space until resized elsewhere.
        AbsoluteLayout.LayoutParams alp = new AbsoluteLayout.LayoutParams(
        															0,
        															0,
        															0,
        															0);
        mainControl.getMainView().addView(prefListView,alp);
        prefListView.setVisibility(View.INVISIBLE);
		prefListView.setEnabled(false);
    }

    /**
     * Called before postSizeChanged; when the main control reports another layout path, the
     * current control is hidden and the main view is rebuilt for the new layout.
     */
    public void preSizeChanged(int w, int h) {
        if (currentLayoutPath != mainControl.getLayoutPath()) {
            hideControl(getCurrentControl());
            initMainControl();
        }
    }

    /**
     * Layout and text controls rebuild their contents for the new size before the current control
     * is shown again.
     */
    public void postSizeChanged(int w, int h) {
        if (getCurrentControl() instanceof OSControlLayout) {
            ((OSControlLayout) getCurrentControl()).initControl();
        } else if (getCurrentControl() instanceof OSControlText) {
            ((OSControlText) getCurrentControl()).initControl();
        }
        showControl(getCurrentControl());

    }


    /**
     * Returns null before initialisation and when the fallback container is in use.
     */
    public LayoutItem findGlobalLayoutItem(String id) {
        return mainLayout != null ? mainLayout.findItem(id) : null;
    }

	/**
	 * The title goes to the layout's title item, the activity title and, on API 12 and later, the
	 * action bar; the subtitle is set to the title and then to null, so it ends up cleared.
	 */
	public void setTitle(String title){
		if (titleItem != null) {
			titleItem.setText(title);
		}
		Activity activity = getActivity();
		if (activity != null) {
			activity.setTitle(title);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
				Object actionBar = UtilsOS.invokeMethodReturnObject(activity, "getActionBar",	null);
				if (actionBar != null) {
					UtilsOS.invokeMethod(actionBar, "setSubtitle", new Object[]{title}, new Class[]{CharSequence.class});
					UtilsOS.invokeMethod(actionBar, "setSubtitle", new Object[]{null}, new Class[]{CharSequence.class});
				}
			}
			// In right-to-left locales the decor view is realigned after the title changes.
			if (UtilsOS.isRTL()){ 
				UtilsOS.setRightAlignment((ViewGroup) activity.getWindow().getDecorView());	}
		}
	}
	
	/**
	 * Rebuilds the menu from getMenu each time it opens, after telling the control the menu is
	 * opening. Items with flag 0x2000 or with no text are left out, and an icon is set only when
	 * OSImages knows the id (it returns -1 otherwise). Returns true only when at least one item
	 * was added, so Android shows the menu only then.
	 */
	boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = false;
        if (getCurrentControl() != null) {
            getCurrentControl().onMenuOpened();
            menu.clear();
            MenuItemWrapper[] items = getMenu();
            for (int i = 0; items != null && i < items.length; i++) {
                if ((items[i].flags & 0x2000) != 0)
                    continue;
                if (items[i].text == null)
                    continue;
                MenuItem mi = menu.add(Menu.NONE, items[i].id, Menu.NONE, items[i].text);
                if (items[i].icon != null) {
                    int icon = OSImages.getIcon(items[i].icon);
                    if (icon != -1) {
                        mi.setIcon(icon);
                    }
                }
            }
            if (menu.size() > 0) {
                result = true;
            }
        }
        return result;
	}
	
	boolean onBackKey() {
        // back (2) or done (8) menu items
        return onMenuByFlags(10);
    }

	/**
	 * The action-bar home button acts as back only when a back item (flag 2) exists; other ids go
	 * to onMenu, matching the ids set in onPrepareOptionsMenu. Always returns true, so the event
	 * counts as handled.
	 */
	boolean onOptionsItemSelected(MenuItem item) {
		if (ACTIONBAR_BACK_ID != 0 && item.getItemId() == ACTIONBAR_BACK_ID) {
			if (isMenuItemExists(2)) onBackKey();
		} else onMenu(item.getItemId());
		return true;
    }
    boolean onContextItemSelected(MenuItem item){
        onMenu(item.getItemId());
        return true;
	}
    /**
     * Pairs with the onMenuOpened call in onPrepareOptionsMenu so the control knows the menu is
     * gone.
     */
    public void onOptionsMenuClosed(Menu menu){
        ControlBase ctrl = getCurrentControl();
        if (ctrl != null) {
            ctrl.onMenuClosed();
        }
	}
    public void onContextMenuClosed(Menu menu){
        ControlBase ctrl = getCurrentControl();
        if (ctrl != null) {
            ctrl.onMenuClosed();
        }
	}
	/**
	 * Returns null when no activity is in front; showEngineQueryDialog relies on that to choose
	 * its path.
	 */
	public Activity getActivity() {
		return OSUIApplication.getCurrentActivity();
	}
	/**
	 * Returns the current control only when it is an OSControlValues, otherwise null.
	 */
	OSControlValues getControlForPreferences() {
		ControlBase cb = getCurrentControl();
		if (cb instanceof OSControlValues) cb = (OSControlValues) cb;
		else cb = null;
		return (OSControlValues) cb;
	}
    /**
     * Brings the title bar in line with the current menu: back shows when an item with flag 2
     * exists, and help when one with flag 64 exists. The menu button shows only without a title
     * pane, without a hardware key and with a non-empty menu. The app panel is cleared and
     * refilled in the order back, help, menu.
     */
    private void refreshTitleBarButtons() {
        if (backItem != null || helpItem != null || menuItem != null || appPanelItem != null) {
            MenuItemWrapper[] menu = getMenu();
            if (backItem != null) {
                boolean isBack = isMenuItemExists(2, menu);
                backItem.setVisible(isBack);
                backItem.redraw();
            }
            if (helpItem != null) {
                boolean isHelp = isMenuItemExists(64, menu);
                helpItem.setVisible(isHelp);
                helpItem.redraw();
            }
            if (menuItem != null && isDontUseTitlePane && !isMenuHwExist) {
            	menuItem.setVisible(menu != null && menu.length > 0);
            	menuItem.redraw();
            }
            if (appPanelItem != null) {
                appPanelItem.clearItems();
                boolean isBack = false;
                if (isBackTemplate && isMenuItemExists(2, menu)) {
                    isBack = true;
                }
                if (isBack) {
                    appPanelItem.addItem(BACK_ITEM_ID, BACK_ACTION); 
                }
                boolean isHelp = false;
                if (isHelpTemplate && isMenuItemExists(64, menu)) {
                    isHelp = true;
                }
                if (isHelp) {
                    appPanelItem.addItem(HELP_ITEM_ID, HELP_ACTION); 
                }
                // The outer condition checks the templates and platform, the inner one a non-empty
                // menu; both must hold for the menu button to be added.
                if (isMenuTemplate && isDontUseTitlePane && !isMenuHwExist)
                	if (menu != null && menu.length > 0) {
                		appPanelItem.addItem(MENU_ITEM_ID, MENU_ACTION); 
                }
                // The panel's items changed, so the main layout is laid out again.
                mainLayout.layoutItems();
            }
        }
        
        // With a title pane in use on API 12 and later, the options menu is invalidated so Android
        // rebuilds it and the action bar's home-as-up follows the back item.
        if (!isDontUseTitlePane) {
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
        		UtilsOS.invokeMethod( OSUIApplication.getCurrentActivity(), "invalidateOptionsMenu", null );
        		Object actionBar = UtilsOS.invokeMethodReturnObject(OSUIApplication.getCurrentActivity(), "getActionBar", null);
        		if (actionBar != null) {
        			boolean isBack = isMenuItemExists(2);
        			// setDisplayOptions(options, mask): with a back item this is (4, 4), which
        			// sets home-as-up; without one it is (0, 4), which clears only that bit.
        			UtilsOS.invokeMethod(actionBar, "setDisplayOptions", new Object[]{isBack ? DISPLAY_HOME_AS_UP : 0,  DISPLAY_HOME_AS_UP});
        			UtilsOS.invokeMethod(actionBar, "setHomeButtonEnabled", new Object[]{isBack});
        		}
        	}
        }
    }

    /**
     * The title bar is refreshed before showing so its buttons match the new control's menu; the
     * control must implement OSShowable or the cast throws.
     */
    protected void showControl(ControlBase control) {
        if (control != null && shallShowControl()) {
            refreshTitleBarButtons();
            mainControl.show();
            ((OSShowable) control).onShow(controlItem, mainControl.getMainView());
        }
    }

    protected void hideControl(ControlBase control) {
        if (control != null)
        	((OSShowable) control).onHide();
    }


    /**
     * Builds a cache entry whose source size is known before any pixels are decoded. For a comma
     * list such as "photo,mask", the size is taken from the mask, the second token. Contact
     * pictures are measured from their header and get size 0x0 when no data exists. Other ids load
     * the resource bitmap, which is stored as a full-size image not owned by the cache; the method
     * returns null when no resource is found.
     */
    protected CachedImage createCachedImage(String imageId) {
        CachedImage ci = null;
        String[] ids = CommonUtils.split(imageId, ',');
        if (ids.length > 1) { //  a mask image may be specified in the second token
            CachedImage mask = getImage(ids[1]);
            ci = new CachedImage(imageId, mask.getSourceWidth(), mask.getSourceHeight());
        } else if (imageId.startsWith("contact://")) {  //    read the avatar size from the picture data
            InputStream is = ((OSPhonebook) FactoryPhonebook.getPhonebook()).getPictureData(imageId);
            int width = 0;
            int height = 0;
            if (is != null) {
                BitmapFactory.Options options = getStreamImageOptions(is);
                try {
                    is.close();
                } catch (IOException e) {
                }
                width = options.outWidth;
                height = options.outHeight;
            }
            ci = new CachedImage(imageId, width, height);
        } else {
            Bitmap bmp = getResourceBitmap(imageId);
            if (bmp != null) {
                ci = new CachedImage(imageId, bmp.getWidth(), bmp.getHeight());
                ci.addImage(new OSSizedImage(bmp, false));
            }
        }
        return ci;
    }

    /**
     * OSImages.getIcon returns -1 for unknown ids, giving null. Loading is tried twice, and cached
     * sized images are freed between the two attempts when memory runs out.
     */
    private Bitmap getResourceBitmap(String imageId) {
        Bitmap bmp = null;
        int resId;
        BitmapDrawable drawable;
        int j;
        resId = OSImages.getIcon(imageId);
        if (resId != -1) {
            j = 0;
            drawable = null;
            while (drawable == null && j <= 1) {
                try {
                    drawable = (BitmapDrawable) OSContext.getContext().getResources().getDrawable(resId);
                } catch (OutOfMemoryError e) {
                    FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "FW_UI", "Out of memory while trying to load resource image '" + imageId + "'");
                    e.printStackTrace();
                    cleanupSizedImages();
                    j++;
                }
            }
            if (drawable != null) {
                bmp = drawable.getBitmap();
            }
        }
        return bmp;
    }

    /**
     * Returns the cached image at this size if its bitmap is still usable, otherwise builds one.
     * The mask (second token) is sized first, and the background (third token) is sized to the
     * mask. Source data comes from the contact store, the entry's own stream, or for masked
     * derivatives the base image's stream. Stream data is measured, then decoded and scaled;
     * without a stream the resource bitmap is scaled. The result is added to the cache entry.
     */
    public SizedImage getSizedImage(CachedImage ci, int width, int height) {
        OSSizedImage image = (OSSizedImage) ci.getImage(width, height);
        if (image == null || image.getBitmap().isRecycled()) { //    image can be recycled by a previous call
                                                               //     while it is still in the cached images repository,
                                                               //  so the cleanup would not be noticed
            String[] ids = CommonUtils.split(ci.getImageId(), ',');
            Bitmap bmpMask = null;
            Bitmap bmpBack = null;
            if (ids.length > 1) { //  a mask image may be specified in the second token
                CachedImage mask = getImage(ids[1]);
                bmpMask = ((OSSizedImage) getSizedImage(mask, width, height)).getBitmap();
            }
            if (ids.length > 2) { //  a background image may be specified in the third token
                CachedImage back = getImage(ids[2]);
                bmpBack = ((OSSizedImage) getSizedImage(back, bmpMask.getWidth(), bmpMask.getHeight())).getBitmap();
            }
            InputStream is = ci.getSourceImage();
            //    get from contacts
            if (ids[0].startsWith("contact://")) {
                is = ((OSPhonebook) FactoryPhonebook.getPhonebook()).getPictureData(ids[0]);
            } else if (is == null && bmpMask != null) { //    if derivate of cached image
                CachedImage cic = getImage(ids[0]);
                if (cic != null) {
                    is = cic.getSourceImage();
                }
            }
            if (is != null) {
                Bitmap object = null;
                BitmapFactory.Options options;
                try {
                    // Marks the start so that reset can rewind after the header is read for the
                    // size.
                    is.mark(is.available());
                } catch (IOException e1) {
                }
                options = getStreamImageOptions(is);
                try {
                    is.reset();
                } catch (IOException e) {
                }
                // The options were used only to read the bounds; turning the flag off makes the
                // next decode produce pixels.
                options.inJustDecodeBounds = false;
                int sourceWidth = options.outWidth;
                int sourceHeight = options.outHeight;
                // When the size already matches, the stream is decoded directly with no scaling;
                // there are two attempts, each after System.gc.
                if (width == sourceWidth && height == sourceHeight) {
                    int j = 0;
                    object = null;
                    while (object == null && j <= 1) {
                        try {
                            System.gc();
                            object = BitmapFactory.decodeStream(is, null, options);
                            if (object == null) {
                                j++;
                            }
                        }catch (OutOfMemoryError e) {
                            FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "FW_UI", "The OutOfMemoryError for: " + ci.getImageId()); //$NON-NLS-1$
                            FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "FW_UI", e.toString());
                             cleanupSizedImages();
                            j++;
                        }
                    }
                } else {
                    // The larger of the two ratios is used so the scaled image covers both target
                    // dimensions: 800x600 into 200x100 gives fx 0.25 and fy 0.167, so f is 0.25
                    // and inSampleSize is 4.
                    float fx = (float)width / sourceWidth;
                    float fy = (float)height / sourceHeight;
                    float f = fx > fy ? fx : fy;
                    options.inSampleSize = (int) (1 / f);
                    Activity activity = OSUIApplication.getCurrentActivity();
                    // The display size is needed below, so without a current activity no image is
                    // produced.
                    if (activity == null) {
                        return null;
                    }
                    Display display = activity.getWindowManager().getDefaultDisplay();
                    int absWidth = display.getWidth();
                    int absHeight = display.getHeight();
                    // Large sources are decoded at half size at least: a 1000x1000 source for a
                    // 900x900 target gives inSampleSize 1, which becomes 2 on a 480x800 screen
                    // because 1000000 exceeds 384000.
                    if (options.inSampleSize < 2 && (sourceWidth*sourceHeight) > (absWidth*absHeight)) {
                        options.inSampleSize = 2;
                    }
                    // With a mask, the target keeps the source's aspect ratio, so 800x600 scaled
                    // by 0.25 becomes 200x150, and forceMask then crops its centre to the mask
                    // size.
                    if (bmpMask != null){
                        width = (int)FloatMath.ceil(sourceWidth * f);
                        height = (int)FloatMath.ceil(sourceHeight * f);
                    }
                    int j = 0;
                    Bitmap bm = null;
                    // Two attempts. The intermediate decode is recycled right after the scaled
                    // copy is made, unless it is that copy, so only the scaled bitmap is kept.
                    while (bm == null && j <= 1) {
                        try {
                            bm = BitmapFactory.decodeStream(is, null, options);
                            object = Bitmap.createScaledBitmap(bm, width, height, true);
                            if (bm != object)
                                bm.recycle();
                        } catch (Exception e) {
                            FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "FW_UI", "The decoding failed for: " + ci.getImageId()); //$NON-NLS-1$
                            FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "FW_UI", e);
                            j++;
                        } catch (OutOfMemoryError e) {
                            FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "FW_UI", "Out of memory in getSizedImage()");
                            e.printStackTrace();
                            cleanupSizedImages();
                            System.gc();
                            j++;
                        }
                    }
                }
                // The stream is closed in both branches once decoding has been tried.
                try {
                    is.close();
                } catch (IOException e) {
                }
                if (object != null){
                    // The masked copy replaces the decoded bitmap, which is then recycled because
                    // only the masked one is kept.
                    if (bmpMask != null) {
                    	Bitmap object2 = object;
                    	object = 
                          forceMask(object2, bmpMask, bmpBack);
                    	object2.recycle();
                    }
                    if (object != null) {
                    	// Marked as owner, so release recycles this decoded bitmap.
                    	image = new OSSizedImage(object, true);
                    }
                }
            } else {
                // Resource path: del records whether the bitmap is a copy made here, since the
                // resource bitmap itself must not be recycled by release.
                Bitmap bmp = getResourceBitmap(ids[0]);
                if (bmp != null) {
                    boolean del = false;
                    int sourceWidth = bmp.getWidth();
                    int sourceHeight = bmp.getHeight();
                    if (width != sourceWidth || height != sourceHeight) {
                        if(bmpMask != null){
	                        // Same aspect-keeping scale as the stream path, so the scaled image
	                        // covers the mask before it is cropped.
	                        float fx = (float)width / sourceWidth;
	                        float fy = (float)height / sourceHeight;
	                        float f = fx > fy ? fx : fy;
	                        width = (int)FloatMath.ceil(sourceWidth * f);
	                        height = (int)FloatMath.ceil(sourceHeight * f);
                        }
                        bmp = createScaledBitmap(bmp, width, height);
                        del = true;
                    }
                    // Masking always yields a new bitmap owned by the image; the intermediate is
                    // recycled only if it was a scaled copy, never the resource bitmap.
                    if (bmpMask != null) {
                    	Bitmap object2 = bmp;
                        bmp = forceMask(object2, bmpMask, bmpBack);
                        if (del)
                        	object2.recycle();
                        del = true;
                    }					
                    if (bmp != null) {					
                      image = new OSSizedImage(bmp, del);
                    }
                }
            }

            // Stored in the cache entry so later calls at this size find it in ci.getImage.
            if (image != null) {
            	ci.addImage(image);
            }
        }
        return image;
    }

    /**
     * Returns a new ARGB_8888 bitmap of the mask's size. Without a background it keeps the
     * centre-cropped source colours and takes alpha from the mask. With a background it blends the
     * source over the background, using the mask's alpha for the source. Creating the bitmap is
     * tried twice, freeing cached images after an out-of-memory error.
     */
    private Bitmap forceMask(Bitmap source, Bitmap mask, Bitmap backImage) {
        int w = mask.getWidth();
        int h = mask.getHeight();
        Bitmap bmp = null;
        for (int j = 0; bmp == null && j <= 1; j++) {
			try {
				bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			} catch (OutOfMemoryError e) {
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "FW_UI", "Out of memory while createBitmap");
				e.printStackTrace();
				cleanupSizedImages();
			}
        }
		int[] it = new int[w];
		int[] it1 = new int[w];
		int[] it2 = null;
		if (backImage != null){
			it2 = new int[w];
		}
		// it's needed for cropping
		int cropX, cropY;
		// Centres the crop window: a 200x150 source under a 100x100 mask gives cropX 50 and cropY
		// 25; a source smaller than the mask clamps to 0.
		cropX = (source.getWidth() - w) / 2;
		if (cropX < 0)
			cropX = 0;
		cropY = (source.getHeight() - h) / 2;
		if (cropY < 0)
			cropY = 0;
		for (int y = 0; y < h; ++y) {
			// Works one row at a time, so only three arrays of one row each are held rather than
			// whole copies of the images.
			source.getPixels(it, 0, source.getWidth(), cropX, y + cropY, w, 1);
			mask.getPixels(it1, 0, w, 0, y, w, 1);
			if (backImage != null){
				backImage.getPixels(it2, 0, w, 0, y, w, 1);
				// applying alpha blending for two images - source and
				// background
				for (int i = 0; i < w; ++i) {
					int alpha1 = (it1[i] >> 24) & 0xFF;
					int alpha2 = (it2[i] >> 24) & 0xFF;
					// Output alpha is the mask alpha plus the background alpha scaled by what the
					// mask leaves: alpha1 128 and alpha2 255 give 128 + (128*255 >> 8) = 128 + 127
					// = 255.
					int a = alpha1 + (((256 - alpha1) * alpha2) >> 8);
					// Each colour byte is the source weighted by the mask alpha, plus the
					// background weighted by its own alpha and then by the coverage the mask
					// leaves. The same formula is applied to each byte, and the it1[i] assignment packs every
					// result back into the byte it came from.
					int r = (((it[i] & 0xFF) * alpha1) >> 8)
							+ ((((it2[i] & 0xFF) * alpha2) >> 8) * (256 - alpha1) >> 8);
					int g = (((it[i] >> 8) & 0xFF) * alpha1 >> 8)
							+ ((((it2[i] >> 8) & 0xFF) * alpha2 >> 8) * (256 - alpha1) >> 8);
					int b = (((it[i] >> 16) & 0xFF) * alpha1 >> 8)
							+ ((((it2[i] >> 16) & 0xFF) * alpha2 >> 8) * (256 - alpha1) >> 8);
					it1[i] = a << 24 | r | g << 8 | b << 16;
				}
			}else{
				for (int i = 0; i < w; ++i) {
					// The mask 0xFFFFFF takes the low 24 colour bits from the source and the top
					// byte from the mask, so source 0xFF336699 under mask 0x80000000 becomes
					// 0x80336699.
					int alpha1 = 0xFFFFFF;
					it1[i] = ((it[i] & alpha1) | it1[i] & ~alpha1);
				}
			}
			// Writes back the processed row at the same y, so the output matches the mask row for
			// row.
			bmp.setPixels(it1, 0, w, 0, y, w, 1);
		}
		return bmp;
	}
    
    /**
     * Draws src onto a new bitmap through a scale matrix with bitmap filtering on; each axis is
     * scaled separately, so 100x50 to 200x200 uses sx 2 and sy 4 and does not keep the aspect
     * ratio. Creation is tried twice, freeing cached images after an out-of-memory error, and
     * returns null if both attempts fail.
     */
    private Bitmap createScaledBitmap( Bitmap src, int dstWidth, int dstHeight ) {
    	Bitmap dst = null;
        for (int j = 0; dst == null && j <= 1; j++) {
        	try {
        		int width = src.getWidth();
        		int height = src.getHeight();
        		dst = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
        		// Starts fully transparent so areas the drawn source does not cover stay
        		// transparent.
        		dst.eraseColor(0);
        		Canvas canvas = new Canvas();
        		Matrix m = new Matrix();
        		float sx = (float)dstWidth / width;
        		float sy = (float)dstHeight / height;
        		m.setScale(sx, sy);
        		canvas.concat(m);
        		Paint paint = new Paint();
        		paint.setFilterBitmap(true);
        		// Giving dst the source density keeps drawBitmap from adding a density scale on
        		// top of the matrix.
        		dst.setDensity(src.getDensity());
        		canvas.setBitmap(dst);
        		canvas.drawBitmap(src, 0, 0, paint);
        	} catch (OutOfMemoryError e) {
        		FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "FW_UI", "Out of memory while scaling bitmap");
        		e.printStackTrace();
        		cleanupSizedImages();
        	}
        }
        return dst;
    }
    

    /**
     * Reads the image geometry from the stream without decoding the pixels
     * @param is image stream
     * @return the decoding options holding the image size
     */
    private BitmapFactory.Options getStreamImageOptions(InputStream is) {
        // With inJustDecodeBounds only the header is read; outWidth and outHeight stay -1 when
        // decoding fails, which callers test for.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            BitmapFactory.decodeStream(is, null, options);
        } catch (Exception e) {
            FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "FW_UI", "Image decoding failed");
            FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "FW_UI", e);

        }

        return options;
    }

    /**
     * Sets image in cache for further reference
     * @param imageId the identifier of the image
     * @param is the image data stream
     */
    public CachedImage setImageInCache(String imageId, InputStream is) {
        CachedImage ci = null;
        // Streams without mark support are wrapped so the header read can be undone with reset.
        if (is != null && !is.markSupported()) {
            is = new BufferedInputStream(is);
        }
        if (is != null) {
            // Integer.MAX_VALUE keeps the mark valid however many bytes the decoder reads for the
            // header.
            is.mark(Integer.MAX_VALUE);
        }
        BitmapFactory.Options options = getStreamImageOptions(is);

        // A -1 size means the data could not be read as an image, and the method returns null
        // without caching anything.
        if (options.outWidth != -1 && options.outHeight != -1) {
            if (is != null) {
                try {
                    is.reset();
                } catch (IOException e) {
                }
            }
            ci = setImageInCache(imageId, is, options.outWidth, options.outHeight);
        }
        return ci;
    }

    /**
     * Sets image in cache for further reference
     * @param imageId the identifier of the image
     * @param imageData the array containing the image data
     */
    public CachedImage setImageInCache(String imageId, byte[] imageData) {
        CachedImage ci = null;

        // The stream is used only for measuring; the byte array itself is passed to the caching
        // overload.
        ByteArrayInputStream is = new ByteArrayInputStream(imageData);
        BitmapFactory.Options options = getStreamImageOptions(is);
        try {
            is.close();
        } catch (IOException e) {
        }

        if (options.outWidth != -1 && options.outHeight != -1) {
            ci = setImageInCache(imageId, imageData, options.outWidth, options.outHeight);
        }

        return ci;
    }

	/**
	 * Returns false and leaves size untouched when the ad SDK class cannot be loaded; otherwise
	 * writes the density-scaled width into size[0] and height into size[1], so the array must hold
	 * at least two entries.
	 */
	public boolean adProxySize(int[] size) {
        boolean result = true;
        try {
            Class.forName("com.adwhirl.AdWhirlManager");
            float density = getActivity().getResources().getDisplayMetrics().density;
            size[0] = (int) (ADPROXY_WIDTH*density);
            size[1] = (int) (ADPROXY_HEIGHT*density);
        } catch (ClassNotFoundException e) {
            result = false;
        }
        return result;
	}
	
	/**
	 * Configures the ad SDK through reflection in order: the config timeout, test mode (on only
	 * when the parameter is exactly "true"), then a layout built from the activity and the
	 * configured key. It then caps the layout at the density-scaled banner size and centres it
	 * horizontally. Any failure along the way is logged and yields null.
	 */
	public View adProxyView() {
        View view;
        try {
        	Class<?> cls = Class.forName("com.adwhirl.AdWhirlManager");
        	Method m = cls.getMethod("setConfigExpireTimeout", new Class[]{long.class});
        	m.invoke(null, ADPROXY_CONFIG_EXPIRE_TIMEOUT);
        	cls = Class.forName("com.adwhirl.AdWhirlTargeting");
        	boolean isTest = "true".equals(UtilsOS.getConfigParameter(ADPROXY_IS_TEST_MODE));
        	m = cls.getMethod("setTestMode", new Class[]{boolean.class});
        	m.invoke(null, isTest);
        	cls = Class.forName("com.adwhirl.AdWhirlLayout");
        	String sid = UtilsOS.getConfigParameter(ADPROXY_SDK_KEY_ID);
        	Constructor<?> c = cls.getConstructor(new Class[]{Activity.class, String.class});
        	view = (View) c.newInstance(new Object[]{getActivity(), sid});

			float density = getActivity().getResources().getDisplayMetrics().density;
			int w = (int) (ADPROXY_WIDTH*density);
			int h = (int) (ADPROXY_HEIGHT*density);
			m = cls.getMethod("setMaxWidth", new Class[]{int.class});
			m.invoke(view, w);
			m = cls.getMethod("setMaxHeight", new Class[]{int.class});
			m.invoke(view, h);
			m = cls.getMethod("setGravity", new Class[]{int.class});
			m.invoke(view, Gravity.CENTER_HORIZONTAL);
        } catch (Exception e) {
        	FactoryLogger.getLogger().write("Error initializing ad image");
            FactoryLogger.getLogger().write(e);
            view = null;
        }
        return view;
	}
	
    /**
     * Implemented by the controls shown through showControl and hideControl; onShow receives the
     * control container and the main view as parent.
     */
    static interface OSShowable {
        void onShow(LayoutContainerItem container, ViewGroup parent);
        void onHide();
    }

    /*
     * Placeholder for timing statistics of stages
     * 
     */
    public static class Stats {
    	static class Data {
    		long time;
    		String id;
    		int count;
    	};
    	static Hashtable<String, Long> tmpData = new Hashtable<String, Long>();
    	static Vector stat_data = new Vector();
    	
    	/**
    	 * All three methods have empty bodies, so calls record and print nothing.
    	 */
    	public static void print(){
    	}

    	public static void startStat(String id){
    	}
    	
    	public static void endStat(String id){
    	}
    	
    }

    /**
     * Wraps a bitmap for the image cache; isOwner says whether release may recycle it, and it is
     * false for resource bitmaps shared with the platform.
     */
    public static class OSSizedImage implements SizedImage {
        private Bitmap bmp;
        private boolean isOwner;

        public OSSizedImage(Bitmap bmp, boolean isOwner) {
            this.bmp = bmp;
            this.isOwner = isOwner;
        }

        public int getHeight() {
            return bmp.getHeight();

        }

        public int getWidth() {
            return bmp.getWidth();
        }

        /**
         * Recycles only owned bitmaps; after this getBitmap returns a recycled bitmap, which
         * getSizedImage detects and rebuilds.
         */
        public void release() {
            if (isOwner && bmp != null){
                FactoryLogger.getLogger().write("*********** Recycling image "+bmp);
            	bmp.recycle();
            }
        }

        public Bitmap getBitmap() {
            return bmp;
        }
    }


}
