package com.garrotor.amreader.settings.facebook;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.android.Facebook;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * The user's Facebook session over the Facebook SDK: signs in, keeps the access token that
 * SettingsStore saves and restores, and sends the Graph API requests of the login task and the
 * share dialog.
 */
public class FacebookSession {

	private final Facebook facebook;

	public FacebookSession(String appId) {
		facebook = new Facebook(appId);
	}

	/** Signs in; the listener hears how it ended, and on success this session holds the token. */
	public void authorize(Activity activity, String[] permissions, Facebook.DialogListener listener) {
		facebook.authorize(activity, permissions, listener);
	}

	public String getAccessToken() {
		return facebook.getAccessToken();
	}

	public void setAccessToken(String token) {
		facebook.setAccessToken(token);
	}

	/** When the token expires, in milliseconds since the epoch; 0 = never. */
	public long getAccessExpires() {
		return facebook.getAccessExpires();
	}

	public void setAccessExpires(long time) {
		facebook.setAccessExpires(time);
	}

	/** A token that has not expired. */
	public boolean isSessionValid() {
		return facebook.isSessionValid();
	}

	/**
	 * Sends a Graph API request off the main thread and returns its answer. An error answer, such
	 * as a refused token, is thrown with Facebook's message.
	 */
	public JSONObject request(String graphPath, Bundle params, String httpMethod) throws IOException {
		try {
			JSONObject answer = new JSONObject(facebook.request(graphPath, params, httpMethod));
			if (answer.has("error")) {
				throw new IOException(answer.getJSONObject("error").optString("message"));
			}
			return answer;
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}
}
