package com.lanretec.silentstore;

import com.lanretec.framework.os.Logger;
import com.lanretec.framework.os.ProcessBase;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.ui.IPC;
import com.lanretec.framework.ui.IPC.IPCListener;
import com.lanretec.framework.ui.IPC.IPCMessage;
import com.lanretec.framework.ui.impl.FactoryIPC;
import com.lanretec.framework.utils.ValuesCollection;

/**
 * Wrapper IPC class.
 * ENGINE and UI sides use this to exchange commands and callbacks, including commands with replies.
 */
public class IPCWrapper implements IPCListener
{
	// Logging.
	static final String LOG_TAG = "ENG_IPC";
	/** Constant indicating the result of method calls is true. */
	public static final int TRUE = 0x1;
	/** Constant indicating the result of method calls is false. */
	public static final int FALSE = 0x0;
	
	/** Constant indicating an invalid request. */
	public static final int INVALID_REQUEST = -1;
	
	/** IPC session key.*/
	private String sessionKey;
	/** Unique IPC identifier of the engine peer.*/
	public static final String IDENTIFIER_ENGINE = "THEENGINE";
	/** IPC class.*/
	private IPC ipc;
	
	/** Listener for UI events. */
	private IPCWrapperUIListener uiListener;
 	/** Listener for engine commands. */
	private IPCWrapperEngineListener engineListener;
	
	/** Session prefix.*/
	private static final String SESSION_KEY_PREFIX = "STOREAPPENG_SESSION" ;
	
	/** Field names in ValueCollection. Similar to hashmap. */
	private static final String FIELD_ID = "FIELD_ID";
	private static final String FIELD_RESULT = "FIELD_RESULT";
	private static final String FIELD_TYPE = "FIELD_TYPE";
	private static final String FIELD_STR_PARAM3 = "FIELD_STR_PARAM3";
	private static final String FIELD_URL = "FIELD_URL";
	private static final String FIELD_STR_PARAM = "FIELD_STR_PARAM";
	private static final String FIELD_STR_PARAM2 = "FIELD_STR_PARAM2";
	private static final String FIELD_STR_PARAM4 = "FIELD_STR_PARAM4";
	private static final String FIELD_INT_PARAM = "FIELD_INT_PARAM";
	
	/** Engine commands.*/
	/** Add download command.*/
	private static final int UI_CMD_ADD_DOWNLOAD = 0x0;
	/** Pause download command.*/
	private static final int UI_CMD_PAUSE_DOWNLOAD = 0x1;
	/** Resume download command.*/
	private static final int UI_CMD_RESUME_DOWNLOAD = 0x2;
	/** Cancel download command.*/
	private static final int UI_CMD_CANCEL_DOWNLOAD = 0x3;
	/** Check download command.*/
	private static final int UI_CMD_CHECK_DOWNLOAD = 0x4;
	/** Get download size command.*/
	private static final int UI_CMD_GET_DOWNLOAD_SIZE = 0x5;
	/** Get session cookie command.*/
	private static final int UI_CMD_GET_SESSION_COOKIE = 0x6;
	/** Set session cookie command.*/
	private static final int UI_CMD_SET_SESSION_COOKIE = 0x7;
	/** Get config file command.*/
	private static final int UI_CMD_GET_CONFIG = 0x8;
	/** Set config file command.*/
	private static final int UI_CMD_SET_CONFIG = 0x9;
	/** Preinstalled app */
	private static final int UI_CMD_PREINSTALLED_APP = 0xA;

	
	
	/** Engine callbacks.*/
	/** Client update install callback.*/
	private static final int ENGINE_CB_CLIENT_UPDATE_INSTALL = 0x0;
	/** Error callback.*/
	private static final int ENGINE_CB_ERROR = 0x1;
	/** Download complete callback.*/
	private static final int ENGINE_CB_DOWNLOAD_COMPLETE = 0x2;
	/** Session cookie updated callback.*/
	private static final int ENGINE_CB_SESSION_COOKIE_UPDATED = 0x3;
	/** Config file updated callback.*/
	private static final int ENGINE_CB_CONFIG_UPDATED = 0x4;
	

	
	/**
	* A static method that casts a boolean to an integer
	* @param b a boolean value.
	* @return the int value of the boolean.
	*/
	public static int getBool(boolean b)
	{
		// This matches TRUE and FALSE, giving 1 for true and 0 for false.
		return (b ? 1 : 0);
	}
	
