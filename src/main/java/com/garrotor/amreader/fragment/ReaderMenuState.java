/*
 * Names the reader menu states, from back variants to search and bookmark views.
 */
package com.garrotor.amreader.fragment;

public enum ReaderMenuState {
	STATE_TOGGLE,
	STATE_BACK,
	STATE_BACK_PDF,
	STATE_BACK_NO_TITLE,
	STATE_READER_VIEW,
	STATE_PDF_VIEW,
	STATE_SEARCH,
	STATE_CONTENT,
	STATE_BOOKMARK;
}
