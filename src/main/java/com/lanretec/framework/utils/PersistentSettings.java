/*
 * Stores a ValuesCollection in a named stream storage as one record. load remembers the name and
 * hands the first record's bytes to assign; save loads the stored copy again, merges it in, then
 * rewrites the first record, or creates one when the storage is empty. A name must be set by load
 * before save is called.
 */
package com.lanretec.framework.utils;

import com.lanretec.framework.os.Logger;
import com.lanretec.framework.os.StorageInputStream;
import com.lanretec.framework.os.StorageOutputStream;
import com.lanretec.framework.os.StreamStorage;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.FactoryStreamStorage;

import java.io.ByteArrayInputStream;
import java.util.Vector;

public class PersistentSettings extends ValuesCollection {
	private String fileName;
	static final String LOG_TAG = "FW";

	public boolean load(String iFileName) {
		boolean bRet = true;
		fileName = iFileName;
		StreamStorage ss = FactoryStreamStorage.getStreamStorage(iFileName, 0);
		Vector v = ss.enumerate();
		// Only the first record is read; with no records the method returns false but still keeps
		// the name for a later save.
		if (v.size() > 0) {
			Integer id = (Integer) v.elementAt(0);
			StorageInputStream is = ss.getRecord(id);
			try {
				int avail = is.available();
				byte[] data = new byte[avail];
				is.read(data);
				assign(data);
				is.close();
			} catch (Exception e) {
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_ERROR, LOG_TAG, e);
				bRet = false;
			}
		} else {
			bRet = false;
		}
		return bRet;
	}

	public boolean save() {
		boolean bRet = false;
		FactoryLogger.getLogger().write(Logger.LOG_LEVEL_DEBUG, LOG_TAG, "Saving " + fileName);
		PersistentSettings old = new PersistentSettings();
		// The stored copy is merged in before writing, so saving does not start from this object
		// alone; a failed load just skips the merge.
		if (old.load(fileName)) {
			merge(old);
		}

		StreamStorage ss = FactoryStreamStorage.getStreamStorage(fileName, 0);
		Vector v = ss.enumerate();

		FactoryLogger.getLogger().write("Count=" + (ss.enumerate()).size());

		if (v.size() > 0) {
			Integer id = (Integer) v.elementAt(0);
			ss.updateRecord(id, new ByteArrayInputStream(serialize()));
		} else {
			int id = ss.addRecord();
			StorageOutputStream os = ss.openOutputStream(id);
			try {
				os.write(serialize());
				os.close();
			} catch (Exception e) {
				FactoryLogger.getLogger().write(Logger.LOG_LEVEL_ERROR, LOG_TAG, e);
				return bRet;
			}
		}
		bRet = true;
		return bRet;
	}

}
