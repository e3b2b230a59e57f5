package com.lanretec.framework.os.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanretec.framework.os.Logger;
import com.lanretec.framework.os.StorageInputStream;
import com.lanretec.framework.os.StorageOutputStream;
import com.lanretec.framework.os.StreamStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Vector;

/**
 * Record store with one plain file per record in the application's files folder, named
 * "<storage name>.<id>". Streams read and write the file directly, so a record can be large and
 * an output stream can stay open for a whole download. The highest id issued is kept in shared
 * preferences, so ids only grow.
 */
public class OSFSStreamStorage extends StreamStorage
{
	static final String LOG_TAG = "FW_STOR";
	/**
	 * Key of the highest id issued, in preferences named after the storage plus "Files".
	 */
	private static final String SHARED_PREF_MAX_ID = "max_id";

	private String storageName;
	private SharedPreferences sharedPref;
	private int maxId;

	public class FSOutputStream extends StorageOutputStream
	{
		private String fileName;
		private FileOutputStream fos;

		FSOutputStream(String fileName) throws IOException
		{
			this.fileName = fileName;
			// MODE_PRIVATE without append: opening truncates an existing record file.
			fos = getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
		}

		/**
		 * A bare file name in the application's files folder.
		 */
		public String getFileName()
		{
			return fileName;
		}

		@Override
		public void write(int b) throws IOException
		{
			fos.write(b);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException
		{
			fos.write(b, off, len);
		}

		@Override
		public void write(InputStream is) throws IOException
		{
			// Copies in 20 KB (20480-byte) chunks until end of stream; the source stream is not
			// closed.
			byte[] buf = new byte[20 * 1024];
			int numread;
			while ((numread = is.read(buf)) > 0)
				fos.write(buf, 0, numread);
		}

		@Override
		public void flush() throws IOException
		{
			fos.flush();
		}

		@Override
		public void close() throws IOException
		{
			fos.close();
		}
	}

	public class FSInputStream extends StorageInputStream
	{
		private String fileName;
		private FileInputStream fis;
		/**
		 * Tracks the read offset itself, since FileInputStream does not report it.
		 */
		private int position;
		private int markPosition;

		FSInputStream(String fileName) throws IOException
		{
			this.fileName = fileName;
			fis = getContext().openFileInput(fileName);
		}

		/**
		 * A bare file name in the application's files folder.
		 */
		public String getFileName()
		{
			return fileName;
		}

		@Override
		public int read() throws IOException
		{
			int ret = fis.read();
			// End of stream (-1) does not advance the position.
			if (ret != -1)
				position++;
			return ret;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException
		{
			int n = fis.read(b, off, len);
			if (n > 0)
				position += n;
			return n;
		}

		@Override
		public long skip(long n) throws IOException
		{
			long skipped = fis.skip(n);
			position += skipped;
			return skipped;
		}

		@Override
		public int available() throws IOException
		{
			return fis.available();
		}

		@Override
		public void close() throws IOException
		{
			fis.close();
		}

		@Override
		public boolean markSupported()
		{
			return true;
		}

		@Override
		public void mark(int readlimit)
		{
			// readlimit is ignored: reset seeks the file channel, so any distance back works.
			markPosition = position;
		}

		@Override
		public void reset() throws IOException
		{
			setPosition(markPosition);
		}

		@Override
		public int getPosition()
		{
			return position;
		}

		@Override
		public void setPosition(int newPos) throws IOException
		{
			// Seeks the channel, then updates the tracked offset; both must change together.
			fis.getChannel().position(newPos);
			position = newPos;
		}
	}

	/**
	 * Only flag bit 1 (file-backed) is known; it is what selects this class.
	 */
	public OSFSStreamStorage(String storageName, int flags)
	{
		// Must be set before enumerate, which builds file names from it.
		this.storageName = storageName;
		sharedPref = getContext().getSharedPreferences(storageName + "Files", Context.MODE_PRIVATE);
		if (sharedPref.contains(SHARED_PREF_MAX_ID))
		{
			maxId = sharedPref.getInt(SHARED_PREF_MAX_ID, 0);
		}
		else
		{
			// No saved counter: start after the highest record file found.
			Vector<Integer> ids = enumerate();
			// With no files either, maxId stays 0 and the first id issued is 1.
			if (!ids.isEmpty())
				maxId = Collections.max(ids).intValue();
		}
	}

