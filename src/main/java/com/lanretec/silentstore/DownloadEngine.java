/*
 * Runs a queue of downloads on its own message loop. The public calls that change the queue post
 * an Event, and onEvent handles it on that loop, while HttpWrapper calls back here with errors and
 * completion. Up to maxParallelDownloads slots write into records of a persistent StreamStorage.
 * Each record is a UTF-encoded download id followed by content, and tempDownloads maps each
 * download id to its record so partial content survives a pause or a restart. On completion the
 * content is copied to its file and then either installed or reported over IPCWrapper. The ipc,
 * httpWrapper and storage fields stay null until the queued EVENT_INIT runs init.
 */
package com.lanretec.silentstore;

import com.lanretec.app.TheApp;
import com.lanretec.framework.os.AppsManager;
import com.lanretec.framework.os.HTTPConnector;
import com.lanretec.framework.os.Logger;
import com.lanretec.framework.os.ProcessBase;
import com.lanretec.framework.os.StreamStorage;
import com.lanretec.framework.os.impl.FactoryAppsManager;
import com.lanretec.framework.os.impl.FactoryFileManager;
import com.lanretec.framework.os.impl.FactoryHTTPConnector;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.FactoryStreamStorage;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.EventDispatcher;
import com.lanretec.framework.utils.UrlParamEncoder;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** Downloading in its own message loop.
 */
