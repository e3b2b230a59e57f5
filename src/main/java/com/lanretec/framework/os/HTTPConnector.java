/*
 * Runs HTTP requests on one worker thread per connector and hands the results back through the
 * framework event queue. makeRequest stores the request in a shared HTTPAction and wakes the
 * worker. The worker opens a connection, adds a Basic or Digest Authorization header, calls the
 * subclass's httpGet, httpPost or httpDelete, and then reads the body chunk by chunk into one
 * shared HTTPResponse. Each chunk is posted as an event, and onEvent passes it to the HTTPListener
 * before letting the worker read the next one, so a chunk is not overwritten before it is
 * delivered. Subclasses supply the platform transport through the abstract methods.
 */
package com.lanretec.framework.os;

import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.FactoryTelephony;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.utils.Base64Encoder;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.EventDispatcher;
import com.lanretec.framework.utils.MD5Digest;
import com.lanretec.framework.utils.SCThread;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Extends EventDispatcher.EventListener so that the responses it posts to itself with
 * postMessage(this, ...) come back through onEvent.
 */
public abstract class HTTPConnector extends EventDispatcher.EventListener implements Runnable {

    public static final String DELETE = "DELETE";
    public static final int HTTP_OK = 200;
    public static final int HTTP_MIN_SUCCESS = 200;
    public static final int HTTP_MAX_SUCCESS = 299;
    /**
     * A response with this code, when Digest credentials are set, makes run rebuild the
     * Authorization header from the challenge and send the request once more.
     */
    public static final int HTTP_UNAUTHORIZED = 401;
    protected static final String LOG_TAG = "FW_HTTP";
    /**
     * Static, so one value is shared by every connector; it starts as the platform string and
     * setUserAgent replaces it for all of them.
     */
    protected static String userAgent = UtilsOS.getPlatform();
    /**
     * Value of HTTPResponse.dataLength that ends the worker's read loop.
     */
    protected final static int NO_MORE_DATA = -1;
    public static final int AUTHSCHEME_BASIC = 0;
    public static final int AUTHSCHEME_DIGEST = 1;
    /**
     * Placeholders {0} to {7} are filled by buildDigestHeader, which appends the opaque and
     * algorithm suffixes below only when they apply.
     */
    static final String AUTH_RESPONSE_HEADER = "Digest username=\"{0}\",realm=\"{1}\",nonce=\"{2}\",uri=\"{3}\",qop={4},nc={5},cnonce=\"{6}\",response=\"{7}\"";
    static final String AUTH_RESPONSE_HEADER_OPAQUE = ",opaque=\"{0}\"";
    static final String AUTH_RESPONSE_HEADER_ALGORITHM = ",algorithm={0}";
    /**
     * One instance is reused for every request and every chunk of a connector, so its contents are
     * valid only until the listener call returns.
     */
    protected static class HTTPResponse {
        private static final int READ_CHUNK = 5 * 1024;
        /**
         * The buffer starts at 5 KB (5 * 1024 bytes).
         */
        public byte [] responseData = new byte[READ_CHUNK];
        public Hashtable<String, String> headerData = new Hashtable<String, String>();
        /**
         * Number of valid bytes in responseData for the current chunk, or NO_MORE_DATA once the
         * body has been read.
         */
        public int dataLength;
        /**
         * Holds one of the HTTPListener ERROR_ codes; run goes on to send and read only while it
         * equals ERROR_SUCCESS.
         */
        public int error;
        public int httpCode;

        public HTTPResponse() {
        }
    }

    protected static class HTTPAction {
        public String url;
        public String method;
        public Hashtable<String, String> headers;
        /**
         * Request body; for a Digest POST it must support reset(), because the body is sent again
         * after a 401.
         */
        public InputStream data;
        public int size;
    }

    public static final String GET = "GET";
    public static final String POST = "POST";

    private HTTPListener listener;

    private SCThread connThread;

    private boolean started;
    private boolean stopThread;
    /**
     * Cached Authorization value; null makes run rebuild it, and under Digest it holds the last
     * header sent, which is parsed again for the next request.
     */
    private String httpAuth = null;
    private int authScheme = AUTHSCHEME_BASIC;
    /**
     * Only handed to subclasses through getNetworkMode; nothing in this class reads it otherwise.
     */
    private int networkMode = 259;
    private HTTPAction action = new HTTPAction();
    private HTTPResponse response = new HTTPResponse();
    /**
     * Set by abort, cleared by makeRequest; while set, no events are posted and the read loop
     * exits.
     */
    private boolean aborted;
    /**
     * The worker holds this lock for its whole loop and releases it only inside threadLock.wait(),
     * so anyone else who takes it waits until the worker is idle.
     */
    private Object threadLock = new Object();
    /**
     * After posting each chunk the worker waits here; onEvent and abort notify it to continue.
     */
    private Object readLock = new Object();
    /**
     * Digest "nc" counter: set to 1 when a new challenge arrives and incremented for every later
     * request that reuses it.
     */
    private int nonceCount;
    private String username;
    private String password;
    private Telephony telephony = FactoryTelephony.getTelephonyObserver();

