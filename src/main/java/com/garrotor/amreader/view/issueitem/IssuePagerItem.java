package com.garrotor.amreader.view.issueitem;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.util.AppUtils;

/**
 * A phone issue card on a page of the issue pager: the cover in front, title and actions behind
 * it. A card beside the current page is brought to the middle before it turns.
 */
public class IssuePagerItem extends IssueItemView {
	protected ViewPager pager;
	protected int position;

	public IssuePagerItem(Context context) {
		super(context);
	}

	@Override
	protected void inflateLayout(Context context) {
		LayoutInflater.from(context).inflate(AppUtils.getResourceId("issuelist_card", "layout"), this);
	}

	@Override
	protected void bindViews() {
		bindCard(this);
	}

	/**
	 * Binds the views of the phone card layout (issuelist_card) to the card's fields, and makes
	 * the card interactive: setupListeners, which runs next and only once, wires its views.
	 */
	static void bindCard(IssueItemView card) {
		card.frontContainer = (ViewGroup) card.findViewById(AppUtils.getResourceId("issuelist_card_frame", "id"));
		card.coverImage = (ImageView) card.findViewById(AppUtils.getResourceId("issuelist_cover", "id"));
		card.backView = (ViewGroup) card.findViewById(AppUtils.getResourceId("issuelist_back", "id"));
		card.titleText = (TextView) card.findViewById(AppUtils.getResourceId("issuelist_title", "id"));
		card.subtitleText = (TextView) card.findViewById(AppUtils.getResourceId("issuelist_subtitle", "id"));
		card.actionButton = (Button) card.findViewById(AppUtils.getResourceId("issuelist_action", "id"));
		card.viewPanel = (ViewGroup) card.findViewById(AppUtils.getResourceId("issuelist_view_panel", "id"));
		card.downloadContainer = (ViewGroup) card.findViewById(AppUtils.getResourceId("issuelist_download_container", "id"));
		card.downloadPercent = (TextView) card.findViewById(AppUtils.getResourceId("issuelist_download_percent", "id"));
		card.downloadProgress = (ProgressBar) card.findViewById(AppUtils.getResourceId("issuelist_download_progress", "id"));
		card.deleteContainer = (ViewGroup) card.findViewById(AppUtils.getResourceId("issuelist_delete_container", "id"));
		card.deleteProgress = (ProgressBar) card.findViewById(AppUtils.getResourceId("issuelist_delete_progress", "id"));
		card.deleteButton = (Button) card.findViewById(AppUtils.getResourceId("issuelist_delete", "id"));
		card.buttonBar = (RelativeLayout) card.findViewById(AppUtils.getResourceId("issuelist_button_bar", "id"));
		card.primaryButton = (Button) card.findViewById(AppUtils.getResourceId("issuelist_primary", "id"));
		card.subscribeButton = (Button) card.findViewById(AppUtils.getResourceId("issuelist_subscribe", "id"));
		card.downloadingPanel = (RelativeLayout) card.findViewById(AppUtils.getResourceId("issuelist_downloading_panel", "id"));
		card.unpackProgress = (ProgressBar) card.findViewById(AppUtils.getResourceId("issuelist_unpack_progress", "id"));
		card.unpackPercent = (TextView) card.findViewById(AppUtils.getResourceId("issuelist_unpack_percent", "id"));
		card.cancelButton = (ImageButton) card.findViewById(AppUtils.getResourceId("issuelist_cancel", "id"));
		card.interactive = true;
	}

	/**
	 * The card takes size.x by size.y in the middle of its page.
	 */
	@Override
	public void setLayout(Point size) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size.x, size.y);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		frontContainer.setLayoutParams(params);
	}

	/**
	 * The pager the card is on, and its page there.
	 */
	public void attachPager(ViewPager pager, int position) {
		this.pager = pager;
		this.position = position;
	}

	/**
	 * A tap on the cover of a card beside the current page brings the card there; on the current
	 * page it turns the card.
	 */
	@Override
	protected void setupListeners() {
		super.setupListeners();
		coverImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pager != null && pager.getCurrentItem() != position) {
					pager.setCurrentItem(position, true);
				} else if (!animating) {
					flipCard();
				}
			}
		});
	}

	/**
	 * Clears the card's progress and shows its state as the app has it now.
	 */
	public void reset() {
		downloadProgress.setProgress(0);
		downloadPercent.setText("0%");
		unpackProgress.setProgress(0);
		unpackPercent.setText("0%");
		updateState(ReaderApplication.getInstance().getDownloadedIssueIds(),
				ReaderApplication.getInstance().getPurchasedIssueIds());
	}
}
