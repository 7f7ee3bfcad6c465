package com.garrotor.amreader.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.garrotor.amreader.ViewMode;

/**
 * The text-only reader's pager of story pages (ReaderPagerAdapter). viewMode is the mode its
 * pages are built in; loadBlankOnClear makes the next cleared story page load about:blank.
 */
public class NewReaderView extends ViewPager {

	public static boolean loadBlankOnClear = false;
	public static int viewMode = ViewMode.PDF_TEXT_MODE;

	public NewReaderView(Context context) {
		super(context);
	}

	public NewReaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
