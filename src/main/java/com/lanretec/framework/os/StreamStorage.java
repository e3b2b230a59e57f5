package com.lanretec.framework.os;

import java.io.InputStream;
import java.util.Vector;

/**
 * Named store of numbered binary records, read and written as streams. Record ids only grow and
 * are never reused.
 */
public abstract class StreamStorage {

	/**
	 * Returns the new record's id, higher than any issued before.
	 */
	public abstract int addRecord();

	public abstract boolean deleteRecord(int id);

	public abstract Vector<Integer> enumerate();

	public abstract StorageInputStream getRecord(int id);

	public abstract StorageOutputStream openOutputStream(int id);

	public abstract void deleteAllRecords();

	/**
	 * Returns 0 when the record exists and 1 when it doesn't.
	 */
	public abstract int hasRecord(int id);

	/**
	 * Replaces the record's content with the rest of the stream; false on failure.
	 */
	public abstract boolean updateRecord(int id, InputStream is);
}
