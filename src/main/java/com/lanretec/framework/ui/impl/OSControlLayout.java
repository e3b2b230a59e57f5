/*
 * Android-side layout control that places its layout container into a host container item when
 * shown and detaches it when hidden. onShow rebuilds the host only when this layout is not already
 * its child, and onLayoutUpdated makes this layout the UI manager's current control. The title is
 * kept both in the base layout and in the UI manager.
 */
package com.lanretec.framework.ui.impl;

import android.view.ViewGroup;

import com.lanretec.framework.ui.ControlLayout;
import com.lanretec.framework.ui.UIManager;
import com.lanretec.framework.ui.layout.LayoutContainerItem;
import com.lanretec.framework.ui.layout.MainControl;

public class OSControlLayout extends ControlLayout implements OSUIManager.OSShowable {

    public OSControlLayout(String id, String layoutDesc, ControlLayout.LayoutListener layoutListener, UIManager uiManager) {
        super(id, layoutDesc, layoutListener, uiManager);
    }

    public LayoutContainerItem getLayoutItem() {
        return getContainer();
    }

    @Override
    public void onHide() {
        getLayoutItem().removeFromParent();
    }

    @Override
    public void setTitle(String title) {
        super.setTitle(title);

        ((OSUIManager)getUIManager()).setTitle(title);
    }

    @Override
    public void onShow(LayoutContainerItem layoutItem, ViewGroup container) {

        MainControl.Item parent = getContainer().getItem();

        // When this layout's item already has the host item as its parent, nothing is rebuilt, so
        // repeated shows in the same host do no work.
        if (parent.parent() != layoutItem.getItem()){
            LayoutContainerItem obj = layoutItem;
            MainControl.ItemContainer parentContainer = obj.getContainer();

            // The host is cleared first, so this layout becomes its only item.
            parentContainer.clearItems();

            parentContainer.appendItem(parent, parentContainer.newHorizLayout(5),
                    parentContainer.newVertLayout(5), 1000, 1000, null, 2);

            // Layout and redraw are deferred while the host has no size yet, since there is
            // nothing to lay out until it is measured.
            if (parentContainer.getWidth() != 0 && parentContainer.getHeight() != 0){
                parentContainer.layoutItems();
                parentContainer.redraw();
            }

        }


    }
    @Override
    protected void onLayoutUpdated() {
        getUIManager().setControl(this);
    }

}
