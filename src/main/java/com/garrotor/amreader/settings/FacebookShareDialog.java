package com.garrotor.amreader.settings;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.garrotor.amreader.settings.facebook.FacebookSession;

import java.io.IOException;

/**
 * Shares a post to Facebook (SocialShareDialog): posts it to the user's feed with the saved
 * Facebook session, the image as the post's picture. Without a valid session the Facebook sign-in
 * opens instead.
 */
public class FacebookShareDialog extends SocialShareDialog {

	@Override
	String title() {
		return "reader_share_facebook";
	}

	@Override
	void share(String post, String image) {
		final Context context = getActivity().getApplicationContext();
		final FacebookSession session = new SettingsStore(context).getFacebookSession();
		if (session == null) {
			startActivity(new Intent(getActivity(), LoginActivityFacebook.class));
			return;
		}
		final Bundle params = new Bundle();
		params.putString("message", post);
		if (image != null && !image.isEmpty()) {
			params.putString("picture", image);
		}
		new AsyncTask<Void, Void, String>() {
			/** null when posted, else Facebook's reason. */
			@Override
			protected String doInBackground(Void... none) {
				try {
					session.request("me/feed", params, "POST");
					return null;
				} catch (IOException e) {
					e.printStackTrace();
					return e.getMessage() == null ? "" : e.getMessage();
				}
			}

			@Override
			protected void onPostExecute(String failure) {
				showPosted(context, title(), failure);
			}
		}.execute();
	}
}
