package com.garrotor.amreader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.R;
import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.ViewMode;
import com.garrotor.amreader.fragment.BaseIssueListFragment;
import com.garrotor.amreader.fragment.BookmarkFragment;
import com.garrotor.amreader.fragment.IssueListFragment;
import com.garrotor.amreader.fragment.LatestNewsListFragment;
import com.garrotor.amreader.fragment.PaymentCallback;
import com.garrotor.amreader.fragment.PageViewerFragment;
import com.garrotor.amreader.fragment.PaymentFragment;
import com.garrotor.amreader.fragment.TextViewerFragment;
import com.garrotor.amreader.listener.ActivityResultListener;
import com.garrotor.amreader.listener.LifecycleListener;
import com.garrotor.amreader.listener.TextInputListener;
import com.garrotor.amreader.model.IssueList;
import com.garrotor.amreader.model.PurchaseRequest;
import com.garrotor.amreader.settings.AboutDialogFragment;
import com.garrotor.amreader.settings.AccountSettingsActivity;
import com.garrotor.amreader.settings.SettingsCallbacks;
import com.garrotor.amreader.settings.SettingsFragment;
import com.garrotor.amreader.settings.StorageFragment;
import com.garrotor.amreader.settings.SubscriptionSettingsFragment;
import com.garrotor.amreader.view.SlidingMenu;
import com.garrotor.amreader.view.SlidingMenuItems;

/**
 * The launcher screen: hosts the app's screens, one fragment per SlidingMenuItems tag, in one
 * container, with the side menu to move between them. It handles the app:// links of banners and
 * covers, and hands results of billing and of the reader on to the issue list.
 */
