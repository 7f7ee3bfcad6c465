package com.garrotor.amreader.listener;

/**
 * Told when the text viewer shows its story (onShowWebView) and when it is cleared (onHideWebView).
 */
public interface OnShowHideWebViewListener {
	void onShowWebView();
	void onHideWebView();
}
