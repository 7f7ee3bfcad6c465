// Stand-in for the Samsung in-app purchase helper, under the obfuscated names the app calls (the
// store's own library isn't served). It is a store: it answers later on the main thread, as the
// helper does, sells only the items a test offers (offerItem), owns nothing and cancels every
// payment, unless a test's own call (completePayments) lets payments through. The helper's test
// modes aren't copied: the mode passed in changes nothing, so no setting makes a payment go through.
package com.sec.android.iap.lib.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sec.android.iap.lib.c.b;
import com.sec.android.iap.lib.c.c;
import com.sec.android.iap.lib.c.d;
import com.sec.android.iap.lib.c.e;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class a {

    public static final int IAP_ERROR_NONE = 0;
    public static final int IAP_PAYMENT_IS_CANCELED = 1;
    public static final int IAP_ERROR_PRODUCT_DOES_NOT_EXIST = -1005;

    private static a instance;

    /** The items on sale, by item id, in the order offered. */
    private static final Map<String, d> offered = new LinkedHashMap<>();
    /** The items bought, with their purchase dates (yyyyMMdd), in purchase order. */
    private static final List<c> owned = new ArrayList<>();
    private static final List<String> ownedDates = new ArrayList<>();
    private static boolean completePayments;
    private static int purchaseCount;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private a() {
    }

    /** getInstance(context, mode): the one helper of the app. */
    public static synchronized a a(Context context, int mode) {
        if (instance == null) {
            instance = new a();
        }
        return instance;
    }

    /**
     * getItemList(group, start, end, itemType, mode, listener): the items of that type on sale, the
     * start-th to the end-th (counted from 1).
     */
    public void a(String groupId, int start, int end, String itemType, int mode,
            final com.sec.android.iap.lib.b.b listener) {
        final ArrayList<d> items = new ArrayList<>();
        synchronized (a.class) {
            int position = 0;
            for (d item : offered.values()) {
                if (itemType.equals(item.j())) {
                    position++;
                    if (position >= start && position <= end) {
                        items.add(item);
                    }
                }
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.b(new b(IAP_ERROR_NONE, ""), items);
            }
        });
    }

    /**
     * getItemInboxList(group, start, end, startDate, endDate, listener): the items bought between
     * the two dates (yyyyMMdd, both included), the start-th to the end-th (counted from 1).
     */
    public void a(String groupId, int start, int end, String startDate, String endDate,
            final com.sec.android.iap.lib.b.a listener) {
        final ArrayList<c> items = new ArrayList<>();
        synchronized (a.class) {
            int position = 0;
            for (int i = 0; i < owned.size(); i++) {
                String date = ownedDates.get(i);
                if (date.compareTo(startDate) >= 0 && date.compareTo(endDate) <= 0) {
                    position++;
                    if (position >= start && position <= end) {
                        items.add(owned.get(i));
                    }
                }
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.a(new b(IAP_ERROR_NONE, ""), items);
            }
        });
    }

    /**
     * startPayment(group, itemId, showSuccessDialog, listener): the payment of one item. It is
     * cancelled unless a test called completePayments(true); then the item is bought and owned.
     */
    public void a(String groupId, String itemId, boolean showSuccessDialog,
            final com.sec.android.iap.lib.b.e listener) {
        final b error;
        e purchase = null;
        synchronized (a.class) {
            d item = offered.get(itemId);
            if (item == null) {
                error = new b(IAP_ERROR_PRODUCT_DOES_NOT_EXIST, "The item " + itemId + " is not on sale.");
            } else if (!completePayments) {
                error = new b(IAP_PAYMENT_IS_CANCELED, "The payment was cancelled.");
            } else {
                error = new b(IAP_ERROR_NONE, "");
                String date = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
                String json = purchaseJson(item, ++purchaseCount, date);
                purchase = new e(json);
                owned.add(new c(itemId, item.j(), json));
                ownedDates.add(date);
            }
        }
        final e result = purchase;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.a(error, result);
            }
        });
    }

    private static String purchaseJson(d item, int number, String date) {
        try {
            return new JSONObject()
                    .put("mItemId", item.a())
                    .put("mItemName", item.b())
                    .put("mItemPriceString", item.d())
                    .put("mType", item.j())
                    .put("mPaymentId", "payment-" + number)
                    .put("mPurchaseId", "purchase-" + number)
                    .put("mPurchaseDate", date)
                    .toString();
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
    }

    // ---- test hooks: what the store would offer and confirm ----

    /** Puts an item on sale under a type ("00" consumable, "01" non-consumable, "02" subscription). */
    public static synchronized void offerItem(String itemType, d item) {
        item.setType(itemType);
        offered.put(item.a(), item);
    }

    /** With true, payments of items on sale go through. Default false: every payment is cancelled. */
    public static synchronized void completePayments(boolean complete) {
        completePayments = complete;
    }

    /** Takes every item off sale, forgets the items bought and cancels payments again. */
    public static synchronized void reset() {
        offered.clear();
        owned.clear();
        ownedDates.clear();
        completePayments = false;
        purchaseCount = 0;
    }
}
