/*
 * Runs one download at a time through an HTTP connector and acts as that connector's listener.
 * download() resets the per-transfer state, then does one of two things: it hands ".dm?" URLs to
 * the native browser through a configured URL template, or it sends a GET with a Range header that
 * resumes from dwnld.downloaded. httpOnResponse receives each chunk. It sizes the transfer, names
 * the file, appends bytes to the download stream and calls finishDownload when the transfer is
 * done. When a transactionId is present, finishDownload first sends a delivery-notification GET,
 * whose response comes back through the same callback under deliveryNotificationProcess.
 */
package com.lanretec.silentstore;

import com.lanretec.app.TheApp;
import com.lanretec.framework.os.HTTPConnector;
import com.lanretec.framework.os.Logger;
import com.lanretec.framework.os.StreamStorage;
import com.lanretec.framework.os.impl.FactoryHTTPConnector;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.UrlParamEncoder;

import java.io.IOException;
import java.util.Hashtable;

public class HttpWrapper implements HTTPConnector.HTTPListener {
	HttpWrapperListener listener;
	int read;
	StreamStorage storage;
	
	/**
	 * Set true by download() and cleared by stop() or by a finish that reaches the listener.
	 */
	boolean busy = false;
	/**
	 * True once the notification request is sent; it routes httpOnResponse to the notification
	 * branch and makes the next finishDownload report completion.
	 */
	boolean deliveryNotificationProcess = false;
	
	DownloadEngine.SingleDownload dwnld;
	/**
	 * Collects the text of the notification response.
	 */
	StringBuffer tempReceived;
	/**
	 * Counts the bytes of a 200 response body seen so far, so the part already saved can be
	 * skipped when the server ignores Range.
	 */
	long bodyRead;
	
	public DownloadEngine.SingleDownload getDwnld(){ return this.dwnld; }
	
	final static String LOG_TAG = "ENG_ADP";
	final static String RINGTONE_DL_URL = "RINGTONE_DL_URL";
	
	HTTPConnector httpEngine = FactoryHTTPConnector.getHTTPConnector();
	
	public interface HttpWrapperListener {
		public void onHttpError(DownloadEngine.SingleDownload dwnld, int code, String error);
		public void onHttpFinishDownload(DownloadEngine.SingleDownload dwnld);
		public String getSessionCookie();
		public void setStatus(DownloadEngine.SingleDownload dwnld, int status);
	}

	public HttpWrapper(HttpWrapperListener l) {
		httpEngine.setAuthentication("", "");
		this.listener = l;
		// Registering as the listener routes connector callbacks back to this instance.
		httpEngine.setListener(this);
	}

	public boolean isBusy() {
		return busy;
	}
	
	public void destroy() {
		if (httpEngine != null) {
			closeFile();
			httpEngine.destroy();
		}
	}
	
	public void download(DownloadEngine.SingleDownload dwnld) throws Exception {
		// The state is reset before makeRequest, because results arrive through httpOnResponse and
		// httpOnError.
		deliveryNotificationProcess = false;
		tempReceived = new StringBuffer();
		bodyRead = 0;

		busy = true;
		this.dwnld = dwnld;

		// The RINGTONE_DL_URL template gets the encoded URL as {0} and the price as {1}; the job
		// then finishes at once without any transfer.
		int idx = dwnld.url.indexOf(".dm?"); //open in native browser
		if (idx >= 0) {
			String url = StoreSettings.get(RINGTONE_DL_URL, "");
			url = CommonUtils.format(url, new Object[] {
					UrlParamEncoder.encode(dwnld.url), 
					UrlParamEncoder.encode(dwnld.price)
			});
			UtilsOS.invokeNativeBrowser(url);
			finishDownload(dwnld);
		} else {  //download...
			Hashtable headers = new Hashtable();
			// With 4096 bytes already saved, this sends "bytes=4096-".
			headers.put("Range", "bytes=" + dwnld.downloaded + "-");
			httpEngine.setNetworkMode(StoreEngine.getNetworkMode(dwnld.url));
			httpEngine.makeRequest(dwnld.url, "GET", headers, null, 0);
		}
	}
	
