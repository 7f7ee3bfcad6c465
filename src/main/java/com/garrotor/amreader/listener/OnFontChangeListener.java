package com.garrotor.amreader.listener;

/**
 * The font dialog's callbacks: the chosen size (setIntValue) and whether the dialog is showing
 * (setFlag).
 */
public interface OnFontChangeListener extends ValueListener {
}
