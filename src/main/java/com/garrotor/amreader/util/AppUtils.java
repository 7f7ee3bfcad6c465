package com.garrotor.amreader.util;

import com.garrotor.amreader.ReaderApplication;

/**
 * Small helpers shared by the screens and the data layer.
 */
public class AppUtils {

	/** The device's unique id, sent to the backend. */
	public static String getUdid() {
		return ReaderApplication.deviceId;
	}

	/**
	 * The local name of a downloaded file: the last segment of its URL. The story templates load
	 * it from the folder the file was downloaded to.
	 */
	public static String convertUrl(String url) {
		return FileUtils.getFileName(url);
	}
}
