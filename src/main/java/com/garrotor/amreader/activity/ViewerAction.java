/*
 * Enumerates viewer actions; three of them have a separate _ONE variant.
 */
package com.garrotor.amreader.activity;

enum ViewerAction {
	ACTION_NONE, ACTION_VIEWER, ACTION_CLIPPING, ACTION_SHARING, ACTION_FONT_CHANGING, 
	ACTION_VIEWER_ONE, ACTION_CLIPPING_ONE, ACTION_SHARING_ONE
}
