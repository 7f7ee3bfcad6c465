package com.garrotor.amreader.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ExpandableListView;

import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.model.ResultGroup;
import com.garrotor.amreader.pager.SearchExpandableAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A reader panel that lists stories in groups (one ResultGroup per issue) in an expandable list,
 * for the issue issueId. groups is the list the adapter shows; SearchTask hands its results to
 * showResults.
 */
public class BaseMenuFragment extends ReaderFragment {

	protected View rootView;
	protected ExpandableListView listView;
	protected SearchExpandableAdapter adapter;
	protected Context context;
	protected Resources resources;
	protected String packageName;
	protected boolean flag;
	protected List<ResultGroup> groups = new ArrayList<ResultGroup>();
	protected Issue issue;
	protected String issueId;

	public List getItems() {
		return groups;
	}

	/**
	 * Shows these groups, all expanded.
	 */
	public void showResults(List<ResultGroup> results) {
		groups.clear();
		if (results != null) {
			groups.addAll(results);
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		if (listView != null) {
			for (int i = 0; i < groups.size(); i++) {
				listView.expandGroup(i);
			}
		}
	}
}
