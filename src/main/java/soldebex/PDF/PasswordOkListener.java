/*
 * Listener given to setButton for the OK button; submitPassword runs from the handler that
 * PasswordShowListener puts on that button.
 */
package soldebex.PDF;

import android.content.DialogInterface;

final class PasswordOkListener implements DialogInterface.OnClickListener {
    PasswordOkListener(final PasswordDialog aowner, final PDFViewCtrl viewCtrl)
    {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
       
    }
}