	// unique identifier
	/** Our unique identifier */
	private String peerIdentifier;

	/**
	 * Wrapper's constructor. This is generic for multiple peers.
	 * 
	 * @param identifier unique identifier
	 */
	public IPCWrapper(String identifier)
	{
		// construct sessionKey and use it to create communication
		sessionKey = SESSION_KEY_PREFIX + ProcessBase.getSessionProductIdentifier();
		
		// A null identifier makes this wrapper the engine peer. Any other identifier makes it a UI
		// peer, and the role cannot change later.
		if (identifier == null)
		{
			peerIdentifier = IDENTIFIER_ENGINE;
		}
		else
		{
			peerIdentifier = identifier;
		}
		
		// Every peer built in the same session joins the same channel, because the session key is
		// derived from the product identifier. The peer identifier keeps the peers apart within
		// that channel.
		ipc = FactoryIPC.getIPC(sessionKey, peerIdentifier);
		// Messages can reach IPCOnMessage before a listener is set. Until then they are dropped
		// without any reply payload.
		ipc.setListener(this);
	}
	
	/**
	 * Returns if our parent is connected. For engine this is ui connected.
	 * For ui this is engine connected.
	 * 
	 * @return true if connected
	 */
	public boolean uiConnected()
	{
		// This checks the default peer. The engine-side callback senders below use it to test
		// whether a UI is present.
		return ipc.peerConnected();
	}
	
	/**
	 * Returns if engine is connected.
	 * 
	 * @return true if connected
	 */
	public boolean engineConnected()
	{
		// This names the engine explicitly, so it works from a UI wrapper whatever its own
		// identifier is.
		return ipc.peerConnected(IDENTIFIER_ENGINE);
	}

	/**
	 * Set listener for UI
	 * @param listener - listener interface
	 */
	public void setUIListener(IPCWrapperUIListener listener)
	{
		uiListener = listener;
	}
	
	/**
	 * Set listener for engine
	 * @param listener - listener interface
	 */
	public void setEngineListener(IPCWrapperEngineListener listener)
	{
		engineListener = listener;
	}
	
	/**
	 * Open IPC session
	 */
	public int openSession()
	{
		// The binder class name is passed as a string, so renaming or moving that class needs this
		// literal changed as well.
		return ipc.openSession("com.lanretec.silentstore.IPCBinder");
	}
	
	/**
	 * Close IPC session
	 */
	public void closeSession()
	{
		ipc.closeSession();
	}
	
	@Override
	public void IPCOnError(int error)
	{
	}

