package com.garrotor.amreader.model;

/**
 * Server-side settings: the RSS feed and the design pack locations.
 */
public class Settings {

	private String rssUrl;
	private String designPackUrl;

	public void setRssUrl(String rssUrl) {
		this.rssUrl = rssUrl;
	}

	public void setDesignPackUrl(String designPackUrl) {
		this.designPackUrl = designPackUrl;
	}
}
