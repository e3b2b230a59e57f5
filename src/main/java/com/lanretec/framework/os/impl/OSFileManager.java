package com.lanretec.framework.os.impl;

import android.media.MediaScannerConnection;
import android.os.Environment;

import com.lanretec.framework.os.FileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Special folders are the public folders of the external storage: 0 music, 2 ringtones,
 * 7 downloads.
 */
class OSFileManager extends FileManager {

	public OSFileManager() {
	}

	@Override
	public String getSpecialFolderName(int id) {
		String type;
		switch (id) {
		case 0:
			type = Environment.DIRECTORY_MUSIC;
			break;
		case 2:
			type = Environment.DIRECTORY_RINGTONES;
			break;
		case 7:
			type = Environment.DIRECTORY_DOWNLOADS;
			break;
		default:
			return null;
		}
		// Ends with a separator, so callers can append a file name directly.
		return Environment.getExternalStoragePublicDirectory(type).getAbsolutePath() + File.separator;
	}

	@Override
	public boolean fileExists(String path) {
		return new File(path).exists();
	}

	/**
	 * Creates the missing parent folders.
	 */
	@Override
	public OutputStream openForWriting(String path, boolean append) throws IOException {
		File file = new File(path);
		File parent = file.getParentFile();
		// exists is checked first because mkdirs also returns false when the folder is already
		// there.
		if (parent != null && !parent.exists() && !parent.mkdirs())
			throw new IOException("cannot create " + parent);
		return new FileOutputStream(file, append);
	}

	/**
	 * Has the media scanner add or update the file, so music and ringtone lists show it.
	 */
	@Override
	public void notifyMediaFileChange(String path) {
		// Null MIME types let the scanner go by file extension; no completion callback is
		// requested.
		MediaScannerConnection.scanFile(OSContext.getContext(), new String[] { path }, null, null);
	}

	@Override
	public String getFileUri(String path) {
		return new File(path).exists() ? path : null;
	}

	/**
	 * The pattern's last part may hold the wildcards '*' and '?'. A missing folder gives no files;
	 * a folder that can't be listed throws.
	 */
	@Override
	public String[] getFiles(String pattern) throws IOException {
		// Only the last part holds wildcards; the folder part is taken literally.
		File dir = new File(pattern).getParentFile();
		if (dir == null || !dir.isDirectory())
			return new String[0];
		String[] names = dir.list();
		if (names == null)
			throw new IOException("cannot list " + dir);
		StringBuffer regex = new StringBuffer();
		String glob = new File(pattern).getName();
		for (int i = 0; i < glob.length(); i++) {
			char c = glob.charAt(i);
			if (c == '*')
				regex.append(".*");
			else if (c == '?')
				regex.append('.');
			else
				regex.append(Pattern.quote(String.valueOf(c)));
		}
		Pattern p = Pattern.compile(regex.toString());
		Vector<String> files = new Vector<String>();
		for (int i = 0; i < names.length; i++) {
			File f = new File(dir, names[i]);
			// Folders are skipped, and matches requires the whole name to fit.
			if (f.isFile() && p.matcher(names[i]).matches())
				files.addElement(f.getAbsolutePath());
		}
		String[] result = new String[files.size()];
		files.copyInto(result);
		return result;
	}
}
