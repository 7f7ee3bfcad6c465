/*
 * Receives an EditTextBackEvent together with the edit text's current value.
 */
package com.garrotor.amreader.listener;

import com.garrotor.amreader.view.EditTextBackEvent;

public interface EditTextBackListener {
    void onTextBack(EditTextBackEvent event, String editTextValue);
}
