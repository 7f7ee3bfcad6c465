/*
 * Displays one story from local content in a web view. newInstance puts the order and guid into
 * the arguments. onCreateView attaches the web clients, registers a Handler with a new
 * SimpleDispatcher, reads the arguments and calls loadStory. loadStory builds a file path under
 * the content base path plus a hash fragment with the identifiers, applies the web settings and
 * loads it. Links tapped in the story are intercepted: web addresses open in
 * HyperlinkDialogFragment and mail addresses in EmailDialogFragment, both through the child
 * fragment manager. onDestroy removes the handler and clears the dispatcher.
 */
package com.garrotor.amreader.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.dispatch.Dispatcher;
import com.garrotor.amreader.dispatch.SimpleDispatcher;
import com.garrotor.amreader.executor.ApiRequest;
import com.garrotor.amreader.executor.RequestResult;
import com.garrotor.amreader.listener.ContentLoader;
import com.garrotor.amreader.settings.EmailDialogFragment;

public class LatestNewsFragment extends Fragment implements Handler.Callback, ContentLoader {


    /**
     * Class.toString yields the fully qualified name prefixed with "class ", so log tags carry
     * that prefix.
     */
    static String logTag = LatestNewsFragment.class.toString();
    private Dispatcher presenter;
    private Handler handler;
    private WebView webView;
    private int order;
    private String guid;

    public static LatestNewsFragment newInstance(int order, String guid) {

        LatestNewsFragment fragment = new LatestNewsFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("order", order);
        bundle.putString("guid", guid);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /** Inflating the layout for this fragment **/
        View view = inflater.inflate(ReaderApplication.resources.getIdentifier("fragment_view_latest_news", "layout", ReaderApplication.packageName), null);

        webView = (WebView) view.findViewById(ReaderApplication.resources.getIdentifier("webWiew", "id", ReaderApplication.packageName));

        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);

        presenter = new SimpleDispatcher();
        // The handler uses this fragment as its callback and is kept in a field so that onDestroy
        // can remove the same instance.
        presenter.addHandler(handler = new Handler(this));

        // Without arguments the story defaults to order 0 and an empty guid.
        order = getArguments() != null ? getArguments().getInt("order") : 0;
        guid = getArguments() != null ? getArguments().getString("guid") : "";

