package com.garrotor.amreader.settings;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.settings.facebook.FacebookSession;

import java.io.IOException;

/**
 * Finishes a Facebook sign-in: asks Facebook who signed in, which also proves the saved token
 * works, and tells the user. A token Facebook refuses is forgotten again, so that the next share
 * asks to sign in. The login screen closes either way.
 */
class FacebookLoginTask extends AsyncTask<Void, Void, String> {

	private final LoginActivityFacebook owner;
	private final FacebookSession session;
	private final Context context;

	public FacebookLoginTask(LoginActivityFacebook owner, FacebookSession session) {
		this.owner = owner;
		this.session = session;
		context = owner.getApplicationContext();
	}

	/** The signed-in user's name, or null when Facebook refused the token. */
	@Override
	protected String doInBackground(Void... params) {
		try {
			return session.request("me", new Bundle(), "GET").optString("name");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(String name) {
		if (name == null) {
			new SettingsStore(context).clearFacebookSession();
			Toast.makeText(context, context.getString(ReaderApplication.resources.getIdentifier(
					"facebook_login_failed", "string", ReaderApplication.packageName)),
					Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(context, context.getString(ReaderApplication.resources.getIdentifier(
					"facebook_signed_in", "string", ReaderApplication.packageName), name),
					Toast.LENGTH_SHORT).show();
		}
		if (!owner.isFinishing()) {
			owner.finish();
		}
	}
}
