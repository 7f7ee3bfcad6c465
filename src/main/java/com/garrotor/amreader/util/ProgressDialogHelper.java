/*
 * Holds one eagerly created shared instance. dismissProgress forwards to it, and it closes its
 * progress dialog only when one exists and is showing.
 */
package com.garrotor.amreader.util;

import android.app.ProgressDialog;

public class ProgressDialogHelper {

    private ProgressDialog progressDialog;
    protected static ProgressDialogHelper instance = new ProgressDialogHelper();

    private ProgressDialogHelper() {
    }

    /**
     * Get current instance
     */
    public static ProgressDialogHelper getInstance() {
        return instance;
    }

    /**
     * Hide and dismiss loading
     */
    public static void dismissProgress() {
    	getInstance().dismissDialog();
    }
    
    /**
     * Dismiss dialog
     */
    public void dismissDialog() {
        // Checking isShowing avoids dismissing a dialog that is already closed.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();        
    }    
}
