/*
 * Shows a web page in a dialog with no title bar. newInstance stores the address in the arguments
 * bundle under "URL", and onCreateView reads it back. onCreateView then looks up the layout and
 * its views by name through ReaderApplication's resources, sets up the web view and starts the
 * load. The loading view stays visible until the web view client reports the page finished. The
 * chrome client copies the page's title into the title view, and touching the close view dismisses
 * the dialog.
 */
package com.garrotor.amreader.fragment;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.view.CustomWebview;

/**
 * Dialog that shows a hyperlink in a web view.
 */
@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
public class HyperlinkDialogFragment extends DialogFragment {

    protected static final String logTag = HyperlinkDialogFragment.class.getSimpleName();
    TextView titleView;
    LinearLayout loadingView;
    private CustomWebview webView;
    private TextView closeButton;
    private String url;


    // Passing the address through fragment arguments keeps it in the bundle that the framework
    // restores when it recreates the fragment.
    public static HyperlinkDialogFragment newInstance(String url) {
        HyperlinkDialogFragment mHyperlinkDialogFragment = new HyperlinkDialogFragment();

        Bundle mBundle = new Bundle();
        mBundle.putString("URL", url);

        mHyperlinkDialogFragment.setArguments(mBundle);

        return mHyperlinkDialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 keeps the default dialog theme, and the layout's own title view takes the place
        // of the removed dialog title.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The arguments are read without a null check, so the fragment must be created through
        // newInstance.
        url = getArguments().getString("URL");

        // Resource ids are found by name at run time, and getIdentifier returns 0 when a name is
        // not found. The view is inflated without a parent, so the dialog decides its layout
        // parameters.
        View fragmentView = inflater.inflate(ReaderApplication.resources.getIdentifier(
                "hyperlink_view_layout", "layout", ReaderApplication.packageName), null);

        titleView = (TextView) fragmentView.findViewById(ReaderApplication.resources.getIdentifier(
                "hyperlink_title", "id", ReaderApplication.packageName));

        closeButton = (TextView) fragmentView.findViewById(ReaderApplication.resources.getIdentifier(
                "close_button", "id", ReaderApplication.packageName));

        webView = (CustomWebview) fragmentView.findViewById(ReaderApplication.resources.getIdentifier(
                "hyperlink_web_view", "id", ReaderApplication.packageName));

        loadingView = (LinearLayout) fragmentView.findViewById(ReaderApplication.resources.getIdentifier(
                "hyperlink_waiting", "id", ReaderApplication.packageName));

        // The loading view is shown before the load starts and hidden in onPageFinished.
        loadingView.setVisibility(View.VISIBLE);

        WebSettings mWebSettings = webView.getSettings();
        mWebSettings.setJavaScriptEnabled(true);

        mWebSettings.setLoadWithOverviewMode(true);
        mWebSettings.setPluginState(WebSettings.PluginState.ON);

        // Restricting access from file URLs in JellyBean
        if (Build.VERSION.SDK_INT >= 16) {
            mWebSettings.setAllowUniversalAccessFromFileURLs(false);
        }

        // Both clients are attached before loadUrl so that callbacks for this first load reach
        // them.
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(webViewClient);

        webView.loadUrl(url);

        // The listener reacts to the first touch event, so the dialog closes on press rather than
        // on release. Returning false leaves the event unconsumed.
        closeButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                dismiss();
                return false;
            }
        });

        return fragmentView;
    }

    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.d(logTag, "onPageFinish : " + url);
            // onPageFinished can fire more than once, for example across redirects, and setting
            // GONE again has no further effect.
            loadingView.setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(logTag, "shouldOverrideUrlLoading ==> url : " + url);
            // The base implementation returns false, so links followed inside the page load in
            // this same web view.
            return super.shouldOverrideUrlLoading(view, url);
        }
    };

    private WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public boolean onConsoleMessage(ConsoleMessage message) {
            Log.d(logTag, "onConsoleMessage, Message : " + message.message().toString());
            // Returning true marks the message as handled, so this log line is the only record of
            // page console output.
            return true;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            Log.d(logTag, "Receive title : " + title);

            titleView.setText(title);
            super.onReceivedTitle(view, title);
        }
    };

}
