/*
 * Passes a purchase to DefaultValidator with itself as the listener, then turns each callback into
 * one ReaderControls action. A missing first name shows progress, a missing last name hides it, a
 * missing card number shows an error and a missing CVV triggers retry. One validate call can fire
 * several of these in that order, and onStoryChanged runs only when nothing is missing.
 */
package com.garrotor.amreader.listener;

import com.garrotor.amreader.model.BraintreePurchase;

public class ReaderPresenter implements ValidationListener, ContentController {


    ReaderControls controls;
    Validator validator;

    public ReaderPresenter(ReaderControls controls) {
        this.controls = controls;
        this.validator = new DefaultValidator();
    }


    @Override
    public void onMissingId() {
        controls.onShowProgress();
    }

    @Override
    public void onValid(BraintreePurchase purchase) {
        controls.onStoryChanged(purchase);
    }

    @Override
    public void onMissingTitle() {
        controls.onHideProgress();
    }

    @Override
    public void validate(BraintreePurchase purchase) {
        validator.validate(purchase, this);
    }

    @Override
    public void onMissingDate() {
        controls.onShowError();
    }

    @Override
    public void onMissingContent() {
        controls.onRetry();
    }

    @Override
    public void showContent() {
        controls.onHideToolbar();
        controls.onEnterReader();
    }

    @Override
    public void hideContent() {
        controls.onShowToolbar();
        controls.onExitReader();
    }
}
