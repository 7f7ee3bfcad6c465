package com.garrotor.amreader.listener;

/**
 * Receives the story picked in the story chooser (onItemDelete).
 */
public interface OnStoryChooserListener extends ItemDeleteListener {
}
