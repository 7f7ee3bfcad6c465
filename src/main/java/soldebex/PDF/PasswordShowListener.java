/*
 * After the dialog is shown, sets a click listener directly on viewCtrl.passwordDialog's positive
 * button so that each press calls submitPassword on the owner. This bypasses AlertDialog's
 * dismiss-on-click, so a wrong password leaves the dialog open.
 */
package soldebex.PDF;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

final class PasswordShowListener implements DialogInterface.OnShowListener
{
    final PasswordDialog owner;

    PasswordShowListener(final PasswordDialog aowner, final PDFViewCtrl viewCtrl)
    {
        owner = aowner;
    }

    @Override
    public final void onShow(DialogInterface dialog)
    {
        Button button = owner.viewCtrl.passwordDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (button != null)
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public final void onClick(View v)
                {
                    PasswordDialog.submitPassword(owner);
                }
            });
    }
}
