/*
 * Shows the how-to pages in a dialog without a title. onCreateView inflates the dialog layout,
 * routes its close button to onClick, and puts a new HowToContainerFragment into the content frame
 * only on first creation.
 */
package com.garrotor.amreader.settings;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrotor.amreader.ReaderApplication;

/**
 * The how-to pages in a dialog: a HowToContainerFragment shown inside it.
 */
public class HowToUseDialogFragment extends DialogFragment implements View.OnClickListener {

	public HowToUseDialogFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setStyle only takes effect before the dialog is built, so it belongs in onCreate rather
		// than onCreateView.
		setStyle(STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(ReaderApplication.resources.getIdentifier(
				"how_to_use_dialog", "layout", ReaderApplication.packageName), container, false);
		view.findViewById(ReaderApplication.resources.getIdentifier(
				"how_to_use_close", "id", ReaderApplication.packageName)).setOnClickListener(this);

		// A restored dialog gets its pages back from the child fragment manager.
		if (savedInstanceState == null) {
			getChildFragmentManager().beginTransaction().replace(
					ReaderApplication.resources.getIdentifier("how_to_use_content_frame", "id",
							ReaderApplication.packageName), new HowToContainerFragment(), "howto")
					.commit();
		}
		return view;
	}

	@Override
	public void onClick(View v) {
		// Only the close button is given this listener, so any click here closes the dialog.
		dismiss();
	}
}
