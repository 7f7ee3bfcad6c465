/*
 * Shows the subscription products a user can buy and, for a Braintree customer, one row per free
 * trial with a cancel button. onAttach stores the activity callback and makes sure a
 * DownloadDispatcher exists. onCreate registers a Handler on a ViewDispatcher that is given to
 * BillingManager, then either loads the customer record first (finishing in loadContent) or calls
 * restorePurchases at once. Results come back as handler messages: the product list, a failure,
 * trial-cancel outcomes, or a purchase request for the activity. A purchase flow returns through
 * onActivityResult with request code 1002, and its Purchase is handed to DownloadDispatcher.
 */
package com.garrotor.amreader.settings;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.billing.BillingManager;
import com.garrotor.amreader.dispatch.DownloadDispatcher;
import com.garrotor.amreader.dispatch.HandlerDispatcher;
import com.garrotor.amreader.dispatch.ViewDispatcher;
import com.garrotor.amreader.executor.ApiRequest;
import com.garrotor.amreader.executor.RequestAction;
import com.garrotor.amreader.executor.RequestResult;
import com.garrotor.amreader.listener.ContentLoader;
import com.garrotor.amreader.listener.LifecycleListener;
import com.garrotor.amreader.model.BraintreeAccount;
import com.garrotor.amreader.model.CancelResult;
import com.garrotor.amreader.model.CustomerSubscription;
import com.garrotor.amreader.model.PurchaseRequest;
import com.garrotor.amreader.model.Purchase;
import com.garrotor.amreader.model.SubscriptionItem;
import com.garrotor.amreader.util.AppUtils;
import com.garrotor.amreader.util.DialogHelper;
import com.garrotor.amreader.util.DialogMode;
import com.garrotor.amreader.view.ViewStyles;

import java.util.ArrayList;

/**
 * SubscriptionSettingsFragment contains and handles subscription view components and its
 * interactions.
 */
public class SubscriptionSettingsFragment extends Fragment implements ServiceConnection, Handler.Callback, ContentLoader {

    /**
     * Set by the constructor and returned by getInstance, so it holds the most recently
     * constructed fragment.
     */
    private static SubscriptionSettingsFragment instance = null;
    /**
     * The Constant TAG.
     */
    private static String TAG = SubscriptionSettingsFragment.class.toString();

    /**
     * Assigned in onAttach; stays null when the activity does not implement LifecycleListener,
     * because the failed cast is caught and only printed.
     */
    protected LifecycleListener activityCallback;

    private LinearLayout itemsContainer, loadingContainer, trialsContainer;
    private View contentView;
    private FrameLayout frameContainer;
    /**
     * Braintree customer data from loadContent. It stays null for other users or when that request
     * fails, and it decides both hasCustomerItems and the trial rows.
     */
    private CancelResult customerInfo;
    /**
     * Set only when a cached Braintree account exists; sent with the trial id when a trial is
     * cancelled.
     */
    private String customerId;
    /**
     * Starts empty and is replaced as a whole by message -300.
     */
    private ArrayList<SubscriptionItem> subscriptionItems;
    BillingManager billingManager = null;
    private HandlerDispatcher eventDispatcher;
    /**
     * Kept so that onDestroy can remove exactly the handler registered in onCreate.
     */
    private Handler handler;

    /**
     * Instantiates a new subscription settings fragment.
     */
    public SubscriptionSettingsFragment() {
        super();

        instance = this;
        subscriptionItems = new ArrayList<>();
    }

    /**
     * Inits the helper.
     */
    private void initHelper() {
        // deliverPurchase reaches the dispatcher through getInstance, so it must exist before a
        // purchase result arrives; it is created only when none exists yet.
        if (DownloadDispatcher.getInstance() == null) {
            new DownloadDispatcher(getActivity());
        }
    }

    /**
     * Gets the current instance of SubscriptionSettingsFragment.
     *
     * @return SubscriptionSettingsFragment
     */
    public static SubscriptionSettingsFragment getInstance() {
        return instance;
    }

