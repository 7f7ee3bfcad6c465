/*
 * Shows the storage screen: a list backed by StorageAdapter over ReaderApplication's storage data,
 * with the total-size TextView also passed to the adapter. The total labels are coloured with
 * AppConfig.textColor. The list is fixed at 500 dp wide, centred horizontally, placed below the
 * header and given a 40 px bottom margin.
 */
package com.garrotor.amreader.settings;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.ReaderActivity;
import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.util.AppUtils;

public class StorageFragment extends Fragment {
	private ListView listView;
	private TextView totalSizeText;
	private StorageAdapter storageAdapter;
	private TextView titleTotal, totalLabel;

	/**
	 * Computed when the fragment is constructed, so ReaderActivity.density must already be set.
	 * For example, density 2 gives 1000 px.
	 */
	private int listWidth = (int) (500.0F * ReaderActivity.density);
    private TextView headerTitle;

	public StorageFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle bundle) {

		View view = inflater.inflate(
				ReaderApplication.resources.getIdentifier(
						"newui_storage_fragment_temp", "layout",
						ReaderApplication.packageName), parent, false);

		listView = (ListView) view.findViewById(ReaderApplication.resources
				.getIdentifier("storage_list", "id",
						ReaderApplication.packageName));
		totalSizeText = (TextView) view
				.findViewById(ReaderApplication.resources.getIdentifier(
						"storage_total_size", "id",
						ReaderApplication.packageName));
		totalLabel = (TextView) view.findViewById(AppUtils
				.getResourceId("storage_total_txt", "id"));
		titleTotal = (TextView) view.findViewById(AppUtils
				.getResourceId("title_total", "id"));

		// All three labels use the same value, so a colour that does not parse (including "#null"
		// when the value is null) throws at the first call and leaves all three in the layout's
		// colours.
		try {
			titleTotal.setTextColor(Color.parseColor("#" + AppConfig.textColor));
			totalLabel.setTextColor(Color.parseColor("#" + AppConfig.textColor));
			totalSizeText.setTextColor(Color.parseColor("#"
					+ AppConfig.textColor));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The header title is optional in the layout, so it is looked up only when present.
		if (view.findViewById(ReaderApplication.resources.getIdentifier(
				"headerTitle", "id", ReaderApplication.packageName)) != null) {
			headerTitle = (TextView) view.findViewById(ReaderApplication.resources.getIdentifier(
					"headerTitle", "id", ReaderApplication.packageName));
			headerTitle.setSelected(true);

		}

		// These are RelativeLayout params, so the list's parent in the inflated layout must be a
		// RelativeLayout.
		android.widget.RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(
				listWidth, ViewGroup.LayoutParams.MATCH_PARENT);
		listParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
		// The list sits below the view with id ln_header, which must be a sibling in the same
		// RelativeLayout.
		listParams.addRule(
				RelativeLayout.BELOW,
				ReaderApplication.resources.getIdentifier(
						"ln_header", "id", ReaderApplication.packageName));
		// The bottom margin is 40 raw pixels and is not scaled by density.
		listParams.setMargins(0, 0, 0, 40);
		
		listView.setLayoutParams(listParams);

		// The adapter receives the total-size TextView as well as the list data.
		storageAdapter = new StorageAdapter(getActivity(), ReaderApplication
				.getInstance().getStorage(), totalSizeText);
		listView.setAdapter(storageAdapter);

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}
