package com.garrotor.amreader.view.issuelist;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.dispatch.HandlerDispatcher;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.view.issueitem.IssueOperationListener;
import com.garrotor.amreader.view.issueitem.TabletLatestIssueItem;

import java.util.HashMap;

/**
 * The tablet's issue list: wide cards (the cover, with title, actions and description beside
 * it), one a row in portrait and two in landscape, scrolling down. Card sizes follow the list's
 * own width, so the cards are laid out once it is known.
 */
public class TabletIssueListView extends IssueListCallback {
	/** Space between the cards, and the margin at the list's edges, in pixels. */
	public static int columnSpacing = Math.round(16 * Resources.getSystem().getDisplayMetrics().density);
	public static float edgeMargin = 16 * Resources.getSystem().getDisplayMetrics().density;

	// A card's height over its cover's height, as TabletLatestIssueItem reads its size.
	private static final float CARD_TO_COVER = 1.1827586F;

	private ScrollView scroller;
	private HashMap<String, TabletLatestIssueItem> items = new HashMap<String, TabletLatestIssueItem>();
	// The issue to scroll to once the cards are laid out.
	private String pendingId;

	public TabletIssueListView(Context context, IssueOperationListener listener, HandlerDispatcher controller) {
		super(context, listener, controller);
	}

	@Override
	public void refresh(boolean rebuild) {
		if (rebuild || scroller == null) {
			build();
		} else {
			for (TabletLatestIssueItem item : items.values()) {
				item.updateState(getDownloadedIds(), getPurchasedIds());
			}
		}
	}

	/**
	 * Builds the rows of cards for the current width and orientation.
	 */
	private void build() {
		int width = getWidth();
		if (width == 0) {
			// not laid out yet: onSizeChanged builds the cards
			return;
		}
		removeAllViews();
		items.clear();

		int columns = getColumns();
		Point size = getCardSize(width);

		scroller = new ScrollView(getContext());
		LinearLayout rows = new LinearLayout(getContext());
		rows.setOrientation(LinearLayout.VERTICAL);
		rows.setPadding(0, 0, 0, columnSpacing);
		scroller.addView(rows);

		LinearLayout row = null;
		for (Issue issue : issues) {
			if (issue == null) {
				continue;
			}
			if (row == null || row.getChildCount() == columns) {
				row = new LinearLayout(getContext());
				row.setOrientation(LinearLayout.HORIZONTAL);
				rows.addView(row);
			}
			// The card's buttons are sized in setLayout, which bindIssue's state then relies on.
			TabletLatestIssueItem item = new TabletLatestIssueItem(getContext());
			item.setLayout(size);
			item.bindIssue(issue, getDownloadedIds(), getPurchasedIds(), contentLoader, operationListener);
			row.addView(item);
			items.put(issue.getId(), item);
		}
		addView(scroller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		if (pendingId != null) {
			selectIssue(pendingId);
		}
	}

	private int getColumns() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 2 : 1;
	}

	/**
	 * The size TabletLatestIssueItem takes (its cover's width, and its height) in a list this
	 * wide. A card is its left margin and its holder: the cover and the panel beside it, one cover
	 * wide each, or on large screens two spacings and three covers. Covers are 3:4.
	 */
	private Point getCardSize(int width) {
		int cardWidth = (width - (int) edgeMargin) / getColumns();
		int leftMargin = columnSpacing + (int) (edgeMargin / 2 + 0.5);
		int coverWidth;
		if (ReaderApplication.screenSize.equals("large")) {
			coverWidth = (cardWidth - leftMargin - 2 * columnSpacing) / 3;
		} else {
			coverWidth = (cardWidth - 2 * leftMargin) / 2;
		}
		return new Point(coverWidth, (int) (coverWidth * 4 / 3 * CARD_TO_COVER));
	}

	@Override
	public void resetIssue(String issueId) {
		TabletLatestIssueItem item = items.get(issueId);
		if (item != null) {
			item.updateState(getDownloadedIds(), getPurchasedIds());
		}
	}

	@Override
	protected void updateItem(Issue issue) {
		TabletLatestIssueItem item = items.get(issue.getId());
		if (item != null) {
			item.setData(issue);
			item.updateState(getDownloadedIds(), getPurchasedIds());
		}
	}

	/**
	 * The issue's card is sized for a list of width by height.
	 */
	@Override
	public void setIssueSize(Issue issue, int width, int height) {
		TabletLatestIssueItem item = items.get(issue.getId());
		if (item != null) {
			if (width > 0 && height > 0) {
				item.setLayout(getCardSize(width));
			}
			item.updateState(getDownloadedIds(), getPurchasedIds());
		}
	}

	@Override
	protected void showProgress(String issueId, int max, int current) {
		TabletLatestIssueItem item = items.get(issueId);
		if (item != null) {
			item.updateProgress(max, current);
		}
	}

	/**
	 * Scrolls to the issue's card; a tablet card always shows its actions.
	 */
	@Override
	public void selectIssue(String issueId) {
		final TabletLatestIssueItem item = items.get(issueId);
		if (item == null) {
			pendingId = issueId;
			return;
		}
		pendingId = null;
		// the rows have their places once laid out
		post(new Runnable() {
			@Override
			public void run() {
				if (scroller != null) {
					scroller.smoothScrollTo(0, ((View) item.getParent()).getTop());
				}
			}
		});
	}
}
