package com.garrotor.amreader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.garrotor.amreader.model.OnStoryActionListener;
import com.garrotor.amreader.model.Story;

/**
 * The share bar opened from the toolbar for one story: by mail (onDownloadStart), Facebook
 * (onDownloadPause) or Twitter (onDownloadComplete). The activity that holds the bar is its
 * listener.
 */
public class ShareToolbarMenu extends MenuBar {

	private Story story;
	private OnStoryActionListener listener;

	public ShareToolbarMenu(Context context) {
		this(context, null);
	}

	public ShareToolbarMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (context instanceof OnStoryActionListener) {
			listener = (OnStoryActionListener) context;
		}
		addButton("reader_share_mail", new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null && story != null) listener.onDownloadStart(story);
			}
		});
		addButton("reader_share_facebook", new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null && story != null) listener.onDownloadPause(story);
			}
		});
		addButton("reader_share_twitter", new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null && story != null) listener.onDownloadComplete(story);
			}
		});
	}

	/**
	 * Forgets the story and closes the bar.
	 */
	public void reset() {
		story = null;
		close();
	}

	public void setStory(Story story) {
		this.story = story;
	}

	public void open(boolean animated) {
		setVisibility(VISIBLE);
		if (animated) {
			AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
			fadeIn.setDuration(200);
			startAnimation(fadeIn);
		}
	}

	public void close() {
		setVisibility(GONE);
	}
}