    @Override
    public void onEvent(Object data) {
        if (listener != null) {
            FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG,
                    LOG_TAG,"onEvent " + response.error + " " + response.httpCode);
            if (response.error == HTTPListener.ERROR_SUCCESS) {
                listener.httpOnResponse(response.httpCode, response.responseData, 
                        response.dataLength, response.headerData);
            } else {
                listener.httpOnError(response.error);
            }
        }
        // Releases the worker to read the next chunk; without this notify the worker stays blocked
        // in readLock.wait().
        synchronized (readLock) {
            readLock.notify();
        }
    }

    /**
     * Starts the worker and blocks until run has set started. At that point run already holds
     * threadLock, so a later makeRequest cannot notify before the worker is waiting, and the
     * notify is not lost.
     */
    protected HTTPConnector() {
        FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG,
                LOG_TAG, "creating HTTP {0}", new Object[]{getMessageLoopId()});
        connThread = new SCThread("HTTPConnector_" + hashCode(), this);
        connThread.start();
        synchronized (this) {
            // The check covers the case where the worker has already set started and notified
            // before this thread reaches wait().
            if (!started) {
                try {
                    wait();
                } catch (Exception e) {
                }
            }
        }
    }

    public void setListener(HTTPListener listener) {
        this.listener = listener;
    }

    public void makeRequest(String url) {
        makeRequest(url, GET, null, null, 0);
    }

    /**
     * Calls abort first, which returns only when the worker is idle, then overwrites the shared
     * action and wakes the worker. The headers table passed in gets Connection and Authorization
     * entries added to it.
     */
    public void makeRequest(String url, String method,
            Hashtable headers, InputStream data, int size) {
        abort();
        // Cleared only after abort has finished, so events of the new request are delivered.
        aborted = false;
        action.url = url;
        action.method = method;
        action.headers = headers;
        action.data = data;
        action.size = size;
        try {
            synchronized (threadLock) {
                FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG,
                        LOG_TAG, "make request - before notify");
                threadLock.notify();
            }
        } catch (java.lang.IllegalMonitorStateException ex) {
            FactoryLogger.getLogger().write(ex);
        }
    }

    /**
     * Closes the connection so a blocked read returns, wakes a worker waiting on readLock, then
     * removes the connector's queued events.
     */
    public void abort() {
        try {
            aborted = true;
            FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG,
                    LOG_TAG, "abort");
            closeConnection();
            FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG,
                    LOG_TAG, "abort: connection closed");
            //  the thread MAY be in wait state so we notify it
            synchronized (readLock) {
                readLock.notify();
            }
            FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG,
                    LOG_TAG, "abort: readLock notified");
            // Blocks until the worker is back in threadLock.wait(), so it can post nothing more
            // for the old request after the queue is cleaned.
            synchronized (threadLock) {
                // we clean all the posted events of this listener from the
                // framework event queue
                EventDispatcher.cleanListenerQueue(this);
            }
            FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG,
                    LOG_TAG, "abort: end");
        } catch (Exception e) {
            // Exceptions are printed and swallowed; the caller does not learn of them.
            e.printStackTrace();
        }
    }

    public void setNetworkMode(int mode) {
        this.networkMode = mode;
    }

    /**
     * Clearing httpAuth forces a rebuild; under Digest this means the next request goes out
     * without Authorization and gets its challenge from a 401.
     */
    public void setAuthentication(String username, String password) {
        this.username = username;
        this.password = password;
        httpAuth = null;
    }

    public void setAuthenticationScheme(int authScheme) {
        this.authScheme = authScheme;
        httpAuth = null;
    }

    /**
     * Parses a "Digest" challenge or a header built earlier and returns a new header. For the
     * challenge realm="r",nonce="n",qop=auth it keeps realm r, nonce n and qop auth, and algorithm
     * stays MD5.
     */
    private String buildDigestHeader(String authResponse) {

        String realm = "";
        String qop = "";
        String nonce = "";
        String opaque = "";
        String algorithm = "MD5";
        String cnonce = "";
        // Skips the first six characters on the assumption that the text starts with "Digest".
        String responseStrCommas = authResponse.substring("Digest".length()).trim();
        String[] commaTokens = CommonUtils.split(responseStrCommas, ',');
        for (int i = 0; i < commaTokens.length; i++) {
            String trimmedComma = commaTokens[i].trim();
            // Quotes are removed before splitting, so realm="r" gives the tokens realm and r.
            trimmedComma = CommonUtils.replace(trimmedComma, "\"", "");
            String[] tokens = CommonUtils.split(trimmedComma, '=');
            if (tokens.length > 1) {
                if (tokens[0].equals("realm")) {
                    realm = tokens[1];
                } else if (tokens[0].equals("qop")) {
                    qop = tokens[1];
                } else if (tokens[0].equals("nonce")) {
                    nonce = tokens[1];
                } else if (tokens[0].equals("opaque")) {
                    opaque = tokens[1];
                } else if (tokens[0].equals("algorithm")) {
                    algorithm = tokens[1];
                } else if (tokens[0].equals("cnonce")) {
                    cnonce = tokens[1];
                }
            }
        }

        // A new cnonce is made only for the first use of a nonce; after that, the cnonce parsed
        // from the previous header is reused.
        if (nonceCount == 1)
            cnonce = CommonUtils.generateNonce(16).toLowerCase();

        // The count is written as 8 hex digits, with zero padding on the left: 1 gives 00000001
        // and 26 gives 0000001a.
        String nc = Integer.toHexString(nonceCount);
        nc = CommonUtils.repeat("0", 8 - nc.length()) + nc;

        String digest_uri = action.url.substring(
                action.url.indexOf("//") + 2);
        int i = digest_uri.indexOf('?');
        // When a query follows the host without a path, a slash is inserted: "host?x=1" becomes
        // "host/?x=1".
        if (i != -1 && digest_uri.lastIndexOf('/', i) == -1)
            digest_uri = digest_uri.substring(0, i) + "/" + digest_uri.substring(i);

        // Keeps the text from the first slash on, so "host/a?x=1" gives "/a?x=1", and a bare
        // "host" gives "/".
        i = digest_uri.indexOf('/');
        if (i == -1)
            digest_uri = "/";
        else
            digest_uri = digest_uri.substring(i);

        String md5Response = digestMd5(action.method, realm, username, password,
                nonce, cnonce, digest_uri, algorithm, qop, nc);
        String value = CommonUtils.format(AUTH_RESPONSE_HEADER, new Object[]{
                    username, // {0}
                    realm, // {1}
                    nonce, // {2}
                    digest_uri, // {3}
                    qop, // {4}
                    nc, // {5}
                    cnonce, // {6}
                    md5Response // {7}
                });

        if (opaque.length() > 0) {
            value += CommonUtils.format(AUTH_RESPONSE_HEADER_OPAQUE, new Object[]{
                        opaque
                    });
        }
        // MD5 is the default, so the algorithm is written out only when it is something else, such
        // as MD5-sess.
        if (algorithm.length() > 0 && !algorithm.equals("MD5")) {
            value += CommonUtils.format(AUTH_RESPONSE_HEADER_ALGORITHM, new Object[]{
                        algorithm
                    });
        }
        return value;
    }

    /**
     * Hashes the string's bytes in the platform default charset and returns the 16-byte digest as
     * 32 lowercase hex characters.
     */
    private String Md5(String s) {
        MD5Digest md5 = new MD5Digest();
        byte[] buf = s.getBytes();
        md5.update(buf, 0, buf.length);
        byte[] out = new byte[16];
        md5.doFinal(out, 0);
        s = Hex(out);
        return s;
    }

    private String Hex(byte[] s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length; i++) {
            int b = s[i] & 0xff;
            // Adding 0x100 forces three hex digits so substring(1, 3) always gives two: 0x0a
            // becomes 0x10a, "10a", then "0a".
            b += 0x100;
            sb.append(Integer.toHexString(b).substring(1, 3).toLowerCase());
        }
        return sb.toString();
    }

    /**
     * Computes the digest response as MD5(HA1:nonce:nc:cnonce:qop:HA2), with HA1 =
     * MD5(user:realm:password) and HA2 = MD5(method:uri). For MD5-sess, HA1 is instead MD5 of
     * MD5(user:realm:password):nonce:cnonce.
     */
    private String digestMd5(String method, String realm, String username, String password,
            String nonce, String cnonce, String digest_uri,
            String algorithm, String qop, String nc) {
        String HA1;
        String HA2;
        String A1 = username + ":" + realm + ":" + password;
        if (algorithm.equals("MD5-sess")) {
            A1 = Md5(A1) + ":" + nonce + ":" + cnonce;
        }
        String A2 = method + ":" + digest_uri;
        HA1 = Md5(A1);
        HA2 = Md5(A2);
        String KD = HA1 + ":" + nonce + ":" + nc
                + ":" + cnonce + ":" + qop + ":" + HA2;
        return Md5(KD);
    }

    @Override
    public void destroy() {
        FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG,
                LOG_TAG, "destroy");
        stopThread = true;
        abort();
        synchronized (threadLock) {
            threadLock.notify();
        }
        EventDispatcher.cleanListenerQueue(this);
    }

    @Override
    public void run() {
        synchronized (threadLock) {
            mainloop:
            while (!stopThread) {
                synchronized (this) {
                    if (!started) {
                        started = true;
                        notify();
                    }
                }
                try {
                    // Releases threadLock while idle, which is what lets abort and makeRequest
                    // take it.
                    threadLock.wait();
                } catch (InterruptedException e) {
                    FactoryLogger.getLogger().write(Logger.LOG_LEVEL_INFO,
                            "http thread break");
                    break mainloop;
                }
                if (stopThread) {
                    break mainloop;
                }
                // A network status of 0 skips the connection entirely and reports ERROR_NO_NETWORK
                // through the final post.
                if (telephony.getNetworkStatus() == 0) {
                    response.error = HTTPListener.ERROR_NO_NETWORK;
                } else {
                    openConnection(action, response);
                    FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG,
                            LOG_TAG, "Connection opened " +
                            action.url + " " + response.error);
                }
                if (response.error == HTTPListener.ERROR_SUCCESS) {
                    if (action.headers == null) {
                        // add empty headers
                        action.headers = new Hashtable();
                    }
                    //set authentication header
                    if (httpAuth == null &&
                            authScheme == AUTHSCHEME_BASIC &&
                            username != null &&
                            username.length() > 0) {
                        // The Basic value is Base64 of "username:password"; it is built once and
                        // then reused until setAuthentication or setAuthenticationScheme clears
                        // httpAuth.
                        String auth = username + ":" + password;
                        httpAuth = "Basic " + new String(new Base64Encoder().encode(auth.getBytes(), false));
                    }
                    if (httpAuth != null) {
                        // For a later request under a cached Digest header, the count goes up (for
                        // example to 2) and the header is rebuilt with the same realm, nonce and
                        // cnonce.
                        if (authScheme == AUTHSCHEME_DIGEST) {
                            nonceCount++;
                            httpAuth = buildDigestHeader(httpAuth);
                        }
                        action.headers.put("Authorization", httpAuth);
                    }
                    // Clears what the previous request left in the shared response.
                    response.headerData.clear();
                    response.dataLength = 0;
                    FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG,
                            LOG_TAG, "Before " + action.method + " "
                            + response.error);
                    // True when the 401 check has already read the first chunk, so the loop below
                    // must post it before reading again.
                    boolean dataReceived = false;
                    action.headers.put("Connection", "keep-alive");
                    if (action.method.equals(POST)) {
                        // With Digest credentials the request is sent and its first chunk read, so
                        // a 401 can be answered with one retry built from WWW-Authenticate.
                        if (authScheme == AUTHSCHEME_DIGEST && username != null &&
                                username.length() > 0) {
                            httpPost(action, response);
                            if (response.error == HTTPListener.ERROR_SUCCESS) {
                                receiveData(response);
                                if (response.httpCode == HTTP_UNAUTHORIZED) {
                                    // Resetting the count to 1 makes buildDigestHeader create a
                                    // fresh cnonce for the new nonce.
                                    nonceCount = 1;
                                    httpAuth = buildDigestHeader(
                                    response.headerData.get("WWW-Authenticate"));
                                    action.headers.put("Authorization", httpAuth);
                                    try {
                                        // The body was consumed by the first send and must be
                                        // rewound for the retry; if that fails the request ends
                                        // with ERROR_GENRAL.
                                        action.data.reset();
                                    } catch (IOException e) {
                                        FactoryLogger.getLogger().write(Logger.LOG_LEVEL_ERROR,
                                                LOG_TAG, "Error while reseting POST data");
                                        FactoryLogger.getLogger().write(Logger.LOG_LEVEL_ERROR,
                                                LOG_TAG, e);
                                        response.error = HTTPListener.ERROR_GENRAL;
                                    }
                                    if (response.error == HTTPListener.ERROR_SUCCESS) {
                                        httpPost(action, response);
                                    }
                                } else {
                                    dataReceived = true;
                                }
                            }
                        } else {
                            // Without Digest credentials there is a single send, and reading
                            // starts in the loop below.
                            httpPost(action, response);
                        }
                    } else if (action.method.equals(DELETE)) {
                        if (authScheme == AUTHSCHEME_DIGEST && username != null &&
                                username.length() > 0) {
                            httpDelete(action, response);
                            if (response.error == HTTPListener.ERROR_SUCCESS) {
                                receiveData(response);
                                if (response.httpCode == HTTP_UNAUTHORIZED) {
                                    nonceCount = 1;
                                    httpAuth = buildDigestHeader(
                                    response.headerData.get("WWW-Authenticate"));
                                    action.headers.put("Authorization", httpAuth);
                                    httpDelete(action, response);
                                } else {
                                    dataReceived = true;
                                }
                            }
                        } else {
                            httpDelete(action, response);
                        }
                    } else {
                        if (authScheme == AUTHSCHEME_DIGEST && username != null &&
                                username.length() > 0) {
                            httpGet(action, response);
                            if (response.error == HTTPListener.ERROR_SUCCESS) {
                                receiveData(response);
                                if (response.httpCode == HTTP_UNAUTHORIZED) {
                                    nonceCount = 1;
                                    httpAuth = buildDigestHeader(
                                    response.headerData.get("WWW-Authenticate"));
                                    action.headers.put("Authorization", httpAuth);
                                    httpGet(action, response);
                                } else {
                                    dataReceived = true;
                                }
                            }
                        } else {
                            httpGet(action, response);
                        }
                    }
                    FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG,
                            LOG_TAG, "After " +
                            action.method + " " + response.error);

                    // Reads and posts one chunk at a time. The shared response is overwritten only
                    // after onEvent has delivered the previous chunk and notified readLock.
                    while (response.error == HTTPListener.ERROR_SUCCESS) {
                        if (dataReceived) {
                            dataReceived = false;
                        } else {
                            receiveData(response);
                        }
                        if (response.dataLength == NO_MORE_DATA) {
                            FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG,
                                    LOG_TAG, "no more data");
                            break;
                        }
                        synchronized (readLock) {
                            if (!aborted) {
                                // postMessage is called while readLock is held, so onEvent's
                                // notify cannot come before this thread is waiting.
                                EventDispatcher.postMessage(this, response);
                            }
                            if (!stopThread && !aborted) {
                                try {
                                    readLock.wait();
                                } catch (InterruptedException ex) {
                                    FactoryLogger.getLogger().write(ex);
                                    break mainloop;
                                }
                            }
                            // stopThread is checked before aborted so that destroy ends the thread
                            // rather than just this request.
                            if (stopThread) {
                                break mainloop;
                            }
                            if (aborted) {
                                break;
                            }
                        }
                    }
                }
                // The last event: ERROR_SUCCESS with dataLength NO_MORE_DATA after a full read, or
                // the error code otherwise.
                if (!aborted) {
                    EventDispatcher.postMessage(this, response);
                }
                closeConnection();
            }
        }
        FactoryLogger.getLogger().write(Logger.LOG_LEVEL_INFO,
                "http thread end");
    }

    protected Telephony getTelephony() {
        return telephony;
    }

    public static void setUserAgent(String userAgentHeader) {
        userAgent = userAgentHeader;
    }

    /**
     * Must set response.error; run sends the request only when it is ERROR_SUCCESS.
     */
    protected abstract void openConnection(HTTPAction action,
            HTTPResponse response);

    protected abstract void closeConnection();

    protected abstract void httpGet(HTTPAction action,
            HTTPResponse response);

    protected abstract void httpPost(HTTPAction action,
            HTTPResponse response);

    protected abstract void httpDelete(HTTPAction action,
            HTTPResponse response);

    protected int getNetworkMode() {
        return networkMode;
    }

    /**
     * run expects this to fill responseData, dataLength, httpCode and headerData, and to set
     * dataLength to NO_MORE_DATA at the end of the body.
     */
    protected abstract void receiveData(HTTPResponse response);

    public abstract int getChunkSize();

    /**
     * Receives chunks through httpOnResponse and a failure through httpOnError with one of the
     * negative codes below.
     */
    public interface HTTPListener {

        int ERROR_SUCCESS = 0;
        int ERROR_GENRAL = -1;
        int ERROR_NETWORK = -2;
        int ERROR_NO_NETWORK = -3;
        int ERROR_WIFI_NOT_ALLOWED = -4;
        int ERROR_CELL_NOT_ALLOWED = -5;

        public void httpOnResponse(int httpCode, byte[] responseData,
                int dataLength, Hashtable headerData);

        public void httpOnError(int error);
    }
}
