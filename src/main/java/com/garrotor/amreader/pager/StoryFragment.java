/*
 * Shows one story page of the pager in a WebView. onCreate reads its Article from
 * PageFragmentAdapter.items by position. onCreateView configures the WebView and loads the story
 * only if its download has finished; a download still running is marked to open when done. The
 * WebViewClient hides the waiting overlay shortly after a page finishes, lets PageFragmentAdapter
 * load its next pending page and schedules a read event. It also turns amreader: links into a
 * gallery, a hyperlink dialog or an email dialog. The NavigationListener callbacks re-read the
 * Article for the same position and then reload or reset the view.
 */
package com.garrotor.amreader.pager;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.analytics.Analytics;
import com.garrotor.amreader.fragment.HyperlinkDialogFragment;
import com.garrotor.amreader.listener.NavigationListener;
import com.garrotor.amreader.listener.ReadyCallback;
import com.garrotor.amreader.model.Article;
import com.garrotor.amreader.model.DownloadItem;
import com.garrotor.amreader.model.Story;
import com.garrotor.amreader.settings.EmailDialogFragment;
import com.garrotor.amreader.util.DataUtil;
import com.garrotor.amreader.view.AMReaderView;
import com.garrotor.amreader.view.CustomWebview;
import com.garrotor.amreader.view.GalleryDialog;

import java.util.ArrayList;

public class StoryFragment extends Fragment implements NavigationListener {

	int position;
	
	Article issue;
	
	CustomWebview webView;
	
	LinearLayout waitingLayout; 
	
	/**
	 * Becomes true only after a page has finished loading and the 300 ms delay has run; onRefresh
	 * sets it back to false, and onCreateView and onPrevious load only while it is false.
	 */
	boolean loaded;
	
	final String logTag = StoryFragment.class.getSimpleName();
	
	TextView titleView;

	GalleryDialog galleryDialog;

	public static StoryFragment newInstance(int position) {
		StoryFragment svf = new StoryFragment();
		Bundle args = new Bundle();
		args.putInt("position", position);
		svf.setArguments(args);
		return svf;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		position = getArguments() != null ? getArguments().getInt("position") : 0;
		// Unlike the cover fragment, this lookup throws when the position is outside the list.
		issue = (Article) PageFragmentAdapter.items.get(position);
		loaded = false;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Add WebViewClient and WebChromeClient web client.
	 * */
	private WebViewClient webViewClient = new WebViewClient() {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			Log.d(logTag , "Finish load story : "+issue.getTitle());
			// Until this runnable runs, loaded stays false, so an onPrevious call within those 300
			// ms loads the story again.
			webView.postDelayed(new Runnable() {
				@Override
				public void run() {
					loaded = true;
					waitingLayout.setVisibility(View.GONE);
				}
			}, 300);
			// Runs at once, before the delayed runnable, so the next pending page starts loading
			// while this page's overlay is still showing.
			PageFragmentAdapter.loadNextPending();
			Analytics.scheduleStoryRead(PageFragmentAdapter.appState, issue.getStoryId(), "", issue.getTitle());
		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d(logTag , "shouldOverrideUrlLoading ==> url : "+url +" ==> "+issue.getTitle());

			// Markers are matched as substrings anywhere in the URL and tested in this order, so a
			// URL that holds both the gallery marker and a hyperlink marker opens the gallery.
			if (url.contains("amreader:media/gallery"+":")) {
				Story story = DataUtil.findStory(PageFragmentAdapter.appState, issue);
				galleryDialog = new GalleryDialog(PageFragmentAdapter.context, story, PageFragmentAdapter.appState.getCurrentIssue(), url);
				galleryDialog.open();
			} else if(url.contains("amreader:hyperlink"+"/"+"http")){
				String strUrl = url.split("amreader:hyperlink/")[1];
				if (null!=strUrl&&strUrl.contains("http")) {
					Log.d(logTag, "Load hyperlink : " +strUrl);
					HyperlinkDialogFragment.newInstance(strUrl).show(getChildFragmentManager(), "HyperlinkDialog");
				}
			} else if(url.contains("amreader:hyperlink"+"/"+"mailto")){
				// The text after the mailto prefix, e.g. "amreader:hyperlink/mailto:a@b" gives
				// "a@b"; a link with nothing after the prefix gives no address.
				String[] parts = url.split("amreader:hyperlink/"+"mailto:");
				String strEmail = parts.length > 1 ? parts[1] : null;
				if (null!=strEmail&&strEmail.contains("@")) {
					Log.d(logTag, "Email to : " +strEmail);
					// The dialog tag keeps a second email dialog from opening while one is already
					// attached to this fragment's child manager.
					if (null == getChildFragmentManager().findFragmentByTag("Send Mail")) {
						EmailDialogFragment confirmDialog = new EmailDialogFragment();
						Bundle args = new Bundle();
						args.putString("TAG_EMAIL_SUBJECT", "");
						args.putString("TAG_EMAIL_MAILTO", strEmail);
						args.putString("TAG_SHARED_TEXT", AppConfig.sharedText);
						confirmDialog.setArguments(args);
						confirmDialog.show(getChildFragmentManager(), "Send Mail");
					}
				}
			}
			else if (url.contains("amreader:clickBody")) {
				// body taps are ignored
			}
			// Returning true for every URL, including URLs that match no branch, means the WebView
			// never navigates on its own.
			return true;
		}
	};

