package com.garrotor.amreader.view;

/**
 * Told when a single tap on the PDF view has been confirmed.
 */
public interface OnSingleTapConfirmedListener
{
  public void onPostSingleTapConfirmed();
}
