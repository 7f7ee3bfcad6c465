package com.garrotor.amreader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.garrotor.amreader.listener.OnToolbarMenuListener;

/**
 * The reader's bottom toolbar, four toggles for the page or story on screen: text view
 * (setOptions), bookmark (setChecked), share (setSelected) and, in the text viewer, font
 * (setVisible). A toggle shows selected while it is on; the bookmark button instead shows whether
 * the story, or any story of the page, is bookmarked. The activity that holds the bar is its
 * listener.
 */
public class ToolbarMenu extends MenuBar {

	private TextView viewButton;
	private TextView bookmarkButton;
	private TextView shareButton;
	private TextView fontButton;
	private boolean bookmarkChecked;
	private boolean inViewer;
	private OnToolbarMenuListener listener;

	public ToolbarMenu(Context context) {
		this(context, null);
	}

	public ToolbarMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		viewButton = addButton("toolbar_view", new OnClickListener() {
			@Override
			public void onClick(View v) {
				viewButton.setSelected(!viewButton.isSelected());
				if (listener != null) listener.setOptions(viewButton.isSelected(), inViewer);
			}
		});
		bookmarkButton = addButton("toolbar_bookmark", new OnClickListener() {
			@Override
			public void onClick(View v) {
				bookmarkChecked = !bookmarkChecked;
				if (listener != null) listener.setChecked(bookmarkChecked);
			}
		});
		shareButton = addButton("toolbar_share", new OnClickListener() {
			@Override
			public void onClick(View v) {
				shareButton.setSelected(!shareButton.isSelected());
				if (listener != null) listener.setSelected(shareButton.isSelected());
			}
		});
		fontButton = addButton("toolbar_font", new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) listener.setVisible(true);
			}
		});
	}

	/**
	 * Turns every toggle off, hides the font button and takes the activity as the listener.
	 */
	public void setup() {
		if (getContext() instanceof OnToolbarMenuListener) {
			listener = (OnToolbarMenuListener) getContext();
		}
		inViewer = false;
		bookmarkChecked = false;
		viewButton.setSelected(false);
		bookmarkButton.setSelected(false);
		shareButton.setSelected(false);
		fontButton.setSelected(false);
		fontButton.setVisibility(GONE);
	}

	public void setMenuEnabled(boolean enabled) {
		viewButton.setEnabled(enabled);
		bookmarkButton.setEnabled(enabled);
		shareButton.setEnabled(enabled);
		fontButton.setEnabled(enabled);
	}

	/**
	 * count is the number of stories on screen. With one story, the bookmark button shows and
	 * toggles that story's bookmark (isBookmarked); with more, it shows whether any of them is
	 * bookmarked (hasBookmark) and toggles the bookmark chooser.
	 */
	public void updateStoryState(int count, boolean isBookmarked, boolean hasBookmark) {
		bookmarkChecked = isBookmarked;
		bookmarkButton.setSelected(count > 1 ? hasBookmark : isBookmarked);
	}

	public boolean isBookmarkChecked() {
		return bookmarkChecked;
	}

	/**
	 * In the text viewer the view toggle is on and the font button shows. Tablets get wider
	 * buttons.
	 */
	public void setViewerMode(boolean inViewer, boolean isTablet) {
		this.inViewer = inViewer;
		viewButton.setSelected(inViewer);
		fontButton.setVisibility(inViewer ? VISIBLE : GONE);
		int padding = isTablet ? 20 : 12;
		setButtonPadding(viewButton, padding);
		setButtonPadding(bookmarkButton, padding);
		setButtonPadding(shareButton, padding);
		setButtonPadding(fontButton, padding);
	}

	public void setShareToolbar(boolean selected) {
		shareButton.setSelected(selected);
	}

	public void setViewerToolbar(boolean selected) {
		viewButton.setSelected(selected);
	}

	public void setBookmarkToolbar(boolean checked) {
		bookmarkChecked = checked;
	}

	public void setFontToolbar(boolean selected) {
		fontButton.setSelected(selected);
	}
}
