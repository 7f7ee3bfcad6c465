/*
 * Callback run when something is dismissed, taking no arguments.
 */
package com.garrotor.amreader.listener;

public interface DismissListener {
    public void onDismiss();
}
