package com.garrotor.amreader.view;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.dispatch.PageListBuilder;
import com.garrotor.amreader.listener.OnReaderViewListener;
import com.garrotor.amreader.listener.OnShowHideWebViewListener;
import com.garrotor.amreader.listener.OnSingleTapViewerListener;
import com.garrotor.amreader.model.Article;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.model.Story;
import com.garrotor.amreader.pager.PageFragmentAdapter;

import java.util.ArrayList;

/**
 * The text viewer: the story chosen on a PDF page, as a StoryFragment page of a
 * PageFragmentAdapter, which loads the story's HTML once it is downloaded. fontSize is the size
 * the pages are built with and initialFontSize the one the screen started with; resetPending makes
 * the next cleared page load about:blank. The activity that holds the view is told when the pages
 * are bound (OnReaderViewListener) and when the story shows or is cleared
 * (OnShowHideWebViewListener); a tap on the story reaches it through the page's web view.
 */
public class AMReaderView extends ViewPager {

	public static int fontSize = 2;
	public static int initialFontSize = 2;
	public static boolean resetPending = false;

	private FragmentManager fragmentManager;
	private PageFragmentAdapter pageAdapter;
	private Story story;
	private OnShowHideWebViewListener showHideListener;
	private OnSingleTapViewerListener singleTapListener;

	public AMReaderView(Context context) {
		super(context);
	}

	public AMReaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Starts loading the pages next to the one swiped to.
	 */
	public void initialize() {
		setOffscreenPageLimit(1);
		setOnPageChangeListener(new SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				if (pageAdapter != null && position < pageAdapter.getItems().size()) {
					pageAdapter.preloadAround(pageAdapter.getItems().get(position), position);
				}
			}
		});
	}

	public void setOnShowHideWebView(OnShowHideWebViewListener listener) {
		showHideListener = listener;
	}

	/**
	 * The listener of taps on the story; the pages reach it as their adapter's context, which
	 * must be the activity that is this listener.
	 */
	public void setOnSingleTapViewer(OnSingleTapViewerListener listener) {
		singleTapListener = listener;
	}

	public void setFragmentManager(FragmentManager fragmentManager) {
		this.fragmentManager = fragmentManager;
	}

	public void setStory(Story story) {
		this.story = story;
	}

	/**
	 * Builds the page of the story set with setStory, in the issue, at the current orientation and
	 * font size, and shows it.
	 */
	public void bindIssue(Issue issue) {
		if (issue == null || story == null || fragmentManager == null) {
			return;
		}
		boolean landscape = ReaderApplication.getInstance().isLandscape();
		PageListBuilder builder = new PageListBuilder();
		builder.buildSinglePage(issue, landscape, story, 0);
		ArrayList<Article> items = builder.getItems();
		for (Article item : items) {
			item.setFontSize(fontSize);
		}
		Context host = singleTapListener instanceof Context ? (Context) singleTapListener : getContext();
		pageAdapter = new PageFragmentAdapter(fragmentManager, host, items, issue);
		setAdapter(pageAdapter);
		setVisibility(VISIBLE);
		if (showHideListener != null) {
			showHideListener.onShowWebView();
		}
		if (getContext() instanceof OnReaderViewListener) {
			((OnReaderViewListener) getContext()).onDismiss();
		}
	}

	/**
	 * Loads the story of the current page again, e.g. when its download has finished.
	 */
	public void reloadStory() {
		if (pageAdapter != null) {
			pageAdapter.resumeFragment(pageKey());
		}
	}

	/**
	 * Drops the pages, so that the next bindIssue builds them anew (after a rotation).
	 */
	public void rebuildPages() {
		pageAdapter = null;
		setAdapter(null);
	}

	/**
	 * Empties the story page and hides the viewer.
	 */
	public void clearViewer() {
		if (pageAdapter != null) {
			resetPending = true;
			pageAdapter.releaseFragment(pageKey());
		}
		setVisibility(GONE);
		if (showHideListener != null) {
			showHideListener.onHideWebView();
		}
	}

	/**
	 * Loads the current story again at the new size.
	 */
	public void changeFontSize(int size) {
		if (pageAdapter != null) {
			for (Article item : pageAdapter.getItems()) {
				item.setFontSize(size);
			}
			// Marks the page unloaded, so that tablets load it again too.
			pageAdapter.releaseFragment(pageKey());
			reloadStory();
		}
	}

	/**
	 * The key PageFragmentAdapter keeps the story page under: its article id on tablets, the
	 * alphabet on phones.
	 */
	private String pageKey() {
		if (ReaderApplication.getInstance().isTablet()) {
			int position = Math.min(getCurrentItem(), pageAdapter.getItems().size() - 1);
			return position >= 0 ? pageAdapter.getItems().get(position).getArticleId() : null;
		}
		return PageFragmentAdapter.alphabet;
	}
}
