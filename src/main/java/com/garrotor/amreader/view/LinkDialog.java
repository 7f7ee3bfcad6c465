/*
 * Everything is set up in the constructor: it sets the layout, looks up the title, waiting panel,
 * web view and close button by resource name, wires the clients and starts loading the link,
 * leaving only show() to the caller.
 */
package com.garrotor.amreader.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrotor.amreader.util.AppUtils;

/**
 * Full-screen dialog that opens a cover's link in a web view (layout hyperlink_view_layout, like
 * HyperlinkDialogFragment): the page title shows at the top, links stay inside, and the close
 * button dismisses it.
 */
public class LinkDialog extends Dialog {

	public LinkDialog(Context context, String url) {
		super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		// The feature has to be requested before the content is set on the next line.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(AppUtils.getResourceId("hyperlink_view_layout", "layout"));
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		final TextView titleView = (TextView) findViewById(AppUtils.getResourceId("hyperlink_title", "id"));
		final LinearLayout waitingView = (LinearLayout) findViewById(AppUtils.getResourceId("hyperlink_waiting", "id"));
		CustomWebview webView = (CustomWebview) findViewById(AppUtils.getResourceId("hyperlink_web_view", "id"));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The waiting panel is shown just before loading starts and hidden here once a
				// page finishes.
				waitingView.setVisibility(View.GONE);
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				titleView.setText(title);
			}
		});
		findViewById(AppUtils.getResourceId("close_button", "id")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// The URL serves as the title until the page reports its own through onReceivedTitle.
		titleView.setText(url);
		waitingView.setVisibility(View.VISIBLE);
		webView.loadUrl(url);
	}
}
