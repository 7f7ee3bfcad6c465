package com.garrotor.amreader.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileUtils {

	/**
	 * Lay ten file tu duong dan
	 *
	 * @param path
	 *            duong dan
	 * @return ten file
	 */
	public static String getFileName(String path) {
		// Null or empty input gives "". A path with no '/' is returned whole because lastIndexOf
		// gives -1. A trailing '/' gives "".
		if (path != null && path.length() > 0)
			return path.substring(path.lastIndexOf('/') + 1);
		return "";
	}

	/**
	 * Ghi string vao file
	 *
	 * @param fileContent
	 *            noi dung file
	 * @param filePath
	 *            duong dan file ghi
	 * @param fileName
	 *            ten file ghi
	 * @throws IOException
	 */
	public static void writeFile(String fileContent, String filePath, String fileName) throws IOException {
		synchronized (fileContent) {
			// Missing parent directories are created first.
			new File(filePath).mkdirs();
			File file = new File(filePath, fileName);
			// append is false, so any existing file is overwritten.
			BufferedWriter wr = new BufferedWriter(new FileWriter(file, false));
			try {
				if (fileContent != null)
					wr.write(fileContent);
				else
					wr.write("");
				wr.flush();
			} finally {
				wr.close();
			}
		}
	}

	public static boolean fileExists(String path) {
		return new File(path).exists();
	}
}
