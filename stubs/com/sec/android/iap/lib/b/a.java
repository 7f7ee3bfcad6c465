// Stand-in for the Samsung in-app purchase helper's inbox listener, under the obfuscated name the
// app calls (the store's own library isn't served): it receives the owned items.
package com.sec.android.iap.lib.b;

import java.util.ArrayList;

public interface a {

    /** The owned items, or the error that stopped the query. */
    void a(com.sec.android.iap.lib.c.b error, ArrayList<com.sec.android.iap.lib.c.c> inboxList);
}
