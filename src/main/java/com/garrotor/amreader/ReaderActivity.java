package com.garrotor.amreader;

/**
 * The display density, set by ReaderApplication before any screen runs.
 */
public class ReaderActivity {
	public static float density = 1f;
	public static float screenDensity = 1f;
}