    private void deliverPurchase(Purchase item) {
        // In app mode 3 a purchase is not passed on; otherwise it goes out as event 14 with the
        // purchase as the third argument, which may be null.
        if (AppConfig.appMode != 3) {
            DownloadDispatcher.getInstance().handleEvent(14, null, item);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout sits inside this wrapper, so onConfigurationChanged can swap the
        // inner content while the fragment keeps the same root view.
        frameContainer = new FrameLayout(getActivity());

        // Layouts and ids are looked up by name in the application package through getIdentifier,
        // not through generated constants.
        contentView = inflater.inflate(ReaderApplication.resources.getIdentifier("account_settings_subscription", "layout",
                ReaderApplication.packageName), container, false);

        itemsContainer = (LinearLayout) contentView.findViewById(ReaderApplication.resources.getIdentifier("ln_container", "id",
                ReaderApplication.packageName));
        loadingContainer = (LinearLayout) contentView.findViewById(ReaderApplication.resources.getIdentifier("waiting_login", "id",
                ReaderApplication.packageName));
        // The loading view stays visible until message -300 or -301 hides it.
        // onConfigurationChanged reads this visibility to tell whether the list was already built.
        loadingContainer.setVisibility(View.VISIBLE);
        trialsContainer = (LinearLayout) contentView.findViewById(ReaderApplication.resources.getIdentifier("ln_trials", "id",
                ReaderApplication.packageName));

        frameContainer.addView(contentView);
        return frameContainer;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1002 is the request code that the row click passes to billingManager.purchase. The
        // billing manager is stopped for every result, including a cancelled one.
        if (requestCode == 1002) {
            billingManager.stop();

            // Three outcomes: with purchase data and RESULT_OK, a Purchase is built with "0" and
            // "1" and delivered; with data but no purchase data or no RESULT_OK, nothing happens;
            // with no data and RESULT_OK, deliverPurchase(null) still sends event 14.
            if (data != null) {
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

                if (purchaseData != null) {
                    if (resultCode == Activity.RESULT_OK) {
                        Purchase item = billingManager.createPurchase(purchaseData, "0", "1");

                        if (item != null) {
                            deliverPurchase(item);
                        }
                    }
                }
            } else if (resultCode == Activity.RESULT_OK) {
                deliverPurchase(null);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            activityCallback = (LifecycleListener) activity;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Runs here because getActivity is already non-null during onAttach.
        initHelper();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Handler(this) binds to the looper of the thread running onCreate, which is the main
        // thread, so dispatcher messages reach handleMessage where views can be touched.
        eventDispatcher = new ViewDispatcher();
        eventDispatcher.addHandler(handler = new Handler(this));

        billingManager = BillingManager.getInstance(getActivity(), eventDispatcher);

        //Update braintree users
        if (ReaderApplication.getInstance().getCachedObject((Object) "authen.braintree") != null) {
            // Braintree users load their customer record first, and restorePurchases runs from
            // loadContent after the answer, so customerInfo is known before rows are clicked. All
            // other users restore at once and keep customerInfo null.
            customerId = ((BraintreeAccount) ReaderApplication.getInstance().getCachedObject((Object) "authen.braintree")).getCustomerId();
            new ApiRequest(this).loadCustomerInfo(customerId);
        } else {
            billingManager.restorePurchases();
        }
    }

    @Override
    public void loadContent(ApiRequest request, RequestResult completedOp) {
        // Every ApiRequest answer for this fragment arrives here; actions other than the customer
        // lookup are ignored.
        Log.d(TAG, "oncompeted " + completedOp.isSuccess() + completedOp.getAction());
        // Without the customer the list is still shown; the customer's items are then unknown.
        if (completedOp.getAction() == RequestAction.ActionGetCustomerInfoBraintree) {
            if (completedOp.isSuccess()) {
                customerInfo = (CancelResult) completedOp.getData();
            }
            // Runs whether or not the lookup succeeded.
            billingManager.restorePurchases();
        }
    }

    public void buildSubscriptionViews() {
        // Skipped while detached. Rows are appended and nothing is cleared first, which works
        // after a configuration change because itemsContainer is then a freshly inflated, empty
        // view.
        if (getActivity() != null) {
            for (int i = 0; i < subscriptionItems.size(); i++) {

                View view = getActivity().getLayoutInflater().inflate(ReaderApplication.resources.getIdentifier("subscription_item", "layout",
                        ReaderApplication.packageName), null);
                TextView title = (TextView) view.findViewById(ReaderApplication.resources.getIdentifier("subscribe_title", "id",
                        ReaderApplication.packageName));
                RelativeLayout rela_wrap_price = (RelativeLayout) view.findViewById(ReaderApplication.resources.getIdentifier("rela_wrap_price", "id",
                        ReaderApplication.packageName));
                TextView subscribe_price = (TextView) view.findViewById(ReaderApplication.resources.getIdentifier("subscribe_price", "id",
                        ReaderApplication.packageName));
                TextView tv_month = (TextView) view.findViewById(ReaderApplication.resources.getIdentifier("tv_month", "id",
                        ReaderApplication.packageName));

                LinearLayout lnSubscriptionItem = (LinearLayout) view.findViewById(ReaderApplication.resources.getIdentifier("ln_subscription_item", "id",
                        ReaderApplication.packageName));

                // The label depends only on list position: with three products the rows read
                // "month", "months", "months".
                if (i == 0) {
                    tv_month.setText(getResources().getString(ReaderApplication.resources.getIdentifier("month", "string", ReaderApplication.packageName)));
                } else {
                    tv_month.setText(getResources().getString(ReaderApplication.resources.getIdentifier("months", "string", ReaderApplication.packageName)));
                }


                // The tag carries the product, so the click listener reads it from the clicked
                // view instead of capturing the loop index.
                lnSubscriptionItem.setTag(subscriptionItems.get(i));

                lnSubscriptionItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A customer with any subscription or free trial gets a notice instead of
                        // a purchase. Because customerInfo is null for non-Braintree users, their
                        // clicks always start a purchase.
                        if (!hasCustomerItems()) {
                            SubscriptionItem item = new SubscriptionItem();
                            item = (SubscriptionItem) v.getTag();
                            PurchaseRequest request = new PurchaseRequest(item.getProductId(),
                                    item.getPrice(), item.getTitle(), true);
                            // The result of this purchase comes back in onActivityResult under
                            // request code 1002.
                            billingManager.purchase(request, 1002);
                        } else {
                            DialogHelper.showDialog(getActivity(), getActivity().getString(AppUtils.getResourceId("title_subscribed", "string")),
                                    getActivity().getString(AppUtils.getResourceId("message_subscribed", "string")), null, null, DialogMode.DIALOG_NOTIFY, null);
                        }
                    }
                });


                title.setText(subscriptionItems.get(i).getTitle());
                subscribe_price.setText(subscriptionItems.get(i).getPrice());

                // AppConfig.priceColor holds hex digits without the '#'. Color.parseColor throws
                // IllegalArgumentException if the combined string is not a valid color.
                subscribe_price.setTextColor(Color.parseColor("#" + AppConfig.priceColor));

                ViewStyles.applyGroupBackground(ReaderApplication.getInstance().getThemeColors().mainColor, 0, false, false, rela_wrap_price);
                ViewStyles.applyGroupBackground(0, ReaderApplication.getInstance().getThemeColors().mainColor, true, true, lnSubscriptionItem);

                itemsContainer.addView(view);
            }
            // Hidden only after every row has been added; the trial section is rebuilt next.
            loadingContainer.setVisibility(View.GONE);
            buildTrialViews();
        }
    }

