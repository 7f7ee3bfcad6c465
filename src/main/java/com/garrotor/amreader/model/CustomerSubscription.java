/*
 * Holds one subscription or free trial of a customer, as set from a response: its id, its
 * creation, start and end dates, and the Subscription it belongs to. Dates stay unparsed strings,
 * and only the id, end date and Subscription can be read back.
 */
package com.garrotor.amreader.model;

/**
 * One subscription or free trial of a customer, with its dates.
 */
public class CustomerSubscription {

	private String id;
	private String created;
	private String endDate;
	private String startDate;
	private Subscription subscription;

	public void setId(String id) {
		this.id = id;
	}

	public void setCreated(String created) {
		this.created = created;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public void setSubscription(Subscription subscription) {
		this.subscription = subscription;
	}

	public String getId() {
		return id;
	}

	public String getEndDate() {
		return endDate;
	}

	public Subscription getSubscription() {
		return subscription;
	}
}
