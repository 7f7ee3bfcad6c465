package com.garrotor.amreader.listener;

/**
 * Receives the story picked in a reader panel: onTextEntered(issueId, storyId, pageId).
 */
public interface OnItemSelectedListener extends TextInputListener {
}
