/*
 * Shows one link in a full-screen activity. From the link's ending it decides whether the link is
 * a PDF, an image or a web page, and inflates a matching view from a ViewStub. onCreate binds the
 * header controls by resource name, reads the url extra, picks the stub and calls loadContent,
 * which dispatches to loadWebPage, showPdf or showImage; each of these shows a retry text when
 * there is no network. The url field is shared state: web navigation and the back button update
 * it, and the download and share actions use its current value.
 */
package com.garrotor.amreader.activity;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.model.EventSender;
import com.garrotor.amreader.pager.ImageAdapter;
import com.garrotor.amreader.settings.FacebookShareDialog;
import com.garrotor.amreader.settings.LoginActivityFacebook;
import com.garrotor.amreader.settings.LoginActivityTwitter;
import com.garrotor.amreader.settings.SettingsStore;
import com.garrotor.amreader.settings.TwitterShareDialog;
import com.garrotor.amreader.util.AppUtils;
import com.garrotor.amreader.util.DialogHelper;
import com.garrotor.amreader.view.ZoomableGallery;

import java.io.File;
import java.util.ArrayList;

import soldebex.Common.PDFNetException;
import soldebex.PDF.PDFDoc;
import soldebex.PDF.PDFNet;
import soldebex.PDF.PDFViewCtrl;

/**
 * Display a specific web page in a simple view
 */
public class WebViewActivity extends KillBaseActivity implements OnClickListener {
	/**
	 * Identify this activity class.
	 */
	protected static final String TAG = WebViewActivity.class.getSimpleName();
	
	/**
	 * Our link to manipulate the web page
	 */
	WebView webView;
	
	
	/**
	 * The web page address
	 */
	String url = "";

	/**
	 * The text view that diplays the link / address of web page
	 */
	TextView bannerText;
	
	/**
	 * Set once a PDF document has been opened.
	 */
	private boolean pdfOpened = false;
	
	/**
	 * Shown while the content is being loaded.
	 */
	private ProgressBar loadingProgress;
	
	/**
	 * Shown while a page is loading below 100 percent and hidden at 100 by the chrome client.
	 */
	ProgressBar webProgress;
	
	/**
	 * Shown (and clickable to retry) when there is no internet connection.
	 */
	private TextView noNetworkText;
	/**
	 * Stub inflated into the web, image or PDF view.
	 */
	private ViewStub contentStub;
	private ImageButton downloadButton;
	private ImageButton backButton;
	
	/**
	 * Content kinds chosen in onCreate from the url's ending; contentType holds one of them and
	 * loadContent switches on it.
	 */
	private final int TYPE_WEB = 0;
	private final int TYPE_IMAGE = 1;
	private final int TYPE_PDF = 2;
	
	private int contentType;
	/**
	 * Set by showImage and holds a single image item.
	 */
	ImageAdapter galleryAdapter;
	
	View shareOptionsLayout;
	private ImageButton twitterButton;
	private ImageButton shareFacebookButton;
	private ImageButton shareMailButton;
	private View headerLayout;
	/**
	 * Read for stored Twitter and Facebook tokens; it is created at the end of onCreate, after
	 * loadContent.
	 */
	private SettingsStore socialLogin;
	
	
	/**
	 * Enables JavaScript, inflates the web view stub and loads the link. Without network only the
	 * retry text appears and the stub stays uninflated, so a later retry can still inflate it,
	 * which a ViewStub allows just once.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void loadWebPage(String link) {
		if(!ReaderApplication.isNetworkAvailable) {
			showNoNetwork();
		} else {
			loadingProgress.setVisibility(View.GONE);
			webView = (WebView) contentStub.inflate();
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			webView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					super.onProgressChanged(view, newProgress);
					// A new load below 100 makes the bar visible and 100 hides it. For example,
					// progress 30 shows the bar at 30, and 100 hides it again.
					if (newProgress < 100 && webProgress.getVisibility() == View.GONE) {
						webProgress.setVisibility(View.VISIBLE);
					}

					webProgress.setProgress(newProgress);
					if (newProgress == 100) {
						webProgress.setVisibility(View.GONE);
					}
				}
			});
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String link) {
					Log.d(TAG, "url : " + link);
					url = link;
					bannerText.setText(link);
					return super.shouldOverrideUrlLoading(view, link);
				}
			});
			webView.loadUrl(link);
		}
	}
	
	/**
	 * Prefers a copy in the public Downloads folder under the link's file name, which is where the
	 * download button saves. Without that copy it uses the remote link, which needs network. The
	 * gallery gets a one-item adapter.
	 */
	private void showImage(String link) {
		ArrayList<EventSender> list = new ArrayList<EventSender>();
		EventSender item = new EventSender();
		String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
				.getAbsolutePath() + "/" + AppUtils.getFileName(link);
		File file = new File(filePath);
		if(file.exists()) {
			item.setUrl(filePath);
		} else if(!ReaderApplication.isNetworkAvailable) {
			showNoNetwork();
			return;
		} else {
			item.setUrl(link);
		}
		list.add(item);
		ZoomableGallery gallery = (ZoomableGallery) contentStub.inflate();
		galleryAdapter = new ImageAdapter(gallery.getContext(), list);
		gallery.setAdapter(galleryAdapter);
		loadingProgress.setVisibility(View.GONE);
	}
	
