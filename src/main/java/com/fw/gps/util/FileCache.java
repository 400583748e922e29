/*
 * Reads and writes files below the app's external files directory; the root is fixed when the
 * FileCache object is made.
 */
package com.fw.gps.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Files kept under the app's external "files" directory, addressed by paths relative to it.
 */
public class FileCache {
	private String root = Application.getInstance().getExternalFilesDir("files").getPath() + "/";

	public boolean exists(String path) {
		return new File(root + path).exists();
	}

	/**
	 * Returns the saved file, or null when it could not be written.
	 */
	public File saveFile(String folder, String fileName, InputStream is) {
		File dir = new File(root + folder);
		// Creates missing parent folders; if that fails, opening the file throws and the method
		// returns null.
		dir.mkdirs();
		File file = new File(dir, fileName);
		try {
			// An existing file of that name is overwritten.
			FileOutputStream fos = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int count;
			while ((count = is.read(buffer)) > 0) {
				fos.write(buffer, 0, count);
			}
			fos.close();
			return file;
		} catch (IOException e) {
			e.printStackTrace();
			// Removes the partly written file so exists will not report it; the input stream is
			// left for the caller to close.
			file.delete();
			return null;
		}
	}
}
