package com.garrotor.amreader;

/**
 * The app's settings. Colours are hex strings without the leading '#'. The backend addresses are
 * set from one server root by setServer.
 */
public class AppConfig {
	public static final int greyBackgroundStyle = 1;
	public static final int whiteBackgroundStyle = 0;
	public static int backgroundStyle = whiteBackgroundStyle;

	public static String accentColorHex = "0e76bc";
	public static String dividerColorHex = "d6d6d6";

	// Analytics
	public static String appId = "com.garrotor.amreader";
	public static String siteId = "amreader";
	public static String siteAccess = "public";

	// Backend
	public static String tenantId = "amreader";
	public static String baseUrl;
	public static String apiBaseUrl;
	public static String API_URL;
	public static String authBaseUrl;
	public static String loginTokenPath = "oauth/token";
	public static String adsPath;
	public static String entitlementsPath;
	public static String registerTokenGcmPath;
	public static String searchPath;
	public static String readLastNewsPath;
	public static String changePasswordPath;
	public static String registerPath;
	public static String forgotPasswordPath;
	public static String loadMoreMagazinesPath;
	public static String userInfoPath;
	public static String braintreeTokenPath;
	public static String braintreeCustomerPath;
	public static String braintreeUpdatePath;
	public static String executeTransactionPath;

	/** Points every backend address at the server at root (no trailing '/'). */
	public static void setServer(String root) {
		baseUrl = root;
		apiBaseUrl = root + "/";
		API_URL = root + "/api";
		authBaseUrl = root + "/auth";
		adsPath = root + "/ads";
		entitlementsPath = root + "/entitlements";
		registerTokenGcmPath = root + "/gcm/register";
		searchPath = root + "/search";
		readLastNewsPath = root + "/settings";
		changePasswordPath = root + "/account/password";
		registerPath = root + "/account/register";
		forgotPasswordPath = root + "/account/forgot";
		loadMoreMagazinesPath = root + "/relatedapps";
		userInfoPath = root + "/account/user";
		braintreeTokenPath = root + "/braintree/token";
		braintreeCustomerPath = root + "/api/v1/tenants/[tenantsID]/customers/";
		braintreeUpdatePath = root + "/api/v1/tenants/{tenantID}/customers/";
		executeTransactionPath = root + "/braintree/transactions";
	}
}
