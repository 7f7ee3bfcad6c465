// Stand-in for the Samsung in-app purchase helper's inbox value object, under the obfuscated name
// the app calls (the store's own library isn't served): an owned item, its type ("00" consumable,
// "01" non-consumable, "02" subscription) and the store's JSON about it.
package com.sec.android.iap.lib.c;

public class c {
    private final String itemId;
    private final String type;
    private final String jsonString;

    public c(String itemId, String type, String jsonString) {
        this.itemId = itemId;
        this.type = type;
        this.jsonString = jsonString;
    }

    /** Item id. */
    public String a() {
        return itemId;
    }

    /** Item type. */
    public String m() {
        return type;
    }

    /** The store's JSON about the owned item. */
    public String n() {
        return jsonString;
    }
}
