package com.garrotor.amreader.listener;

/**
 * Told (onReady) when the text viewer is tapped once.
 */
public interface OnSingleTapViewerListener extends ReadyCallback {
}
