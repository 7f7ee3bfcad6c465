package com.garrotor.amreader.listener;

/**
 * The reader toolbar's toggles: text view (setOptions), font (setVisible), share (setSelected) and
 * bookmark (setChecked).
 */
public interface OnToolbarMenuListener extends ToggleListener {
}
