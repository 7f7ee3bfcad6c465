/*
 * Runs one HTTP call at a time against the app's reader, sign-in and payment endpoints, and hands
 * each outcome to listeners on the thread that built the instance. A public load method records a
 * RequestAction and the method flags, then startRequest marks the instance busy and submits it to
 * a secondary executor. There, run() builds a GET, POST or PUT, sends it and reads the body.
 * handleResponse picks a DataParser method by action, and deliverBitmap or deliverStatus wraps the
 * outcome in a RequestResult. Before a RequestResult is posted through uiHandler, reset clears
 * busy and the action. Fields are written on the caller's thread and read on the executor thread,
 * so a load called before the previous result arrives is dropped.
 */
package com.garrotor.amreader.executor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.download.DownloadTaskManager;
import com.garrotor.amreader.listener.ContentLoader;
import com.garrotor.amreader.model.AuthInfo;
import com.garrotor.amreader.model.Purchase;
import com.garrotor.amreader.util.AppUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;

/**
 * The instance is its own Runnable, so the fields set by a load method travel to the executor with
 * it. After a result is delivered, the same instance can start another request.
 */
public class ApiRequest implements Runnable {

	/**
	 * Created anew in each run() and shut down in run's finally block, and again by reset. It is
	 * null until the first run.
	 */
	private HttpClient client;

	/**
	 * When true, run puts the form-encoded params after a '?' and chooses only between GET and
	 * POST on that branch. No load method here assigns it, so it keeps Java's default of false.
	 */
	private boolean queryInUrl;

	private String path;

	/**
	 * May be null. run turns a non-null, non-empty map into a JSON or form body for non-GET
	 * requests.
	 */
	private Map<String, String> params;

	/**
	 * When true, the path is relative and run prefixes it with AppConfig.baseUrl. When false, the
	 * path must already be a full URL. startRequest sets it from isAppend on each call.
	 */
	private boolean useBaseUrl;

	/**
	 * In run, isGet is checked before isPut, and POST is used when both are false.
	 */
	private boolean isGet;

	private boolean isPut;

	private String authToken;

	/**
	 * Set only by loadIssue and loadAds and not cleared by reset, so results of later requests on
	 * this instance still carry the last issue id.
	 */
	private String issueId = null;

	/**
	 * True from startRequest until reset. While it is true, every load method returns without
	 * doing anything.
	 */
	private boolean busy;

	/**
	 * Selects the headers, the body format and the parser. ActionNone means idle, and
	 * handleResponse and deliverBitmap deliver nothing while it holds.
	 */
	private RequestAction action;

	/**
	 * When true, run decodes the body with BitmapFactory instead of reading it as text. The
	 * constructor sets it to false.
	 */
	private boolean wantsBitmap;

	/**
	 * Lets the anonymous Handler pass the outer instance to each listener.
	 */
	ApiRequest self;

	ArrayList<ContentLoader> listeners;

