package com.garrotor.amreader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Story thumbnail of the contents and bookmark lists: the picture fills the view, cropped to
 * keep its proportions.
 */
public class MagicImageView extends ImageView {

	public MagicImageView(Context context) {
		super(context);
		setScaleType(ScaleType.CENTER_CROP);
	}

	public MagicImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.CENTER_CROP);
	}

	public MagicImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setScaleType(ScaleType.CENTER_CROP);
	}
}
