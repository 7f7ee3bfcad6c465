package com.garrotor.amreader;

import android.app.Application;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * The application: sets, before any screen runs, the values the screens read first.
 */
public class ReaderApplication extends Application {

	private static ReaderApplication instance;

	public static Resources resources;
	public static String packageName;
	// The same values under the names some screens use.
	public static Resources appResources;
	public static String appPackageName;

	// "small", "normal", "large" or "xlarge"; interned literals, since some callers compare with ==.
	public static String screenSize = "normal";
	public static int screenWidth;

	public static ReaderApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		resources = appResources = getResources();
		packageName = appPackageName = getPackageName();

		DisplayMetrics metrics = resources.getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		ReaderActivity.density = ReaderActivity.screenDensity = metrics.density;
		switch (resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
				screenSize = "small";
				break;
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				screenSize = "large";
				break;
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				screenSize = "xlarge";
				break;
			default:
				screenSize = "normal";
		}
	}
}
