/*
 * Callback reporting an int-coded state change and whether it is now showing.
 */
package com.garrotor.amreader.fragment;

public interface StateChangeListener {

    public void onStateChanged(int state, boolean showing);
    
}
