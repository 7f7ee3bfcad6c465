/*
 * Holds a card payment form's fields, that is the cardholder's name, card number, CVV and expiry,
 * together with the product codes, title name and price currency of what is being bought. All of
 * them are set and read through plain accessors, with no checks.
 */
package com.garrotor.amreader.model;

/**
 * The card form's content for a card payment, with the product being bought.
 */
public class BraintreePurchase {

	private String firstName;
	private String lastName;
	private String cardNumber;
	private String cvv;
	/**
	 * The month and year are kept as separate strings, exactly as set. Nothing here checks their
	 * format or range.
	 */
	private String expirationMonth;
	private String expirationYear;
	private String productCodes;
	private String titleName;
	private String priceCurrency;
	/**
	 * This is false until it is set.
	 */
	private boolean storedCard;
	/**
	 * Boxed, so it has a third state: null until setSubscription is called. isSubscription returns
	 * that null, and unboxing it to a boolean then throws a NullPointerException.
	 */
	private Boolean subscription;

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public String getCvv() {
		return cvv;
	}

	public void setCvv(String cvv) {
		this.cvv = cvv;
	}

	public String getExpirationMonth() {
		return expirationMonth;
	}

	public void setExpirationMonth(String expirationMonth) {
		this.expirationMonth = expirationMonth;
	}

	public String getExpirationYear() {
		return expirationYear;
	}

	public void setExpirationYear(String expirationYear) {
		this.expirationYear = expirationYear;
	}

	public String getProductCodes() {
		return productCodes;
	}

	public void setProductCodes(String productCodes) {
		this.productCodes = productCodes;
	}

	public String getTitleName() {
		return titleName;
	}

	public void setTitleName(String titleName) {
		this.titleName = titleName;
	}

	public String getPriceCurrency() {
		return priceCurrency;
	}

	public void setPriceCurrency(String priceCurrency) {
		this.priceCurrency = priceCurrency;
	}

	public boolean isStoredCard() {
		return storedCard;
	}

	public void setStoredCard(boolean storedCard) {
		this.storedCard = storedCard;
	}

	public Boolean isSubscription() {
		return subscription;
	}

	public void setSubscription(Boolean subscription) {
		this.subscription = subscription;
	}
}
