/*
 * Submits the dialog's password when the keyboard reports a done action, a null action or an Enter
 * key, and consumes that event.
 */
package soldebex.PDF;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * User has pressed done or enter
 */
 final class EditorActionListener implements TextView.OnEditorActionListener {
	private PasswordDialog	dialog;

	EditorActionListener( PasswordDialog dialog, PDFViewCtrl ctrlref ){ 
		this.dialog = dialog;
	}
	@Override
	public final boolean onEditorAction( TextView textview, int actionId, KeyEvent event) {
		// Hardware Enter arrives as IME_NULL, and event can be null for soft-keyboard actions,
		// hence the null check; false leaves other actions to default handling.
		if( (actionId == EditorInfo.IME_NULL) || (actionId == EditorInfo.IME_ACTION_DONE ) ||
           (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)){
            PasswordDialog.submitPassword(dialog);
		    return true;
        }
        return false;
	}
}