	public void stop() {
		// The stream is closed first so later chunks cannot be written; dwnld itself stays set.
		closeFile();
		httpEngine.abort();
		busy = false;
	}
	
	public void httpOnError(int code) {
		stop();
		listener.onHttpError(dwnld, code, "");
	}

	void closeFile() {
		if (dwnld.downloadStream != null) {
			try {
				dwnld.downloadStream.close();
			} catch (IOException e) {
			}
			dwnld.downloadStream = null;
		}
	}

	/**
	 * Keeps the last slash-separated part that parses as a long: "bytes 0-99/500" gives 500 and
	 * "500" gives 500. Unparseable input, or an exception from split, gives 0.
	 */
	public long getContentRange(String ct) {
		long n = 0;

		try {
			String[] sp = CommonUtils.split(ct, '/');
			for (int i = 0; i < sp.length; i++) {
				try {
					n = Long.parseLong(sp[i]);
				} catch (java.lang.NumberFormatException e) { }
				;
			}
		} catch (Exception e) {
			n = 0;
		}
		;

		return n;
	}

	/**
	 * With no transactionId the listener is told at once. Otherwise the first call starts the
	 * notification and leaves busy true, and the call made when that response ends reports
	 * completion.
	 */
	private void finishDownload(DownloadEngine.SingleDownload dwnld) {
		httpEngine.abort();
		closeFile();

		if (dwnld.transactionId == null) {
			busy = false;
			listener.onHttpFinishDownload(dwnld);
		} else if (!deliveryNotificationProcess) {
			sendDeliveryNotificationProcess(dwnld);
		} else {
			checkResponse();
			busy = false;
			listener.onHttpFinishDownload(dwnld);
		}
	}
	
	private void checkResponse() {
	}

	private void sendDeliveryNotificationProcess(DownloadEngine.SingleDownload dwnld) {
		deliveryNotificationProcess = true;

		// The two settings are joined and then formatted with the portal root id as {0} and the
		// catalog mapping key as {1}.
		String proxyURL = StoreSettings.get("STORE_PROXY_URL", "") + StoreSettings.get("STORE_PROXY_URL_ENDS_WITH", "");

		proxyURL = CommonUtils.format(proxyURL, new String[] {
				StoreSettings.get("STORE_PORTAL_ROOT_ID", "root_portal_us"),
				dwnld.catalogMappingKey
		});

		String userAgent = StoreEngine.getUserAgent();
		
		String url = CommonUtils.format("{0}page={1}&opName={2}&transactionId={3}&catalogObjectId={4}&status={5}&code={6}", new String[] {
				proxyURL, 
				StoreSettings.get("STORE_PROXY_DELIVERY_NOTIFY_PAGE", "deliveryNotify"),
				StoreSettings.get("STORE_PROXY_DELIVERY_NOTIFY_PAGE_OPERATION", "install"),
				UrlParamEncoder.encode(dwnld.transactionId), 
				UrlParamEncoder.encode(""),
				UrlParamEncoder.encode("success"),
				UrlParamEncoder.encode("900")
		});
		
		Hashtable headers = new Hashtable();
		headers.put("device", userAgent);
		headers.put("Connection", "keep-alive");
		headers.put("x-odp-identifier", TheApp.PRODUCT_IDENTIFIER);
		headers.put("x-odp-version", Variants.getVariant(0));
		headers.put("x-odp-locale", UtilsOS.getCurrentLocaleLanguage());
		String cookie = listener.getSessionCookie();
		// The header is always sent, with an empty value when there is no session cookie.
		headers.put("Cookie", (cookie != null) ? cookie : "");
		FactoryLogger.getLogger().write(LOG_TAG, "using cookie " + ((cookie != null) ? "set" : "none"));

		httpEngine.setNetworkMode(StoreEngine.getNetworkMode(url));
		httpEngine.makeRequest(url, "GET", headers, null, 0);
	}
	
