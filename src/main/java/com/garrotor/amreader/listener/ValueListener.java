/*
 * Receives an integer value and a boolean flag.
 */
package com.garrotor.amreader.listener;

public interface ValueListener {
    void setIntValue(int value);
    void setFlag(boolean flag);
}
