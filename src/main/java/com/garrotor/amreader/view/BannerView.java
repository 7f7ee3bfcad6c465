package com.garrotor.amreader.view;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.garrotor.amreader.activity.HomeActivity;
import com.garrotor.amreader.model.Banner;
import com.garrotor.amreader.pager.ImagePagerAdapter;

import java.util.List;

/**
 * The storefront banners above the issue list: a pager of banner images that turns to the next
 * banner every few seconds while the list is shown. A tap opens the banner's link.
 */
public class BannerView extends ViewPager {

	private static final long TURN_DELAY = 5000;
	private final Handler handler = new Handler();
	private List<Banner> banners;
	private HomeActivity host;
	private boolean running;

	private final Runnable turn = new Runnable() {
		@Override
		public void run() {
			if (getAdapter() != null && getAdapter().getCount() > 1) {
				setCurrentItem((getCurrentItem() + 1) % getAdapter().getCount(), true);
			}
			handler.postDelayed(this, TURN_DELAY);
		}
	};

	public BannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBanners(List<Banner> banners, HomeActivity host) {
		this.banners = banners;
		this.host = host;
		refresh();
	}

	/** Builds the pages again, for the current size. */
	public void refresh() {
		if (banners == null) {
			return;
		}
		setAdapter(new ImagePagerAdapter(getContext(), banners, new Point(getWidth(), getLayoutParams().height), host));
		setVisibility(banners.isEmpty() ? GONE : VISIBLE);
	}

	public void resume() {
		if (!running) {
			running = true;
			handler.postDelayed(turn, TURN_DELAY);
		}
	}

	public void pause() {
		running = false;
		handler.removeCallbacks(turn);
	}
}
