package com.garrotor.amreader.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.executor.SearchTask;
import com.garrotor.amreader.listener.OnItemSelectedListener;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.model.ResultGroup;
import com.garrotor.amreader.model.Section;
import com.garrotor.amreader.model.Story;
import com.garrotor.amreader.pager.SearchExpandableAdapter;
import com.garrotor.amreader.util.AppUtils;
import com.garrotor.amreader.view.SearchMenu;
import com.garrotor.amreader.view.ValueListener;

import java.util.List;

/**
 * The reader's search panel: the SearchMenu bar over the stories found, grouped by issue
 * (SearchTask; an empty query finds nothing). A story picked goes to the activity
 * (OnItemSelectedListener), with its page when it belongs to the issue open in the reader.
 */
public class SearchFragment extends BaseMenuFragment implements ValueListener {

	private ProgressBar progressBar;
	private OnItemSelectedListener itemListener;

	public void setIssue(Issue issue) {
		this.issue = issue;
		this.issueId = issue != null ? issue.getId() : null;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity;
		resources = activity.getResources();
		packageName = activity.getPackageName();
		if (activity instanceof OnItemSelectedListener) {
			itemListener = (OnItemSelectedListener) activity;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(AppUtils.getResourceId("search_menu", "layout"), container, false);
		((SearchMenu) rootView.findViewById(AppUtils.getResourceId("search_menu_bar", "id"))).setOnSearchListener(this);
		progressBar = (ProgressBar) rootView.findViewById(AppUtils.getResourceId("progress_bar_search_menu", "id"));
		listView = (ExpandableListView) rootView.findViewById(AppUtils.getResourceId("expandable_search_menu", "id"));
		adapter = new SearchExpandableAdapter(context, groups, flag);
		listView.setAdapter(adapter);
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				Story story = groups.get(groupPosition).getStories().get(childPosition);
				if (itemListener != null) {
					itemListener.onTextEntered(story.getIssueId(), story.getId(), pageOf(story));
				}
				return false;
			}
		});
		// Touches stay in the panel.
		rootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		return rootView;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		Issue current = ReaderApplication.getInstance().getCurrentIssue();
		if (!hidden && current != null) {
			setIssue(current);
		}
	}

	/**
	 * A query from the search bar.
	 */
	@Override
	public void onValue(String key, Object value) {
		progressBar.setVisibility(View.VISIBLE);
		new SearchTask(context, this).search((String) value, issue);
	}

	@Override
	public void showResults(List<ResultGroup> results) {
		super.showResults(results);
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * The id of the story's first page: from the open issue's own copy of the story when it is
	 * there, since search results carry no pages; "0" when unknown.
	 */
	private String pageOf(Story story) {
		String pageId = story.getPageId();
		if (issue != null && issue.getId().equals(story.getIssueId()) && issue.getSections() != null) {
			for (Section section : issue.getSections()) {
				for (Story own : section.getStories()) {
					if (own.getId().equals(story.getId()) && own.getPageId() != null) {
						pageId = own.getPageId();
					}
				}
			}
		}
		return pageId != null ? pageId : "0";
	}
}
