/*
 * Single-method callback given to the delete dialog; its handler starts the deletion.
 */
package com.garrotor.amreader.view.issueitem;

public interface DeleteConfirmCallback {
    void onConfirmed();
}
