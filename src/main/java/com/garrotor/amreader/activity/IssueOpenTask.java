/*
 * Opens a story of an issue on the main thread, after a background step that passes three strings
 * through in order: issue id, story id and PDF index. An issue that is not downloaded, purchased
 * or in preview sends the user back to the issue list with that issue selected. When a viewer
 * fragment exists, the task updates HomeActivity's current-issue state, then either tells the
 * viewer to open the story or shows a new viewer with a bundle. When no viewer exists, it builds a
 * fuller bundle and shows the viewer. All state lives in HomeActivity's fields and in
 * ReaderApplication's id sets and cache.
 */
package com.garrotor.amreader.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.ViewMode;
import com.garrotor.amreader.fragment.BaseIssueListFragment;
import com.garrotor.amreader.fragment.PageViewerFragment;
import com.garrotor.amreader.fragment.TextViewerFragment;
import com.garrotor.amreader.model.IssueList;
import com.garrotor.amreader.util.DataUtil;
import com.garrotor.amreader.view.SlidingMenuItems;

class IssueOpenTask extends AsyncTask<String, Void, String[]> {
	final HomeActivity homeActivity;
	
	IssueOpenTask(HomeActivity homeActivity) {
		this.homeActivity = homeActivity;
	}

	@Override
	protected String[] doInBackground(String... params) {
		// The array is returned as is, so onPostExecute needs at least three elements.
		return params;
	}

