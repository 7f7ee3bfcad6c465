package com.garrotor.amreader.view;

/**
 * Tags of the screens HomeActivity hosts, one entry each in its sliding menu.
 */
public class SlidingMenuItems {
	public static final String ISSUE_LIST = "issue_list";
	public static final String VIEWER = "viewer";
	public static final String BOOKMARKS = "bookmarks";
	public static final String LATEST_NEWS = "latest_news";
	public static final String SETTINGS = "settings";
	public static final String SUBSCRIPTIONS = "subscriptions";
	public static final String STORAGE = "storage";
	public static final String ABOUT = "about";
	public static final String PAYMENT = "payment";

	/** The tags the menu lists, in order. */
	public static final String[] MENU = { ISSUE_LIST, LATEST_NEWS, BOOKMARKS, SETTINGS, ABOUT };
}