	private static Context getContext()
	{
		return OSContext.getContext();
	}

	private String fileName(int id)
	{
		return storageName + "." + id;
	}

	private File file(int id)
	{
		return new File(getContext().getFilesDir(), fileName(id));
	}

	public synchronized int addRecord()
	{
		maxId++;
		// commit writes synchronously, so the id is stored before it is returned and a restart
		// can't reissue it.
		sharedPref.edit().putInt(SHARED_PREF_MAX_ID, maxId).commit();
		return maxId;
	}

	public boolean deleteRecord(int id)
	{
		return file(id).delete();
	}

	/**
	 * Ids of the record files of this storage, in ascending order.
	 */
	public Vector<Integer> enumerate()
	{
		Vector<Integer> entries = new Vector<Integer>();
		String prefix = storageName + ".";
		String[] names = getContext().getFilesDir().list();
		for (int i = 0; names != null && i < names.length; i++)
		{
			String rest = names[i].startsWith(prefix) ? names[i].substring(prefix.length()) : "";
			// At most nine digits, so Integer.valueOf can't overflow: 999999999 fits in an int.
			// Names such as "store.tmp" or "store.1.bak" are skipped.
			if (rest.length() > 0 && rest.length() < 10 && rest.matches("[0-9]+"))
				entries.addElement(Integer.valueOf(rest));
		}
		// The file listing comes in no fixed order; sorting makes the result ascending.
		Collections.sort(entries);
		return entries;
	}

	/**
	 * Returns null when the record has no file.
	 */
	public StorageInputStream getRecord(int id)
	{
		// Checked first so a missing record gives null without an exception being logged.
		if (!file(id).exists())
			return null;
		try
		{
			return new FSInputStream(fileName(id));
		}
		catch (IOException e)
		{
			FactoryLogger.getLogger().write(Logger.LOG_LEVEL_ERROR, LOG_TAG, e);
			return null;
		}
	}

	/**
	 * Creates or truncates the record file.
	 */
	public StorageOutputStream openOutputStream(int id)
	{
		try
		{
			return new FSOutputStream(fileName(id));
		}
		catch (IOException e)
		{
			FactoryLogger.getLogger().write(Logger.LOG_LEVEL_ERROR, LOG_TAG, e);
			return null;
		}
	}

	/**
	 * The id counter is kept, so ids are not reissued.
	 */
	public void deleteAllRecords()
	{
		Vector<Integer> ids = enumerate();
		for (int i = 0; i < ids.size(); i++)
			deleteRecord(ids.elementAt(i).intValue());
	}

	public int hasRecord(int id)
	{
		// Inverted against a boolean: 0 means the file exists.
		return file(id).exists() ? 0 : 1;
	}

	public boolean updateRecord(int id, InputStream is)
	{
		// Truncates the record before copying; the whole stream replaces the old content.
		StorageOutputStream os = openOutputStream(id);
		if (os == null)
			return false;
		try
		{
			os.write(is);
			os.close();
			return true;
		}
		catch (IOException e)
		{
			FactoryLogger.getLogger().write(Logger.LOG_LEVEL_ERROR, LOG_TAG, e);
			return false;
		}
	}

	/**
	 * Bytes free in the application's files folder.
	 */
	public long getFreeSpace()
	{
		// Free space of the whole folder, not a quota for this storage.
		return getContext().getFilesDir().getUsableSpace();
	}

	/**
	 * Bytes taken by the records of this storage.
	 */
	public long getUsedSpace()
	{
		long used = 0;
		Vector<Integer> ids = enumerate();
		for (int i = 0; i < ids.size(); i++)
			used += file(ids.elementAt(i).intValue()).length();
		return used;
	}
}
