package soldebex.PDF;

import android.view.View;

/**
 * Submits when the view is clicked
 */
 final class ClickListener implements android.view.View.OnClickListener {
	private PDFViewCtrl$PasswordDialog$2 parent;

	ClickListener(PDFViewCtrl$PasswordDialog$2 parentref){ parent = parentref; }
	@Override
	public final void onClick(View view) { 
        // Submits the dialog held by the parent, the same call that Done or Enter makes in
        // EditorActionListener.
        PDFViewCtrl$PasswordDialog.submitPassword(parent.dialog);
    }
}