	private WebChromeClient chromeClient = new WebChromeClient() {
		@Override
		public boolean onConsoleMessage(ConsoleMessage cmsg) {
			Log.d(logTag, "onConsoleMessage, Message : " + cmsg.message().toString());
			// Console messages go to the debug log and are reported as handled.
			return true;
		}
	};

	@Override
	public void onNext() {
		// Re-reads the article and shows the overlay, but starts no load; the overlay stays until
		// a later load finishes.
		issue = (Article) PageFragmentAdapter.items.get(position);
		titleView.setText(issue.getTitle());
		waitingLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onPrevious() {
		issue = (Article) PageFragmentAdapter.items.get(position);
		Log.d(logTag, "onRefreshCurrentPageView : " + issue.getTitle());
		// Loads only if no finished load has been recorded since the last refresh.
		if (!loaded) {
			waitingLayout.setVisibility(View.VISIBLE);
			loadStory();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The container is passed with attachToRoot set to false, so layout parameters come from
		// the parent while attaching is left to the pager.
		View view = inflater.inflate(ReaderApplication.resources.getIdentifier("story_view_layout", "layout", ReaderApplication.packageName), container, false);
		webView = (CustomWebview) view.findViewById(ReaderApplication.resources.getIdentifier("custom_web_view", "id", ReaderApplication.packageName));
		titleView = (TextView) view.findViewById(ReaderApplication.resources.getIdentifier("text_view", "id", ReaderApplication.packageName));
		titleView.setText(issue.getTitle());
		waitingLayout = (LinearLayout) view.findViewById(ReaderApplication.resources.getIdentifier("waiting_layout", "id", ReaderApplication.packageName));
		waitingLayout.setVisibility(View.VISIBLE);

		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(chromeClient);
		// The pager's shared context must implement ReadyCallback, or this cast throws.
		webView.setOnSingleTapViewer((ReadyCallback)PageFragmentAdapter.context);

		configureWebView();
		

		// Any failure here, such as no download list for the issue, no item for the story or a
		// null status, is printed, and the page stays on the waiting overlay.
		try {
			ArrayList<DownloadItem> list = (ArrayList) ReaderApplication.getInstance().getDownloads().get(issue.getIssueId());
			DownloadItem item = ReaderApplication.getInstance().findDownloadItem(list, issue.getStoryId());
			Log.d(logTag , "StoryDownload : "+item.getStatus());
			if (item.getStatus().equals(DownloadItem.STATUS_DOWNLOADED)) {
				if (!loaded) {
					loadStory();
				}
			} else if(item.getStatus().equals(DownloadItem.STATUS_DOWNLOADING)){
				// A story that is still downloading is marked to open when done; any other status
				// leaves the page waiting.
				item.setOpenWhenDone(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return view;
	}

	@Override
	public void onOpen() {
		issue = (Article) PageFragmentAdapter.items.get(position);
		Log.d(logTag, "onRefreshReaderViewMobile : " + issue.getTitle());
		titleView.setText(issue.getTitle());

		// Unlike onCreateView, this loads whenever the story is downloaded, whatever the loaded
		// flag says.
		try {
			ArrayList<DownloadItem> list = (ArrayList) ReaderApplication.getInstance().getDownloads().get(issue.getIssueId());
			DownloadItem item = ReaderApplication.getInstance().findDownloadItem(list, issue.getStoryId());
			Log.d(logTag , "StoryDownload : "+item.getStatus());
			if (item.getStatus().equals(DownloadItem.STATUS_DOWNLOADED)) {
				loadStory();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClose() {
		issue = (Article) PageFragmentAdapter.items.get(position);
		Log.d(logTag, "onRefreshReaderViewTablet : " + issue.getTitle());

		// The WebView is redrawn and the story reloaded without checking either the download state
		// or the loaded flag.
		webView.invalidate();
		webView.destroyDrawingCache();
		webView.refreshDrawableState();
		titleView.setText(issue.getTitle());
		waitingLayout.setVisibility(View.VISIBLE);
		loadStory();
	}

	@Override
	public void onRefresh() {
		webView.clearView();
		webView.destroyDrawingCache();
		webView.invalidate();
		webView.refreshDrawableState();
		loaded = false;
		// The reset flag is consumed here, so only the first fragment refreshed after it is set
		// loads about:blank.
		if (AMReaderView.resetPending) {
			webView.loadUrl("about:blank");
			AMReaderView.resetPending = false;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	private void configureWebView() {
		WebSettings webSettings = webView.getSettings();
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		// No-cache mode and JavaScript are set on every call, and loadStory calls this again
		// before each load.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setJavaScriptEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				webView.setLayerType(View.LAYER_TYPE_NONE, null);
		}

		// Wide layouts use a wide viewport fitted to the screen, with zoom off and text at 75
		// percent; other layouts keep the device width and 100 percent text. Both use text
		// autosizing on KitKat and later.
		if (ReaderApplication.getInstance().isWideLayout()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
			webSettings.setUseWideViewPort(true);
			webSettings.setLoadWithOverviewMode(true);
			webSettings.setSupportZoom(false);
			webSettings.setBuiltInZoomControls(false);
			webSettings.setTextZoom(75);
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
			webSettings.setUseWideViewPort(false);
			webSettings.setTextZoom(100);			
		}

		webView.requestFocus(View.FOCUS_DOWN);
		webView.setHorizontalScrollBarEnabled(true);
		webView.setVerticalScrollBarEnabled(true);
		
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// Scripts in file pages may read other file URLs but not content from other origins.
			webSettings.setAllowUniversalAccessFromFileURLs(false);
			webSettings.setAllowFileAccessFromFileURLs(true);
		}
	}

	/**
	 * Load Story data to webview
	 */
	private void loadStory() {
		configureWebView();

		// Example: for issue 12, portrait, on a phone, the path ends in
		// "/Issue/12/designs/layouts/story-portrait-iphone.html", followed by
		// "#issueID=12&tocID=..." with the other article values.
		String baseUrl = ReaderApplication.getInstance().getBaseUrl() + "/Issue/" + issue.getIssueId() + "/designs/layouts/%s-%s%s.html";
		String urlStory = baseUrl + "#issueID=%s&tocID=%s&storyID=%s&storyOrder=%s&fontSize=%s&mode=%s";
		// The orientation is rewritten from isLandscape() before each load, so the URL always
		// names either "landscape" or "portrait".
		if (issue.isLandscape()) {
			// landscape
			issue.setOrientation("landscape");
		} else {
			// portrait
			issue.setOrientation("portrait");
		}
		String Iphone = ReaderApplication.getInstance().isPhone() ? "-iphone" : "";
		urlStory = String.format(urlStory, "story", issue.getOrientation(), Iphone
				, issue.getIssueId(), issue.getTocId(), issue.getStoryId(), issue.getStoryOrder()
				, issue.getFontSize(), issue.getMode());
		Log.d(logTag, "urlStory : " + urlStory);
		webView.loadUrl(urlStory);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.e(logTag, "StoryViewFragment, onConfigurationChanged ");
		// Only an open gallery has its layout refreshed after a configuration change; the WebView
		// is not reloaded here.
		if (galleryDialog != null) {
			galleryDialog.refreshLayout();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
