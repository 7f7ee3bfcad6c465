/*
 * Base for issue list screens: it drives issue list loading, issue downloads and in-app purchases,
 * and keeps the list view in step with app-wide state held in ReaderApplication. onCreate
 * registers a Handler with this fragment as its callback on the shared DownloadDispatcher, so
 * dispatcher events arrive as numbered messages in handleMessage. Each ApiRequest built with this
 * fragment reports back to loadContent(ApiRequest, RequestResult), which branches on the request
 * action. A purchase passes through startPurchase, onActivityResult (code 1001), verifyPurchase,
 * the ActionPurchase result, an entitlements reload and finally finishIssueDownload. Subclasses
 * supply the view and must set issueListView and bannerView, which the lifecycle methods use.
 */
package com.garrotor.amreader.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.activity.HomeActivity;
import com.garrotor.amreader.billing.BillingManager;
import com.garrotor.amreader.dispatch.DownloadDispatcher;
import com.garrotor.amreader.dispatch.HandlerDispatcher;
import com.garrotor.amreader.download.IssueDownloader;
import com.garrotor.amreader.executor.ApiRequest;
import com.garrotor.amreader.executor.RequestAction;
import com.garrotor.amreader.executor.RequestResult;
import com.garrotor.amreader.executor.ResultCode;
import com.garrotor.amreader.issuecleanup.DeleteIssuesTask;
import com.garrotor.amreader.listener.ContentLoader;
import com.garrotor.amreader.listener.LifecycleListener;
import com.garrotor.amreader.model.Banner;
import com.garrotor.amreader.model.DownloadItem;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.model.IssueList;
import com.garrotor.amreader.model.Purchase;
import com.garrotor.amreader.model.PurchaseRequest;
import com.garrotor.amreader.settings.LegacyBillingManager;
import com.garrotor.amreader.settings.SettingsStore;
import com.garrotor.amreader.settings.SubscriptionSettingsFragment;
import com.garrotor.amreader.util.AppUtils;
import com.garrotor.amreader.util.DialogHelper;
import com.garrotor.amreader.view.BannerView;
import com.garrotor.amreader.view.issueitem.DeleteFinishedCallback;
import com.garrotor.amreader.view.issuelist.IssueListCallback;
import com.garrotor.gcm.GcmRegistrar;

import java.util.ArrayList;
import java.util.List;

/**
 * The base issue list view
 */