	/**
	 * A null varargs array is accepted and leaves the list empty. Null entries inside the array
	 * are added, but uiHandler skips them.
	 */
	public ApiRequest(ContentLoader... loaders) {

		action = RequestAction.ActionNone;

		listeners = new ArrayList<ContentLoader>();

		if (loaders != null) {
			for (ContentLoader loader : loaders) {
				listeners.add(loader);
			}
		}

		busy = false;

		useBaseUrl = true;

		self = this;

		wantsBitmap = false;

	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this object, so
	 * construction must happen on a Looper thread. loadContent then runs on that thread for every
	 * non-null listener, in list order.
	 */
	final Handler uiHandler = new Handler() {
		public void handleMessage(Message msg) {
			for (ContentLoader loader : listeners)
				if (loader != null)
					loader.loadContent(self, (RequestResult) msg.obj);
		}
	};

	/**
	 * Returns null for a null map and "" for an empty one. Otherwise it returns pairs joined by
	 * '&' with a trailing '&'; for example {q: "a b"} gives "q=a+b&". The order follows HashMap
	 * iteration. The one-argument URLEncoder.encode uses the platform default charset.
	 */
	private String encodeParams(Map<String, String> params) {
		String q = null;

		if (params == null)
			; // NOOP

		else {
			q = "";

			for (String key : params.keySet()) {
				q += key + "=" + URLEncoder.encode(params.get(key)) + "&";
			}
		}

		return q;
	}

	private void deliverBitmap(Bitmap bitmap) {

		// Delivers only while a request is active, so a second call after reset does nothing.
		if (listeners != null && action != RequestAction.ActionNone && busy) {
			RequestAction curAction = action;

			RequestResult rResult = null;

			if (bitmap == null)
				rResult = new RequestResult(curAction, null, ResultCode.Failed);

			else
				rResult = new RequestResult(curAction, bitmap,
						ResultCode.Success);

			// reset runs before sending, so by the time a listener handles the result on the UI
			// thread, busy is false and the listener can start a new request on this instance.
			reset();

			Message msg = uiHandler.obtainMessage(0, rResult);

			uiHandler.sendMessage(msg);
		}
	}

	/**
	 * Has no busy or listener check, so it always posts. The message is built before reset because
	 * reset sets the action to ActionNone, and the result must report the action that ran.
	 */
	private void deliverStatus(ResultCode status) {
		Message msg = uiHandler.obtainMessage(0,
				new RequestResult(action, null, status, issueId));
		reset();
		uiHandler.sendMessage(msg);
	}

	/**
	 * Only one request per instance at a time. A call while busy is dropped and returns false.
	 * busy is set before submit, so a second caller on this thread is refused at once. run() reads
	 * path and params later on the executor thread. Each load method returns at once while busy,
	 * before it changes the action, issue id or method flags of the running request.
	 */
	private boolean startRequest(String path, Map<String, String> params,
			boolean isAppend) {
		boolean status = true;

		if (busy)
			status = false;

		else {
			busy = true;

			this.path = path;

			this.params = params;

			this.useBaseUrl = isAppend;

			DownloadTaskManager.getSecondaryExecutor().submit(this);
		}

		return status;
	}

	/**
	 * Always returns true, even when startRequest refuses because a request is already running.
	 * For the Braintree customer update the flag goes to isPut and isGet is cleared; every other
	 * call clears isPut.
	 */
	private boolean requestWithMethod(String path, Map<String, String> params,
			boolean isAppend, boolean isGet) {
		// the Braintree customer update uses the flag to choose PUT instead of GET
		if (action == RequestAction.ActionUpdateInforCustomerBraintree) {
			isPut = isGet;
			this.isGet = false;
		} else {
			isPut = false;
			this.isGet = isGet;
		}
		startRequest(path, params, isAppend);
		return true;
	}

	/**
	 * Produces fragments like "\"a\":\"b\", " without surrounding braces, or null for a null map.
	 * run uses the result mainly to test whether there are any params to send.
	 */
	private String encodeJsonParams(Map<String, String> params) {
		String q = null;

		if (params == null)
			; // NOOP

		else {
			q = "";

			for (String key : params.keySet()) {
				q += "\"" + key + "\":" + "\"" + URLEncoder.encode(params.get(key)) + "\", ";
			}
		}

		return q;
	}

	/**
	 * Runs on the executor thread. If the parse fails, or a case sets o to null, the result is
	 * Failed; otherwise it is Success with the parsed object. Either way issueId is attached.
	 */
	private void handleResponse(String response) {
		Object o = response;

		if (listeners != null && action != RequestAction.ActionNone && busy) {
			RequestAction curAction = action;

			DataParser parser = new DataParser();

			boolean isParsed;

			// These four actions pass false as setJson's second argument; all other actions pass
			// true.
			if (curAction == RequestAction.ActionGetTwitterTimeline
					|| curAction == RequestAction.ActionGetLastestNewLists
					|| curAction == RequestAction.ActionGetBrainTreeToken
					|| curAction == RequestAction.ActionUpdateInforCustomerBraintreeError)
				isParsed = parser.setJson(response, false);
			else
				isParsed = parser.setJson(response, true);

			// Each case either replaces o with a parsed object or string, keeps the raw body in o,
			// or sets o to null so the request reports Failed even though the parse succeeded.
			if (isParsed) {
				switch (curAction) {
				case ActionNone:
					response = null;
					o = null;
					break;
				case ActionGetIssue:
					o = parser.parseIssue();
					break;
				case ActionGetListIssue:
					o = parser.parseIssues();
					break;
				case ActionGetBannerList:
					o = parser.parseBanners();
					break;
				case ActionRegister:
					response = parser.getErrorMessage();
					o = response;
					break;
				case ActionGetLoginURI:
					response = parser.getAuthorizeUri();
					o = response;
					break;
				case ActionGetTwitterTimeline:
					response = parser.getRawJson();
					o = response;
					break;
				case ActionGetLoginToken:
					o = parser.parseLoginResult(response);
					break;
				case ActionGetAds:
					o = parser.parseIssueAds(issueId);
					break;
				case ActionForgotPassword:
					o = parser.parseResult();
					break;
				case ActionChangePassword:
					o = parser.parseResult();
					break;
				case ActionGetEntitlements:
					o = parser.parseEntitlements();
					break;
				case ActionPurchase:
					response = parser.getStatus();
					o = response;
					break;
				case ActionRegisterTokenGcm:
					response = parser.getSuccess();
					o = response;
					break;
				case ActionGetLastestNewLists:
					o = parser.parseRss(response);
					break;
				case ActionLoadMoreMagazines:
					o = parser.parseRelatedApps();
					break;
				case ActionSearch:
					o = parser.parseStories();
					break;
				case ActionReadLastNews:
					o = parser.parseSettings();
					break;
				case ActionGetUserInfo:
					o = parser.parseUser();
					break;
				case ActionGetCustomerInfoBraintree:
					o = parser.parseCustomerDetails();
					break;
				case ActionCancelSubscription:
					o = parser.parseSubscriptions();
					break;
				// These three actions fall through without assignment, so the listener receives
				// the raw response body string as a Success.
				case ActionGetBrainTreeToken:
				case ActionUpdateInforCustomerBraintreeError:
				case ActionExecuteTransactionBraintree:
					break;
				case ActionGetPriceIssue:
					o = parser.parseProducts();
					break;
				case ActionGetPriceSubscribe:
					o = parser.parseProductsWithDuration();
					break;
				case ActionTurnOffSubscriptionBraintree:
					response = null;
					o = null;
					break;
				case ActionGetInfoTransactionBraintree:
					response = null;
					o = null;
					break;
				case ActionUpdateInforCustomerBraintree:
					o = parser.parseCustomerDetails();
					break;
				default:
					response = null;
					o = null;
					break;
				}
			} else {
				// An unparsable body is reported as Failed, not as a network error.
				response = null;
				o = null;
			}

			RequestResult rResult = null;
			if (o == null)
				rResult = new RequestResult(curAction, null, ResultCode.Failed,
						issueId);
			else
				rResult = new RequestResult(curAction, o, ResultCode.Success,
						issueId);

			// Reset comes before the send for the same reason as in deliverBitmap.
			reset();

			Message msg = uiHandler.obtainMessage(0, rResult);

			uiHandler.sendMessage(msg);

		}
	}

	/**
	 * Decodes the stream as UTF-8 in 1024-char chunks and always closes it. A null stream gives
	 * "". An IOException while reading gives "" rather than the partial text, which handleResponse
	 * then fails to parse.
	 */
	public String readStream(InputStream stream) {

		String result = null;

		if (stream != null) {
			Writer writer = new StringWriter();

			char[] buffer = new char[1024];
			try {
				Reader reader = new BufferedReader(new InputStreamReader(
						stream, "UTF-8"));
				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
			} catch (IOException e) {
				result = "";
			} finally {
				try {
					stream.close();
				} catch (IOException e) {
					;
				}
			}

			if (result == null)
				result = writer.toString();

		} else
			result = "";

		return result;
	}

	/**
	 * Signed-in users go through a POST that carries the UDID; anonymous users get a GET. The path
	 * differs for phone and tablet in both cases.
	 */
	public void loadIssueList() {
		if (busy)
			return;
		authToken = ReaderApplication.getInstance().getAuthToken();
		String apiPath = null;

		action = RequestAction.ActionGetListIssue;
		Map<String, String> params = new HashMap<String, String>();

		// authenticated mode
		if (authToken != null) {
			params.put("UDID", AppUtils.getUdid());
			apiPath = ReaderApplication.getInstance().isPhone() ? "/amm/v2/mobile/auth-issues" : "/amm/v1/auth-issues";
			requestWithMethod(apiPath, params, true, false);
		} else {
			apiPath = ReaderApplication.getInstance().isPhone() ? "/amm/v2/mobile/issues" : "/amm/v1/issues";
			requestWithMethod(apiPath, params, true, true);
		}
	}

	/**
	 * The final true reaches requestWithMethod while action is already the update action, so it
	 * becomes isPut, and run sends a PUT with a JSON body. It needs an AuthInfo stored under
	 * "authen.braintree"; without one, getAccountId throws NullPointerException on the caller's
	 * thread before busy is set.
	 */
	public void updateCustomerInfo(String firstName, String lastName, String paymentMethodNonce) {
		if (busy)
			return;
		action = RequestAction.ActionUpdateInforCustomerBraintree;
		Map<String, String> params = new HashMap<String, String>();
		// authenticated mode
		AuthInfo authInfo = (AuthInfo) ReaderApplication.getInstance().getObject("authen.braintree");
		String path = AppConfig.braintreeUpdatePath.replace("{tenantID}", AppConfig.tenantId)
				+ authInfo.getAccountId();
		params.put("firstname", firstName);
		params.put("lastname", lastName);
		params.put("email", authInfo.getEmail());
		params.put("payment_method_nonce", paymentMethodNonce);

		requestWithMethod(path, params, false, true);
	}

	public void executeTransaction(String productId, String paymentMethodNonce, String firstName,
			String lastName) {
		if (busy)
			return;
		// The device type is sent as the string "0" or "1", depending on
		// ReaderApplication.useDeviceTypeZero.
		final String devicetype=ReaderApplication.useDeviceTypeZero ? "0":"1";
		action = RequestAction.ActionExecuteTransactionBraintree;
		Map<String, String> params = new HashMap<String, String>();
		// authenticated mode
		AuthInfo authInfo = (AuthInfo) ReaderApplication.getInstance().getObject("authen.braintree");
		params.put("accountID", authInfo.getAccountId());
		params.put("firstname", firstName);
		params.put("lastname", lastName);
		params.put("email", authInfo.getEmail());
		params.put("tenantID", AppConfig.tenantId);
		params.put("devicenumber", ReaderApplication.deviceId);
		params.put("devicetype", devicetype);
		// The list is passed as a bracketed string. run later rewrites the JSON so it becomes a
		// real array; for example "p1" ends up as ["p1"].
		params.put("productCodes", "[" + productId + "]");
		params.put("productPackageIDs", "[]");
		params.put("payment_method_nonce", paymentMethodNonce);
		requestWithMethod(AppConfig.executeTransactionPath, params, false, false);
	}

	public void loadMoreMagazines() {
		if (busy)
			return;
		action = RequestAction.ActionLoadMoreMagazines;
		requestWithMethod(AppConfig.loadMoreMagazinesPath, null, false, true);
	}

	/**
	 * Sends a GET to a full URL with no params. The tenant id replaces the "[tenantsID]" token in
	 * the configured path.
	 */
	public void loadCustomerInfo(String customerId) {
		if (busy)
			return;
		action = RequestAction.ActionGetCustomerInfoBraintree;
		String path = AppConfig.braintreeCustomerPath.replace("[tenantsID]", AppConfig.tenantId) + customerId;
		requestWithMethod(path, null, false, true);
	}

	/**
	 * Sends a POST to a full URL with no params, so no body is set. run adds the JSON and am-api
	 * headers for this action.
	 */
	public void cancelSubscription(String subscriptionId, String customerId) {
		if (busy)
			return;
		action = RequestAction.ActionCancelSubscription;
		String pathCancel = AppConfig.apiBaseUrl + "api/v1/tenants/" + AppConfig.tenantId
				+ "/customers/" + customerId + "/subscriptions/" + subscriptionId + "/cancelFreeTrial";
		requestWithMethod(pathCancel, null, false, false);
	}

	/**
	 * isAdd selects the "record" endpoint with the full purchase fields, or the "restore" endpoint
	 * with only UDID, BillingData and StoreType. Both send a form-encoded POST relative to the
	 * base URL.
	 */
	public void purchase(Purchase purchase, boolean isAdd) {
		if (busy)
			return;
		String type_call = "";
		Map<String, String> params = new HashMap<String, String>();
		if (isAdd) {
			type_call = "record";
			params.put("UDID", AppUtils.getUdid());
			params.put("BillingData", purchase.getBillingData());
			params.put("IssueID", purchase.getIssueId());
			params.put("UserID", purchase.getUserId());
			params.put("ProductID", purchase.getProductId());
			params.put("ReceiptType", purchase.getReceiptType());
			params.put("StoreType", purchase.getStoreType());
		} else {
			type_call = "restore";
			params.put("UDID", AppUtils.getUdid());
			params.put("BillingData", purchase.getBillingData());
			params.put("StoreType", purchase.getStoreType());
		}
		action = RequestAction.ActionPurchase;
		requestWithMethod("/ame/v1/purchase/" + type_call, params, true, false);
	}

	/**
	 * Both branches send a GET; only the path depends on the token. issueId is stored first so the
	 * result carries it.
	 */
	public void loadIssue(String issueId) {
		if (busy)
			return;
		String apiPath = null;
		this.issueId = issueId;
		authToken = ReaderApplication.getInstance().getAuthToken();
		action = RequestAction.ActionGetIssue;
		HashMap<String, String> params = new HashMap<String, String>();
		if (authToken != null) {
			apiPath = "/amm/v1/auth-issues/" + issueId;
			requestWithMethod(apiPath, params, true, true);
		} else {
			apiPath = "/amm/v1/issues/" + issueId;
			requestWithMethod(apiPath, params, true, true);
		}
	}

	/** Signs in: the answer's authorize_uri carries the code that loadLoginToken trades in. */
	public void loadLoginUri(String email, String password) {
		if (busy)
			return;
		action = RequestAction.ActionGetLoginURI;
		Map<String, String> params = new HashMap<String, String>();
		params.put("login", email);
		params.put("password", password);
		params.put("device_id", ReaderApplication.deviceId);
		params.put("response_type", "code");
		params.put("client_id", AppConfig.appId);
		requestWithMethod(AppConfig.authBaseUrl + "/oauth/authorize", params, false, false);
	}

	/**
	 * Sends a form-encoded POST that trades the code from loadLoginUri's answer for a token.
	 * handleResponse gives the raw body to parseLoginResult.
	 */
	public void loadLoginToken(String code, String deviceId) {
		if (busy)
			return;
		action = RequestAction.ActionGetLoginToken;
		Map<String, String> params = new HashMap<String, String>();
		params.put("device_id", deviceId);
		params.put("code", code);
		String urlToCall = AppConfig.authBaseUrl + "/" + AppConfig.loginTokenPath;
		requestWithMethod(urlToCall, params, false, false);
	}

	public void forgotPassword(String email) {
		if (busy)
			return;
		action = RequestAction.ActionForgotPassword;
		Map<String, String> params = new HashMap<String, String>();
		params.put("email", email);
		requestWithMethod(AppConfig.forgotPasswordPath, params, false, false);
	}

	/**
	 * The keyword is UTF-8 encoded here and placed straight into the path. The empty params map
	 * adds nothing in run. If encoding throws, the raw key is used.
	 */
	public void search(String key) {
		if (busy)
			return;
		action = RequestAction.ActionSearch;
		try {
			key = URLEncoder.encode(key, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String channel = ReaderApplication.getInstance().isPhone()? "mobile" : "tablet";
		HashMap<String, String> params = new HashMap<String, String>();
		requestWithMethod(AppConfig.searchPath + "?channel=" + channel + "&keyword=" + key, params,
				false, true);
	}

	public void readLastNews() {
		if (busy)
			return;
		action = RequestAction.ActionReadLastNews;
		requestWithMethod(AppConfig.readLastNewsPath, null, false, true);
	}

	/**
	 * run does not add the OAuth header for this action even when a token exists.
	 */
	public void changePassword(String userId, String oldPassword, String newPassword,
			String newPasswordConfirm) {
		if (busy)
			return;
		action = RequestAction.ActionChangePassword;
		Map<String, String> params = new HashMap<String, String>();
		params.put("user_id", userId);
		params.put("old_password", oldPassword);
		params.put("new_password", newPassword);
		params.put("new_password_confirm", newPasswordConfirm);
		requestWithMethod(AppConfig.changePasswordPath, params, false, false);
	}

	/**
	 * Sends a form POST without the OAuth header. The listener receives parser.getErrorMessage(),
	 * and a null there reports Failed.
	 */
	public void register(String email, String password, String confirmPassword) {
		if (busy)
			return;
		action = RequestAction.ActionRegister;
		Map<String, String> params = new HashMap<String, String>();
		params.put("attributes[first_name][data_text]", "User First Name");
		params.put("attributes[last_name][data_text]", "User Last Name");
		params.put("attributes[user_account][email]", email);
		params.put("attributes[user_account][password]", password);
		params.put("attributes[user_account][password_confirm]", confirmPassword);
		params.put("parent_group_id", "YOUR_PARENT_GROUP_ID");
		params.put("attributes[user_account][login]", email);
		requestWithMethod(AppConfig.registerPath, params, false, false);
	}

	/**
	 * Sets up HTTP/1.1, a UTF-8 content charset, plain sockets on 80, TLS on 443 and a thread-safe
	 * connection manager. If any step throws, it falls back to a DefaultHttpClient with default
	 * settings.
	 */
	public HttpClient createHttpClient() {
		DefaultHttpClient client = null;
		try {
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(
					params, registry);

			client = new DefaultHttpClient(ccm, params);

		} catch (Exception e) {
			client = new DefaultHttpClient();
		}
		return client;
	}

	/**
	 * useBaseUrl is false, so AppConfig.adsPath must be a full URL. The stored issueId is handed
	 * to parseIssueAds.
	 */
	public void loadAds(String issueId) {
		if (busy)
			return;
		this.issueId = issueId;
		authToken = ReaderApplication.getInstance().getAuthToken();
		action = RequestAction.ActionGetAds;
		HashMap<String, String> params = new HashMap<String, String>();
		String apiPath = AppConfig.adsPath + "/" + issueId;
		requestWithMethod(apiPath, params, false, true);
	}

	/**
	 * The caller supplies the full URL. The raw body goes to parseRss.
	 */
	public void loadLatestNewLists(String url){
		if (busy)
			return;
		action = RequestAction.ActionGetLastestNewLists;
		requestWithMethod(url, null, false, true);
	}

	/**
	 * Without a token, nothing is sent and no listener is called. The OAuth value travels as a
	 * form field, and run also sets it as an Authorization header because the token is present.
	 */
	public void loadUserInfo(){
		if (busy)
			return;
		String authToken = ReaderApplication.getInstance().getAuthToken();
		if(authToken != null){
			Map<String,String> params = new HashMap<String, String>();
			params.put("Authorization", "OAuth " + authToken);
			action = RequestAction.ActionGetUserInfo;
			requestWithMethod(AppConfig.userInfoPath, params, false, false);
		}
	}

	public void loadBannerList() {
		if (busy)
			return;
		action = RequestAction.ActionGetBannerList;
		HashMap<String, String> params = new HashMap<String, String>();
		if (ReaderApplication.getInstance().isPhone()) {
			requestWithMethod("/amm/v1/storefront/banners/mobile", params, true, true);
		} else {
			requestWithMethod("/amm/v1/storefront/banners/tablet", params, true, true);
		}
	}

	public void loadBrainTreeToken() {
		if (busy)
			return;
		action = RequestAction.ActionGetBrainTreeToken;
		requestWithMethod(AppConfig.braintreeTokenPath, null, false, true);
	}

	/**
	 * type=0 is parsed by parseProducts, and type=1 in loadPriceSubscribe by
	 * parseProductsWithDuration.
	 */
	public void loadPriceIssue() {
		if (busy)
			return;
		action = RequestAction.ActionGetPriceIssue;
		requestWithMethod(AppConfig.apiBaseUrl
				+ "api/v1/tenants/"+AppConfig.tenantId+"/product?type=0", null, false, true);
	}

	public void loadPriceSubscribe() {
		if (busy)
			return;
		action = RequestAction.ActionGetPriceSubscribe;
		requestWithMethod(AppConfig.apiBaseUrl
				+ "api/v1/tenants/"+AppConfig.tenantId+"/product?type=1", null, false, true);
	}

	/**
	 * Called from the delivery paths inside run, before run's finally shuts the client down a
	 * second time. It marks the instance idle so the next load is accepted.
	 */
	public void reset() {
		if (client != null)
			client.getConnectionManager().shutdown();

		action = RequestAction.ActionNone;

		busy = false;
	}

	/**
	 * With a known user id, this sends a form POST carrying UserID; otherwise it sends a GET with
	 * null params. The last argument ties the method to whether params exist.
	 */
	public void loadEntitlements() {
		if (busy)
			return;
		Map<String, String> params = null;

		if (ReaderApplication.userId != null) {
			params = new HashMap<String, String>();
			params.put("UserID", ReaderApplication.userId);
		}

		action = RequestAction.ActionGetEntitlements;

		requestWithMethod(AppConfig.entitlementsPath + "/"
				+ ReaderApplication.deviceId, params, false, (params == null));
	}

	public void registerTokenGcm(String gcmRegToken) {
		if (busy)
			return;
		// The type is sent as "0" or "1", depending on ReaderApplication.useDeviceTypeZero.
		final int type=ReaderApplication.useDeviceTypeZero ? 0 : 1;
		action = RequestAction.ActionRegisterTokenGcm;
		Map<String, String> params = new HashMap<String, String>();
		params.put("device_id", ReaderApplication.deviceId);
		params.put("token", gcmRegToken);
		params.put("push_type", "3");
		params.put("type", "" + type);
		params.put("app_id", AppConfig.appId);
		requestWithMethod(AppConfig.registerTokenGcmPath, params, false, false);
	}

	@Override
	public void run() {
		client = createHttpClient();
		HttpParams httpParams = client.getParams();
		// Allows 30 s to connect and 120 s between reads.
		HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
		HttpConnectionParams.setSoTimeout(httpParams, 120000);
		try {
			String urlToRequest = path;
			// the result is not used; the path is sent unchanged
			urlToRequest.replace("-", "%2D");
			HttpUriRequest request = null;
			if (queryInUrl) {
				String qStr = encodeParams(params);
				urlToRequest = (useBaseUrl ? AppConfig.baseUrl + urlToRequest : urlToRequest) + "?" + qStr;
				if (isGet) {
					request = new HttpGet(urlToRequest);
				} else
					request = new HttpPost(urlToRequest);

			} else {
				if (useBaseUrl) {
					urlToRequest = AppConfig.baseUrl + urlToRequest;
				}
				// isGet takes priority; PUT is chosen only when isGet is false and isPut is true.
				if (isGet)
					request = new HttpGet(urlToRequest);
				else if (isPut) {
					request = new HttpPut(urlToRequest);
				} else
					request = new HttpPost(urlToRequest);
			}

			// The token is reread here, so a sign-in or sign-out after the load call decides the
			// headers.
			authToken = ReaderApplication.getInstance().getAuthToken();
			if (action == RequestAction.ActionGetCustomerInfoBraintree
					|| action == RequestAction.ActionGetBrainTreeToken
					|| action == RequestAction.ActionGetInfoTransactionBraintree
					|| action == RequestAction.ActionTurnOffSubscriptionBraintree
					|| action == RequestAction.ActionExecuteTransactionBraintree
					|| action == RequestAction.ActionUpdateInforCustomerBraintree
					|| action == RequestAction.ActionCancelSubscription) {
				// Payment actions send JSON headers and an am-api header built from the stored
				// AuthInfo. If that entry is missing, the NullPointerException is caught below and
				// reported as NetworkError.
				AuthInfo authInfo = (AuthInfo) ReaderApplication.getInstance().getObject("authen.braintree");
				request.setHeader("Accept", "application/json");
				request.setHeader("Content-Type", "application/json");
				request.setHeader("am-api",
						"UsernameToken Username=\"" +authInfo.getEmail()
								+ "\", Password=\"" +authInfo.getPassword()
								+ "\", TenantID=\"" + AppConfig.tenantId
								+ "\", TenantUrl=\"" + authInfo.getTenantUrl()+"\"");
			}else if (authToken != null && action != RequestAction.ActionChangePassword && action != RequestAction.ActionGetEntitlements && action != RequestAction.ActionRegister) {
				request.setHeader("Content-Type", "x-zip");
				request.setHeader("Authorization", "OAuth " + authToken);
			}
			String encodedParams = encodeJsonParams(this.params);
			// A null or empty params map means no body and no query.
			if (encodedParams != null && !encodedParams.equals(""))
				if(isGet){
					urlToRequest += "?" + encodedParams;
				}else {
					List<NameValuePair> formPairs = new ArrayList<NameValuePair>();
					try {
						// These two actions send the params as a JSON string body. All others send
						// a UTF-8 form body and expect an HttpPost.
						if (action == RequestAction.ActionExecuteTransactionBraintree || action == RequestAction.ActionUpdateInforCustomerBraintree) {
							JSONObject jsonObject = new JSONObject();
							for (String key : params.keySet()) {
								jsonObject.put(key, params.get(key));
							}
							String data = jsonObject.toString();
							// The empty-array rewrite must come first. Otherwise "\"[]\"" would be
							// turned into [""] by the next two replacements. For "[p1]",
							// "\"[p1]\"" becomes "[\"p1]\"" and then ["p1"].
							data = data.replace("\"[]\"", "[]");
							data = data.replace("\"[", "[\"");
							data = data.replace("]\"", "\"]");
							StringEntity stringEntity = new StringEntity(
									data);
							if(isPut)
								((HttpPut)request).setEntity(stringEntity);
							else
								((HttpPost) request).setEntity(stringEntity);
						} else {
							for (String key : params.keySet())
								formPairs
										.add(new BasicNameValuePair(key, params
												.get(key)));

							UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(
									formPairs, "UTF-8");

							((HttpPost) request).setEntity(formEntity);
						}
					} catch (UnsupportedEncodingException e) {
					}
				}
			HttpResponse response = client.execute(request);

			InputStream input = null;
			// Bodies of 200, 400 and 404 responses are all read and parsed, so error JSON from the
			// server reaches the parser.
			if (response.getStatusLine().getStatusCode() == 200
					|| response.getStatusLine().getStatusCode() == 404
					|| response.getStatusLine().getStatusCode() == 400) {
				Header[] encodingHeaders = response
						.getHeaders("Content-Encoding");

				// Any Content-Encoding header equal to gzip, ignoring case, wraps the body in
				// GZIPInputStream; otherwise the body is read through a buffered stream.
				if (encodingHeaders != null && encodingHeaders.length != 0)
					for (Header h : encodingHeaders)
						if (h.getValue().trim().equalsIgnoreCase("gzip"))
							input = new GZIPInputStream(response.getEntity()
									.getContent());

				if (input == null)
					input = new BufferedInputStream(response.getEntity()
							.getContent());

				if (wantsBitmap) {
					Bitmap bitmap = BitmapFactory.decodeStream(input);

					deliverBitmap(bitmap);
				} else {
					String result = readStream(input);
					input.close();

					// A 400 on the customer update switches to the Error action, so handleResponse
					// parses it with the false flag and delivers the raw body.
					if (action == RequestAction.ActionUpdateInforCustomerBraintree
							&& response.getStatusLine().getStatusCode() == 400)
						action = RequestAction.ActionUpdateInforCustomerBraintreeError;

					handleResponse(result);
				}

			} else if (response.getStatusLine().getStatusCode() == 404) {
				deliverStatus(ResultCode.Failed);
			} else if (response.getStatusLine().getStatusCode() == 500) {
				deliverStatus(ResultCode.ServerError);
			} else if (response.getStatusLine().getStatusCode() == 201)
				deliverStatus(ResultCode.HTTP_CREATED);
			else
				deliverStatus(ResultCode.NetworkError);

		} catch (Exception e) {
			e.printStackTrace();
			deliverStatus(ResultCode.NetworkError);
		} finally {
			// Releases the connections even after a delivery has already reset the instance.
			client.getConnectionManager().shutdown();
		}
	}
}
