package com.garrotor.amreader.model;

/**
 * The payment account as the subscription screen reads it. The same object, stored under
 * "authen.braintree", is also read as an AuthInfo, so this extends it; the customer id is the
 * account id.
 */
public class BraintreeAccount extends AuthInfo {

	public BraintreeAccount(String accountId, String email, String password, String tenantUrl) {
		super(accountId, email, password, tenantUrl);
	}

	public String getCustomerId() {
		return getAccountId();
	}
}
