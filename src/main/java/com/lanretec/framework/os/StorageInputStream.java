package com.lanretec.framework.os;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stream over one record of a StreamStorage.
 */
public abstract class StorageInputStream extends InputStream {

	/**
	 * Byte offset from the start of the record.
	 */
	public abstract int getPosition();

	public abstract void setPosition(int position) throws IOException;
}
