/*
 * Shows one magazine issue as a PDF and lets the reader act on the stories of the visible page or
 * page pair. onCreate binds the views, wires the listeners and calls loadIssue, which loads the
 * issue on a background thread, groups its stories by page id, builds the preview pairs, opens the
 * joined full-issue PDF when the pages allow it, and lays out the preview pager afterwards. Taps
 * and toolbar callbacks refresh currentStories from the current page. They set toolbarAction, and
 * onItemDelete then uses it to decide whether a chosen story is opened in the text viewer,
 * bookmarked or shared. The shared fields inViewer, currentStoryState and hasBookmark carry state
 * between those callbacks, and download-dispatcher messages arrive through handleMessage.
 */
package com.garrotor.amreader.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.ReaderActivity;
import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.analytics.Analytics;
import com.garrotor.amreader.dispatch.DownloadDispatcher;
import com.garrotor.amreader.download.DownloadTaskManager;
import com.garrotor.amreader.fragment.BookmarkFragment;
import com.garrotor.amreader.fragment.BookmarkMenuFragment;
import com.garrotor.amreader.fragment.ContentsFragment;
import com.garrotor.amreader.fragment.ReaderFragment;
import com.garrotor.amreader.fragment.SearchFragment;
import com.garrotor.amreader.listener.OnFontChangeListener;
import com.garrotor.amreader.listener.OnHeaderMenuListener;
import com.garrotor.amreader.listener.OnItemSelectedListener;
import com.garrotor.amreader.listener.OnReaderViewListener;
import com.garrotor.amreader.listener.OnShowHideWebViewListener;
import com.garrotor.amreader.listener.OnSingleTapViewerListener;
import com.garrotor.amreader.listener.OnStoryChooserListener;
import com.garrotor.amreader.listener.OnToolbarMenuListener;
import com.garrotor.amreader.model.Article;
import com.garrotor.amreader.model.DownloadItem;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.model.OnStoryActionListener;
import com.garrotor.amreader.model.Page;
import com.garrotor.amreader.model.PagePair;
import com.garrotor.amreader.model.Section;
import com.garrotor.amreader.model.Story;
import com.garrotor.amreader.pager.PageIndexer;
import com.garrotor.amreader.pager.PreviewPagerAdapter;
import com.garrotor.amreader.settings.EmailDialogFragment;
import com.garrotor.amreader.settings.FacebookShareDialog;
import com.garrotor.amreader.settings.FontChangeDialog;
import com.garrotor.amreader.settings.LoginActivityFacebook;
import com.garrotor.amreader.settings.LoginActivityTwitter;
import com.garrotor.amreader.settings.SettingsStore;
import com.garrotor.amreader.settings.TwitterShareDialog;
import com.garrotor.amreader.util.AppUtils;
import com.garrotor.amreader.util.DataUtil;
import com.garrotor.amreader.view.AMPDFView;
import com.garrotor.amreader.view.AMReaderView;
import com.garrotor.amreader.view.HeaderMenu;
import com.garrotor.amreader.view.OnSingleTapConfirmedListener;
import com.garrotor.amreader.view.SearchMenu;
import com.garrotor.amreader.view.ShareToolbarMenu;
import com.garrotor.amreader.view.StoryChooserView;
import com.garrotor.amreader.view.ToolbarMenu;
import com.garrotor.amreader.view.VelocityViewPager;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

import soldebex.Common.PDFNetException;
import soldebex.PDF.PDFDoc;
import soldebex.PDF.PDFNet;
import soldebex.PDF.PDFViewCtrl;

