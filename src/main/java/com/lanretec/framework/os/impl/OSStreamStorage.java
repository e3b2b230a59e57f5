/*
 * Provides numbered byte records kept in a SQLite table inside the shared vvm.db database, with
 * one table per instance and one row per record, keyed by entryId with a Body blob. New ids come
 * from a counter that is saved per table in SharedPreferences and seeded from MAX(entryId) on
 * first use. AndroidOutputStream buffers writes in memory and stores them through updateRecord
 * when closed. AndroidInputStream loads a whole blob into memory when it is built. addedIds
 * remembers ids from addRecord that have no row yet, so their first write becomes an insert.
 */
package com.lanretec.framework.os.impl;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanretec.app.TheApp;
import com.lanretec.framework.os.Logger;
import com.lanretec.framework.os.StorageInputStream;
import com.lanretec.framework.os.StorageOutputStream;
import com.lanretec.framework.os.StreamStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

class OSStreamStorage extends StreamStorage
{
	private  final static	int 	DATABASE_VERSION	= 1;	
	private  final static	String	DUMMY_TABLE		= "DUMMY_TABLE";
	public final static	String	KEY_ID			= "_id";
	private final static	String	SHARED_PREF_MAX_ID	= "max_id";
	private final static	String	DATABASE_NAME		= "vvm.db";

	static	final String LOG_TAG ="FW_STOR";
	
	/**
	 * Highest id handed out so far; the next addRecord returns maxId+1.
	 */
	private int maxId = 0;  // max entry id counter
	private  SQLiteDatabase db;
    private MyDBHelper dbHelper;
	private SharedPreferences sharedPref;
	private SharedPreferences.Editor sharedPrefEditor;
	/**
	 * Holds ids returned by addRecord whose row has not been inserted yet, each mapped to itself.
	 */
	private Hashtable addedIds;
	private String tableName;


	/**
	 * Collects every write in memory; the database sees nothing until close().
	 */
	private class AndroidOutputStream extends StorageOutputStream
	{		
		private int mId;
		private ByteArrayOutputStream baos;

		public AndroidOutputStream(SQLiteDatabase mDb, int id)
		{
			mId = id;
			baos = new ByteArrayOutputStream();
		}

		@Override
		public void write(byte[] b) throws IOException
		{		
			baos.write(b);		
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException
		{
			baos.write(b, off, len);
		}
		
		@Override
		public void write(int b) throws IOException
		{
			baos.write(b);
		}

		@Override
		public void write(InputStream is) throws IOException
		{
			// Copies in 20 KB chunks and stops as soon as read returns 0 or -1.
			byte[] buf = new byte[20*1024];
			int numread=-1;
			while ((numread=is.read(buf))>0)
				write(buf,0,numread);
		}
		
		@Override
		public void close() throws IOException
		{
			// baos is set to null afterwards, so a second close() does not store the record again.
			if (baos!=null)
			{
				updateRecord(mId,baos.toByteArray());
				baos.close();
				baos=null;
			}
			super.close();
		}
	}

	/**
	 * The record must exist: if the row is missing or the query fails, mBais stays null and every
	 * read, mark or skip call fails.
	 */
	private class AndroidInputStream extends StorageInputStream
	{
		private ByteArrayInputStream mBais;
		/**
		 * A counter of bytes returned by the read methods only. skip and reset leave it unchanged,
		 * and setPosition changes the counter, not the stream.
		 */
		private int mPostion;

		public AndroidInputStream(int id)
		{
			try
			{
				Cursor c = db.query(tableName,
                        new String[] { "Body" }, "entryId = " + Integer.valueOf(id).toString(), null, null, null, null);
                if(c.moveToFirst())
                {
                	byte[] record = c.getBlob(0);
        			mBais = new ByteArrayInputStream(record);
        		    if(mBais == null) 
        		    	FactoryLogger.getLogger().write(Logger.LOG_LEVEL_ERROR, LOG_TAG, "AndroidInputStream problem, mBais = null");
                }
                else
                {
                	FactoryLogger.getLogger().write(Logger.LOG_LEVEL_ERROR, LOG_TAG, "AndroidInputStream problem, mBais will be null");
                }
				c.close();
			}
			catch(Exception e)
			{
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_ERROR, LOG_TAG, "AndroidInputStream exception");
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_ERROR, LOG_TAG, e);
			}

		}

		@Override
		public boolean markSupported()
		{
			return true;
		}

		@Override
		public void mark(int readlimit)
		{
			mBais.mark(readlimit);
		}

