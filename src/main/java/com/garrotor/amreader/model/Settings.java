package com.garrotor.amreader.model;

/**
 * Server-side settings: the RSS feed and the design pack locations.
 */
public class Settings {

	private String rssUrl;
	private String designPackUrl;

	public String getRssUrl() {
		return rssUrl;
	}

	public String getDesignPackUrl() {
		return designPackUrl;
	}

	public void setRssUrl(String rssUrl) {
		this.rssUrl = rssUrl;
	}

	public void setDesignPackUrl(String designPackUrl) {
		this.designPackUrl = designPackUrl;
	}
}
