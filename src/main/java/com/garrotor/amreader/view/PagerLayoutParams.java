/*
 * Layout parameters for a pager child. Size is match-parent by default; when inflated from XML,
 * size and gravity are read from the attributes.
 */
package com.garrotor.amreader.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;

public class PagerLayoutParams extends ViewGroup.LayoutParams
{
  private static final int DEFAULT_GRAVITY = Gravity.TOP;
  int position;
  int childIndex;
  public boolean decor;
  public int gravity;
  boolean needsMeasure;
  float widthFactor = 0f;

  public PagerLayoutParams()
  {
    super(MATCH_PARENT, MATCH_PARENT);
  }

  public PagerLayoutParams(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    TypedArray a = context.obtainStyledAttributes(attrs, VelocityViewPager.LAYOUT_ATTRS);
    // Index 0 of VelocityViewPager.LAYOUT_ATTRS is read as gravity and defaults to TOP. recycle
    // then releases the TypedArray.
    gravity = a.getInteger(0, DEFAULT_GRAVITY);
    a.recycle();
  }
}
