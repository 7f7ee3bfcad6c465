package com.garrotor.amreader.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.model.BraintreeAccount;
import com.garrotor.amreader.model.DownloadItem;
import com.garrotor.amreader.model.Page;
import com.garrotor.amreader.model.Settings;
import com.garrotor.amreader.settings.facebook.FacebookSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

/**
 * The app's saved settings and download state, kept in its shared preferences: the download
 * queue, each issue's downloaded item count and failed items, the reader's font size and the
 * social sessions.
 */
public class SettingsStore {

	private static final String QUEUE = "download_queue";
	private final SharedPreferences prefs;

	public SettingsStore(Context context) {
		prefs = context.getSharedPreferences("reader_settings", Context.MODE_PRIVATE);
	}

	/** Ids of the issues whose download was going on, in order. */
	public ArrayList<String> getDownloadQueue() {
		ArrayList<String> ids = new ArrayList<String>();
		for (String id : prefs.getString(QUEUE, "").split(",")) {
			if (!id.isEmpty()) {
				ids.add(id);
			}
		}
		return ids;
	}

	public void saveDownloadQueue(Collection<String> issueIds) {
		StringBuilder ids = new StringBuilder();
		for (String id : issueIds) {
			ids.append(ids.length() == 0 ? "" : ",").append(id);
		}
		prefs.edit().putString(QUEUE, ids.toString()).commit();
	}

	public int getDownloadedCount(String issueId) {
		return prefs.getInt("downloaded_" + issueId, 0);
	}

	public void saveDownloadedCount(int count, String issueId) {
		prefs.edit().putInt("downloaded_" + issueId, count).commit();
	}

	/** The items of the issue whose download failed, to fetch again. */
	public ArrayList<DownloadItem> loadDownloadItems(String issueId) {
		ArrayList<DownloadItem> items = new ArrayList<DownloadItem>();
		JSONArray saved = failedItems(issueId);
		for (int i = 0; i < saved.length(); i++) {
			JSONObject json = saved.optJSONObject(i);
			DownloadItem item = new DownloadItem();
			item.setIssueId(issueId);
			item.setStoryId(json.optString("storyId", null));
			item.setTargetDir(json.optString("targetDir"));
			item.setUrl(json.optString("url"));
			item.setPosition(json.optString("position"));
			if (json.optBoolean("page")) {
				Page page = new Page();
				page.setIssueId(issueId);
				page.setPageIndex(json.optInt("pageIndex"));
				page.setRemoteUrl(json.optString("url"));
				item.setPage(page);
				item.setPageItem(true);
			} else {
				item.setStoryItem(true);
			}
			items.add(item);
		}
		return items;
	}

