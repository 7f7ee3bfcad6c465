/*
 * Lists downloaded issues with the disk space each one takes. The constructor walks each issue's
 * folder once and keeps the byte counts in an array parallel to the issue list; getView only reads
 * that array. The sizes therefore show the disk as it was when the adapter was built.
 */
package com.garrotor.amreader.settings;

import android.support.v4.app.FragmentActivity;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.model.Issue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the storage screen: each downloaded issue with the size of its folder on the device. The
 * sum of the sizes goes into the screen's total-size view.
 */
public class StorageAdapter extends BaseAdapter {

	private final FragmentActivity activity;
	private final List<Issue> issues;
	private final long[] sizes;

	public StorageAdapter(FragmentActivity activity, List<Issue> issues, TextView totalSizeView) {
		this.activity = activity;
		// A null list becomes empty, giving no rows and a total of 0 bytes.
		this.issues = issues == null ? new ArrayList<Issue>() : issues;
		sizes = new long[this.issues.size()];
		long total = 0;
		for (int i = 0; i < sizes.length; i++) {
			// Walks every file of every issue on the calling thread; sizes[i] belongs to
			// issues.get(i).
			sizes[i] = sizeOf(new File(ReaderApplication.getInstance().getIssueDirectory(
					this.issues.get(i).getId())));
			total += sizes[i];
		}
		if (totalSizeView != null) {
			totalSizeView.setText(Formatter.formatFileSize(activity, total));
		}
	}

	/** Bytes in a file, or in all files under a folder; 0 when it is missing. */
	private static long sizeOf(File file) {
		if (file.isFile()) {
			return file.length();
		}
		long size = 0;
		// listFiles returns null for a path that is missing or can't be listed, which then counts
		// as 0. Example: a folder holding files of 100 and 250 bytes and a subfolder with one
		// 50-byte file gives 400.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				size += sizeOf(child);
			}
		}
		return size;
	}

	@Override
	public int getCount() {
		return issues.size();
	}

	@Override
	public Issue getItem(int position) {
		return issues.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// Reuses a recycled row when the list offers one, and inflates a new storage_item row only
		// otherwise.
		if (row == null) {
			row = LayoutInflater.from(activity).inflate(ReaderApplication.resources.getIdentifier(
					"storage_item", "layout", ReaderApplication.packageName), parent, false);
		}
		TextView name = (TextView) row.findViewById(ReaderApplication.resources.getIdentifier(
				"storage_issue_name", "id", ReaderApplication.packageName));
		TextView size = (TextView) row.findViewById(ReaderApplication.resources.getIdentifier(
				"storage_issue_size", "id", ReaderApplication.packageName));
		name.setText(getItem(position).getName());
		size.setText(Formatter.formatFileSize(activity, sizes[position]));
		return row;
	}
}
