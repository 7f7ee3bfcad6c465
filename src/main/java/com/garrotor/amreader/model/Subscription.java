/*
 * Holds a subscription product's details as strings, each set on its own, with no checks or
 * conversions. Of all the fields, only the name can be read back here. Any value never set stays
 * null.
 */
package com.garrotor.amreader.model;

/**
 * A subscription product: name, price and billing period.
 */
public class Subscription {

	private String id;
	private String name;
	private String currency;
	private String description;
	private String durationText;
	/**
	 * The free trial is kept in three strings: its amount, its unit and a ready-made text. None of
	 * them is derived from the others.
	 */
	private String freeTrial;
	private String freeTrialUnit;
	private String freeTrialDurationText;
	/**
	 * The billing period is split into an amount and a unit, both stored exactly as they are
	 * given.
	 */
	private String period;
	private String periodUnit;
	/**
	 * The price is a string with the currency kept apart, so no arithmetic or formatting happens
	 * here.
	 */
	private String price;
	private String productCode;
	private String productType;

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setDurationText(String durationText) {
		this.durationText = durationText;
	}

	public void setFreeTrial(String freeTrial) {
		this.freeTrial = freeTrial;
	}

	public void setFreeTrialUnit(String freeTrialUnit) {
		this.freeTrialUnit = freeTrialUnit;
	}

	public void setFreeTrialDurationText(String freeTrialDurationText) {
		this.freeTrialDurationText = freeTrialDurationText;
	}

	public void setPeriod(String period) {
		this.period = period;
	}

	public void setPeriodUnit(String periodUnit) {
		this.periodUnit = periodUnit;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}

	public String getName() {
		return name;
	}
}
