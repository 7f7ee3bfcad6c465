package com.garrotor.amreader.model;

/**
 * The outcome of a login: whether it worked, the server's message and the tokens.
 */
public class LoginResult {

	private boolean success;
	private String message;
	private AuthToken authToken;

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setAuthToken(AuthToken authToken) {
		this.authToken = authToken;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}

	public AuthToken getAuthToken() {
		return authToken;
	}
}