	public void httpOnResponse(int code, byte[] data, int length, Hashtable headers) {
		if (deliveryNotificationProcess) {
			if (code == 200 || code == 206) {
				// A length of -1 marks the end of the response; until then the body is only
				// buffered.
				if (length == -1) {
					finishDownload(dwnld);
				} else {
					tempReceived.append(new String(data, 0, length));
				}
			} else {
				stop();
				listener.onHttpError(dwnld, code, new String(data, 0, length));
			}
		} else {
			FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "httpOnResponse code " + code + "length " + length);

			// The size is learned once; Content-Range takes priority and Content-Length is used
			// only when Content-Range yields 0.
			if (dwnld.totalSize == 0) {
				String contentRange = (String) CommonUtils.hashtableGetIgnoreCase(headers, "Content-Range");
				dwnld.totalSize = getContentRange(contentRange);
				if (dwnld.totalSize == 0) {
					String contentLength = (String) CommonUtils.hashtableGetIgnoreCase(headers, "Content-Length");
					dwnld.totalSize = getContentRange(contentLength);
				}
			}

			dwnld.contentType = (String) CommonUtils.hashtableGetIgnoreCase(headers, "Content-Type");

			// This covers a resume where everything is already saved, so nothing is written.
			if (dwnld.downloaded == dwnld.totalSize && dwnld.totalSize > 0) {
				finishDownload(dwnld);
			} else if (code == 200 || code == 206) {
				if (length == -1) {
					finishDownload(dwnld);
				} else {
					try {
						if (dwnld.fileName == null) {
							String contentDisposition = (String) CommonUtils.hashtableGetIgnoreCase(headers, "Content-Disposition");
							if (contentDisposition != null) {
								// Takes the text after filename=" up to a later quote character.
								String patt = "filename=\"";
								int pos = contentDisposition.indexOf(patt);
								if (pos != -1) {
									int pos2 = contentDisposition.indexOf('"', pos + patt.length() + 1);
									dwnld.fileName = contentDisposition.substring(pos + patt.length(), pos2);
								}
							}
						}

						if (dwnld.fileName == null) {
							stop();
							FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "cannot save the file - missing the file name and not appears in http headers");
							listener.onHttpError(dwnld, ERROR_CANNOT_SAVE_FILE, "");
						} else {
							FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "httpOnResponse fine opened");

							// Assumes downloadStream was opened beforehand once the file name is
							// known; a null stream throws and is reported as
							// ERROR_CANNOT_SAVE_FILE.
							// A 200 carries the whole body, so bytes already saved are skipped.
							int off = 0;
							// Example: 1000 bytes are saved and a 200 arrives in 600-byte chunks.
							// The first chunk gives remain 1000 and off 600, so nothing is
							// written. The second gives remain 400 and off 400, so 200 bytes are
							// written and downloaded becomes 1200.
							if (code == 200) {
								long remain = dwnld.downloaded - bodyRead;
								bodyRead += length;
								if (remain > 0) {
									off = (int) Math.min(remain, length);
								}
							}
							dwnld.downloadStream.write(data, off, length - off);
							dwnld.downloaded += length - off;

							// Completes once the byte count reaches the known total; otherwise it
							// logs progress and waits for the next chunk.
							if (dwnld.downloaded == dwnld.totalSize) {
								finishDownload(dwnld);
							} else {
								FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, dwnld.fileName + " - downloaded " + dwnld.downloaded + " from " + dwnld.totalSize);
							}
						}
					} catch (Exception e) {
						stop();
						FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, e);
						listener.onHttpError(dwnld, ERROR_CANNOT_SAVE_FILE, "");
					}
				}
			} else {
				// Any status other than 200 or 206 aborts the transfer and reports that code.
				stop();
				listener.onHttpError(dwnld, code, "HTTP Error " + code);
			}
		}
	}

	/**
	 * These negative local codes are passed to onHttpError in the same argument as HTTP status
	 * codes.
	 */
	public final static int ERROR_SUCCESS = 0;
	public final static int ERROR_CANNOT_SAVE_FILE = -1;
}
