package com.garrotor.amreader.model;

/**
 * What the user asked to buy: an issue or a subscription, with its shown price and title.
 */
public class PurchaseRequest {

	private final String productId;
	private final String price;
	private final String title;
	private final boolean subscription;

	public PurchaseRequest(String productId, String price, String title, boolean subscription) {
		this.productId = productId;
		this.price = price;
		this.title = title;
		this.subscription = subscription;
	}

	public String getProductId() {
		return productId;
	}

	public String getPrice() {
		return price;
	}

	public String getTitle() {
		return title;
	}

	public boolean isSubscription() {
		return subscription;
	}
}
