/*
 * Builds one button per tag of the fixed menu list and shows or hides the whole column through its
 * visibility alone. isOpen, open, close and toggle all read or write that single VISIBLE/GONE
 * state. setItems must be called before the menu has any entries.
 */
package com.garrotor.amreader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.garrotor.amreader.ReaderApplication;

/**
 * HomeActivity's side menu: one button per SlidingMenuItems.MENU tag, labelled with the string
 * "menu_" + tag. It shows over the screen when opened; picking an entry closes it.
 */
public class SlidingMenu extends LinearLayout {

	public interface OnItemSelected {
		void onMenuItemSelected(String tag);
	}

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// Starts hidden, so isOpen is false until open or toggle runs.
		setVisibility(GONE);
	}

	public void setItems(final OnItemSelected listener) {
		// Clears the earlier buttons, so calling setItems again does not duplicate entries.
		removeAllViews();
		for (final String tag : SlidingMenuItems.MENU) {
			Button item = new Button(getContext());
			item.setText(ReaderApplication.resources.getIdentifier("menu_" + tag, "string", ReaderApplication.packageName));
			item.setTag(tag);
			item.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Hides the menu before the listener runs, so a listener that checks isOpen
					// already sees false.
					close();
					listener.onMenuItemSelected(tag);
				}
			});
			addView(item, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}

	public boolean isOpen() {
		return getVisibility() == VISIBLE;
	}

	public void open() {
		setVisibility(VISIBLE);
		// Raises the menu above its siblings in the parent so it draws over them.
		bringToFront();
	}

	public void close() {
		setVisibility(GONE);
	}

	public void toggle() {
		if (isOpen()) {
			close();
		} else {
			open();
		}
	}
}
