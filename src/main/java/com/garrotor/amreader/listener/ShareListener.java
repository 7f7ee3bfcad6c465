/*
 * Asked to share a title, message and url.
 */
package com.garrotor.amreader.listener;

public interface ShareListener {
    void onShare(String title, String message, String url);
}
