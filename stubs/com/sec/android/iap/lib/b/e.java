// Stand-in for the Samsung in-app purchase helper's payment listener, under the obfuscated name the
// app calls (the store's own library isn't served): it receives the end of a payment.
package com.sec.android.iap.lib.b;

public interface e {

    /** The purchase made, or the error that ended the payment without one. */
    void a(com.sec.android.iap.lib.c.b error, com.sec.android.iap.lib.c.e purchase);
}
