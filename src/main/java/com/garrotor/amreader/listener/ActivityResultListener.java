/*
 * Receives an activity result forwarded with its request code, result code and data.
 */
package com.garrotor.amreader.listener;

import android.content.Intent;

public interface ActivityResultListener {
    public void onActivityResult(int requestCode, int resultCode, Intent data);
}
