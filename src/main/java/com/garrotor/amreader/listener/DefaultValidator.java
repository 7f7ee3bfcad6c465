package com.garrotor.amreader.listener;

import android.text.TextUtils;

import com.garrotor.amreader.model.BraintreePurchase;

public class DefaultValidator implements Validator {


    @Override
    public void validate(BraintreePurchase purchase, ValidationListener listener) {
        // Every missing field is reported, not just the first, and TextUtils.isEmpty counts null
        // as empty. The listener's id, title, date and content callbacks stand for the first name,
        // last name, card number and CVV. onValid fires only when all four fields are non-empty.
        boolean hasErrors = false;
        if (TextUtils.isEmpty(purchase.getFirstName())) {
            listener.onMissingId();
            hasErrors = true;
        }
        if (TextUtils.isEmpty(purchase.getLastName())) {
            listener.onMissingTitle();
            hasErrors = true;
        }
        if (TextUtils.isEmpty(purchase.getCardNumber())) {
            listener.onMissingDate();
            hasErrors = true;
        }
        if (TextUtils.isEmpty(purchase.getCvv())) {
            listener.onMissingContent();
            hasErrors = true;
        }
        if (!hasErrors) {
            listener.onValid(purchase);
        }
    }
}
