/*
 * Enumerates reader actions, with ACTION_NONE meaning no action.
 */
package com.garrotor.amreader.activity;

enum ReaderAction {
 ACTION_NONE,
 ACTION_BOOKMARK,
 ACTION_FONT_CHANGING,
 ACTION_SHARING,
 ACTION_SEARCHING,
 ACTION_ABOUT,
 ACTION_CONTENT,
 ACTION_ISSUE_LIST
}
