package com.garrotor.amreader.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.Toast;

import com.garrotor.amreader.util.AppUtils;

/**
 * A post to share: the text of argument TAG_SHARED_TEXT, which the reader may edit, and the image
 * of TAG_SHARED_IMAGE. Share posts it to the network with the user's saved sign-in (see the
 * subclasses); here it is handed, with the image's link added, to the apps that share text
 * (ACTION_SEND).
 */
abstract class SocialShareDialog extends DialogFragment {

	/**
	 * The name of the title string.
	 */
	abstract String title();

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments() != null ? getArguments() : new Bundle();
		final String image = args.getString("TAG_SHARED_IMAGE");
		final EditText text = new EditText(getActivity());
		text.setText(args.getString("TAG_SHARED_TEXT"));
		return new AlertDialog.Builder(getActivity())
				.setTitle(AppUtils.getResourceId(title(), "string"))
				.setView(text)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(AppUtils.getResourceId("reader_share_send", "string"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						share(text.getText().toString(), image);
					}
				})
				.create();
	}

	/** Shares the post; image is null or empty when there is none. */
	void share(String post, String image) {
		if (image != null && !image.isEmpty()) {
			post += " " + image;
		}
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, post);
		try {
			getActivity().startActivity(Intent.createChooser(share, getString(AppUtils.getResourceId(title(), "string"))));
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tells how posting went: failure null for a post made, else the network's reason (which may
	 * be empty).
	 */
	static void showPosted(Context context, String network, String failure) {
		String name = context.getString(AppUtils.getResourceId(network, "string"));
		String message = failure == null
				? context.getString(AppUtils.getResourceId("social_posted", "string"), name)
				: context.getString(AppUtils.getResourceId("social_post_failed", "string"), name, failure);
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
}
