package com.garrotor.amreader.fragment;

import android.os.Bundle;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.model.Issue;

/**
 * The reader's bookmark panel, and the home screen's Bookmarks list: BookmarkMenuFragment for the
 * issue open in the reader (or in the home screen's viewer). Its list is read again each time it
 * shows, so bookmarks made meanwhile appear.
 */
public class BookmarkFragment extends BookmarkMenuFragment {

	private Issue readerIssue;

	public BookmarkFragment() {
		// BookmarkMenuFragment reads its issue id from the arguments.
		setArguments(new Bundle());
	}

	public void setIssue(Issue issue) {
		readerIssue = issue;
		if (issue != null) {
			getArguments().putString("issueId", issue.getId());
		}
	}

	public static boolean isBookmarked(String issueId, String storyId) {
		return hasBookmark(issueId, storyId);
	}

	/**
	 * Falls back to the reader's issue when the cache does not hold it.
	 */
	@Override
	public void loadIssue(String issueId) {
		super.loadIssue(issueId);
		if (issue == null) {
			issue = readerIssue != null ? readerIssue : ReaderApplication.getInstance().getCurrentIssue();
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden && listView != null) {
			Issue current = ReaderApplication.getInstance().getCurrentIssue();
			if (current != null) {
				issue = current;
			}
			loadBookmarks();
		}
	}
}
