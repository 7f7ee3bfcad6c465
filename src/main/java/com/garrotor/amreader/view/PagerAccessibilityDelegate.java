/*
 * Presents a VelocityViewPager to accessibility services, marked scrollable when its adapter holds
 * more than one item. It offers forward and backward scroll actions only where the pager can move.
 * It performs them by stepping currentItem one place.
 */
package com.garrotor.amreader.view;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.view.AccessibilityDelegateCompat;
import android.support.v4.view.accessibility.AccessibilityEventCompat;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.support.v4.view.accessibility.AccessibilityRecordCompat;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

class PagerAccessibilityDelegate extends AccessibilityDelegateCompat
{
  final VelocityViewPager pager;

  PagerAccessibilityDelegate(VelocityViewPager pager)
  {
    this.pager = pager;
  }

  /**
   * False when there is no adapter or fewer than two items.
   */
  private boolean hasMultiplePages()
  {
    boolean result = false;
    if (pager.adapter != null)
    {
      int count = pager.adapter.getCount();
      if (count > 1)
        result = true;
    }
    return result;
  }

  @Override
  @SuppressLint("NewApi")
  public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info)
  {
    super.onInitializeAccessibilityNodeInfo(host, info);
    info.setClassName(VelocityViewPager.class.getName());
    info.setScrollable(hasMultiplePages());
    // Each direction is offered only when canScrollHorizontally allows it, so a pager at an end
    // shows a single action.
    if (pager.canScrollHorizontally(1))
      info.addAction(4096);
    if (pager.canScrollHorizontally(-1))
      info.addAction(8192);
  }

  @Override
  @SuppressLint("NewApi")
  public boolean performAccessibilityAction(View host, int action, Bundle arguments)
  {
    // The superclass gets the action first. Only unhandled actions 4096 (next item) and 8192
    // (previous item) are acted on, and each returns false when the pager cannot move that way.
    boolean result = true;
    boolean handled = super.performAccessibilityAction(host, action, arguments);
    if (!handled)
    {
      switch (action)
      {
        default:
          result = false;
          break;
        case 4096:
          if (pager.canScrollHorizontally(1))
            pager.setCurrentItem(pager.currentItem + 1);
          else
            result = false;
          break;
        case 8192:
          if (pager.canScrollHorizontally(-1))
            pager.setCurrentItem(pager.currentItem - 1);
          else {
            result = false;
          }
      }
    }
    return result;
  }

  @Override
  public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event)
  {
    super.onInitializeAccessibilityEvent(host, event);
    event.setClassName(VelocityViewPager.class.getName());
    AccessibilityRecordCompat localRec = AccessibilityEventCompat.asRecord(event);
    localRec.setScrollable(hasMultiplePages());
    // Event type 4096 with an adapter also carries the item count, with from and to both set to
    // the current item.
    if ((event.getEventType() == 4096) && (pager.adapter != null))
    {
      localRec.setItemCount(pager.adapter.getCount());
      localRec.setFromIndex(pager.currentItem);
      localRec.setToIndex(pager.currentItem);
    }
  }
}
