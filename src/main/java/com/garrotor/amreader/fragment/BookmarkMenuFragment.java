/*
 * Shows the bookmarked stories of one issue in an expandable list and opens a tapped story through
 * the host activity. onAttach stores the context, resources and package name and requires the
 * activity to be a TextInputListener. onCreateView inflates the layout by name and loads the issue
 * from the application cache. It then calls showBookmarkMenu, which builds the adapter over the
 * inherited groups list and ends with loadBookmarks, a SearchTask with an empty query for that
 * issue. Static helpers check and toggle bookmarks in the application database and record each
 * change in the cache.
 */
package com.garrotor.amreader.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.executor.SearchTask;
import com.garrotor.amreader.listener.TextInputListener;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.model.ResultGroup;
import com.garrotor.amreader.model.Story;
import com.garrotor.amreader.pager.SearchExpandableAdapter;

import java.util.ArrayList;
import java.util.List;

public class BookmarkMenuFragment extends BaseMenuFragment {

    static final String TAG = BookmarkMenuFragment.class.getSimpleName();
    ProgressBar progressBar;
    TextInputListener itemListener;
    InputMethodManager inputMethodManager;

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

        // The context comes from getActivity rather than the parameter; resources and packageName
        // are needed by every getIdentifier lookup in onCreateView, so onAttach must run first.
        context = getActivity();
        resources = context.getResources();
        packageName = context.getPackageName();

        flag = false;

        try {
            itemListener = (TextInputListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement IStoryItemSelected");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Resources are found by name at run time; a name that is missing gives id 0, and
        // inflating that throws.
        rootView = inflater.inflate(resources.getIdentifier("bookmark_menu", "layout", packageName), null);
        // getArguments() must be non-null and hold "issueId"; loadIssue has to run before
        // showBookmarkMenu because loadBookmarks passes issue to the search.
        loadIssue(getArguments().getString("issueId"));
        showBookmarkMenu();
        initOptionalViews();
        return rootView;
    }

    /**
     * Returns the same groups list the adapter was built over.
     */
    @Override
    public List getItems() {
        return getGroups();
    }

    private void showBookmarkMenu() {
        listView = (ExpandableListView) rootView.findViewById(resources.getIdentifier("expandable_bookmark_menu", "id", packageName));
        progressBar = (ProgressBar) rootView.findViewById(resources.getIdentifier("progress_bar_bookmark_menu", "id", packageName));
        // The adapter is given the inherited groups list, so loadBookmarks clearing that list
        // changes what it shows.
        adapter = new SearchExpandableAdapter(context, groups, flag);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Needs listView, which is assigned a few lines above.
        setChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                ArrayList<ResultGroup> resultGroups = getGroups();
                List stories = resultGroups.get(groupPosition).getStories();

                // A group with no stories ignores the tap.
                if (stories == null || stories.size() <= 0) {
                    return false;
                }
                Log.d(TAG, "mSearchMenu, onChildClick : " + ((Story) stories.get(childPosition)).getArticleId() + "-" + ((Story) stories.get(childPosition)).getTitle());
                // For pageIndexes "12,13" the story opens at "12"; for "" split returns one empty
                // string, so the length check falls through and "0" is sent.
                Story story = (Story) stories.get(childPosition);
                String storyIssueId = story.getIssueId();
                String articleId = story.getArticleId();
                // Open the story at its first listed page, or page 0 when none is given
                if (story.getPageIndexes() != null && story.getPageIndexes().split(",") != null && story.getPageIndexes().split(",").length > 0 && story.getPageIndexes().split(",")[0].length() > 0)
                    itemListener.onTextEntered(storyIssueId, articleId, story.getPageIndexes().split(",")[0]);
                else
                    itemListener.onTextEntered(storyIssueId, articleId, "0");

                // Returns false even after opening a story, so the click is reported as not
                // consumed.
                return false;
            }
        });
        // Asks the parent not to intercept touches and consumes every touch the root view
        // receives.
        rootView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
        });

        flag = false;
        Log.d(TAG, "show bookmark");
        loadBookmarks();
        listView.setVisibility(View.VISIBLE);
    }

    public static boolean hasBookmark(String aIssueId, String aStoryId) {
        // Delegates straight to the application database.
        return ReaderApplication.database.hasBookmark(aIssueId, aStoryId);
    }

    /**
     * Returns true only when a bookmark is newly saved and saveBookmark reports success; removing
     * returns false, and a story missing from the database changes nothing and returns false.
     */
    public static boolean toggleBookmark(String aIssueId, String aStoryId) {

        boolean result = false;


        if (hasBookmark(aIssueId, aStoryId)) {
            ReaderApplication.database.deleteBookmarkByStory(aIssueId, aStoryId);
            // Both branches put a value under the issue id key: the story id after a removal, the
            // Story after a save.
            ReaderApplication.getCache().put(aIssueId, aStoryId);
        } else {
            // The story is looked up by story id alone; the issue id saved with the bookmark is
            // the argument, not the story's own.
            Story story = ReaderApplication.database.getStoryById(aStoryId);
            if (story != null) {
                result = ReaderApplication.database.saveBookmark(aIssueId, story.getSectionId(), story.getArticleId(), story.getThumbnailUrl(), story.getHeadline(), story.getSectionName(), story.getColor(), story.getPageIndexes(), story.getOrder());
                ReaderApplication.getCache().put(aIssueId, story);
            }
        }



        return result;
    }

    private void initOptionalViews() {

    }

    public ArrayList<ResultGroup> getGroups() {
        // Casts the inherited groups list; it throws ClassCastException if groups is another List
        // type.
        return ((ArrayList<ResultGroup>) groups);
    }


    public void setChildClickListener(ExpandableListView.OnChildClickListener aOnChildClickListener) {
        listView.setOnChildClickListener(aOnChildClickListener);
    }

    public void loadIssue(String issueId) {
        // Reads only the cache under "issue" plus the id; on a miss issue becomes null, with no
        // download fallback.
        issue = (Issue) ReaderApplication.getCache().get("issue" + issueId);
    }

    public void loadBookmarks() {
        Log.d("SearchMenu", "fillDatatoBookmarkMenu");
        // Clearing and resetting the adapter makes the list show empty until the search fills it.
        groups.clear();
        listView.setAdapter(adapter);

        groups.clear();
        // Any exception from creating or starting the search is printed and swallowed, leaving the
        // list empty.
        try {
            SearchTask searchTask = new SearchTask(context, this);
            searchTask.search("", issue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
