/*
 * Holds one item of the latest-news feed as plain fields filled through setters and read back
 * through getters. Several accessors are aliases over one shared field, so whichever name set the
 * value last decides what every alias returns.
 */
package com.garrotor.amreader.model;

/**
 * One item of the latest-news RSS feed.
 */
public class LatestNews {

	private String id;
	private String title;
	private String pubDate;
	private String imageUrl;
	private String productId;
	private int order;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Reads the same id field as getId, so an item id and an id are one value.
	 */
	public String getItemId() {
		return id;
	}

	public void setItemId(String itemId) {
		this.id = itemId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPubDate() {
		return pubDate;
	}

	public void setPubDate(String pubDate) {
		this.pubDate = pubDate;
	}

	/**
	 * Writes pubDate just as setPubDate does; a later call to either replaces the earlier value.
	 */
	public void setPublishedDate(String publishedDate) {
		this.pubDate = publishedDate;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	/**
	 * Returns imageUrl itself: no separate thumbnail is kept, so the thumbnail and the image are
	 * always the same URL.
	 */
	public String getThumbnailUrl() {
		return imageUrl;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}
}
