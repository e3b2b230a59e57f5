package com.lanretec.framework.os;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Access to the device's public file folders.
 */
public abstract class FileManager {

	/**
	 * Folder ids: 0 music, 2 ringtones, 7 downloads. Returns the folder path ending with a
	 * separator, or null for an unknown id.
	 */
	public abstract String getSpecialFolderName(int id);

	public abstract boolean fileExists(String path);

	/**
	 * With append false an existing file is written from the start; missing parent folders are
	 * created by the implementation.
	 */
	public abstract OutputStream openForWriting(String path, boolean append) throws IOException;

	public abstract void notifyMediaFileChange(String path);

	/**
	 * Returns the path if the file exists, else null.
	 */
	public abstract String getFileUri(String path);

	/**
	 * Returns the full paths of the files matching a pattern such as "dir/name.*".
	 */
	public abstract String[] getFiles(String pattern) throws IOException;
}
