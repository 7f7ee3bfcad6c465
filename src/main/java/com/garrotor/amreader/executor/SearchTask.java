package com.garrotor.amreader.executor;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.fragment.BaseMenuFragment;
import com.garrotor.amreader.fragment.BookmarkMenuFragment;
import com.garrotor.amreader.listener.ContentLoader;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.model.ResultGroup;
import com.garrotor.amreader.model.Story;
import com.garrotor.amreader.util.AppUtils;
import com.garrotor.amreader.view.SearchMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills a menu panel's list. For the bookmark panel: the issue's bookmarks whose name holds the
 * query (all of them for ""), read from the database off the main thread. For the other panels:
 * the stories the backend finds for the query (ApiRequest.search), one group per issue, which
 * also become SearchMenu's last search; an empty query finds nothing and asks nothing. The groups
 * reach the panel's showResults on the main thread.
 */
public class SearchTask implements ContentLoader {

	private final Context context;
	private final BaseMenuFragment menu;

	public SearchTask(Context context, BaseMenuFragment menu) {
		this.context = context;
		this.menu = menu;
	}

	public void search(String query, final Issue issue) {
		final String text = query == null ? "" : query.trim();
		if (menu instanceof BookmarkMenuFragment) {
			new AsyncTask<Void, Void, List<ResultGroup>>() {
				@Override
				protected List<ResultGroup> doInBackground(Void... params) {
					List<ResultGroup> groups = new ArrayList<ResultGroup>();
					if (issue != null) {
						ArrayList<Story> bookmarks = ReaderApplication.database.searchBookmarks(issue.getId(), text);
						if (bookmarks != null && !bookmarks.isEmpty()) {
							ResultGroup group = new ResultGroup();
							group.setIssueId(issue.getId());
							group.setIssueTitle(issue.getName());
							group.setStories(bookmarks);
							groups.add(group);
						}
					}
					return groups;
				}

				@Override
				protected void onPostExecute(List<ResultGroup> groups) {
					menu.showResults(groups);
				}
			}.execute();
		} else if (text.isEmpty()) {
			SearchMenu.setSearchResults(null);
			menu.showResults(new ArrayList<ResultGroup>());
		} else {
			new ApiRequest(this).search(text);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void loadContent(ApiRequest apiRequest, RequestResult requestResult) {
		List<ResultGroup> groups = new ArrayList<ResultGroup>();
		if (requestResult.isSuccess() && requestResult.getData() instanceof List) {
			groups = (List<ResultGroup>) requestResult.getData();
		} else {
			Toast.makeText(context, AppUtils.getResourceId("search_failed", "string"), Toast.LENGTH_SHORT).show();
		}
		SearchMenu.setSearchResults(groups);
		menu.showResults(groups);
	}
}
