/*
 * Listener given to setButton for the dialog's Cancel button; AlertDialog dismisses the dialog
 * itself after delivering the click.
 */
package soldebex.PDF;

import android.content.DialogInterface;

final class PasswordCancelListener implements DialogInterface.OnClickListener {
    PasswordCancelListener(final PasswordDialog aowner, final PDFViewCtrl viewCtrl)
    {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        
    }
}
