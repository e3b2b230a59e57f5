/*
 * Caches one StreamStorage per key in a static Hashtable. With flag bit 1 the key gets "Files"
 * appended and an OSFSStreamStorage is built, otherwise an OSStreamStorage, so one name can hold
 * one of each kind. For example, ("notes", 1) uses key "notesFiles" and ("notes", 0) uses "notes".
 */
package com.lanretec.framework.os.impl;

import com.lanretec.framework.os.StreamStorage;

import java.util.Hashtable;

public class FactoryStreamStorage
{
	private FactoryStreamStorage()
	{

	}

	private static Hashtable<String, StreamStorage> storages = new Hashtable<String, StreamStorage>();

	private static final String DUMMY_STORAGE_NAME = "DUMMY_STORAGE_NAME";
	
	public static StreamStorage getStreamStorage(String storageName, int flags)
	{
        String name;
        // flag bit 1 selects file-backed storage
        if ((flags & 1) != 0)
        {
            name = storageName + "Files";
        }
        else
        {
            name = storageName;
        }
		StreamStorage storage = storages.get(name);
		// Flags only matter on creation; later calls with the same key return the cached storage
		// with its first flags.
		if(storage == null){
			if((flags & 1) != 0){
				storage = new OSFSStreamStorage(storageName, flags); 
			}else{
				storage = new OSStreamStorage(storageName);
			}
			storages.put(name, storage);
		}
        return storage;
	}

    public static long getFreeSpace()
    {
        // Flag 1 makes this key a file-backed storage, which the space queries need.
        OSFSStreamStorage test = (OSFSStreamStorage) getStreamStorage(DUMMY_STORAGE_NAME, 1);
        return test.getFreeSpace();
    }

    public static long getUsedSpace()
    {
        OSFSStreamStorage test = (OSFSStreamStorage) getStreamStorage(DUMMY_STORAGE_NAME, 1);
        return test.getUsedSpace();
    }

}
