package com.garrotor.amreader.executor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches files over HTTP into a folder. Results: DONE, RETRY (a transfer that can be tried again)
 * or FATAL (the storage can't take the file).
 */
public class FileTransfer {

	public static final int RETRY = 0;
	public static final int DONE = 1;
	public static final int FATAL = 3;

	public static int download(String dir, String fileName, String url) {
		File folder = new File(dir);
		if (!folder.isDirectory() && !folder.mkdirs()) {
			return FATAL;
		}
		File target = new File(folder, fileName);
		File part = new File(folder, fileName + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(120000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return RETRY;
			}
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1;) {
					out.write(buffer, 0, n);
				}
			}
		} catch (IOException e) {
			part.delete();
			return RETRY;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		target.delete();
		return part.renameTo(target) ? DONE : FATAL;
	}

	/** A page already on disk with the expected size is not fetched again. */
	public static int downloadPage(String dir, String fileName, String url, long size) {
		File page = new File(dir, fileName);
		if (page.isFile() && size > 0 && page.length() == size) {
			return DONE;
		}
		return download(dir, fileName, url);
	}

	public static void deleteRecursively(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursively(child);
			}
		}
		file.delete();
	}
}
