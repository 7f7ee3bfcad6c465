package com.garrotor.amreader.model;

/**
 * The payment account's credentials, sent in the am-api header of the card requests. The app
 * keeps it under the key "authen.braintree"; nothing in the app builds one yet.
 */
public class AuthInfo {

	private String accountId;
	private String email;
	private String password;
	private String tenantUrl;

	public String getAccountId() {
		return accountId;
	}

	public String getEmail() {
		return email;
	}

	public String getPassword() {
		return password;
	}

	public String getTenantUrl() {
		return tenantUrl;
	}
}
