/*
 * Unpacks each zip entry into the destination folder, creating folders as needed and copying bytes
 * through one 8 KB buffer. It returns true once the whole archive is read and false at the first
 * I/O error, leaving any files already written.
 */
package com.garrotor.amreader.executor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip file into a folder. Entries that would land outside the folder are skipped.
 */
public class Unzipper {

	public boolean unzip(String zipPath, String destDir) {
		File dest = new File(destDir);
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipPath))) {
			// The trailing separator makes the prefix test exact: with root "/data/out/",
			// "/data/outside/x" fails, and so does an entry resolving to the folder itself.
			String root = dest.getCanonicalPath() + File.separator;
			byte[] buffer = new byte[8192];
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				File file = new File(dest, entry.getName());
				if (!file.getCanonicalPath().startsWith(root)) {
					continue;
				}
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(file)) {
					// read returns -1 at the end of the current entry, not of the archive.
					for (int n; (n = zip.read(buffer)) != -1;) {
						out.write(buffer, 0, n);
					}
				}
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
