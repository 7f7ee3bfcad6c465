package com.garrotor.amreader.model;

import com.garrotor.amreader.listener.DownloadListener;

/**
 * Marks a screen that acts on stories: the share bar calls it to share a story by mail
 * (onDownloadStart), Facebook (onDownloadPause) or Twitter (onDownloadComplete).
 */
public interface OnStoryActionListener extends DownloadListener {
}
