/*
 * Callback given to the delete task; its handler hides the spinner and notifies the dispatcher.
 */
package com.garrotor.amreader.view.issueitem;

public interface DeleteFinishedCallback {
    void onDeleted();
}
