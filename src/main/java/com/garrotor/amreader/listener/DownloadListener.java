/*
 * Reports a story's download starting, pausing and completing.
 */
package com.garrotor.amreader.listener;

import com.garrotor.amreader.model.Story;

public interface DownloadListener {
    void onDownloadStart(Story story);
    void onDownloadPause(Story story);
    void onDownloadComplete(Story story);
}
