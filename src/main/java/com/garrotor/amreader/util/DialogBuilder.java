package com.garrotor.amreader.util;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The app's dialog builder: an AlertDialog.Builder that keeps the dialog it created, so that the
 * dialog can be locked after create().
 */
public class DialogBuilder extends AlertDialog.Builder {

	private AlertDialog dialog;

	public DialogBuilder(Context context) {
		super(context);
	}

	@Override
	public AlertDialog create() {
		dialog = super.create();
		return dialog;
	}

	/** The created dialog can then only be closed by its buttons. */
	public void lockDialog() {
		if (dialog != null) {
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
		}
	}
}
