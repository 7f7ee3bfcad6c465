package com.garrotor.amreader.fragment;

import android.support.v4.app.Fragment;

/**
 * A panel of the reader screen, shown over the pages in the activity's fragment container under
 * one of the TAG_* tags. isOpen tells whether a panel is showing; DownloadDispatcher clears it
 * when it opens an issue.
 */
public class ReaderFragment extends Fragment {

	public static final String TAG_CONTENT = "reader_content";
	public static final String TAG_BOOKMARK = "reader_bookmark";
	public static final String TAG_SEARCH = "reader_search";

	public static boolean isOpen = false;

	// the panel showing, if any
	private static ReaderFragment shown;

	@Override
	public void onResume() {
		super.onResume();
		setShown(!isHidden());
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		setShown(!hidden);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		setShown(false);
	}

	private void setShown(boolean showing) {
		if (showing) {
			shown = this;
			isOpen = true;
		} else if (shown == this) {
			shown = null;
			isOpen = false;
		}
	}
}