public class IssueDetailActivity extends KillBaseActivity
		implements
		Handler.Callback,
		OnHeaderMenuListener,
		OnToolbarMenuListener,
		OnFontChangeListener,
		OnStoryChooserListener,
		OnItemSelectedListener,
		OnReaderViewListener,
		OnShowHideWebViewListener,
		OnSingleTapViewerListener,
		OnStoryActionListener,
		OnSingleTapConfirmedListener,
		PageIndexer
{

	/**
	 * Log tag, the runtime simple class name.
	 */
	final String tag = getClass().getSimpleName();
	
	/**
	 * Resource id of the layout that fragments are added into; resolved by name in bindViews and
	 * used by showFragment.
	 */
	int fragmentContainerId;
	
	public static boolean isActive;
    /**
     * Read from AppConfig.tabletMode in bindViews; chooses the wider paddings and the tablet
     * viewer mode of the toolbar.
     */
    boolean isTablet = false;
    /**
     * True when the visible page or pair has no stories; refreshFunctionBar then hides the toolbar
     * menu.
     */
    boolean isCover = true;
	
	private HeaderMenu headerMenu;
	private FragmentManager fragmentManager;
	private SearchFragment searchFragment;
	private ContentsFragment contentsFragment;
	private BookmarkFragment bookmarkFragment;

	private LinearLayout emptyContentLayout;
	private ImageView frontImage;

	ToolbarMenu toolbarMenu;
	private ShareToolbarMenu shareToolbar;
	private LinearLayout shareToolbarLayout;
	
	/**
	 * Last action passed to setAction; onBookmarkToolbar and onSearchClick compare against it to
	 * decide whether a press closes their panel.
	 */
	private ReaderAction currentAction;
	/**
	 * Mode set by applyToolbarAction; onItemDelete reads it to choose between viewing, bookmarking
	 * and sharing the chosen story.
	 */
	private ViewerAction toolbarAction;
	
	/**
	 * Horizontal pager of page thumbnails; kept in step with the PDF view by the page-change
	 * listener.
	 */
	VelocityViewPager previewPager;
	
	ProgressBar previewProgress;
	PreviewPagerAdapter previewAdapter;

	/**
	 * Shared download dispatcher; onCreate registers handler with it so its messages reach
	 * handleMessage.
	 */
	DownloadDispatcher dispatcher;

	private StoryChooserView storyChooser;

	/**
	 * 100 outside the text viewer and 150 inside it; setOptions and setSelected derive
	 * story-chooser paddings from it.
	 */
	private int viewerWidth = 100;
    private int viewerMargin = 5;
	
	// true while the story chooser is used for bookmarking
    boolean isClipping = false;
    
    // this is used to check what to do when toolbar action button are clicked
    private boolean inViewer = false;
	
	/**
	 * Created in onCreate with this activity as callback, so every dispatcher message lands in
	 * handleMessage on the main thread.
	 */
	private Handler handler;
	/**
	 * Visible sections of the issue, sorted, filled on the background thread in loadIssue.
	 */
	ArrayList<Section> sections;
	/**
	 * Stories of all visible sections flattened into one list; the input of groupStoriesByKey.
	 */
	ArrayList<Story> allStories;

	/**
	 * Issue being read; taken from the application cache or loaded through the dispatcher in
	 * loadIssue.
	 */
	Issue currentIssue;
	/**
	 * PDF view page number: starts from the PdfIndex extra (default 1), follows each finished page
	 * change and is returned in goBackToIssueList.
	 */
	int pdfIndex;

	/**
	 * Text viewer that shows a single story after onItemDelete opens it.
	 */
	AMReaderView issuePager;
	/**
	 * Story last opened in the text viewer; setSelected reshares it and onConfigurationChanged
	 * reloads it.
	 */
	Story currentStory;
	
	LinearLayout previewBar;
	/**
	 * Thumbnail pairs built by buildPreviewList; getCurrentStories indexes it in landscape.
	 */
	private ArrayList<PagePair> previewList;
	String downloadDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/pdfs/chi1_22";
	
	/**
	 * Configuration orientation constant, set in onCreate and onConfigurationChanged; in landscape
	 * the PDF view's page numbers run one ahead.
	 */
	int orientation;
	/**
	 * Issue shown; comes from the intent and is replaced when onTextEntered selects a story from
	 * another issue.
	 */
	String issueId;

	AMPDFView pdfView;
	// the document the view shows, closed with it
	private PDFDoc pdfDoc;

	boolean hasLoadedIssue = false;
	
	// this is used for text view
	private boolean hasBookmark = false;
	/**
	 * Spinner shown while the text viewer has no adapter yet; onDismiss and leaving the viewer
	 * hide it.
	 */
	private ProgressBar loadingIssueReader;
	/**
	 * Stories on the visible page or pair, recomputed by refreshFunctionBar; its size decides
	 * between the story chooser (more than one) and acting directly (exactly one).
	 */
	ArrayList<Story> currentStories = new ArrayList<Story>();

	/**
	 * Persisted settings: the start font size and the Facebook session and Twitter token checked
	 * before sharing.
	 */
	private SettingsStore settingsStore;

	public static int topOffset = 0;
	public static int bottomOffset = 0;
	public static int leftOffset = 0;
	public static int rightOffset = 0;
	/**
	 * Article state of the story in the viewer or of the single story on the page; used for its
	 * bookmark check and updated on rotation.
	 */
	Article currentStoryState;

	/**
	 * Digest computed at the start of loadIssue; stays unchanged when the hash algorithm is
	 * unavailable.
	 */
	private String issueHash;

	/**
	 * Start-up state from bindViews: every fragment that exists is hidden, and the header, preview
	 * bar, chooser and share toolbar are removed from view.
	 */
	private void hideAllFragments() {
		hideFragment(ReaderFragment.TAG_CONTENT);
		hideFragment(ReaderFragment.TAG_BOOKMARK);
		hideFragment(ReaderFragment.TAG_SEARCH);

		headerMenu.setVisibility(View.GONE);
		previewBar.setVisibility(View.INVISIBLE);
		storyChooser.setVisibility(View.GONE);
		shareToolbar.setVisibility(View.GONE);
	}
	
	/**
	 * Used when a story opens in the viewer: hides the header, preview bar and panel, but leaves
	 * the toolbar menu enabled and the share toolbar as it is.
	 */
	private void resetFunctionBar() {
		if (headerMenu.getVisibility() == View.VISIBLE) {
			// hide header menu
			headerMenu.hideMenu();
		}
		if (previewBar.getVisibility() == View.VISIBLE) {
			// hide preview bar
			hidePreviewBar();
		}
		// Only the first matching fragment in this chain is hidden, under its tag from
		// createFragment.
		if (searchFragment.isVisible()) {
			hideFragment(ReaderFragment.TAG_SEARCH);
		} else if (contentsFragment.isVisible()) {
			hideFragment(ReaderFragment.TAG_CONTENT);
		} else if (bookmarkFragment.isVisible()) {
			hideFragment(ReaderFragment.TAG_BOOKMARK);
		}
		// Resetting to ACTION_NONE also hides the story chooser and the sub-toolbars.
		applyToolbarAction(ViewerAction.ACTION_NONE);
	}
	
	/**
	 * Unlike resetFunctionBar, this also disables the toolbar menu and closes the share toolbar.
	 * showPreviewBar enables the menu again when its animation ends.
	 */
	final void hideFunctionBar() {
		Log.d(tag, "hideFunctionBar");
		if (toolbarMenu != null) {
			toolbarMenu.setMenuEnabled(false);
		}
		if (headerMenu.getVisibility() == View.VISIBLE) {
			// hide header menu
			headerMenu.hideMenu();
		}
		if (previewBar.getVisibility() == View.VISIBLE) {
			// hide preview bar
			hidePreviewBar();
		}
		if (searchFragment.isVisible()) {
			hideFragment(ReaderFragment.TAG_SEARCH);
		} else if (contentsFragment.isVisible()) {
			hideFragment(ReaderFragment.TAG_CONTENT);
		} else if (bookmarkFragment.isVisible()) {
			hideFragment(ReaderFragment.TAG_BOOKMARK);
		}
		// Clears any chooser mode so the next tap starts fresh.
		applyToolbarAction(ViewerAction.ACTION_NONE);
		hideShareToolbar();
		
	}


	// this method might be called to update the screen size after rotation
	private void updateScreenSize() {
		// Reads the default display's current pixel size; layoutPreviewPager derives the thumbnail
		// height from these values.
		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		screenWidth = outMetrics.widthPixels;
		screenHeight = outMetrics.heightPixels;
	}

	/**
	 * True when the application lists this issue as completed; then loadIssue opens the full PDF
	 * whatever the downloaded page count.
	 */
	boolean hasAllPages = false;
	/**
	 * Counts page-download messages for this issue; handleMessage sets it back to 0 after 30, and
	 * so does the page-change listener.
	 */
	int retryCount = 0;

	/**
	 * Static reference to the latest created activity, set in onCreate.
	 */
	private static IssueDetailActivity instance;
	
	private void resetState() {
	}
	
	/**
	 * Runs on a tap while the header is hidden, which is why it recomputes the page's stories
	 * first: cover state, toolbar bookmark state, then header and preview bar are shown.
	 */
	private void refreshFunctionBar() {
		currentStories = getCurrentStories();
		if (currentStories.size() == 0) {
			isCover = true;
		} else {
			isCover = false;
		}
		
		if (currentStories.size() == 1) {
			//one story selected
			currentStoryState = buildStoryState(currentStories.get(0));
			// With one story the bookmark check shows that story's own state; with several,
			// checkStoryBookmark only sets the hasBookmark flag.
			boolean isBookmark = SearchMenu.isStoryBookmarked(currentStoryState.getIssueId(), currentStoryState.getStoryId());
			toolbarMenu.updateStoryState(currentStories.size(), isBookmark, hasBookmark);
		} else {
			//many stories
			checkStoryBookmark();
		}

		Log.d("ShowFunctionBar", "isCover : " + isCover);
		if (isCover) {
			// A page without stories gets no story toolbar.
			toolbarMenu.setVisibility(View.GONE);
		} else {
			toolbarMenu.setVisibility(View.VISIBLE);
		}
		
		headerMenu.showMenu();
		showPreviewBar();
	}
	
	/**
	 * Called once from bindViews after isTablet is known; the contents fragment receives the
	 * header's content button here.
	 */
	private void updateToolbarState() {
		headerMenu.setExpanded(false);
		contentsFragment.setHeaderButton(headerMenu.contentButton);
		
	      // toolbar
        toolbarMenu.setViewerMode(inViewer, isTablet);
        shareToolbar.reset();
        
        // Padding depends on inViewer, so it is set again whenever the viewer opens or closes.
        setSharePadding(inViewer);
		
	}
	
	/**
	 * Hides the share bar and unchecks the toolbar's share state together, so the two never
	 * disagree.
	 */
	final void hideShareToolbar() {
        shareToolbar.setVisibility(View.GONE);
        toolbarMenu.setShareToolbar(false);
    }

	/**
	 * In landscape a page number p selects previewList[round(p/2.0) - 1], clamped to 0: p = 5
	 * gives round(2.5) = 3, so pair 2 holding pages[3] and pages[4]; p = 1 or 2 gives the cover
	 * pair. In portrait page p maps straight to storyList[p - 1]. Pages with no stories, and the
	 * null half of a cover pair, add nothing, so the list may be empty.
	 */
	private ArrayList<Story> getCurrentStories() {
		ArrayList<Story> stories = new ArrayList<Story>();
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			int i = (int) Math.round(pdfView.getCurrentPage() / 2.0);
			PagePair pair = previewList.get(i - 1 > 0 ? i - 1 : 0);

			ArrayList<Story> addedStories = getStoriesForPage(pair.getLeft());
			if (addedStories != null) {
				stories.addAll(addedStories);
			}

			addedStories = getStoriesForPage(pair.getRight());
			if (addedStories != null) {
				stories.addAll(addedStories);
			}
		} else {
			ArrayList<Story> addedStories = getStoriesForPage(storyList.get(pdfView.getCurrentPage() - 1));
			if (addedStories != null) {
				stories.addAll(addedStories);
			}
		}
		return stories;
	}

	
	/**
	 * Stops at the first bookmarked story and sets hasBookmark; the toolbar's own bookmark check
	 * is passed back unchanged in both outcomes.
	 */
	private void checkStoryBookmark() {
		for (int i = 0; i < currentStories.size(); i++) {
			Article state = buildStoryState(currentStories.get(i));
			if (SearchMenu.isStoryBookmarked(state.getIssueId(), state.getStoryId())) {
				Log.d("TAG", "Story bookmark : " + state.getTitle());
				hasBookmark = true;
				toolbarMenu.updateStoryState(currentStories.size(), toolbarMenu.isBookmarkChecked(), hasBookmark);
				return;
			}
		}
		Log.d(tag, "No story bookmark");
		hasBookmark = false;
		toolbarMenu.updateStoryState(currentStories.size(), toolbarMenu.isBookmarkChecked(), hasBookmark);
		
	}

	private FragmentTransaction beginFragmentTransaction() {
		return getSupportFragmentManager().beginTransaction();
	}
	
	/**
	 * Keys are the page id as a string, the same form groupStoriesByKey stores from
	 * story.getPageId(); returns null for a null page or a page without stories.
	 */
	private ArrayList<Story> getStoriesForPage(Page page) {
		return page != null ? storiesByGroup.get("" + page.getId()) : null;
	}

	/**
	 * Pairs pages as a spread: pages[0] alone on the right as the cover, then (1,2), (3,4), and so
	 * on. With 5 pages that gives cover, (1,2), (3,4). With 6 pages the pair started at index 5 is
	 * never completed, and the even-size branch adds (5, null) as a closing cover instead, for 4
	 * entries. The list of pages must not be empty.
	 */
	private ArrayList<PagePair> buildPreviewList(
			ArrayList<Page> pages) {
		ArrayList<PagePair> previewList = new ArrayList<PagePair>();
		PagePair cover = new PagePair();
		cover.setCover(true);
		cover.setLeft(null);
		cover.setRight(pages.get(0));
		previewList.add(cover);
		
		PagePair pagePair = null;
		for (int i = 1; i < pages.size(); i++) {
			// An odd index opens a new pair on the left; the following even index completes it on
			// the right and only then adds it, so an unfinished pair is never added.
			if (i % 2 != 0) {
				pagePair = new PagePair();
				pagePair.setLeft(pages.get(i));
			} else {
				pagePair.setRight(pages.get(i));
				previewList.add(pagePair);
			}
		}
		if (pages.size() % 2 == 0) {
			PagePair lastPair = new PagePair();
			lastPair.setCover(true);
			lastPair.setLeft(pages.get(pages.size() - 1));
			lastPair.setRight(null);
			previewList.add(lastPair);
		}
		Log.w(tag, "preview size=" + previewList.size());
		return previewList;
	}
	
	private int screenHeight = 0;
	private int screenWidth = 0;
	
	/**
	 * Callers pass pixel values built from viewerWidth, viewerMargin and the screen density; only
	 * the chooser's padding is changed.
	 */
	private void setPreviewPadding (int left, int top, int right, int bottom) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ABOVE, previewBar.getId());
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		storyChooser.setPadding(left, top, right, bottom);
	}	
	
	
	
	/**
	 * Shows at most one of the content, bookmark and search panels and hides the others;
	 * ACTION_ISSUE_LIST finishes the activity instead, and the font and sharing actions only hide
	 * search.
	 */
	private void setAction(ReaderAction action) {
		currentAction = action;
		if (currentAction == ReaderAction.ACTION_ISSUE_LIST) {
			goBackToIssueList();
		} else if (currentAction == ReaderAction.ACTION_CONTENT) {
			showFragment(ReaderFragment.TAG_CONTENT);
			hideFragment(ReaderFragment.TAG_SEARCH);
			hideFragment(ReaderFragment.TAG_BOOKMARK);
		} else if (currentAction == ReaderAction.ACTION_BOOKMARK) {
			showFragment(ReaderFragment.TAG_BOOKMARK);
			hideFragment(ReaderFragment.TAG_CONTENT);
			hideFragment(ReaderFragment.TAG_SEARCH);
		} else if (currentAction == ReaderAction.ACTION_FONT_CHANGING) {
			hideFragment(ReaderFragment.TAG_SEARCH);
		} else if (currentAction == ReaderAction.ACTION_SHARING) {
			hideFragment(ReaderFragment.TAG_SEARCH);
		} else if (currentAction == ReaderAction.ACTION_SEARCHING) {
			showFragment(ReaderFragment.TAG_SEARCH);
			hideFragment(ReaderFragment.TAG_BOOKMARK);
			hideFragment(ReaderFragment.TAG_CONTENT);
		} else if (currentAction == ReaderAction.ACTION_NONE) {
			hideFragment(ReaderFragment.TAG_SEARCH);
			hideFragment(ReaderFragment.TAG_BOOKMARK);
			hideFragment(ReaderFragment.TAG_CONTENT);
		}
	}
	
	/**
	 * Each call first hides the chooser. The three multi-story modes reopen it with their own
	 * header string, looked up by name in the application's resources. The _ONE modes do little,
	 * because onItemDelete acts on the story right after. Any other value resets the sub-toolbars,
	 * keeping the viewer toolbar only while inViewer.
	 */
	private void applyToolbarAction(ViewerAction action) {
		toolbarAction = action;
		Log.d(tag, "Toolbar Action : " + toolbarAction.toString());
		storyChooser.setVisibility(View.GONE);
		if (toolbarAction == ViewerAction.ACTION_VIEWER) {
			//toolbarMenu
			toolbarMenu.setShareToolbar(false);
			toolbarMenu.updateStoryState(currentStories.size(), false, hasBookmark);
			storyChooser.setHeaderText(getResources().getString(ReaderApplication.resources.getIdentifier("story_chooser_view_text", "string", ReaderApplication.packageName)));
			//share toolbar
			shareToolbar.setVisibility(View.GONE);
			
			storyChooser.showChooser();
		} else if (toolbarAction == ViewerAction.ACTION_CLIPPING) {
			//story chooser
			storyChooser.setHeaderText(getResources().getString(ReaderApplication.resources.getIdentifier("story_chooser_bookmark_text", "string", ReaderApplication.packageName)));
			storyChooser.showChooser();
			//toolbarMenu
			toolbarMenu.setViewerToolbar(false);
			toolbarMenu.setShareToolbar(false);
	        shareToolbar.setVisibility(View.GONE);
			
		} else if (toolbarAction == ViewerAction.ACTION_SHARING) {
			// story chooser
			storyChooser.setHeaderText(getResources().getString(ReaderApplication.resources.getIdentifier("story_chooser_share_text", "string", ReaderApplication.packageName)));
			storyChooser.showChooser();
			//toolbarMenu
			toolbarMenu.updateStoryState(currentStories.size(), false, hasBookmark);
			toolbarMenu.setViewerToolbar(false);
		} else if (action == ViewerAction.ACTION_VIEWER_ONE) {
			//view one story selected
		} else if (action == ViewerAction.ACTION_CLIPPING_ONE) {
			//bookmark one story selected
			toolbarMenu.setShareToolbar(false);
			//share toolbar
			shareToolbar.setVisibility(View.GONE);
		} else if (action == ViewerAction.ACTION_SHARING_ONE) {
			//share one story selected
		} else {
			storyChooser.setVisibility(View.GONE);
			// Inside the viewer the viewer toolbar stays in place.
			if (!inViewer) {
				toolbarMenu.setViewerToolbar(false);
			}
			toolbarMenu.setShareToolbar(false);
			toolbarMenu.setBookmarkToolbar(false);
			shareToolbar.setVisibility(View.GONE);
		}
	}

	/**
	 * load the issue in the background and open the full pdf file if all its
	 * pages are available
	 * 
	 * @param issueId
	 */
	private void loadIssue(final String issueId) {
		try {
			// AppUtils.hash can throw NoSuchAlgorithmException; loading still continues without
			// the digest.
			this.issueHash = AppUtils.hash("YOUR_ISSUE_HASH_SALT_" + issueId);

		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		}

		// The view is marked not ready before the document is opened on the background thread.
		pdfView.setDocumentReady(false);
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				// the issue is cached in the application after it has been read once
				currentIssue = (Issue) ReaderApplication.getInstance().getCachedObject("issue" + issueId);
				// Only a successful load is cached, under "issue" plus the id, so a failed load is
				// retried on the next open.
				if (currentIssue == null) {
					currentIssue = dispatcher.loadBook(issueId);
					if (currentIssue != null) {
						ReaderApplication.getInstance().putCachedObject("issue" + issueId, currentIssue);
					}
				}
				if (currentIssue != null) {
					//this is used to back to IssueList
					ReaderApplication.getInstance().setCurrentIssue(currentIssue);

					Log.d(tag, "Read issue from issue list with issueId : " + issueId);
					
					// Only visible sections take part, sorted, and their stories are flattened in
					// that order.
					sections = DataUtil.sortSections(DataUtil
								.filterVisibleSections(currentIssue.getSections()));
					allStories = DataUtil.flattenArticles(sections);
				}

				// Without an issue nothing is grouped or listed, previewList stays as it was, and
				// layoutPreviewPager then skips its work if that is null.
				if (currentIssue == null) {
					return null;
				}
				groupStoriesByKey();

				loadStoryList();
				// Issues completed earlier need no page count check.
				hasAllPages = ReaderApplication
						.getInstance()
						.getCompletedIssueIds()
						.contains(issueId);
				try {
					// The full document is opened when the issue is recorded as completed, or when
					// at least as many pages are downloaded as the issue has; loadStoryPages first
					// joins the page files into it when it is missing, and again if opening throws.
					if (hasAllPages
							|| ((ReaderApplication
									.getInstance().getDownloadedPageCount(issueId) >= storyList.size()))
					) {

						File file = new File(Page.getIssueFolder(issueId) + "pdf_full_pages.pdf");
						if (!file.exists()) {
							// the pages are downloaded one file each: join them into it
							loadStoryPages();
						}
						// Checked again because loadStoryPages writes the file only when every
						// page file could be read.
						if (file.exists()) {
							// open file pdf_full_pages.pdf
							try {
								Log.w(tag, "full file existed, try to open it");
								final PDFDoc doc = new PDFDoc(file.getAbsolutePath());
								// setDoc touches the view, so it is posted to the UI thread;
								// pdfDoc is recorded only once the view accepted the document.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											pdfView.setDoc(doc);
											pdfDoc = doc;
										} catch (PDFNetException e) {
											e.printStackTrace();
										}
									}
								});
								pdfView.updatePageLayout();
								pdfView.openPage(pdfIndex);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										previewProgress.setVisibility(View.GONE);
									}
								});
							} catch (Exception e) {
								e.printStackTrace();
								// try to open file fail
								loadStoryPages();
							}
						}
					} else {
						// With too few pages the join is still attempted; loadStoryPages returns
						// at once when the first page file is absent.
						loadStoryPages();
					}
				} catch (PDFNetException e2) {
					e2.printStackTrace();
				}

				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// Runs on the UI thread after loading, so previewList is ready for the pager
				// adapter.
				layoutPreviewPager();
			}
		};
		task.execute();
	}

	/**
	 * Searches all sections of the issue, visible or not, by id; returns null when none matches.
	 */
	private ArrayList<Story> findSectionStories(String sectionId) {
		for (int i = 0; i < currentIssue.getSections().size(); i++) {
			if (currentIssue.getSections().get(i).getId().equals(sectionId)) {
				return currentIssue.getSections().get(i).getStories();
			}
		}
		return null;
	}

	/**
	 * Reuses a fragment already added under the tag; otherwise creates one and adds it under that
	 * tag, which later find and hide calls rely on.
	 */
	private void showFragment(String category) {
		Fragment fragment = findFragment(category);
		if(fragment != null)
			beginFragmentTransaction().show(fragment).commit();
		else{
			fragment = createFragment(category);
			beginFragmentTransaction().add(fragmentContainerId,fragment, category).commit();
		}
	}

	private Fragment findFragment(String tag) {
		return getSupportFragmentManager().findFragmentByTag(tag);
	}
	
	/**
	 * The section position is the index of the story within its section (the last match wins), so
	 * the third story of a section gives "2"; it is 0 when the section is not found. The bookmark
	 * flag starts false and the scroll position 0; font size and orientation are taken at call
	 * time.
	 */
	private Article buildStoryState(Story story) {
		ArrayList<Story> sectionStories = findSectionStories(story.getSectionId());
		int sectionPosition = 0;
		if (sectionStories != null) {
			for (int j = 0; j < sectionStories.size(); j++) {
				if (sectionStories.get(j).getId().equals(story.getId())) {
					sectionPosition = j;
				}
			}
		}
		Article state = new Article();
		state.setIssueId(issueId);
		state.setStoryId(story.getId());
		state.setBookmarked(false);
		state.setFontSize(AMReaderView.fontSize);
		state.setLandscape(ReaderApplication.getInstance().isLandscape());
		state.setOrientation(ReaderApplication.getInstance().isLandscape() ? "landscape" : "portrait");
		state.setFromPdf(true);
		state.setIndexInSection("" + sectionPosition);
		state.setScrollPosition(0);
		state.setSectionId(story.getSectionId());
		state.setImageUrl(story.getImageUrl());
		state.setTitle(story.getTitle());
		return state;
	}
	
	/**
	 * Any tag other than search or content yields the bookmark fragment. Search and bookmark
	 * fragments are reused from their fields and handed the current issue each time.
	 */
	private Fragment createFragment(String tag) {
		Fragment fragment = null;
		if(tag.equals(ReaderFragment.TAG_SEARCH)){
			searchFragment = searchFragment == null ? new SearchFragment()
					: searchFragment;
			searchFragment.setIssue(currentIssue);
			fragment = searchFragment;
		}
		else if(tag.equals(ReaderFragment.TAG_CONTENT)){
			fragment = contentsFragment == null ? new ContentsFragment()
					: contentsFragment;
		}
		else{
			bookmarkFragment = bookmarkFragment == null ? new BookmarkFragment()
					: bookmarkFragment;
			bookmarkFragment.setIssue(currentIssue);
			fragment = bookmarkFragment;
		}
		return fragment;
	}
	
	/**
	 * Does nothing when no fragment with this tag has been added yet.
	 */
	private void hideFragment(String tag) {
		Fragment fragment = findFragment(tag);
		if(fragment != null)
			beginFragmentTransaction().hide(fragment).commit();
	}
	
	/**
	 * Left padding of the share bar: 150 dp in the text viewer, else 100 dp on tablets and 50 dp
	 * on phones; at density 2.0 that is 300, 200 or 100 px.
	 */
	private void setSharePadding(boolean fullScreen) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ABOVE, previewBar.getId());
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		
        int leftPadding = 0;
        if (fullScreen){
            leftPadding = (int)(150 * ReaderActivity.density);
        } else {
            leftPadding = (int)((isTablet ? 100 : 50) * ReaderActivity.density);
        }
        
        shareToolbarLayout.setPadding(leftPadding, 0, 0, 0);
    }

	/**
	 * Joins the issue's page files, downloaded one per page into its pdfs folder, into its
	 * pdf_full_pages.pdf. A page file that is missing or unreadable leaves the full file unwritten.
	 */
	final void loadStoryPages() {
		// Only the first page's file is checked up front; a later missing file throws inside the
		// loop.
		if (storyList != null && Page.fileExists(storyList.get(0).getIssueId(), storyList.get(0).getFileName(), false)) {
			try {
				PDFDoc full = new PDFDoc();
				for (Page page : storyList) {
					PDFDoc part = new PDFDoc(Page.getIssueFolder(issueId) + "pdfs/" + page.getFileName());
					// Each part's pages are appended after the last page so far, keeping the order
					// of storyList.
					full.insertPages(full.getPageCount() + 1, part, 1, part.getPageCount(), PDFDoc.INSERT_NONE);
					// Each part is closed once its pages are inserted, so only the joined document
					// stays open.
					part.close();
				}
				full.save(Page.getIssueFolder(issueId) + "pdf_full_pages.pdf", 0);
				full.close();
			} catch (PDFNetException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Clearing the field makes a second call do nothing; used when switching issues and in
	 * onDestroy.
	 */
	private void closePdfDoc() {
		if (pdfDoc != null) {
			pdfDoc.close();
			pdfDoc = null;
		}
	}
	
	/**
	 * Views are looked up by name through the application's resource table. The method reads
	 * orientation, so onCreate sets that first, and it sets isTablet before updateToolbarState
	 * uses it.
	 */
	private void bindViews() {
		pdfView = (AMPDFView) findViewById(ReaderApplication.resources.getIdentifier("pdfviewctrl", "id", ReaderApplication.packageName));
		previewPager = (VelocityViewPager) findViewById(ReaderApplication.resources.getIdentifier("vp_pdf_preview", "id", ReaderApplication.packageName));
		previewProgress = (ProgressBar) findViewById(ReaderApplication.resources.getIdentifier("pgb_loading_issue_detail", "id", ReaderApplication.packageName));
		loadingIssueReader = (ProgressBar) findViewById(ReaderApplication.resources.getIdentifier("loading_issue_reader", "id", ReaderApplication.packageName));
		headerMenu = (HeaderMenu) findViewById(ReaderApplication.resources.getIdentifier("header_menu_issue_detail", "id", ReaderApplication.packageName));
		fragmentManager = getSupportFragmentManager();
		// Fresh fragments are made here; they are added to the container only when showFragment
		// first needs one.
		searchFragment = new SearchFragment();
		contentsFragment = new ContentsFragment();
		bookmarkFragment = new BookmarkFragment();
		
		fragmentContainerId = ReaderApplication.resources.getIdentifier("rela_hold_frag", "id", ReaderApplication.packageName);

		toolbarMenu = (ToolbarMenu) findViewById(ReaderApplication.resources.getIdentifier("toolbar_menu_layout_pdf", "id", ReaderApplication.packageName));
		shareToolbar = (ShareToolbarMenu) findViewById(ReaderApplication.resources.getIdentifier("share_toolbar_view", "id", ReaderApplication.packageName));
		shareToolbarLayout = (LinearLayout) findViewById(ReaderApplication.resources.getIdentifier("share_toolbar_layout", "id", ReaderApplication.packageName));
 
		emptyContentLayout = (LinearLayout) findViewById(ReaderApplication.resources.getIdentifier("empty_content_layout_pdf", "id", ReaderApplication.packageName));
		issuePager = (AMReaderView) findViewById(ReaderApplication.resources.getIdentifier("issue_pager", "id", ReaderApplication.packageName));
		previewBar = (LinearLayout) findViewById(ReaderApplication.resources.getIdentifier("reader_preview_layout", "id", ReaderApplication.packageName));
		storyChooser = (StoryChooserView) findViewById(ReaderApplication.resources.getIdentifier("story_chooser_view", "id", ReaderApplication.packageName));
		
		frontImage = (ImageView) findViewById(ReaderApplication.resources.getIdentifier("front_image_view", "id", ReaderApplication.packageName));

		// These modes must match the ones onConfigurationChanged sets for the same
		// orientation.
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			pdfView.setPagePresentationMode(PDFViewCtrl.PAGE_PRESENTATION_SINGLE);
		} else {
			pdfView.setPagePresentationMode(PDFViewCtrl.PAGE_PRESENTATION_FACING);
		}
		
		 // Keeps four thumbnail pages on each side of the current one alive in the pager.
		 previewPager.setOffscreenPageLimit(4);
		
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    	headerMenu.setLayoutParams(params);
    	// hide all
		resetState();
		hideAllFragments();

		// Any value other than "true", ignoring case and surrounding spaces, means phone mode.
		isTablet = AppConfig.tabletMode.trim().equalsIgnoreCase("true");
        toolbarMenu.setup();
        updateToolbarState();
	}

	/**
	 * Must run after bindViews because every listener is attached to a view found there.
	 */
	private void setupListeners() {
		headerMenu.setOnHeaderMenuListener(this);

		pdfView.setPageChangeListener(new PDFViewCtrl.PageChangeListener() {
			@Override
			public void onPageChange(int oldPage, int newPage,
					int state) {
				if (state == 1) {// page change finished
					// Stored so goBackToIssueList can return the page last shown.
					pdfIndex = newPage;
					hideFunctionBar();
					// In landscape the view's page number runs one ahead of the portrait
					// numbering, so it is stepped back before use. Analytics then reports
					// storyList[tempPage-1], and only for 0 < tempPage <= storyList.size().
					int tempPage = newPage;
					if(orientation == Configuration.ORIENTATION_LANDSCAPE){
						tempPage--;
					}
					if(tempPage > 0 && tempPage <= storyList.size()){
						if(storyList.get(tempPage-1) != null)
							Analytics.scheduleStoryRead(currentIssue, storyList.get(tempPage-1).getId(), ""+storyList.get(tempPage-1).getIndex(), "");
					}
					// When the view is not fully cached, more pages are downloaded than it has
					// cached, and its cached page is the one now shown, the page-download counter
					// starts again.
					if (!pdfView.fullyCached
							&& (ReaderApplication.getInstance().getDownloadedPageCount(issueId) > pdfView.cachedPage)
							&& (pdfView.cachedPage == tempPage)
					) {
						retryCount = 0;
					}

					// Thumbnail item for the page: tempPage 5 gives item 2, holding pages[3] and
					// pages[4]; tempPage 1 gives the cover item 0. The pager moves only when it
					// shows another item.
					int previewPage = tempPage/2;
					if (previewPager.getCurrentItem() != previewPage) {
						previewPager.setCurrentItem(previewPage);
						previewAdapter.setSelectedPosition(previewPage);
					}
				}
			}
		});
		pdfView.setLoadingDialog(previewProgress);
		
		pdfView.setOnSingleTapConfirmed(this);

		issuePager.initialize();
		issuePager.setOnShowHideWebView(this);
		issuePager.setOnSingleTapViewer(this);
		
		issuePager.setFragmentManager(getSupportFragmentManager());
		
	}

	/**
	 * group stories by the page they belong to
	 */
	final void groupStoriesByKey() {
		for (Story story : allStories) {
			String key = story.getPageId();
			if (storiesByGroup.containsKey(key)) {
				storiesByGroup.get(key).add(story);
			} else {
				ArrayList<Story> group = new ArrayList<Story>();
				group.add(story);
				storiesByGroup.put(key, group);
			}
		}
	}

	/**
	 * the pages of the current issue
	 */
	ArrayList<Page> storyList;

	/**
	 * Page id string to the stories printed on that page; filled by groupStoriesByKey.
	 */
	HashMap<String, ArrayList<Story>> storiesByGroup = new HashMap<String, ArrayList<Story>>();

	/**
	 * Runs on the background thread in loadIssue; previewList must exist before layoutPreviewPager
	 * runs in onPostExecute.
	 */
	final void loadStoryList() {
		//set story's list to process preview pager
		storyList = currentIssue.getPages();
		previewList = buildPreviewList(storyList);
		
	}


	/**
	 * Thumbnail height is one sixth of screenWidth when the application reports landscape, else of
	 * screenHeight, minus 40 dp of padding; width is derived from that height. For a 1920 px
	 * height at density 3.0: 320, minus 120 gives 200, width (int)(200 * 0.76763225) = 153.
	 */
	final void layoutPreviewPager() {
		if (previewList != null) {
			int height = ReaderApplication.getInstance().isLandscape() ? screenWidth : screenHeight;
			height /= 6;
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
			param.setMargins(0, 1, 0, 0);
			previewPager.setLayoutParams(param);

			int pagePadding = (int) (40 * getResources().getDisplayMetrics().density);
			int width = 0;
			height -= pagePadding;
			width = (int) (height * 0.76763225F);
			Log.v(tag, "previewHeight=" + height + ", "
					+ "previewItemWidth=" + width
					+ " " + pagePadding);
			// An existing adapter means a re-layout after rotation, so the current item is kept
			// across setAdapter.
			boolean rotated = previewAdapter != null;
			boolean landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
			// Landscape shows two pages per thumbnail item, portrait one.
			previewAdapter = new PreviewPagerAdapter(this, previewPager, pdfView, previewList, null, Page.getIssueFolder(issueId), new PointF(width, height), screenWidth, landscape ? 2 : 1, landscape);

			if (!rotated) {
				//new
				previewPager.setAdapter(previewAdapter);
				previewAdapter.setSelectedPosition(0);
			} else {
				//rotate
				int position = previewPager.getCurrentItem();
				previewPager.setAdapter(previewAdapter);
				previewPager.setCurrentItem(position);
				previewAdapter.setSelectedPosition(position);
			}
		}
	}

	/**
	 * Despite its name, this opens the email share dialog for the story; the tag check keeps a
	 * second dialog from opening while one exists.
	 */
	@Override
	public void onDownloadStart(Story story) {
		Log.d(tag, "onShareMailClick : " + story.getTitle());
		hideShareToolbar();

		if (getSupportFragmentManager().findFragmentByTag("Sharing Email Dialog") == null) {
			EmailDialogFragment emailDialogFragment = new EmailDialogFragment();
			Bundle bundle = new Bundle();
			bundle.putString("TAG_EMAIL_SUBJECT", story.getTitle());
			bundle.putString("TAG_EMAIL_MAILTO", "");
			bundle.putString("TAG_SHARED_TEXT", story.getShareText());
			bundle.putString("TAG_EMAIL_ISSUE_ID", story.getIssueId());
			bundle.putString("TAG_EMAIL_STORY_ID", story.getId());
			bundle.putString("TAG_EMAIL_STORY_TITLE", story.getTitle());
			bundle.putString("TAG_EMAIL_ISSUE_NAME", currentIssue.getName());
			emailDialogFragment.setArguments(bundle);
			emailDialogFragment.show(getSupportFragmentManager(), "Sharing Email Dialog");
		}
	}

	/**
	 * A story picked from search, contents or bookmarks opens its page. The page id is matched
	 * against storyList and its index is taken, plus one in landscape as in pageToIndex: index 7
	 * becomes 8. An unmatched id opens page 1. Another issue closes the view's document and loads
	 * that issue instead.
	 */
	@Override
	public void onTextEntered(String issueId, String storyId, String pageId) {
		// first page when the page id is not found
		int page = 1;
		try {
			Log.d(tag, "onItemSelected : IssueId : " + issueId + "="
					+ "storyId : " + storyId + "=> pdfIndex : " + pageId);

			for (int i = 0; i < storyList.size(); i++) {
				Page entry = storyList.get(i);
				if (pageId.equals(String.valueOf(entry.getId()))) {
					page = entry.getIndex();
					if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
						page++;
					}
					break;
				}
			}
			Log.w(tag, "onStoryItemSelected, current page=" + page);
			if (issueId.equals(this.issueId)) {// same, show page
				pdfView.setCurrentPage(page);
			} else {
				this.issueId = issueId;
				hideFunctionBar();
				previewProgress.setVisibility(View.VISIBLE);
				// The view drops the document before closePdfDoc closes it, and loadIssue then
				// opens the new issue's file.
				pdfView.closeDoc();
				closePdfDoc();
				loadIssue(issueId);
			}

		} catch (Exception e) {
			// Any failure, such as a null page id, is only logged and leaves the page unchanged.
			e.printStackTrace();
		}
	}
	
	/**
	 * Toggles the text viewer. Inside it, this leaves the viewer and restores the preview state.
	 * Outside it, in text mode, several stories open the chooser to pick one to view, and a single
	 * story is opened straight away through onItemDelete.
	 */
	@Override
    public void setOptions(boolean isTextMode, boolean isFullScreen) {
        isClipping = false;
        if (inViewer) {
            //hide clip boards
            inViewer = false;

            toolbarMenu.setViewerMode(false, isTablet);
            setSharePadding(inViewer);
            hideShareToolbar();

            viewerWidth = 100;
            toolbarMenu.setVisibility(View.GONE);
            previewPager.setVisibility(View.VISIBLE);

            headerMenu.setVisibility(View.GONE);
            previewBar.setVisibility(View.GONE);
            issuePager.clearViewer();
            loadingIssueReader.setVisibility(View.GONE);
            frontImage.setVisibility(View.GONE);

            frontImage.setImageDrawable(null);
            // Dropping the drawable and cache frees the front image's bitmap once the viewer
            // closes.
            frontImage.destroyDrawingCache();

            if (currentStories.size() > 1) {
                //multiple story selected
                applyToolbarAction(ViewerAction.ACTION_NONE);
                checkStoryBookmark();
            } else if (currentStories.size() == 1) {
                //one story
                if (searchFragment != null) {
                    if (currentStoryState != null) {
                        boolean isBookmark = SearchMenu.isStoryBookmarked(currentStoryState.getIssueId(), currentStoryState.getStoryId());
                        toolbarMenu.updateStoryState(currentStories.size(), isBookmark, hasBookmark);
                    }
                }
                toolbarMenu.setViewerToolbar(false);
            }
        } else {
            //keep status
            Log.d(tag, "onChangeViewer isTextView : " + isTextMode);
            if (isTextMode) {
                if (currentStories.size() == 0) {
                    //dont choose any story
                    Log.d(tag, "onChangeViewer old list size : " + currentStories.size());
                }
                Log.d(tag, "onChangeViewer new list size : " + currentStories.size());

                if (currentStories.size() > 1) {
                    //viewer - multiple story
                    storyChooser.setStories(currentStories, isClipping);
                    // The chooser is padded on the right by viewerWidth minus viewerMargin: with
                    // 100, 5 and density 2.0 that is 190 px, plus a 10 dp bottom padding.
                    setPreviewPadding(0, 0, (int) ((viewerWidth - viewerMargin) * ReaderActivity.density), (int) (10 * ReaderActivity.density));
                    applyToolbarAction(ViewerAction.ACTION_VIEWER);
                } else if (currentStories.size() == 1) {
                    //viewer - one story
                    applyToolbarAction(ViewerAction.ACTION_VIEWER_ONE);
            		toolbarMenu.setViewerToolbar(false);
                    hideShareToolbar();
                    // With ACTION_VIEWER_ONE set, onItemDelete opens this story in the viewer.
                    onItemDelete(currentStories.get(0));
                }

            } else {
                //preview list story
                if (currentStories.size() > 1) {
                    //preview - multiple story 
                    storyChooser.hideChooser();
                }
            }
        }
    }

	/**
	 * The font size is shared through the static AMReaderView.fontSize; the reader is re-laid out
	 * only when the size really changes.
	 */
	@Override
	public void setIntValue(int state) {
		if (AMReaderView.fontSize != state && issuePager != null) {
			issuePager.changeFontSize(state);
		}
		AMReaderView.fontSize = state;
	}

	@Override
	public void setFlag(boolean isFontMode) {
		toolbarMenu.setFontToolbar(isFontMode);
	}

	/**
	 * Despite its name, this shares to Facebook: with a stored session it opens the share dialog
	 * with formatted text and the story image, otherwise it starts the login activity with request
	 * code 1.
	 */
	@Override
	public void onDownloadPause(Story story) {
		Log.d(tag, "onShareFacebookClick : " + story.getTitle());
		hideShareToolbar();
		if (settingsStore.getFacebookSession() != null) {
			String string = getResources().getString(ReaderApplication.resources.getIdentifier("shareFacebookTwitter", "string", ReaderApplication.packageName));
			// The resource string takes story title, issue name, app name and app link in that
			// order.
			String text = String.format(string, story.getTitle(), currentIssue.getName(), AppConfig.appName, AppConfig.appLink);
			if (getSupportFragmentManager().findFragmentByTag("Sharing Facebook Dialog") == null) {
				FacebookShareDialog emailDialogFragment = new FacebookShareDialog();
				Bundle bundle = new Bundle();
				bundle.putString("TAG_SHARED_TEXT", text);
				bundle.putString("TAG_SHARED_IMAGE", story.getImageUrl());
				emailDialogFragment.setArguments(bundle);
				emailDialogFragment.show(getSupportFragmentManager(), "Sharing Facebook Dialog");
			}
		} else {
			Intent intent = new Intent(IssueDetailActivity.this, LoginActivityFacebook.class);
			startActivityForResult(intent, 1);
		}
	}

	/**
	 * A single tap in the text viewer toggles the preview bar.
	 */
	@Override
	public void onReady() {
		Log.d(tag, "reader onSingleTapViewerListener");
		if (previewBar.getVisibility() == View.VISIBLE) {
			hidePreviewBar();
		} else {
			showPreviewBar();
		}
	}

	/**
	 * Despite its name, this shares to Twitter. The title is cut to 15 characters ("A very long
	 * story" becomes "A very long sto"), and an app name with a space keeps its first two words.
	 * While the text is over 160 characters, first the quoted app name and then the quoted issue
	 * name are removed. Without a token it starts the login activity with request code 0.
	 */
	@Override
	public void onDownloadComplete(Story story) {
		Log.d(tag, "onShareTwitterClick : " + story.getTitle());
		hideShareToolbar();
		if (settingsStore.getTwitterToken() != null) {
			String storyTitle = story.getTitle().length() > 15?story.getTitle().substring(0, 15):story.getTitle();
			String appName = AppConfig.appName;
			if(AppConfig.appName.contains(" ")){
				String[] split = AppConfig.appName.split(" ");
				appName = split[0] + " " + split[1];
			}
			
			String string = getResources().getString(ReaderApplication.resources.getIdentifier("shareFacebookTwitter", "string", ReaderApplication.packageName));
			String text = String.format(string, storyTitle, currentIssue.getName(), appName, AppConfig.appLink);
			if(text.length() > 160){
				String removeString = " \"" + appName + "\"";
				text = text.replace(removeString, "");
			}
			if(text.length() > 160){
				String removeString = " \"" + currentIssue.getName() + "\"";
				text = text.replace(removeString, "");
			}
			
			if (getSupportFragmentManager().findFragmentByTag("Sharing Twitter Dialog") == null) {
				TwitterShareDialog emailDialogFragment = new TwitterShareDialog();
				Bundle bundle = new Bundle();
				bundle.putString("TAG_SHARED_TEXT", text);
				bundle.putString("TAG_SHARED_IMAGE", story.getImageUrl());
				emailDialogFragment.setArguments(bundle);
				emailDialogFragment.show(getSupportFragmentManager(), "Sharing Twitter Dialog");
			}
		} else {
			Intent intent = new Intent(IssueDetailActivity.this, LoginActivityTwitter.class);
			startActivityForResult(intent, 0);
		}
	}

	/**
	 * Opens the font dialog at most once at a time; the application context is set to this
	 * activity before the dialog is shown.
	 */
	@Override
	public void setVisible(boolean fontChanging) {
		if (getSupportFragmentManager().findFragmentByTag("Font Change Dialog") == null) {
			ReaderApplication.getInstance().setContext(this);
			FontChangeDialog fontChangeDialog = new FontChangeDialog();
			fontChangeDialog.show(getSupportFragmentManager(), "Font Change Dialog");
		}
		
	}

	@Override
	public void onDismiss() {
		loadingIssueReader.setVisibility(View.GONE);
	}

	/**
	 * Acts on a story chosen from the chooser or passed in directly. In view mode it opens the
	 * text viewer and starts or resumes the story's download. In clipping mode it toggles the
	 * story's bookmark. In sharing mode it opens the share bar for the story.
	 */
	@Override
	public void onItemDelete(Story story) {
		if (story != null) {
			if (toolbarAction == ViewerAction.ACTION_VIEWER || toolbarAction == ViewerAction.ACTION_VIEWER_ONE) {
				Log.d(tag, "Action view story : " + story.getTitle());
				// From here on back presses and toolbar actions act on the viewer instead of the
				// PDF page.
				inViewer = true;

				// hide all
				toolbarMenu.setViewerMode(true, isTablet);
		        setSharePadding(inViewer);
		        hideShareToolbar();
		        
		        if (toolbarAction == ViewerAction.ACTION_VIEWER) {
		            storyChooser.setVisibility(View.GONE);
		        }
		        
		        viewerWidth = 150;
				toolbarMenu.setVisibility(View.VISIBLE);
				previewPager.setVisibility(View.GONE);
				headerMenu.setVisibility(View.GONE);
				// This also sets toolbarAction to ACTION_NONE, which is why the chooser check
				// above is done before it.
				resetFunctionBar();
				
				Article chosenState = buildStoryState(story);
				// The same story keeps its state and only takes the current font size; another
				// story replaces the state.
				if (currentStoryState != null) {
					if (currentStoryState.getStoryId() != chosenState.getStoryId()) {
						currentStoryState = chosenState;
					} else {
						currentStoryState.setFontSize(AMReaderView.fontSize);
					}
				} else {
					currentStoryState = chosenState;
				}
				//set bookmark if story has bookmark
				if (searchFragment != null) {
					boolean isBookmark = SearchMenu.isStoryBookmarked(chosenState.getIssueId(), chosenState.getStoryId());
					toolbarMenu.updateStoryState(currentStories.size(), isBookmark, hasBookmark);
				}
				
				// The spinner stays until the viewer has an adapter; onDismiss hides it.
				if (issuePager.getAdapter() == null) {
					loadingIssueReader.setVisibility(View.VISIBLE);
				} else {
					loadingIssueReader.setVisibility(View.GONE);
				}
				issuePager.setVisibility(View.VISIBLE);

				issuePager.setStory(story);
				currentStory = story;
				issuePager.bindIssue(currentIssue);

				
				try {
					ArrayList<DownloadItem> arrayList = ReaderApplication.getInstance().getStoryDownloads().get(issueId);
					DownloadItem storyDownload = ReaderApplication.getInstance().findStoryDownload(arrayList, story.getId());
					Log.d(tag, "StoryDownload : " + storyDownload.getStatus());

					// Downloaded stories reload at once, new ones are queued through the
					// dispatcher with event 1, and running downloads are marked so handleMessage
					// reloads them when their images arrive.
					if (storyDownload.getStatus().equals(DownloadItem.STATUS_DOWNLOADED)) {
						issuePager.reloadStory();
					} else if (storyDownload.getStatus().equals(DownloadItem.STATUS_NOT_STARTED)) {
						// start to download story
						dispatcher.handleEvent(1, issueId, story);
					} else if (storyDownload.getStatus().equals(DownloadItem.STATUS_DOWNLOADING)) {
						//continue to download story's image
						storyDownload.setPendingRefresh(true);
					}
				} catch (Exception e) {
					// A story without a download entry ends up here; the viewer stays open without
					// a reload.
					e.printStackTrace();
				}
			} else if (toolbarAction == ViewerAction.ACTION_CLIPPING || toolbarAction == ViewerAction.ACTION_CLIPPING_ONE) {
				Log.d(tag, "Action bookmark story : " + story.getTitle());
				if (searchFragment != null) {
					Article state = buildStoryState(story);
					BookmarkMenuFragment.toggleBookmark(state.getIssueId(), state.getStoryId());
					// search story has been bookmarked or not
					if (toolbarAction == ViewerAction.ACTION_CLIPPING) {
						checkStoryBookmark();
					} else {
						applyToolbarAction(ViewerAction.ACTION_NONE);
						boolean isBookmark = BookmarkFragment.isBookmarked(state.getIssueId(), state.getStoryId());
						toolbarMenu.updateStoryState(currentStories.size(), isBookmark, hasBookmark);
					}
				}

			} else if (toolbarAction == ViewerAction.ACTION_SHARING || toolbarAction == ViewerAction.ACTION_SHARING_ONE) {
				Log.d(tag, "Action share story : " + story.getTitle());
				shareToolbar.setStory(story);
				shareToolbar.open(false);
				// Only the multi-story mode has a chooser open to close.
				if (toolbarAction == ViewerAction.ACTION_SHARING) {
					storyChooser.hideChooser();
				}
			}
		}
	}

	/**
	 * Bookmark button handler. Outside the viewer several stories open the chooser in clipping
	 * mode, and an unchecked button closes it again. A single story is toggled straight away
	 * whatever isChecked says. Inside the viewer the viewed story's bookmark is toggled.
	 */
	@Override
	public void setChecked(boolean isChecked) {
		isClipping = true;
		Log.d(tag, "onBookmarkClick : " + isChecked);
		if (!inViewer) {
			if (isChecked) {
				if (currentStories != null && currentStories.size() > 0) {
					if (currentStories.size() > 1) {
						storyChooser.setStories(currentStories, isClipping);
						// The left padding uses viewerMargin as raw pixels; the right is 0 dp on
						// tablets and 50 dp on phones, plus a 10 dp bottom.
						setPreviewPadding(viewerMargin, 0, (int) ((isTablet ? 0 : 50) * ReaderActivity.density), (int) (10 * ReaderActivity.density));
						applyToolbarAction(ViewerAction.ACTION_CLIPPING);
					}
				}
			} else {
				if (currentStories != null && currentStories.size() > 1) {
					storyChooser.hideChooser();
				}
			}
			if (currentStories != null && currentStories.size() == 1) {
				Story story = currentStories.get(0);
				applyToolbarAction(ViewerAction.ACTION_CLIPPING_ONE);
				onItemDelete(story);
			}
		} else {
			if (currentStoryState != null) {
				if (searchFragment != null) {
					applyToolbarAction(ViewerAction.ACTION_NONE);
					BookmarkMenuFragment.toggleBookmark(currentStoryState.getIssueId(), currentStoryState.getStoryId());
					boolean isBookmark = BookmarkFragment.isBookmarked(currentStoryState.getIssueId(), currentStoryState.getStoryId());
					toolbarMenu.updateStoryState(currentStories.size(), isBookmark, hasBookmark);
				}
			}
		}
	}

	@Override
	public void onIssueListClick() {
		setAction(ReaderAction.ACTION_ISSUE_LIST);
	}

	/**
	 * Share button handler. Outside the viewer several stories open the chooser in sharing mode
	 * and one story opens the share bar directly; deselecting closes whichever of chooser or share
	 * bar is showing. Inside the viewer the viewed story is shared again.
	 */
	@Override
	public void setSelected(boolean isSelected) {
		isClipping = false;
		if (!inViewer) {
			if (isSelected) {
				if (currentStories.size() == 0) {
					//no story on the page
				}
				if (currentStories.size() > 1) {
					storyChooser.setStories(currentStories, isClipping);
					// Left padding is viewerWidth (halved on phones) plus viewerMargin, in dp: on
					// a phone with viewerWidth 100 and density 2.0 that is (50 + 5) * 2 = 110 px.
					setPreviewPadding((int) (((isTablet ? viewerWidth : viewerWidth / 2) + viewerMargin) *ReaderActivity.density), 0, 0, (int) (10 * ReaderActivity.density));
					applyToolbarAction(ViewerAction.ACTION_SHARING);
				} else if (currentStories.size() == 1) {
					Story story = currentStories.get(0);
					applyToolbarAction(ViewerAction.ACTION_SHARING_ONE);
					onItemDelete(story);
				}
			} else {
				if (currentStories.size() > 1) {
					if (storyChooser.getVisibility() == View.VISIBLE) {
						storyChooser.hideChooser();
					} else {
						shareToolbar.close();
					}
				} else {
					shareToolbar.close();
				}
			}
		} else {
			if (currentStoryState != null) {
				Log.d(tag, "Action share story : " + currentStoryState.getTitle());
				if (isSelected) {
					shareToolbarLayout.setVisibility(View.VISIBLE);
					shareToolbar.open(false);
					// currentStory is the story the viewer last opened, so sharing from the viewer
					// always targets it.
					Story story = currentStory;
					applyToolbarAction(ViewerAction.ACTION_SHARING_ONE);
					onItemDelete(story);
				} else {
					shareToolbar.close();
				}
			}
		}
	}

	@Override
	public void onEmptyAction() {}

	
	/**
	 * Works only when the bar is hidden; the toolbar menu is enabled again when the show animation
	 * ends.
	 */
	public void showPreviewBar() {
		if (previewBar.getVisibility() != View.VISIBLE) {
			//show
			previewBar.setVisibility(View.VISIBLE);

			final Animation animation = AnimationUtils.loadAnimation(this, ReaderApplication.resources.getIdentifier("page_up_show", "anim", ReaderApplication.packageName));
			animation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					if (toolbarMenu != null) {
						toolbarMenu.setMenuEnabled(true);
					}
				}
			});
			previewBar.startAnimation(animation);
		}
	}

	@Override
	public void setEnabled(boolean isChecked) {}

	
	@Override
	public void onContentClick() {
		// A second press while the contents show closes them and brings back the preview bar.
		// Otherwise the contents open and the preview bar and chooser are hidden.
		if (contentsFragment.isVisible()) {
			hideFragment(ReaderFragment.TAG_CONTENT);
			showPreviewBar();
		} else {
			setAction(ReaderAction.ACTION_CONTENT);
			//hide preview bar
			hidePreviewBar();
			//hide story chooser
			storyChooser.setVisibility(View.GONE);
			applyToolbarAction(ViewerAction.ACTION_NONE);
		}
	}
	
	/**
	 * Works only when the bar is visible. The bar is set GONE only when the animation ends, so
	 * until then it still counts as visible. The menu is disabled for the length of the animation.
	 */
	public void hidePreviewBar() {
		if (previewBar.getVisibility() == View.VISIBLE) {
			//hide
			final Animation animation = AnimationUtils.loadAnimation(IssueDetailActivity.this, ReaderApplication.resources.getIdentifier("page_up_hide", "anim", ReaderApplication.packageName));
			animation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					if (toolbarMenu != null) {
						toolbarMenu.setMenuEnabled(false);
					}
					hideShareToolbar();
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					previewBar.setVisibility(View.GONE);
					if (toolbarMenu != null) {
						toolbarMenu.setMenuEnabled(true);
					}
				}
			});
			previewBar.startAnimation(animation);
		}
	}

	/**
	 * A press closes the bookmark list only when it is visible and was opened by this button;
	 * otherwise it opens the list and clears the preview bar and chooser.
	 */
	@Override
	public void onBookmarkToolbar() {
		if (bookmarkFragment.isVisible() && currentAction == ReaderAction.ACTION_BOOKMARK) {
			hideFragment(ReaderFragment.TAG_BOOKMARK);
			showPreviewBar();
		} else {
			setAction(ReaderAction.ACTION_BOOKMARK);
			//hide preview bar
			 hidePreviewBar();
			//hide story chooser
			storyChooser.setVisibility(View.GONE);
			applyToolbarAction(ViewerAction.ACTION_NONE);
		}
	}

	/**
	 * Same toggle as onBookmarkToolbar, for the search panel.
	 */
	@Override
	public void onSearchClick() {
		if (searchFragment.isVisible() && currentAction == ReaderAction.ACTION_SEARCHING) {
			hideFragment(ReaderFragment.TAG_SEARCH);
			showPreviewBar();
		} else {
			setAction(ReaderAction.ACTION_SEARCHING);
			//hide preview bar
			hidePreviewBar();
			//hide story chooser
			storyChooser.setVisibility(View.GONE);
			applyToolbarAction(ViewerAction.ACTION_NONE);
		}
	}

    /**
     * Inside the viewer a back press cancels the story download task and restores the preview
     * state, as setOptions does, but leaves the header and front image untouched; otherwise it
     * returns to the issue list.
     */
    @Override
    public void onBackPressed() {
    	Log.d(tag, "onBackPressed");
        if (inViewer) {
        	DownloadTaskManager.removeStoryTask();
            //hide clip boards
            inViewer = false;

            toolbarMenu.setViewerMode(false, isTablet);
            setSharePadding(inViewer);
            hideShareToolbar();

            viewerWidth = 100;
            toolbarMenu.setVisibility(View.GONE);
            previewPager.setVisibility(View.VISIBLE);
            previewBar.setVisibility(View.GONE);
            issuePager.clearViewer();
            loadingIssueReader.setVisibility(View.GONE);

            if (currentStories.size() > 1) {
                //multiple story selected
                applyToolbarAction(ViewerAction.ACTION_NONE);
                checkStoryBookmark();
            } else if (currentStories.size() == 1) {
                //one story
                if (searchFragment != null) {
                    if (currentStoryState != null) {
                        boolean isBookmark = SearchMenu.isStoryBookmarked(currentStoryState.getIssueId(), currentStoryState.getStoryId());
                        toolbarMenu.updateStoryState(currentStories.size(), isBookmark, hasBookmark);
                    }
                }
                toolbarMenu.setViewerToolbar(false);
            }
        } else {
            goBackToIssueList();
        }
    }

    /**
     * Dispatcher messages: -6 story images downloaded, -2 page downloaded, 22 issue deleted, 27
     * return to list. Returning false lets the Handler's own handleMessage run as well, which a
     * plain Handler leaves empty.
     */
    @Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			// story images downloaded
			case -6: {
				Bundle bundle = (Bundle) msg.obj;
				if (bundle != null && bundle.containsKey("issueId")) {
					String issueId = bundle.getString("issueId");
					String storyId = bundle.getString("storyId");
				
					ArrayList<DownloadItem> arrayList = ReaderApplication.getInstance().getStoryDownloads().get(issueId);
					DownloadItem storyDownload = ReaderApplication.getInstance().findStoryDownload(arrayList, storyId);

					Log.d("download Current", "StoryDownload : " + storyDownload.getStatus() + " storyId=" + storyDownload.getStoryId());
					// Reloads only stories that onItemDelete marked while their download was still
					// running, then clears the mark.
					if (storyDownload.isPendingRefresh()) {
						issuePager.reloadStory();
						storyDownload.setPendingRefresh(false);
					}
				}
				break;
			}
			// page download completed
			case -2: {
				Bundle data = (Bundle) msg.obj;
				if (data != null 
						&& data.containsKey("issueId")
						&& data.getString("issueId").equals(issueId) 
						&& storyList != null) {
					int downloadedPages = ReaderApplication.getInstance().getDownloadedPageCount(issueId);
					retryCount++;
					// The counter wraps: the 30th message, or any message once all pages are
					// downloaded, sets it back to 0.
					if (retryCount == 30 || downloadedPages >= storyList.size()) {
						retryCount = 0;
					}
				}
				break;
			}
			//when deleting issue
			case 22: {
				// Message 22 carries the deleted Issue; only the issue shown here closes the
				// activity.
				Issue issue = (Issue) msg.obj;
				if (issue.getId().equals(issueId) ) {
					goBackToIssueList();
				}
				break;
			}
			// back to the issue list
			case 27:
				goBackToIssueList();
				break;
			default:
				break;
		}
		return false;
	}

	@Override
	public void onShowWebView() {}

	@Override
	public void onHideWebView() {}

	/**
	 * The header's visibility decides the toggle: visible hides the whole function bar, hidden
	 * rebuilds and shows it for the current page.
	 */
	@Override
	public void onPostSingleTapConfirmed() {
		Log.w(tag, "onPostSingleTapConfirmed");
		if (headerMenu.getVisibility() == View.VISIBLE) {
			//hide function bar
			hideFunctionBar();
		}
		else{
			refreshFunctionBar();
		}

	}

	/**
	 * Maps a page's number (its 1-based index, as the issue's data gives it) to the PDF view's
	 * page: the same in portrait, one ahead in landscape.
	 */
	@Override
	public int pageToIndex(int page) {
		return orientation == Configuration.ORIENTATION_LANDSCAPE ? page + 1 : page;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Declared config changes reach here instead of recreating the activity, so the view,
		// document and fragments stay alive.
		super.onConfigurationChanged(newConfig);
		
		updateScreenSize();
		orientation = newConfig.orientation;
		resetState();
		// The presentation mode must match bindViews for the same orientation. Going to portrait,
		// an even page p opens p - 2 and an odd one p - 1, never below 1: landscape page 6 or 5
		// opens page 4, page 7 opens page 6.
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			pdfView.setPagePresentationMode(PDFViewCtrl.PAGE_PRESENTATION_SINGLE);
			pdfView.refreshPresentation();
			
			int tempIndex = pdfView.getCurrentPage();
			if(tempIndex % 2 == 0){
				tempIndex -=2;
			}
			else{
				tempIndex--;
			}
			pdfView.openPage(Math.max(1, tempIndex));
			if (emptyContentLayout != null) {
				// Width 0 lets the weight decide the empty area's share of the row.
				emptyContentLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 27));
			}
			
			if (inViewer && currentStoryState != null) {
				currentStoryState.setOrientation(ReaderApplication.getInstance().isLandscape() ? "landscape" : "portrait");
			}
		} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Going to landscape, an even page p opens p + 2 and an odd one p + 1: portrait page 4
			// or 5 opens page 6.
			pdfView.setPagePresentationMode(PDFViewCtrl.PAGE_PRESENTATION_FACING);
			int tempIndex = pdfView.getCurrentPage();
			if(tempIndex % 2 == 0){
				tempIndex +=2;
			}
			else{
				tempIndex++;
			}
			pdfView.openPage(tempIndex);

			if (emptyContentLayout != null) {
				emptyContentLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 51));
			}

			if (inViewer && currentStoryState != null) {
				currentStoryState.setOrientation(ReaderApplication.getInstance().isLandscape() ? "landscape" : "portrait");
			}

		}
		// The viewer's pages are rebuilt for the new size, and the story is reloaded 300 ms later
		// if its download is complete.
		if (inViewer) {
			if (issuePager != null) {
			issuePager.rebuildPages();
			issuePager.bindIssue(currentIssue);
			
			issuePager.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					try {
						ArrayList<DownloadItem> arrayList = ReaderApplication.getInstance().getStoryDownloads().get(issueId);
						// currentStory is set whenever inViewer is true, since onItemDelete sets
						// both; a missing download entry is only logged.
						DownloadItem storyDownload = ReaderApplication.getInstance().findStoryDownload(arrayList, currentStory.getId());

						Log.d(tag, "StoryDownload : " + storyDownload.getStatus());
						if (storyDownload.getStatus().equals(DownloadItem.STATUS_DOWNLOADED)) {
							issuePager.reloadStory();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, 300);
			}
			
		}
		
		// Rebuilds the thumbnails for the new screen size; the existing adapter makes
		// layoutPreviewPager keep the current position.
		if(previewPager != null)
			layoutPreviewPager();
	}

	/**
	 * The order matters. The PDF library is initialised before the layout that holds the PDF view
	 * is set. The dispatcher singleton is created when absent and then read back. orientation and
	 * the intent extras are set before bindViews, setupListeners and loadIssue read them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerFinishReceiver();
		instance = this;
		try {
			PDFNet.initialize(this, ReaderApplication.resources.getIdentifier("pdfnet", "raw",
					ReaderApplication.packageName),
					"YOUR_PDFNET_LICENSE_KEY");
		} catch (PDFNetException e1) {
			e1.printStackTrace();
		}
		
		if (DownloadDispatcher.getInstance() == null) {
			new DownloadDispatcher(this);
		}
		// Read back through getInstance, so an instance made earlier by another screen is reused.
		dispatcher = DownloadDispatcher.getInstance();
		handler = new Handler(this);
		// The handler is removed again in goBackToIssueList and onDestroy.
		dispatcher.addHandler(handler);
		setContentView(ReaderApplication.resources.getIdentifier("zinio_issue_view_detail", "layout", ReaderApplication.packageName));
		updateScreenSize();

		orientation = getResources().getConfiguration().orientation;

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			issueId = getIntent().getExtras().getString("issueId");
			pdfIndex = getIntent().getExtras().getInt("PdfIndex", 1);
			Log.e(tag, "extras id=" + issueId + " pageIndex=" + pdfIndex);
		}

		settingsStore = new SettingsStore(this);
		// The saved font size is also kept as the initial size.
		AMReaderView.fontSize = settingsStore.getFontSize();
		AMReaderView.initialFontSize = AMReaderView.fontSize;
		
		bindViews();
		setupListeners();
		loadIssue(issueId);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The handler is removed so dispatcher messages stop reaching a finished activity.
		unregisterFinishReceiver();
		dispatcher.removeHandler(handler);
		if (pdfView != null) {
			// The view is destroyed before closePdfDoc closes the document it showed.
			pdfView.destroy();
		}
		closePdfDoc();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.e(tag+" onLowMemory", "onLowMemory =========================");
		if (pdfView != null) {
			// Lets the PDF view release cached rendering memory.
			pdfView.purgeMemory();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (pdfView != null) {
			// pause and resume follow the activity's lifecycle so the view stops its work while
			// the activity is not in front.
			pdfView.pause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (pdfView != null) {
			pdfView.resume();
		}
	}

	/**
	 * Cancels all download tasks and stops dispatcher messages. The launching intent is returned
	 * with the issue id and last page, so the caller can reopen at the same spot.
	 */
	public void goBackToIssueList() {
		Log.d(tag, "onBackIssueList");
		DownloadTaskManager.removeAllTasks();
		closeContentsFragment();
		dispatcher.removeHandler(handler);
		Intent intent = getIntent();
		intent.putExtra("issueId", issueId);
		intent.putExtra("PdfIndex", pdfIndex);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/**
	 * Closes the contents panel if the fragment exists; goBackToIssueList calls it before
	 * finishing.
	 */
	public void closeContentsFragment() {
		if (contentsFragment != null) {
			contentsFragment.closePanel();			
		}
	}

}