	@Override
	public void IPCOnMessage(IPCMessage mess, IPCMessage response)
	{
		// Any exception in parsing or in a listener is only printed. The response payload is then
		// left as it was before the failing step, and the sender still gets a reply.
		try
		{
			// The payload is parsed once and the same collection is reused for the reply. Each
			// replying case calls removeAll before writing FIELD_RESULT, so request fields are not
			// echoed back.
			ValuesCollection vc = new ValuesCollection();
			vc.assign(mess.payload);

			if (engineListener != null)
			{
				long res;
				String str;
				String str2;
				// Command and callback codes share the values 0x0 to 0x4, so one message can match
				// a case in both switches. Every message goes through this engine switch first and
				// then through the UI switch below. A wrapper with both listeners set would
				// therefore run both handlers for the same code.
				switch (mess.intPayload)
				{
					// add download
					case UI_CMD_ADD_DOWNLOAD:
					{
						
						// parse command fields
						str = vc.getValue(FIELD_ID, "");
						str2 = vc.getValue(FIELD_STR_PARAM2, "");
						// Field names and defaults must match the ones written in addDownload on
						// the UI side. A field that is absent falls back to an empty string or 0
						// without error.
						int type = vc.getValue(FIELD_TYPE, 0);
						String url = vc.getValue(FIELD_URL, "");
						String transactionId = vc.getValue(FIELD_STR_PARAM, "");
						String price = vc.getValue(FIELD_STR_PARAM3, "");
						String catalogMappingKey = vc.getValue(FIELD_STR_PARAM4, "");
						// execute command
						res = engineListener.addDownload(str, str2, type, url, transactionId, price, catalogMappingKey);
						// create result
						vc.removeAll();
						// The result is stored under FIELD_RESULT. The caller reads it back as an
						// int with default 0, so a missing or unparsable reply looks the same as a
						// zero result.
						vc.setValue(FIELD_RESULT, res);
						// write to response
						response.payload = vc.serialize();
						// debug
						FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "addDownload(): "+response.intPayload);
						break;
					}
					case UI_CMD_PAUSE_DOWNLOAD:
					{
						// parse command fields
						str = vc.getValue(FIELD_ID, "");
						// execute command
						engineListener.pauseDownload(str);
						// debug
						FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "pauseDownload(): "+response.intPayload);
						break;
					}
					case UI_CMD_RESUME_DOWNLOAD:
					{
						// parse command fields
						str = vc.getValue(FIELD_ID, "");
						// execute command
						engineListener.resumeDownload(str);
						// debug
						FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "resumeDownload(): "+response.intPayload);
						break;
					}
					case UI_CMD_CANCEL_DOWNLOAD:
					{
						// parse command fields
						str = vc.getValue(FIELD_ID, "");
						// execute command
						engineListener.cancelDownload(str);
						// debug
						FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "cancelDownload(): "+response.intPayload);
						break;
					}
					case UI_CMD_CHECK_DOWNLOAD:
					{
						// parse command fields
						str = vc.getValue(FIELD_ID, "");
						// The field layout matches checkDownload on the sending side.
						// FIELD_INT_PARAM carries the hasUpdate flag, which the engine receives as
						// operation.
						str2 = vc.getValue(FIELD_STR_PARAM2, "");
						int type = vc.getValue(FIELD_TYPE, 0);
						String packageName = vc.getValue(FIELD_STR_PARAM, "");
						int operation = vc.getValue(FIELD_INT_PARAM, 0);

						// execute command
						res = engineListener.checkDownload(str, str2, type, packageName, operation);
						// create result
						vc.removeAll();
						vc.setValue(FIELD_RESULT, res);
						// write to response
						response.payload = vc.serialize();
						// debug
						FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "checkDownload(): "+response.intPayload);
						break;
					}
					case UI_CMD_GET_DOWNLOAD_SIZE:
					{
						// parse command fields
						str = vc.getValue(FIELD_ID, "");
						// execute command
						str2 = engineListener.getDownloadSize(str);
						// create result
						vc.removeAll();
						// The UI side treats a missing value as "0,0", so an empty string here
						// reaches the caller unchanged. It is not replaced by the default.
						vc.setValue(FIELD_RESULT, str2);
						// write to response
						response.payload = vc.serialize();
						// debug
						FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "getDownloadSize(): "+response.intPayload);
						break;
					}
					case UI_CMD_GET_SESSION_COOKIE:
					{
						str2 = engineListener.getSessionCookie();
						// create result
						vc.removeAll();
						vc.setValue(FIELD_RESULT, str2);
						// write to response
						response.payload = vc.serialize();
						// debug
						FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "getSessionCookie(): "+response.intPayload);
						break;
					}
					case UI_CMD_SET_SESSION_COOKIE:
					{
						// parse command fields
						str = vc.getValue(FIELD_ID, "");
						// execute command
						engineListener.setSessionCookie(str);
						// debug
						FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "setSessionCookie(): "+response.intPayload);
						break;
					}
					// get config file
					case UI_CMD_GET_CONFIG:
					{
						str2 = engineListener.getConfigFile();
						// create result
						vc.removeAll();
						vc.setValue(FIELD_RESULT, str2);
						// write to response
						response.payload = vc.serialize();
						// debug
						FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "getConfigFile(): "+response.intPayload);
						break;
					}
					// set config file
					case UI_CMD_SET_CONFIG:
					{
						// parse command fields
						str = vc.getValue(FIELD_ID, "");
						// execute command
						engineListener.setConfigFile(str);
						// debug
						FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "setConfigFile(): "+response.intPayload);
						break;
					}
					case UI_CMD_PREINSTALLED_APP:
					{
						// parse command fields
						str = vc.getValue(FIELD_ID, "");
						// execute command
						engineListener.preinstalledApp(str);
						// debug
						FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "preinstalledApp(): "+response.intPayload);
						break;
					}
				}
			}
			
			// This runs after the engine switch, not instead of it. Only one of the two listeners
			// should be set on a given wrapper, or a callback code will also be handled as a
			// command.
			if (uiListener != null)
			{
				String str;
				String str2;
				int res;
				switch (mess.intPayload)
				{
					case ENGINE_CB_ERROR:
					{
						// parse command fields
						str = vc.getValue(FIELD_ID, ""); // uuid
						// FIELD_RESULT holds the error code, and FIELD_STR_PARAM holds the text,
						// matching onError on the engine side.
						res = vc.getValue(FIELD_RESULT, 0); // error code
						str2 = vc.getValue(FIELD_STR_PARAM, ""); // error text
						// execute command
						uiListener.onError(str, res, str2);
						// debug
						FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "onError");
						break;
					}
					case ENGINE_CB_DOWNLOAD_COMPLETE:
					{
						// parse command fields
						str = vc.getValue(FIELD_ID, ""); // uuid
						// execute command
						uiListener.onDownloadComplete(str);
						// debug
						FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "onDownloadComplete");
						break;
					}
					case ENGINE_CB_SESSION_COOKIE_UPDATED:
					{
						// parse command fields
						str2 = vc.getValue(FIELD_ID, "");
						// execute command
						uiListener.onSessionCookieUpdated(str2);
						// debug
						FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "onSessionCookieUpdated");
						break;
					}
					case ENGINE_CB_CONFIG_UPDATED:
					{
						// parse command fields
						str2 = vc.getValue(FIELD_ID, "");
						// execute command
						uiListener.onConfigFileUpdated(str2);
						// debug
						FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "onConfigFileUpdated");
						break;
					}
					// This callback uses code 0x0, the same value as UI_CMD_ADD_DOWNLOAD.
					case ENGINE_CB_CLIENT_UPDATE_INSTALL:
					{
						// doesn't have params
						uiListener.onClientUpdateInstall();
						// debug
						FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "onClientUpdateInstall");
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void IPCOnPeerConnected(String peer)
	{
		FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "IPCOnPeerConnected() "+peer);
		
		// This picks the listener by this wrapper's own role, not by which peer connected. The
		// engine always gets the peer name, while the UI listener is notified without it.
		if (peerIdentifier.equals(IDENTIFIER_ENGINE))
		{
			if (engineListener != null)
			{
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "call engineListener.IPCOnPeerConnected()");
				engineListener.IPCOnPeerConnected(peer);
			}
		}
		else
		{
			if (uiListener != null)
			{
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "call uiListener.IPCOnPeerConnected()");
				uiListener.IPCOnPeerConnected();
			}
		}
	}

	@Override
	public void IPCOnPeerDisconnected(String peer)
	{
		FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "IPCOnPeerDisconnected() "+peer);
		
		// This uses the same role-based choice as IPCOnPeerConnected.
		if (peerIdentifier.equals(IDENTIFIER_ENGINE))
		{
			if (engineListener != null)
			{
				engineListener.IPCOnPeerDisconnected(peer);
			}
		}
		else
		{
			if (uiListener != null)
			{
				uiListener.IPCOnPeerDisconnected();
			}
		}
	}

	@Override
	public void onSessionOpened()
	{
	}

	/**
	 * Asks the engine to add a download.
	 * 
	 * @param id download id
	 * @param fileName file name
	 * @param type type of application
	 * @param url download url
	 * @param transactionId transaction id
	 * @param price price
	 * @param catalogMappingKey catalog mapping key
	 * 
	 * @return result returned by the engine, or 0 if the engine is not connected or the request failed
	 */
	public int addDownload(String id, String fileName, int type, String url, String transactionId, String price, String catalogMappingKey)
	{
		// 0 is returned both for "engine not connected" and for "send failed". Callers cannot tell
		// those apart from a real result of 0.
		int res = 0;
		ValuesCollection vc;

		// No message is built or sent while the engine is disconnected, so the request is dropped,
		// not queued.
		if (engineConnected())
		{
			IPCMessage pm = ipc.createMessage();
			IPCMessage pmr = ipc.createMessage();

			// prepare command
			pm.intPayload = UI_CMD_ADD_DOWNLOAD;

			// value collection
			vc = new ValuesCollection();
			vc.setValue(FIELD_ID, id);
			vc.setValue(FIELD_STR_PARAM2, fileName);
			vc.setValue(FIELD_TYPE, type);
			vc.setValue(FIELD_URL, url);
			vc.setValue(FIELD_STR_PARAM, transactionId);
			vc.setValue(FIELD_STR_PARAM3, price);
			vc.setValue(FIELD_STR_PARAM4, catalogMappingKey);
			pm.payload = vc.serialize();

			// send response
			if (sendMessage(pm, pmr) == 0)
			{
				// update parameters
				vc.assign(pmr.payload);
				// The engine writes a long, and it is read back here as an int with default 0.
				res = vc.getValue(FIELD_RESULT, 0);
			}
		}

		return res;
	}

	/**
	 * Asks the engine to check a download.
	 * 
	 * @param id download id
	 * @param fileName file name
	 * @param type license type
	 * @param packageName app package name
	 * @param hasUpdate update flag
	 * 
	 * @return result returned by the engine, or 0 if the engine is not connected or the request failed
	 */
	public int checkDownload(String id, String fileName, int type, String packageName, int hasUpdate)
	{
		int res = 0;
		ValuesCollection vc;

		if (engineConnected())
		{
			IPCMessage pm = ipc.createMessage();
			IPCMessage pmr = ipc.createMessage();

			// prepare command
			pm.intPayload = UI_CMD_CHECK_DOWNLOAD;

			// value collection
			vc = new ValuesCollection();
			vc.setValue(FIELD_ID, id);
			vc.setValue(FIELD_STR_PARAM2, fileName);
			vc.setValue(FIELD_TYPE, type);
			vc.setValue(FIELD_STR_PARAM, packageName);
			vc.setValue(FIELD_INT_PARAM, hasUpdate);
			pm.payload = vc.serialize();

			// send response
			if (sendMessage(pm, pmr) == 0)
			{
				// update parameters
				vc.assign(pmr.payload);
				res = vc.getValue(FIELD_RESULT, 0);
			}
		}

		return res;
	}
	
	
	/**
	 * Gets download and total size of all files belonging to an app.
	 * 
	 * @param uuid uuid from addDownload()
	 * @return pair of size in bytes [current],[total] or "0,0" in case of error
	 */
	public String getDownloadSize(String uuid)
	{
		ValuesCollection vc;

		if (engineConnected())
		{
			IPCMessage pm = ipc.createMessage();
			IPCMessage pmr = ipc.createMessage();

			// prepare command
			pm.intPayload = UI_CMD_GET_DOWNLOAD_SIZE;

			// value collection
			vc = new ValuesCollection();
			vc.setValue(FIELD_ID, uuid);
			pm.payload = vc.serialize();

			// send response
			if (sendMessage(pm, pmr) == 0)
			{
				// update parameters
				vc.assign(pmr.payload);
				// The default "0,0" means no bytes downloaded out of zero total. It applies when
				// the reply has no result field.
				return vc.getValue(FIELD_RESULT, "0,0");
			}
		}

		return "0,0";
	}
	
	/**
	 * 
	 * @return returns current session cookie
	 */
	public String getSessionCookie()
	{
		ValuesCollection vc;

		if (engineConnected())
		{
			IPCMessage pm = ipc.createMessage();
			IPCMessage pmr = ipc.createMessage();

			// prepare command
			pm.intPayload = UI_CMD_GET_SESSION_COOKIE;

			// value collection
			vc = new ValuesCollection();
			// An empty collection is still serialized, so the payload is never left unset.
			pm.payload = vc.serialize();

			// send response
			if (sendMessage(pm, pmr) == 0)
			{
				// update parameters
				vc.assign(pmr.payload);
				return vc.getValue(FIELD_RESULT, "");
			}
		}

		return "";
	}

	/**
	 * Set current session cookie
	 * @param str - session cookie text
	 */
	public void setSessionCookie(String str)
	{
		ValuesCollection vc;

		if (engineConnected())
		{
			IPCMessage pm = ipc.createMessage();
			IPCMessage pmr = ipc.createMessage();

			// prepare command
			pm.intPayload = UI_CMD_SET_SESSION_COOKIE;

			// value collection
			vc = new ValuesCollection();
			vc.setValue(FIELD_ID, str);
			pm.payload = vc.serialize();

			// send response
			sendMessage(pm, pmr);
		}
	}
	
	/**
	 * Gets current config file
	 * @return current config file
	 */
	public String getConfigFile()
	{
		ValuesCollection vc;

		if (engineConnected())
		{
			IPCMessage pm = ipc.createMessage();
			IPCMessage pmr = ipc.createMessage();

			// prepare command
			pm.intPayload = UI_CMD_GET_CONFIG;

			// value collection
			vc = new ValuesCollection();
			pm.payload = vc.serialize();

			// send response
			if (sendMessage(pm, pmr) == 0)
			{
				// update parameters
				vc.assign(pmr.payload);
				return vc.getValue(FIELD_RESULT, "");
			}
		}

		return "";
	}

	/**
	 * Set current config file
	 * @param str - config text
	 */
	public void setConfigFile(String str)
	{
		ValuesCollection vc;

		if (engineConnected())
		{
			IPCMessage pm = ipc.createMessage();
			IPCMessage pmr = ipc.createMessage();

			// prepare command
			pm.intPayload = UI_CMD_SET_CONFIG;

			// value collection
			vc = new ValuesCollection();
			vc.setValue(FIELD_ID, str);
			pm.payload = vc.serialize();

			// send response
			sendMessage(pm, pmr);
		}
	}
	
	/**
	 * Pause currently running download
	 * @param uuid uuid returned by addDownload()
	 */
	public void pauseDownload(String uuid)
	{
		ValuesCollection vc;

		if (engineConnected())
		{
			IPCMessage pm = ipc.createMessage();
			IPCMessage pmr = ipc.createMessage();

			// prepare command
			pm.intPayload = UI_CMD_PAUSE_DOWNLOAD;

			// value collection
			vc = new ValuesCollection();
			vc.setValue(FIELD_ID, uuid);
			pm.payload = vc.serialize();

			// This is fire-and-forget. The engine writes no reply payload for pause, resume,
			// cancel, preinstalled or set commands.
			sendMessage(pm, pmr);
		}
	}
	

	/**
	 * Resume currently paused  download 
	 * @param uuid uuid returned by addDownload()
	 */
	public void resumeDownload(String uuid)
	{
		ValuesCollection vc;

		if (engineConnected())
		{
			IPCMessage pm = ipc.createMessage();
			IPCMessage pmr = ipc.createMessage();

			// prepare command
			pm.intPayload = UI_CMD_RESUME_DOWNLOAD;

			// value collection
			vc = new ValuesCollection();
			vc.setValue(FIELD_ID, uuid);
			pm.payload = vc.serialize();

			sendMessage(pm, pmr);
		}
	}
	

	/**
	 * Preinstalled app
	 * @param str uuid returned by addDownload()
	 */
	public void preinstalledApp(String str)
	{
		ValuesCollection vc;

		if (engineConnected())
		{
			IPCMessage pm = ipc.createMessage();
			IPCMessage pmr = ipc.createMessage();

			// prepare command
			pm.intPayload = UI_CMD_PREINSTALLED_APP;

			// value collection
			vc = new ValuesCollection();
			vc.setValue(FIELD_ID, str);
			pm.payload = vc.serialize();

			sendMessage(pm, pmr);
		}
	}
	
	
	/**
	 * Cancel currently running download
	 * @param uuid uuid returned by addDownload()
	 */
	public void cancelDownload(String uuid)
	{
		ValuesCollection vc;

		if (engineConnected())
		{
			IPCMessage pm = ipc.createMessage();
			IPCMessage pmr = ipc.createMessage();

			// prepare command
			pm.intPayload = UI_CMD_CANCEL_DOWNLOAD;

			// value collection
			vc = new ValuesCollection();
			vc.setValue(FIELD_ID, uuid);
			pm.payload = vc.serialize();

			sendMessage(pm, pmr);
		}
	}

	/** Used only by engine */
	
	/**
	 * Notifies the UI about a client update install.
	 */
	public void onClientUpdateInstall()
	{
		ValuesCollection vc;

		// Engine callbacks check the default peer instead of calling engineConnected, because here
		// the peer is the UI.
		if (ipc.peerConnected())
		{
			IPCMessage pm = ipc.createMessage();
			IPCMessage pmr = ipc.createMessage();

			// prepare command
			pm.intPayload = ENGINE_CB_CLIENT_UPDATE_INSTALL;

			// value collection
			vc = new ValuesCollection();
			// Callbacks without parameters still send an empty serialized collection, so the
			// receiver's assign has a payload to parse.
			pm.payload = vc.serialize();

			sendMessage(pm, pmr);
		}
	}
	
	/**
	 * Notifies the UI about an error.
	 * @param uuid uuid returned by addDownload()
	 * @param errorCode error code
	 * @param text error text
	 */
	public void onError(String uuid, int errorCode, String text)
	{
		ValuesCollection vc;

		if (ipc.peerConnected())
		{
			IPCMessage pm = ipc.createMessage();
			IPCMessage pmr = ipc.createMessage();

			// prepare command
			pm.intPayload = ENGINE_CB_ERROR;

			// value collection
			vc = new ValuesCollection();
			vc.setValue(FIELD_ID, uuid);
			// The error code travels in FIELD_RESULT, the field the UI reads back as the code.
			vc.setValue(FIELD_RESULT, errorCode);
			vc.setValue(FIELD_STR_PARAM, text);
			pm.payload = vc.serialize();

			sendMessage(pm, pmr);
		}
	}
	/**
	 * Notifies the UI that a download has completed.
	 * @param uuid uuid returned by addDownload()
	 */
	public void onDownloadComplete(String uuid)
	{
		ValuesCollection vc;

		if (ipc.peerConnected())
		{
			IPCMessage pm = ipc.createMessage();
			IPCMessage pmr = ipc.createMessage();

			// prepare command
			pm.intPayload = ENGINE_CB_DOWNLOAD_COMPLETE;

			// value collection
			vc = new ValuesCollection();
			vc.setValue(FIELD_ID, uuid);
			pm.payload = vc.serialize();

			sendMessage(pm, pmr);
		}
	}
	

	/**
	 * This is called to pass the session cookie to UI
	 * @param cookie session cookie
	 */
	public void onSessionCookieUpdated(String cookie)
	{
		ValuesCollection vc;

		if (ipc.peerConnected())
		{
			IPCMessage pm = ipc.createMessage();
			IPCMessage pmr = ipc.createMessage();

			// prepare command
			pm.intPayload = ENGINE_CB_SESSION_COOKIE_UPDATED;

			// value collection
			vc = new ValuesCollection();
			// The cookie goes in FIELD_ID, which is where the UI-side handler looks for it.
			vc.setValue(FIELD_ID, cookie);
			pm.payload = vc.serialize();

			sendMessage(pm, pmr);
		}
	}
	
	/**
	 * This is called to pass config file to UI
	 * @param configFile config file
	 */
	public void onConfigFileUpdated(String configFile)
	{
		ValuesCollection vc;

		if (ipc.peerConnected())
		{
			IPCMessage pm = ipc.createMessage();
			IPCMessage pmr = ipc.createMessage();

			// prepare command
			pm.intPayload = ENGINE_CB_CONFIG_UPDATED;

			// value collection
			vc = new ValuesCollection();
			vc.setValue(FIELD_ID, configFile);
			pm.payload = vc.serialize();

			sendMessage(pm, pmr);
		}
	}
	


	/**
	 * Used by wrapper internally
	 * @param req request
	 * @param resp response
	 * @return 0 if successful
	 */
	private int sendMessage(IPCMessage req, IPCMessage resp)
	{
		// The engine sends with no target, so the message goes to its default peer. Every other
		// peer always addresses the engine by its fixed identifier.
		if (peerIdentifier.equals(IDENTIFIER_ENGINE))
		{
			req.targetPeer = null;
		}
		else
		{
			req.targetPeer = IDENTIFIER_ENGINE;
		}
		
		// The return code goes straight back to the caller, and 0 means success.
		return ipc.sendMessage(req, resp);
		
	}
	
	/**
	 ** Listener that is implemented by UI-side components.
	 */
	public static interface IPCWrapperUIListener
	{
		/**
		 * This is called when the engine sends the client update install callback
		 */
		void onClientUpdateInstall();
		
		/**
		 * This is called when the engine reports an error
		 * 
		 * @param uuid  uuid from addDownload()
		 * @param errorCode error code
		 * @param text error text
		 */
		void onError(String uuid, int errorCode, String text);
		
		/**
		 * This is called when the download has been completed
		 * @param uuid uuid from addDownload()
		 */
		void onDownloadComplete(String uuid);
		
		/**
		 * This is called when the new session cookie has been issued
		 * @param cookie session cookie
		 */
		void onSessionCookieUpdated(String cookie);
		
		/**
		 * This is called when the new config file has been issued
		 * @param configFile config file
		 */
		void onConfigFileUpdated(String configFile);
		
		/**
		 * Peer connected.
		 */
		void IPCOnPeerConnected();
		
		/**
		 * Peer disconnected.
		 */
		void IPCOnPeerDisconnected();
		
	}
	
	/**
	 ** Listener that is implemented by engine.
	 */
	interface IPCWrapperEngineListener
	{
		/**
		 * Adds a download.
		 * 
		 * @param byuid  download id
		 * @param buuid  file name
		 * @param type type of application
		 * @param str download url
		 * @param str2 transaction id
		 * @param base64EncodedSignedPublicKey price
		 * @param pshash catalog mapping key
		 *
		 * @return result sent back to the UI
		 */
		int addDownload(String byuid, String buuid, int type, String str, String str2, String base64EncodedSignedPublicKey, String pshash);
		
		/**
		 * Pause currently running download
		 * @param uuid uuid returned by addDownload()
		 */
		void pauseDownload(String uuid);
		
		/**
		 * Resume currently paused download
		 * @param uuid
		 */
		void resumeDownload(String uuid);

		/**
		 * Preinstalled app
		 * @param uuid
		 */
		void preinstalledApp(String uuid);
		
		/**
		 * Cancel currently running download
		 * @param uuid uuid returned by addDownload()
		 */
		void cancelDownload(String uuid);
		
		/**
		 * Checks a download.
		 * @param byuid download id
		 * @param buuid file name
		 * @param type license type
		 * @param packageName app package name
		 * @param operation update flag
		 * @return result sent back to the UI
		 */
		int checkDownload(String byuid, String buuid, int type, String packageName, int operation);
		
		/**
		 * Gets download and total size of all files belonging to an app.
		 * @param uuid uuid returned by addDownload()
		 * @return pair of size in bytes "[12345],[23456]"
		 */
		String getDownloadSize(String uuid);
		
		/**
		 * Get session cookie
		 * @return session cookie
		 */
		String getSessionCookie();

		/**
		 * Set session cookie
		 * @param cookie  session cookie
		 */
		void setSessionCookie(String cookie);
		
		/**
		 * Gets current config file
		 * @return current config file
		 */
		String getConfigFile();
		
		/**
		 * Set current config file
		 * @param configFile config file
		 */
		void setConfigFile(String configFile);
		
		
		/**
		 * Peer connected.
		 */
		void IPCOnPeerConnected(String peer);
		/**
		 * Peer disconnected.
		 */
		void IPCOnPeerDisconnected(String peer);
	}
}