class DownloadEngine extends EventDispatcher.EventListener
                                       implements HttpWrapper.HttpWrapperListener, 
                                                  IPCWrapper.IPCWrapperEngineListener
{
    final static String LOG_TAG = "ENG_ADP";

    /** Persistent storage to hold downloaded content (if download needs to be paused).
     */
    final static String TEMP_DOWNLOAD_STORAGE = "TEMP_DOWNLOAD_STORAGE";
    /**
     * One queued download: where it comes from, its status, its byte counters and the stream into
     * its storage record.
     */
    static class SingleDownload
    {
        String id = "";
        int type = 0;
        String url = "";
		String transactionId;
		String price = null;
        /**
         * Changed only through setStatus; after onHttpError it holds DOWNLOAD_ERROR (-1), which is
         * outside the status range.
         */
        int status = STATUS_UNDEFINED;
        long totalSize = 0;
        /**
         * startDownloading seeds this with the bytes carried over from an earlier record;
         * getDownloadSize reports it.
         */
        long downloaded = 0;
        /**
         * Stays null unless addDownload received a non-empty path, and is passed as is to
         * StoreApp.getDownloadPath.
         */
        String fileName = null;
        String contentType = null;
        String catalogMappingKey = null;
        /**
         * Opened by startDownloading on a fresh storage record whose id header is already written;
         * it travels to HttpWrapper inside this object.
         */
        OutputStream downloadStream = null;

        public SingleDownload(String id, int type, String url, String transactionId, String price, String catalogMappingKey)
        {
            this.id = id;
            this.type = type;
            this.url = url;
            this.transactionId = transactionId;
            this.price = price;
            this.catalogMappingKey = catalogMappingKey;
        }
        /**
         * Copies only id, url, type and fileName, which is all installItem receives in
         * onHttpFinishDownload.
         */
        StoreEngine.AppStoreItem toAppStoreItem() {
            StoreEngine.AppStoreItem ret = new StoreEngine.AppStoreItem();
            ret.id = id;
            ret.url = url;
            ret.type = type;
            ret.fileName = fileName;
            return ret;
        }

    }

    /** Error identifiers.
     */
    public static final int DOWNLOAD_ERROR  = -1;
    public static final int CANNOT_STORE_ERROR  = -2;

    /** All possible download statuses (both download and install).
     */
    public static final int STATUS_UNDEFINED        = 0;
    /**
     * Values 0 to 5 double as indexes into statusStr.
     */
    public static final int DOWNLOAD_WAITING        = 1;
	public static final int DOWNLOAD_IN_PROCESS     = 2;
	public static final int DOWNLOAD_PAUSED         = 3;
	public static final int DOWNLOAD_COMPLETE       = 4;
	public static final int INSTALL_COMPLETE        = 5;
    
    static final String[] errorStr = new String []
    {
        "DOWNLOAD_ERROR",
        "CANNOT_STORE_ERROR"
    };
    /**
     * Indexed by status value, so its order must match the constants STATUS_UNDEFINED through
     * INSTALL_COMPLETE.
     */
    private static final String[] statusStr = new String []
    {
        "STATUS_UNDEFINED",
        "DOWNLOAD_WAITING",
        "DOWNLOAD_IN_PROCESS",
        "DOWNLOAD_PAUSED",
        "DOWNLOAD_COMPLETE",
        "INSTALL_COMPLETE"
    };

    /**
     * Bounds the httpWrapper array and every slot loop, so it must not change after init.
     */
    private int maxParallelDownloads = 3;
    /**
     * Queue order is priority: checkIfCanDownloadMore starts waiting items from the front, and
     * doResumeDownload moves an item to index 0. Accesses lock on the Vector itself.
     */
    private Vector downloads = new Vector();
    /**
     * One wrapper per slot, created in init; a slot is free while isBusy() is false.
     */
    private HttpWrapper[] httpWrapper;
    private IPCWrapper ipc;

    private String sessionCookie = null;
    private String configFile = null;
    /**
     * Names of connected peers other than this engine's own process; key and value are the same
     * string.
     */
    private Hashtable connectedUIPeers = new Hashtable();
    private StreamStorage tempDownloadStorage;
	/**
	 * Download id to Integer record id in tempDownloadStorage. Rebuilt from record headers in
	 * init, repointed by startDownloading, and cleared by finish and cancel.
	 */
	private Hashtable tempDownloads;

    /**
     * Get error description.
     *
     * @param errId Error index into errorStr
     */
    static String getErrorDescr(int errId)
    {
        // An index outside errorStr throws inside the try and yields an empty string.
        String s = "";
        try {
            s = errorStr[errId];
        } catch (Exception e) {}
        return s;
    }


    /**
     * EVENT_INIT is the first message on the new loop, so init runs before any event posted later.
     */
    DownloadEngine(ProcessBase parent)
    {
        String msgLoop = EventDispatcher.createMessageLoop();
        setMessageLoopId(msgLoop);

    Event event = new Event(Event.EVENT_INIT, null);
    EventDispatcher.postMessage(this, event);
    }

    /**
     * Destroy.
     */
    public void destroy()
    {
        // Stops each slot's transfer, then tears down the loop and drops events still queued for
        // this listener.
        for (int i=0; i<maxParallelDownloads; i++)
            if (httpWrapper[i] != null)
                httpWrapper[i].destroy();
        EventDispatcher.destroyMessageLoop(getMessageLoopId());
        EventDispatcher.cleanListenerQueue(this);
    }


    /**
     * Message handled on the engine loop. For cancel, pause and resume, data is the download id;
     * for the update events it is the cookie or config string; for add it is the SingleDownload;
     * otherwise it is null.
     */
    private static class Event
    {
        public static final int EVENT_INIT              = 0;
        public static final int EVENT_ADD_DOWNLOAD      = 1;
        public static final int EVENT_CANCEL_DOWNLOAD   = 2;
        public static final int EVENT_PAUSE_DOWNLOAD    = 3;
        public static final int EVENT_RESUME_DOWNLOAD   = 4;
        public static final int EVENT_UPDATE_PEERS_COOKIE = 5;
        public static final int EVENT_UPDATE_PEERS_CONFIG = 6;
        public static final int EVENT_SEND_PREINSTALLED_APPS = 7;
        
        public int type;
        public Object data;

        public Event(int iType, Object iData)
        {
            type=iType;
            data=iData;
        }
    };


    /**
     * Process event.
     *
     * @param obj Event object
     */
    public void onEvent(Object obj)
    {
        // All queue changes run here one at a time on the engine loop, and each ends with a rescan
        // so freed slots are refilled.
        Event e = (Event)obj;

        switch (e.type) {
            case Event.EVENT_INIT:
                init();
                break;
            case Event.EVENT_ADD_DOWNLOAD:
                // The item is already in the Vector from addDownload, so only the slot assignment
                // is left.
                checkIfCanDownloadMore();
                break;
            case Event.EVENT_CANCEL_DOWNLOAD:
                {
                    String id = (String)e.data;
                    doCancelDownload(id);            
                    checkIfCanDownloadMore();
                }
                break;
            case Event.EVENT_PAUSE_DOWNLOAD:
                {
                    String id = (String)e.data;
                    doPauseDownload(id);            
                    checkIfCanDownloadMore();
                }
                break;
            case Event.EVENT_RESUME_DOWNLOAD:
                {
                    String id = (String)e.data;
                    doResumeDownload(id);
                    checkIfCanDownloadMore();
                }
                break;

            case Event.EVENT_UPDATE_PEERS_COOKIE:
                {
                    String cookie = (String) e.data;
                    ipc.onSessionCookieUpdated(cookie);
                }
                break;

            case Event.EVENT_UPDATE_PEERS_CONFIG:
                {
                    String config = (String) e.data;
                    ipc.onConfigFileUpdated(config);
                }
                break;
            case Event.EVENT_SEND_PREINSTALLED_APPS:
                {
                String xml = buildAppListXML();
                sendXmlToServer(xml);
                }
                break;
        }
    }


    // --------------- HttpWrapperListener -----------------

    /**
     * Set download status.
     *
     * @param dwnld Download to change status
     * @param newStatus New status identifier (see STATUS_UNDEFINED, DOWNLOAD_WAITING, ...)
     */
    public void setStatus(SingleDownload dwnld, int newStatus)
    {
        // Plain assignment with no notification; checkIfCanDownloadMore only counts
        // DOWNLOAD_IN_PROCESS and only starts DOWNLOAD_WAITING.
        dwnld.status = newStatus;
    }


    /**
     * Called on error.
     *
     * @param dwnld Failed download
     * @param errCode Error code (see DOWNLOAD_ERROR, CANNOT_STORE_ERROR)
     * @param msg Error message
     */
    public void onHttpError(SingleDownload dwnld, int errCode, String msg)
    {
        // The storage record and its tempDownloads entry are left in place, so checkDownload later
        // reports the id as DOWNLOAD_PAUSED.
        FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, dwnld.id + ": Download error: " + errCode + ". Removed from queue");
        setStatus(dwnld, DOWNLOAD_ERROR);
        synchronized(downloads) {
            downloads.removeElement(dwnld);
        }
        // The item is removed before the rescan, so it is neither counted nor restarted; the peer
        // is told after the slot is reused.
        checkIfCanDownloadMore();
		ipc.onError(dwnld.id, errCode, msg);
    }


    /**
     * Called on complete download.
     */
    public void onHttpFinishDownload(SingleDownload dwnld)
    {
        setStatus(dwnld, DOWNLOAD_COMPLETE);
        synchronized (downloads) {
            downloads.removeElement(dwnld);
            // Runs while the queue lock is held: if this was the last item and no UI peer is
            // connected, the cookie and config are cleared.
            checkIfNeedRemoveSessionCookieAndConfigFile();
        }
        try {
            // Copy from internal storage to file
            Integer id = (Integer) tempDownloads.get(dwnld.id);
            String filePath = StoreApp.getDownloadPath(dwnld.fileName, dwnld.type);
            // For URLs containing ".dm?" the copy to a file is skipped, but the record is still
            // deleted below.
            if (dwnld.url.indexOf(".dm?") == -1) {
                InputStream is = tempDownloadStorage.getRecord(id);
                DataInputStream dis = new DataInputStream(is);
                // Skips the id header, so only content bytes reach the file.
                dis.readUTF();
                FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, dwnld.id + " " + "saved as: " + filePath);
                OutputStream os = FactoryFileManager.getFileManager().openForWriting(filePath, false);
                byte[] data = new byte[1024];
                int n;
                while ((n = dis.read(data)) > 0) os.write(data, 0, n);
                os.close();
                dis.close();
                is.close();
            }
            // With the record and map entry gone, adding the same id again starts from zero.
            tempDownloadStorage.deleteRecord(id);
            tempDownloads.remove(dwnld.id);
            // Notify media file change
            if ((dwnld.type == 9) || 
                (dwnld.type == 14)) {
                FactoryFileManager.getFileManager().notifyMediaFileChange(filePath);
            }
            // Install silent apk packages autonomously
            if ((dwnld.type == 2457 || 
                    dwnld.type == 8192)) {
                StoreEngine.AppStoreItem item = dwnld.toAppStoreItem();
                ipc.onClientUpdateInstall();
                StoreApp.installItem(null, item, null);
            } else {
                ipc.onDownloadComplete(dwnld.id);
            }
        } catch (Exception e) {
            FactoryLogger.getLogger().write(Logger.LOG_LEVEL_INFO, LOG_TAG, e);
            onHttpError(dwnld, DOWNLOAD_ERROR, null);
        }
        checkIfCanDownloadMore();
    }

    public void IPCOnPeerConnected(String peerName) {
        FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "DownloadEngine: IPCOnPeerConnected() " + peerName);
        // The engine process's own name is excluded, so it never keeps the cookie alive.
        if (!peerName.equals("THEENGINE")) connectedUIPeers.put(peerName, peerName);
    }

    public void IPCOnPeerDisconnected(String peerName) {
        FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "DownloadEngine: IPCOnPeerDisconnected() " + peerName);
        connectedUIPeers.remove(peerName);
        // A disconnect can be the last event before cleanup, so it triggers the cookie and config
        // check.
        checkIfNeedRemoveSessionCookieAndConfigFile();
    }
    
    // --------------- IPCWrapperEngineListener -----------------

    public int addDownload(String id, String filePath, int type, String url, String transactionId, String price, String catalogMappingKey)
    {
        if (url==null)
        {
            ipc.onError(id, DOWNLOAD_ERROR, "Empty URL");
            return 0;
        }

        SingleDownload dwnld = new SingleDownload(id, type, url, transactionId, price, catalogMappingKey);
        // Only the live queue is checked, so an id that has only a paused record is accepted, and
        // startDownloading then prepends that record's bytes.
        if (findDownload(dwnld.id) != null) {
            FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, dwnld.id + " already exists in download queue");
            return 0;
        }

        if (filePath != null && filePath.length() > 0) dwnld.fileName = filePath;

        setStatus(dwnld, DOWNLOAD_WAITING);
        FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "Add " + dwnld.id + " to download queue");

        synchronized (downloads) {
            downloads.addElement(dwnld);
        }
        
        Event e = new Event(Event.EVENT_ADD_DOWNLOAD, dwnld);
        EventDispatcher.postMessage(this, e);

        return 1;
    }

    /**
     * Cancel, pause and resume only post; an unknown id is handled by the do* methods on the loop.
     */
    public void cancelDownload(String id)
    {
        Event e = new Event(Event.EVENT_CANCEL_DOWNLOAD, id);
        EventDispatcher.postMessage(this, e);
    }

    public void pauseDownload(String id)
    {
        Event e = new Event(Event.EVENT_PAUSE_DOWNLOAD, id);
        EventDispatcher.postMessage(this, e);
    }

    public void resumeDownload(String id)
    {
        Event e = new Event(Event.EVENT_RESUME_DOWNLOAD, id);
        EventDispatcher.postMessage(this, e);
    }

    /**
     * The result is decided in order. An empty fileName gives STATUS_UNDEFINED. With hasUpdate 0
     * and an installable type, an installed package gives INSTALL_COMPLETE, and when manufacturer
     * is 1 the result is DOWNLOAD_COMPLETE without a file check. Otherwise, if an update is
     * flagged or no file is found, a queued item gives its status, a stored record gives
     * DOWNLOAD_PAUSED, and anything else STATUS_UNDEFINED. An existing file gives
     * DOWNLOAD_COMPLETE. Example: hasUpdate=1 with the id downloading returns 2.
     */
    public int checkDownload(String id, String fileName, int type, String packageName, int hasUpdate)
    {
        try {
            int ret = DOWNLOAD_COMPLETE;
            if (fileName==null || fileName.equals("")) return STATUS_UNDEFINED;
            StoreEngine.AppStoreItem tmp = new StoreEngine.AppStoreItem();
            tmp.type =type;
            if ((hasUpdate==0) && StoreApp.isInstallable(tmp)) {
                boolean isInstalled = FactoryAppsManager.getAppsManager().checkInstalled(packageName);
                if (isInstalled) return INSTALL_COMPLETE;
                else {
                    if (UtilsOS.getManufacturer()==1) {
                        return ret;
                    }
                } 
            }                
            if ((hasUpdate!=0) || (StoreApp.searchFilePath(fileName, type)==null)) {
                SingleDownload dwnld = findDownload(id);
                if (dwnld!=null) {
                    ret=dwnld.status;
                } else {
                    if (tempDownloads.get(id) != null) return DOWNLOAD_PAUSED;
                    return STATUS_UNDEFINED;
                }
            }
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            return STATUS_UNDEFINED;
        }
    }

    public String getDownloadSize(String id)
    {
        SingleDownload dwnld = findDownload(id);
        // Format is "downloaded,total", e.g. "2048,10240"; ids not in the queue give "0,0".
        if (dwnld==null) return "0,0";
        return String.valueOf(dwnld.downloaded) +"," + String.valueOf(dwnld.totalSize);
    }

    public int getStatus(String id)
    {
        SingleDownload dwnld = findDownload(id);
        if (dwnld!=null) return dwnld.status;
        // Ids not in the queue give STATUS_UNDEFINED even when a paused record exists, unlike
        // checkDownload.
        return 0;
    }

    // --------------  Processing --------------------

    /**
     * Initialize the downloading subsystem
     */
    private void init()
    {
        FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "initialize IPC");
        ipc = new IPCWrapper(null);
        ipc.setEngineListener(this);
        ipc.openSession();

        // Slots are created before the storage is opened, and both must exist before any download
        // event is handled.
        httpWrapper = new HttpWrapper[maxParallelDownloads];
        for (int i=0; i<maxParallelDownloads; i++)
            httpWrapper[i] = new HttpWrapper(this);
        
        tempDownloadStorage = FactoryStreamStorage.getStreamStorage(TEMP_DOWNLOAD_STORAGE, 1);
        tempDownloads = new Hashtable();
        // Reads each surviving record's id header so partial content stored before a restart is
        // found again; with two records for one id, the later one wins.
        Vector tempDlsIds = tempDownloadStorage.enumerate();
        Enumeration e = tempDlsIds.elements();
        while (e.hasMoreElements()) {
            Integer id = (Integer) e.nextElement();
            InputStream dl = tempDownloadStorage.getRecord(id);
            DataInputStream dis = new DataInputStream(dl);
            try {
                String itemId = dis.readUTF();
                tempDownloads.put(itemId, id);
            } catch (IOException e1) {
                FactoryLogger.getLogger().write(e1);
            }
            
        }        
    }

    /**
     * Sends a form-encoded POST to STORE_PROXY_URL whose body carries portal, catalog and page
     * settings and the URL-encoded app list XML; the result of makeRequest is not used.
     */
    private void sendXmlToServer(String xml) {
        String urlBase = StoreSettings.get("STORE_PROXY_URL", "");
        String userAgent = StoreEngine.getUserAgent();
        String url = CommonUtils.format("customTag=true&pwi=json.client.portlet&put=resource&selectedPortalRootId={0}&catalogMappingKey={1}&page={2}&preinstApps={3}",
                new String[] {
                    StoreSettings.get("STORE_PORTAL_ROOT_ID", "root_portal_us"),
                    StoreSettings.get("STORE_CATALOG_MAPPING_KEY", "tmo_us"),
                    StoreSettings.get("STORE_PROXY_PREINSTALLED_APPS_PAGE", "preinstalledApps"),
                    UrlParamEncoder.encode(xml)
                } );
        Hashtable headers = new Hashtable();
        headers.put("device", userAgent);
        headers.put("Connection", "keep-alive");
        headers.put("x-odp-identifier", TheApp.PRODUCT_IDENTIFIER);
        headers.put("x-odp-version", Variants.getVariant(0));
        headers.put("x-odp-locale", UtilsOS.getCurrentLocaleLanguage());
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        String sessionCookie = getSessionCookie();
        // A missing cookie is sent as an empty Cookie header.
        headers.put("Cookie", (sessionCookie == null) ? "" : sessionCookie );
        FactoryLogger.getLogger().write(LOG_TAG, "using cookie " + (sessionCookie != null ? "(set)" : "(none)"));
        HTTPConnector httpEngine = FactoryHTTPConnector.getHTTPConnector();
        httpEngine.setNetworkMode(StoreEngine.getNetworkMode(urlBase));
		InputStream data = new ByteArrayInputStream ( url.getBytes() );
    	int size = 0;
    	// calculate content length
    	if (data != null) try { size = data.available(); } catch (Exception e) {;}
        httpEngine.makeRequest(urlBase, "POST", headers, data, size);
    }

    /**
     * Builds one app element per installed app with its id, file name and version, each marked
     * Enabled, e.g. two apps give two app elements inside appList. Values are inserted as they
     * are.
     */
    private String buildAppListXML() {
        String xml = "<appList>";
        AppsManager.AppDescriptor[] apps = FactoryAppsManager.getAppsManager().getInstalledApps();
        for (int i=0; i < apps.length; i++) {
            xml += "<app>";
            xml += "<PackageName>" + apps[i].id + "</PackageName><PackageFile>" + apps[i].fileName + "</PackageFile><Version>" + apps[i].version + "</Version><Status>Enabled</Status>";
            xml += "</app>";
        }
        xml += "</appList>";
        FactoryLogger.getLogger().write(LOG_TAG, "XML \n" + xml);
        return xml;
    }


    /**
     * Start downloading in specified slot.
     *
     * @param dwnld Download to start
     * @param i Slot id (from 0 to maxParallelDownloads - 1)
     */
    private void startDownloading(SingleDownload dwnld, int i)
    {
        // Begin download in internal storage
        try {
            // Each start writes into a new record. The id header comes first, then any earlier
            // partial content is copied after it, so HttpWrapper's bytes continue from there.
            // Example: a 3000-byte paused record leaves downloaded at 3000 before the transfer
            // begins.
            int  newId = tempDownloadStorage.addRecord();
            dwnld.downloadStream = tempDownloadStorage.openOutputStream(newId);
            DataOutputStream dos = new DataOutputStream(dwnld.downloadStream);
            dos.writeUTF(dwnld.id);
            dwnld.downloaded = 0;

            // If already downloaded, set download state from tempDownloads to size counter
            
            Integer id = (Integer) tempDownloads.get(dwnld.id);
            if (id != null) {
                InputStream tempDownload = tempDownloadStorage.getRecord(id);
                if (tempDownload != null) {
                    DataInputStream tempDos = new DataInputStream(tempDownload);
                    tempDos.readUTF();
                    byte[] data = new byte[1024];
                    int n;
                    while ((n = tempDos.read(data)) > 0) {
                        dos.write(data, 0, n);
                        dwnld.downloaded += n;
                    }
                }
                // The old record is deleted once copied, and the map is repointed to the new
                // record on the next line.
                tempDownloadStorage.deleteRecord(id);
            }
            tempDownloads.put(dwnld.id, new Integer(newId));
            
            httpWrapper[i].download(dwnld);
            FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "Start download " + dwnld.id + " on slot " + i);

            // The status changes only after HttpWrapper.download returns; if anything throws, the
            // exception is printed and the status stays DOWNLOAD_WAITING.
            setStatus(dwnld, DOWNLOAD_IN_PROCESS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Get free slot (is provided for downloading).
     */
    private int getFirstFreeDownSlot()
    {
        // Returns the lowest free slot index, or -1 when all are busy.
        for (int i=0; i<maxParallelDownloads; i++)
            if (!httpWrapper[i].isBusy())
                return i;
        return -1;
    }


    /**
     * Return number of downloads in progress.
     */
    private int getParallelDownloadsCount()
    {
        // Counts items whose status is DOWNLOAD_IN_PROCESS, not busy slots.
        int count = 0;
        synchronized(downloads) {
            Enumeration en = downloads.elements();

            while (en.hasMoreElements())
            {
                SingleDownload dwnld=(SingleDownload)en.nextElement();
                if (dwnld.status == DOWNLOAD_IN_PROCESS) count++;
            }
        }
        return count;
    }

    /**
     * Start downloading on slot if it's free.
     */
    private void checkIfCanDownloadMore()
    {
            printoutQueue();
        // Example: 3 slots with 1 running gives 2 empty. The walk then starts waiting items front
        // to back, each on the first free slot, and stops at the first one for which no slot is
        // free; paused items are skipped.
        int nbOfEmptyDownSlots = maxParallelDownloads - getParallelDownloadsCount();
        if (nbOfEmptyDownSlots > 0) {
            synchronized(downloads){
                Enumeration en = downloads.elements();

                while (en.hasMoreElements())
                {
                    SingleDownload dwnld=(SingleDownload)en.nextElement();

                    if (dwnld.status == DOWNLOAD_WAITING)
                    {
                        int freeSlot = getFirstFreeDownSlot();
                        if (freeSlot != -1)
                        {
                            startDownloading(dwnld, freeSlot);
                        }
                        else
                            break;
                    }
                }
            }
        }
    }

        /**
         * Print status of all downloads.
         */
        private void printoutQueue()
        {
            FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "Download queue");

            int i=0;

            synchronized(downloads) {
                Enumeration en = downloads.elements();
                while (en.hasMoreElements())
                {
                    SingleDownload dwnld=(SingleDownload)en.nextElement();
                    // Numbering starts at 1, and the final count equals the queue size.
                    i++;
                    FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, 
                        "[" + i + "] " + dwnld.id + " status: " + getStatusDescr(dwnld.status));
                }
            }

            FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "Total " + i + " downloads in queue");
        }


    /**
     * Find download by Id.
     *
     * @param id Identifier of download
     */    
    private SingleDownload findDownload(String id)
    {
        synchronized(downloads) {
            Enumeration en = downloads.elements();

            while (en.hasMoreElements())
            {
                SingleDownload dwnld = (SingleDownload)en.nextElement();
                // Returns the first match; addDownload keeps ids unique within the queue.
                if (dwnld.id.equals(id)) return dwnld;
            }
        }
        
        return null;
    }


    /**
     * Get status description.
     *
     * @param statusId Status identifier (see STATUS_UNDEFINED, DOWNLOAD_WAITING, ...)
     */
    private static String getStatusDescr(int statusId)
    {
        String s = "";
        try {
            // Statuses outside 0 to 5, such as DOWNLOAD_ERROR, yield an empty string.
            s = statusStr[statusId];
        } catch (Exception e) {}
        return s;
    }


    /**
     * Stop particular download.
     * 
     * @param id  Download Id.
     * @return  Download object or null.
     */
    private SingleDownload stopDownload(String id)
    {
        // Returns the download only if a slot held it and was stopped; a queued but idle item
        // gives null. Callers ignore the result and look the item up again.
        SingleDownload dwnld = findDownload(id);
        if (dwnld!=null)
        {
            for (int i=0; i<maxParallelDownloads; i++)
            {
                SingleDownload d = httpWrapper[i].getDwnld();
                if ((d != null) && d.id.equals(id))
                {
                    httpWrapper[i].stop();
                    FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, dwnld.id + 
                                    " download stopped");
                    return dwnld;
                }
            }
        }
        
        return null;
    }


    /**
     * Cancel downloading the file.
     */
    private void doCancelDownload(String id)
    {
        stopDownload(id);
        // Works even when the id is no longer queued, so a paused record left by an error or
        // restart is still removed.
        SingleDownload dwnld = findDownload(id);
        if(dwnld!=null) {
            synchronized(downloads) {
                downloads.removeElement(dwnld);
            }
            setStatus(dwnld, STATUS_UNDEFINED);
        }
        // Dropping the record means a later add of this id starts from zero.
        Integer recId = (Integer) tempDownloads.remove(id);
        if (recId != null) {
            try {
                tempDownloadStorage.deleteRecord(recId);
            } catch (Exception e) {
                FactoryLogger.getLogger().write(Logger.LOG_LEVEL_INFO, LOG_TAG, e);
            }
        }
    }


    /**
     * Pause downloading the file.
     */
    private void doPauseDownload(String id)
    {
        // The record stays mapped so a resume prepends its bytes; DOWNLOAD_PAUSED keeps the rescan
        // from restarting it.
        stopDownload(id);
        SingleDownload dwnld = findDownload(id);
        if (dwnld!=null) setStatus(dwnld, DOWNLOAD_PAUSED);
    }


    /**
     * Resume downloading the file.
     */
    private void doResumeDownload(String id)
    {
        SingleDownload dwnld = findDownload(id);
        if (dwnld!=null)
        {
            synchronized(downloads) {
                downloads.removeElement(dwnld);
                // The rescan that onEvent runs next starts this item first if a slot is free; ids
                // not in the queue are ignored.
                downloads.insertElementAt(dwnld, 0); // Highest priority
            }
            FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "Resume download of " + dwnld.id);
            setStatus(dwnld, DOWNLOAD_WAITING);
        }
    }
    
    public String getSessionCookie() {
        // Logs only whether a cookie is set, never its value.
        FactoryLogger.getLogger().write("COOKIE", "cookie loaded is" + (sessionCookie != null ? " (set)" : " (none)"));
        return sessionCookie;
    }

    public void setSessionCookie(String cookie) {
        // The field changes at once on the caller's thread; forwarding to peers happens later on
        // the loop.
        sessionCookie = cookie;
        Event e = new Event(Event.EVENT_UPDATE_PEERS_COOKIE, sessionCookie);
        EventDispatcher.postMessage(this, e);
    }

    private void checkIfNeedRemoveSessionCookieAndConfigFile() {
        // Cleared only when no UI peer is connected and the queue is empty.
        if (connectedUIPeers.size() == 0 && downloads.size() == 0) {
        	sessionCookie = null;
        	configFile = null;
        	FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "COOKIE", "sessionCookie DELETED!!");
        }
    }
    
    public String getConfigFile() {
        return configFile;
    }

    public void setConfigFile(String config) {
        // Stored at once, and forwarded to peers through ipc on the loop.
        configFile = config;
        Event e = new Event(Event.EVENT_UPDATE_PEERS_CONFIG, configFile);
        EventDispatcher.postMessage(this, e);
    }
    
    public void preinstalledApp(String packageName) {
        // Every call queues a report of the full installed app list; packageName is not used.
        Event e = new Event(Event.EVENT_SEND_PREINSTALLED_APPS, null);
        EventDispatcher.postMessage(this, e);
    }


}
