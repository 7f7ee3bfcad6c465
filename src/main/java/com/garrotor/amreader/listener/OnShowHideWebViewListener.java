package com.garrotor.amreader.listener;

/**
 * Told when the text viewer shows its story (onNoOp) and when it is cleared (onNoOpTwo).
 */
public interface OnShowHideWebViewListener {
	void onNoOp();
	void onNoOpTwo();
}
