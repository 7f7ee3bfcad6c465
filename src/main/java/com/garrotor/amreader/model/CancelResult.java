package com.garrotor.amreader.model;

import java.util.ArrayList;

/**
 * A payment customer: name, card on file, subscriptions and free trials. The screens read the
 * name as getName, the card as getCardInfo and the free trials as getTransactions.
 */
public class CancelResult {

	private String customerName;
	private PaymentMethod paymentMethod;
	private ArrayList<CustomerSubscription> subscriptions;
	private ArrayList<CustomerSubscription> freeTrials;

	public String getName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public PaymentMethod getCardInfo() {
		return paymentMethod;
	}

	public void setPaymentMethod(PaymentMethod paymentMethod) {
		this.paymentMethod = paymentMethod;
	}

	public ArrayList<CustomerSubscription> getSubscriptions() {
		return subscriptions;
	}

	public void setSubscriptions(ArrayList<CustomerSubscription> subscriptions) {
		this.subscriptions = subscriptions;
	}

	public ArrayList<CustomerSubscription> getTransactions() {
		return freeTrials;
	}

	public void setFreeTrials(ArrayList<CustomerSubscription> freeTrials) {
		this.freeTrials = freeTrials;
	}
}
