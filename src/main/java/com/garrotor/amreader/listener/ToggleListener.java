/*
 * Sets option, visibility, enabled, selected and checked flags on a view.
 */
package com.garrotor.amreader.listener;

public interface ToggleListener {
    void setOptions(boolean options, boolean selectAll);
    void setVisible(boolean visible);
    void setEnabled(boolean enabled);
    void setSelected(boolean selected);
    void setChecked(boolean checked);
}
