/*
 * Passes a Bundle through a background step unchanged, then on the main thread shows
 * HomeActivity's viewer fragment with it.
 */
package com.garrotor.amreader.activity;

import android.os.AsyncTask;
import android.os.Bundle;

import com.garrotor.amreader.view.SlidingMenuItems;

class BundleOpenTask extends AsyncTask<Bundle, Void, Bundle> {
	final HomeActivity homeActivity;
	
	BundleOpenTask(HomeActivity homeActivity) {
		this.homeActivity = homeActivity;
	}

	@Override
	protected Bundle doInBackground(Bundle... params) {
		// Only the first bundle is used; any further ones are ignored.
		return params[0];
	}

	@Override
	protected void onPostExecute(Bundle b) {
		homeActivity.showFragment(SlidingMenuItems.VIEWER, b,false);
		super.onPostExecute(b);
	}
	
}
