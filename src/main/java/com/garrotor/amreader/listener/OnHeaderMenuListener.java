package com.garrotor.amreader.listener;

/**
 * The reader header's buttons: back to the issue list, the contents, bookmark and search panels,
 * and a tap on the header's empty space.
 */
public interface OnHeaderMenuListener {
	void onIssueListClick();
	void onContentClick();
	void onBookmarkToolbar();
	void onSearchClick();
	void onEmptyAction();
}
