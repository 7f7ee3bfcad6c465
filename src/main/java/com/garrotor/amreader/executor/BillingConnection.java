package com.garrotor.amreader.executor;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.dispatch.HandlerDispatcher;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.model.IssueList;
import com.garrotor.amreader.model.Purchase;
import com.garrotor.amreader.model.SubscriptionItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The connection to Google's in-app billing service (API version 3) that GoogleBillingHandler binds.
 * Each bind runs the job of the mode set before it, off the main thread, and raises that job's
 * billing event on the main thread: 0 issue prices (-13 with the request, -131), 1 the subscription
 * list (-300, -301), 2 the store's purchase screen for the product, whose result comes back to the
 * activity's onActivityResult under the request code, 3 the owned purchases (-31, -311). Unbinding is
 * left to the handler's stop().
 */
public class BillingConnection implements ServiceConnection {

	private static final String TAG = BillingConnection.class.getSimpleName();
	private static final int API_VERSION = 3;
	// The service takes at most 20 product ids per details query.
	private static final int MAX_SKUS_PER_QUERY = 20;

	private final HandlerDispatcher listener;
	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private IssueList request;
	private byte mode;
	private String productId;
	private int requestCode;

	public BillingConnection(HandlerDispatcher listener, Context context) {
		this.listener = listener;
		this.context = context;
	}

	public void setRequest(IssueList request) {
		this.request = request;
	}

