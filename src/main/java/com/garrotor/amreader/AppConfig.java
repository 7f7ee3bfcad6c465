package com.garrotor.amreader;

/**
 * The app's settings. Colours are hex strings without the leading '#'.
 */
public class AppConfig {
	public static final int greyBackgroundStyle = 1;
	public static final int whiteBackgroundStyle = 0;
	public static int backgroundStyle = whiteBackgroundStyle;

	public static String accentColorHex = "0e76bc";
	public static String dividerColorHex = "d6d6d6";
}
