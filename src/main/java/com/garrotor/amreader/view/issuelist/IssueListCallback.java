package com.garrotor.amreader.view.issuelist;

import android.content.Context;
import android.content.res.Resources;
import android.widget.FrameLayout;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.dispatch.HandlerDispatcher;
import com.garrotor.amreader.loader.ContentLoader;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.view.issueitem.IssueOperationListener;

import java.util.ArrayList;

/**
 * The issue list of the home screen: a view that shows one card per issue and that the list
 * fragment, the downloader and the open task update by issue id. Phones and tablets lay the cards
 * out in their own subclass.
 */
public abstract class IssueListCallback extends FrameLayout {

	/** Corner radius and border width of the cards' backgrounds and buttons, in pixels. */
	public static float cornerRadius = 6 * Resources.getSystem().getDisplayMetrics().density;
	public static int borderWidth = Math.max(1, Math.round(Resources.getSystem().getDisplayMetrics().density));

	// True until the list has issues to show.
	private static boolean loading = true;

	protected IssueOperationListener operationListener;
	protected HandlerDispatcher controller;
	protected ContentLoader contentLoader;
	protected ArrayList<Issue> issues = new ArrayList<Issue>();

	public IssueListCallback(Context context, IssueOperationListener listener, HandlerDispatcher controller) {
		super(context);
		this.operationListener = listener;
		this.controller = controller;
		this.contentLoader = ContentLoader.getInstance();
	}

	/**
	 * Whether the list still waits for its issues.
	 */
	public static boolean isLoading() {
		return loading;
	}

	/**
	 * Shows the issues; null while the list is still loading.
	 */
	public void setData(ArrayList<Issue> data) {
		loading = data == null;
		issues = data == null ? new ArrayList<Issue>() : data;
		refresh(true);
	}

	/** The cards are sized from the list's size: they are built again once it has one. */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Called during layout, so the cards are rebuilt right after it.
		post(new Runnable() {
			@Override
			public void run() {
				refresh(true);
			}
		});
	}

	/**
	 * Lays the cards out again when rebuild is true (new issues, new orientation); otherwise reads
	 * every card's state again.
	 */
	public abstract void refresh(boolean rebuild);

	/**
	 * The issue's download stopped or changed: its card shows its state again.
	 */
	public abstract void resetIssue(String issueId);

	/**
	 * Puts the issue in place of the one with its id and shows its card again.
	 */
	public void updateIssue(Issue issue) {
		if (issue == null) {
			return;
		}
		for (int i = 0; i < issues.size(); i++) {
			if (issues.get(i) != null && issues.get(i).getId().equals(issue.getId())) {
				issues.set(i, issue);
			}
		}
		updateItem(issue);
	}

	/**
	 * Lays the issue's card out again for a list of width by height (when both are above zero)
	 * and shows its state again.
	 */
	public abstract void setIssueSize(Issue issue, int width, int height);

	/**
	 * Download progress of the issue: the card shows the items downloaded of the items in all.
	 */
	public void updateProgress(String issueId, int status, int total) {
		showProgress(issueId, ReaderApplication.getInstance().getMaxProgress(issueId), total);
	}

	/**
	 * Scrolls to the issue's card and turns it to its actions.
	 */
	public abstract void selectIssue(String issueId);

	/**
	 * The issue was opened for download: its card shows the download.
	 */
	public void onIssueSelected(String issueId) {
		resetIssue(issueId);
	}

	/**
	 * The card of the issue takes the issue and reads its state again.
	 */
	protected abstract void updateItem(Issue issue);

	/**
	 * The card of the issue shows current of max.
	 */
	protected abstract void showProgress(String issueId, int max, int current);

	/**
	 * The downloaded issues, as the cards read them.
	 */
	protected ArrayList<String> getDownloadedIds() {
		return ReaderApplication.getInstance().getDownloadedIssueIds();
	}

	/**
	 * The purchased issues, as the cards read them.
	 */
	protected ArrayList<String> getPurchasedIds() {
		return ReaderApplication.getInstance().getPurchasedIssueIds();
	}
}