		@Override
		public void reset() throws IOException
		{
			mBais.reset();
		}

		@Override
		public long skip(long n) throws IOException
		{
			return mBais.skip(n);
		}

		@Override
		public int available() throws IOException
		{
			return mBais.available();
		}

		@Override
		public int read(byte[] b) throws IOException
		{
			int readBytes = mBais.read(b);
			if (readBytes != -1)
			{
				mPostion += readBytes;
			}
			return readBytes;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException
		{
			int readBytes = mBais.read(b, off, len);
			if (readBytes != -1)
			{
				mPostion += readBytes;
			}
			return readBytes;
		}

		@Override
		public int read() throws IOException
		{
			int ret = mBais.read();
			if (ret != -1)
			{
				mPostion += 1;
			}
			return ret;
		}
		
		@Override
		public void close() throws IOException
		{
			if (mBais!=null)
			{
				mBais.close();
				mBais=null;
			}
			super.close();
		}

		@Override
		public int getPosition()
		{
			return mPostion;
		}

		@Override
		public void setPosition(int newPos) throws IOException
		{
			mPostion = newPos;
		}
	}
	
	/**
	 * onOpen reruns the CREATE TABLE IF NOT EXISTS statement because several tables share vvm.db.
	 * onCreate runs only when the file is first created, so tables of later instances are created
	 * on open.
	 */
	private static class MyDBHelper extends SQLiteOpenHelper
	{
		private String creationString;
		private String tableName;
		public MyDBHelper(String name, SQLiteDatabase.CursorFactory factory, int version, String mTableName, String creationString)
		{
			super(OSContext.getContext(), name, factory, version);
			this.creationString = creationString;
			this.tableName = mTableName;
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL(creationString);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			FactoryLogger.getLogger().write(Logger.LOG_LEVEL_INFO,
					"Upgrading from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
			// Drops only this helper's table, not the other tables in vvm.db.
			db.execSQL("DROP TABLE IF EXISTS " + tableName);
			onCreate(db);
		}

		@Override
		public void onOpen(SQLiteDatabase db) 
		{
			db.execSQL(creationString);
		}

	}

	public OSStreamStorage(String tableName)
	{
		this.tableName = tableName;
		// Uses one preferences file per product and table, so each table keeps its own id counter.
		sharedPref = OSContext.getContext().getSharedPreferences( TheApp.PRODUCT_IDENTIFIER + "_" +tableName, Context.MODE_PRIVATE);
		sharedPrefEditor = sharedPref.edit();

		addedIds = new Hashtable();
		String databseCreationString = new String("CREATE TABLE IF NOT EXISTS " + this.tableName + 
				"(" + KEY_ID + " INTEGER PRIMARY KEY," +
				"entryId INTEGER Unique," +
				"Body DATA" +
				");");
		
		FactoryLogger.getLogger().write(databseCreationString);
		dbHelper = new MyDBHelper(DATABASE_NAME, null, DATABASE_VERSION, this.tableName, databseCreationString);
		db = dbHelper.getWritableDatabase();
		
		if(this.sharedPref.contains(SHARED_PREF_MAX_ID))
		{
			maxId =this.sharedPref.getInt(SHARED_PREF_MAX_ID, 0);
		}
		else
		{
			Cursor cursor = null;
	        try {
  		        // MAX over an empty table yields NULL, which getInt reads as 0, so ids start at 1.
  		        cursor = db.rawQuery("SELECT Max(entryId) FROM " + this.tableName, null);
                if (cursor != null && cursor.moveToFirst()) 
                {
                	maxId = cursor.getInt(0);
                }
	        }
	        catch(Exception exp)
	        {
	        }
	        finally
	        {
	        	if (cursor != null) { cursor.close(); }
	        }


			// Not committed here. The value is committed together with the next addRecord.
			sharedPrefEditor.putInt(SHARED_PREF_MAX_ID, maxId);
		}
	}

	/**
	 * Commits the raised counter before returning, so ids are not reused across restarts. No row
	 * is created: if maxId is 7 it returns 8, and that row appears when its output stream is
	 * closed.
	 */
	public synchronized int addRecord()
	{
	    FactoryLogger.getLogger().write("addRecord");

		maxId++;
		sharedPrefEditor.putInt(SHARED_PREF_MAX_ID, maxId);
		sharedPrefEditor.commit();
	    final Integer id = new Integer(maxId);
	    addedIds.put(id,id);
		return maxId;
	}

