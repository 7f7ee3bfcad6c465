package com.garrotor.amreader.model;

/**
 * Another app of the publisher, as the "more magazines" list shows it.
 */
public class RelatedApp {

	private String appName;
	private String appDescription;
	private String googlePlayUrl;
	private String iconUrl;

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setAppDescription(String appDescription) {
		this.appDescription = appDescription;
	}

	public void setGooglePlayUrl(String googlePlayUrl) {
		this.googlePlayUrl = googlePlayUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}
}
