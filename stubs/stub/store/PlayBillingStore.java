// Stand-in for Google's in-app billing service (the store the app binds for storeType 0), used by
// tests and runs: register it as the service bound for "com.android.vending.billing.
// InAppBillingService.BIND". It is a store: it sells only the products a test offers (offerProduct),
// owns nothing, and its purchase screen ends cancelled, unless a test's own call (completePurchases)
// lets purchases through. Purchases carry an empty signature: no key is made.
package stub.store;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlayBillingStore extends IInAppBillingService.Stub {

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_DEVELOPER_ERROR = 5;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;

    /** The action of the intent behind the store's purchase screen. */
    public static final String ACTION_PURCHASE = "stub.store.PURCHASE";

    /** How the store's purchase screen ended: the activity result code and its data. */
    public static final class PurchaseResult {
        public final int resultCode;
        public final Intent data;

        PurchaseResult(int resultCode, Intent data) {
            this.resultCode = resultCode;
            this.data = data;
        }
    }

    private static final class Product {
        final String sku;
        final String type;
        final String price;
        final String title;
        final String description;

        Product(String sku, String type, String price, String title, String description) {
            this.sku = sku;
            this.type = type;
            this.price = price;
            this.title = title;
            this.description = description;
        }
    }

    private static final class Owned {
        final String sku;
        final String type;
        final String data;

        Owned(String sku, String type, String data) {
            this.sku = sku;
            this.type = type;
            this.data = data;
        }
    }

    private final Context context;
    private final Map<String, Product> products = new LinkedHashMap<>();
    private final List<Owned> owned = new ArrayList<>();
    private boolean completePurchases;
    private int orderCount;
    /** The buy intent last handed out (package, sku, payload), or null. */
    private String[] pendingPurchase;

    /** context makes the purchase screen's PendingIntent. */
    public PlayBillingStore(Context context) {
        this.context = context;
    }

    @Override
    public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
        if (apiVersion < 3 || !("inapp".equals(type) || "subs".equals(type)))
            return RESULT_BILLING_UNAVAILABLE;
        return RESULT_OK;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle out = new Bundle();
        ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (isBillingSupported(apiVersion, packageName, type) != RESULT_OK) {
            out.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
        } else if (skus == null) {
            out.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
        } else {
            ArrayList<String> details = new ArrayList<>();
            for (String sku : skus) {
                Product p = products.get(sku);
                if (p != null && p.type.equals(type))
                    details.add(json("productId", p.sku, "type", p.type, "price", p.price, "title", p.title,
                            "description", p.description));
            }
            out.putInt("RESPONSE_CODE", RESULT_OK);
            out.putStringArrayList("DETAILS_LIST", details);
        }
        return out;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle out = new Bundle();
        Product p = products.get(sku);
        if (isBillingSupported(apiVersion, packageName, type) != RESULT_OK) {
            out.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
        } else if (p == null || !p.type.equals(type)) {
            out.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
        } else if (find(sku) != null) {
            out.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
        } else {
            pendingPurchase = new String[] { packageName, sku, developerPayload };
            Intent screen = new Intent(ACTION_PURCHASE).putExtra("productId", sku);
            out.putInt("RESPONSE_CODE", RESULT_OK);
            out.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return out;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle out = new Bundle();
        if (isBillingSupported(apiVersion, packageName, type) != RESULT_OK) {
            out.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
            return out;
        }
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (Owned o : owned) {
            if (o.type.equals(type)) {
                skus.add(o.sku);
                data.add(o.data);
                signatures.add("");
            }
        }
        out.putInt("RESPONSE_CODE", RESULT_OK);
        out.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        out.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        out.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return out;
    }

    private Owned find(String sku) {
        for (Owned o : owned)
            if (o.sku.equals(sku))
                return o;
        return null;
    }

    /** A JSON object of key, value pairs, as text. */
    private static String json(Object... keysAndValues) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < keysAndValues.length; i += 2)
                o.put((String) keysAndValues[i], keysAndValues[i + 1]);
            return o.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- test hooks: what the store would offer and confirm ----

    /** Puts a product on sale: type "inapp" (an issue) or "subs", price as shown (e.g. "$2.99"). */
    public synchronized void offerProduct(String sku, String type, String price, String title, String description) {
        products.put(sku, new Product(sku, type, price, title, description));
    }

    /** With true, the purchase screen ends in a purchase. Default false: it ends cancelled. */
    public synchronized void completePurchases(boolean complete) {
        completePurchases = complete;
    }

    /**
     * Ends the purchase screen of the last buy intent as the store would and gives what it returns
     * to the activity that started it: RESULT_OK with INAPP_PURCHASE_DATA when purchases go through
     * (the product is then owned), else RESULT_CANCELED with RESPONSE_CODE 1. Null when no buy intent
     * is pending.
     */
    public synchronized PurchaseResult finishPurchase() {
        if (pendingPurchase == null)
            return null;
        String packageName = pendingPurchase[0];
        String sku = pendingPurchase[1];
        String payload = pendingPurchase[2];
        pendingPurchase = null;
        Intent data = new Intent();
        if (!completePurchases) {
            data.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
            return new PurchaseResult(Activity.RESULT_CANCELED, data);
        }
        orderCount++;
        String purchase = json("orderId", "order-" + orderCount, "packageName", packageName, "productId", sku,
                "purchaseTime", System.currentTimeMillis(), "purchaseState", 0,
                "developerPayload", payload == null ? "" : payload, "purchaseToken", "token-" + orderCount);
        owned.add(new Owned(sku, products.get(sku).type, purchase));
        data.putExtra("RESPONSE_CODE", RESULT_OK);
        data.putExtra("INAPP_PURCHASE_DATA", purchase);
        data.putExtra("INAPP_DATA_SIGNATURE", "");
        return new PurchaseResult(Activity.RESULT_OK, data);
    }

    /** Takes every product off sale, forgets what was bought and cancels purchases again. */
    public synchronized void reset() {
        products.clear();
        owned.clear();
        completePurchases = false;
        orderCount = 0;
        pendingPurchase = null;
    }
}
