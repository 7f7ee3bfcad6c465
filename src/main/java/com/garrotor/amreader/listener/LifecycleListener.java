package com.garrotor.amreader.listener;

import android.os.Bundle;

import com.garrotor.amreader.model.PurchaseRequest;

/**
 * Lifecycle steps, plus restoring state from a Bundle and selecting an article with a purchase
 * request.
 */
public interface LifecycleListener {
    public void onStart();
    public void onResume();
    public void onPause();
    public void onRestoreState(Bundle savedInstanceState);
    public void onArticleSelected(PurchaseRequest purchaseRequest);
    public void onStop();
    public void onDestroy();
}