	public void saveFailedItem(String issueId, DownloadItem item) {
		JSONArray saved = failedItems(issueId);
		String url = item.isPageItem() ? item.getPage().getPdfUrl() : item.getUrl();
		if (indexOf(saved, url) < 0) {
			try {
				JSONObject json = new JSONObject();
				json.put("url", url);
				json.put("targetDir", item.getTargetDir());
				json.putOpt("storyId", item.getStoryId());
				json.put("position", item.getPosition());
				json.put("page", item.isPageItem());
				if (item.isPageItem()) {
					json.put("pageIndex", item.getPage().getPageIndex());
				}
				saved.put(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			prefs.edit().putString("failed_" + issueId, saved.toString()).commit();
		}
	}

	/** Removes an item that is now downloaded; returns how many failed items are left. */
	public int removeFailedItem(String issueId, DownloadItem item) {
		JSONArray saved = failedItems(issueId);
		int index = indexOf(saved, item.isPageItem() ? item.getPage().getPdfUrl() : item.getUrl());
		if (index >= 0) {
			saved.remove(index);
			prefs.edit().putString("failed_" + issueId, saved.toString()).commit();
		}
		return saved.length();
	}

	/** Forgets the issue's download: takes it out of the queue. */
	public void removeIssue(String issueId) {
		ArrayList<String> queue = getDownloadQueue();
		queue.remove(issueId);
		saveDownloadQueue(queue);
	}

	/** Forgets the issue's downloaded item count and failed items. */
	public void clearIssueState(String issueId) {
		prefs.edit().remove("downloaded_" + issueId).remove("failed_" + issueId).commit();
	}

	public void save(Settings settings) {
		prefs.edit().putString("rss_url", settings.getRssUrl())
				.putString("design_pack_url", settings.getDesignPackUrl()).commit();
	}

	/** The signed-in user's login token, or null when signed out. */
	public String getAuthToken() {
		return prefs.getString("auth_token", null);
	}

	public String getUserId() {
		return prefs.getString("user_id", null);
	}

	public String getUserName() {
		return prefs.getString("user_name", "Anonymous");
	}

	/** Keeps the signed-in user; a null value forgets its part. */
	public void saveSession(String token, String userId, String userName) {
		SharedPreferences.Editor editor = prefs.edit();
		put(editor, "auth_token", token);
		put(editor, "user_id", userId);
		put(editor, "user_name", userName);
		editor.commit();
	}

	/** Signs the user out. */
	public void clearSession() {
		prefs.edit().remove("auth_token").remove("user_id").remove("user_name").remove("braintree_account").commit();
	}

	/** The card payments' account of the signed-in user, or null when none is kept. */
	public BraintreeAccount getBraintreeAccount() {
		String saved = prefs.getString("braintree_account", null);
		if (saved == null) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(saved);
			return new BraintreeAccount(json.getString("accountId"), json.getString("email"),
					json.getString("password"), json.getString("tenantUrl"));
		} catch (JSONException e) {
			return null;
		}
	}

	public void saveBraintreeAccount(BraintreeAccount account) {
		JSONObject json = new JSONObject();
		try {
			json.put("accountId", account.getAccountId()).put("email", account.getEmail())
					.put("password", account.getPassword()).put("tenantUrl", account.getTenantUrl());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		prefs.edit().putString("braintree_account", json.toString()).commit();
	}

	/** The payment gateway's client token, "" when none is kept. */
	public String getBraintreeKey() {
		return prefs.getString("braintree_key", "");
	}

	public void saveBraintreeKey(String key) {
		prefs.edit().putString("braintree_key", key).commit();
	}

	public int getFontSize() {
		return prefs.getInt("font_size", 2);
	}

	public void setFontSize(int size) {
		prefs.edit().putInt("font_size", size).commit();
	}

	public void saveTwitterToken(AccessToken token) {
		prefs.edit().putString("twitter_token", token.getToken()).putString("twitter_secret", token.getTokenSecret()).commit();
	}

	/** The signed-in Twitter client, or null when signed out. */
	public Twitter getTwitter() {
		AccessToken token = getTwitterToken();
		return token == null ? null : new TwitterFactory().getInstance(token);
	}

	public void saveFacebookSession(FacebookSession session) {
		prefs.edit().putString("facebook_token", session.getAccessToken())
				.putLong("facebook_expires", session.getAccessExpires()).commit();
	}

	/** The saved Facebook session, or null when signed out or expired. */
	public FacebookSession getFacebookSession() {
		String token = getFacebookToken();
		if (token == null) {
			return null;
		}
		FacebookSession session = new FacebookSession(AppConfig.facebookAppId);
		session.setAccessToken(token);
		session.setAccessExpires(prefs.getLong("facebook_expires", 0));
		return session.isSessionValid() ? session : null;
	}

	public String getFacebookToken() {
		return prefs.getString("facebook_token", null);
	}

	public void clearFacebookSession() {
		prefs.edit().remove("facebook_token").remove("facebook_expires").commit();
	}

	/** The Twitter session saved at login, or null when signed out. */
	public AccessToken getTwitterToken() {
		String token = prefs.getString("twitter_token", null);
		return token == null ? null : new AccessToken(token, prefs.getString("twitter_secret", ""));
	}

	private static void put(SharedPreferences.Editor editor, String key, String value) {
		if (value == null) {
			editor.remove(key);
		} else {
			editor.putString(key, value);
		}
	}

	private JSONArray failedItems(String issueId) {
		try {
			return new JSONArray(prefs.getString("failed_" + issueId, "[]"));
		} catch (JSONException e) {
			return new JSONArray();
		}
	}

	private static int indexOf(JSONArray items, String url) {
		for (int i = 0; i < items.length(); i++) {
			if (items.optJSONObject(i).optString("url").equals(url)) {
				return i;
			}
		}
		return -1;
	}
}
