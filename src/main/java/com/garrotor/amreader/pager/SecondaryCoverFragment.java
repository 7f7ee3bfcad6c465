/*
 * Shows one cover image on a pager page. newInstance stores the page position in the arguments,
 * and onCreate looks that position up in PageFragmentAdapter's shared item list. onCreateView
 * builds the cover URL from the base cover URL, the issue id and the cover file name, then hands
 * it to ContentLoader.getInstance(). When the fragment is destroyed, that loader's cache is
 * cleared.
 */
package com.garrotor.amreader.pager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.loader.ContentLoader;
import com.garrotor.amreader.model.Article;
import com.garrotor.amreader.util.FileUtils;

public class SecondaryCoverFragment extends Fragment {

	/**
	 * This page's index into PageFragmentAdapter.items, set from the arguments in onCreate.
	 */
	int position;
	
	Article issue;
	
	private final String logTag = SecondaryCoverFragment.class.getSimpleName();

	/**
	 * The position goes into the arguments bundle, and onCreate() reads it back from there rather than
	 * from a field.
	 */
	public static SecondaryCoverFragment newInstance(int position) {
		SecondaryCoverFragment cvf = new SecondaryCoverFragment();
		Bundle args = new Bundle();
		args.putInt("position", position);
		cvf.setArguments(args);
		return cvf;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(ReaderApplication.resources.getIdentifier("cover_view_layout", "layout", ReaderApplication.packageName), null);
		ImageView imageView = (ImageView) view.findViewById(ReaderApplication.resources.getIdentifier("cover_image", "id", ReaderApplication.packageName));
		imageView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		// A position missing from the list leaves no page to show: the cover stays empty.
		if (issue == null) {
			return view;
		}
		// The URL is the base cover URL, "/", the issue id, "/", and the file name that FileUtils
		// takes from the cover image value.
		String sourceUrl = ReaderApplication.getInstance().getCoverBaseUrl() + "/" + issue.getIssueId() + "/" + FileUtils.getFileName(issue.getCoverImage());
		Log.d(logTag, "Cover Image Url : " + sourceUrl);
		ContentLoader.getInstance().displayImage(sourceUrl, imageView);
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments the fragment falls back to position 0.
		position = getArguments() != null ? getArguments().getInt("position") : 0;
		// Any failure of this lookup, such as a position past the end of the list or an item that
		// is not an Article, is swallowed and leaves issue null.
		try {
			issue = (Article) PageFragmentAdapter.items.get(position);
		} catch (Exception e) {
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Clears the cache of the loader returned by ContentLoader.getInstance(), the same call
		// that displayed the cover.
		ContentLoader.getInstance().clearCache();
		super.onDestroy();
	}
}
