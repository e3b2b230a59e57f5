/*
 * Receives incoming SMS broadcasts, matches each against a persisted list of port, prefix and
 * sender registrations, and hands matches to the OSSMSConnector listeners. The registry lives in a
 * static Vector that is loaded lazily from the SMS_REGISTRY stream storage and rewritten in full
 * after each change. A message that matches nothing before allRegistered() is called is queued and
 * replayed once it is called. After that, unmatched messages are simply ignored.
 */
package com.lanretec.framework.os.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanretec.framework.os.Logger;
import com.lanretec.framework.os.SMSConnector;
import com.lanretec.framework.os.StorageInputStream;
import com.lanretec.framework.os.StorageOutputStream;
import com.lanretec.framework.os.StreamStorage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class OSSMSServices extends BroadcastReceiver
{
	static final private String SMS_REGISTRY="SMS_REGISTRY";
	static final private String VVM_TRANSLATE_SMS_ZERO_PORT_TO ="VVM_TRANSLATE_SMS_ZERO_PORT_TO";
	static private Vector<SMSRegistrationDatabaseEntry> smsRegistry;
	
	/**
	 * One registration: port 0 means the entry was registered by prefix only, and a null prefix or
	 * from means that criterion is unset.
	 */
	static class SMSRegistrationDatabaseEntry
	{
		int port;
		String prefix;
		String from;
		
		/**
		 * Null prefix and from are stored as empty strings, and read() turns empty strings back
		 * into null, so the two are indistinguishable after a round trip.
		 */
		void write(StorageOutputStream os) throws IOException
		{
		    DataOutputStream dos = new DataOutputStream(os);
		    
	 		dos.writeInt(port);
	 		dos.writeUTF(prefix==null ? "": prefix);
	 		dos.writeUTF(from==null? "":from);
	 		
	 		// Closing the DataOutputStream also closes the storage stream it wraps.
	 		dos.close();
		}

		/**
		 * Expects exactly the int, UTF, UTF layout produced by write().
		 */
		void read(StorageInputStream is) throws IOException
		{
		    DataInputStream dis = new DataInputStream(is);
		    
		    port = dis.readInt();
	    	prefix = dis.readUTF();
	    	if (prefix.length()==0)
	    		prefix =null;
	    	from= dis.readUTF();
	    	if (from.length()==0)
	    		from =null;
	    	dis.close();
		}
	}

	private static final String LOG_TAG = "FW_SMS";
	private static boolean startupFinished = false;
	private static Vector<OSSMSConnector> listeners = new Vector<OSSMSConnector>();
	// messages that no registration accepted before all registrations were done
	private static Vector<OSSMSManager.OSSMSMessage> messagesBeforeStartup = new Vector<OSSMSManager.OSSMSMessage>();
	
	public OSSMSServices()
	{
	}

    @Override
	public void onReceive(Context term, Intent intent)
	{
		FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "OSSMSServices:onReceive " + intent.getAction());
		OSContext.setContext(term);
		OSSMSManager.OSSMSMessage sms = OSSMSManager.getDefault().readSMS(intent);
		
		if (sms!=null)
		{
			if (OSSMSServices.processSMS(sms))
			{
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "SMS accepted");
				// An accepted message is stopped from reaching lower-priority receivers, except in
				// legacy mode.
				if (!OSSMSManager.isLegacy())
					abortBroadcast();
			}
			else if (!startupFinished)
			{
				// Queuing happens only before allRegistered(); after that an unmatched SMS is left
				// to other receivers.
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "SMS put in queue");
				messagesBeforeStartup.add(sms);
			}
		}
		
	}

	/**
	 * Returns true when a registration matched and every listener was called. An entry matches
	 * when its from is empty or equals the sender and either its nonzero port equals the message
	 * port or the body starts with its prefix. It also matches when from and port both equal the
	 * message's, which covers port 0. The first match in registry order wins. Example: an entry
	 * with prefix "X" and from "A" ignores a message from "B" whose body starts with "X".
	 */
	private static synchronized boolean processSMS(OSSMSManager.OSSMSMessage sms)
	{
		SMSRegistrationDatabaseEntry reg= null;
		if (sms.port==0)
		{
			// A non-numeric setting makes parseInt throw NumberFormatException.
			String setting=UtilsOS.getConfigParameter(VVM_TRANSLATE_SMS_ZERO_PORT_TO);
			if (setting!=null && setting.length()>0)
				sms.port = Integer.parseInt(setting);
		}
		// The registry is not loaded here, so nothing matches until some register, unregister or
		// loadRegistry call has filled it.
		for(int  i=0;smsRegistry!=null && i < smsRegistry.size(); i++)
		{
			SMSRegistrationDatabaseEntry x = smsRegistry.elementAt(i);
			if (x.from==null || x.from.length()==0 || x.from.equals(sms.from))
			{
				if (((sms.port!=0) && (x.port== sms.port)) || (x.prefix!=null && sms.body.startsWith(x.prefix)))
				{
					reg=x;
					break;
				}
			}
			if (x.from!=null && x.from.equals(sms.from) && x.port== sms.port)
			{
				reg =x;
				break;
			}
		}	
		boolean rc=false;

		if (reg!=null)
		{
			for(int i=0;i<listeners.size();i++)
				listeners.elementAt(i).osSmsOnIncomingMessage(sms.body.getBytes(), reg.port, reg.prefix, sms.from);
			rc=true;
		}
		
		return rc;
	}

	static synchronized void register(int port, String from)
	{
		register(port, null,from);
	}

	static synchronized void register(String prefix, String from)
	{
		register(0, prefix,from);
	}

	static synchronized void unregister(int port)
	{
		unregister(port, null);
	}

	static synchronized void unregister(String prefix)
	{
		unregister(0, prefix);
	}
	
	/**
	 * Loads first so that the cleared in-memory list and the storage agree.
	 */
	static synchronized void unregisterAll()
	{
		loadRegistry();
		smsRegistry.removeAllElements();
		saveRegistry();
	}
	
	/**
	 * Replays queued messages once. Those still unmatched are dropped when the queue is cleared.
	 */
	static synchronized void allRegistered()
	{
		FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "all registered");
		startupFinished = true;
		for (OSSMSManager.OSSMSMessage sms : messagesBeforeStartup)
		{
			OSSMSServices.processSMS(sms);
		}
		messagesBeforeStartup.clear();
	}

	static synchronized void addListener(OSSMSConnector listener)
	{
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	static synchronized void removeListener(OSSMSConnector listener)
	{
		if (listeners.contains(listener))
			listeners.remove(listener);
	}

	/**
	 * Removes only the first entry whose nonzero port or equal prefix matches, whatever its
	 * sender. Storage is rewritten only if something was removed.
	 */
	private static void unregister(int port, String prefix )
	{
		loadRegistry();
		boolean found = false;
		for(int  i=0;smsRegistry!=null && i < smsRegistry.size(); i++)
		{
			if (( port!=0 && smsRegistry.elementAt(i).port==port) ||
			   (prefix!=null && prefix.equals(smsRegistry.elementAt(i).prefix)))
			{
				found = true;
				smsRegistry.removeElementAt(i);
				break;
			}
		}
		if (found)
			saveRegistry();
	}
	/**
	 * An existing entry with the same nonzero port or prefix keeps its key and only has its sender
	 * replaced. For example, register(5499,"A") then register(5499,"B") leaves one entry with from
	 * "B". Storage is always rewritten.
	 */
	private static void register(int port, String prefix,String from)
	{
		loadRegistry();
		boolean found = false;
		for(int  i=0;smsRegistry!=null && i < smsRegistry.size(); i++)
		{
			if ((port!=0 && smsRegistry.elementAt(i).port==port) ||
			   (prefix!=null && prefix.equals(smsRegistry.elementAt(i).prefix)))
			{
				found = true;
				smsRegistry.elementAt(i).from=from;
				break;
			}
		}
		if (!found)
		{
			SMSRegistrationDatabaseEntry entry = new SMSRegistrationDatabaseEntry();
			entry.port = port;
			entry.from = from;
			entry.prefix = prefix;
			smsRegistry.addElement(entry);
		}
		saveRegistry();
	}

	/**
	 * Reads storage only while smsRegistry is null, so later calls reuse the in-memory list.
	 * Records that fail to parse are logged and skipped.
	 */
	static void loadRegistry()
	{
		if (smsRegistry==null)
		{
			smsRegistry= new Vector<OSSMSServices.SMSRegistrationDatabaseEntry>();
			StreamStorage ss = FactoryStreamStorage.getStreamStorage(SMS_REGISTRY, 0);
			Vector<?> v = ss.enumerate();
			for (int i = 0; v!=null && i<v.size(); i++)
			{
				int id = (Integer) v.elementAt(i);
				StorageInputStream is = ss.getRecord(id);
				if (is!=null)
				{
					SMSRegistrationDatabaseEntry entry = new SMSRegistrationDatabaseEntry();
					try
					{
						entry.read(is);
						is.close();
						smsRegistry.addElement(entry);
					}
					catch(Exception e)
					{
						FactoryLogger.getLogger().write(Logger.LOG_LEVEL_INFO,LOG_TAG, e);
					}
				}
			}
		}
	}


	/**
	 * Deletes every stored record and writes each entry as a new record, so record ids are not
	 * kept. If a write fails midway, storage holds only part of the list.
	 */
	private static void saveRegistry()
	{
		StreamStorage ss = FactoryStreamStorage.getStreamStorage(SMS_REGISTRY, 0);
		ss.deleteAllRecords();
		for (int i = 0; smsRegistry!=null && i<smsRegistry.size(); i++)
		{ 
			int id = ss.addRecord();
			StorageOutputStream os = ss.openOutputStream(id);
			try
			{
				smsRegistry.elementAt(i).write(os);
				os.close();
			}
			catch (Exception e)
			{
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_INFO,LOG_TAG, e);
			}  
		}  
	}
	
	public interface OSSMSListener
	{
		public void osSmsOnSent(int smsref, SMSConnector.SMSListener listener);
		public void osSmsOnIncomingMessage(byte[] body, int server, String from, String fromAddress);
	}

	/**
	 * Sending is delegated entirely to OSSMSManager.
	 */
	static void sendSms(String smsTo, byte[] smsBody,boolean binary, int messagePort, OSSMSListener osListener, SMSConnector.SMSListener listener)
	{
		OSSMSManager.getDefault().sendSms(smsTo,  smsBody,
				binary, messagePort,  osListener, listener);
	}
}
