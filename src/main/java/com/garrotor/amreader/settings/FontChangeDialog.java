/*
 * Shows the text sizes as a single-choice list with the current size checked. A tap saves the
 * chosen size, passes it on, and closes the dialog. onStart and onDismiss bracket the time the
 * dialog is showing with setFlag(true) and setFlag(false).
 */
package com.garrotor.amreader.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.garrotor.amreader.listener.OnFontChangeListener;
import com.garrotor.amreader.util.AppUtils;
import com.garrotor.amreader.view.AMReaderView;

/**
 * Lets the reader pick the story text size: small, medium or large (sizes 1 to 3). The size is
 * saved for the next start and given to the activity (setIntValue), which is also told while the
 * dialog shows (setFlag).
 */
public class FontChangeDialog extends DialogFragment {

	/**
	 * SIZES and LABELS are parallel arrays: row i shows LABELS[i] and stands for SIZES[i], so both
	 * must keep the same length and order.
	 */
	private static final int[] SIZES = { 1, 2, 3 };
	private static final String[] LABELS = { "reader_font_small", "reader_font_medium", "reader_font_large" };

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		CharSequence[] labels = new CharSequence[LABELS.length];
		// Stays -1, which checks no row, when AMReaderView.fontSize matches none of SIZES, for
		// example a size of 4.
		int checked = -1;
		for (int i = 0; i < LABELS.length; i++) {
			labels[i] = getString(AppUtils.getResourceId(LABELS[i], "string"));
			if (SIZES[i] == AMReaderView.fontSize) {
				checked = i;
			}
		}
		return new AlertDialog.Builder(getActivity())
				.setTitle(AppUtils.getResourceId("reader_font_title", "string"))
				.setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the tapped row's index, so the third row, "reader_font_large",
						// gives size 3.
						int size = SIZES[which];
						new SettingsStore(getActivity()).setFontSize(size);
						if (listener() != null) {
							listener().setIntValue(size);
						}
						dismiss();
					}
				})
				.create();
	}

	@Override
	public void onStart() {
		super.onStart();
		if (listener() != null) {
			listener().setFlag(true);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (listener() != null) {
			listener().setFlag(false);
		}
	}

	/**
	 * Null when the activity doesn't implement OnFontChangeListener or the fragment has no
	 * activity, so every caller checks for null first.
	 */
	private OnFontChangeListener listener() {
		return getActivity() instanceof OnFontChangeListener ? (OnFontChangeListener) getActivity() : null;
	}
}
