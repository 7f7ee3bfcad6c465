/*
 * Selects which buttons and click actions showDialog attaches to a dialog.
 */
package com.garrotor.amreader.util;

public enum DialogMode {
	LOGOUT_MODE,
	ADD_ACC_GG_MODE,
	ADD_ACC_ON_APP,
	PURCHASE_BRAINTREE_SUCCESS,
	UNAVAI_ISSUE_MODE,
	NOINTERNET_MODE,
	ERROR_DOWNLOADING_ISSUE_MODE, 
	WARNING_LOGIN_MODE,
	CONFIRM_PURCHASE_BRAINTREE,
	DIALOG_NOTIFY
}
