package com.garrotor.amreader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.garrotor.amreader.listener.ReadyCallback;

/**
 * The WebView of story pages and link dialogs. A confirmed single tap (not a double tap, a scroll
 * or a long press) is reported to the listener set with setOnSingleTapViewer.
 */
public class CustomWebview extends WebView {

	private ReadyCallback singleTapListener;
	private GestureDetector gestureDetector;

	public CustomWebview(Context context) {
		super(context);
		init(context);
	}

	public CustomWebview(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CustomWebview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (singleTapListener != null) {
					singleTapListener.onReady();
				}
				return false;
			}
		});
	}

	public void setOnSingleTapViewer(ReadyCallback listener) {
		singleTapListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The page gets every touch as usual; the detector only watches them.
		gestureDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}
}
