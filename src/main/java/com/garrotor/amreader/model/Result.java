package com.garrotor.amreader.model;

/**
 * A success flag with the server's message, as the password requests return them.
 */
public class Result {

	private boolean success;
	private String message;

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}
}
