/*
 * Lets the host activity handle the account, subscription and storage actions.
 */
package com.garrotor.amreader.settings;

public interface SettingsCallbacks {

	void onAccountSettings();

	void onSubscriptionManage();

	void onManageStorage();

}
