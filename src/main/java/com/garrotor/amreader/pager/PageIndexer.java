/*
 * Maps a page number to the index passed to the PDF view's setCurrentPage.
 */
package com.garrotor.amreader.pager;

public interface PageIndexer {
	public int pageToIndex(int page);
}
