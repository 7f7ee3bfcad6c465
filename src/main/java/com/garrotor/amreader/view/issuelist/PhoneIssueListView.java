package com.garrotor.amreader.view.issuelist;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.garrotor.amreader.dispatch.HandlerDispatcher;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.pager.IssueGridAdapter;
import com.garrotor.amreader.pager.IssuePagerAdapter;
import com.garrotor.amreader.util.AppUtils;
import com.garrotor.amreader.view.issueitem.IssueItemView;
import com.garrotor.amreader.view.issueitem.IssueOperationListener;

import java.util.ArrayList;

/**
 * The phone's issue list. In portrait a pager shows one card at a time with its neighbours at the
 * sides, the sign-in card first; in landscape a grid shows the issues' cards. Card sizes follow
 * the list's own size, so the cards are laid out once it is known.
 */
public class PhoneIssueListView extends IssueListCallback {
	private static final int GRID_COLUMNS = 4;

	private ViewPager pager;
	private IssuePagerAdapter pagerAdapter;
	// The pager's issues: the sign-in slot, then the issues.
	private ArrayList<Issue> pages;
	private GridView grid;
	private IssueGridAdapter gridAdapter;
	// The issue to show once the cards are laid out, and whether to turn its card.
	private String pendingId;
	private boolean pendingFlip;

	public PhoneIssueListView(Context context, IssueOperationListener listener, HandlerDispatcher controller) {
		super(context, listener, controller);
	}

	@Override
	public void refresh(boolean rebuild) {
		if (rebuild || (pager == null && grid == null)) {
			build();
		} else {
			for (Issue issue : issues) {
				if (issue != null) {
					refreshItem(issue.getId());
				}
			}
		}
	}

	/**
	 * Builds the pager or the grid for the current orientation, keeping the issue shown before.
	 */
	private void build() {
		int width = getWidth();
		int height = getHeight();
		if (width == 0 || height == 0) {
			// not laid out yet: onSizeChanged builds the cards
			return;
		}
		if (pendingId == null) {
			pendingId = getShownId();
			pendingFlip = false;
		}

		removeAllViews();
		pager = null;
		pagerAdapter = null;
		grid = null;
		gridAdapter = null;

		int gap = (int) AppUtils.dpToPx(12f, getContext());
		Point size = getCardSize(width, height);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			grid = new GridView(getContext());
			grid.setNumColumns(GRID_COLUMNS);
			grid.setHorizontalSpacing(gap);
			grid.setVerticalSpacing(gap);
			grid.setPadding(gap, gap, gap, gap);
			grid.setClipToPadding(false);
			gridAdapter = new IssueGridAdapter(issues, size, getDownloadedIds(), getPurchasedIds(),
					contentLoader, operationListener);
			grid.setAdapter(gridAdapter);
			addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		} else {
			// Position 0 is the sign-in card, so the issues start at 1.
			pages = new ArrayList<Issue>();
			pages.add(null);
			pages.addAll(issues);

			pager = new ViewPager(getContext());
			pagerAdapter = new IssuePagerAdapter(getContext(), size, pages,
					getDownloadedIds(), getPurchasedIds(), true, operationListener, contentLoader, controller);
			// A negative margin brings the next pages in, so their cards show at the sides.
			pager.setPageMargin(size.x + gap - width);
			pager.setOffscreenPageLimit(2);
			pager.setAdapter(pagerAdapter);
			addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}

