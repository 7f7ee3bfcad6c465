/*
 * Receives next, previous, open, close and refresh navigation actions.
 */
package com.garrotor.amreader.listener;

public interface NavigationListener {

    public void onNext();
    public void onPrevious();
    public void onOpen();
    public void onClose();
    public void onRefresh();
}
