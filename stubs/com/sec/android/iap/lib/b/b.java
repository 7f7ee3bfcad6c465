// Stand-in for the Samsung in-app purchase helper's item-list listener, under the obfuscated name
// the app calls (the store's own library isn't served): it receives the items on sale.
package com.sec.android.iap.lib.b;

import java.util.ArrayList;

public interface b {

    /** The items on sale, or the error that stopped the query. */
    void b(com.sec.android.iap.lib.c.b error, ArrayList<com.sec.android.iap.lib.c.d> itemList);
}
