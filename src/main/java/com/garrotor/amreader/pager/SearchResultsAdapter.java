/*
 * Feeds an expandable list with search results: each ResultGroup is a header row, and each of its
 * stories is a child row with a title, a section name, a thumbnail and one icon. In bookmark mode
 * the icon marks stories that have a bookmark. In any other mode it is a share icon, shown only on
 * the row whose story id matches the holder passed to setSelectedChild. A thumbnail loads through
 * the local URL format when its file exists on disk, otherwise from the story's own URL. Rows are
 * recycled through holders kept in view tags.
 */
package com.garrotor.amreader.pager;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrotor.amreader.ReaderActivity;
import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.loader.ContentLoader;
import com.garrotor.amreader.fragment.BookmarkMenuFragment;
import com.garrotor.amreader.model.ResultGroup;
import com.garrotor.amreader.model.Story;
import com.garrotor.amreader.util.FileUtils;
import com.garrotor.amreader.view.ImageViewRounded;
import com.garrotor.amreader.view.SlidingMenuItems;

import java.util.List;

public class SearchResultsAdapter extends BaseExpandableListAdapter {

	private boolean isPhone;
	private Context context;
	private String mode;
	private ContentLoader imageLoader;
	private List<ResultGroup> groups;

	private static final String tag = SearchResultsAdapter.class.getSimpleName();
	private SearchChildHolder selectedChild;
	
	
	public SearchResultsAdapter(Context context, List<ResultGroup> data, String searchOption) {
		this.context = context;
		this.mode = searchOption;
		this.groups = data;
		isPhone = ReaderApplication.getInstance().isPhone();
		imageLoader = new ContentLoader(context);
	}
	
	/**
	 * Returns "" when the group has no stories; otherwise childPosition must fall within that
	 * group's story list.
	 */
	public String getChildName(int groupPosition, int childPosition) {
		return groups.get(groupPosition).getStories().size()> 0 ? ((Story) groups.get(groupPosition).getStories().get(childPosition)).getDisplayName() : "";
	}

	public void setSelectedChild(SearchChildHolder selectedChild) {
		this.selectedChild = selectedChild;
	}

	/**
	 * A child is represented by its display name, not by the Story object.
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return getChildName(groupPosition, childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}
	@Override
	public View getChildView(int groupPos, final int childPos, boolean isLastChild, View view, ViewGroup parent) {
		final SearchChildHolder holder ;
		// The story is read before the view is touched, so a bad position fails before any binding
		// happens.
		final Story story = (Story) groups.get(groupPos).getStories().get(childPos);

		if (view != null) {
			holder = (SearchChildHolder) view.getTag();
		} else {
			holder = new SearchChildHolder(this);
			LayoutInflater flater = LayoutInflater.from(context);
			view = flater.inflate(ReaderApplication.resources.getIdentifier("newui_item_function", "layout", ReaderApplication.packageName), null);
			holder.titleView = (TextView) view.findViewById(ReaderApplication.resources.getIdentifier("tv_search_child_story_name", "id", ReaderApplication.packageName));
			holder.sessionView = (TextView) view.findViewById(ReaderApplication.resources.getIdentifier("tv_search_child_session_name", "id", ReaderApplication.packageName));
			holder.thumb = (ImageViewRounded) view.findViewById(ReaderApplication.resources.getIdentifier("img_thumb_search_child", "id", ReaderApplication.packageName));
			holder.bookmarkIcon = (ImageView) view.findViewById(ReaderApplication.resources.getIdentifier("bookmark_item_img", "id", ReaderApplication.packageName));
			// These settings are applied only when the row is inflated; the icon's visibility is
			// set again on every bind below.
			holder.thumb.setVisibility(View.VISIBLE);
			holder.bookmarkIcon.setVisibility(View.INVISIBLE);
			// Title and section views take neither clicks nor focus, so touches are handled by the
			// list row.
			holder.sessionView.setClickable(false);
			holder.sessionView.setFocusable(false);
			holder.titleView.setClickable(false);
			holder.titleView.setFocusable(false);
			view.setTag(holder);
		}
		
		String pageString = story.getTitle();
		// Set data
		holder.titleView.setText(pageString);
		holder.sessionView.setText(story.getSectionName());
		holder.story = story;
		
		
		// The mode is compared with the bookmarks option without regard to case.
		if(mode.equalsIgnoreCase(SlidingMenuItems.BOOKMARKS)){
			// Set bookmark icon
			holder.bookmarkIcon.setImageResource(ReaderApplication.resources.getIdentifier("newui_toolbar_bookmark_hl_full", "drawable", ReaderApplication.packageName));
			// Bookmark state is looked up by issue id and story id on every bind, so a change
			// shows the next time the row is drawn.
			if (BookmarkMenuFragment.hasBookmark(story.getIssueId(), story.getStoryId())) {
				holder.bookmarkIcon.setVisibility(View.VISIBLE);
			} else {
				holder.bookmarkIcon.setVisibility(View.INVISIBLE);
			}
		} else  {
			// Set share icon
			holder.bookmarkIcon.setImageResource(ReaderApplication.resources.getIdentifier("newui_toolbar_share_hl_full", "drawable", ReaderApplication.packageName));
			// Every branch sets the visibility explicitly, because a recycled row could otherwise
			// keep the icon of its previous story.
			if (selectedChild != null) {
				// Matching is by story id, not by holder, so the mark follows the story even when
				// a different view shows it after scrolling.
				if (selectedChild.story.getStoryId().equals(holder.story.getStoryId())) {
					holder.bookmarkIcon.setVisibility(View.VISIBLE);
				}else {
					holder.bookmarkIcon.setVisibility(View.INVISIBLE);
				}
			}else {
				holder.bookmarkIcon.setVisibility(View.INVISIBLE);
			}
		}
		
		/****Set Thumbnail****/
		String localPath = String.format(ReaderApplication.thumbnailPathFormat, story.getIssueId(), story.getStoryId(), FileUtils.getFileName(story.getThumbnailUrl()));
		String urlForCache = String.format(ReaderApplication.thumbnailUrlFormat, story.getIssueId(), story.getStoryId(), FileUtils.getFileName(story.getThumbnailUrl()));
		// Both strings fill the same issue id, story id and file name into two application-wide
		// formats. When the file from the path format exists, the URL-format string goes to the
		// loader; otherwise the story's original thumbnail URL does.
		if (FileUtils.fileExists(localPath)) {
			imageLoader.displayImage(urlForCache, holder.thumb);
		} else {
			imageLoader.displayImage(story.getThumbnailUrl(), holder.thumb);
		}
		