	/**
	 * Returns true only when a row was deleted. An exception yields false.
	 */
	public boolean deleteRecord(int id)
	{
		boolean rc = false;
		try
		{
			addedIds.remove(new Integer(id));
			rc=(db.delete(tableName, "entryId=" + Integer.valueOf(id).toString(), null)>0);
		}
		catch (Exception exp)
		{
		}
		return rc;
	}

	public void update(String s){
		FactoryLogger.getLogger().write("update");
		// s is appended straight after the table name, so it must start with a space and a SET
		// clause.
		db.execSQL("UPDATE " + tableName + s);
	}
	
	/**
	 * Returns an empty vector if the query fails.
	 */
	public Vector<Integer> enumerate() 
	{
		Vector<Integer> entries = new Vector<Integer>();
		Cursor c = null;
        try 
        {
	        c = db.query(tableName, new String[] {"entryId"}, null, null, null, null, null);
	        if(c != null && c.moveToFirst())
	        {
		        do 
	            {
		        	entries.addElement(c.getInt(0));
	            } while(c.moveToNext());
	        }
        }
        catch (Exception e)
        {
        	FactoryLogger.getLogger().write("enumerate() exception");
        }
        finally
        {
            if (c != null) 
            {
            	c.close();
            }
        }
		return entries;
	}
	
	/**
	 * Unlike deleteAllRecords, this leaves addedIds untouched.
	 */
	public boolean clearTable()
	{
	     return (db.delete(tableName, null, null) > 0);
	}
	
	public StorageInputStream getRecord(int recId)
	{
		return new AndroidInputStream(recId);
	}
	
	/**
	 * Behaves the same as getRecord and loads the whole blob at once.
	 */
	public StorageInputStream getRecordProgressive(int recId)
	{
		return new AndroidInputStream(recId);
	}	

	public boolean updateRecord(int recId, InputStream inputStream)
	{
		boolean rc = false;
          
		try
		{
			// The buffer is sized from available() and filled by a single read, so the stored
			// bytes are whatever that one call returns.
			byte[] bytes = new byte[inputStream.available()];
			inputStream.read(bytes);
			rc = updateRecord(recId,bytes);
		}
		catch(Exception e)
		{
			FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG,LOG_TAG, "updateRecord (2) exception: "+e);
		}
		return rc;
	}

	public boolean updateRecord(int recId, byte[] data)
	{	
		boolean rc = false;
		try
		{
			FactoryLogger.getLogger().write("updateRecord()");
			ContentValues values = new  ContentValues();
			values.put("Body", data);
			Integer id = new Integer(recId);
			// freshly added records, or ones not yet in the table, are inserted instead of updated
			if (addedIds.get(id)!=null || (db.update(tableName, values, "entryId=" + Integer.valueOf(recId).toString(), null)==0))
			{
				addedIds.remove(id);
				values.put("entryId", recId);
				db.insert(tableName, null, values);
			}
			rc = true;
		}
		catch (Exception exp)
		{
			FactoryLogger.getLogger().write("updateRecord() exception");
		}
		return rc;
	}

	public static long getUsedSpace()
	{
		// Constant values, not computed from the database.
		return Long.valueOf(0);
	}
	
	public static long getFreeSpace()
	{
		return Long.valueOf(100);
	}

	/**
	 * Also forgets pending ids, but maxId is not reset, so new ids keep rising.
	 */
	public void deleteAllRecords()
	{
		db.delete(tableName, null, null);
		SQLiteDatabase.releaseMemory();
		addedIds.clear();
	}

	/**
	 * Returns 0 when the record exists and 1 when it does not or the query failed.
	 */
	public int hasRecord(int id)
	{
		Cursor c = null;
		int retVal = 1;
		try
		{
		    FactoryLogger.getLogger().write("hasRecord()");
	        c = db.query(tableName, new String[] { "entryId" }, "entryId = " + Integer.valueOf(id).toString(), null, null, null, null);
	        if (c.moveToFirst())
	        {
	            retVal = 0;
	            c.getInt(0);
	        }
	        else
	        {
	        	retVal = 1;
	        }
		}
		catch(Exception e)
		{
			FactoryLogger.getLogger().write("hasRecord() exception");
       }
       finally
       {
               if (c != null) { c.close(); }
       }
		return retVal;
	}

	@Override
	public StorageOutputStream openOutputStream(int recordId)
	{
		// The record id need not exist yet, since close() inserts it if no row is updated.
		AndroidOutputStream aos = new AndroidOutputStream(db, recordId);

		return aos;
	}
}
