/*
 * Holds the title view of one search-result group header and the adapter that built it.
 */
package com.garrotor.amreader.pager;

import android.widget.TextView;

class SearchGroupHolder  {
	TextView groupTitle;
	final SearchResultsAdapter owner;
	
	SearchGroupHolder(SearchResultsAdapter adapter) {
		owner = adapter;
	}

}
