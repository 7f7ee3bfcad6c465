package com.garrotor.amreader.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.dispatch.DownloadDispatcher;
import com.garrotor.amreader.dispatch.PageListBuilder;
import com.garrotor.amreader.listener.ReadyCallback;
import com.garrotor.amreader.model.Article;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.model.Section;
import com.garrotor.amreader.model.Story;
import com.garrotor.amreader.pager.ReaderPagerAdapter;
import com.garrotor.amreader.util.TypefaceUtils;
import com.garrotor.amreader.view.NewReaderView;

import java.util.ArrayList;

/**
 * HomeActivity's reader under SlidingMenuItems.VIEWER in page mode: the issue's page list (its
 * cover, its story pages, its ads as link covers and the thanks page) in a NewReaderView through
 * ReaderPagerAdapter, whose ReadyCallback it is. The arguments name what to open: data_issueId,
 * data_storyId and data_pdfIndex, with isPreview and isPurchase; a preview that is not purchased
 * shows only the story it was opened at.
 */
public class PageViewerFragment extends Fragment implements ReadyCallback, ViewPager.OnPageChangeListener {

	String issueId;
	String storyId;
	String pdfIndex;
	boolean isPreview;
	boolean isPurchased;
	Issue issue;
	NewReaderView pager;
	ReaderPagerAdapter adapter;
	TextView header;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments() != null ? getArguments() : new Bundle();
		issueId = args.getString("data_issueId");
		storyId = args.getString("data_storyId");
		pdfIndex = args.getString("data_pdfIndex");
		isPreview = args.getBoolean("isPreview");
		isPurchased = args.getBoolean("isPurchase");
		// The viewer is built for the mode now set; IssueOpenTask rebuilds it when that changes.
		AppConfig.previousViewMode = AppConfig.viewMode;
		NewReaderView.viewMode = AppConfig.viewMode;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(ReaderApplication.resources.getIdentifier("viewer_layout", "layout", ReaderApplication.packageName), container, false);
		header = (TextView) view.findViewById(ReaderApplication.resources.getIdentifier("viewer_title", "id", ReaderApplication.packageName));
		header.setTypeface(TypefaceUtils.getHelveticaTypeface());
		pager = (NewReaderView) view.findViewById(ReaderApplication.resources.getIdentifier("viewer_pager", "id", ReaderApplication.packageName));
		pager.setOnPageChangeListener(this);
		if (issueId != null) {
			openStory(issueId, storyId, pdfIndex);
		}
		return view;
	}

	/** Opens the issue's pages at the story (or, without one, at the start). */
	public void openStory(String issueId, String storyId, String pdfIndex) {
		this.issueId = issueId;
		this.storyId = storyId;
		this.pdfIndex = pdfIndex;
		issue = (Issue) ReaderApplication.getInstance().getCachedObject("issue" + issueId);
		if (issue == null) {
			issue = DownloadDispatcher.getInstance().loadBook(issueId);
			ReaderApplication.getInstance().putCachedObject("issue" + issueId, issue);
		}
		ReaderApplication.getInstance().setCurrentIssue(issue);
		if (pager != null && issue != null) {
			showPages();
		}
	}

	/** A preview that is not purchased shows only the story it is opened at. */
	public void setIssueState(boolean isPreview, boolean purchased) {
		boolean changed = this.isPreview != isPreview || this.isPurchased != purchased;
		this.isPreview = isPreview;
		this.isPurchased = purchased;
		if (changed && issue != null && pager != null) {
			showPages();
		}
	}

	/** The pages shown: all of them in page mode. */
	ArrayList<Article> pages(ArrayList<Article> all) {
		return all;
	}

	private void showPages() {
		PageListBuilder builder = new PageListBuilder();
		boolean landscape = ReaderApplication.getInstance().isLandscape();
		int page = pdfIndex == null || !pdfIndex.matches("\\d+") ? 0 : Integer.parseInt(pdfIndex);
		Story story = findStory();
		ArrayList<Article> items;
		if (isPreview && !isPurchased && story != null) {
			builder.buildSinglePage(issue, landscape, story, page);
			items = builder.getItems();
		} else {
			builder.buildPageList(issue, landscape, story, page);
			items = pages(builder.getItems());
		}
		int position = 0;
		for (int i = 0; i < items.size(); i++) {
			if (story != null && story.getId().equals(items.get(i).getStoryId())) {
				position = i;
			}
		}
		header.setText(issue.getTitle());
		// The old pages go with the old list, before a new adapter replaces the shared one.
		pager.setAdapter(null);
		adapter = new ReaderPagerAdapter(getChildFragmentManager(), getActivity(), this, items, issue);
		pager.setAdapter(adapter);
		pager.setCurrentItem(position, false);
		adapter.queuePreloads(items.get(position), position);
	}

	/** The story asked for; a preview without one starts at the issue's first story. */
	private Story findStory() {
		Story first = null;
		for (Section section : issue.getSections()) {
			for (Story story : section.getStories()) {
				if (story.getId().equals(storyId)) {
					return story;
				}
				first = first == null ? story : first;
			}
		}
		return isPreview && !isPurchased ? first : null;
	}

	/** A tap on a page shows or hides the viewer's title bar. */
	@Override
	public void onReady() {
		header.setVisibility(header.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onPageSelected(int position) {
		adapter.queuePreloads(adapter.getItems().get(position), position);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
