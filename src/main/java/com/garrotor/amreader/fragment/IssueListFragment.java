package com.garrotor.amreader.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrotor.amreader.R;
import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.activity.IssueDetailActivity;
import com.garrotor.amreader.download.DownloadTaskManager;
import com.garrotor.amreader.executor.ApiRequest;
import com.garrotor.amreader.executor.RequestResult;
import com.garrotor.amreader.listener.TextInputListener;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.util.DialogHelper;
import com.garrotor.amreader.view.BannerView;
import com.garrotor.amreader.view.issueitem.IssueItemView;
import com.garrotor.amreader.view.issueitem.IssueOperationListener;
import com.garrotor.amreader.view.issuelist.PhoneIssueListView;
import com.garrotor.amreader.view.issuelist.TabletIssueListView;

import java.util.ArrayList;

/**
 * The issue list the app opens with: the storefront banners over the issue cards (a pager on
 * phones, a shelf on tablets). A card's buttons download, open, buy, preview or delete its issue.
 */
public class IssueListFragment extends BaseIssueListFragment implements IssueOperationListener {

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_issue_list, container, false);
		bannerView = (BannerView) view.findViewById(R.id.banner_view);
		issueListView = ReaderApplication.getInstance().isTablet()
				? new TabletIssueListView(getActivity(), this, controller)
				: new PhoneIssueListView(getActivity(), this, controller);
		((ViewGroup) view.findViewById(R.id.issue_list_container)).addView(issueListView);
		new ApiRequest(this).loadBannerList();
		// The list starts by loading the issues (event -7), after a signed-in user's entitlements.
		dispatchAction(-7, null);
		return view;
	}

	@Override
	public void markIssueReady(String issueId) {
		issueListView.resetIssue(issueId);
	}

	@Override
	protected void onDownloadStarted(Bundle bundle) {
		String issueId = bundle.getString("issueId");
		ReaderApplication.getInstance().addActiveIssue(issueId);
		issueListView.resetIssue(issueId);
	}

	@Override
	protected void showIssue(String issueId) {
		issueListView.selectIssue(issueId);
	}

	/** The issue's data is in: its download starts. */
	@Override
	public void loadContent(Issue issue, RequestResult response) {
		ReaderApplication app = ReaderApplication.getInstance();
		app.putCache("issue" + issue.getId(), issue);
		app.removePreparing(issue.getId());
		controller.handleEvent(0, null, issue);
	}

	// The cards' buttons.

	@Override
	public void onDownload(Issue issue) {
		if (!ReaderApplication.isNetworkAvailable) {
			DialogHelper.showNoInternetDialog(getActivity());
			return;
		}
		ReaderApplication.getInstance().getPreparingIds().add(issue.getId());
		issueListView.resetIssue(issue.getId());
		loadIssue(issue.getId());
	}

	@Override
	public void onPreview(Issue issue, boolean camefromDownload) {
		// A preview already on the device opens in the home viewer; the card leaves the
		// downloading panel its button showed.
		if (ReaderApplication.getInstance().getPreviewIssueIds().contains(issue.getId())) {
			issueListView.resetIssue(issue.getId());
			((TextInputListener) getActivity()).onTextEntered(issue.getId(), null, String.valueOf(pdfIndex));
			return;
		}
		ReaderApplication.getInstance().getPartialIssues().add(issue.getId());
		onDownload(issue);
	}

	@Override
	public void onView(Issue issue) {
		Intent reader = new Intent(getActivity(), IssueDetailActivity.class);
		reader.putExtra("issueId", issue.getId());
		reader.putExtra("PdfIndex", pdfIndex);
		startActivityForResult(reader, 1);
	}

	@Override
	public void onPurchase(Issue issue) {
		startPurchase(issue);
	}

	@Override
	public void onBuyNow() {
		host.openSubscribePage();
	}

	@Override
	public void onSubscribe(Issue issue) {
		host.openSubscribePage();
	}

	@Override
	public void onLongPress(Issue issue) {
		showIssue(issue.getId());
	}

	/** Stops the issue's download and shows its card as not downloaded. */
	@Override
	public void onCancelDelete(Issue issue) {
		ReaderApplication app = ReaderApplication.getInstance();
		DownloadTaskManager.cancelTask(issue.getId());
		app.removeDownloading(issue.getId());
		app.resetProgress(issue.getId());
		app.resetTotal(issue.getId());
		app.saveState();
		issueListView.resetIssue(issue.getId());
	}

	@Override
	public void onDownloadFinished(Issue issue, ArrayList<String> downloadedIds, ArrayList<String> purchasedIds) {
		ReaderApplication.getInstance().saveState();
		markIssueReady(issue.getId());
	}

	// The card flips itself; the list has nothing to add.

	@Override
	public void onFlipStart(IssueItemView item, boolean frontSide) {
	}

	@Override
	public void onFlipEnd(IssueItemView item, boolean frontSide) {
	}
}
