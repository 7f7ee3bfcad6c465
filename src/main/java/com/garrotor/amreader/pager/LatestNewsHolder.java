/*
 * Holds the three views of one latest-news row and the entry last bound to it; it is kept in the
 * row's tag so the row can be reused.
 */
package com.garrotor.amreader.pager;

import android.widget.TextView;

import com.garrotor.amreader.model.LatestNews;
import com.garrotor.amreader.view.ImageViewRounded;

public class LatestNewsHolder {
	public TextView dateView;
	public TextView titleView;
	public ImageViewRounded thumbView;
	public LatestNews item;
}
