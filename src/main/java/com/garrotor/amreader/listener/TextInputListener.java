/*
 * Receives entered text together with the recipient's user id and name.
 */
package com.garrotor.amreader.listener;

public interface TextInputListener {
    void onTextEntered(String text, String recipientUserId, String recipientUserName);
}
