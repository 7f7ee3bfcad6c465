package com.garrotor.amreader.view.issueitem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.dispatch.HandlerDispatcher;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.util.AppUtils;

import java.util.ArrayList;

/**
 * The first card of the issue pager: no issue, but the reader's account. Its front greets the
 * reader; behind it, a signed-out reader goes to the page to sign in or subscribe (event 33), a
 * signed-in one reloads the issues they are entitled to (event 10).
 */
public class SignInIssueItem extends IssuePagerItem {
	protected HandlerDispatcher controller;

	public SignInIssueItem(Context context) {
		super(context);
	}

	@Override
	protected void inflateLayout(Context context) {
		LayoutInflater.from(context).inflate(AppUtils.getResourceId("issuelist_card_signin", "layout"), this);
	}

	@Override
	protected void bindViews() {
		super.bindViews();
		frontView = (ViewGroup) findViewById(AppUtils.getResourceId("issuelist_signin_front", "id"));
	}

	/**
	 * The dispatcher the card's action goes to.
	 */
	public void setController(HandlerDispatcher controller) {
		this.controller = controller;
	}

	/**
	 * The card keeps its placeholder issue, so that it is found by its id; it shows the reader's
	 * account instead.
	 */
	@Override
	public void setData(Issue issue) {
		this.issue = issue;
		showAccount();
	}

	/**
	 * The card has no issue state: it shows the reader's account again.
	 */
	@Override
	public void updateState(ArrayList<String> downloadedIds, ArrayList<String> purchasedIds) {
		showAccount();
	}

	@Override
	protected void setupListeners() {
		super.setupListeners();
		frontView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!animating) {
					flipCard();
				}
			}
		});
		actionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (controller != null) {
					controller.handleEvent(ReaderApplication.loggedIn ? 10 : 33);
				}
			}
		});
	}

	private void showAccount() {
		if (ReaderApplication.loggedIn) {
			titleText.setText(getContext().getString(AppUtils.getResourceId("issuelist_signed_in", "string"),
					ReaderApplication.userName));
			actionButton.setText(AppUtils.getResourceId("issuelist_refresh", "string"));
		} else {
			titleText.setText(AppUtils.getResourceId("issuelist_signed_out", "string"));
			actionButton.setText(AppUtils.getResourceId("issuelist_sign_in", "string"));
		}
	}
}
