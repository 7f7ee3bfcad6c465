package com.garrotor.amreader.model;

/**
 * The payment account's credentials, sent in the am-api header of the card requests. The account
 * screen keeps it under the key "authen.braintree" when the user signs in.
 */
public class AuthInfo {

	private String accountId;
	private String email;
	private String password;
	private String tenantUrl;

	public AuthInfo(String accountId, String email, String password, String tenantUrl) {
		this.accountId = accountId;
		this.email = email;
		this.password = password;
		this.tenantUrl = tenantUrl;
	}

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
