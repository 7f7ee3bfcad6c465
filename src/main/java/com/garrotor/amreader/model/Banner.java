package com.garrotor.amreader.model;

/**
 * A storefront banner: an image file and the link a tap opens.
 */
public class Banner {

	private String index;
	private String file;
	private String checksum;
	private String clickThroughUrl;

	public String getIndex() {
		return index;
	}

	public void setIndex(String index) {
		this.index = index;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	public String getClickThroughUrl() {
		return clickThroughUrl;
	}

	public void setClickThroughUrl(String clickThroughUrl) {
		this.clickThroughUrl = clickThroughUrl;
	}

	public void setClickthroughUrl(String clickthroughUrl) {
		this.clickThroughUrl = clickthroughUrl;
	}

	/** The banner image: its file. */
	public String getImageUrl() {
		return file;
	}

	/** Where a tap goes: the click-through URL. */
	public String getLinkUrl() {
		return clickThroughUrl;
	}
}
