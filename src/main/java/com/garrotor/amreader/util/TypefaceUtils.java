/*
 * Loads the Helvetica Neue font from the application's assets and creates a new Typeface on each
 * call.
 */
package com.garrotor.amreader.util;

import android.graphics.Typeface;

import com.garrotor.amreader.ReaderApplication;

public class TypefaceUtils {

  public static Typeface getHelveticaTypeface() {
    String fontPath = "font/HelveticaNeueLTStd-Lt.otf";
    return Typeface.createFromAsset(ReaderApplication.getInstance().getAssets(), fontPath);
  }
}
