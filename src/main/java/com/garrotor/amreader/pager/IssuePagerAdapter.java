/*
 * Supplies ViewPager pages for a list of issues. Position 0 is always a sign-in page, and every
 * later position shows the issue at that index. instantiateItem builds a new view for each page,
 * registers it in itemViews by issue id (the sign-in page under "-1"), and adds it to the pager.
 * destroyItem only removes the view from the pager, so its map entry remains. The id-keyed methods
 * act on whatever view is registered for the id and do nothing otherwise. The shared preview and
 * thumbnail lists can be swapped, after which preloadRange refreshes the items around the current
 * position.
 */
package com.garrotor.amreader.pager;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.garrotor.amreader.dispatch.HandlerDispatcher;
import com.garrotor.amreader.loader.ContentLoader;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.view.issueitem.IssueItemView;
import com.garrotor.amreader.view.issueitem.IssueOperationListener;
import com.garrotor.amreader.view.issueitem.IssuePagerItem;
import com.garrotor.amreader.view.issueitem.SignInIssueItem;

import java.util.ArrayList;
import java.util.HashMap;

public class IssuePagerAdapter extends PagerAdapter {
	  private final String tag = this.getClass().getSimpleName();

	  private ArrayList<Issue> issues;
	  private ArrayList<String> previewPaths;
	  private ArrayList<String> thumbnailPaths;
	  
	  private Point layoutSize;
	  private HashMap<String, IssuePagerItem> itemViews = new HashMap<String, IssuePagerItem>();
	  
	  private IssueOperationListener operationListener;
	  private HandlerDispatcher dispatchController;
	  private ContentLoader contentLoader;
	  
	  public IssuePagerAdapter(Context context, Point layoutSize, ArrayList<Issue> issues, ArrayList<String> previews, ArrayList<String> thumbs, boolean isOptimized, IssueOperationListener listener, ContentLoader contentLoader, HandlerDispatcher dispatchController) 
	  {
		  this.layoutSize = layoutSize;
		  this.issues = issues;
		  this.operationListener = listener;
		  this.dispatchController = dispatchController;
		  
		  previewPaths = previews;
		  thumbnailPaths = thumbs;
		  this.contentLoader = contentLoader;
	  }
	  
	  /**
	   * Refreshes the registered items from position-loadOffset to position+loadOffset, clamped to
	   * 1..getCount()-1 so the sign-in page at 0 is skipped. Example: position 3, loadOffset 2 and
	   * 5 issues give 1..5, and 5 is clamped to 4.
	   */
	  private void preloadRange(int loadOffset, int position) {
		if (issues == null) {
			return;
		}
		
		int minIndex = position - loadOffset;
		int maxIndex = position + loadOffset;

		// With an empty list maxIndex becomes -1, which is below minIndex 1, so the loop runs zero
		// times.
		maxIndex = maxIndex > getCount() - 1 ? getCount() - 1 : maxIndex;
		minIndex = minIndex < 1 ? 1 : minIndex;
		
		for(int i = minIndex; i <= maxIndex; i++) {
			// A null entry has no item to refresh, as instantiateItem registers none for it.
			if (issues.get(i) != null) {
				refreshItem(issues.get(i).getId());
			}
		}
	}

