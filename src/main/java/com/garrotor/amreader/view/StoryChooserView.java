package com.garrotor.amreader.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.listener.OnStoryChooserListener;
import com.garrotor.amreader.model.Story;
import com.garrotor.amreader.util.AppUtils;

import java.util.ArrayList;

/**
 * Lists the stories of the page on screen under a header text, for the toolbar action that needs
 * one story (read, bookmark or share). The story picked goes to the activity that holds the view
 * (onItemDelete). For bookmarking, the bookmarked stories show checked; otherwise the stories the
 * last search found are highlighted.
 */
public class StoryChooserView extends LinearLayout {

	Context context;
	boolean searching;
	Resources resources;
	String packageName;

	private final TextView headerView;
	private final ListView listView;
	private final StoryListAdapter adapter;
	private ArrayList<Story> stories = new ArrayList<Story>();
	private OnStoryChooserListener listener;

	public StoryChooserView(Context context) {
		this(context, null);
	}

	public StoryChooserView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.resources = ReaderApplication.resources;
		this.packageName = ReaderApplication.packageName;
		if (context instanceof OnStoryChooserListener) {
			listener = (OnStoryChooserListener) context;
		}
		setOrientation(VERTICAL);
		setBackgroundColor(getResources().getColor(AppUtils.getResourceId("reader_bar_background", "color")));

		headerView = new TextView(context);
		headerView.setTextColor(Color.WHITE);
		headerView.setGravity(Gravity.CENTER);
		int padding = (int) AppUtils.dpToPx(8, context);
		headerView.setPadding(padding, padding, padding, padding);
		addView(headerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		listView = new ListView(context);
		adapter = new StoryListAdapter(this, stories);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (listener != null && position < stories.size()) {
					listener.onItemDelete(stories.get(position));
				}
			}
		});
		addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setHeaderText(String text) {
		headerView.setText(text);
	}

	public void showChooser() {
		setVisibility(VISIBLE);
	}

	public void hideChooser() {
		setVisibility(GONE);
	}

	/**
	 * isClipping: the list is for bookmarking, and each story shows checked while bookmarked (a
	 * tap toggles it).
	 */
	public void setStories(ArrayList<Story> stories, boolean isClipping) {
		this.stories = stories != null ? stories : new ArrayList<Story>();
		searching = !isClipping && SearchMenu.hasSearchResults();
		adapter.setStories(this.stories);
		listView.clearChoices();
		listView.setChoiceMode(isClipping ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
		if (isClipping) {
			for (int i = 0; i < this.stories.size(); i++) {
				Story story = this.stories.get(i);
				listView.setItemChecked(i, SearchMenu.isStoryBookmarked(story.getIssueId(), story.getId()));
			}
		}
		adapter.notifyDataSetChanged();
	}
}
