/*
 * Settings screen with four buttons. Account, storage and subscription clicks are forwarded to the
 * host activity, which onAttach requires to implement SettingsCallbacks. Restore runs an
 * asynchronous chain: startRestore queries the billing inventory, and BillingManager reports
 * through the NetworkDispatcher to handleMessage. The -31 message carries the restored purchases,
 * which are checked against the cached issue list and sent to the server one at a time through
 * ApiRequest. Each successful reply in loadContent calls processNextIssue again, and after the
 * last purchase the entitlements are fetched and stored. The issues, currentIndex and
 * purchasableItems fields and the progress dialog are shared across these callbacks.
 */
package com.garrotor.amreader.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.billing.BillingManager;
import com.garrotor.amreader.dispatch.DownloadDispatcher;
import com.garrotor.amreader.dispatch.HandlerDispatcher;
import com.garrotor.amreader.dispatch.NetworkDispatcher;
import com.garrotor.amreader.executor.ApiRequest;
import com.garrotor.amreader.executor.RequestAction;
import com.garrotor.amreader.executor.RequestResult;
import com.garrotor.amreader.executor.ResultCode;
import com.garrotor.amreader.listener.ContentLoader;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.model.IssueList;
import com.garrotor.amreader.model.Purchase;
import com.garrotor.amreader.util.AppUtils;
import com.garrotor.amreader.util.DialogHelper;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends Fragment implements Handler.Callback,
		View.OnClickListener, ContentLoader {

	public static String selectedKey = null;

	private FragmentActivity hostActivity;

	private Button storageButton;
	private Button accountButton;
	private Button subscribeButton;
	private Button restoreButton;

	private BillingManager purchaseManager;
	private List<Purchase> issues;
	public ProgressDialog progressDialog;
	private HandlerDispatcher dataListener;
	private Handler handler;
	/**
	 * Position of the next purchase to send; it is reset to 0 each time a -31 message arrives.
	 */
	private int currentIndex;
	private ContentResolver resolver;
	/**
	 * Filled from the cache on each -31 message; getPurchaseStatus reads it, so it must be set
	 * before the chain starts.
	 */
	private ArrayList<Issue> purchasableItems;

	private SettingsStore settingsStore;

	SettingsCallbacks listener;

	/**
	 * Needs a connection. The dialog stays up until the chain ends: the -311 message, a refused
	 * restore or the entitlement result dismisses it.
	 */
	private void startRestore() {
		if (ReaderApplication.isNetworkAvailable) {
			progressDialog.show();
			// The billing manager is shared: the issue list may have taken it over since.
			purchaseManager = BillingManager.getInstance(getActivity(), dataListener);
			purchaseManager.queryInventory();
		} else {
			DialogHelper.showNoInternetDialog(getActivity());
		}
	}

	@SuppressWarnings("unchecked")
	private ArrayList<Issue> loadCachedIssues() {
		ArrayList<Issue> list = new ArrayList<Issue>();
		IssueList savedList = new IssueList();
		Object receivedData = null;

		// The database is opened here if needed and always closed at the end, even when it was
		// already open before the call.
		if (!ReaderApplication.database.isDatabaseOpen())
			ReaderApplication.database.open();

		// both layouts read the same cache key
		if (ReaderApplication.getInstance().isTablet())
			receivedData = (IssueList) ReaderApplication.getInstance()
					.getCachedObject((Object) "issue.list.key");
		else
			receivedData = (IssueList) ReaderApplication.getInstance()
					.getCachedObject((Object) "issue.list.key");

		// With no cached list the result is empty, so every purchase in state "0" later gets
		// "none" and is skipped.
		if (receivedData != null) {
			list = (ArrayList<Issue>) ((IssueList) receivedData).getIssues();
		}

		ReaderApplication.database.close();

		return list;
	}

	@SuppressWarnings("unchecked")
	public String getPurchaseStatus(String productId) {
		// The first issue with a matching product id decides the result: "purchased" if
		// isPurchased, otherwise its own status. No match leaves "none".
		String purchaseStatus = "none";

		// A restored purchase names its product; its issue id is a placeholder ("0").
		for (Issue issue : purchasableItems) {
			if (productId.equals(issue.getProductId())) {
				purchaseStatus = issue.getStatus();
				if (issue.isPurchased())
					purchaseStatus = "purchased";
				break;
			}
		}

		return purchaseStatus;
	}

	// Sends the restored purchases one at a time; after the last one the
	// entitlements are loaded.
	@SuppressWarnings("unchecked")
	public void processNextIssue() {
		// With no purchase list yet, nothing is sent and the dialog stays up.
		if (issues != null) {
			// Once every purchase has been handled, the entitlements request closes the chain in
			// loadContent.
			if (currentIndex >= issues.size()) {
				new ApiRequest(this).loadEntitlements();
			} else {
				Purchase item = (Purchase) issues.get(currentIndex);
				// Only purchases in state "0" are checked against the cache. Those found
				// "purchased" or "none" are skipped by recursion without a request, and the rest
				// carry the cached status. For example, with three purchases where the first two
				// resolve to "none" and the third is in another state, indexes 0 and 1 are
				// skipped, the third is sent, and currentIndex becomes 3.
				if (item.getState().equals("0")) {
					String status = getPurchaseStatus(item.getProductId());
					if ("purchased".equals(status)
							|| "none".equals(status)) {
						currentIndex++;
						processNextIssue();
						return;
					}

					item.setStatus(status);
				}
				new ApiRequest(this).purchase(item, false);
				// The index advances now, while the reply arrives later through loadContent, which
				// then calls this method to continue from the next item.
				currentIndex++;
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast fails fast with a clearer message when the host activity does not implement
			// SettingsCallbacks.
			listener = (SettingsCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement SettingsCallbacks");
		}
	}

	private void initServices() {

		settingsStore = new SettingsStore(getActivity());
		// Both branches store the same activity.
		if (ReaderApplication.getInstance().isTablet())
			hostActivity = getActivity();
		else
			hostActivity = getActivity();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		initServices();
		// Inflating with a null parent means the root's layout params come from whatever container
		// the fragment is added to.
		View view = inflater.from(getActivity()).inflate(
				ReaderApplication.resources.getIdentifier("newui_setting",
						"layout", ReaderApplication.packageName), null);

		storageButton = (Button) view.findViewById(ReaderApplication.resources
				.getIdentifier("manage_storage", "id",
						ReaderApplication.packageName));
		restoreButton = (Button) view.findViewById(ReaderApplication.resources
				.getIdentifier("restore_purchase", "id",
						ReaderApplication.packageName));
		accountButton = (Button) view.findViewById(ReaderApplication.resources
				.getIdentifier("account_settings", "id",
						ReaderApplication.packageName));
		subscribeButton = (Button) view
				.findViewById(ReaderApplication.resources.getIdentifier(
						"ln_subscribe_magement", "id",
						ReaderApplication.packageName));

		// With storeType 3 the restore button is hidden, so startRestore cannot be reached by a
		// click.
		if (AppConfig.storeType == 3) {
			restoreButton.setVisibility(View.GONE);
		}

		// register listeners
		storageButton.setOnClickListener(this);
		accountButton.setOnClickListener(this);
		restoreButton.setOnClickListener(this);
		subscribeButton.setOnClickListener(this);

		// billing utilities

		resolver = getActivity().getContentResolver();

		// create an instance of our data dispatcher
		dataListener = new NetworkDispatcher(getActivity());

		// and add ourselves as a handler to the data received callback.
		dataListener.addHandler(handler = new Handler(this));

		// the purchase manager reports through the data dispatcher
		purchaseManager = BillingManager.getInstance(getActivity(),
				dataListener);

		// The dialog cannot be cancelled, so only the end of the restore chain (or the -311
		// message) closes it.
		progressDialog = new ProgressDialog(getActivity(),
				ReaderApplication.resources.getIdentifier("DialogProgress",
						"style", ReaderApplication.packageName));
		progressDialog.setMessage(getActivity()
				.getString(
						ReaderApplication.resources.getIdentifier(
								"loadingData", "string",
								ReaderApplication.packageName)) + "...");
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);

		RelativeLayout header = (RelativeLayout) view
				.findViewById(AppUtils
						.getResourceId("header_menu_layout", "id"));
		header.setVisibility(ReaderApplication.getInstance().isTablet() ? View.GONE
				: View.VISIBLE);

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		refreshLayout();

	}

	private void refreshLayout() {
	}

	@Override
	public boolean handleMessage(Message message) {

		switch (message.what) {

		// Stops the billing manager, takes the restored purchases from the message, reloads the
		// cache and starts sending from the first purchase. message.obj is assumed to be a List of
		// Purchase.
		case -31: {
			purchaseManager.stop();
			issues = (List<Purchase>) message.obj;

			purchasableItems = loadCachedIssues();

			currentIndex = 0;
			processNextIssue();

			break;
		}

		// Ends a restore without sending anything: the billing manager stops and the dialog
		// closes.
		case -311: {
			purchaseManager.stop();
			progressDialog.dismiss();
			break;
		}

		}

		// Returning false lets the Handler run its own handleMessage after this one.
		return false;
	}

	@Override
	public void onClick(View view) {

		// Each button is matched by id; the buttons are set in onCreateView, so clicks before then
		// cannot arrive.
		int viewId = view.getId();

		if (viewId == accountButton.getId()) {
			listener.onAccountSettings();
		} else if (viewId == storageButton.getId()) {
			listener.onManageStorage();
		} else if (viewId == this.restoreButton.getId()) {
			startRestore();
		} else if (viewId == subscribeButton.getId()) {
			this.listener.onSubscriptionManage();
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		refreshLayout();

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// dataListener stays null if onCreateView never ran; otherwise the handler is detached so
		// no message reaches this destroyed fragment.
		if (dataListener != null) {
			dataListener.removeHandler(handler);
			dataListener.clear();
		}
	}

	@Override
	public void loadContent(ApiRequest request, RequestResult result) {
		RequestAction action = result.getAction();
		// Results for any other action are ignored.
		if (action == RequestAction.ActionPurchase) {
			String data = (String) result.getData();
			// Only a successful result whose body contains "success" advances the chain. Any other
			// result sends no further purchases and closes the dialog.
			if (result.getResultCode() == ResultCode.Success
					&& data.contains("success"))
				processNextIssue();
			else
				progressDialog.dismiss();

		} else if (action == RequestAction.ActionGetEntitlements) {
			// Last step of the chain: store the entitlements, post event 31 and close the dialog. A
			// failed request keeps the entitlements known so far.
			if (result.isSuccess()) {
				ReaderApplication.getInstance().setEntitlements(
						(ArrayList) result.getData());
				DownloadDispatcher.getInstance().handleEvent(31);
			}
			progressDialog.dismiss();
		}
	}
}
