/*
 * Context callback that the LOGOUT_MODE confirm button in showDialog invokes.
 */
package com.garrotor.amreader.util;

public interface LogoutListener {
	public void onLogout();
}
