/*
 * Callback run once something is ready, taking no arguments.
 */
package com.garrotor.amreader.listener;

public interface ReadyCallback {
    void onReady();
}
