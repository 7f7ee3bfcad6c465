package com.garrotor.amreader.fragment;

import com.garrotor.amreader.model.Article;

import java.util.ArrayList;

/**
 * HomeActivity's reader under SlidingMenuItems.VIEWER in text mode: the stories as text,
 * one page each, ending on the thanks page. It opens like PageViewerFragment, with the same
 * arguments.
 */
public class TextViewerFragment extends PageViewerFragment {

	/** Only the story pages and the thanks page: no covers or ads. */
	@Override
	ArrayList<Article> pages(ArrayList<Article> all) {
		ArrayList<Article> stories = new ArrayList<>();
		for (Article article : all) {
			if (article.isStory() || article.isThanksPage()) {
				stories.add(article);
			}
		}
		return stories;
	}
}