        // webView is already assigned at this point, which configureWebView and loadUrl inside
        // loadStory depend on.
        loadStory(order, guid);
        return view;
    }

    @Override
    public void loadContent(ApiRequest request, RequestResult result) {

    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    public void configureWebView() {
        WebSettings mWebSettings = webView.getSettings();
        mWebSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // LOAD_NO_CACHE makes every load read the content fresh instead of using the web view
        // cache.
        mWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebSettings.setJavaScriptEnabled(true);

        if (Build.VERSION.SDK_INT >= 11) {
            webView.setLayerType(View.LAYER_TYPE_NONE, null);
        }

        // Tablets use a wide viewport with overview mode, so the page follows its viewport
        // declaration zoomed out to fit, with zoom disabled and text at 75 percent. Phones turn
        // the wide viewport off and keep text at 100 percent.
        if (ReaderApplication.getInstance().isTablet()) {
            if (Build.VERSION.SDK_INT >= 19){
                mWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);// Just for device with API level >= 19
            }
            mWebSettings.setUseWideViewPort(true);
            mWebSettings.setLoadWithOverviewMode(true);
            mWebSettings.setSupportZoom(false);
            mWebSettings.setBuiltInZoomControls(false);
            mWebSettings.setTextZoom(75);
        }else{
            if (Build.VERSION.SDK_INT >= 19) {
                mWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING); // Just for device with API level >= 19
            }
            mWebSettings.setUseWideViewPort(false);
            mWebSettings.setTextZoom(100);

        }

        webView.requestFocus(View.FOCUS_DOWN);

        webView.setHorizontalScrollBarEnabled(true);
        webView.setVerticalScrollBarEnabled(true);

        // Allowing file access from file URLs in JellyBean
        if (Build.VERSION.SDK_INT >= 16) {
            // Pages loaded from file URLs may read other file URLs, such as the layout reading
            // local story content, but universal access from them stays off.
            mWebSettings.setAllowUniversalAccessFromFileURLs(false);
            mWebSettings.setAllowFileAccessFromFileURLs(true);
        }
    }

    public void loadStory(int order, String guid) {

        // The three %s slots take the page kind, the orientation and a device suffix.
        String standardTocPath = ReaderApplication.getInstance().getContentBasePath() + "/designpack/layouts/%s-%s%s.html";

        // On a phone with order 3 and guid "abc" this gives base +
        // "/designpack/layouts/story-portrait-iphone.html#issueID=rss&storyID=abc&storyOrder=3&tocID=content".
        // Other devices drop "-iphone", and a null guid is written as "null".
        String storyUrl = String.format(standardTocPath + "#issueID=%s&storyID=%s&storyOrder=%s&tocID=%s",
                "story", "portrait",  (ReaderApplication.getInstance().isPhone() ? "-iphone" : ""),
                "rss", guid, "" + order, "content");

        Log.d(logTag, "urlStory : " + storyUrl);

        // Settings are reapplied on every call and before loadUrl, so this load uses them.
        configureWebView();
        webView.loadUrl(storyUrl);
    }

    @Override
    public boolean handleMessage(Message message) {
        // Returning false means this fragment handles no dispatched messages itself.
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // presenter stays null if onCreateView never ran.
        if (presenter != null) {
            presenter.removeHandler(handler);
            presenter.clear();
        }
    }

    /**
     * Web view client to handle all request and callback
     */
    private WebViewClient webViewClient = new WebViewClient() {

        // Load errors are ignored, so the web view shows its own error content.
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @JavascriptInterface
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(logTag, "shouldOverrideUrlLoading ==> url : " + url);
            if (url.contains("amreader:hyperlink/http")) {
                String arr[] = url.split("amreader:hyperlink/");
                if (arr[1] != null && arr[1].contains("http")) {
                    String sLink = arr[1];
                    Log.d(logTag, "Load hyperlink : " + sLink);

                    HyperlinkDialogFragment mHyperlinkDialogFragment = HyperlinkDialogFragment.newInstance(sLink);
                    mHyperlinkDialogFragment.show(getChildFragmentManager(), "HyperlinkDialog");
                }
            }
            else if (url.indexOf("http:") == 0 || url.indexOf("https:") == 0) {
                Log.d(logTag, "Load hyperlink : " + url);
                HyperlinkDialogFragment mHyperlinkDialogFragment = HyperlinkDialogFragment.newInstance(url);
                mHyperlinkDialogFragment.show(getChildFragmentManager(), "HyperlinkDialog");
            } else if (url.contains("amreader:hyperlink/mailto")) {
                String arr[] = url.split("amreader:hyperlink/mailto:");

                if (arr.length > 1 && arr[1] != null && arr[1].contains("@")) {
                    String sEmail = arr[1];
                    Log.d(logTag, "Email to : " + sEmail);
                    EmailDialogFragment emailDialog;

                    // make sure that we don't have some invisible email dialog in the stack
                    if (getChildFragmentManager().findFragmentByTag("Send Mail") == null) {
                        emailDialog = new EmailDialogFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("TAG_EMAIL_SUBJECT", "");
                        bundle.putString("TAG_EMAIL_MAILTO", sEmail);
                        // The subject starts empty, and the body text comes from
                        // AppConfig.sharedText.
                        bundle.putString("TAG_SHARED_TEXT", AppConfig.sharedText);

                        emailDialog.setArguments(bundle);
                        emailDialog.show(getChildFragmentManager(), "Send Mail");
                    }
                }

            }else if (url.contains("mailto:")) {
                String arr[] = url.split("mailto:");

                if (arr.length > 1 && arr[1] != null && arr[1].contains("@")) {
                    String sEmail = arr[1];
                    Log.d(logTag, "Email to : " + sEmail);
                    EmailDialogFragment emailDialog;

                    // make sure that we don't have some invisible email dialog in the stack
                    if (getChildFragmentManager().findFragmentByTag("Send Mail") == null) {
                        emailDialog = new EmailDialogFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("TAG_EMAIL_SUBJECT", "");
                        bundle.putString("TAG_EMAIL_MAILTO", sEmail);
                        bundle.putString("TAG_SHARED_TEXT", AppConfig.sharedText);

                        emailDialog.setArguments(bundle);
                        emailDialog.show(getChildFragmentManager(), "Send Mail");
                    }
                }
            }  else if (url.contains("amreader:clickBody")) {
            }
            // The result is always true, so the WebView never follows a link itself and the story
            // stays.
            return true;
        }
    };

    /**
     * Progress updates are received and ignored, so no progress is shown for story loads.
     */
    private WebChromeClient webChromeClient = new WebChromeClient() {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        }
    };
}
