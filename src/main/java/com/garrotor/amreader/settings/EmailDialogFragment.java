/*
 * Builds a mail form from the fragment's arguments and passes the edited mail to a chooser limited
 * to mail apps. onCreateDialog works out the message text, then adds the recipient, subject and
 * message fields through field() in that order. The Send button's listener reads those three
 * fields back and calls send(). The fields are final locals captured by the listener, so the
 * fragment keeps no state of its own.
 */
package com.garrotor.amreader.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.util.AppUtils;

/**
 * A mail form (recipient, subject, message) filled from the arguments TAG_EMAIL_MAILTO,
 * TAG_EMAIL_SUBJECT and TAG_SHARED_TEXT. With no shared text, a story's mail (TAG_EMAIL_STORY_TITLE
 * and TAG_EMAIL_ISSUE_NAME given) gets the app's share sentence. Send hands the mail to the mail
 * apps (ACTION_SEND).
 */
public class EmailDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Without arguments an empty bundle is used, so each lookup below returns null and the
		// fields start blank.
		Bundle args = getArguments() != null ? getArguments() : new Bundle();
		String text = args.getString("TAG_SHARED_TEXT");
		String storyTitle = args.getString("TAG_EMAIL_STORY_TITLE");
		// Shared text wins; the share sentence is built only when that text is null or empty and a
		// story title is present, filled from title, issue name, app name and link in that order.
		if (TextUtils.isEmpty(text) && storyTitle != null) {
			text = String.format(getString(AppUtils.getResourceId("shareFacebookTwitter", "string")),
					storyTitle, args.getString("TAG_EMAIL_ISSUE_NAME"), AppConfig.appName, AppConfig.appLink);
		}

		LinearLayout form = new LinearLayout(getActivity());
		form.setOrientation(LinearLayout.VERTICAL);
		int padding = (int) AppUtils.dpToPx(12, getActivity());
		form.setPadding(padding, padding, padding, padding);
		final EditText mailTo = field(form, "email_to", args.getString("TAG_EMAIL_MAILTO"));
		final EditText subject = field(form, "email_subject", args.getString("TAG_EMAIL_SUBJECT"));
		final EditText message = field(form, "email_message", text);

		return new AlertDialog.Builder(getActivity())
				.setView(form)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(AppUtils.getResourceId("email_send", "string"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the recipient is trimmed; subject and message go out exactly as
						// typed.
						send(mailTo.getText().toString().trim(), subject.getText().toString(), message.getText().toString());
					}
				})
				.create();
	}

	/**
	 * Adds one hinted EditText to the form, so the call order sets the field order on screen.
	 */
	private EditText field(LinearLayout form, String hint, String value) {
		EditText field = new EditText(getActivity());
		field.setHint(AppUtils.getResourceId(hint, "string"));
		field.setText(value);
		form.addView(field);
		return field;
	}

	private void send(String mailTo, String subject, String message) {
		Intent mail = new Intent(Intent.ACTION_SEND);
		// message/rfc822 keeps the chooser to mail apps.
		mail.setType("message/rfc822");
		// An empty recipient adds no EXTRA_EMAIL, so the mail opens with no address.
		if (!mailTo.isEmpty()) {
			mail.putExtra(Intent.EXTRA_EMAIL, new String[] { mailTo });
		}
		mail.putExtra(Intent.EXTRA_SUBJECT, subject);
		mail.putExtra(Intent.EXTRA_TEXT, message);
		// If no app can take the chooser, the exception is only printed; the dialog has already
		// closed by then.
		try {
			getActivity().startActivity(Intent.createChooser(mail, getString(AppUtils.getResourceId("email_send", "string"))));
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
}