	/**
	 * Uses the same lookup order as showImage: a downloaded file is opened as a PDFDoc, otherwise
	 * the PDF view opens the link remotely. On a PDFNetException pdfOpened stays false, but the
	 * loading spinner is still hidden.
	 */
	private void showPdf(String link) {
		try {
			String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
					.getAbsolutePath() + "/" + AppUtils.getFileName(link);
			File file = new File(filePath);
			if(file.exists()) {
				Log.w("WEBVIEW", "showPDFView, cache file: " + filePath);
				PDFDoc doc = new PDFDoc(filePath);
				PDFViewCtrl ctrl = (PDFViewCtrl) contentStub.inflate();
				ctrl.setDoc(doc);
			} else if(!ReaderApplication.isNetworkAvailable) {
				showNoNetwork();
				return;
			} else {
				PDFViewCtrl ctrl = (PDFViewCtrl) contentStub.inflate();
				ctrl.openURL(link, "", "", null);
			}
			this.pdfOpened = true;
		} catch (PDFNetException e) {
			e.printStackTrace();
		}
		loadingProgress.setVisibility(View.GONE);
	}
	
	/**
	 * Case-insensitive check, so a link ending in DOC.PDF also counts as a PDF.
	 */
	private boolean isPdfUrl(String link) {
		return link.toLowerCase().endsWith(".pdf");
	}
	
	/**
	 * Makes the retry text visible and clickable; taps on it then reach the retry path in onClick.
	 */
	final void showNoNetwork() {
		noNetworkText.setVisibility(View.VISIBLE);
		noNetworkText.setClickable(true);
	}

