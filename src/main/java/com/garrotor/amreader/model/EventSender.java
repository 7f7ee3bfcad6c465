package com.garrotor.amreader.model;

/**
 * A media resource of a story (image, gallery image, video) or a link target: where it is and how
 * it is shown. Its address is one value, read and written both as the URL and as the image URL.
 */
public class EventSender {

	private String rawJson;
	private String id;
	private String name;
	private String caption;
	private String url;
	private String width;
	private String height;
	private boolean portrait;
	private boolean isDefault;

	public void setRawJson(String rawJson) {
		this.rawJson = rawJson;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getImageUrl() {
		return url;
	}

	public void setImageUrl(String imageUrl) {
		this.url = imageUrl;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public void setPortrait(boolean portrait) {
		this.portrait = portrait;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}
}
