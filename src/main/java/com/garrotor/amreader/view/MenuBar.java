package com.garrotor.amreader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrotor.amreader.util.AppUtils;

/**
 * A horizontal bar of text buttons, the base of the reader's header, toolbar and share bar. A
 * button shows highlighted while pressed or selected (colour list story_text_selector).
 */
class MenuBar extends LinearLayout {

	MenuBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setBackgroundColor(getResources().getColor(AppUtils.getResourceId("reader_bar_background", "color")));
	}

	/**
	 * Adds a button labelled with the string resource of that name.
	 */
	final TextView addButton(String label, View.OnClickListener onClick) {
		TextView button = new TextView(getContext());
		button.setText(AppUtils.getResourceId(label, "string"));
		button.setTextColor(getResources().getColorStateList(AppUtils.getResourceId("story_text_selector", "color")));
		button.setTextSize(16);
		button.setGravity(Gravity.CENTER);
		setButtonPadding(button, 12);
		button.setOnClickListener(onClick);
		addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		return button;
	}

	final void setButtonPadding(TextView button, int dp) {
		int padding = (int) AppUtils.dpToPx(dp, getContext());
		button.setPadding(padding, padding, padding, padding);
	}
}