public abstract class BaseIssueListFragment extends Fragment implements
		Handler.Callback, ContentLoader {
	/**
	 * Class.toString() prefixes the name with "class ", so log lines carry that prefix.
	 */
	private static String TAG = BaseIssueListFragment.class.toString();
	/**
	 * Not assigned in this class; onActivityCreated calls setData on it, so a subclass must set it
	 * in createView at the latest.
	 */
	public IssueListCallback issueListView;
	public ProgressDialog progressDialog;
    /**
     * Set by the subclass; the banner result, onResume, onPause and onConfigurationChanged all
     * call it.
     */
    BannerView bannerView;
	protected Handler handler;
	/**
	 * Filled from the "issueId" extra returned for request code 1, and handed to showIssue again
	 * once a deletion finishes.
	 */
	protected String currentIssueId = "";
	/**
	 * Taken from the "PdfIndex" extra of the request code 1 result; stays 1 when that extra is
	 * absent.
	 */
	protected int pdfIndex = 1;
	private BillingManager billingHelper;
	protected HandlerDispatcher controller;
	/**
	 * Set only by startPurchase; it stays null when a stored purchase is resumed at start.
	 */
	private Issue currentIssue;
	/**
	 * Set true once the server accepts a purchase, so the next entitlements result calls
	 * finishIssueDownload instead of reloading the list; that branch clears it again.
	 */
	protected boolean purchasing;
    private SettingsStore downloadQueue;
	protected IssueList issueList;
	/**
	 * Token of the purchase under verification, used to delete its stored copy once the server
	 * accepts it.
	 */
	private String purchaseToken;
	IssueDownloader issueDownloader;
	protected List<Banner> banners;
    /**
     * Stays null when the activity does not implement LifecycleListener, because onAttach catches
     * the failed cast; messages 33 and 34 call it.
     */
    protected LifecycleListener host;

	/**
	 * Loads the issues of the saved download queue again
	 */
	protected void redownloadIssues() {
		Log.i(TAG, "redownload Isue");
		// Runs only when logged in; each saved queue id is handed to the same downloader, which is
		// created here if it is still null.
		if (ReaderApplication.loggedIn) {
			Log.i(TAG, "isToken");
			for (String issueId : downloadQueue.getDownloadQueue()) {
				if(issueDownloader == null)
					issueDownloader = new IssueDownloader(getActivity(), controller);
				issueDownloader.loadIssue(issueId, issueListView);
			}
		}
	}

	/**
	 * Create the xml view for this fragment
	 */
	protected abstract View createView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState);

	/**
	 * Marks the issue with the given id as ready
	 *
	 * @param issueId
	 */
	public abstract void markIssueReady(String issueId);

	/**
	 * Called when the download of an issue starts
	 *
	 * @param bundle
	 */
	protected abstract void onDownloadStarted(Bundle bundle);

	/**
	 * Shows the issue with the given id
	 *
	 * @param issueId
	 */
	protected abstract void showIssue(String issueId);

	/**
	 * Called after the issues were deleted and the list reloaded; does nothing by default
	 */
	public void onIssueReady() {
	}

	/**
	 * Hook for subclasses; does nothing by default
	 */
	public void onReaderClosed() {
	}

    /**
     * Marks the current issue downloaded and updates its item in the list
     */
    public void finishIssueDownload(){
        // A purchase this screen didn't start (resumed at start, event 14) has no current issue:
        // the list is loaded again with the new entitlements.
        if (currentIssue == null) {
            loadIssueList();
            return;
        }
        // Only the first issue with a matching id is marked and saved.
        for (Issue issue : issueList.getIssues()) {
            // Entries are matched by id, so the list entry updated here can be a different object
            // from currentIssue.
            if (issue.getId().equals(currentIssue.getId())) {
                issue.setDownloaded(true);
                ReaderApplication.database.saveIssue(issue);
                break;
            }
        }
        // Closes the dialog shown when the purchase was verified (ActionPurchase).
        progressDialog.dismiss();
        issueListView.updateIssue(currentIssue);
    }
    /**
     * Parent view will call this method to create view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The subclass builds the layout; the fields used later, such as issueListView, must be
		// set during this call.
		return createView(inflater, container, savedInstanceState);
	}

	/**
	 * Force to call API Get Issue List
	 */
	public void loadIssueList() {
		Log.w(TAG, "exeGetListIssue");
		// The result comes back to loadContent as ActionGetListIssue.
		ApiRequest task = new ApiRequest(this);
		task.loadIssueList();
	}

	/**
	 * callback from billing activity
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 1001 is the request code that startPurchase passes to the billing helper.
		if (requestCode == 1001) {
			if (data != null) {
				// RESPONSE_CODE, INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE are the extras of
				// the Google Play in-app billing result; the code defaults to 0 when absent.
				int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
				String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
				// The billing connection is stopped as soon as any result with data arrives,
				// whether or not a purchase follows.
				billingHelper.stop();
				// A purchase is only recorded when the flow returned both data and RESULT_OK.
				if (purchaseData != null && (resultCode == Activity.RESULT_OK)) {
					Log.d("IN APP responseCode",
							Integer.toString(responseCode));
					Log.d("IN APP purchaseData", "IN APP purchaseData received");
					Log.d("IN APP dataSignature", dataSignature);
					Purchase purchase = billingHelper.createPurchase(
							purchaseData, currentIssue.getId(), "0");
					if (purchase != null) {
						// save the purchase on the device and verify it
						verifyPurchase(purchase);
					}
				}
			} else if (resultCode == Activity.RESULT_OK) {
				// no purchase data returned: reload the issue list
            	progressDialog.show();
                // When logged in this reloads the entitlements; otherwise it sends event -98 to
                // the dispatcher.
                dispatchAction(-98, null);
			}
		} else if (requestCode == 1002) {
			// Subscription results go to the open settings fragment if one exists, else to the
			// legacy billing manager.
			if (SubscriptionSettingsFragment.getInstance() != null) {
				SubscriptionSettingsFragment.getInstance().onActivityResult(
						requestCode, resultCode, data);
			} else {
				LegacyBillingManager.getInstance().onActivityResult(
						requestCode, resultCode, data);
			}
		} else if (requestCode == 1003) {
			// Event 21 is sent only when billing is available and a dispatcher already exists.
			if (billingHelper.isAvailable() && DownloadDispatcher.getInstance() != null) {
				DownloadDispatcher.getInstance().handleEvent(21);
			}
		} else if (requestCode == 1) {
			// Request code 1 carries the issue id and page index back from the launched activity.
			if (data != null) {
				if (data.getExtras().containsKey("issueId")) {
					currentIssueId = data.getExtras().getString("issueId");
					// The issue is shown only if it is neither downloaded nor downloading.
					if (!ReaderApplication.getInstance().isDownloaded(
							currentIssueId)
							&& !ReaderApplication.getInstance()
									.getDownloadingIds()
									.contains(currentIssueId)) {
						showIssue(currentIssueId);
					}
				}
				if (data.getExtras().containsKey("PdfIndex")) {
					pdfIndex = data.getExtras().getInt("PdfIndex", 1);
				}
			}
		}
	}

	/**
	 * Loads the entitlements when logged in, else passes the event to the dispatcher
	 */
	public void dispatchAction(int action, Object data) {
		// When logged in, action and data are ignored: entitlements are loaded and their result
		// decides between reloading the list and finishing a purchase.
		if (ReaderApplication.loggedIn) {
			Log.w(TAG, "exeGetListEntitement");
			ApiRequest task = new ApiRequest(this);
			task.loadEntitlements();
		} else {
			controller.handleEvent(action, null, data);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A failed cast is only printed, leaving host null.
			host = (LifecycleListener)activity;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// App-wide reading state is reset and saved before any dispatcher or handler is set up.
		ReaderApplication.getInstance().setForceTextMode(false);
		ReaderApplication.getInstance().clearIssueState();
		ReaderApplication.getInstance().initData();
		ReaderApplication.getInstance().saveState();
		ReaderApplication.getInstance().refreshSession();
		// The new dispatcher object is not kept; controller is read from getInstance() on the next
		// statement.
		if (DownloadDispatcher.getInstance() == null) {
			new DownloadDispatcher(getActivity());
		}

		controller = DownloadDispatcher.getInstance();
		// This fragment is the callback, so dispatcher messages arrive in handleMessage. The
		// handler is unregistered in onDestroy().
		handler = new Handler(this);
		// add handler for download service
		controller.addHandler(handler);
		// The style and the message string are looked up by name at runtime through the
		// application's package name.
		progressDialog = new ProgressDialog(getActivity(), ReaderApplication.resources
				.getIdentifier("DialogProgress", "style",
						ReaderApplication.packageName));
		progressDialog.setMessage(getActivity().getString(
				ReaderApplication.resources.getIdentifier("loadingData",
						"string", ReaderApplication.packageName))
				+ "...");
		progressDialog.setIndeterminate(false);
		// Not cancelable, so only the code paths that call dismiss() close it.
		progressDialog.setCancelable(false);
		billingHelper = BillingManager.getInstance(getActivity(), controller);
		// check if purchasing pending, do it now
		handler.post(new Runnable() {
			@Override
			public void run() {
				resumePendingPurchase();
			}
		});
		downloadQueue = new SettingsStore(getActivity());
		issueDownloader = new IssueDownloader(getActivity(), controller);
		// Push registration happens only for logged-in users.
		if (ReaderApplication.loggedIn) {
			// for push notification
			GcmRegistrar.getInstance().register(getActivity());
		}
	}

	/**
	 * @param issue
	 */
	public void startPurchase(Issue issue) {
		// The billing helper is fetched again before each purchase rather than relying on the one
		// from onCreate.
		billingHelper = BillingManager.getInstance(getActivity(), controller);
		// Kept so that onActivityResult and finishIssueDownload know which issue was bought.
		this.currentIssue = issue;
		PurchaseRequest request = new PurchaseRequest(issue.getProductId(),
				issue.getPrice(), issue.getTitle(), false);
		// The billing flow's result comes back to onActivityResult with request code 1001.
		billingHelper.purchase(request, 1001);
	}

	/**
	 * Callback to retrieve issue data
	 *
	 * @param issue
	 * @param response
	 */
	public abstract void loadContent(Issue issue, RequestResult response);

    /**
     * Deletes the given issues, then reloads the issue list
     * @param downloads
     */
    public void deleteIssues(IssueList downloads) {
        // The task deletes the given issues; onDeleted then clears and saves the app state,
        // reloads through dispatchAction and reopens the remembered issue.
        new DeleteIssuesTask(new DeleteFinishedCallback() {
            @Override
            public void onDeleted() {
                // An exception in any step is printed and the remaining steps are skipped.
                try {
                    try {
                        ReaderApplication.getInstance().clearIssueState();
                        ReaderApplication.getInstance().saveState();
                        dispatchAction(-98, null);
                        showIssue(currentIssueId);
                        onIssueReady();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }).execute(downloads);
    }

	/**
	 * save a purchase on the device and verify it
	 *@param purchase
	 */
	public void verifyPurchase(Purchase purchase) {
		// The purchase is stored first so that resumePendingPurchase can retry it on a later start
		// if verification does not complete; the ActionPurchase branch deletes it once accepted.
		ReaderApplication.database.savePurchasedItem(purchase);
		// if logged in, verify immediately
		if (ReaderApplication.loggedIn) {
			purchaseToken = purchase.getToken();
			// call api to check the purchase
			ApiRequest task = new ApiRequest(this);
			task.purchase(purchase, true);
		// otherwise warn the user
		} else {
			DialogHelper.showNoInternetDialog(getActivity());
		}
	}

	/**
	 * @param apiRequest
	 * @param requestResult
	 */
	@Override
	public void loadContent(ApiRequest apiRequest, RequestResult requestResult) {
		Log.d(TAG, "oncompeted " + requestResult.isSuccess()
				+ requestResult.getAction());
		// A list result is cached and, depending on billing and login, either starts loading the
		// in-app products or goes straight to event -98.
		if (requestResult.getAction() == RequestAction.ActionGetListIssue) {
			if (requestResult.isSuccess()) {
				issueList = (IssueList) requestResult.getData();
				if (issueList != null) {
					// save user cache to allow user get the data when not login
					// in issue list view
					ReaderApplication.getInstance().putCache(
							"issue.list.key", issueList);
					// There are three outcomes: billing available and logged in begins product
					// loading; available but logged out posts -98 to the dispatcher; unavailable
					// shows a toast and sends -98.
					if (billingHelper.isAvailable()) {
						if (ReaderApplication.loggedIn) {
							// start load in-app products
							billingHelper = BillingManager.getInstance(getActivity(), controller);
							billingHelper.begin(issueList);
						} else {
							controller.dispatchMessage(
									-98, -1, -1, null);
						}
					} else {
						if (!billingHelper.isAvailable()) {
							Toast.makeText(getActivity(), "No Google Account found!", Toast.LENGTH_SHORT)
							.show();
						}
						controller.handleEvent(-98);
					}
				}
			}
		} else if (requestResult.getAction() == RequestAction.ActionGetIssue) {
			Issue issue = (Issue) requestResult.getData();
			if (requestResult.isSuccess()) {

				// Issue data is passed to the subclass only for ids that are preparing or have
				// failed.
				if (ReaderApplication.getInstance().getPreparingIds()
								.contains(issue.getId())
								|| ReaderApplication.getInstance().getFailedIds()
										.contains(issue.getId())) {
					loadContent(issue, requestResult);
				}
			} else { // ActionGetIssue is failed, show an error dialog

				Log.e(TAG, "ActionGetIssue, failed");
				// A failed issue request marks the id failed and resets its list item before one
				// of the dialogs is chosen.
				ReaderApplication.getInstance().markFailed(requestResult.getId());
                issueListView.resetIssue(requestResult.getId());
                // With a login and a network the error is a download error; otherwise every
                // downloading and preparing issue is reset as for event -100.
                if (ReaderApplication.loggedIn && AppUtils.isNetworkAvailable()) {
                    DialogHelper.showDownloadErrorDialog(getActivity());
                } else {

                    // The static flag lets only a failure that finds it at 0 run the cleanup;
                    // nothing in this class sets it back.
                    if (IssueDownloader.cleanupRunning == 0) {
                        IssueDownloader.cleanupRunning = 1;
                        Log.e(TAG, "DOWNLOADING_FAIL");
                        // The ids are copied first so the loops can call removeDownloading and
                        // markFailed without iterating the collections those calls change.
                        ArrayList<String> downloadingIds = new ArrayList<String>();
                        ArrayList<String> preparingIds = new ArrayList<String>();
                        for (String _id : ReaderApplication.getInstance()
                                .getDownloadingIds()) {
                            downloadingIds.add(_id);
                        }
                        for (String _id : ReaderApplication.getInstance()
                                .getPreparingIds()) {
                            preparingIds.add(_id);
                        }
                        for (String issueId : downloadingIds) {
                            Log.i("item downloading", issueId);
                            ReaderApplication.getInstance().removeDownloading(issueId);
                            ReaderApplication.getInstance().resetProgress(issueId);
                            ReaderApplication.getInstance().resetTotal(issueId);
                            issueListView.resetIssue(issueId);
                        }

                        for (String issueId : preparingIds) {
                            Log.i("item Preparing", issueId);
                            ReaderApplication.getInstance().markFailed(issueId);
                            issueListView.resetIssue(issueId);
                        }

                        DialogHelper.showNoInternetDialog(getActivity());
                    }
                }

            }
		} else if (requestResult.getAction() == RequestAction.ActionGetAds) {
			Log.d(TAG, "ActionGetAds, result: " + requestResult.isSuccess()
					+ " id =" + requestResult.getId());
			// The ads result, successful or not, goes on to load the issue itself with the same
			// id.
			ApiRequest task = new ApiRequest(this);
			task.loadIssue(requestResult.getId());
		} else if (requestResult.getAction() == RequestAction.ActionGetBannerList) {
			// On success with no data the stored banners are used; on failure the previously
			// loaded banners stay.
			if (requestResult.isSuccess()) {
				banners = (List<Banner>) requestResult.getData();
				if (banners == null)
					banners = ReaderApplication.database.getBanners();
			}
			// The cast needs the hosting activity to be a HomeActivity.
			if (banners != null)
				bannerView.setBanners(banners, (HomeActivity)getActivity());
		} else if (requestResult.getAction() == RequestAction.ActionPurchase) {
			String response = (String) requestResult.getData();
			// The server accepts the purchase only when the call succeeded and the reply text
			// contains "success".
			if (requestResult.getResultCode() == ResultCode.Success
					&& response.contains("success")) {
				// purchase verified: remove the stored purchase and reload the list
				ReaderApplication.database.deletePurchasedItem(purchaseToken);
				purchasing = true;
	        	progressDialog.show();
				dispatchAction(-98, null);
			}
		} else if (requestResult.getAction() == RequestAction.ActionGetEntitlements) {
			// The received list replaces the app's entitlements before the list is reloaded or the
			// purchase finished.
			ReaderApplication.getInstance().setEntitlements(
					(ArrayList) requestResult.getData());
			// no purchase pending: load the issue list
			if (!purchasing)
				loadIssueList();
			else { // a purchase just completed: mark the issue downloaded
				purchasing = false;
				finishIssueDownload();
			}
		}
	}

	/**
	 * Requests the ads of the issue
	 */
	public void requestIssueData(String id) {
		// The ads result arrives at ActionGetAds, which then loads the issue.
		ApiRequest task = new ApiRequest(this);
		task.loadAds(id);
	}

    /**
     * Delete all issues
     */
    public void deleteAllIssues() {
        ReaderApplication app = ReaderApplication.getInstance();
        // The session, the cached list and the user name are cleared before the delete task
        // starts.
        app.clearSession();
        // Removing the cached list makes onActivityCreated() show an empty list next time.
        if (app.getCache("issue.list.key") != null) {
            app.removeCache("issue.list.key");
        }

        ReaderApplication.userName = "Anonymous";

        Log.d(TAG, "Begin delete!");
        progressDialog.show();
        // The deleted set is the currently loaded issueList.
        deleteIssues(issueList);
        Log.d(TAG, "End delete!");
    }

	/**
	 * Force to call API Get Issue
	 */
	public void loadIssue(String issueId) {
		Log.w(TAG, "exeGetIssue id = " + issueId);
		// When issues are kept for reading offline, the ads are requested first; their result at
		// ActionGetAds then loads the issue.
		if (ReaderApplication.offline) {
			requestIssueData(issueId);
		} else {
			ApiRequest task = new ApiRequest(this);
			// The result arrives at loadContent as ActionGetIssue.
			task.loadIssue(issueId);
		}
	}

	/**
	 * Retries verification of a stored purchase, but only for logged-in users and only for the
	 * first one the database returns per call; the result comes back as ActionPurchase.
	 */
	public void resumePendingPurchase() {
        if (ReaderApplication.loggedIn) {
            ArrayList<Purchase> ps = ReaderApplication.database.getPurchasedItems();
            if (ps.size() > 0) { // resume the first pending purchase
                Purchase lastItem = ps.get(0);
                purchaseToken = lastItem.getToken();
                // try to verify again
                ApiRequest task = new ApiRequest(this);
                task.purchase(lastItem, true);
            }
        }
	}

	public void openIssue(String productId) {
		// Issues are cached under "issue" plus the id; event 0 is sent only when one is found.
		Issue issue = (Issue) ReaderApplication.getInstance().getCache(
				"issue" + productId);
		if (issue != null) {
			controller.handleEvent(0, null, issue);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Shows the cached list right away, or an empty list when nothing is cached.
		issueList = (IssueList) ReaderApplication.getInstance().getCache(
				"issue.list.key");
		if(issueList != null && issueList.getIssues() != null)
			issueListView.setData(issueList.getIssues());
		else
			issueListView.setData(null);
		Bundle data = getArguments();
		// A "pushNoti" argument leads to event 8; otherwise the saved download queue is restarted.
		boolean pushNoti = data != null ? data.getBoolean("pushNoti", false)
				: false;

		if (pushNoti) {
			controller.handleEvent(8, null, null);
		} else
			redownloadIssues();
	}

	/**
	 * Resets the list item of the cached issue
	 *@param id*/
	public void updateIssueItem(String id) {
		Issue issue = (Issue) ReaderApplication.getInstance().getCache(
				"issue" + id);
		if (issue != null) {
			issueListView.resetIssue(issue.getId());
        }
    }

	@Override
	public void onStop() { // onStop
		Log.w(TAG, "onStop");
		super.onStop();
	}

	/**
	 * Dispatcher events are numbered codes; unknown codes are ignored. Returning false lets
	 * Handler go on to its own handleMessage, which does nothing by default.
	 */
	@Override
	public boolean handleMessage(Message message) {
		String id;
		Bundle bundle;
		int progress;
		switch (message.what) {
		// Event 14 carries a stored purchase to verify, or null to reload with the dialog shown.
		case 14:
			if (message.obj != null) {
				Purchase item = (Purchase) message.obj;
				verifyPurchase(item);
			} else { // no pending purchase, reload the list
				progressDialog.show();
				dispatchAction(-98, null);
			}
			break;
		// These codes stop billing, then show the list, close the dialog and restart queued
		// downloads.
		case -131:
		case -13:
            billingHelper.stop();
            issueListView.setData(issueList.getIssues());
            progressDialog.dismiss();
            redownloadIssues();
            break;
		case -98:
            issueListView.setData(issueList.getIssues());
            progressDialog.dismiss();
            redownloadIssues();
            break;
		case -7:
			progressDialog.show();
			loadIssueList();
			break;
		// Events 8 and 10 both reload through dispatchAction; only 10 shows the progress dialog.
		case 8:
			dispatchAction(-98, null);
			break;
		case 10:
			progressDialog.show();
			dispatchAction(-98, null);
			break;
		case -21:
			loadIssueList();
			break;
		case 31:
			finishIssueDownload();
        break;
		case 22:
			Issue issue = (Issue) message.obj;
			markIssueReady(issue.getId());
			issueListView.setIssueSize(issue, issueListView.getWidth(),
					issueListView.getHeight());
			break;
		// Saved download items are sent as event 30 only for an issue not yet finished, and only
		// when at least one item is stored.
		case 23:
			bundle = (Bundle) message.obj;
			onDownloadStarted(bundle);
			// queue the download items unless the issue is finished
			if (!ReaderApplication.getInstance().getFinishedIds()
					.contains(bundle.getString("issueId"))) {
				ArrayList<DownloadItem> downloadItems = downloadQueue
						.loadDownloadItems(bundle.getString("issueId"));
				if(downloadItems.size() > 0)
					controller.handleEvent(30,
						bundle.getString("issueId"), downloadItems);
			}
			break;
		case -2:
		case -1:
			bundle = (Bundle) message.obj;
			if (bundle != null && bundle.containsKey("issueId")) {
				id = bundle.getString("issueId");
				progress = bundle.getInt("progress", 0);
				// A missing or zero progress counts as 1. For example, -2 with progress 0 when
				// downloaded is 4 and total is 10 gives 5 and 11; -1 would raise only the total,
				// giving 4 and 11.
				progress = progress == 0 ? 1 : progress;
				if (id != null) {
					try {
						if (message.what == -2) {
							// increase number of extract item
							ReaderApplication.getInstance().setDownloaded(id,
									ReaderApplication.getInstance()
											.getDownloaded(id) + progress);
						}
						// increase number of total
						 ReaderApplication.getInstance().setTotal(
								id,
								progress
										+ ReaderApplication.getInstance()
												.getTotal(id));
						// update view progress
						issueListView.updateProgress(
								id,
								ReaderApplication.getInstance().getDownloaded(id),
								ReaderApplication.getInstance().getTotal(id));

					} catch (Exception ex) {
					}
				}
			}
			break;
		// An error counts only for an id that is preparing and not yet failed; the remaining
		// downloading ids are then saved as the new queue.
		case -5:
			bundle = (Bundle) message.obj;
			id = bundle.getString("issueId");
			if (!ReaderApplication.getInstance().getFailedIds().contains(id)) {
				if (ReaderApplication.getInstance().getPreparingIds()
						.contains(id)) {
					// download error, mark as failed
					ReaderApplication.getInstance().markFailed(id);
					// remove preparing id
					ReaderApplication.getInstance().removePreparing(id);
					downloadQueue.saveDownloadQueue(ReaderApplication.getInstance()
							.getDownloadingIds());
					issueListView.resetIssue(id);
				}
			}
			break;
		// The same reset as the offline failure path in loadContent, but without the
		// cleanupRunning check.
		case -100:
			Log.e(TAG, "DOWNLOADING_FAIL");

			// Copied for the same reason as in loadContent: the loops change the
			// downloading and preparing sets.
			ArrayList<String> downloadingIds = new ArrayList<String>();
			ArrayList<String> preparingIds = new ArrayList<String>();

			for (String _id : ReaderApplication.getInstance().getDownloadingIds())
				downloadingIds.add(_id);
			for (String _id : ReaderApplication.getInstance().getPreparingIds())
				preparingIds.add(_id);
			for (String issueId : downloadingIds) {
				Log.i("item downloading", issueId);
				ReaderApplication.getInstance().removeDownloading(issueId);
				ReaderApplication.getInstance().resetProgress(issueId);
				ReaderApplication.getInstance().resetTotal(issueId);
				issueListView.resetIssue(issueId);
			}

			for (String issueId : preparingIds) {
				Log.i("item Preparing", issueId);
				ReaderApplication.getInstance().markFailed(issueId);
				issueListView.resetIssue(issueId);
			}

			DialogHelper.showNoInternetDialog(getActivity());

			break;
		// The failed item is marked and its download dropped before the retry dialog, which gets
		// this fragment and the item's id and name.
		case -99:

			Log.e(TAG, "DOWNLOAD_DESIGN_PACK_FAIL");
			bundle = (Bundle) message.obj;
			String itemId = bundle.getString("issueId");
			String itemName = bundle.getString("issueName");
			ReaderApplication.getInstance().markFailed(itemId);
			ReaderApplication.getInstance().removeDownloading(itemId);

			DialogHelper.showDownloadRetryDialog(getActivity(), this, itemId, itemName);
			break;
		case 24:
			startPurchase((Issue) message.obj);
			break;
		case 25:
			showIssue((String) message.obj);
			break;
		case 26:
			loadIssue((String) message.obj);
			break;
		case 27:
			deleteAllIssues();
			break;
        // Events 33 and 34 are passed to the host activity.
        case 33:
            host.openSubscribePage();
        break;
        case 34:
            host.onArticleSelected((PurchaseRequest) message.obj);
        break;
		}
		return false;
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The list and banners are redrawn for the new configuration.
        issueListView.refresh(true);
        bannerView.refresh();
    }

	@Override
	public void onResume() {
		Log.w(TAG, "onResume");
		super.onResume();
		// The banner view is resumed and paused along with the fragment.
		bannerView.resume();
	}

    @Override
    public void onPause() {
        Log.w(TAG, "onPause");
        super.onPause();
        bannerView.pause();
    }


    @Override
	public void onDestroy() {
		super.onDestroy();
		// Both fields are set together in onCreate(); clear runs on the shared dispatcher from
		// getInstance.
		if (controller != null && handler != null) {
			// Unregistering keeps dispatcher messages from reaching the destroyed fragment.
			controller.removeHandler(handler);
            controller.clear();
		}
	}

}
