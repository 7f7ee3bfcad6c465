package com.garrotor.amreader.view;

/**
 * Tags of the fragments HomeActivity hosts.
 */
public class SlidingMenuItems {
	public static final String ISSUE_LIST = "issue_list";
	public static final String VIEWER = "viewer";
}
