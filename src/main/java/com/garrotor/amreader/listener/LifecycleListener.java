package com.garrotor.amreader.listener;

import android.os.Bundle;

import com.garrotor.amreader.model.PurchaseRequest;

/**
 * The host's handlers for the app:// links (current issue, subscribe page, support, contact),
 * plus restoring state from a Bundle and selecting an article with a purchase request.
 */
public interface LifecycleListener {
    public void onStart();
    public void openSupport();
    public void openContact();
    public void onRestoreState(Bundle savedInstanceState);
    public void onArticleSelected(PurchaseRequest purchaseRequest);
    public void openSubscribePage();
    public void openCurrentIssue();
}
