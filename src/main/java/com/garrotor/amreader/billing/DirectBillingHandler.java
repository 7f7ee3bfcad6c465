/*
 * Implements the store type 1 handler on top of the object held in iapService, whose results come
 * back through the a and b callbacks this class implements. start and restorePurchases make the
 * same iapService call with different mode strings. The shared pendingRestore flag decides which
 * list handler the next b callback reaches. purchase records requestCode, which the payment
 * callback hands to the context's onActivityResult. Prices are saved into the current issue list,
 * while inbox entries and subscriptions become Purchase or SubscriptionItem lists sent to the
 * listener as numbered events.
 */
package com.garrotor.amreader.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.dispatch.HandlerDispatcher;
import com.garrotor.amreader.listener.ActivityResultListener;
import com.garrotor.amreader.model.PurchaseRequest;
import com.garrotor.amreader.model.Purchase;
import com.garrotor.amreader.model.SubscriptionItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DirectBillingHandler extends PurchaseHandler
        implements com.sec.android.iap.lib.b.a, com.sec.android.iap.lib.b.b, com.sec.android.iap.lib.b.e {

    /**
     * Set by restorePurchases and cleared by the first b callback after it, which it routes to
     * handleSubscriptionList. Every other b callback goes to handleProductPrices.
     */
    private boolean pendingRestore = false;
    private ArrayList<com.sec.android.iap.lib.c.c> products = new ArrayList<>();
    private com.sec.android.iap.lib.a.a iapService;
    /**
     * Holds the code from the latest purchase call, and the payment callback passes it back
     * through onActivityResult.
     */
    private int requestCode;

    public DirectBillingHandler(Context context, HandlerDispatcher handler) {
        super(context, handler);
        iapService = com.sec.android.iap.lib.a.a.a(context, 0);
    }

    @Override
    public void attach(Context context, HandlerDispatcher listener) {
        super.attach(context, listener);
        // Fetched again with the new context, so later calls stop using the one obtained at
        // construction.
        iapService = com.sec.android.iap.lib.a.a.a(context, 0);
    }

    @Override
    public Purchase createPurchase(String data, String signature, String info){
        // Reads the product id from the mItemId key. Data that is not JSON, or that lacks the key,
        // shows a short toast and yields null. Purchases are tagged status "0" and store type "3".
        Purchase purchase = null;
        try {
            JSONObject purchaseData = new JSONObject(data);
            String productId = purchaseData.getString("mItemId");
            purchase = new Purchase();
            purchase.setPurchaseData(data);
            purchase.setSignature(signature);
            purchase.setProductId(productId);
            purchase.setInfo(info);
            purchase.setStatus("0");
            purchase.setStoreType("3");

        }catch (Exception e) {
            Toast.makeText(context,
                    "Failed to parse purchase data.", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            purchase = null;
        }

        return purchase;
    }

    @Override
    public boolean isAvailable() {
        return ReaderApplication.getInstance().hasAccountType("com.google");
    }

    @Override
    public void a(com.sec.android.iap.lib.c.b error, com.sec.android.iap.lib.c.e payment) {
        // Acts only when error is non-null and its a() returns 0; otherwise onActivityResult is
        // never called. context must implement ActivityResultListener, or the cast throws
        // ClassCastException.
        if(error!=null && error.a()==0)
        {
            String status ="";
            try {
                // If payment.n() is not JSON, status stays empty and the else branch runs, so the
                // raw data is still delivered.
                JSONObject jsonTask = new JSONObject(payment.n());
                status = jsonTask.optString("status");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A status of "false" is reported as RESULT_OK with an empty intent that carries no
            // purchase data.
            if(status.equals("false")){
                ((ActivityResultListener)context).onActivityResult(requestCode,  Activity.RESULT_OK , new Intent( ));
            }
            else
            {
                Intent intent = new Intent( );
                // The extras use the Play billing result keys, with response code 0 and an empty
                // signature.
                intent.putExtra( "RESPONSE_CODE" , 0);
                intent.putExtra("INAPP_PURCHASE_DATA", payment.n());
                intent.putExtra("INAPP_DATA_SIGNATURE", "");
                ((ActivityResultListener)context).onActivityResult(requestCode,  Activity.RESULT_OK, intent );
            }

        }

        String logText = "";

        if (null != error) {
            logText = error.d() + "\n\n";
        }

        if (null != payment) {
            logText += payment.i();
        }

    }

    @Override
    public void a(com.sec.android.iap.lib.c.b error, ArrayList<com.sec.android.iap.lib.c.c> inboxList) {
        // Each entry becomes a Purchase with signature "0", and with info "0" when m() equals
        // "00", otherwise "1". An empty list still sends event -31 with an empty list. An error or
        // a null list sends -311.
        if(error!=null && error.a()==0) {
            if(inboxList!=null){
                List<Purchase> purchases = new ArrayList<Purchase>();
                Iterator iterator = inboxList.iterator();
                while (iterator.hasNext()) {
                    com.sec.android.iap.lib.c.c inboxItem = (com.sec.android.iap.lib.c.c) iterator.next();
                    String itemId = inboxItem.a();
                    Purchase purchase = new Purchase();
                    purchase.setPurchaseData(inboxItem.n());
                    purchase.setProductId(itemId);
                    purchase.setSignature("0");
                    purchase.setInfo((inboxItem.m().equals("00") ? "0" : "1"));
                    purchase.setStatus("0");
                    purchase.setStoreType("3");
                    purchases.add(purchase);

                }
                listener.handleEvent(-31, null, purchases);
                return;
            }
        }
        listener.handleEvent(-311, null, null);
    }

    @Override
    public void b(com.sec.android.iap.lib.c.b error, ArrayList<com.sec.android.iap.lib.c.d> itemList) {
        if(pendingRestore)
        {
            pendingRestore = false;
            handleSubscriptionList(error, itemList);
        }
        else
        {
            handleProductPrices(error, itemList);
        }
    }

    @Override
    public void start() {
        iapService.a(AppConfig.iapGroupId, 1, 100, "00", 0, this);
    }

    @Override
    public void purchase(PurchaseRequest purchaseRequest, int requestCode){
        this.requestCode=requestCode;
        iapService.a(AppConfig.iapGroupId, purchaseRequest.getProductId(), true, this);
    }

    @Override
    public void restorePurchases() {
        pendingRestore = true;
        iapService.a(AppConfig.iapGroupId, 1, 100, "02", 0, this);
    }

    @Override
    public void queryInventory() {
        // Passes a fixed start string and today's date, formatted as yyyyMMdd in the default
        // locale, to iapService.
        Date currentDate = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        String endDate =  dateFormat.format(currentDate);
        products.clear();
        iapService.a(AppConfig.iapGroupId, 1, 100, "20130101", endDate, this);
    }

    /**
     * Requires this.request to have been set, as BillingManager.begin does before start. Each
     * product is compared with every issue, so three products against five issues make fifteen
     * comparisons. Each match copies d() into the issue's price and saves that issue. Event -13
     * carries the list even when nothing matched; an error sends -131.
     */
    public void handleProductPrices(com.sec.android.iap.lib.c.b error, ArrayList<com.sec.android.iap.lib.c.d> itemList) {
        if(error!=null && error.a()==0) {
            if(itemList!=null && itemList.size() > 0) {
                for(com.sec.android.iap.lib.c.d product : itemList) {
                    for(int i =0; i<this.request.getIssues().size();i++){
                        if(product.a().equals(this.request.getIssues().get(i).getProductId())){
                            this.request.getIssues().get(i).setPrice(product.d());
                            ReaderApplication.database.saveIssue(this.request.getIssues().get(i));
                        }
                    }
                }
            }
            listener.handleEvent(-13, null, this.request);
        } else {
            listener.handleEvent(-131, null, null);
        }
    }


    /**
     * Maps each entry to a SubscriptionItem with state 0, using d() for both the price and the
     * price label. A success with no entries still sends -300 with an empty list; an error sends
     * -301.
     */
    public void handleSubscriptionList(com.sec.android.iap.lib.c.b error, ArrayList<com.sec.android.iap.lib.c.d>
            samsungSubscriptionList) {

        if(error != null && error.a() == 0) {
            ArrayList<SubscriptionItem> subscriptionItems = new ArrayList<SubscriptionItem>();
            if (samsungSubscriptionList != null && samsungSubscriptionList.size() > 0) {

                for (com.sec.android.iap.lib.c.d subscribe : samsungSubscriptionList) {

                    SubscriptionItem item = new SubscriptionItem();
                    item.setTitle(subscribe.b());
                    item.setPrice(subscribe.d());
                    item.setPeriod(subscribe.j());
                    item.setState(0);
                    item.setDescription(subscribe.f());
                    item.setProductId(subscribe.a());
                    item.setPriceLabel(subscribe.d());
                    subscriptionItems.add(item);
                }


            }
            listener.handleEvent(-300, null, subscriptionItems);
        }
        else {
            listener.handleEvent(-301, null, null);
        }
    }
}
