package com.garrotor.amreader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrotor.amreader.fragment.BookmarkMenuFragment;
import com.garrotor.amreader.model.ResultGroup;
import com.garrotor.amreader.model.Story;
import com.garrotor.amreader.util.AppUtils;

import java.util.HashSet;
import java.util.List;

/**
 * The search panel's bar: a query field and a search button, which hand the trimmed query to the
 * listener as onValue("query", text). It also keeps the stories of the last search, so that the
 * story chooser can mark them, and answers whether a story is bookmarked.
 */
public class SearchMenu extends LinearLayout {

	private static final HashSet<String> searchResults = new HashSet<String>();

	private final EditTextBackEvent queryField;
	private ValueListener listener;

	public SearchMenu(Context context) {
		this(context, null);
	}

	public SearchMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		queryField = new EditTextBackEvent(context);
		queryField.setHint(AppUtils.getResourceId("search_hint", "string"));
		queryField.setSingleLine(true);
		queryField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		queryField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				submit();
				return true;
			}
		});
		addView(queryField, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		TextView searchButton = new TextView(context);
		searchButton.setText(AppUtils.getResourceId("header_search", "string"));
		int padding = (int) AppUtils.dpToPx(10, context);
		searchButton.setPadding(padding, padding, padding, padding);
		searchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
		addView(searchButton);
	}

	public void setOnSearchListener(ValueListener listener) {
		this.listener = listener;
	}

	private void submit() {
		InputMethodManager keyboard = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		keyboard.hideSoftInputFromWindow(queryField.getWindowToken(), 0);
		if (listener != null) {
			listener.onValue("query", queryField.getText().toString().trim());
		}
	}

	public static boolean isStoryBookmarked(String issueId, String storyId) {
		return BookmarkMenuFragment.hasBookmark(issueId, storyId);
	}

	/**
	 * Whether the story was found by the last search.
	 */
	public static boolean isSearchResult(String issueId, String storyId) {
		return searchResults.contains(issueId + "/" + storyId);
	}

	static boolean hasSearchResults() {
		return !searchResults.isEmpty();
	}

	/**
	 * Replaces the stories of the last search; null or an empty list clears them.
	 */
	public static void setSearchResults(List<ResultGroup> groups) {
		searchResults.clear();
		if (groups != null) {
			for (ResultGroup group : groups) {
				for (Story story : group.getStories()) {
					searchResults.add(story.getIssueId() + "/" + story.getId());
				}
			}
		}
	}
}
