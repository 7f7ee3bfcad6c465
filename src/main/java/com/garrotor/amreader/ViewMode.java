package com.garrotor.amreader;

/**
 * How the reader shows an issue: its pages with text on demand, or its stories as text only.
 */
public class ViewMode {
	public static final int PDF_TEXT_MODE = 0;
	public static final int TEXT_MODE = 1;
}
