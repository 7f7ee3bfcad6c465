// Stand-in for the Samsung in-app purchase helper's item value object, under the obfuscated name
// the app calls (the store's own library isn't served): an item id, name, description, price, price
// text and type ("00" consumable, "01" non-consumable, "02" subscription).
package com.sec.android.iap.lib.c;

public class d {
    private String itemId;
    private String itemName;
    private String itemDesc;
    private Double itemPrice;
    private String itemPriceString;
    private String type;

    /** Item id. */
    public void a(String itemId) {
        this.itemId = itemId;
    }

    /** Item name. */
    public void b(String itemName) {
        this.itemName = itemName;
    }

    /** Item description. */
    public void e(String itemDesc) {
        this.itemDesc = itemDesc;
    }

    /** Item price. */
    public void a(Double itemPrice) {
        this.itemPrice = itemPrice;
    }

    /** Price text shown to the user. */
    public void c(String itemPriceString) {
        this.itemPriceString = itemPriceString;
    }

    /** Item price. */
    public Double c() {
        return itemPrice;
    }

    /** Item id. */
    public String a() {
        return itemId;
    }

    /** Item name. */
    public String b() {
        return itemName;
    }

    /** Price text shown to the user. */
    public String d() {
        return itemPriceString;
    }

    /** Item description. */
    public String f() {
        return itemDesc;
    }

    /** Item type. */
    public String j() {
        return type;
    }

    /** Sets the item type; the store stand-in (a.a) sets it for the items it offers. */
    public void setType(String type) {
        this.type = type;
    }
}
