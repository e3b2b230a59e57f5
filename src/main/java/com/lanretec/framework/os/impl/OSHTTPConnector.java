/*
 * Runs blocking HTTP GET, POST and DELETE requests with the Apache client on a separate worker
 * thread, after choosing between Wi-Fi and the mobile MMS route. openConnection builds the client
 * and picks the route and proxy. The request methods store the request in the shared request field
 * and hand it to the Runner. receiveData then copies status and headers and reads the body one
 * chunk per call. The caller's thread blocks in Runner.doRequest until the worker signals
 * completion or closeConnection aborts it. request, inputStream, httpClient and httpResponse are
 * shared by both threads, and disconnect clears them under completionLock.
 */
package com.lanretec.framework.os.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Proxy;

import com.lanretec.framework.os.HTTPConnector;
import com.lanretec.framework.os.Logger;
import com.lanretec.framework.os.Telephony;
import com.lanretec.framework.utils.SCThread;
import com.lanretec.framework.utils.SCTimer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.util.Enumeration;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

class OSHTTPConnector extends HTTPConnector implements Telephony.NetworkListener {
    /**
     * How long openConnection waits for the mobile network before its timer fires: 20 000 ms.
     */
    private static final long WIFI_DELAY_TIMEOUT = 20 * 1000;
    /**
     * True while openConnection sleeps waiting for a mobile route; closeConnection, or the timer
     * when low priority Wi-Fi is not allowed, clears it to tell the waiter to give up.
     */
    private boolean waitingMMS;
    /**
     * 15 * 3 * 4 * 1000 = 180 000 ms, used as both the connect timeout and the socket read
     * timeout.
     */
    private static final int DEFAULT_TIMEOUT = 15 * 3 * 4 * 1000;
    private HttpRequestBase request;
    private InputStream inputStream;
    private DefaultHttpClient httpClient;
    private HttpResponse httpResponse;
    /**
     * Body bytes still expected according to Content-Length, or -1 when the header is absent; lets
     * a read detect a body that ends early.
     */
    private int contentLength;
    private Runner runner;
    /**
     * Static and shared by all connectors; gives each Runner a distinct thread name and log tag,
     * e.g. the third runner logs as FW_OSHTTP_RUNNER3.
     */
    private static int runnerId = 0;
    static final String CONTENT_LENGTH = "Content-Length";

    /**
     * Worker that performs one blocking execute or read at a time while the caller waits, so
     * disconnect can abort it from another thread.
     */
    private class Runner implements Runnable {
        private static final int MODE_EXECUTE = 0;
        private static final int MODE_READ = 1;
        /**
         * abandoned means results must be dropped and the thread should exit; requestCompleted is
         * true while the worker is idle, waiting on requestLock.
         */
        private boolean abandoned, requestCompleted;
        private int mode;
        private HTTPResponse response;
        /**
         * The caller waits on completionLock for a request to finish; the worker waits on
         * requestLock for the next request.
         */
        private Object completionLock = new Object(), requestLock = new Object();
        private String LOG_TAG = "FW_OSHTTP_RUNNER";
        private SCThread runnerThread;

        Runner() {
            runnerId++;
            runnerThread = new SCThread("OSHTTP runner " + runnerId, this);
            LOG_TAG += runnerId;
            // The lock is taken before start so the worker's notify cannot fire before this wait
            // begins; the constructor returns only once the worker is ready.
            synchronized (this) {
                runnerThread.start();
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }
        }