		if (pendingId != null) {
			showIssue(pendingId, pendingFlip);
		}
	}

	/**
	 * The size of a card in a list of width by height: a grid cell in landscape; in portrait a
	 * page's card, which takes the height, but at most 70% of the width. Covers are 3:4.
	 */
	private Point getCardSize(int width, int height) {
		int gap = (int) AppUtils.dpToPx(12f, getContext());
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			int cellWidth = (width - (GRID_COLUMNS + 1) * gap) / GRID_COLUMNS;
			return new Point(cellWidth, cellWidth * 4 / 3);
		}
		int cardHeight = height - 2 * gap;
		int cardWidth = cardHeight * 3 / 4;
		if (cardWidth > width * 7 / 10) {
			cardWidth = width * 7 / 10;
			cardHeight = cardWidth * 4 / 3;
		}
		return new Point(cardWidth, cardHeight);
	}

	/**
	 * The id of the issue the list shows now, or null.
	 */
	private String getShownId() {
		if (pager != null && pager.getCurrentItem() > 0 && pager.getCurrentItem() <= issues.size()) {
			Issue issue = issues.get(pager.getCurrentItem() - 1);
			return issue != null ? issue.getId() : null;
		}
		if (grid != null && grid.getFirstVisiblePosition() < issues.size()) {
			Issue issue = issues.get(grid.getFirstVisiblePosition());
			return issue != null ? issue.getId() : null;
		}
		return null;
	}

	/**
	 * Scrolls to the issue's card; with flip, turns it to its actions once it is there.
	 */
	private void showIssue(final String issueId, boolean flip) {
		if (pagerAdapter == null && gridAdapter == null) {
			pendingId = issueId;
			pendingFlip = flip;
			return;
		}
		pendingId = null;
		if (pagerAdapter != null) {
			pager.setCurrentItem(pagerAdapter.indexOfIssue(issueId), false);
		} else {
			grid.setSelection(gridAdapter.indexOfIssue(issueId));
		}
		if (flip) {
			// the card exists once the pager or grid has laid it out
			post(new Runnable() {
				@Override
				public void run() {
					if (pagerAdapter != null) {
						pagerAdapter.showItem(issueId);
					} else if (gridAdapter != null) {
						gridAdapter.showItem(issueId);
					}
				}
			});
		}
	}

	/**
	 * The card reads its state again from the app's downloaded and purchased issues.
	 */
	private void refreshItem(String issueId) {
		if (pagerAdapter != null) {
			pagerAdapter.updateItemPaths(issueId, getDownloadedIds(), getPurchasedIds());
		} else if (gridAdapter != null) {
			gridAdapter.updateItemPaths(issueId, getDownloadedIds(), getPurchasedIds());
		}
	}

	/**
	 * The card shown for the issue, or null when none is laid out.
	 */
	private IssueItemView findItem(String issueId) {
		ViewGroup parent = pager != null ? pager : grid;
		if (parent != null) {
			for (int i = 0; i < parent.getChildCount(); i++) {
				View child = parent.getChildAt(i);
				if (child instanceof IssueItemView) {
					Issue issue = ((IssueItemView) child).getData();
					if (issue != null && issue.getId().equals(issueId)) {
						return (IssueItemView) child;
					}
				}
			}
		}
		return null;
	}

	@Override
	public void resetIssue(String issueId) {
		if (pagerAdapter != null) {
			pagerAdapter.resetItem(issueId);
		} else {
			refreshItem(issueId);
		}
	}

	@Override
	protected void updateItem(Issue issue) {
		if (pagerAdapter != null) {
			int index = pagerAdapter.indexOfIssue(issue.getId());
			if (index > 0) {
				pages.set(index, issue);
			}
		}
		IssueItemView item = findItem(issue.getId());
		if (item != null) {
			item.setData(issue);
		}
		refreshItem(issue.getId());
	}

	/**
	 * The issue's card is sized for a list of width by height.
	 */
	@Override
	public void setIssueSize(Issue issue, int width, int height) {
		IssueItemView item = findItem(issue.getId());
		if (item != null && width > 0 && height > 0) {
			item.setLayout(getCardSize(width, height));
		}
		refreshItem(issue.getId());
	}

	@Override
	protected void showProgress(String issueId, int max, int current) {
		if (pagerAdapter != null) {
			pagerAdapter.setItemProgress(issueId, max, current);
		} else if (gridAdapter != null) {
			gridAdapter.setItemProgress(issueId, max, current);
		}
	}

	@Override
	public void selectIssue(String issueId) {
		showIssue(issueId, true);
	}
}
