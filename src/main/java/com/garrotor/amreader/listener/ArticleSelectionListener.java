/*
 * Told when an article is selected, receiving that article.
 */
package com.garrotor.amreader.listener;

import com.garrotor.amreader.model.Article;

public interface ArticleSelectionListener {
    public void onPageSelected(final Article article);
}
