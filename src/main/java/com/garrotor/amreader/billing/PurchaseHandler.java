/*
 * Defines the operations each store handler provides and holds the context, listener and issue
 * list they share. stop and consume default to doing nothing for handlers that need no such step.
 */
package com.garrotor.amreader.billing;

import android.content.Context;

import com.garrotor.amreader.dispatch.HandlerDispatcher;
import com.garrotor.amreader.model.IssueList;
import com.garrotor.amreader.model.Purchase;
import com.garrotor.amreader.model.PurchaseRequest;

public abstract class PurchaseHandler {
    protected Context context;
    protected HandlerDispatcher listener;
    protected IssueList request;

    public PurchaseHandler(Context context, HandlerDispatcher listener){
        // Because attach is called here, a subclass override runs before that subclass's field
        // initializers and constructor body.
        attach(context, listener);
    }

    public void attach(Context context, HandlerDispatcher listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setRequest(IssueList request) {
        this.request = request;
    }

    public abstract void start();

    public abstract void purchase(PurchaseRequest purchaseRequest, int requestCode);

    public abstract boolean isAvailable();

    public abstract Purchase createPurchase(String purchaseData, String signature, String extraData);

    public void stop() {

    }

    public abstract void queryInventory();

    public abstract void restorePurchases();

    public void consume(String purchaseData, String signature) {

    }
}
