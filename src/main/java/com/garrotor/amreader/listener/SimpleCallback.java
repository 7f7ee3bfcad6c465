/*
 * Callback run when an operation is done, taking no arguments.
 */
package com.garrotor.amreader.listener;

public interface SimpleCallback {
    public void onDone();
}
