package com.garrotor.amreader.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.garrotor.amreader.R;

/**
 * The launcher screen: hosts the app's screens, one fragment per SlidingMenuItems tag, in one
 * container.
 */
public class HomeActivity extends KillBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerFinishReceiver();
		setContentView(R.layout.activity_home);
	}

	@Override
	protected void onDestroy() {
		unregisterFinishReceiver();
		super.onDestroy();
	}

	/** The fragment shown under a tag, or null for a tag that has none. */
	Fragment createFragment(String tag) {
		return null;
	}

	/**
	 * Shows the fragment under tag with the given arguments, hiding the others. A fragment already
	 * shown under that tag is kept; its arguments are updated when args is given.
	 */
	void showFragment(String tag, Bundle args, boolean addToBackStack) {
		FragmentManager manager = getSupportFragmentManager();
		Fragment fragment = manager.findFragmentByTag(tag);
		FragmentTransaction transaction = manager.beginTransaction();
		if (fragment == null) {
			fragment = createFragment(tag);
			if (fragment == null) {
				return;
			}
			fragment.setArguments(args);
			transaction.add(R.id.content_frame, fragment, tag);
		} else {
			if (args != null && fragment.getArguments() != null) {
				fragment.getArguments().putAll(args);
			}
			transaction.show(fragment);
		}
		if (manager.getFragments() != null) {
			for (Fragment other : manager.getFragments()) {
				if (other != null && other != fragment) {
					transaction.hide(other);
				}
			}
		}
		if (addToBackStack) {
			transaction.addToBackStack(tag);
		}
		transaction.commit();
	}
}
