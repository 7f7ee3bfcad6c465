/*
 * UI actions a ReaderPresenter drives: entering and leaving the reader, toolbar and progress
 * visibility, error and retry, and a changed story.
 */
package com.garrotor.amreader.listener;

import com.garrotor.amreader.model.BraintreePurchase;

public interface ReaderControls {
    void onEnterReader();
    void onExitReader();
    void onShowToolbar();
    void onHideToolbar();
    void onShowProgress();
    void onHideProgress();
    void onShowError();
    void onRetry();
    void onStoryChanged(BraintreePurchase purchase);
}
