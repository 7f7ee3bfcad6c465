package com.garrotor.amreader.settings;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.activity.HomeActivity;
import com.garrotor.amreader.activity.KillBaseActivity;
import com.garrotor.amreader.dispatch.DownloadDispatcher;
import com.garrotor.amreader.executor.ApiRequest;
import com.garrotor.amreader.executor.RequestAction;
import com.garrotor.amreader.executor.RequestResult;
import com.garrotor.amreader.listener.ContentLoader;
import com.garrotor.amreader.model.BraintreeAccount;
import com.garrotor.amreader.model.LoginResult;
import com.garrotor.amreader.model.Result;
import com.garrotor.amreader.model.UserProfile;
import com.garrotor.amreader.util.DialogHelper;
import com.garrotor.amreader.util.LogoutListener;

/**
 * The account screen, one panel at a time: sign in, register, forgotten password, the signed-in
 * user, and change password. Signing in asks the server for an authorization code with the e-mail
 * and password, trades the code for a login token and then reads the user; the session is saved in
 * SettingsStore. Signing out forgets it, deletes the downloaded issues and closes every screen;
 * the home screen then starts again, signed out. Every message the server sends back is shown.
 */
public class AccountSettingsActivity extends KillBaseActivity implements View.OnClickListener,
		ContentLoader, LogoutListener {

	private static final int PANEL_LOGIN = 0;
	private static final int PANEL_REGISTER = 1;
	private static final int PANEL_FORGOT = 2;
	private static final int PANEL_USER = 3;
	private static final int PANEL_PASSWORD = 4;

	private final View[] panels = new View[5];
	private int panel;

	private EditText loginEmail, loginPassword, registerEmail, registerPassword, registerConfirm,
			forgotEmail, oldPassword, newPassword, confirmPassword;
	private TextView userName, userEmail;

	private ProgressDialog progressDialog;
	private SettingsStore store;
	// True from the sign-in button until the user is read, so that a failure signs out again.
	private boolean signingIn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerFinishReceiver();
		setContentView(id("account_settings", "layout"));
		store = new SettingsStore(this);

		panels[PANEL_LOGIN] = findViewById(id("ln_account_login", "id"));
		panels[PANEL_REGISTER] = findViewById(id("ln_account_register", "id"));
		panels[PANEL_FORGOT] = findViewById(id("ln_account_forgot", "id"));
		panels[PANEL_USER] = findViewById(id("ln_account_user", "id"));
		panels[PANEL_PASSWORD] = findViewById(id("ln_account_password", "id"));

		loginEmail = (EditText) findViewById(id("edit_login_email", "id"));
		loginPassword = (EditText) findViewById(id("edit_login_password", "id"));
		registerEmail = (EditText) findViewById(id("edit_register_email", "id"));
		registerPassword = (EditText) findViewById(id("edit_register_password", "id"));
		registerConfirm = (EditText) findViewById(id("edit_register_confirm", "id"));
		forgotEmail = (EditText) findViewById(id("edit_forgot_email", "id"));
		oldPassword = (EditText) findViewById(id("edit_old_password", "id"));
		newPassword = (EditText) findViewById(id("edit_new_password", "id"));
		confirmPassword = (EditText) findViewById(id("edit_confirm_password", "id"));
		userName = (TextView) findViewById(id("tv_account_name", "id"));
		userEmail = (TextView) findViewById(id("tv_account_email", "id"));

		for (String button : new String[] { "btn_login", "btn_open_register", "btn_open_forgot",
				"btn_register", "btn_send_password", "btn_open_change_password", "btn_signout",
				"btn_change_password" }) {
			findViewById(id(button, "id")).setOnClickListener(this);
		}

		progressDialog = new ProgressDialog(this, id("DialogProgress", "style"));
		progressDialog.setMessage(getString(id("loadingData", "string")) + "...");
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);

		if (ReaderApplication.loggedIn) {
			showUser(ReaderApplication.userName, "");
			// reads the user again for the e-mail address
			if (ReaderApplication.isNetworkAvailable) {
				new ApiRequest(this).loadUserInfo();
			}
		} else {
			showPanel(savedInstanceState == null ? PANEL_LOGIN : savedInstanceState.getInt(
					"panel", PANEL_LOGIN));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("panel", panel);
	}

	@Override
	protected void onDestroy() {
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		unregisterFinishReceiver();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		if (panel == PANEL_REGISTER || panel == PANEL_FORGOT) {
			showPanel(PANEL_LOGIN);
		} else if (panel == PANEL_PASSWORD) {
			showPanel(PANEL_USER);
		} else {
			super.onBackPressed();
		}
	}

	/** Shows the registration form, with the e-mail already typed for signing in. */
	public void showRegistration() {
		registerEmail.setText(loginEmail.getText());
		showPanel(PANEL_REGISTER);
	}

	private void showPanel(int shown) {
		panel = shown;
		for (int i = 0; i < panels.length; i++) {
			panels[i].setVisibility(i == shown ? View.VISIBLE : View.GONE);
		}
	}

	private void showUser(String name, String email) {
		userName.setText(name);
		userEmail.setText(email == null ? "" : email);
		showPanel(PANEL_USER);
	}

	@Override
	public void onClick(View v) {
		int clicked = v.getId();
		if (clicked == id("btn_open_register", "id")) {
			showRegistration();
		} else if (clicked == id("btn_open_forgot", "id")) {
			forgotEmail.setText(loginEmail.getText());
			showPanel(PANEL_FORGOT);
		} else if (clicked == id("btn_open_change_password", "id")) {
			showPanel(PANEL_PASSWORD);
		} else if (clicked == id("btn_signout", "id")) {
			DialogHelper.showLogoutDialog(this);
		} else if (clicked == id("btn_login", "id")) {
			if (canSend(loginEmail, loginPassword)) {
				signingIn = true;
				new ApiRequest(this).loadLoginUri(email(loginEmail), text(loginPassword));
			}
		} else if (clicked == id("btn_register", "id")) {
			if (canSend(registerEmail, registerPassword, registerConfirm)) {
				new ApiRequest(this).register(email(registerEmail), text(registerPassword),
						text(registerConfirm));
			}
		} else if (clicked == id("btn_send_password", "id")) {
			if (canSend(forgotEmail)) {
				new ApiRequest(this).forgotPassword(email(forgotEmail));
			}
		} else if (clicked == id("btn_change_password", "id")) {
			if (canSend(oldPassword, newPassword, confirmPassword)) {
				new ApiRequest(this).changePassword(ReaderApplication.userId, text(oldPassword),
						text(newPassword), text(confirmPassword));
			}
		}
	}

	/**
	 * Whether a request can go: every field is filled in and the device is online. Otherwise the
	 * user is told why; when it can, the progress dialog shows until the answer comes.
	 */
	private boolean canSend(EditText... fields) {
		for (EditText field : fields) {
			if (email(field).isEmpty()) {
				showMessage(getString(id("account_fill_all_fields", "string")));
				return false;
			}
		}
		if (!ReaderApplication.isNetworkAvailable) {
			DialogHelper.showNoInternetDialog(this);
			return false;
		}
		progressDialog.show();
		return true;
	}

	@Override
	public void loadContent(ApiRequest request, RequestResult result) {
		RequestAction action = result.getAction();
		if (action == RequestAction.ActionGetLoginURI) {
			onAuthorized(result);
		} else if (action == RequestAction.ActionGetLoginToken) {
			LoginResult login = (LoginResult) result.getData();
			if (result.isSuccess() && login.isSuccess() && login.getAuthToken() != null
					&& login.getAuthToken().getAccessToken() != null
					&& !login.getAuthToken().getAccessToken().isEmpty()) {
				// the token first: reading the user sends it
				store.saveSession(login.getAuthToken().getAccessToken(), null, null);
				ReaderApplication.getInstance().refreshSession();
				new ApiRequest(this).loadUserInfo();
			} else {
				failSignIn(result.isSuccess() ? login.getMessage() : null);
			}
		} else if (action == RequestAction.ActionGetUserInfo) {
			onUserRead(result);
		} else if (action == RequestAction.ActionGetBrainTreeToken && result.isSuccess()) {
			ReaderApplication.braintreeKey = (String) result.getData();
			store.saveBraintreeKey(ReaderApplication.braintreeKey);
		} else if (action == RequestAction.ActionRegister) {
			progressDialog.dismiss();
			String error = (String) result.getData();
			if (result.isSuccess() && error.isEmpty()) {
				loginEmail.setText(registerEmail.getText());
				loginPassword.setText("");
				registerPassword.setText("");
				registerConfirm.setText("");
				showPanel(PANEL_LOGIN);
				showMessage(getString(id("account_registered", "string")));
			} else {
				showMessage(error);
			}
		} else if (action == RequestAction.ActionForgotPassword) {
			progressDialog.dismiss();
			Result answer = (Result) result.getData();
			showMessage(answer == null ? null : answer.getMessage());
			if (answer != null && answer.isSuccess()) {
				showPanel(PANEL_LOGIN);
			}
		} else if (action == RequestAction.ActionChangePassword) {
			progressDialog.dismiss();
			Result answer = (Result) result.getData();
			showMessage(answer == null ? null : answer.getMessage());
			if (answer != null && answer.isSuccess()) {
				oldPassword.setText("");
				newPassword.setText("");
				confirmPassword.setText("");
				showPanel(PANEL_USER);
			}
		}
	}

	/**
	 * The authorization answer is the address the server sends the app back to: its "code"
	 * parameter on success, or "error_description" with the reason (such as a wrong password).
	 */
	private void onAuthorized(RequestResult result) {
		String address = (String) result.getData();
		if (!result.isSuccess() || address == null || address.isEmpty()) {
			failSignIn(null);
			return;
		}
		Uri answer = Uri.parse(address);
		String code = answer.getQueryParameter("code");
		if (code == null || code.isEmpty()) {
			failSignIn(answer.getQueryParameter("error_description"));
		} else {
			new ApiRequest(this).loadLoginToken(code, ReaderApplication.deviceId);
		}
	}

	private void onUserRead(RequestResult result) {
		UserProfile user = (UserProfile) result.getData();
		boolean read = result.isSuccess() && user.getUserId() != null;
		if (read) {
			store.saveSession(ReaderApplication.getInstance().getAuthToken(), user.getUserId(),
					user.getUserName());
			ReaderApplication.getInstance().refreshSession();
			showUser(user.getUserName(), user.getEmail());
		}
		if (signingIn) {
			if (read) {
				signingIn = false;
				progressDialog.dismiss();
				if (AppConfig.storeType == 3) {
					// the card payments' account, kept with the session, and the gateway's client
					// token for it
					store.saveBraintreeAccount(new BraintreeAccount(
							user.getUserId(), user.getEmail(), text(loginPassword), AppConfig.baseUrl));
					ReaderApplication.getInstance().refreshSession();
					new ApiRequest(this).loadBrainTreeToken();
				}
				loginPassword.setText("");
				// the issue list loads again for the signed-in user, with the user's entitlements
				if (DownloadDispatcher.getInstance() != null) {
					DownloadDispatcher.getInstance().handleEvent(10);
				}
			} else {
				ReaderApplication.getInstance().clearSession();
				failSignIn(null);
			}
		}
	}

	private void failSignIn(String message) {
		signingIn = false;
		progressDialog.dismiss();
		showMessage(message);
	}

	/** Shows the server's message; without one, a general failure. */
	private void showMessage(String message) {
		if (message == null || message.isEmpty()) {
			message = getString(id("account_request_failed", "string"));
		}
		DialogHelper.showMessageDialog(this, getString(id("account_settings", "string")), message);
	}

	@Override
	public void onLogout() {
		ReaderApplication.getInstance().clearSession();
		// the issue list deletes the downloaded issues
		if (DownloadDispatcher.getInstance() != null) {
			DownloadDispatcher.getInstance().handleEvent(27);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent("FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION"));
		startActivity(new Intent(this, HomeActivity.class));
	}

	private static String text(EditText field) {
		return field.getText().toString();
	}

	/** An e-mail address as typed, without the spaces a keyboard may add around it. */
	private static String email(EditText field) {
		return text(field).trim();
	}

	private static int id(String name, String type) {
		return ReaderApplication.resources.getIdentifier(name, type, ReaderApplication.packageName);
	}
}
