/*
 * Holds a customer's card details as strings set one at a time. The card type and number can be
 * read back, while the expiry month and year are only written here.
 */
package com.garrotor.amreader.model;

/**
 * The card a customer has on file.
 */
public class PaymentMethod {

	private String cardType;
	private String cardNumber;
	private String expirationMonth;
	private String expirationYear;

	public String getCardType() {
		return cardType;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public void setExpirationMonth(String expirationMonth) {
		this.expirationMonth = expirationMonth;
	}

	public void setExpirationYear(String expirationYear) {
		this.expirationYear = expirationYear;
	}
}
