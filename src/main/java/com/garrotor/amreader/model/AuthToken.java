/*
 * Holds a login's access token, refresh token and expiry as set from the response; only the access
 * token can be read back.
 */
package com.garrotor.amreader.model;

/**
 * The tokens a login returns.
 */
public class AuthToken {

	private String accessToken;
	private String refreshToken;
	private String expiresIn;

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public void setExpiresIn(String expiresIn) {
		this.expiresIn = expiresIn;
	}

	public String getAccessToken() {
		return accessToken;
	}
}
