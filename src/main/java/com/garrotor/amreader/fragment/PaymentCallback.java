/*
 * Lets the hosting activity react when the user cancels the payment form.
 */
package com.garrotor.amreader.fragment;

public interface PaymentCallback {
    void onPaymentCancelled();
}
