package com.garrotor.amreader.settings;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrotor.amreader.ReaderApplication;

/**
 * The terms of service or the privacy policy in a dialog: a PolicyFragment, given this dialog's
 * TAG_DATA_TYPE argument ("TAG_TERMS" or "TAG_PRIVACY"), shown inside it.
 */
public class InfoDialogFragment extends DialogFragment implements View.OnClickListener {

	public InfoDialogFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(ReaderApplication.resources.getIdentifier(
				"info_dialog", "layout", ReaderApplication.packageName), container, false);
		view.findViewById(ReaderApplication.resources.getIdentifier(
				"info_close", "id", ReaderApplication.packageName)).setOnClickListener(this);

		// A restored dialog gets its page back from the child fragment manager.
		if (savedInstanceState == null) {
			PolicyFragment page = new PolicyFragment();
			Bundle args = new Bundle();
			args.putString("TAG_DATA_TYPE", getArguments() == null ? null
					: getArguments().getString("TAG_DATA_TYPE"));
			page.setArguments(args);
			getChildFragmentManager().beginTransaction().replace(
					ReaderApplication.resources.getIdentifier("info_content_frame", "id",
							ReaderApplication.packageName), page, "policy").commit();
		}
		return view;
	}

	@Override
	public void onClick(View v) {
		dismiss();
	}
}
