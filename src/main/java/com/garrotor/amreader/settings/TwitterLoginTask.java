package com.garrotor.amreader.settings;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.ReaderApplication;

import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Twitter's OAuth sign-in for LoginActivityTwitter, one step per task, off the main thread.
 * Without a verifier it gets a request token and opens Twitter's sign-in page in the screen's web
 * view. With the verifier that the page's callback carries (see TwitterWebViewClient) it trades
 * the request token for the access token, saves it and closes the screen.
 */
class TwitterLoginTask extends AsyncTask<Void, Void, Object> {

	private final LoginActivityTwitter owner;
	private final String verifier;

	public TwitterLoginTask(LoginActivityTwitter owner) {
		this(owner, null);
	}

	public TwitterLoginTask(LoginActivityTwitter owner, String verifier) {
		this.owner = owner;
		this.verifier = verifier;
	}

	@Override
	protected void onPreExecute() {
		owner.progressBar.setVisibility(View.VISIBLE);
	}

	/** The request token, or the access token when a verifier was given; null on failure. */
	@Override
	protected Object doInBackground(Void... params) {
		try {
			if (verifier == null) {
				return owner.twitter.getOAuthRequestToken(AppConfig.twitterCallbackUrl);
			}
			return owner.twitter.getOAuthAccessToken(owner.requestToken, verifier);
		} catch (TwitterException e) {
			e.printStackTrace();
			return null;
		} catch (IllegalStateException e) {
			// no consumer configured, or no request token to trade
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		if (owner.isFinishing()) {
			return;
		}
		if (result instanceof RequestToken) {
			owner.requestToken = (RequestToken) result;
			owner.webView.loadUrl(owner.requestToken.getAuthenticationURL());
		} else if (result instanceof AccessToken) {
			owner.accessToken = (AccessToken) result;
			owner.helper.saveTwitterToken(owner.accessToken);
			owner.setResult(Activity.RESULT_OK);
			owner.finish();
		} else {
			owner.progressBar.setVisibility(View.GONE);
			Toast.makeText(owner, owner.getString(ReaderApplication.resources.getIdentifier(
					"twitter_login_failed", "string", ReaderApplication.packageName)),
					Toast.LENGTH_LONG).show();
			owner.finish();
		}
	}
}
