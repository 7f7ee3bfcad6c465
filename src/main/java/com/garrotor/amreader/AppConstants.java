package com.garrotor.amreader;

/**
 * Folder and file names of the downloaded content.
 */
public class AppConstants {
	// The design pack folder, under the content path; its layouts are the story templates.
	public static final String DESIGN_DIR = "designpack";
	// The issue's unpacked content folder, under the issue's folder.
	public static final String ISSUE_ZIP_DIR = "designs";
	// Stands for "no resource to fetch" on a story's placeholder download item.
	public static final String NO_RESOURCE_URL = "about:blank";
	public static final String RSS_FILE_NAME = "rss.json";
}
