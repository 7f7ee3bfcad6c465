/*
 * Asks for a password and uses it to unlock the PDFDoc given through setDocument. setDocument
 * stores the document and zeroes the attempt counter, and show clears the field. The OK button,
 * through the handler that PasswordShowListener installs, calls submitPassword. submitPassword
 * passes the text to initStdSecurityHandler: on success it closes the dialog and hands the
 * document to the view control; otherwise it clears the field for another try.
 */
package soldebex.PDF;

import android.app.AlertDialog;
import android.content.Context;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

// This is a dialog that displays a text field for entering password and handles password authentication.
final class PasswordDialog extends AlertDialog
{
    final PDFViewCtrl viewCtrl;
    /**
     * Submissions since the last setDocument; submitPassword closes the dialog on a wrong password
     * only when this reaches 3.
     */
    int attempts = 0;
    PDFDoc document = null;
    EditText passwordInput;

    public PasswordDialog(final PDFViewCtrl ctrl, Context context)
    {
        super(context);
        viewCtrl = ctrl;
        setTitle("Password");
        
        passwordInput = new EditText(context);
        passwordInput.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        passwordInput.setSingleLine();
        passwordInput.setTransformationMethod(new PasswordTransformationMethod());
        passwordInput.setOnEditorActionListener(new EditorActionListener(this, ctrl));
        
        // The OK button's own click handling can only be installed once the dialog's buttons
        // exist, which the show listener waits for.
        setOnShowListener(new PasswordShowListener(this, ctrl));
        // The field fills the dialog's content area with 8-pixel spacing on every side.
        setView(passwordInput, 8, 8, 8, 8);
        setButton(AlertDialog.BUTTON_POSITIVE, "OK", new PasswordOkListener(this, ctrl));
        setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new PasswordCancelListener(this, ctrl));
    }

    // Checks the entered password; after the third wrong attempt the dialog is closed.
    static void submitPassword(PasswordDialog dialog)
    {
        // Counted before the check, so the first wrong entry leaves 1.
        dialog.attempts++;
        String password = dialog.passwordInput.getText().toString();
        try
        {
            if (dialog.document != null)
            {
                // Only when the password unlocks the standard security handler is the document
                // passed to the view control.
                if (dialog.document.initStdSecurityHandler(password))
                {
                    dialog.dismiss();
                    dialog.viewCtrl.setDocHelper(dialog.document, false);
                } else
                {
                    dialog.passwordInput.setText("");
                    if (dialog.attempts == 3)
                    {
                        dialog.dismiss();
                        Toast toast = Toast.makeText(dialog.getContext(), "Opening document failed - incorrect password.",
                                Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            } else
            {
                // Without a document there is nothing to unlock, so the dialog simply closes.
                dialog.dismiss();
            }
        } catch (Exception e)
        {
            // Any exception from the check closes the dialog with a message distinct from the
            // wrong-password case.
            dialog.dismiss();
            Toast toast = Toast.makeText(dialog.getContext(), "Opening document failed - unknown reason.", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    public final void setDocument(PDFDoc doc)
    {
        document = doc;
        // A new document starts the attempt count over.
        attempts = 0;    
    }

    @Override
    public final void show()
    {
        // Clears text left from an earlier showing.
        passwordInput.setText("");
        super.show();
    }
}
