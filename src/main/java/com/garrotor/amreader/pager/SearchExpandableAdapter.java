package com.garrotor.amreader.pager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.loader.ContentLoader;
import com.garrotor.amreader.model.ResultGroup;
import com.garrotor.amreader.model.Story;
import com.garrotor.amreader.util.AppUtils;
import com.garrotor.amreader.util.FileUtils;
import com.garrotor.amreader.view.MagicImageView;

import java.util.List;

/**
 * Groups are ResultGroups shown as issue-name headers; the children are each group's Story
 * results.
 */
public class SearchExpandableAdapter extends BaseExpandableListAdapter {

    private Context context;
    private List<ResultGroup> groups;
    private boolean flag;
    private boolean isTablet;
    private ContentLoader imageLoader;
    Bitmap defaultBitmap;

    public SearchExpandableAdapter(Context context, List<ResultGroup> groups, boolean flag) {
        this.context = context;
        this.flag = flag;
        this.groups = groups;
        this.isTablet = ReaderApplication.getInstance().isTablet();
        int imageHeight = ((220 * ReaderApplication.getInstance().getScreenHeight()) / 2560);
        imageLoader = new ContentLoader(this.context);
        // Decoded once and shared by every child row.
        defaultBitmap = BitmapFactory.decodeResource(this.context.getResources(), AppUtils.getAttrResourceId(context, "defaulte_thumbnail_2x", "attr"));
    }

    public String getChildText(int groupPosition, int childPosition) {
        // Returns "" for a group with no stories. Otherwise childPosition must be within range, or
        // get throws.
        return groups.get(groupPosition).getStories().size() > 0 ? ((Story) groups.get(groupPosition).getStories().get(childPosition)).getText() : "";
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getChildText(groupPosition, childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        Story item = new Story();
        try {
            item = (Story) groups.get(groupPosition).getStories().get(childPosition);
            ChildViewHolder itemViewHolder;
            // Child views are looked up once per inflated row and cached in its tag for recycled
            // rows.
            if (convertView == null) {
                itemViewHolder = new ChildViewHolder();
                LayoutInflater inflater = LayoutInflater.from(context);
                int layoutId = ReaderApplication.resources.getIdentifier("item_search_child", "layout", ReaderApplication.packageName);
                convertView = inflater.inflate(layoutId, parent, false);
                int storyNameId = ReaderApplication.resources.getIdentifier("tv_search_child_story_name", "id", ReaderApplication.packageName);
                itemViewHolder.storyName = (TextView) convertView.findViewById(storyNameId);
                int sessionNameId = ReaderApplication.resources.getIdentifier("tv_search_child_session_name", "id", ReaderApplication.packageName);
                itemViewHolder.sessionName = (TextView) convertView.findViewById(sessionNameId);
                int imgId = ReaderApplication.resources.getIdentifier("img_thumb_search_child", "id", ReaderApplication.packageName);
                itemViewHolder.thumbnail = (MagicImageView) convertView.findViewById(imgId);
                itemViewHolder.thumbnail.setVisibility(View.VISIBLE);
                convertView.setTag(itemViewHolder);
            } else {
                itemViewHolder = (ChildViewHolder) convertView.getTag();
            }
            // Reset to the default first, so a recycled row does not keep the previous story's
            // thumbnail while the new one loads.
            itemViewHolder.thumbnail.setImageBitmap(defaultBitmap);
            itemViewHolder.storyName.setText(item.getTitle());
            itemViewHolder.sessionName.setText(item.getSectionName());
            // thumbnailPathFormat takes issue id, story id and the file name from the thumbnail
            // URL. A copy already on disk is loaded from there; otherwise the remote URL is used.
            String filePath = String.format(ReaderApplication.thumbnailPathFormat, item.getIssueId(), item.getStoryId(), FileUtils.getFileName(item.getThumbnailUrl()));
            if (FileUtils.fileExists(filePath)) {
                imageLoader.displayImage(filePath, itemViewHolder.thumbnail, true);
            } else {
                imageLoader.displayImage(item.getThumbnailUrl(), itemViewHolder.thumbnail, true);
            }
        } catch (Exception e) {
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A null or empty group list reports no children.
        if (groups != null && groups.size() > 0) {
            return groups.get(groupPosition).getStories().size();
        }
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        // A null group list counts as empty.
        return groups != null ? groups.size() : 0;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ResultGroup item = new ResultGroup();
        try {
            // A position past the end returns the recycled view unchanged.
            if (groupPosition > groups.size() - 1) {
                return convertView;
            }
            item = groups.get(groupPosition);
            if (item == null) {
                return convertView;
            }
            GroupViewHolder itemViewHolder;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                int mainLayout = ReaderApplication.resources.getIdentifier("item_search_group", "layout", ReaderApplication.packageName);
                convertView = inflater.inflate(mainLayout, parent, false);
                itemViewHolder = new GroupViewHolder();
                int issueNameId = ReaderApplication.resources.getIdentifier("tv_search_group_issue_name", "id", ReaderApplication.packageName);
                itemViewHolder.issueName = (TextView) convertView.findViewById(issueNameId);
                convertView.setTag(itemViewHolder);
            } else {
                itemViewHolder = (GroupViewHolder) convertView.getTag();
            }
            itemViewHolder.issueName.setText(item.getIssueName());
            // A group whose issue name is empty hides its header row; a recycled row shows again
            // for a named group. A null name throws and is swallowed below.
            if (item.getIssueName().equals("")) {
                convertView.setVisibility(View.GONE);
            } else {
                convertView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
        }
        return convertView;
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
