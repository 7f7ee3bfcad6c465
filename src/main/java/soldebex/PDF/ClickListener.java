/*
 * Submits the password of the dialog reached through the parent's owner field whenever the view is
 * clicked.
 */
package soldebex.PDF;

import android.view.View;

/**
 * Submits when the view is clicked
 */
 final class ClickListener implements android.view.View.OnClickListener {
	private PasswordShowListener parent;

	ClickListener(PasswordShowListener parentref){ parent = parentref; }
	@Override
	public final void onClick(View view) { 
        PasswordDialog.submitPassword(parent.owner);
    }
}
