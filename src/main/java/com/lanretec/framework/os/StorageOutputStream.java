package com.lanretec.framework.os;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream that writes one record of a StreamStorage.
 */
public abstract class StorageOutputStream extends OutputStream {

	/**
	 * Copies the rest of the given stream into the record.
	 */
	public abstract void write(InputStream is) throws IOException;
}
