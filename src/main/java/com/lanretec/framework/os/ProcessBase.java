/*
 * Base for an application process. It keeps the host's ProcessAccess and forwards exit, foreground
 * and system-task calls to it, and it declares the lifecycle callbacks a subclass implements. The
 * constructor also stores the product identifier in a static field for the whole session.
 */
package com.lanretec.framework.os;

import com.lanretec.framework.ui.UIManager;
import com.lanretec.framework.ui.impl.FactoryUIManager;

public abstract class ProcessBase {

    /**
     * Static, so the last ProcessBase constructed decides what getSessionProductIdentifier
     * returns.
     */
    private static String productIdentifier;
    private ProcessAccess processHandler;

    protected ProcessBase(ProcessAccess ph) {
        processHandler = ph;
        // getProductIdentifier runs from this constructor, before the subclass's own field
        // initializers, so it must not depend on them.
        productIdentifier = getProductIdentifier();
    }

    public abstract void onCreate();

    public abstract void onResume();

    public abstract void onPause();

    public abstract void onDestroy();

    public abstract String getProcessIdentifier();

    protected abstract String getProductIdentifier();

    protected boolean startedBySystem() {
        return processHandler.startedBySystem();
    }

    public UIManager getUIManager() {
        return FactoryUIManager.getUIManager();
    }

    public void exitProcess() {
        processHandler.exit();
    }

    public void systemTaskFinished() {
        processHandler.systemTaskFinished();
    }

    public void showForeground(boolean bShow) {
        processHandler.showForeground(bShow);
    }

    public static String getSessionProductIdentifier() {
        return productIdentifier;
    }
}
