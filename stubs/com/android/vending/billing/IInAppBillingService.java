// Stand-in for the interface of Google's in-app billing service (version 3 of its AIDL), which the
// app binds through "com.android.vending.billing.InAppBillingService.BIND" (it comes with the store,
// not with a served library). Only the calls the app makes, and a Stub that hands a service in the
// same process to asInterface; the store itself is stub.store.PlayBillingStore.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    /** 0 when the billing API version supports the item type ("inapp" or "subs"). */
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /**
     * The details of the products listed under "ITEM_ID_LIST" in skusBundle: "RESPONSE_CODE" and
     * "DETAILS_LIST" (one JSON string per product: productId, type, price, title, description).
     */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException;

    /** "RESPONSE_CODE" and, when it is 0, "BUY_INTENT": the PendingIntent of the store's purchase screen. */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    /**
     * The owned items of a type: "RESPONSE_CODE", "INAPP_PURCHASE_ITEM_LIST", "INAPP_PURCHASE_DATA_LIST",
     * "INAPP_DATA_SIGNATURE_LIST" and "INAPP_CONTINUATION_TOKEN" when there are more.
     */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    /** A Binder that is the service: asInterface gives it back when bound in the same process. */
    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service behind a binder, or null when it isn't this service. */
        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IInAppBillingService ? (IInAppBillingService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
