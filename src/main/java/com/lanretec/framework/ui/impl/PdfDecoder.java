/*
 * Decodes a PDF read from a stream: a page is selected, then its bitmap and dimensions are read.
 */
package com.lanretec.framework.ui.impl;

import android.graphics.Bitmap;

import java.io.InputStream;

public interface PdfDecoder {

	public void init(InputStream is) throws Exception;

	public int getNumPages();

	public void setPage(int pageNumber, boolean dontLoad);

	public Bitmap getImage();

	public int getWidth();

	public int getHeight();

	public void waitForFinish();
}
