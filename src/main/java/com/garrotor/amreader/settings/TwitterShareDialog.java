package com.garrotor.amreader.settings;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * Shares a post to Twitter (SocialShareDialog): tweets its text with the saved Twitter sign-in.
 * Without one the Twitter sign-in opens instead.
 */
public class TwitterShareDialog extends SocialShareDialog {

	@Override
	String title() {
		return "reader_share_twitter";
	}

	@Override
	void share(final String post, String image) {
		final Context context = getActivity().getApplicationContext();
		final Twitter twitter = new SettingsStore(context).getTwitter();
		if (twitter == null) {
			startActivity(new Intent(getActivity(), LoginActivityTwitter.class));
			return;
		}
		new AsyncTask<Void, Void, String>() {
			/** null when posted, else Twitter's reason. */
			@Override
			protected String doInBackground(Void... none) {
				try {
					twitter.updateStatus(post);
					return null;
				} catch (TwitterException e) {
					e.printStackTrace();
					return e.getErrorMessage() != null ? e.getErrorMessage() : "";
				}
			}

			@Override
			protected void onPostExecute(String failure) {
				showPosted(context, title(), failure);
			}
		}.execute();
	}
}
