package com.lanretec.framework.ui;

public abstract class ViewBase {

    /**
     * Default constructor, registers the view with the application.
     */
    protected ViewBase() {
        // Every subclass instance registers itself on construction, so the application object must
        // already exist before any view is created.
        AppBase.getApp().registerView(this);
    }

    /**
     * Called when view is being activated. Control can be retrieved with getControl().
     */
    public abstract void onActivate(Object arg);

    /**
     * Called when view is being deactivated.
     */
    public abstract void onDeactivate();

    /**
     * Returns main control.
     */
    public abstract ControlBase getControl();

    /**
     * Returns view ID.
     */
    public abstract int getId();

    /**
     * Called when application becomes visible.
     */
    public void onResume() {
    }

    /**
     * Called when application becomes invisible.
     */
    public void onPause() {
    }

    /**
     * Provides access to global UI manager.
     */
    protected UIManager getUIManager() {
        return AppBase.getApp().getUIManager();
    }

    /**
     * Resets the dimmed state of the menu items specified.
     */
    protected void resetMenu(MenuItemWrapper menu[], boolean inputMode, boolean contextClear) {
        // A null array is treated as empty. Items flagged 0x1000 stay dimmed unless contextClear
        // is set; all others follow inputMode.
        for (int i = 0; menu != null && i < menu.length; i++)
            if ((menu[i].flags & 0x1000) > 0 && !contextClear)
                setSingleMenuDimmed(menu[i], true);
            else
                setSingleMenuDimmed(menu[i], inputMode);
    }

    /**
     * Only the first item with a matching id is changed; later duplicates keep their state.
     */
    protected void setMenuDimmed(MenuItemWrapper menu[], int id, boolean isDimmed) {
        for (int i = 0; menu != null && i < menu.length; i++) {
            if (menu[i].id == id) {
                setSingleMenuDimmed(menu[i], isDimmed);
                break;
            }
        }
    }

    /**
     * Dimming is stored as bit 0x2000 of flags, and null entries are skipped.
     */
    private void setSingleMenuDimmed(MenuItemWrapper menuItem, boolean isDimmed) {
        if (menuItem != null)
            if (isDimmed)
                menuItem.flags |= 0x2000;
            else
                menuItem.flags &= ~0x2000;
    }


}
