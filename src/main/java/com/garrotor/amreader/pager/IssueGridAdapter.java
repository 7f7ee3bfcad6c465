/*
 * Backs a grid of issues: getView creates or recycles an IssueGridItem for each position, binds it
 * to the issue there, and records it in itemViews under that issue's id. The id-keyed methods
 * (progress, refresh, show, pause, start, state) look up that map and act only when a view is
 * registered, so calls for issues with no bound view do nothing. The preview and thumbnail path
 * lists are shared by every bound view. updateItemPaths swaps those lists and refreshes one item,
 * while replaceItemPaths changes the preview list in place and redraws the whole grid.
 */
package com.garrotor.amreader.pager;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.garrotor.amreader.loader.ContentLoader;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.view.issueitem.IssueGridItem;
import com.garrotor.amreader.view.issueitem.IssueItemView;
import com.garrotor.amreader.view.issueitem.IssueOperationListener;

import java.util.ArrayList;
import java.util.HashMap;

public class IssueGridAdapter extends BaseAdapter {
	private final String tag = this.getClass().getSimpleName();

	private Point layoutSize;
	private ArrayList<Issue> issues;
	  
	private ArrayList<String> previewPaths;
	private ArrayList<String> thumbnailPaths;
	
	private ContentLoader contentLoader;
	/**
	 * Maps each issue id to the grid view last bound to it. An entry is dropped when its view is
	 * recycled for another position.
	 */
	private HashMap<String, IssueGridItem> itemViews = new HashMap<String, IssueGridItem>();
	
	private IssueOperationListener operationListener;
	
	public IssueGridAdapter(ArrayList<Issue> issues, Point layoutSize, ArrayList<String> previews, ArrayList<String> thumbs, ContentLoader loader, IssueOperationListener listener)
	{
		this.operationListener = listener;
		this.layoutSize = layoutSize;
		this.contentLoader = loader;
		this.issues = issues;
		this.previewPaths = previews;
		this.thumbnailPaths = thumbs;
	}
	
	/**
	 * Scans the list linearly and skips null entries.
	 */
	public int indexOfIssue(String issueId)
	{
		for (int i=0; i < issues.size(); i++) {
			  if (issues.get(i) != null && issues.get(i).getId().equals(issueId))
				  return i;
		  }
		
		// A missing id gives 0, the same value as a match at the first position.
		return 0;
	}
	
	public void setItemProgress(String issueId, int state, int progress) {
		IssueItemView issueView = itemViews.get(issueId);

		if (issueView != null) {
			  issueView.updateProgress(state, progress);
		  }
	}
	
	/**
	 * Replaces the shared lists by reference, so views bound later see the new paths. Only the
	 * view registered for issueId is told to update now.
	 */
	public void updateItemPaths(String issueId, ArrayList<String> previews, ArrayList<String> thumbnails) {
		previewPaths = previews;
	    thumbnailPaths = thumbnails;
	    refreshItem(issueId);
	}
	
	/**
	 * Changes the current preview list in place, so every bound view holding that same list
	 * reference sees the new contents. Thumbnails are untouched, and a null paths argument makes
	 * addAll throw.
	 */
	public void replaceItemPaths(ArrayList<String> paths) {
		previewPaths.clear();
		previewPaths.addAll(paths);
		notifyDataSetChanged();
	}
	
	public void refreshItem(String issueId) {
		IssueItemView issueView = itemViews.get(issueId);

		if (issueView != null) {
			issueView.updateState(previewPaths, thumbnailPaths);
		}
	}
	
	@Override
	public int getCount() {
		return issues.size();
	}

	@Override
	public Object getItem(int index) {
		return issues.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(final int index, View view, final ViewGroup parent) {
		IssueGridItem issueView;
		
		// A null convertView gets a fresh item sized to layoutSize. A recycled view is cast to
		// IssueGridItem and reused as is.
		if (view == null) {
			issueView = new IssueGridItem(parent.getContext());
			issueView.setLayout(layoutSize);
			view = (View)issueView;
		} else {
			 issueView = (IssueGridItem)view;
		}
		
		// A recycled view no longer shows the issue it was registered under.
		itemViews.values().remove(issueView);

		// A null entry keeps its grid cell as an invisible placeholder and is not registered under
		// any id.
		if (issues.get(index) == null) {
			 view.setVisibility(View.INVISIBLE);
		} else {
			 view.setVisibility(View.VISIBLE);
			 Issue issue = (Issue)issues.get(index);
			 String issueId = issue.getId();
			 
			 // The view is registered under the issue it now shows, so the latest binding wins
			 // for that id.
			 if (itemViews.containsKey(issueId)) {
				 itemViews.remove(issueId);
			 }
			 
			 itemViews.put(issueId, issueView);
			 issueView.bindIssue(issue, previewPaths, thumbnailPaths, contentLoader, operationListener);
		}
		  
	    return view;
	}
	
	public void showItem(String issueId) {
		IssueItemView issueView = itemViews.get(issueId);
	
		// Flips only when the back face is not visible, so a repeated call does not flip the card
		// back again.
		if (issueView != null && issueView.backView.getVisibility() != View.VISIBLE) {
			issueView.flipCard();
		}
	}
	
	public void pauseItem(String issueId) {
	  IssueItemView issueView = itemViews.get(issueId);
	  
	  if (issueView != null) {
		  issueView.enablePrimaryButton();
	  }
	}
	  
	public int getItemState(String issueId) {
		IssueItemView view = itemViews.get(issueId);
		
		if (view != null) {
			return view.getCurrentState();
		}
		
		// Returns 0 when no view is bound to the id.
		return 0;
	}
	
	public void startItem(String issueId) {
		IssueItemView view = itemViews.get(issueId);
		
		if (view != null) {
		  view.dispatchAction();
		}
	}
}