		// Side padding is 10 density units: at a screen density of 2.0 that is 20 pixels on each
		// side, and the cast drops any fraction.
		view.setPadding((int) (10.0F * ReaderActivity.screenDensity), 0, (int) (10.0F * ReaderActivity.screenDensity), 0);
		return view;
	}
	@Override
	public int getChildrenCount(int groupPos) {
		// Returns 0 only for a null or empty group list; for a non-empty list, groupPos must be in
		// range.
		return groups != null && groups.size() > 0 ? groups.get(groupPos).getStories().size() : 0;
	}
	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}
	@Override
	public int getGroupCount() {
		return groups != null ? groups.size() : 0;
	}
	@Override
	public long getGroupId(int groupPos) {
		return groupPos;
	}
	@Override
	public View getGroupView(int groupPos, boolean isExpanded, View view, ViewGroup parent) {
		// This fresh ResultGroup is only a starting value and is replaced when groupPos is in
		// range.
		ResultGroup group = new ResultGroup();
		// An out-of-range position or a null group skips binding and goes straight to the padding
		// step with the view that was passed in.
		if(groupPos<=groups.size()-1){
			group=groups.get(groupPos);
			SearchGroupHolder holder ;
			if (group != null) {
				if (view != null) {
					holder = (SearchGroupHolder) view.getTag();
				} else {
					LayoutInflater flater = LayoutInflater.from(context);
					view = flater.inflate(ReaderApplication.resources.getIdentifier("item_search_group", "layout", ReaderApplication.packageName), null);
					holder = new SearchGroupHolder(this);
					holder.groupTitle = (TextView) view.findViewById(ReaderApplication.resources.getIdentifier("tv_search_group_issue_name", "id", ReaderApplication.packageName));
					// On phones the group title is left-aligned; otherwise the layout's own
					// gravity stays.
					if(isPhone) {
						holder.groupTitle.setGravity(Gravity.LEFT);
					}
					view.setTag(holder);
				}
				holder.groupTitle.setText(group.getName());
				// A group with an empty name still gets a row, but GONE hides it and gives it no
				// space.
				if (group.getName().equals("")) {
					view.setVisibility(View.GONE);
				} else {
					view.setVisibility(View.VISIBLE);
				}
			}
		}
		// Padding is reset on every call, including calls with reused views.
		view.setPadding(0, 0, 0, 0);
		return view;
	}
	@Override
	public boolean hasStableIds() {
		return true;
	}
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
