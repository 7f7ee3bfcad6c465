/*
 * Names each backend call an ApiRequest can make, so a listener reading a RequestResult can tell
 * which call it answers.
 */
package com.garrotor.amreader.executor;

/**
 * The backend request an ApiRequest runs; handed back in its RequestResult.
 */
public enum RequestAction {
	/**
	 * Declaration order sets each constant's ordinal, so inserting one mid-list shifts every later
	 * ordinal.
	 */
	ActionNone, ActionGetIssue, ActionGetListIssue, ActionGetBannerList, ActionRegister, ActionGetLoginURI,
	ActionGetTwitterTimeline, ActionGetLoginToken, ActionGetAds, ActionForgotPassword, ActionChangePassword,
	ActionGetEntitlements, ActionPurchase, ActionRegisterTokenGcm, ActionGetLastestNewLists, ActionLoadMoreMagazines,
	ActionSearch, ActionReadLastNews, ActionGetUserInfo, ActionGetCustomerInfoBraintree, ActionCancelSubscription,
	ActionGetBrainTreeToken, ActionUpdateInforCustomerBraintreeError, ActionExecuteTransactionBraintree,
	ActionGetPriceIssue, ActionGetPriceSubscribe, ActionTurnOffSubscriptionBraintree,
	ActionGetInfoTransactionBraintree, ActionUpdateInforCustomerBraintree
}
