/*
 * Receives what an issue card reports: taps on the action, preview, subscribe and cancel-delete
 * buttons, long presses, flip start and end with the visible side, and download completion with
 * fresh downloaded and purchased id lists.
 */
package com.garrotor.amreader.view.issueitem;

import com.garrotor.amreader.model.Issue;

import java.util.ArrayList;

public interface IssueOperationListener {

	void onDownload(Issue issue);

	void onBuyNow();

	void onView(Issue issue);

	void onPurchase(Issue issue);

	void onLongPress(Issue issue);

	void onPreview(Issue issue, boolean camefromDownload);

	void onFlipStart(IssueItemView item, boolean frontSide);

	void onFlipEnd(IssueItemView item, boolean frontSide);

    void onCancelDelete(Issue issue);

    void onSubscribe(Issue issue);

    void onDownloadFinished(Issue issue, ArrayList<String> downloadedIds, ArrayList<String> purchasedIds);

}
