/*
 * Pairs a row's TextView with its Story; StoryListAdapter stores it as the row tag.
 */
package com.garrotor.amreader.view;

import android.widget.TextView;

import com.garrotor.amreader.model.Story;

public class StoryViewHolder
{
  public Story story;
  public TextView label;
}
