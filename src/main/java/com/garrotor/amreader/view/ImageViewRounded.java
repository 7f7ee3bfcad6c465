/*
 * Clips the image's drawing to a rounded rectangle the size of the view, rebuilt on every draw so
 * that it follows size changes.
 */
package com.garrotor.amreader.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Thumbnail drawn with rounded corners (6 dp), cropped to fill the view.
 */
public class ImageViewRounded extends ImageView {

	private final Path clip = new Path();
	private final RectF bounds = new RectF();
	private float radius;

	public ImageViewRounded(Context context) {
		super(context);
		init();
	}

	public ImageViewRounded(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ImageViewRounded(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// 6 dp in pixels, e.g. 12 px at density 2.0.
		radius = 6 * getResources().getDisplayMetrics().density;
		setScaleType(ScaleType.CENTER_CROP);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		bounds.set(0, 0, getWidth(), getHeight());
		clip.reset();
		clip.addRoundRect(bounds, radius, radius, Path.Direction.CW);
		// The canvas is saved and restored around the image's own drawing, so the clip does not
		// carry over to whatever is drawn after it.
		canvas.save();
		canvas.clipPath(clip);
		super.onDraw(canvas);
		canvas.restore();
	}
}
