/*
 * Downloads a URL into the file cache unless the target file already exists, and reports the
 * outcome as a status code.
 */
package com.fw.gps.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 
 * file downloader
 * 
 */
public class FileDownloader {

	/**
	 * Returns 0 on success, -2 when folder plus fileName already exists, and -1 when opening,
	 * reading or saving fails; folder is concatenated directly, so it needs its trailing slash, as
	 * in TestRecord/.
	 */
	public static int downloadFile(final String urlStr, final String folder,
			final String fileName) {
		int result = 0;
		try {
			FileCache fileCache = new FileCache();
			if(fileCache.exists(folder + fileName)) {
				return -2;
			}
			InputStream is = FileDownloader.openStream(urlStr);
			File file = fileCache.saveFile(folder, fileName, is);
			if (null == file) {
				is.close();
				return -1;
			}
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
			result = -1;
		}
		return result;
	}

	public static InputStream openStream(String urlStr) throws MalformedURLException,
			IOException {
		URL url = new URL(urlStr);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		return conn.getInputStream();
	}
}
