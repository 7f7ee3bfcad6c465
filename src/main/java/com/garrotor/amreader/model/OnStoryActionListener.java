package com.garrotor.amreader.model;

/**
 * Marks a screen that acts on stories. No call goes through this type, so it declares nothing.
 */
public interface OnStoryActionListener {
}
