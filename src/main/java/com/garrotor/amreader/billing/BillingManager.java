/*
 * Routes every billing call from the app to one PurchaseHandler chosen by AppConfig.storeType, and
 * keeps a single BillingManager for the process. getInstance builds it on first use. Later calls
 * re-attach the existing handler to the caller's context and listener, so results go to whoever
 * asked last. begin stores the issue list before starting the handler, and createPurchase lets the
 * handler parse the purchase, then stamps it with ReaderApplication.userId.
 */
package com.garrotor.amreader.billing;

import android.content.Context;

import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.dispatch.HandlerDispatcher;
import com.garrotor.amreader.model.IssueList;
import com.garrotor.amreader.model.Purchase;
import com.garrotor.amreader.model.PurchaseRequest;

public class BillingManager {
    private static final String TAG = BillingManager.class.getSimpleName();

    private static BillingManager instance;
    private PurchaseHandler handler;

    private BillingManager(Context context, HandlerDispatcher listener) {
        configure(context, listener);
    }

    public static BillingManager getInstance(Context context, HandlerDispatcher listener)
    {
        if (instance == null) {
            instance = new BillingManager(context, listener);
        } else {
            instance.configure(context, listener);
        }

        return instance;
    }

    private void configure(Context context, HandlerDispatcher listener) {
        if(handler == null) {
            createHandler(context, listener);
        } else {
            handler.attach(context, listener);
        }
    }

    private void createHandler(Context context, HandlerDispatcher listener) {
        // Store type 1 selects DirectBillingHandler, 0 selects GoogleBillingHandler and 3 selects
        // TaskBillingHandler. Any other value leaves handler null, and the delegating methods
        // below then throw NullPointerException. The choice is made once, because configure only
        // creates a handler while none exists.
        if(AppConfig.storeType == 1) {
            handler = new DirectBillingHandler(context, listener);
        }
        else if (AppConfig.storeType == 0) {
            handler = new GoogleBillingHandler(context, listener);
        }
        else if (AppConfig.storeType == 3) {
            handler = new TaskBillingHandler(context, listener);
        }
    }

    public void setRequest(IssueList request) {
        handler.setRequest(request);
    }

    public void begin(IssueList request){
        // The list must be set before start, because the price results are written into this
        // list's issues when they arrive.
        setRequest(request);
        handler.start();
    }

    public void purchase(PurchaseRequest request, int requestCode) {
        handler.purchase(request, requestCode);
    }

    public boolean isAvailable() {
        return handler.isAvailable();
    }

    public void stop() {
        handler.stop();
    }

    public void queryInventory() {
        handler.queryInventory();
    }

    public void restorePurchases() {
        handler.restorePurchases();
    }

    public Purchase createPurchase(String data, String signature, String info) {
        // The handler returns null when it cannot parse data, and that null passes straight back
        // to the caller.
        Purchase purchase = handler.createPurchase(data, signature, info);
        // The purchase record names the signed-in user (ApiRequest.purchase sends UserID).
        if (purchase != null) {
            purchase.setUserId(ReaderApplication.userId);
        }
        return purchase;
    }

    public void consume(String purchaseData, String signature) {
        handler.consume(purchaseData, signature);
    }
}
