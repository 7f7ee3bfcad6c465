package com.garrotor.amreader.view;

/**
 * Plain record of an item's index, scrolling flag, offset and scale.
 */
class ItemInfo
{
  Object item;
  int index;
  boolean scrolling;
  float offset;
  float scale;
}
