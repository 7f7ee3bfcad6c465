/*
 * Validates a purchase and shows or hides the reader content.
 */
package com.garrotor.amreader.listener;

import com.garrotor.amreader.model.BraintreePurchase;

public interface ContentController {

    public void validate(BraintreePurchase purchase);
    public void showContent();
    public void hideContent();
}
