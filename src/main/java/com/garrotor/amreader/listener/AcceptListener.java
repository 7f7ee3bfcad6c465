/*
 * Callback run when the user accepts something, taking no arguments.
 */
package com.garrotor.amreader.listener;

public interface AcceptListener {
    public void onAccept();
}
