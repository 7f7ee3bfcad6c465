/*
 * Shows either the terms of service or the privacy policy in a WebView, chosen by the
 * "TAG_DATA_TYPE" argument: "TAG_TERMS" selects the terms and any other value selects privacy.
 * AppConfig.theme then picks the black or white HTML asset, which LoadPolicyTask reads
 * asynchronously and loads into the WebView after onCreateView has already returned. onCreate must
 * run first, because it sets panelWidth, which onCreateView uses for the WebView width on
 * non-tablets. The WebViewClient routes mailto links to an email chooser and lets the WebView load
 * every other URL itself.
 */
package com.garrotor.amreader.settings;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.ReaderActivity;
import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.util.AppUtils;

public class PolicyFragment extends Fragment {
	static String TAG = PolicyFragment.class.toString();

	/**
	 * Pixels. It stays 0 until onCreate() has run. For example, a "large" screen at density 1.5 gives 780
	 * px.
	 */
	private int panelWidth;
	WebView webView;
	private String dataType;

	public PolicyFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Width buckets are 720 dp for "xlarge", 520 dp for "large" and 650 dp otherwise, scaled
		// by density. For example, a normal screen at density 2 gives 1300 px. screenSize must be
		// non-null, or equals throws here.
		if (ReaderApplication.screenSize.equals("xlarge")) {
			panelWidth = (int) (720.0F * ReaderActivity.density);
		} else if (ReaderApplication.screenSize.equals("large")) {
			panelWidth = (int) (520.0F * ReaderActivity.density);
		} else
			panelWidth = (int) (650.0F * ReaderActivity.density);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle bundle) {

		final View view = inflater.inflate(
				ReaderApplication.resources.getIdentifier(
						"newui_terms_popup", "layout",
						ReaderApplication.packageName), container, false);

		TextView title = (TextView) view
				.findViewById(ReaderApplication.resources.getIdentifier(
						"txtName", "id", ReaderApplication.packageName));
		webView = (WebView) view.findViewById(ReaderApplication.resources
				.getIdentifier("webview_term", "id",
						ReaderApplication.packageName));
		webView.setWebViewClient(webClient);
		// Tablets let the WebView fill the parent's width; phones fix it at panelWidth. Because
		// these are LinearLayout params, the WebView's parent must be a LinearLayout.
		LinearLayout.LayoutParams webParam = new LinearLayout.LayoutParams(
				ReaderApplication.getInstance().isTablet() ? ViewGroup.LayoutParams.MATCH_PARENT : panelWidth,
				ViewGroup.LayoutParams.MATCH_PARENT);
		webView.setLayoutParams(webParam);
		// A background of 0 is fully transparent, so the layout behind the page shows through.
		webView.setBackgroundColor(0);
		// A hardware layer is used from KitKat on, and a software layer on older releases.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		} else {
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		WebSettings websettings = webView.getSettings();
		websettings.setJavaScriptEnabled(true);
		websettings.setPluginState(WebSettings.PluginState.ON);
		websettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		websettings.setDomStorageEnabled(false);
		websettings.setLoadsImagesAutomatically(true);
		websettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		websettings.setAppCacheEnabled(false);
		websettings.setGeolocationEnabled(false);
		websettings.setDefaultTextEncodingName("UTF-8");

		// The fragment must be created with arguments; without them getArguments returns null and
		// the next line throws.
		Bundle bundles = getArguments();
		dataType = bundles.getString("TAG_DATA_TYPE");

		webView.setVisibility(View.VISIBLE);

		RelativeLayout header = (RelativeLayout) view
				.findViewById(AppUtils
						.getResourceId("header_menu_layout", "id"));
		header.setVisibility(ReaderApplication.getInstance().isTablet() ? View.GONE
				: View.VISIBLE);

		if ("TAG_TERMS".equals(dataType)) {
			title.setText(getResources().
					getString(ReaderApplication.resources.getIdentifier("termsOfService", 
							"string", ReaderApplication.packageName)));
			// The task reads the file off the UI thread, and the page appears once onPostExecute
			// loads it.
			new LoadPolicyTask(this, webView, AppConfig.theme == AppConfig.THEME_BLACK ? "term_of_services_text_black.html"
					: "term_of_services_text_white.html").execute(new String[0]);
		} else {
			title.setText(getResources().
					getString(ReaderApplication.resources.getIdentifier("privacyPolicy", 
							"string", ReaderApplication.packageName)));
			new LoadPolicyTask(this, webView, AppConfig.theme == AppConfig.THEME_BLACK ? "privacy_text_black.html"
					: "privacy_text_white.html").execute(new String[0]);
		}

		return view;
	}

	/**
	 * The field initialiser runs when the fragment is constructed, so the client already exists
	 * when onCreateView assigns it.
	 */
	private WebViewClient webClient = new WebViewClient() {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// This acts on the fragment's webView field rather than on the view parameter, forcing
			// a redraw and a new layout pass once the page is done.
			webView.refreshDrawableState();
			webView.invalidate();
			webView.requestLayout();
			webView.setVisibility(View.VISIBLE);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean isProcessed = false;
			Log.e(TAG, url);
			// The URL is matched if it contains "mailto" anywhere. Splitting on "mailto:" keeps
			// the text after that marker as the address. A bare "mailto:" leaves no second part,
			// so email is null and nothing opens.
			if (url.contains("mailto")) {
				// Any URL containing "mailto" is consumed, even without a usable address, so the
				// WebView never tries to load it.
				isProcessed = true;
				String[] parts = url.split("mailto:");
				String email = parts.length > 1 ? parts[1] : null;
				if (email != null && email.contains("@")) {
					Log.d(TAG, "Email to : " + email);
					final Intent emailIntent = new Intent(
							android.content.Intent.ACTION_SEND);
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
							new String[] { email });
					emailIntent
							.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
					emailIntent.setType("text/html");
					startActivity(Intent.createChooser(
							emailIntent,
							getString(ReaderApplication.resources.getIdentifier("choice_mail_client",
									"string", ReaderApplication.packageName))));
				}
			}
			// Returning false for every other URL lets the WebView navigate to it in place.
			return isProcessed;
		}
	};
}
