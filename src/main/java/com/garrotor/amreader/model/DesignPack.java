package com.garrotor.amreader.model;

/**
 * An issue's design pack: the zip of layouts and scripts the story pages are shown with. It is
 * also what Issue.getContentInfo() hands the downloader, which unzips it into the issue folder.
 */
public class DesignPack {

	private String rawJson;
	private String id;
	private String url;

	public void setRawJson(String rawJson) {
		this.rawJson = rawJson;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/** The zip to download: the pack's URL. */
	public String getZipUrl() {
		return url;
	}

	/** The text for properties.js; no response carries one, so null and the file is not written. */
	public String getProperties() {
		return null;
	}
}