public class HomeActivity extends KillBaseActivity implements LifecycleListener, ActivityResultListener,
		PaymentCallback, SettingsCallbacks, TextInputListener, SlidingMenu.OnItemSelected {

	// The viewer's state: the issue open in it, its page or story, and whether it is a preview.
	boolean viewerLoaded;
	String currentIssueId = "";
	String currentIssueName;
	int currentPageIndex;
	int currentStoryIndex;
	boolean isPreview;
	SlidingMenu slidingMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerFinishReceiver();
		setContentView(R.layout.activity_home);
		slidingMenu = (SlidingMenu) findViewById(R.id.sliding_menu);
		slidingMenu.setItems(this);
		findViewById(R.id.home_menu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				slidingMenu.toggle();
			}
		});
		if (savedInstanceState != null) {
			onRestoreState(savedInstanceState);
		} else {
			Bundle args = new Bundle();
			args.putBoolean("pushNoti", getIntent().getBooleanExtra("pushNoti", false));
			showFragment(SlidingMenuItems.ISSUE_LIST, args, false);
			// An intent that names an issue opens it in the viewer.
			if (getIntent().hasExtra("data_issueId")) {
				new BundleOpenTask(this).execute(getIntent().getExtras());
			}
		}
	}

	@Override
	protected void onDestroy() {
		unregisterFinishReceiver();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("issueId", currentIssueId);
		outState.putString("issueName", currentIssueName);
		outState.putInt("pageIndex", currentPageIndex);
		outState.putInt("storyIndex", currentStoryIndex);
		outState.putBoolean("isPreview", isPreview);
	}

	@Override
	public void onRestoreState(Bundle savedInstanceState) {
		currentIssueId = savedInstanceState.getString("issueId", "");
		currentIssueName = savedInstanceState.getString("issueName");
		currentPageIndex = savedInstanceState.getInt("pageIndex");
		currentStoryIndex = savedInstanceState.getInt("storyIndex");
		isPreview = savedInstanceState.getBoolean("isPreview");
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onBackPressed() {
		if (slidingMenu.isOpen()) {
			slidingMenu.close();
		} else if (!isShown(SlidingMenuItems.ISSUE_LIST)) {
			showFragment(SlidingMenuItems.ISSUE_LIST, null, false);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onMenuItemSelected(String tag) {
		showFragment(tag, null, false);
	}

	/** The fragment shown under a tag, or null for a tag that has none. */
	Fragment createFragment(String tag) {
		if (SlidingMenuItems.ISSUE_LIST.equals(tag)) {
			return new IssueListFragment();
		} else if (SlidingMenuItems.LATEST_NEWS.equals(tag)) {
			return new LatestNewsListFragment();
		} else if (SlidingMenuItems.BOOKMARKS.equals(tag)) {
			// The current issue's bookmarks, read again each time the list shows; a picked story
			// comes back to onTextEntered.
			return new BookmarkFragment();
		} else if (SlidingMenuItems.SETTINGS.equals(tag)) {
			return new SettingsFragment();
		} else if (SlidingMenuItems.SUBSCRIPTIONS.equals(tag)) {
			return new SubscriptionSettingsFragment();
		} else if (SlidingMenuItems.STORAGE.equals(tag)) {
			return new StorageFragment();
		} else if (SlidingMenuItems.VIEWER.equals(tag)) {
			return AppConfig.viewMode == ViewMode.TEXT_MODE ? new TextViewerFragment() : new PageViewerFragment();
		}
		return null;
	}

	private boolean isShown(String tag) {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
		return fragment != null && fragment.isVisible();
	}

	/**
	 * Shows the fragment under tag with the given arguments, hiding the others. A fragment already
	 * shown under that tag is kept; its arguments are updated when args is given.
	 */
	void showFragment(String tag, Bundle args, boolean addToBackStack) {
		if (SlidingMenuItems.ABOUT.equals(tag)) {
			if (getSupportFragmentManager().findFragmentByTag(tag) == null) {
				new AboutDialogFragment().show(getSupportFragmentManager(), tag);
			}
			return;
		}
		slidingMenu.close();
		FragmentManager manager = getSupportFragmentManager();
		Fragment fragment = manager.findFragmentByTag(tag);
		FragmentTransaction transaction = manager.beginTransaction();
		if (fragment == null) {
			fragment = createFragment(tag);
			if (fragment == null) {
				return;
			}
			fragment.setArguments(args == null ? new Bundle() : args);
			transaction.add(R.id.content_frame, fragment, tag);
		} else {
			if (args != null && fragment.getArguments() != null) {
				fragment.getArguments().putAll(args);
			}
			transaction.show(fragment);
		}
		if (manager.getFragments() != null) {
			for (Fragment other : manager.getFragments()) {
				if (other != null && other != fragment && other.getId() == R.id.content_frame) {
					transaction.hide(other);
				}
			}
		}
		if (addToBackStack) {
			transaction.addToBackStack(tag);
		}
		transaction.commitAllowingStateLoss();
		manager.executePendingTransactions();
	}

	/** Builds the fragment under tag anew, with the arguments the old one had. */
	void reloadFragment(String tag) {
		FragmentManager manager = getSupportFragmentManager();
		Fragment fragment = manager.findFragmentByTag(tag);
		Bundle args = null;
		if (fragment != null) {
			args = fragment.getArguments();
			manager.beginTransaction().remove(fragment).commitAllowingStateLoss();
			manager.executePendingTransactions();
		}
		showFragment(tag, args, false);
	}

	boolean isIssuePurchased(String issueId) {
		return ReaderApplication.getInstance().isPurchased(issueId);
	}

	private BaseIssueListFragment issueList() {
		return (BaseIssueListFragment) getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.ISSUE_LIST);
	}

	/** After a card payment (the list already reloads the entitlements): the card form closes. */
	public void refreshAfterPurchase() {
		onPaymentCancelled();
	}

	/** Closes the card form. */
	@Override
	public void onPaymentCancelled() {
		Fragment payment = getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.PAYMENT);
		if (payment instanceof DialogFragment) {
			((DialogFragment) payment).dismissAllowingStateLoss();
		}
	}

	/** A result that belongs to the issue list (purchase, reader, billing), handed on to it. */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		BaseIssueListFragment list = issueList();
		if (list != null) {
			list.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results of requests a fragment started itself carry its index in the upper bits and
		// reach it through the fragment manager; the others started here belong to the list.
		if ((requestCode & 0xffff0000) == 0) {
			handleActivityResult(requestCode, resultCode, data);
		}
	}

	/** A story picked in a list (contents, bookmarks): it opens in the viewer. */
	@Override
	public void onTextEntered(String issueId, String storyId, String pdfIndex) {
		new IssueOpenTask(this).execute(issueId, storyId, pdfIndex);
	}

	// The settings screen's entries.

	@Override
	public void onAccountSettings() {
		startActivity(new Intent(this, AccountSettingsActivity.class));
	}

	@Override
	public void onSubscriptionManage() {
		showFragment(SlidingMenuItems.SUBSCRIPTIONS, null, false);
	}

	@Override
	public void onManageStorage() {
		showFragment(SlidingMenuItems.STORAGE, null, false);
	}

	// The app:// links of banners and link covers.

	@Override
	public void openCurrentIssue() {
		showFragment(SlidingMenuItems.ISSUE_LIST, null, false);
		IssueList list = (IssueList) ReaderApplication.getInstance().getCache("issue.list.key");
		BaseIssueListFragment issues = issueList();
		if (list != null && !list.getIssues().isEmpty() && issues != null && issues.issueListView != null) {
			issues.issueListView.selectIssue(list.getIssues().get(0).getId());
		}
	}

	@Override
	public void openSubscribePage() {
		showFragment(SlidingMenuItems.SUBSCRIPTIONS, null, false);
	}

	@Override
	public void openSupport() {
		showFragment(SlidingMenuItems.ABOUT, null, false);
	}

	@Override
	public void openContact() {
		Intent mail = new Intent(Intent.ACTION_SEND);
		mail.setType("plain/text");
		mail.putExtra(Intent.EXTRA_EMAIL, new String[] { AppConfig.contactEmail });
		startActivity(Intent.createChooser(mail, getString(R.string.app_name)));
	}

	/** A purchase through the app's server: the card form opens for it. */
	@Override
	public void onArticleSelected(PurchaseRequest purchaseRequest) {
		PaymentFragment payment = new PaymentFragment();
		Bundle args = new Bundle();
		args.putString(PaymentFragment.KEY_PRODUCT_CODES, purchaseRequest.getProductId());
		args.putString(PaymentFragment.KEY_PRICE_CURRENCY, purchaseRequest.getPrice());
		args.putString(PaymentFragment.KEY_TITLE_NAME_SUB, purchaseRequest.getTitle());
		args.putBoolean(PaymentFragment.KEY_IS_SUBS, purchaseRequest.isSubscription());
		payment.setArguments(args);
		payment.show(getSupportFragmentManager(), SlidingMenuItems.PAYMENT);
	}
}
