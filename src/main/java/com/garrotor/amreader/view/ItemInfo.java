package com.garrotor.amreader.view;

/**
 * Plain record of an item's index, selection flag, offset and scale.
 */
class ItemInfo
{
  Object item;
  int index;
  boolean selected;
  float offset;
  float scale;
}
