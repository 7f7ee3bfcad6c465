package com.garrotor.amreader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The web viewer's image gallery: the images of a link, one per page, swiped sideways.
 */
public class ZoomableGallery extends Gallery {

	public ZoomableGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
