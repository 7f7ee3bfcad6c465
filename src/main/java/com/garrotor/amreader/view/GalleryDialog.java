/*
 * Builds the gallery screen in code: the constructor only keeps the story, issue id and link, and
 * open() creates a top bar with the story title and a close label above a Gallery that takes the
 * remaining height. open() then picks the starting image through firstImage, fits the window with
 * refreshLayout and shows the dialog; each call to open() builds the views anew.
 */
package com.garrotor.amreader.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrotor.amreader.model.EventSender;
import com.garrotor.amreader.model.Page;
import com.garrotor.amreader.model.Story;
import com.garrotor.amreader.pager.ImageAdapter;
import com.garrotor.amreader.util.AppUtils;
import com.garrotor.amreader.util.FileUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Full-screen gallery of a story's images, opened from an "amreader:media/gallery:<x>" link of
 * its page. <x> is the index or the file name of the image shown first. Images the story download
 * put in the story's folder load from there, the others from their URLs.
 */
public class GalleryDialog extends Dialog {

	private final Story story;
	private final String issueId;
	private final String url;
	private Gallery gallery;

	public GalleryDialog(Context context, Story story, String issueId, String url) {
		super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		this.story = story;
		this.issueId = issueId;
		this.url = url;
		// The window feature has to be requested before any content is set, and open() sets the
		// content later.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public void open() {
		LinearLayout root = new LinearLayout(getContext());
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.BLACK);

		LinearLayout bar = new LinearLayout(getContext());
		bar.setGravity(Gravity.CENTER_VERTICAL);
		int padding = (int) AppUtils.dpToPx(10, getContext());
		bar.setPadding(padding, padding, padding, padding);
		TextView title = new TextView(getContext());
		title.setTextColor(Color.WHITE);
		title.setText(story != null ? story.getTitle() : "");
		bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		TextView close = new TextView(getContext());
		close.setTextColor(Color.WHITE);
		close.setText(AppUtils.getResourceId("reader_close", "string"));
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		bar.addView(close);
		root.addView(bar);

		// A missing story or image list gives an empty gallery instead of a failure; without a
		// story there is no folder to look in.
		ArrayList<EventSender> images = story != null && story.getImages() != null ? story.getImages() : new ArrayList<EventSender>();
		File folder = story != null ? new File(Page.getIssueFolder(issueId), story.getId()) : null;
		gallery = new Gallery(getContext());
		gallery.setSpacing(padding);
		// The folder path, ending in a separator, goes to the adapter only when that folder exists
		// as a directory.
		gallery.setAdapter(folder != null && folder.isDirectory()
				? new ImageAdapter(getContext(), images, folder.getPath() + "/")
				: new ImageAdapter(getContext(), images));
		gallery.setSelection(firstImage(images));
		root.addView(gallery, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		setContentView(root);
		refreshLayout();
		show();
	}

	/**
	 * Fits the dialog to the screen again, after a rotation.
	 */
	public void refreshLayout() {
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		if (gallery != null) {
			gallery.requestLayout();
		}
	}

	/**
	 * The image the link names, by index or by file name; the first one otherwise.
	 */
	private int firstImage(ArrayList<EventSender> images) {
		// The key is the text after the last colon, trimmed: "amreader:media/gallery:2" gives "2"
		// and "amreader:media/gallery:cover.jpg" gives "cover.jpg"; a null link gives "", which
		// fails to parse and matches no name, so 0 is returned.
		String key = url == null ? "" : url.substring(url.lastIndexOf(':') + 1).trim();
		try {
			int index = Integer.parseInt(key);
			// An index outside the list, such as 5 with three images, falls back to the first
			// image.
			return index >= 0 && index < images.size() ? index : 0;
		} catch (NumberFormatException e) {
			for (int i = 0; i < images.size(); i++) {
				String name = FileUtils.getFileName(images.get(i).getImageUrl());
				// Both sides are cut to their last URL segment, so a key given as a full URL still
				// matches by file name.
				if (name != null && !key.isEmpty() && name.equals(FileUtils.getFileName(key))) {
					return i;
				}
			}
		}
		return 0;
	}
}
