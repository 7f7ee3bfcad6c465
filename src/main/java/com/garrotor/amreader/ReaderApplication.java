package com.garrotor.amreader;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.garrotor.amreader.analytics.Analytics;
import com.garrotor.amreader.database.ReaderDatabase;
import com.garrotor.amreader.model.DownloadItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The application: sets, before any screen runs, the values the screens read first, and keeps the
 * session's shared state (object cache, issue id lists, download items).
 */
public class ReaderApplication extends Application {

	private static ReaderApplication instance;

	public static Resources resources;
	public static String packageName;
	// The same values under the names some screens use.
	public static Resources appResources;
	public static String appPackageName;

	// "small", "normal", "large" or "xlarge"; interned literals, since some callers compare with ==.
	public static String screenSize = "normal";
	public static int screenWidth;
	public static boolean isMobile = true;
	// Phones are device type 0 for the backend, tablets 1.
	public static boolean useDeviceTypeZero = true;

	public static ReaderDatabase database;
	public static String deviceId;
	// The signed-in user (Context's own getUserId is the Android user's number). Null while no
	// user is signed in.
	public static String userId;
	public static String publicationId = "amreader";
	public static String publicationName = "AM Reader";

	private int screenHeight;
	// Null while no user is signed in.
	private String authToken;

	private final Map<Object, Object> cache = new HashMap<Object, Object>();
	private final Map<String, ArrayList<DownloadItem>> downloadItems = new HashMap<String, ArrayList<DownloadItem>>();
	private final ArrayList<String> downloadingIds = new ArrayList<String>();
	private final ArrayList<String> queuedIds = new ArrayList<String>();
	private final ArrayList<String> pausedIds = new ArrayList<String>();
	private ArrayList<String> downloadedIds = new ArrayList<String>();

	public static ReaderApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		resources = appResources = getResources();
		packageName = appPackageName = getPackageName();

		DisplayMetrics metrics = resources.getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		ReaderActivity.density = ReaderActivity.screenDensity = metrics.density;
		switch (resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
				screenSize = "small";
				break;
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				screenSize = "large";
				break;
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				screenSize = "xlarge";
				break;
			default:
				screenSize = "normal";
		}
		isMobile = useDeviceTypeZero = screenSize == "small" || screenSize == "normal";

		SharedPreferences prefs = getSharedPreferences("device", MODE_PRIVATE);
		deviceId = prefs.getString("device_id", null);
		if (deviceId == null) {
			deviceId = UUID.randomUUID().toString();
			prefs.edit().putString("device_id", deviceId).commit();
		}

		database = ReaderDatabase.getInstance(this);
		refreshIssues();
		Analytics.sendAppLoad();
	}

	public boolean isPhone() {
		return isMobile;
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	public String getAuthToken() {
		return authToken;
	}

	public String getStoragePath() {
		return getFilesDir().getPath();
	}

	public String getIssuesDirectory() {
		return getStoragePath() + "/Issue";
	}

	// The object cache: loaded issues under "issue" + id, and the other objects screens share.

	public Map<Object, Object> getIssueCache() {
		return cache;
	}

	public Object getObject(String key) {
		return cache.get(key);
	}

	public Object getCachedObject(Object key) {
		return cache.get(key);
	}

	public void removeCachedObject(Object key) {
		cache.remove(key);
	}

	// Issue id lists.

	public ArrayList<String> getPurchasedIssues() {
		return database.getPurchasedIssueIds();
	}

	public ArrayList<String> getDownloadingIssues() {
		return downloadingIds;
	}

	public ArrayList<String> getDownloadTaskIds() {
		return downloadingIds;
	}

	public ArrayList<String> getQueuedIssues() {
		return queuedIds;
	}

	public ArrayList<String> getPausedIssues() {
		return pausedIds;
	}

	/** The downloaded issues, waiting on the device to be read. */
	public ArrayList<String> getWaitingIssues() {
		return downloadedIds;
	}

	public void clearDownloadingIssues() {
		downloadingIds.clear();
	}

	public void clearQueuedIssues() {
		queuedIds.clear();
	}

	/** Reloads the downloaded issues from the database. */
	public void refreshIssues() {
		downloadedIds = database.getDownloadedIssueIds();
	}

	public Map<String, ArrayList<DownloadItem>> getDownloadItems() {
		return downloadItems;
	}
}
