/*
 * Holds the signed-in user's details, filled through setters. The id, user name and email can be
 * read back, while the first and last names are only stored.
 */
package com.garrotor.amreader.model;

/**
 * The signed-in user.
 */
public class UserProfile {

	private String userId;
	private String userName;
	private String firstName;
	private String lastName;
	private String email;

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/** The payment client token; no response sets one, so null. */
	public String getToken() {
		// Not backed by any field, so nothing the setters store changes this result.
		return null;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getEmail() {
		return email;
	}
}