	/**
	 * Matches the four endings case-insensitively; onCreate checks this only after isPdfUrl has
	 * failed.
	 */
	private boolean isImageUrl(String link) {
		String[] imgExts = new String[]{"jpg", "png", "gif", "jpeg"};
		for(String e : imgExts) {
			if(link.toLowerCase().endsWith(e)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Undoes showNoNetwork while a retry is pending.
	 */
	private void showLoading() {
		loadingProgress.setVisibility(View.VISIBLE);
		noNetworkText.setVisibility(View.GONE);
		noNetworkText.setClickable(false);
	}
	
	
	/**
	 * Called once from onCreate and again from the retry runnable in onClick. A retry can only
	 * follow a branch that stopped at showNoNetwork before inflating contentStub.
	 */
	final void loadContent() {
		if(contentType == TYPE_WEB) {
			loadWebPage(url);
		} else if(contentType == TYPE_PDF) {
			showPdf(url);
		} else if(contentType == TYPE_IMAGE) {
			showImage(url);
		}
	}

	/**
	 * Share by email
	 */
	private void shareByMail() {
		// Sends only the current url as the message text, through a chooser with an empty title.
		Intent email = new Intent(Intent.ACTION_SEND);
		email.setType("plain/text");
		email.putExtra(Intent.EXTRA_TEXT, url);
		startActivity(Intent.createChooser(email, ""));
	}
	
	private void shareTwitter() {
		// With a stored token, shows the share dialog for the current url unless a dialog with
		// that tag is already added. Otherwise it starts the Twitter login with request code 0,
		// where Facebook uses 1.
		if (socialLogin.getTwitterToken() != null) {

			FragmentManager fm = getSupportFragmentManager();

			// only show when there is no fragment yet.
			if (fm.findFragmentByTag("Sharing Twitter Dialog") == null) {
				TwitterShareDialog twitter = new TwitterShareDialog();
				Bundle args = new Bundle();
				args.putString("TAG_SHARED_TEXT", url);
				twitter.setArguments(args);
				twitter.show(fm, "Sharing Twitter Dialog");
			}
		} else {
			Intent intent = new Intent(WebViewActivity.this, LoginActivityTwitter.class);
			startActivityForResult(intent, 0);
		}
	}
	
	private void shareFacebook() {
		// Mirrors shareTwitter, using Facebook's token, dialog tag and request code 1.
		if (socialLogin.getFacebookToken() != null) {

			FragmentManager fm = getSupportFragmentManager();

			// only show when there is no fragment yet.
			if (fm.findFragmentByTag("Sharing Facebook Dialog") == null) {
				FacebookShareDialog facebook = new FacebookShareDialog();
				Bundle args = new Bundle();
				args.putString("TAG_SHARED_TEXT", url);
				facebook.setArguments(args);
				facebook.show(fm, "Sharing Facebook Dialog");
			}
		} else {
			Intent intent = new Intent(WebViewActivity.this, LoginActivityFacebook.class);
			startActivityForResult(intent, 1);
		}
	}
	
	/**
	 * Slides the options up 30 pixels while fading them out. The view becomes INVISIBLE only when
	 * the animation ends, because a view animation does not change the real layout.
	 */
	private void hideShareOptions() {
		TranslateAnimation translate = new TranslateAnimation(0, 0, 0, -30);
		translate.setDuration(150);
		
		AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
		alpha.setDuration(100);
		
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(translate);
		set.addAnimation(alpha);
		
		set.setAnimationListener(new AnimationListener() {
			
			public void onAnimationStart(Animation animation) {}
			
			public void onAnimationRepeat(Animation animation) {}
			
			public void onAnimationEnd(Animation animation) {
				shareOptionsLayout.setVisibility(View.INVISIBLE);
			}
		});
		shareOptionsLayout.startAnimation(set);
	}
	/**
	 * The layout is made visible first so that the reverse slide and the fade-in are drawn.
	 */
	private void showShareOptions() {
		shareOptionsLayout.setVisibility(View.VISIBLE);
		
		TranslateAnimation translate = new TranslateAnimation(0, 0, -30, 0);
		translate.setDuration(120);
		
		AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
		alpha.setDuration(100);
		
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(translate);
		set.addAnimation(alpha);
		
		shareOptionsLayout.startAnimation(set);
	}
	
	/**
	 * Compares the clicked id with each bound control; the share toggle is looked up by resource
	 * name because no field holds it.
	 */
	public void onClick(View v) {
		int id = v.getId();
		// Queues the current url with the system DownloadManager into the public Downloads folder.
		// It uses the same file name that showImage and showPdf look for, so a later open of the
		// same link uses the local copy. Any exception is only printed.
		if(id == downloadButton.getId()) {
			if(ReaderApplication.isNetworkAvailable) {
				try {
					DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
					DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
					request.setTitle(AppUtils.getFileName(url));
					request.allowScanningByMediaScanner();
					request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
					request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, AppUtils.getFileName(url));
					manager.enqueue(request);
				} catch(Exception e) {
					e.printStackTrace();
				}
			} else {
				DialogHelper.showNoInternetDialog(v.getContext());
			}
		} else if(id == noNetworkText.getId()) {
			showLoading();
			// Shows the spinner, then waits 500 ms before checking
			// ReaderApplication.isNetworkAvailable again.
			noNetworkText.postDelayed(new Runnable() {
				
				public void run() {
					if(ReaderApplication.isNetworkAvailable) {
						loadContent();
					} else {
						showNoNetwork();
					}
				}
			}, 500);
			
		} else if(id == backButton.getId()) {
			// Reads the previous history entry so that the url and banner match the page being
			// returned to; for example, at history index 2 it takes entry 1's url. With no web
			// history, or for PDF and image content where webView stays null, the activity
			// finishes.
			if(webView != null && webView.canGoBack()) {
				WebBackForwardList webBackForwardList = webView.copyBackForwardList();
				int index = webBackForwardList.getCurrentIndex() - 1;
				if(index >= 0) {
					WebHistoryItem item = webBackForwardList.getItemAtIndex(index);
					url = item.getUrl();
					bannerText.setText(url);
				}
				webView.goBack();
			} else {
				finish();
			}
		} else if(id == ReaderApplication.resources.getIdentifier("btn_share_webpage", "id", ReaderApplication.packageName)) {
			if(shareOptionsLayout.getVisibility() == View.VISIBLE) {
				hideShareOptions();
			} else {
				showShareOptions();
			}
		} else if(id == twitterButton.getId()) {
			shareTwitter();
		} else if(id == shareFacebookButton.getId()) {
			shareFacebook();
		} else if(id == shareMailButton.getId()) {
			shareByMail();
		}
	}
 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered first thing; onDestroy unregisters it.
		registerFinishReceiver();
		
		// The PDF library is set up with a raw resource found by name, before any PDF view can be
		// inflated; a failure is only printed.
		try {
			PDFNet.initialize(
					this,
					ReaderApplication.resources.getIdentifier("pdfnet", "raw", ReaderApplication.packageName),
					"YOUR_PDFNET_LICENSE_KEY");
		} catch (PDFNetException e) {
			e.printStackTrace();
		}
		
		// The theme is chosen from AppConfig before setContentView, because a theme set afterwards
		// would not apply to the inflated layout.
		int themeId = getResources().getIdentifier(AppConfig.currentTheme == AppConfig.whiteTheme ? "Theme.White" : "Theme.Black", "style", getPackageName());
		setTheme(themeId);
		// All views are found by resource name, through ReaderApplication.resources and
		// packageName.
		setContentView(ReaderApplication.resources.getIdentifier("zinio_webview_banner", "layout", ReaderApplication.packageName));
		bannerText = (TextView) findViewById(ReaderApplication.resources.getIdentifier("tv_wv_banner", "id", ReaderApplication.packageName));
		noNetworkText = (TextView) findViewById(ReaderApplication.resources.getIdentifier("tv_no_network_webpage", "id", ReaderApplication.packageName));
		loadingProgress = (ProgressBar) findViewById(ReaderApplication.resources.getIdentifier("pgb_loading_wv", "id", ReaderApplication.packageName));
		webProgress = (ProgressBar) findViewById(ReaderApplication.resources.getIdentifier("pgb_loading_progress_wv", "id", ReaderApplication.packageName));
		downloadButton = (ImageButton) findViewById(ReaderApplication.resources.getIdentifier("btn_download_file_webpage", "id", ReaderApplication.packageName));
		backButton = (ImageButton) findViewById(ReaderApplication.resources.getIdentifier("btn_back_webpage", "id", ReaderApplication.packageName));
		contentStub = (ViewStub) findViewById(ReaderApplication.resources.getIdentifier("stub_pdfview", "id", ReaderApplication.packageName));
		
		shareOptionsLayout = findViewById(ReaderApplication.resources.getIdentifier("layout_share_options_webpage", "id", ReaderApplication.packageName));
		twitterButton = (ImageButton) findViewById(ReaderApplication.resources.getIdentifier("btn_share_twitter_webpage", "id", ReaderApplication.packageName));
		shareFacebookButton = (ImageButton) findViewById(ReaderApplication.resources.getIdentifier("btn_share_facebook_webpage", "id", ReaderApplication.packageName));
		shareMailButton = (ImageButton) findViewById(ReaderApplication.resources.getIdentifier("btn_share_mail_webpage", "id", ReaderApplication.packageName));
		headerLayout = findViewById(ReaderApplication.resources.getIdentifier("layout_header_webpage", "id", ReaderApplication.packageName));
		
		noNetworkText.setOnClickListener(this);
		downloadButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		twitterButton.setOnClickListener(this);
		shareFacebookButton.setOnClickListener(this);
		shareMailButton.setOnClickListener(this);
		findViewById(ReaderApplication.resources.getIdentifier("btn_share_webpage", "id", ReaderApplication.packageName)).setOnClickListener(this);
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// The intent must carry a url extra; without it url is null and isPdfUrl throws a
		// NullPointerException.
		url = extras.getString("url");
		// PDF is checked before image, and each choice binds its own ViewStub in place of the one
		// found above.
		if(isPdfUrl(url)) {
			contentType = TYPE_PDF;
			contentStub = (ViewStub) findViewById(ReaderApplication.resources.getIdentifier("stub_pdfview", "id", ReaderApplication.packageName));
		} else if(isImageUrl(url)) {
			contentType = TYPE_IMAGE;
			contentStub = (ViewStub) findViewById(ReaderApplication.resources.getIdentifier("stub_imageview", "id", ReaderApplication.packageName));
		} else {
			contentType = TYPE_WEB;
			contentStub = (ViewStub) findViewById(ReaderApplication.resources.getIdentifier("stub_webview", "id", ReaderApplication.packageName));
			// Download is offered only for PDF and image content; its word goes with it.
			((View) downloadButton.getParent()).setVisibility(View.GONE);
		}
		
		// Only web pages show the url in the banner from the start; after that, navigation keeps
		// the banner updated.
		if(contentType == TYPE_WEB) {
			bannerText.setText(url);
		}
		
		loadContent();
		socialLogin = new SettingsStore(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterFinishReceiver();
	}
	
}
