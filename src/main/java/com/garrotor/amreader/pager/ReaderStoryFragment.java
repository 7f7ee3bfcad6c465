/*
 * Renders one story page in a custom WebView from an HTML layout stored on the device. onCreate
 * picks the article by position. onCreateView wires the WebView clients and loads the story at
 * once only when the issue's download record marks it downloaded. The adapter's NavigationListener
 * calls re-read the article and then load, reload or clear the view. When a non-blank page
 * finishes, the client marks it loaded after a short delay, calls ReaderPagerAdapter.loadPending
 * so the next queued page starts, sends the rendered HTML to a cache task and schedules a
 * story-read analytics event. Every navigation is intercepted, and amreader: URLs open a gallery,
 * a link or an email dialog.
 */
package com.garrotor.amreader.pager;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.activity.WebViewActivity;
import com.garrotor.amreader.listener.NavigationListener;
import com.garrotor.amreader.listener.ReadyCallback;
import com.garrotor.amreader.model.Article;
import com.garrotor.amreader.model.DownloadItem;
import com.garrotor.amreader.model.Story;
import com.garrotor.amreader.settings.EmailDialogFragment;
import com.garrotor.amreader.util.DataUtil;
import com.garrotor.amreader.util.ViewCacheTask;
import com.garrotor.amreader.view.CustomWebview;
import com.garrotor.amreader.view.GalleryDialog;
import com.garrotor.amreader.view.NewReaderView;
import com.garrotor.amreader.analytics.Analytics;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ReaderStoryFragment
  extends Fragment
  implements NavigationListener
{
  final String tag = ReaderStoryFragment.class.getSimpleName();
  int position;
  Article article;
  CustomWebview webView;
  TextView titleView;
  /**
   * Set true 300 ms after a non-blank page finishes, and set false in onCreate and onRefresh;
   * onCreateView and onPrevious load nothing while it is true.
   */
  boolean pageLoaded;
  GalleryDialog galleryView;
  LinearLayout waitingLayout;
  
  /**
   * Run before every load and on configuration changes, so the settings follow the current wide or
   * narrow layout.
   */
  @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
  private void configureWebView()
  {
    WebSettings localWebSettings = this.webView.getSettings();
    localWebSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
    // The story is always read from its files, so a reload picks up the current layout.
    localWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    localWebSettings.setLoadWithOverviewMode(true);
    localWebSettings.setPluginState(WebSettings.PluginState.ON);
    localWebSettings.setJavaScriptEnabled(true);
    this.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    this.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    // Wide layouts get a wide viewport with zoom turned off; narrow ones turn the wide viewport
    // off. Both fix text zoom at 100 so the system font scale does not resize the layout.
    if (ReaderApplication.getInstance().isWideLayout())
    {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        localWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
      }
      localWebSettings.setUseWideViewPort(true);
      localWebSettings.setLoadWithOverviewMode(true);
      localWebSettings.setSupportZoom(false);
      localWebSettings.setBuiltInZoomControls(false);
      localWebSettings.setTextZoom(100);
    }
    else
    {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        localWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
      }
      localWebSettings.setUseWideViewPort(false);
      localWebSettings.setTextZoom(100);
    }
    this.webView.requestFocus(View.FOCUS_DOWN);
    this.webView.setHorizontalScrollBarEnabled(true);
    this.webView.setVerticalScrollBarEnabled(true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      // Lets the local layout read neighbouring files through file URLs, while access from file
      // pages to other origins stays off.
      localWebSettings.setAllowFileAccessFromFileURLs(true);
      localWebSettings.setAllowUniversalAccessFromFileURLs(false);
    }
  }
  
  private void loadStoryUrl()
  {
    configureWebView();
    // The three %s in the file name are "story", the orientation and the device suffix. A phone in
    // portrait gets story-portrait-iphone.html, and a tablet in landscape gets
    // story-landscape.html.
    String layoutPath = ReaderApplication.getInstance().getContentRoot() + "/Issue/" + this.article.getIssueId() + "/designs/layouts/%s-%s%s.html";
    String urlFormat = layoutPath + "#issueID=%s&tocID=%s&storyID=%s&storyOrder=%s&fontSize=%s&mode=%s";
    // The orientation is written onto the shared article before formatting, so getOrientation
    // below returns it.
    if (this.article.isLandscape()) {
      this.article.setOrientation("landscape");
    } else {
      this.article.setOrientation("portrait");
    }
    String deviceSuffix = "";
    if (ReaderApplication.getInstance().isPhone()) {
      deviceSuffix = "-iphone";
    }
    // The argument order must match the placeholders: three for the file name, then six for the
    // values after #.
    String url = String.format(urlFormat, "story", this.article.getOrientation(), deviceSuffix, this.article.getIssueId(), this.article.getTocId(), this.article.getStoryId(), this.article.getStoryOrder(), this.article.getFontSize(), this.article.getMode());
    Log.d(this.tag, "urlStory : " + url);
    this.webView.loadUrl(url);
  }
  
  public static ReaderStoryFragment newInstance(int position)
  {
    ReaderStoryFragment fragment = new ReaderStoryFragment();
    Bundle args = new Bundle();
    args.putInt("position", position);
    fragment.setArguments(args);
    return fragment;
  }
  
  @Override
  public void onNext()
  {
    // Reads the article again because the shared list may have been replaced; it shows the waiting
    // layout without loading anything.
    this.article = ReaderPagerAdapter.items.get(this.position);
    this.titleView.setText(this.article.getTitle());
    this.waitingLayout.setVisibility(View.VISIBLE);
  }
  
  @Override
  public void onPrevious()
  {
    this.article = ReaderPagerAdapter.items.get(this.position);
    Log.d(this.tag, "onRefreshCurrentPageView : " + this.article.getTitle());
    if (!this.pageLoaded)
    {
      this.waitingLayout.setVisibility(View.VISIBLE);
      loadStoryUrl();
    }
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Inflated against the container for its layout params but not attached, because the pager
    // attaches it.
    View view = inflater.inflate(ReaderApplication.resources.getIdentifier("story_view_layout", "layout", ReaderApplication.packageName), container, false);
    this.webView = ((CustomWebview)view.findViewById(ReaderApplication.resources.getIdentifier("custom_web_view", "id", ReaderApplication.packageName)));
    this.titleView = ((TextView)view.findViewById(ReaderApplication.resources.getIdentifier("text_view", "id", ReaderApplication.packageName)));
    this.titleView.setText(this.article.getTitle());
    this.waitingLayout = ((LinearLayout)view.findViewById(ReaderApplication.resources.getIdentifier("waiting_layout", "id", ReaderApplication.packageName)));
    this.waitingLayout.setVisibility(View.VISIBLE);
    this.webView.setWebViewClient(this.webViewClient);
    this.webView.setWebChromeClient(this.webChromeClient);
    // The fragment handed to the adapter must implement ReadyCallback, or this cast throws.
    this.webView.setOnSingleTapViewer((ReadyCallback)ReaderPagerAdapter.currentFragment);
    configureWebView();
    try
    {
      // Download records are grouped by issue id. A missing list, record or status throws, is
      // printed, and leaves the waiting layout showing.
      ArrayList<DownloadItem> downloads = ReaderApplication.getInstance().getStoryDownloads().get(this.article.getIssueId());
      DownloadItem download = ReaderApplication.getInstance().findStoryDownload(downloads, this.article.getStoryId());
      Log.d(this.tag, "StoryDownload : " + download.getStatus());
      if (download.getStatus().equals(DownloadItem.STATUS_DOWNLOADED))
      {
        if (!this.pageLoaded) {
          loadStoryUrl();
        }
      }
      else if (download.getStatus().equals(DownloadItem.STATUS_QUEUED)) {
        // A story still queued is only given priority here, and the page keeps waiting until a
        // later callback such as onOpen loads it.
        download.setPriority(true);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return view;
  }
  
  @Override
  public void onOpen()
  {
    // Called through loadPending. It loads the story whenever the story is downloaded, whatever
    // pageLoaded says.
    this.article = ReaderPagerAdapter.items.get(this.position);
    Log.d(this.tag, "onRefreshReaderViewMobile : " + this.article.getTitle());
    this.titleView.setText(this.article.getTitle());
    try
    {
      ArrayList<DownloadItem> downloads = ReaderApplication.getInstance().getStoryDownloads().get(this.article.getIssueId());
      DownloadItem download = ReaderApplication.getInstance().findStoryDownload(downloads, this.article.getStoryId());
      Log.d(this.tag, "StoryDownload : " + download.getStatus());
      if (download.getStatus().equals(DownloadItem.STATUS_DOWNLOADED)) {
        loadStoryUrl();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.position = (getArguments() != null ? getArguments().getInt("position") : 0);
    this.article = ReaderPagerAdapter.items.get(this.position);
    this.pageLoaded = false;
  }
  
  @Override
  public void onClose()
  {
    // Clears the drawn state first, then always reloads the story.
    this.article = ReaderPagerAdapter.items.get(this.position);
    Log.d(this.tag, "onRefreshReaderViewTablet : " + this.article.getTitle());
    this.webView.invalidate();
    this.webView.destroyDrawingCache();
    this.webView.refreshDrawableState();
    this.titleView.setText(this.article.getTitle());
    loadStoryUrl();
  }
  
  @Override
  public void onRefresh()
  {
    // Clears the view but loads no story, so the page stays blank until a later load.
    this.webView.clearView();
    this.webView.destroyDrawingCache();
    this.webView.invalidate();
    this.webView.refreshDrawableState();
    this.pageLoaded = false;
    // The flag is shared and used once: only the first page refreshed after it is set loads
    // about:blank, and the flag is then reset.
    if (NewReaderView.loadBlankOnClear)
    {
      this.webView.loadUrl("about:blank");
      NewReaderView.loadBlankOnClear = false;
    }
  }
  
  @Override
  public void onDetach()
  {
    super.onDetach();
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
  }
  
  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    Log.e(this.tag, "StoryViewFragment, onConfigurationChanged ");
    // The gallery exists only after a gallery link was opened, hence the check.
    if (this.galleryView != null) {
      this.galleryView.refreshLayout();
    }
    if (this.webView != null) {
      configureWebView();
    }
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
  }
  
  @Override
  public void onDestroy()
  {
    super.onDestroy();
  }
  
  private WebViewClient webViewClient = new WebViewClient()
  {
    @Override
    public void onPageFinished(WebView view, String url)
    {
      super.onPageFinished(view, url);
      // The blank page a cleared page loads is no story: the page stays unloaded and unread.
      if ("about:blank".equals(url)) {
        return;
      }
      Log.d(tag, "Finish load story : " + article.getTitle());
      // pageLoaded and the hidden waiting layout follow 300 ms later, while loadPending runs at
      // once, so the next queued page starts before this one counts as loaded.
      webView.postDelayed(new Runnable()
      {
        @Override
        public void run()
        {
          pageLoaded = true;
          waitingLayout.setVisibility(View.GONE);
        }
      }, 300L);
      ReaderPagerAdapter.loadPending();
      // The page as rendered goes to the page cache, written off the UI thread.
      view.evaluateJavascript("document.documentElement.outerHTML", new ValueCallback<String>()
      {
        @Override
        public void onReceiveValue(String html)
        {
          try
          {
            // evaluateJavascript hands back the HTML as a JSON string literal; wrapping it in
            // brackets and reading element 0 decodes its escapes, so "\"<p>\"" becomes <p>. A
            // value that does not parse is skipped.
            new Thread(new ViewCacheTask(article, new JSONArray("[" + html + "]").getString(0))).start();
          }
          catch (JSONException e) {}
        }
      });
      // Scheduled each time a non-blank page finishes, reloads included.
      Analytics.scheduleStoryRead(ReaderPagerAdapter.issue, article.getStoryId(), "", article.getTitle());
    }
    
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
      Log.d(tag, "shouldOverrideUrlLoading ==> url : " + url + " ==> " + article.getTitle());
      // Returning true for every URL keeps the WebView from navigating on its own; a URL matching
      // none of these markers, amreader:clickBody included, is dropped.
      if (url.contains("amreader:media/gallery:"))
      {
        Story story = DataUtil.findStory(ReaderPagerAdapter.issue, article);
        galleryView = new GalleryDialog(ReaderPagerAdapter.context, story, ReaderPagerAdapter.issue.getId(), url);
        galleryView.open();
      }
      else if (url.contains("amreader:hyperlink/http"))
      {
        // The link is the text after the marker, which begins with http.
        String link = url.split("amreader:hyperlink/")[1];
        if ((link != null) && (link.contains("http")))
        {
          Log.d(tag, "Load hyperlink : " + link);
          Intent intent = new Intent(ReaderPagerAdapter.context, WebViewActivity.class);
          intent.putExtra("url", link);
          ReaderPagerAdapter.context.startActivity(intent);
        }
      }
      else if (url.contains("amreader:hyperlink/mailto"))
      {
        String[] parts = url.split("amreader:hyperlink/mailto:");
        // A URL with nothing after the marker yields no address, and an address without @ is
        // ignored.
        String address = parts.length > 1 ? parts[1] : null;
        if ((address != null) && (address.contains("@")))
        {
          Log.d(tag, "Email to : " + address);
          // The tag lookup stops repeated taps from stacking a second email dialog.
          if (getChildFragmentManager().findFragmentByTag("Send Mail") == null)
          {
            EmailDialogFragment emailDialog = new EmailDialogFragment();
            Bundle args = new Bundle();
            args.putString("TAG_EMAIL_SUBJECT", "");
            args.putString("TAG_EMAIL_MAILTO", address);
            args.putString("TAG_SHARED_TEXT", AppConfig.sharedText);
            emailDialog.setArguments(args);
            emailDialog.show(getChildFragmentManager(), "Send Mail");
          }
        }
      }
      else if (url.contains("amreader:clickBody"))
      {
      }
      return true;
    }
  };
  private WebChromeClient webChromeClient = new WebChromeClient()
  {
    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage)
    {
      // Console output goes to the log, and returning true marks the message as handled.
      Log.d(tag, "onConsoleMessage, Message : " + consoleMessage.message().toString());
      return true;
    }
  };
}
