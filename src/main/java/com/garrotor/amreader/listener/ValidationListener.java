/*
 * Callbacks a Validator calls: one for each missing field, and onValid only when none are missing.
 */
package com.garrotor.amreader.listener;

import com.garrotor.amreader.model.BraintreePurchase;

public interface ValidationListener {
    public void onMissingId();
    public void onValid(BraintreePurchase purchase);
    public void onMissingTitle();
    public void onMissingDate();
    public void onMissingContent();

}
