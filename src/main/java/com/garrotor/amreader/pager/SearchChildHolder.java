/*
 * Holds the views of one search-result story row, the Story last bound to it, and the adapter that
 * built it. SearchResultsAdapter compares the selected holder's story with each row's story.
 */
package com.garrotor.amreader.pager;

import android.widget.ImageView;
import android.widget.TextView;

import com.garrotor.amreader.model.Story;
import com.garrotor.amreader.view.ImageViewRounded;

public class SearchChildHolder {
	TextView titleView;
	TextView sessionView;
	public ImageView bookmarkIcon;
	ImageViewRounded thumb;
	public Story story;
	
	final SearchResultsAdapter owner;
	
	public SearchChildHolder(SearchResultsAdapter adapter) {
		owner = adapter;
	}

}
