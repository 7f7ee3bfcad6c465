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
	public static String textColor = "333333";
	public static String primaryColor = "ffffff";
	public static String priceColor = "c62828";

	// Themes, compared with ==.
	public static final int whiteTheme = 0;
	public static int currentTheme = whiteTheme;
	public static final int THEME_BLACK = 1;
	public static int theme = whiteTheme;
	public static final int styleLight = 0;
	public static int themeStyle = styleLight;

	// How the reader shows issues (ViewMode); the mode before the last change.
	public static int viewMode = ViewMode.PDF_TEXT_MODE;
	public static int previousViewMode = ViewMode.PDF_TEXT_MODE;
	// "true" or "false".
	public static String tabletMode = "false";
	public static String SHOW_CREDITS = "true";

	// Texts and addresses.
	public static String appTitle = "AM Reader";
	public static String appName = "AM Reader";
	public static String appLink = "https://example.org/amreader";
	public static String linkText = "Contact us";
	public static String contactEmail = "contact@example.org";
	public static String advertisingEmail = "advertising@example.org";
	public static String editorialEmail = "editorial@example.org";
	public static String poweredByText = "Powered by AM Reader";
	public static String issueLabel = "Issue";
	public static String sharedText = "Read it in AM Reader: https://example.org/amreader";
	public static String facebookAppId = "amreader";
	// The app's Twitter client; the Twitter service's address is set by setServer.
	public static String twitterConsumerKey = "amreader";
	public static String twitterConsumerSecret = "amreader";
	public static String twitterCallbackUrl = "amreader://twitter-callback";
	public static String twitterApiUrl;

	// Store: 0 Google's billing, 1 Samsung's in-app purchase, 3 the app's server with card payment.
	public static int storeType = 3;
	public static int appMode = 0;
	public static String iapGroupId = "amreader";
	public static java.util.List<String> pendingSubscriptions = new java.util.ArrayList<String>();
	// The subscriptions sold through Google's billing service, which can't list products by type.
	public static String[] subscriptionProductIds = new String[0];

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
		twitterApiUrl = root + "/twitter/";
	}
}
