/*
 * Supplies Story titles to a list for StoryChooserView. Each row is a centered, two-line white
 * TextView carrying a StoryViewHolder tag. The row is recolored on every bind: search hits and
 * non-hits get different colors while the chooser is searching, and a color state list applies
 * otherwise.
 */
package com.garrotor.amreader.view;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrotor.amreader.model.Story;

import java.util.List;

class StoryListAdapter extends BaseAdapter
{
  private Story currentStory;
  private List<Story> stories;

  final StoryChooserView chooser;

  public StoryListAdapter(StoryChooserView listener, List
          stories)
  {
    super();
    this.chooser = listener;
    this.stories = stories;
  }

  /**
   * Only swaps the reference; notifyDataSetChanged must follow for the list to redraw.
   */
  public void setStories(List<Story> stories)
  {
    this.stories = stories;
  }

  /**
   * A null list counts as empty, so no rows are requested.
   */
  public int getCount()
  {
    int i;
    if (this.stories != null)
      i = this.stories.size();
    else
      i = 0;
    return i;
  }

  /**
   * Returns the position itself, not the Story.
   */
  public Object getItem(int position)
  {
    return Integer.valueOf(position);
  }

  public long getItemId(int position)
  {
    return position;
  }

  public View getView(int position, View convertView, ViewGroup parent)
  {
    // Recycled views must be TextViews built below with a StoryViewHolder tag; anything else fails
    // the casts.
    TextView label = (TextView) convertView;
    if (label == null)
    {
      StoryViewHolder holder = new StoryViewHolder();
      label = new TextView(this.chooser.context);
      label.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
      label.setPadding(10, 5, 10, 5);
      label.setMinLines(2);
      label.setMaxLines(2);
      label.setGravity(Gravity.CENTER);
      label.setTextColor(Color.WHITE);
      label.setTextSize(20.0F);
      holder.label = label;
      label.setTag(holder);
    }
    StoryViewHolder tag = (StoryViewHolder) label.getTag();
    this.currentStory = ((Story)this.stories.get(position));

    if (currentStory != null) {
      tag.story = currentStory;
      tag.label.setText(currentStory.getTitle());
      // The color is set on every bind because a recycled row keeps the color of its previous
      // story.
      if (chooser.searching) {
        // stories matching the current search are highlighted
        if (SearchMenu.isSearchResult(currentStory.getIssueId(), currentStory.getId())) {
          tag.label.setTextColor(chooser.getResources().getColor(chooser.resources.getIdentifier("zinio_blue", "color", chooser.packageName)));
        } else {
          tag.label.setTextColor(Color.WHITE);
        }
      } else {
        tag.label.setTextColor(chooser.getResources().getColorStateList(chooser.resources.getIdentifier("story_text_selector", "color", chooser.packageName)));
      }
    }

    return label;
  }

  public void notifyDataSetChanged()
  {
    super.notifyDataSetChanged();
  }
}
