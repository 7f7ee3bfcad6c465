/*
 * Carries an author's id, name, email, default flag and raw JSON as set from a response; only the
 * name and the default flag can be read back.
 */
package com.garrotor.amreader.model;

/**
 * An author of a story.
 */
public class Author {

	private String rawJson;
	private String id;
	private String name;
	private String email;
	private boolean isDefault;

	public void setRawJson(String rawJson) {
		this.rawJson = rawJson;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}
}
