package com.garrotor.amreader.fragment;

import android.os.Bundle;
import android.view.View;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.model.Issue;

/**
 * The reader's contents panel: ZinioContentFragment for the issue open in the reader, loaded
 * again if the reader has moved to another issue since. While it shows, the header's contents
 * button shows selected.
 */
public class ContentsFragment extends ZinioContentFragment {

	private View headerButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (issueId == null) {
			issueId = readerIssueId();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		markHeaderButton(!isHidden());
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		markHeaderButton(!hidden);
		String current = readerIssueId();
		if (!hidden && current != null && !current.equals(issueId)) {
			issueId = current;
			loadContent();
		}
	}

	public void setHeaderButton(View button) {
		headerButton = button;
		markHeaderButton(isAdded() && !isHidden());
	}

	/**
	 * Closes the panel; the reader calls it when it goes back to the issue list.
	 */
	public void closePanel() {
		if (isAdded() && !isHidden()) {
			getFragmentManager().beginTransaction().hide(this).commitAllowingStateLoss();
		}
		markHeaderButton(false);
	}

	private void markHeaderButton(boolean selected) {
		if (headerButton != null) {
			headerButton.setSelected(selected);
		}
	}

	private static String readerIssueId() {
		Issue issue = ReaderApplication.getInstance().getCurrentIssue();
		return issue != null ? issue.getId() : null;
	}
}
