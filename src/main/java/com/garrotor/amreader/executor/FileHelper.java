package com.garrotor.amreader.executor;

import com.garrotor.amreader.util.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Makes the download folders and writes the text files of an issue.
 */
public class FileHelper {

	/** Creates parent/child when missing and returns its path. */
	public String getDir(String parent, String child) {
		File dir = new File(parent, child);
		dir.mkdirs();
		return dir.getPath();
	}

	public void writeFile(String dir, String name, String content) {
		try {
			FileUtils.writeFile(content == null ? "" : content, dir, name);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