	@Override
	  public Object instantiateItem(ViewGroup container, final int position) 
	  {
		IssuePagerItem itemView = null;

		// Position 0 ignores issues.get(0) and shows a sign-in item carrying a placeholder issue.
		// It is registered under that issue's id so id-keyed calls can reach it.
		if (position == 0) {
			final SignInIssueItem signInView = new SignInIssueItem(container.getContext());
			itemView = signInView;
			signInView.setLayout(layoutSize);
			signInView.setController(dispatchController);

			Issue tempIssue = new Issue();
			tempIssue.setId("-1");
			tempIssue.setTitle("Sign-in layout");
			
			signInView.setData(tempIssue);

			// Removing and then putting replaces any older view for the id, which has the same net
			// effect as a plain put.
			if (itemViews.containsKey(tempIssue.getId()))
			{
				itemViews.remove(tempIssue.getId());
				itemViews.put(tempIssue.getId(), itemView);
			}
			else
				itemViews.put(tempIssue.getId(), itemView);
			
			
			signInView.setOnIssueOperation(operationListener);
			((ViewPager) container).addView(itemView);
		} else {
			IssuePagerItem issueView = new IssuePagerItem(container.getContext());
			issueView.setLayout(layoutSize);
			Issue publication = issues.get(position);

			// For a null issue, an unbound IssuePagerItem is still returned, but it is neither
			// registered nor added to the container.
			if (publication != null) {
			
				if (itemViews.containsKey(publication.getId()))
				{
					itemViews.remove(publication.getId());
					itemViews.put(publication.getId(), issueView);
				}
				else
					itemViews.put(publication.getId(), issueView);

			
				issueView.bindIssue(publication, previewPaths, thumbnailPaths, this.contentLoader, operationListener);
				issueView.attachPager((ViewPager) container, position);
				
				((ViewPager) container).addView(issueView);
			}   
			itemView = issueView;
		}
		
	    return itemView;
	  }
	  
	  @Override
	  public void destroyItem(ViewGroup container, int position, Object object) 
	  {
		  // Only detaches the view from the pager. Its itemViews entry stays, so id-keyed calls
		  // still reach the detached view until instantiateItem registers a new one for that id.
		  View view = (View)object;
		  ((ViewPager) container).removeView(view); 
	  }
	   
	  public void refreshItem(String issueId) {
		  IssueItemView issueView = itemViews.get(issueId);
		  
		  if (issueView != null) {
			  issueView.updateState(previewPaths, thumbnailPaths);
		  }
	  }
	  
	  public void setItemProgress(String issueId, int state, int progress) {
		  IssueItemView issueView = itemViews.get(issueId);
		  
		  if (issueView != null) {
			  issueView.updateProgress(state, progress);
		  }
	  }
	  
	  public void attachItemPager(String issueId, ViewPager viewPager, int position) {
		  IssuePagerItem issueView = itemViews.get(issueId);
		  
		  if (issueView != null) {
			  issueView.attachPager(viewPager, position);
		  }
	  }
	  
	  /**
	   * Swaps both shared lists by reference and updates only the view registered for issueId.
	   */
	  public void updateItemPaths(String issueId, ArrayList<String> previews, ArrayList<String> thumbs) {
		  previewPaths = previews;
		  thumbnailPaths = thumbs;
		  refreshItem(issueId);
	  }
	  
	  /**
	   * Swaps only the preview list, asks the pager to redraw, and then refreshes the items within
	   * loadOffset of position.
	   */
	  public void updatePathsAndPreload(ArrayList<String> paths, int loadOffset, int position) {
		  previewPaths = paths;
		  super.notifyDataSetChanged();
		  preloadRange(loadOffset, position);
	  }

	  @Override
	  public boolean isViewFromObject(View view, Object obj) 
	  {
	    // Each page object is the view itself, because instantiateItem returns the view it added.
	    return view == ((View) obj);
	  }
	   
	  @Override
	  public int getCount() 
	  {
	    return issues.size();
	  }
	  
	  public void resetItem(String issueId) {
		  IssuePagerItem issueView = itemViews.get(issueId);
		  
		  if (issueView != null) {
			  issueView.reset();
		  }
	  }
	  
	  public void showItem(String issueId) {
		  IssueItemView issueView = itemViews.get(issueId);
		  
		  if(issueView != null && issueView.backView.getVisibility() != View.VISIBLE)
		  {
			  issueView.flipCard();
		  }
	  }
	  
	  /**
	   * Scans linearly and skips null entries. A missing id gives 0, which is the sign-in
	   * position.
	   */
	  public int indexOfIssue(String issueId) {
		  for (int i=0; i < issues.size(); i++) {
			  if (issues.get(i) != null && issues.get(i).getId().equals(issueId)) {
				  return i;
			  }
		  }
		  
		  return 0;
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
		  
		  return 0;
	  }
	  
	  public void startItem(String issueId) {
		  IssueItemView view = itemViews.get(issueId);
		  
		  if (view != null) {
			  view.dispatchAction();
		  }
	  }
}
