/*
 * Checks a purchase and reports the outcome through a ValidationListener.
 */
package com.garrotor.amreader.listener;

import com.garrotor.amreader.model.BraintreePurchase;

public interface Validator {
    public void validate(BraintreePurchase purchase, ValidationListener listener);
}
