/*
 * Drives the platform's in-app billing service for store type 0 through one BillingConnection
 * shared by every operation. start, purchase, restorePurchases and queryInventory each set a mode
 * byte on the connection (0, 2, 1 and 3) plus whatever fields that mode uses, then bind it. stop
 * unbinds it. attach replaces the connection with one built for the new context and listener.
 */
package com.garrotor.amreader.billing;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.dispatch.HandlerDispatcher;
import com.garrotor.amreader.executor.BillingConnection;
import com.garrotor.amreader.model.Purchase;
import com.garrotor.amreader.model.PurchaseRequest;

import org.json.JSONObject;

public class GoogleBillingHandler extends PurchaseHandler {

    /**
     * Rebuilt by attach, so stop unbinds the connection made by the latest attach, not one that
     * was bound before it.
     */
    private BillingConnection connection;

    public GoogleBillingHandler(Context context, HandlerDispatcher listener) {
        super(context, listener);
        connection = new BillingConnection(listener, context);
    }

    @Override
    public void start() {
        // Hands over the issue list stored earlier by setRequest before binding.
        connection.setRequest(request);
        connection.setMode((byte) 0);

        Intent intent = serviceIntent();
        context.bindService(intent, connection,
                Context.BIND_AUTO_CREATE);
    }

    // Names the store's package: Android 5.0 and later refuse to bind a service by an implicit intent.
    private static Intent serviceIntent() {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        return intent;
    }

    @Override
    public void attach(Context context, HandlerDispatcher listener) {
        super.attach(context, listener);
        this.connection = new BillingConnection(listener, context);
    }

    @Override
    public Purchase createPurchase(String data, String signature, String info){
        Purchase purchase = null;
        try {
            JSONObject purchaseData = new JSONObject(data);
            // Reads the product id from the productId key of the purchase JSON. A parse failure
            // shows a toast and returns null. Purchases are tagged with store type "2".
            String productId = purchaseData.getString("productId");
            purchase = new Purchase();
            purchase.setPurchaseData(data);
            purchase.setSignature(signature);
            purchase.setProductId(productId);
            purchase.setInfo(info);
            purchase.setStatus("0");
            purchase.setStoreType("2");

        }catch (Exception e) {
            Toast.makeText(context,
                    "Failed to parse purchase data.", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            purchase = null;
        }

        return purchase;
    }

    @Override
    public void purchase(PurchaseRequest purchaseRequest, int requestCode) {
        connection.setMode((byte) 2);
        connection.setProductId(purchaseRequest.getProductId());

        connection.setRequestCode(requestCode);

        context.bindService(serviceIntent(), connection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public void restorePurchases() {
        connection.setMode((byte) 1);
        context.bindService(serviceIntent(), connection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public void queryInventory() {
        connection.setMode((byte) 3);
        context.bindService(serviceIntent(), connection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public void stop() {
        // unbindService throws IllegalArgumentException when the connection is not bound, for
        // example when stop runs before any bind. That exception is caught and printed, so
        // repeated stop calls only log.
        try {
            context.unbindService(connection);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isAvailable() {
        return ReaderApplication.getInstance().hasAccountType("com.google");
    }

}
