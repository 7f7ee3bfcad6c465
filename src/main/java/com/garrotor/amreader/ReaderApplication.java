package com.garrotor.amreader;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.garrotor.amreader.analytics.Analytics;
import com.garrotor.amreader.database.ReaderDatabase;
import com.garrotor.amreader.model.DownloadItem;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.model.IssueList;
import com.garrotor.amreader.model.Settings;
import com.garrotor.amreader.settings.SettingsStore;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The application: sets, before any screen runs, the values the screens read first, and keeps the
 * session's shared state: the object cache, the state of each issue (preparing, downloading,
 * failed, ...), download progress and download items.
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
	public static String publicationId = "amreader";
	public static String publicationName = "AM Reader";

	// Kept current by a connectivity receiver.
	public static boolean isNetworkAvailable = true;
	// Issues are kept for reading offline: their ads come down with them, before the issue.
	public static boolean offline = true;
	// True while one of the app's screens is started.
	public static boolean isForeground;

	// The session, read from SettingsStore by refreshSession.
	public static boolean loggedIn;
	public static String userName = "Anonymous";
	// The signed-in user (Context's own getUserId is the Android user's number). Null while no
	// user is signed in.
	public static String userId;
	public static boolean addingAccount;
	// The payment gateway's client token for the card form; "" until the backend hands one out.
	public static String braintreeKey = "";

	// Reader options.
	public static boolean linksEnabled = true;
	// A story's file: issue id, story id and file name.
	public static String thumbnailPathFormat;
	public static String thumbnailUrlFormat;
	public static boolean forceTextMode;

	private int screenHeight;
	private String authToken;
	private Context context;
	private Issue currentIssue;
	private String currentIssueId;
	private Settings settings = new Settings();
	private ThemeColors themeColors;
	private int startedScreens;

	private final Map<Object, Object> cache = new HashMap<Object, Object>();
	private final Map<String, ArrayList<DownloadItem>> downloadItems = new HashMap<String, ArrayList<DownloadItem>>();
	private final ArrayList<String> downloadingIds = new ArrayList<String>();
	private final ArrayList<String> queuedIds = new ArrayList<String>();
	private final ArrayList<String> pausedIds = new ArrayList<String>();
	private final ArrayList<String> preparingIds = new ArrayList<String>();
	private final ArrayList<String> failedIds = new ArrayList<String>();
	private final ArrayList<String> unpackingIds = new ArrayList<String>();
	private final ArrayList<String> deletingIds = new ArrayList<String>();
	private final ArrayList<String> readingIds = new ArrayList<String>();
	private final ArrayList<String> pendingIds = new ArrayList<String>();
	private final ArrayList<String> outdatedIds = new ArrayList<String>();
	private final ArrayList<String> partialIds = new ArrayList<String>();
	private ArrayList<String> purchasedIds = new ArrayList<String>();
	// Per issue: pages downloaded, items downloaded, and items to download.
	private final Map<String, Integer> downloadedPages = new HashMap<String, Integer>();
	private final Map<String, Integer> downloadedItems = new HashMap<String, Integer>();
	private final Map<String, Integer> taskCounts = new HashMap<String, Integer>();

	public static ReaderApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// twitter4j takes its client and addresses from AppConfig, through this factory.
		System.setProperty("twitter4j.configurationFactory", "com.garrotor.amreader.settings.TwitterConfiguration");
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

		thumbnailPathFormat = getIssuesDirectory() + "/%s/%s/%s";
		thumbnailUrlFormat = "file://" + thumbnailPathFormat;

		database = ReaderDatabase.getInstance(this);
		purchasedIds = database.getPurchasedIssueIds();
		refreshSession();

		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				NetworkInfo network = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
				isNetworkAvailable = network != null && network.isConnected();
			}
		}, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityStarted(Activity activity) {
				isForeground = ++startedScreens > 0;
			}

			public void onActivityStopped(Activity activity) {
				isForeground = --startedScreens > 0;
			}

			public void onActivityCreated(Activity activity, Bundle state) {
			}

			public void onActivityResumed(Activity activity) {
			}

			public void onActivityPaused(Activity activity) {
			}

			public void onActivitySaveInstanceState(Activity activity, Bundle state) {
			}

			public void onActivityDestroyed(Activity activity) {
			}
		});
		Analytics.sendAppLoad();
	}

	// Device and screen.

	public boolean isPhone() {
		return isMobile;
	}

	public boolean isTablet() {
		return !isMobile;
	}

	/** Phones show the card form in collapsible parts. */
	public boolean isSmallScreen() {
		return isMobile;
	}

	/** Whether the device holds an account of the type, e.g. "com.google". */
	public boolean hasAccountType(String accountType) {
		return AccountManager.get(this).getAccountsByType(accountType).length > 0;
	}

	/** Story pages get a wide layout on tablets. */
	public boolean isWideLayout() {
		return isTablet();
	}

	/** The home screen moves between its screens with the side menu. */
	public boolean isSlideMode() {
		return true;
	}

	/** The home menu's About entry is a text button, with no image to hand. */
	public ImageView getAboutButtonImage() {
		return null;
	}

	public boolean isLandscape() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	/** The context of the screen that opened a dialog last. */
	public void setContext(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	/** The theme's colours and icons, read from the app's theme on first use. */
	public ThemeColors getThemeColors() {
		if (themeColors == null) {
			themeColors = new ThemeColors(this);
		}
		return themeColors;
	}

	// Session.

	/** Reads the signed-in user from the saved settings. */
	public void refreshSession() {
		SettingsStore store = new SettingsStore(this);
		authToken = store.getAuthToken();
		userId = store.getUserId();
		loggedIn = authToken != null;
		userName = loggedIn ? store.getUserName() : "Anonymous";
		// the card payments' account, read as an AuthInfo by the payment requests
		cache.put("authen.braintree", store.getBraintreeAccount());
	}

	/** Signs the user out. */
	public void clearSession() {
		new SettingsStore(this).clearSession();
		refreshSession();
	}

	public String getAuthToken() {
		return authToken;
	}

	public boolean isTrackingAccountAdd() {
		return addingAccount;
	}

	/** Whether the issue list says the user subscribes. */
	public boolean hasSubscription() {
		IssueList list = (IssueList) cache.get("issue.list.key");
		return list != null && list.isSubscriber();
	}

	/** Sets whether issues open in text mode only. */
	public void setForceTextMode(boolean textModeOnly) {
		forceTextMode = textModeOnly;
	}

	public Settings getSettings() {
		return settings;
	}

	// Paths. Everything lives under the app's files folder; web views load it as file:// URLs.

	public String getStoragePath() {
		return getFilesDir().getPath();
	}

	public String getIssuesDirectory() {
		return getStoragePath() + "/Issue";
	}

	public String getIssuesPath() {
		return getIssuesDirectory();
	}

	public String getIssueDirectory(String issueId) {
		return getIssuesDirectory() + "/" + issueId;
	}

	public String getIssueFolder(String issueId) {
		return getIssueDirectory(issueId);
	}

	/** The folder the design pack is unpacked in. */
	public String getContentPath() {
		return getStoragePath();
	}

	public String getContentBasePath() {
		return "file://" + getContentPath();
	}

	public String getBaseUrl() {
		return "file://" + getStoragePath();
	}

	public String getContentRoot() {
		return getBaseUrl();
	}

	/** Covers are kept in each issue's folder. */
	public String getCoverRoot() {
		return "file://" + getIssuesDirectory();
	}

	public String getCoverBaseUrl() {
		return getCoverRoot();
	}

	public String getCachePath() {
		return getCacheDir().getPath();
	}

	// The object cache: the issue list under "issue.list.key", loaded issues under "issue" + id,
	// and the other objects screens share.

	/** The issues in the object cache (the list and each loaded issue); clear() forgets them. */
	public Collection<Object> getIssueCache() {
		return new AbstractCollection<Object>() {
			@Override
			public Iterator<Object> iterator() {
				return issueKeys().iterator();
			}

			@Override
			public int size() {
				return issueKeys().size();
			}

			@Override
			public void clear() {
				cache.keySet().removeAll(issueKeys());
			}
		};
	}

	private List<Object> issueKeys() {
		List<Object> keys = new ArrayList<Object>();
		for (Object key : cache.keySet()) {
			if (key instanceof String && ((String) key).startsWith("issue")) {
				keys.add(key);
			}
		}
		return keys;
	}

	public static Map<Object, Object> getCache() {
		return instance.cache;
	}

	public Object getCache(String key) {
		return cache.get(key);
	}

	public void putCache(String key, Object value) {
		cache.put(key, value);
	}

	public void removeCache(String key) {
		cache.remove(key);
	}

	public Object getObject(String key) {
		return cache.get(key);
	}

	public Object getCachedObject(Object key) {
		return cache.get(key);
	}

	public void putCachedObject(String key, Object value) {
		cache.put(key, value);
	}

	public void removeCachedObject(Object key) {
		cache.remove(key);
	}

	public Object getCached(String key) {
		return cache.get(key);
	}

	public void putCached(String key, Object value) {
		cache.put(key, value);
	}

	public void deleteIssueCache(String issueId) {
		cache.remove("issue" + issueId);
	}

	/** The issue open in the reader. */
	public Issue getCurrentIssue() {
		return currentIssue;
	}

	public void setCurrentIssue(Issue issue) {
		currentIssue = issue;
	}

	public void setCurrentIssueId(String issueId) {
		currentIssueId = issueId;
	}

	// Downloaded and purchased issues.

	public ArrayList<String> getDownloadedIssueIds() {
		return database.getDownloadedIssueIds();
	}

	public ArrayList<String> getCompletedIssueIds() {
		return getDownloadedIssueIds();
	}

	public ArrayList<String> getFinishedIds() {
		return getDownloadedIssueIds();
	}

	/** The downloaded issues, waiting on the device to be read. */
	public ArrayList<String> getWaitingIssues() {
		return getDownloadedIssueIds();
	}

	public boolean isDownloaded(String issueId) {
		return getDownloadedIssueIds().contains(issueId);
	}

	/** The downloaded issues, for the storage screen. */
	public ArrayList<Issue> getStorage() {
		ArrayList<Issue> issues = new ArrayList<Issue>();
		for (String issueId : getDownloadedIssueIds()) {
			Issue issue = database.getIssueById(issueId);
			if (issue != null) {
				issues.add(issue);
			}
		}
		return issues;
	}

	public ArrayList<String> getPreviewIssueIds() {
		return database.getDownloadedPreviewIds();
	}

	public void setEntitlements(ArrayList<String> issueIds) {
		purchasedIds = issueIds == null ? new ArrayList<String>() : issueIds;
	}

	public ArrayList<String> getPurchasedIssueIds() {
		return purchasedIds;
	}

	public ArrayList<String> getPurchasedIssues() {
		return purchasedIds;
	}

	public boolean isPurchased(String issueId) {
		return purchasedIds.contains(issueId);
	}

	// The state of each issue in the list.

	public ArrayList<String> getDownloadingIds() {
		return downloadingIds;
	}

	public ArrayList<String> getDownloadingIssues() {
		return downloadingIds;
	}

	public ArrayList<String> getDownloadTaskIds() {
		return downloadingIds;
	}

	/** The issue's download has started. */
	public void addActiveIssue(String issueId) {
		add(downloadingIds, issueId);
	}

	public void removeDownloading(String issueId) {
		downloadingIds.remove(issueId);
	}

	public void clearDownloadState(String issueId) {
		downloadingIds.remove(issueId);
	}

	public void clearDownloadingIssues() {
		downloadingIds.clear();
	}

	public ArrayList<String> getQueuedIssues() {
		return queuedIds;
	}

	public void clearQueuedIssues() {
		queuedIds.clear();
	}

	public ArrayList<String> getPausedIssues() {
		return pausedIds;
	}

	public ArrayList<String> getPreparingIds() {
		return preparingIds;
	}

	public void removePreparing(String issueId) {
		preparingIds.remove(issueId);
	}

	public ArrayList<String> getFailedIds() {
		return failedIds;
	}

	public void markFailed(String issueId) {
		add(failedIds, issueId);
	}

	/** Forgets that the issue failed or was being prepared: its download starts afresh. */
	public void clearIssueStatus(String issueId) {
		failedIds.remove(issueId);
		preparingIds.remove(issueId);
	}

	public ArrayList<String> getUnpackingIds() {
		return unpackingIds;
	}

	public void clearUnpackingState(String issueId) {
		unpackingIds.remove(issueId);
	}

	public ArrayList<String> getDeletingIds() {
		return deletingIds;
	}

	public void clearDeleteState(String issueId) {
		deletingIds.remove(issueId);
	}

	/** The issues opened in the reader. */
	public ArrayList<String> getReadingIds() {
		return readingIds;
	}

	public void markIssueOpened(String issueId) {
		add(readingIds, issueId);
	}

	/** The issues waiting for a purchase to complete. */
	public ArrayList<String> getPendingIds() {
		return pendingIds;
	}

	public void clearPendingState(String issueId) {
		pendingIds.remove(issueId);
	}

	public void clearPurchaseState(String issueId) {
		pendingIds.remove(issueId);
	}

	/** Downloaded issues whose content changed on the server. */
	public ArrayList<String> getOutdatedIssues() {
		return outdatedIds;
	}

	public void removeOutdatedIssue(String issueId) {
		outdatedIds.remove(issueId);
	}

	/** Issues downloaded as a preview: only their preview pages. */
	public ArrayList<String> getPartialIssues() {
		return partialIds;
	}

	/** Forgets the state of every issue (not the downloaded files). */
	public void clearIssueState() {
		for (ArrayList<String> ids : new ArrayList[] { preparingIds, failedIds, unpackingIds, deletingIds,
				readingIds, pendingIds }) {
			ids.clear();
		}
		downloadedPages.clear();
		downloadedItems.clear();
		taskCounts.clear();
	}

	/** Takes up the downloads the last run left unfinished, saved as its download queue. */
	public void initData() {
		for (String issueId : new SettingsStore(this).getDownloadQueue()) {
			add(downloadingIds, issueId);
		}
	}

	/** Saves the issues being downloaded as the download queue of the next run. */
	public void saveState() {
		new SettingsStore(this).saveDownloadQueue(downloadingIds);
	}

	/** After issues were deleted: the saved download queue lists only what still downloads. */
	public void refreshIssues() {
		saveState();
	}

	// Download progress.

	/** Pages of the issue downloaded so far. */
	public int getDownloaded(String issueId) {
		return count(downloadedPages, issueId);
	}

	public void setDownloaded(String issueId, int pages) {
		downloadedPages.put(issueId, pages);
	}

	public Integer getDownloadedPageCount(String issueId) {
		return getDownloaded(issueId);
	}

	public void resetProgress(String issueId) {
		downloadedPages.remove(issueId);
	}

	/** Items of the issue downloaded so far. */
	public int getTotal(String issueId) {
		return count(downloadedItems, issueId);
	}

	/** Sets the items downloaded so far; the caller adds the new ones to getTotal. */
	public void setTotal(String issueId, int items) {
		downloadedItems.put(issueId, items);
	}

	public int getDownloadProgress(String issueId) {
		return getTotal(issueId);
	}

	public int getDownloadedCount(String issueId) {
		return getTotal(issueId);
	}

	public void resetTotal(String issueId) {
		downloadedItems.remove(issueId);
	}

	public void resetIssueProgress(String issueId) {
		downloadedPages.remove(issueId);
		downloadedItems.remove(issueId);
	}

	/** Items the issue's download has in all. */
	public int getMaxProgress(String issueId) {
		return count(taskCounts, issueId);
	}

	public void setTaskCount(String issueId, int items) {
		taskCounts.put(issueId, items);
	}

	// Download items, per issue.

	public Map<String, ArrayList<DownloadItem>> getDownloadItems() {
		return downloadItems;
	}

	public Map<String, ArrayList<DownloadItem>> getDownloads() {
		return downloadItems;
	}

	public Map<String, ArrayList<DownloadItem>> getStoryDownloads() {
		return downloadItems;
	}

	/** The item of the story in the list, or null. */
	public DownloadItem findDownloadItem(ArrayList<DownloadItem> items, String storyId) {
		if (items != null) {
			for (DownloadItem item : items) {
				if (storyId != null && storyId.equals(item.getStoryId())) {
					return item;
				}
			}
		}
		return null;
	}

	public DownloadItem findStoryDownload(ArrayList<DownloadItem> items, String storyId) {
		return findDownloadItem(items, storyId);
	}

	private static void add(ArrayList<String> ids, String id) {
		if (!ids.contains(id)) {
			ids.add(id);
		}
	}

	private static int count(Map<String, Integer> counts, String issueId) {
		Integer count = counts.get(issueId);
		return count == null ? 0 : count;
	}
}