	@Override
	protected void onPostExecute(String[] params) {
		String issueId = params[0];
		String storyId =params[1];
		String pdfIndex = params[2];
		
		
		// Cleared on every path, before the viewer fragment is looked up.
		homeActivity.viewerLoaded = false;
        // A null result means no viewer has been added yet; once the access check passes, it
        // selects the final else branch.
        Fragment f = homeActivity.getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.VIEWER);
        // The issue is not downloaded, purchased or preview. Back is pressed once more when a
        // viewer shows, then the issue list opens with this issue selected.
        if (!ReaderApplication.getInstance().getDownloadedIssueIds().contains(issueId) && !ReaderApplication.getInstance().getPurchasedIssueIds().contains(issueId) && !ReaderApplication.getInstance().getPreviewIssueIds().contains(issueId)) {
            homeActivity.onBackPressed();
            if(f != null && f.isVisible()) {
                homeActivity.onBackPressed();
            }
            // The list is shown with no arguments and then found by the same tag; the instanceof
            // check skips selection when that tag holds a fragment of another type.
            homeActivity.showFragment(SlidingMenuItems.ISSUE_LIST, null, false);
            Fragment fragment = homeActivity.getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.ISSUE_LIST);
            if(fragment != null && fragment instanceof BaseIssueListFragment) {
                ((BaseIssueListFragment)fragment).issueListView.selectIssue(issueId);
            }
        } else if (f != null) {
            // Both branches below set it from isIssuePurchased; only the page viewer receives it,
            // through setIssueState.
            boolean purchaseStatus = false;
            // Switching to a different issue resets the reading position (the story index in text
            // mode, otherwise the page index) and refreshes the name. For example, reopening the
            // current issue keeps currentPageIndex, while opening another issue sets it to 0.
            if (!homeActivity.currentIssueId.equals(issueId)) {
                if(AppConfig.viewMode == ViewMode.TEXT_MODE) {
                    homeActivity.currentStoryIndex = 0;
                } else {
                    homeActivity.currentPageIndex = 0;
                }
                if (ReaderApplication.getInstance().getPreviewIssueIds().contains(issueId)) {
                    homeActivity.isPreview = true;
                } else {
                    homeActivity.isPreview = false;
                }
                // The name is looked up only when the issue list is cached under issue.list.key;
                // otherwise currentIssueName keeps its previous value.
                IssueList list = (IssueList) ReaderApplication.getInstance().getCachedObject("issue.list.key");
                if (list != null) {
                    homeActivity.currentIssueName = DataUtil
                            .lookupIssueProperty(issueId,
                                    list);
                }
                homeActivity.currentIssueId = issueId;
                purchaseStatus = homeActivity.isIssuePurchased(issueId);
            } else {
                if (ReaderApplication.getInstance().getPreviewIssueIds().contains(issueId)) {
                    homeActivity.isPreview = true;
                } else {
                    homeActivity.isPreview = false;
                }
                homeActivity.currentIssueId = issueId;
                purchaseStatus = homeActivity.isIssuePurchased(issueId);
            }
            // After a view-mode change, the viewer is reused only in text mode when it already is
            // a TextViewerFragment; otherwise it is reloaded. Without a change, it is reloaded
            // only when a text viewer remains in a non-text mode. After a reload f is fetched
            // again, so the instanceof checks below see the new fragment.
            if(AppConfig.previousViewMode != AppConfig.viewMode) {
                if(AppConfig.viewMode == ViewMode.TEXT_MODE && f instanceof TextViewerFragment) {
                    homeActivity.showFragment(SlidingMenuItems.VIEWER, null, false);
                } else {
                    homeActivity.reloadFragment(SlidingMenuItems.VIEWER);
                    f = homeActivity.getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.VIEWER);
                }
            } else if(AppConfig.viewMode != ViewMode.TEXT_MODE && f instanceof TextViewerFragment) {
                homeActivity.reloadFragment(SlidingMenuItems.VIEWER);
                f = homeActivity.getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.VIEWER);
            } else {
                homeActivity.showFragment(SlidingMenuItems.VIEWER, null, false);
            }

            // A viewer of the matching type is told to open the story directly; otherwise the ids
            // go into a bundle under the data_* keys and a viewer is shown with it.
            if(AppConfig.viewMode == ViewMode.TEXT_MODE) {
                if(f instanceof TextViewerFragment) {
                    ((TextViewerFragment) f).openStory(issueId, storyId, pdfIndex);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("data_issueId", issueId);
                    bundle.putString("data_storyId", storyId);
                    bundle.putString("data_pdfIndex", pdfIndex);
                    homeActivity.showFragment(SlidingMenuItems.VIEWER, bundle, false);
                }
            } else {
                if(f instanceof PageViewerFragment) {
                    ((PageViewerFragment) f).openStory(issueId, storyId, pdfIndex);
                    ((PageViewerFragment) f).setIssueState(homeActivity.isPreview, purchaseStatus);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("data_issueId", issueId);
                    bundle.putString("data_storyId", storyId);
                    bundle.putString("data_pdfIndex", pdfIndex);

                    // Preview and purchase flags are worked out again here from ReaderApplication
                    // and HomeActivity, for the new viewer's arguments.
                    if (ReaderApplication.getInstance().getPreviewIssueIds()
                            .contains(issueId)) {
                        bundle.putBoolean("isPreview", true);
                    } else {
                        bundle.putBoolean("isPreview", false);
                    }
                    bundle.putBoolean("isPurchase", homeActivity
                            .isIssuePurchased(issueId));

                    homeActivity.showFragment(SlidingMenuItems.VIEWER, bundle, false);
                }
            }
        } else {
            // No viewer yet. The ids are stored both under issueId, storyId and filioNumber and
            // under the data_* keys; the name, when the issue list is cached, under issueName.
            Bundle bundle = new Bundle();
            bundle.putString("issueId", issueId);
            bundle.putString("storyId", storyId);
            bundle.putString("filioNumber", pdfIndex);
            IssueList list = (IssueList) ReaderApplication.getInstance().getCachedObject("issue.list.key");
            if (list != null) {
                bundle.putString("issueName", DataUtil.lookupIssueProperty(issueId, list));
            }

            if (ReaderApplication.getInstance().getPreviewIssueIds()
                    .contains(issueId)) {
                bundle.putBoolean("isPreview", true);
            } else {
                bundle.putBoolean("isPreview", false);
            }
            // Unlike the viewer-present path, viewerLoaded is cleared again here in page mode
            // only. The name is taken from the bundle, so it becomes null when the issue list is
            // not cached.
            if (!homeActivity.currentIssueId.equals(issueId)) {
                if(AppConfig.viewMode != ViewMode.TEXT_MODE) {
                    homeActivity.viewerLoaded = false;
                    homeActivity.currentPageIndex = 0;
                } else {
                    homeActivity.currentStoryIndex = 0;
                }
            }
            homeActivity.currentIssueId = bundle
                    .getString("issueId");
            homeActivity.currentIssueName = bundle
                    .getString("issueName");
            homeActivity.isPreview = bundle.getBoolean("isPreview");
						// check issue isPurchase
            bundle.putBoolean("isPurchase", homeActivity
                    .isIssuePurchased(homeActivity.currentIssueId));

            homeActivity.slidingMenu.close();
            bundle.putString("data_issueId", issueId);
            bundle.putString("data_storyId", storyId);
            bundle.putString("data_pdfIndex", pdfIndex);
            homeActivity.showFragment(SlidingMenuItems.VIEWER, bundle, false);
        }
		super.onPostExecute(params);
	}
	
}