    /**
     * One row per free trial of the customer, each with a button that cancels it
     * (BillingManager.consume with the trial's and the customer's ids; the answer is -302 or -303).
     */
    private void buildTrialViews() {
        // Cleared first, because this runs again after -302, -303 and configuration changes.
        trialsContainer.removeAllViews();
        // Without a customer record or its transactions, the trial section stays empty.
        if (customerInfo == null || customerInfo.getTransactions() == null) {
            return;
        }
        for (final CustomerSubscription trial : customerInfo.getTransactions()) {
            View view = getActivity().getLayoutInflater().inflate(ReaderApplication.resources.getIdentifier("subscription_trial_item", "layout",
                    ReaderApplication.packageName), trialsContainer, false);
            TextView title = (TextView) view.findViewById(ReaderApplication.resources.getIdentifier("trial_title", "id",
                    ReaderApplication.packageName));
            Button cancel = (Button) view.findViewById(ReaderApplication.resources.getIdentifier("trial_cancel", "id",
                    ReaderApplication.packageName));
            // A missing subscription gives an empty name. When an end date exists, the
            // "trial_until" string is formatted with the name and the date as its two arguments.
            String name = trial.getSubscription() == null ? "" : trial.getSubscription().getName();
            title.setText(trial.getEndDate() == null ? name : getString(ReaderApplication.resources.getIdentifier(
                    "trial_until", "string", ReaderApplication.packageName), name, trial.getEndDate()));
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabled against repeated taps. -302 and -303 both rebuild the rows, which
                    // brings back enabled buttons.
                    v.setEnabled(false);
                    billingManager.consume(trial.getId(), customerId);
                }
            });
            trialsContainer.addView(view);
        }
    }

    /**
     * True when customerInfo has at least one subscription or transaction; null lists count as
     * empty.
     */
    public boolean hasCustomerItems() {
        if (customerInfo != null) {
            if ((customerInfo.getSubscriptions() != null && customerInfo.getSubscriptions().size() > 0) ||
                    (customerInfo.getTransactions() != null && customerInfo.getTransactions().size() > 0)) {
                return true;
            }
        }

        return false;
    }

    /**
     * name is a string resource name, resolved like the layouts. The dialog is titled with
     * "subscriptions_title" and is skipped while detached.
     */
    private void showMessage(String name) {
        if (getActivity() != null) {
            DialogHelper.showMessageDialog(getActivity(), getString(ReaderApplication.resources.getIdentifier("subscriptions_title", "string",
                    ReaderApplication.packageName)), getString(ReaderApplication.resources.getIdentifier(name, "string",
                    ReaderApplication.packageName)));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case -300:
                // Raw cast: the message object must be an ArrayList of SubscriptionItem.
                subscriptionItems = (ArrayList) msg.obj;
                billingManager.stop();
                buildSubscriptionViews();
                break;
            case -301:
                billingManager.stop();
                // With no list, the loading view is hidden and the item container stays empty.
                loadingContainer.setVisibility(View.GONE);
                showMessage("subscriptions_unavailable");
                break;
            case -302:
                // The customer's free trials after the cancel. Its subscriptions come with every
                // status here, so the active ones read at the start are kept.
                billingManager.stop();
                // Only the trials are replaced, through setFreeTrials; the rest of the record
                // stays as first loaded.
                customerInfo.setFreeTrials(((CancelResult) msg.obj).getTransactions());
                buildTrialViews();
                break;
            case -303:
                billingManager.stop();
                // Rebuilt from the unchanged customerInfo, so the disabled cancel button becomes
                // usable again.
                buildTrialViews();
                showMessage("trial_cancel_failed");
                break;
            case 34:
                PurchaseRequest purchaseItem = (PurchaseRequest) msg.obj;
                // Passes the purchase request on to the activity through the LifecycleListener
                // callback.
                activityCallback.onArticleSelected(purchaseItem);
                break;
        }

        // Returning false lets Handler also run its own handleMessage after this one.
        return false;
    }

    /**
     * Both service callbacks are empty.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The layout is inflated again so the new configuration's resources apply, and the views
        // are looked up again by the same names.
        frameContainer.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(ReaderApplication.resources.getIdentifier("account_settings_subscription", "layout",
                ReaderApplication.packageName), null);

        itemsContainer = (LinearLayout) contentView.findViewById(ReaderApplication.resources.getIdentifier("ln_container", "id",
                ReaderApplication.packageName));
        // The old visibility is read before the field is replaced. VISIBLE means no list has
        // arrived yet, so rows are rebuilt only after loading has finished. After a -301 that
        // rebuild adds no rows, because subscriptionItems is still empty.
        int loading = loadingContainer.getVisibility();
        loadingContainer = (LinearLayout) contentView.findViewById(ReaderApplication.resources.getIdentifier("waiting_login", "id",
                ReaderApplication.packageName));
        loadingContainer.setVisibility(loading);
        trialsContainer = (LinearLayout) contentView.findViewById(ReaderApplication.resources.getIdentifier("ln_trials", "id",
                ReaderApplication.packageName));

        frameContainer.addView(contentView);
        if (loading != View.VISIBLE) {
            buildSubscriptionViews();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removing the handler and then clearing the dispatcher stops further billing messages
        // from reaching this destroyed fragment.
        if (eventDispatcher != null) {
            eventDispatcher.removeHandler(handler);
            eventDispatcher.clear();
        }
    }
}
