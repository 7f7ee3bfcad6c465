package com.garrotor.amreader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.garrotor.amreader.listener.OnHeaderMenuListener;

/**
 * The reader's top bar: back to the issue list, then the contents, bookmark and search panels. A
 * tap on the space between them is reported as the empty action. The activity that holds the bar
 * is its listener.
 */
public class HeaderMenu extends MenuBar {

	public TextView contentButton;
	private OnHeaderMenuListener listener;

	public HeaderMenu(Context context) {
		this(context, null);
	}

	public HeaderMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (context instanceof OnHeaderMenuListener) {
			listener = (OnHeaderMenuListener) context;
		}
		addButton("header_issue_list", new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) listener.onIssueListClick();
			}
		});
		View space = new View(context);
		space.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) listener.onEmptyAction();
			}
		});
		addView(space, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		contentButton = addButton("header_contents", new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) listener.onContentClick();
			}
		});
		addButton("header_bookmarks", new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) listener.onBookmarkToolbar();
			}
		});
		addButton("header_search", new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) listener.onSearchClick();
			}
		});
	}

	public void setOnHeaderMenuListener(OnHeaderMenuListener listener) {
		this.listener = listener;
	}

	public void showMenu() {
		setVisibility(VISIBLE);
	}

	public void hideMenu() {
		setVisibility(GONE);
	}

	/**
	 * Marks the contents button as showing its panel or not.
	 */
	public void setExpanded(boolean expanded) {
		contentButton.setSelected(expanded);
	}
}