	public void setMode(byte mode) {
		this.mode = mode;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public void setRequestCode(int requestCode) {
		this.requestCode = requestCode;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		final IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
		// The job is fixed when the service connects, so a later setMode doesn't change it.
		final byte job = mode;
		final IssueList issues = request;
		final String product = productId;
		final int code = requestCode;
		new Thread(new Runnable() {
			@Override
			public void run() {
				switch (job) {
				case 0:
					loadIssuePrices(service, issues);
					break;
				case 1:
					loadSubscriptions(service);
					break;
				case 2:
					startPurchase(service, product, code);
					break;
				case 3:
					loadPurchases(service);
					break;
				}
			}
		}, TAG).start();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
	}

	/** Raises the event on the main thread, where the other stores raise theirs. */
	private void raise(final int event, final Object obj) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.handleEvent(event, null, obj);
			}
		});
	}

	private static int responseCode(Bundle bundle) {
		// The service leaves the code out when it is 0 (OK).
		return bundle == null ? -1 : bundle.getInt("RESPONSE_CODE", 0);
	}

	/** The details (JSON) of the products, asked MAX_SKUS_PER_QUERY at a time; null on an error. */
	private ArrayList<JSONObject> loadDetails(IInAppBillingService service, String type, List<String> skus)
			throws RemoteException, JSONException {
		ArrayList<JSONObject> details = new ArrayList<JSONObject>();
		if (service == null || service.isBillingSupported(API_VERSION, context.getPackageName(), type) != 0) {
			return null;
		}
		for (int start = 0; start < skus.size(); start += MAX_SKUS_PER_QUERY) {
			Bundle query = new Bundle();
			query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(
					skus.subList(start, Math.min(start + MAX_SKUS_PER_QUERY, skus.size()))));
			Bundle answer = service.getSkuDetails(API_VERSION, context.getPackageName(), type, query);
			ArrayList<String> list = answer == null ? null : answer.getStringArrayList("DETAILS_LIST");
			if (responseCode(answer) != 0 || list == null) {
				return null;
			}
			for (String json : list) {
				details.add(new JSONObject(json));
			}
		}
		return details;
	}

	/** Sets the price of every issue the store sells and saves it, like the other stores. */
	private void loadIssuePrices(IInAppBillingService service, IssueList issues) {
		try {
			if (issues == null || issues.getIssues() == null) {
				raise(-131, null);
				return;
			}
			ArrayList<String> skus = new ArrayList<String>();
			for (Issue issue : issues.getIssues()) {
				if (issue.getProductId() != null && !issue.getProductId().isEmpty()
						&& !skus.contains(issue.getProductId())) {
					skus.add(issue.getProductId());
				}
			}
			ArrayList<JSONObject> details = loadDetails(service, "inapp", skus);
			if (details == null) {
				raise(-131, null);
				return;
			}
			for (JSONObject product : details) {
				for (Issue issue : issues.getIssues()) {
					if (product.getString("productId").equals(issue.getProductId())) {
						issue.setPrice(product.getString("price"));
						ReaderApplication.database.saveIssue(issue);
					}
				}
			}
			raise(-13, issues);
		} catch (Exception e) {
			Log.e(TAG, "issue prices", e);
			raise(-131, null);
		}
	}

	/** The subscriptions of AppConfig.subscriptionProductIds, as the other stores list them. */
	private void loadSubscriptions(IInAppBillingService service) {
		try {
			ArrayList<JSONObject> details = loadDetails(service, "subs",
					Arrays.asList(AppConfig.subscriptionProductIds));
			if (details == null) {
				raise(-301, null);
				return;
			}
			ArrayList<SubscriptionItem> items = new ArrayList<SubscriptionItem>();
			for (JSONObject product : details) {
				SubscriptionItem item = new SubscriptionItem();
				item.setTitle(product.getString("title"));
				item.setPrice(product.getString("price"));
				item.setPeriod(product.optString("subscriptionPeriod", null));
				item.setState(0);
				item.setDescription(product.optString("description"));
				item.setProductId(product.getString("productId"));
				item.setPriceLabel(product.getString("price"));
				items.add(item);
			}
			raise(-300, items);
		} catch (Exception e) {
			Log.e(TAG, "subscriptions", e);
			raise(-301, null);
		}
	}

	/**
	 * Opens the store's purchase screen; request code 1002 buys a subscription, any other an issue.
	 * Nothing comes back when the store refuses or the context can't start it.
	 */
	private void startPurchase(IInAppBillingService service, String sku, final int code) {
		try {
			String type = code == 1002 ? "subs" : "inapp";
			if (service == null || service.isBillingSupported(API_VERSION, context.getPackageName(), type) != 0) {
				Log.w(TAG, "billing not supported for " + type);
				return;
			}
			Bundle answer = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, type, "");
			final PendingIntent buyIntent = answer == null ? null : (PendingIntent) answer.getParcelable("BUY_INTENT");
			if (responseCode(answer) != 0 || buyIntent == null) {
				Log.w(TAG, "no purchase of " + sku + ": response " + responseCode(answer));
				return;
			}
			if (!(context instanceof Activity)) {
				Log.w(TAG, "no activity to show the purchase of " + sku);
				return;
			}
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						((Activity) context).startIntentSenderForResult(buyIntent.getIntentSender(), code,
								new Intent(), 0, 0, 0);
					} catch (IntentSender.SendIntentException e) {
						Log.e(TAG, "purchase screen", e);
					}
				}
			});
		} catch (RemoteException e) {
			Log.e(TAG, "purchase", e);
		}
	}

	/** The owned issues and subscriptions, built like the other stores' restored purchases. */
	private void loadPurchases(IInAppBillingService service) {
		try {
			List<Purchase> purchases = new ArrayList<Purchase>();
			if (!addPurchases(service, "inapp", purchases) || !addPurchases(service, "subs", purchases)) {
				raise(-311, null);
				return;
			}
			raise(-31, purchases);
		} catch (Exception e) {
			Log.e(TAG, "owned purchases", e);
			raise(-311, null);
		}
	}

	/** Adds the owned items of a type, page by page; false on an error. */
	private boolean addPurchases(IInAppBillingService service, String type, List<Purchase> purchases)
			throws RemoteException, JSONException {
		if (service == null || service.isBillingSupported(API_VERSION, context.getPackageName(), type) != 0) {
			return false;
		}
		String continuationToken = null;
		do {
			Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), type, continuationToken);
			ArrayList<String> data = owned == null ? null : owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			if (responseCode(owned) != 0 || data == null) {
				return false;
			}
			for (String purchaseData : data) {
				Purchase purchase = new Purchase();
				purchase.setPurchaseData(purchaseData);
				purchase.setProductId(new JSONObject(purchaseData).getString("productId"));
				purchase.setSignature("0");
				purchase.setInfo(type.equals("inapp") ? "0" : "1");
				purchase.setStatus("0");
				purchase.setStoreType("2");
				purchases.add(purchase);
			}
			continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (continuationToken != null);
		return true;
	}
}
