package com.garrotor.amreader.listener;

/**
 * Told (onDismiss) when the text viewer has its story pages and its loading state can go.
 */
public interface OnReaderViewListener extends DismissListener {
}
