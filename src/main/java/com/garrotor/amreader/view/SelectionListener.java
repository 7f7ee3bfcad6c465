/*
 * Single-method callback that is handed an Issue through onSelect.
 */
package com.garrotor.amreader.view;

import com.garrotor.amreader.model.Issue;

public interface SelectionListener
{
  public abstract void onSelect(Issue issue);
}
