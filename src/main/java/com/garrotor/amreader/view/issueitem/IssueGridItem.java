package com.garrotor.amreader.view.issueitem;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.widget.AbsListView;

import com.garrotor.amreader.util.AppUtils;

/**
 * A phone issue card in a cell of the issue grid: the same card as on the pager, sized to the
 * cell.
 */
public class IssueGridItem extends IssueItemView {

	public IssueGridItem(Context context) {
		super(context);
	}

	@Override
	protected void inflateLayout(Context context) {
		LayoutInflater.from(context).inflate(AppUtils.getResourceId("issuelist_card", "layout"), this);
	}

	@Override
	protected void bindViews() {
		IssuePagerItem.bindCard(this);
	}

	/**
	 * The cell is size.x by size.y.
	 */
	@Override
	public void setLayout(Point size) {
		setLayoutParams(new AbsListView.LayoutParams(size.x, size.y));
	}
}
