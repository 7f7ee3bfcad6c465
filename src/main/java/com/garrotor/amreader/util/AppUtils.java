package com.garrotor.amreader.util;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;

import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.ViewMode;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.model.Section;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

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

	/** The name a downloaded file is kept under: the last segment of its URL. */
	public static String getFileName(String url) {
		return FileUtils.getFileName(url);
	}

	public static int getResourceId(String name, String type) {
		return ReaderApplication.resources.getIdentifier(name, type, ReaderApplication.packageName);
	}

	public static boolean isNetworkAvailable() {
		return ReaderApplication.isNetworkAvailable;
	}

	public static boolean isConnected() {
		return ReaderApplication.isNetworkAvailable;
	}

	public static float dpToPx(float dp, Context context) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	/** The hex MD5 of the text. */
	public static String hash(String text) throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes());
		return String.format("%032x", new BigInteger(1, digest));
	}

	/** The issue's properties as a JSON object; empty when there are none. */
	public static JSONObject parseProperties(String properties) {
		try {
			return properties == null || properties.isEmpty() ? new JSONObject() : new JSONObject(properties);
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	/** The items an issue's download has: one per page (text mode queues none) and one per story. */
	public static int countDownloadTasks(Issue issue) {
		int tasks = issue.getPages() == null || AppConfig.viewMode == ViewMode.TEXT_MODE ? 0 : issue.getPages().size();
		if (issue.getSections() != null) {
			for (Section section : issue.getSections()) {
				tasks += section.getStories() == null ? 0 : section.getStories().size();
			}
		}
		return tasks;
	}

	/** The resource a theme attribute of the context points at, or 0. */
	public static int getAttrResourceId(Context context, String name, String type) {
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(getResourceId(name, type), value, true);
		return value.resourceId;
	}

	public static void setSoftInputMode(Activity activity, int mode) {
		activity.getWindow().setSoftInputMode(mode);
	}
}
