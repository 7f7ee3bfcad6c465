package com.garrotor.amreader.settings;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garrotor.amreader.AppConfig;

/**
 * The web client of Twitter's sign-in page: shows the progress bar while a page loads, and catches
 * the page's redirect to the app's callback address. With a verifier for the current request token
 * the sign-in goes on in TwitterLoginTask; a refusal (no verifier) closes the screen.
 */
class TwitterWebViewClient extends WebViewClient {

	private final LoginActivityTwitter owner;

	public TwitterWebViewClient(LoginActivityTwitter owner) {
		this.owner = owner;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url == null || AppConfig.twitterCallbackUrl == null
				|| !url.startsWith(AppConfig.twitterCallbackUrl)) {
			return false;
		}
		Uri uri = Uri.parse(url);
		String verifier = uri.getQueryParameter("oauth_verifier");
		String token = uri.getQueryParameter("oauth_token");
		if (verifier != null && owner.requestToken != null
				&& owner.requestToken.getToken().equals(token)) {
			new TwitterLoginTask(owner, verifier).execute();
		} else {
			owner.finish();
		}
		return true;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		owner.progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		owner.progressBar.setVisibility(View.GONE);
	}
}
