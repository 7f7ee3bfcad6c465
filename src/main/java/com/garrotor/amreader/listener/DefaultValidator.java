package com.garrotor.amreader.listener;

import android.text.TextUtils;

import com.garrotor.amreader.model.BraintreePurchase;

public class DefaultValidator implements Validator {


    @Override
    public void validate(BraintreePurchase purchase, ValidationListener listener) {
        // Every missing field is reported, not just the first, and TextUtils.isEmpty counts null
        // as empty. onValid fires only when all four fields are non-empty.
        boolean hasErrors = false;
        if (TextUtils.isEmpty(purchase.getId())) {
            listener.onMissingId();
            hasErrors = true;
        }
        if (TextUtils.isEmpty(purchase.getTitle())) {
            listener.onMissingTitle();
            hasErrors = true;
        }
        if (TextUtils.isEmpty(purchase.getDate())) {
            listener.onMissingDate();
            hasErrors = true;
        }
        if (TextUtils.isEmpty(purchase.getContent())) {
            listener.onMissingContent();
            hasErrors = true;
        }
        if (!hasErrors) {
            listener.onValid(purchase);
        }
    }
}