        /**
         * Marks the runner for exit; the worker leaves its loop on its next check of abandoned.
         */
        void destroy() {
            FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "destroy called");
            synchronized (completionLock) {
                abandoned = true;
                // Only an idle worker is parked on requestLock and needs waking; a busy one sees
                // abandoned when its current request ends.
                if (requestCompleted)
                    synchronized (requestLock) {
                        requestLock.notify();
                    }
            }
            FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "destroy completed");
        }

        /**
         * Aborts whatever the worker is doing and releases the caller blocked in doRequest, even
         * if the request has not finished.
         */
        void disconnect() {
            FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "disconnect requested");
            synchronized (completionLock) {
                if (request != null) {
                    request.abort();
                    request = null;
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, e);
                    }
                    inputStream = null;
                }
                if (httpClient != null) {
                    httpClient.getConnectionManager().shutdown();
                    // A worker still inside execute or read is abandoned so its late result is
                    // discarded and it ends; syncRequest then builds a new Runner for the next
                    // request.
                    if (!requestCompleted) {
                        FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "runner abandoned");
                        abandoned = true;
                    }
                    // Wakes the caller waiting in doRequest without waiting for the aborted
                    // worker.
                    completionLock.notify();
                    httpClient = null;
                }
            }
        }

        public void run() {
            // Set before the first request so destroy on a fresh runner knows to wake it.
            requestCompleted = true;
            synchronized (requestLock) { //locked until we start waiting for new task
                synchronized (this) {
                    FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "Runner: thread started");
                    notify(); //constructor can return now
                }
                while (!abandoned) {
                    try {
                        FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "Runner: waiting for new request");
                        requestLock.wait(); //locked until we have a new request from parent object
                    } catch (InterruptedException e1) {
                    }
                    // Rechecked after waking, since destroy wakes the worker only to make it exit.
                    if (abandoned)
                        return;
                    try {
                        if (mode == MODE_EXECUTE) {
                            // Both are nulled by disconnect, so a request that arrives after
                            // disconnect reports error -2 instead of executing.
                            if (request != null && httpClient != null) {
                                FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "executing request... " + request.getURI());
                                HttpResponse resp = httpClient.execute(request);
                                FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "execute finished " + resp);
                                // The response is stored only if the caller still owns this
                                // runner; after disconnect it is dropped.
                                synchronized (completionLock) { //waiting for disconnect
                                    if (!abandoned)
                                        httpResponse = resp;
                                }
                            } else {
                                // disconnected already
                                synchronized (completionLock) {  //waiting for disconnect
                                    if (!abandoned)
                                        response.error = -2;
                                }
                            }
                        } else if (mode == MODE_READ) {
                            // The first read after a new request opens the entity stream and takes
                            // the expected length from headers that receiveData filled just
                            // before.
                            if (inputStream == null) {
                                inputStream = httpResponse.getEntity().getContent();
                                contentLength = -1;
                                String tmp = response.headerData.get(CONTENT_LENGTH);
                                if (tmp != null)
                                    contentLength = Integer.parseInt(tmp);
                            }
                            // Reads into a private buffer first so an abandoned worker never
                            // writes into the caller's responseData.
                            byte[] data = new byte[response.responseData.length];
                            FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "starting reading...");
                            int len = inputStream.read(data, 0, response.responseData.length);
                            // With Content-Length 1000, a read of 600 bytes leaves 400 expected.
                            if (contentLength != -1)
                                if (len > 0)
                                    contentLength -= len;
                            synchronized (completionLock) { // waiting for disconnect
                                if (!abandoned) {
                                    response.dataLength = len;
                                    FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "response.dataLength " + response.dataLength);
                                    response.error = 0;
                                    // In that example, reaching end of stream (-1) while 400 bytes
                                    // are still expected reports error -2 as a truncated body; -1
                                    // with nothing left is a normal end with error 0.
                                    if (response.dataLength > 0) {
                                        System.arraycopy(data, 0, response.responseData, 0, response.dataLength);
                                        FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "[RECV] ", response.responseData, 0, response.dataLength);
                                    } else if (response.dataLength == -1 && contentLength > 0)
                                        response.error = -2;
                                }

                            }
                        }
                    } catch (Exception e) {
                        // Exceptions here are often caused by disconnect aborting the request or
                        // closing the stream, which is why they are logged at debug level.
                        FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "Runner exception (REGULARLY NOT A PROBLEM)" + e + " " + abandoned);
                        FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, e);
                        synchronized (completionLock) { // waiting for disconnect
                            if (!abandoned)
                                response.error = -2;
                        }
                    }
                    synchronized (completionLock) {  // parent object is waiting for this
                        completionLock.notify();
                        requestCompleted = true;
                    }
                }
            }
            FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "Runner: thread ended");
        }

        /**
         * Hands one task to the worker and blocks until it completes or disconnect intervenes;
         * response and mode are written before the worker is woken, so it reads them only after
         * this notify.
         */
        void doRequest(HTTPResponse response, int mode) {
            this.response = response;
            this.mode = mode;
            FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "doRequest start " + this.response.error);
            synchronized (completionLock) {
                // completionLock is held from before the notify until wait releases it, so the
                // worker's completion notify cannot be missed.
                synchronized (requestLock) {
                    requestCompleted = false;
                    requestLock.notify();
                }
                try {
                    // An interrupt also returns from the wait, leaving the response as the worker
                    // has written it so far.
                    completionLock.wait();
                } catch (InterruptedException e) {
                }
            }
            FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "doRequest end " + this.response.error);
        }


    }

    OSHTTPConnector() {
        super();
    }

    /**
     * Chunk size of 100 * 1024 = 102 400 bytes.
     */
    public int getChunkSize() {
        return 100 * 1024;
    }

    @Override
    public void onNetworkStatusChange(int networkStatus) {
        FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "FW_HTTP", "onNetworkStatusChange " + networkStatus);
        if (networkStatus == 0)
            return;
        if ((networkStatus & 1) != 0) {
            synchronized (this) {
                if (waitingMMS) {
                    FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "FW_HTTP", "onNetworkStatusChange: notify");
                    notify();
                }
            }
        }
    }

    /**
     * Clearing waitingMMS before notify makes a waiting openConnection return error -2; it can
     * enter while openConnection waits because wait releases this object's monitor.
     */
    protected synchronized void closeConnection() {
        FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "FW_HTTP", "Closing connection...");
        if (waitingMMS) {
            FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "FW_HTTP", "closeConnection: notify");
            waitingMMS = false;
            notify();
        }
        if (runner != null)
            runner.disconnect();
        FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "FW_HTTP", "Closed");
    }

    /**
     * Creates a fresh client, decides whether the request may use Wi-Fi or must go over the mobile
     * MMS route, then sets a proxy when on mobile. Sets response.error to 0 on success or -2 when
     * no allowed route exists or the wait was stopped.
     */
    protected synchronized void openConnection(HTTPAction action, final HTTPResponse response) {
        httpResponse = null;
        HttpParams httpParameters = new BasicHttpParams();
        int timeoutConnection = DEFAULT_TIMEOUT;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = DEFAULT_TIMEOUT;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        httpClient = new DefaultHttpClient(httpParameters);
        Telephony telephony = FactoryTelephony.getTelephonyObserver();
        int networkStatus = telephony.getNetworkStatus();
        int networkMode;
        networkMode = getNetworkMode();
        // Network status bits: 4 Wi-Fi, 1 home network, 2 roaming. Mode bits: 2 Wi-Fi allowed,
        // 0x400 Wi-Fi as low priority, 1 mobile allowed, 0x200 proxy forbidden.
        boolean isWifiOn = (networkStatus & 4) != 0;
        boolean isHomeNetworkOn = (networkStatus & 1) != 0;
        boolean isRoamingOn = (networkStatus & 2) != 0;
        boolean isWifiAllowed = (networkMode & 2) != 0;
        boolean isWifiLowPriorityAllowed = (networkMode & 0x400) != 0;
        boolean isNetworkAllowed = (networkMode & 1) != 0;
        boolean isProxyAllowed = (networkMode & 0x200) == 0;
        FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "LOG_TAG", "WifiOn=" + isWifiOn + ", HomeNetworkOn=" + isHomeNetworkOn + ", RoamingOn=" + isRoamingOn);
        FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "FW_HTTP", "WifiAllowed=" + isWifiAllowed + ", NetworkAllowed=" + isNetworkAllowed + ", ProxyAllowed=" + isProxyAllowed);
        ConnectivityManager connMgr = (ConnectivityManager) OSContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean hasRoute = false;
        InetAddress hostAddress = null;
        try {
            // A bad URL or failed lookup leaves hostAddress null, which skips every route request
            // below.
            hostAddress = InetAddress.getByName((new URL(action.url)).getHost());
        } catch (Exception e) {
            FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "FW_HTTP", e);
            FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "FW_HTTP", "url was:" + action.url);
        }
        boolean isMMSAvailable = OSTelephonyObserver.isMMSAvailable();
        boolean isMobileDataEnabled = OSTelephonyObserver.isMobileDataEnabled();
        if (!isWifiOn) {
            // Without Wi-Fi, mobile must be allowed, or the connection fails at once.
            if (!isNetworkAllowed) {
                response.error = -2;
                return;
            }
        } else {

            // Wi-Fi is up but disallowed or only a fallback, and the MMS route is usable, so the
            // mobile path is tried first.
            if ((!isWifiAllowed || isWifiLowPriorityAllowed) && isMMSAvailable && isMobileDataEnabled) {
                FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "FW_HTTP", "Wi-Fi");
                if (hostAddress != null) {
                    try {
                        hasRoute = connMgr.requestRouteToHost(ConnectivityManager.TYPE_MOBILE_MMS, OSTelephonyObserver.lookupHost(hostAddress.getHostAddress()));
                    } catch (Exception e) {
                        FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "FW_HTTP", e);
                    }
                }
                if (!hasRoute) {
                    // No route yet: wait until the home network comes up, the timer fires or
                    // closeConnection cancels.
                    waitingMMS = true;
                    telephony.addNetworkListener(this);
                    final boolean lowPriorityAllowed = isWifiLowPriorityAllowed;
                    SCTimer timer = new SCTimer(new SCTimer.SCTimerListener() {
                        public void scTimerOnTimer(Object sender) {
                            synchronized (OSHTTPConnector.this) {
                                if (waitingMMS) {
                                    // For low priority Wi-Fi, a timeout keeps waitingMMS true so
                                    // the request goes on over Wi-Fi; otherwise clearing it makes
                                    // the request fail.
                                    if (!lowPriorityAllowed)
                                        waitingMMS = false;
                                    OSHTTPConnector.this.notify();
                                }
                            }
                        }
                    });
                    timer.setTimer(WIFI_DELAY_TIMEOUT);
                    telephony.bypassWiFi();
                    FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "FW_HTTP", "before wait");
                    try {
                        // Releases this object's monitor, letting onNetworkStatusChange, the timer
                        // and closeConnection enter their synchronized blocks.
                        wait();
                    } catch (Exception e) {
                        FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "FW_HTTP", e);
                        response.error = -2;
                        return;
                    }
                    // Status is read again because the wait may have changed which networks are
                    // up.
                    networkStatus = telephony.getNetworkStatus();
                    FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "FW_HTTP", "after wait " + networkStatus);
                    timer.destroy();
                    // Cleared by closeConnection or by a timeout when only Wi-Fi remains and Wi-Fi
                    // is not allowed.
                    if (!waitingMMS) {
                        response.error = -2; // Task was stopped
                        return;
                    }
                    telephony.removeNetworkListener(this);
                    waitingMMS = false;
                }
            }
        }
        if ((networkStatus & 4) != 0) {
            // Wi-Fi is still up and not allowed at all, so the MMS route is required; without it
            // the request fails instead of using Wi-Fi.
            if (!isWifiAllowed && !isWifiLowPriorityAllowed) {// WiFi is not allowed.
                if (hostAddress != null) {
                    if (!hasRoute) {
                        try {
                            hasRoute = connMgr.requestRouteToHost(ConnectivityManager.TYPE_MOBILE_MMS, OSTelephonyObserver.lookupHost(hostAddress.getHostAddress()));
                        } catch (Exception e) {
                            FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "FW_HTTP", e);
                        }
                    }
                    if (!hasRoute) {
                        response.error = -2;
                        return;
                    }
                }
            }
        }
        if (((networkStatus & 2) != 0) || ((networkStatus & 1) != 0)) {
            // The proxy applies only on mobile with Wi-Fi down and the proxy not forbidden.
            if ((networkStatus & 4) != 0 || !isProxyAllowed) {
                FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "FW_HTTP", "Working without PROXY");
            } else {
                String host = Proxy.getDefaultHost();
                int port = Proxy.getDefaultPort();
                // Android reports no proxy as a null or empty host or port -1.
                if (host == null || host.equals("") || port == -1) {
                    FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "FW_HTTP", "Have no PROXY");
                } else {
                    HttpHost proxy = new HttpHost(host, port);
                    FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "FW_HTTP", "Using PROXY host=" + host + "port=" + port);
                    if (httpClient != null) {
                        // Sets the client's default-proxy route parameter so every request goes
                        // through this host.
                        httpClient.getParams().setParameter("http.route.default-proxy", proxy);
                    }
                }
            }
        } else {
            FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "FW_HTTP", "Working without PROXY");
        }
        response.error = 0;

    }

    /**
     * Copies status and headers from the executed response, then reads the first body chunk;
     * further chunks come from later calls while inputStream stays open.
     */
    protected void receiveData(HTTPResponse response) {
        try {
            if (httpResponse != null) {
                response.httpCode = httpResponse.getStatusLine().getStatusCode();
                Header[] resHeaders = httpResponse.getAllHeaders();
                for (int i = 0; i < resHeaders.length; i++)
                    response.headerData.put(resHeaders[i].getName(), resHeaders[i].getValue());
                syncRequest(response, Runner.MODE_READ);
                return;
            }
        } catch (Exception e) {
            FactoryLogger.getLogger().write(Logger.LOG_LEVEL_INFO, "FW_HTTP", "receiveData exception " + e);
            response.error = -2;
        }
        // Reached when no response was executed or copying failed; both report error -2.
        response.error = -2;
    }


    /**
     * The request field is read by the worker; resetting inputStream makes the next read open the
     * new response's body.
     */
    protected void httpDelete(HTTPAction action, HTTPResponse response) {
        try {
            HttpDelete httpDelete = new HttpDelete(action.url);
            request = httpDelete;
            inputStream = null;
            httpDelete.addHeader("User-Agent", userAgent);
            // setHeader replaces a header of the same name, so a caller header can override the
            // User-Agent added above.
            if (action.headers != null) {
                for (Enumeration<String> e = action.headers.keys(); e.hasMoreElements(); ) {
                    String key = e.nextElement();
                    String value = action.headers.get(key);
                    httpDelete.setHeader(key, value);
                }
            }
            FactoryLogger.getLogger().write(Logger.LOG_LEVEL_INFO, "FW_HTTP", "User-Agent " + userAgent);

            syncRequest(response, Runner.MODE_EXECUTE);
        } catch (Exception e) {
            FactoryLogger.getLogger().write(Logger.LOG_LEVEL_INFO, "FW_HTTP", "delete exception " + e);
            response.error = -2;
        }
    }


    /**
     * Same flow as httpDelete with a GET request.
     */
    protected void httpGet(HTTPAction action, HTTPResponse response) {
        try {
            HttpGet httpGet = new HttpGet(action.url);
            request = httpGet;
            inputStream = null;
            httpGet.addHeader("User-Agent", userAgent);
            if (action.headers != null) {
                for (Enumeration<String> e = action.headers.keys(); e.hasMoreElements(); ) {
                    String key = e.nextElement();
                    String value = action.headers.get(key);
                    httpGet.setHeader(key, value);
                }
            }
            FactoryLogger.getLogger().write(Logger.LOG_LEVEL_INFO, "FW_HTTP", "User-Agent " + userAgent);

            syncRequest(response, Runner.MODE_EXECUTE);
        } catch (Exception e) {
            FactoryLogger.getLogger().write(Logger.LOG_LEVEL_INFO, "FW_HTTP", "get exception " + e);
            response.error = -2;
        }
    }

    /**
     * Same flow as httpGet, plus a body of action.size bytes read from action.data.
     */
    protected void httpPost(HTTPAction action, HTTPResponse response) {
        try {
            HttpPost httpPost = new HttpPost(action.url);
            request = httpPost;
            inputStream = null;
            httpPost.addHeader("User-Agent", userAgent);
            if (action.headers != null) {
                for (Enumeration<String> e = action.headers.keys(); e.hasMoreElements(); ) {
                    String key = e.nextElement();
                    String value = action.headers.get(key);
                    httpPost.setHeader(key, value);
                }
            }
            FactoryLogger.getLogger().write(Logger.LOG_LEVEL_INFO, "FW_HTTP", "User-Agent " + userAgent);
            InputStreamEntity entity;
            // At logger level 3 and under 20 000 bytes, the body is read into memory so it can be
            // logged, then sent from that copy; larger bodies are streamed unlogged.
            if (FactoryLogger.getLogger().getLevel() == 3 && action.size < 20000) {
                byte[] pData = new byte[action.size];
                action.data.read(pData);
                FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "FW_HTTP", "[SEND] ", pData, 0, action.size);
                entity = new InputStreamEntity(new ByteArrayInputStream(pData), action.size);
            } else {
                FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, "FW_HTTP", "[SEND] <data is too long>");
                entity = new InputStreamEntity(action.data, action.size);
            }
            // Not chunked, so action.size is sent as the Content-Length.
            entity.setChunked(false);
            httpPost.setEntity(entity);
            syncRequest(response, Runner.MODE_EXECUTE);
        } catch (Exception e) {
            response.error = -2;
        }
    }

    /**
     * Ends the worker thread as well as the base connector.
     */
    public void destroy() {
        super.destroy();
        if (runner != null)
            runner.destroy();
    }

    /**
     * Reuses the worker until disconnect abandons it, then starts a new one.
     */
    private void syncRequest(HTTPResponse response, int mode) {
        if (runner == null || runner.abandoned)
            runner = new Runner();
        runner.doRequest(response, mode);
    }

}
