package com.garrotor.amreader.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class PagerLayoutParams extends ViewGroup.LayoutParams
{
  /**
   * 0x30 is Gravity.TOP.
   */
  private static final int DEFAULT_GRAVITY = 0x30;
  int position;
  int childIndex;
  public boolean decor;
  public int gravity;
  boolean needsMeasure;
  float widthFactor = 0f;

  public PagerLayoutParams()
  {
    // -1 is MATCH_PARENT for both dimensions.
    super(-1, -1);
  }

  public PagerLayoutParams(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    // Gravity is read from the first LAYOUT_ATTRS entry. The TypedArray must be recycled after
    // reading.
    TypedArray a = context.obtainStyledAttributes(attrs, VelocityViewPager.LAYOUT_ATTRS);
    gravity = a.getInteger(0, DEFAULT_GRAVITY);
    a.recycle();
  }
}
