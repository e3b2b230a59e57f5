/*
 * Process entry that hosts the download engine: onCreate builds a DownloadEngine, which starts its
 * own message loop, and onDestroy destroys it and closes all IPC.
 */
package com.lanretec.silentstore;

import com.lanretec.framework.os.Logger;
import com.lanretec.framework.os.ProcessAccess;
import com.lanretec.framework.os.ProcessBase;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.ui.impl.FactoryIPC;

public class EngineMain extends ProcessBase {
    public EngineMain(ProcessAccess iProcessAccess) {
        super(iProcessAccess);
    }

    protected String getProductIdentifier() { return "StoreApp"; }

    private DownloadEngine engine;

    @Override
    public void onCreate() {
        FactoryLogger.getLogger().write(Logger.LOG_LEVEL_INFO, "ENG", "Engine: onCreate" );
        engine = new DownloadEngine(this);
    }

    @Override
    public void onDestroy() {
        if (engine != null) engine.destroy();
        FactoryIPC.destroyAll();
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public String getProcessIdentifier() {
        // DownloadEngine leaves this name out of its UI peer set.
        return "THEENGINE";
    }

}
