// Stand-in for the Samsung in-app purchase helper's purchase value object, under the obfuscated
// name the app calls (the store's own library isn't served): the store's JSON about a purchase.
package com.sec.android.iap.lib.c;

public class e {
    private final String jsonString;

    public e(String jsonString) {
        this.jsonString = jsonString;
    }

    /** The purchase as text, for the log. */
    public String i() {
        return "Purchase     : " + jsonString;
    }

    /** The store's JSON about the purchase. */
    public String n() {
        return jsonString;
    }
}
