/*
 * Shows the articles of an issue's visible sections as one expanded group and opens a tapped story
 * through the host activity. onCreate reads issueId from the arguments, onAttach requires the
 * activity to be a TextInputListener, and onCreateView inflates the layout, sets up the list and
 * then loads content. loadContent takes the issue from the application cache, or loads it through
 * DownloadDispatcher and caches it, then filters, sorts and flattens its sections into stories.
 * setupListView must run before loadContent, since showIssueGroups does nothing while
 * contentAdapter is null.
 */
package com.garrotor.amreader.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.listener.TextInputListener;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.model.ResultGroup;
import com.garrotor.amreader.model.Story;
import com.garrotor.amreader.pager.SearchExpandableAdapter;
import com.garrotor.amreader.util.DataUtil;
import com.garrotor.amreader.dispatch.DownloadDispatcher;

import java.util.ArrayList;
import java.util.List;

public class ZinioContentFragment extends BaseMenuFragment {

    String TAG = "ZinioContentMenu";
    ImageView coverImage;
    SearchExpandableAdapter contentAdapter;
    TextInputListener itemListener;

    /**
     * Maps a tapped child to its Story through the group and child positions of the list returned
     * by getItems.
     */
    ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            List resultGroups = getItems();
            List stories = ((ResultGroup) resultGroups.get(groupPosition)).getStories();

            // A group with no stories ignores the tap.
            if (stories == null || stories.size() <= 0) {
                return false;
            }

            // For pageIndexes "4,5" this passes "4"; for "" split returns one empty string and
            // that empty string is passed, since only the array length is checked.
            Story story = (Story) stories.get(childPosition);
            String storyIssueId = story.getIssueId();
            String articleId = story.getArticleId();
            // Open the story at its first listed page, or page 0 when none is given
            if (story.getPageIndexes() != null && story.getPageIndexes().split(",") != null && story.getPageIndexes().split(",").length > 0)
                itemListener.onTextEntered(storyIssueId, articleId, story.getPageIndexes().split(",")[0]);
            else
                itemListener.onTextEntered(storyIssueId, articleId, "0");

            return false;
        }
    };

    public void onMenuReady() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Uses application-wide resources and package name; this class does not store its own as
        // BookmarkMenuFragment does.
        rootView = inflater.inflate(ReaderApplication.appResources.getIdentifier("zinio_content_menu", "layout", ReaderApplication.appPackageName), null);
        // Must precede loadContent so contentAdapter exists when showIssueGroups runs.
        setupListView();
        loadContent();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only the context is stored here; resources come from ReaderApplication.
        context = getActivity();
        try {
            itemListener = (TextInputListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
        flag = false;
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments issueId keeps its inherited value.
        if (getArguments() != null)
            issueId = getArguments().getString("issueId");
    }

    void loadContent() {
        // Uses the same "issue" plus id key that BookmarkMenuFragment.loadIssue reads.
        issue = (Issue) ReaderApplication.getCache().get("issue" + issueId);
        if (issue == null) {
            // Loads only on a cache miss; a successful load is cached so later opens skip it,
            // while a null result is not cached and is retried next time.
            issue = DownloadDispatcher.getInstance().loadBook(issueId);
            if (issue != null) {
                ReaderApplication.getCache().put("issue" + issueId, issue);
            }
        }
        // An issue that can't be read leaves the list as it is.
        if (issue == null) {
            return;
        }

        // Visible sections are filtered, sorted, then flattened into one story list, placed in a
        // single ResultGroup that has only its stories set.
        ArrayList<Story> stories = DataUtil.flattenArticles(DataUtil.sortSections(DataUtil.filterVisibleSections(issue.getSections())));
        ArrayList<ResultGroup> resultGroups = new ArrayList<ResultGroup>();
        ResultGroup resultGroup = new ResultGroup();
        resultGroup.setStories(stories);
        resultGroups.add(resultGroup);
        showIssueGroups(issueId, resultGroups);
    }

    private void setupListView() {
        listView = (ExpandableListView) rootView.findViewById(ReaderApplication.appResources.getIdentifier("zinio_content_listview", "id", ReaderApplication.appPackageName));
        contentAdapter = new SearchExpandableAdapter(context, groups, flag);
        listView.setAdapter(contentAdapter);
        contentAdapter.notifyDataSetChanged();
        listView.setOnChildClickListener(childClickListener);
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
        });
    }

    public void setCoverImage(ImageView coverImage) {
        this.coverImage = coverImage;
    }

    public void showIssueGroups(String issueId, ArrayList<ResultGroup> groups) {

        // Before setupListView has run, the call is ignored and issueId is left unchanged.
        if (contentAdapter == null) {
            return;
        }

        this.issueId = issueId;
        refreshGroups(groups);
    }

    public void refreshGroups(ArrayList<ResultGroup> groups) {
        // Replaces the contents in place, so the list object handed to contentAdapter at
        // construction holds the new data; the argument must not be this.groups itself, as
        // clearing first would leave nothing to copy.
        this.groups.clear();
        this.groups.addAll(groups);
        int size = groups.size();
        // Expands every group so stories show without tapping headers; the argument's size equals
        // this.groups' size after the copy.
        for (int i = 0; i < size; i++) {
            listView.expandGroup(i);
        }

        // Notifies last, after the list is refilled and groups expanded.
        contentAdapter.notifyDataSetChanged();
    }

}
