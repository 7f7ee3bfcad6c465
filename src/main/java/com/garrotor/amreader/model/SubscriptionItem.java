/*
 * Holds one row of the subscription screen. The title, price and product id can be read back,
 * while the period, description, price label and state are only set here.
 */
package com.garrotor.amreader.model;

/**
 * A subscription offered in the store, as the subscription screen lists it.
 */
public class SubscriptionItem {

	private String title;
	private String price;
	private String period;
	private String description;
	private String productId;
	private String priceLabel;
	/**
	 * An int that stays 0 until setState is called. This class gives no meaning to its values.
	 */
	private int state;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public void setPeriod(String period) {
		this.period = period;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public void setPriceLabel(String priceLabel) {
		this.priceLabel = priceLabel;
	}

	public void setState(int state) {
		this.state = state;
	}
}
