/*
 * Callback receiving a String key and an arbitrary value through onValue.
 */
package com.garrotor.amreader.view;

public interface ValueListener
{
  public void onValue(String key, Object value);
}
