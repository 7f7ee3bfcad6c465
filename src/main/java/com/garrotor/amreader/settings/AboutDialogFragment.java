/*
 * Shows the about screen as a dialog that opens mail, info or how-to dialogs. onCreate picks a
 * style based on slide mode. onCreateView inflates about_us and calls bindViews, which loads the
 * texts and sets one click handler on nine buttons. onClick then routes each button to a mail,
 * info or how-to dialog, to a dismiss, or to a call with the activity. Resource ids are looked up
 * by name through ReaderApplication.resources and packageName. On dismiss, the about-button image
 * held by the application is reset to the ic_about drawable.
 */
package com.garrotor.amreader.settings;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.ReaderApplication;

public class AboutDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * All nine are looked up in bindViews and then given a listener, so each must exist in the
     * about_us layout or binding throws.
     */
    private Button sendMailButton, cancelButton, howToUseButton, termsButton,
            questionButton, advertiseButton, reportButton, privacyButton,
            editorialButton;
    private ImageView slideButtonImage, logoImage;
    private TextView poweredText;
    /**
     * Read once per bindViews call. slideButtonImage is only looked up when this is true and
     * otherwise stays null.
     */
    private boolean slideEnabled;

    /**
     * Filled by loadStrings during bindViews and read later by onClick to build the mail dialogs.
     */
    private String downloadText, tellFriendText, contactUsText,
            advertisingText, emailSupportText, editorialContactText;

    /**
     * The text comes from the fragment's own getResources, so the fragment must be attached. Only
     * downloadText is formatted, with the app name; the others are stored unchanged.
     */
    private void loadStrings() {

        Resources resources = getResources();

        downloadText = String.format(resources.getString(ReaderApplication.resources
                .getIdentifier("download", "string", ReaderApplication.packageName)),
                AppConfig.appName);
        tellFriendText = resources
                .getString(ReaderApplication.resources.getIdentifier(
                        "textTellToFriend", "string", ReaderApplication.packageName));
        contactUsText = resources.getString(ReaderApplication.resources
                .getIdentifier("contactUs", "string", ReaderApplication.packageName));
        advertisingText = resources.getString(ReaderApplication.resources
                .getIdentifier("advertising", "string", ReaderApplication.packageName));
        emailSupportText = resources
                .getString(ReaderApplication.resources.getIdentifier("emailSupport",
                        "string", ReaderApplication.packageName));
        editorialContactText = resources
                .getString(ReaderApplication.resources.getIdentifier(
                        "editorial_contact", "string", ReaderApplication.packageName));
    }

    private void bindViews(View view) {

        // Read before the lookups below, because it decides whether the slide button image is
        // searched for.
        slideEnabled = ReaderApplication.getInstance().isSlideMode();

        loadStrings();

        poweredText = (TextView) view.findViewById(ReaderApplication.resources
                .getIdentifier("txtPowered", "id", ReaderApplication.packageName));

        if (slideEnabled) {
            slideButtonImage = (ImageView) view
                    .findViewById(ReaderApplication.resources.getIdentifier(
                            "slide_button_img", "id", ReaderApplication.packageName));
        }

        sendMailButton = (Button) view.findViewById(ReaderApplication.resources
                .getIdentifier("send_mail", "id", ReaderApplication.packageName));
        howToUseButton = (Button) view.findViewById(ReaderApplication.resources
                .getIdentifier("how_to_use", "id", ReaderApplication.packageName));
        termsButton = (Button) view.findViewById(ReaderApplication.resources
                .getIdentifier("term_and_condition", "id",
                        ReaderApplication.packageName));
        cancelButton = (Button) view.findViewById(ReaderApplication.resources
                .getIdentifier("cancel_button", "id", ReaderApplication.packageName));
        questionButton = (Button) view.findViewById(ReaderApplication.resources
                .getIdentifier("ln_question", "id", ReaderApplication.packageName));
        advertiseButton = (Button) view.findViewById(ReaderApplication.resources
                .getIdentifier("ln_advertise", "id", ReaderApplication.packageName));
        reportButton = (Button) view.findViewById(ReaderApplication.resources
                .getIdentifier("ln_report", "id", ReaderApplication.packageName));
        privacyButton = (Button) view.findViewById(ReaderApplication.resources
                .getIdentifier("privacy", "id", ReaderApplication.packageName));
        editorialButton = (Button) view.findViewById(ReaderApplication.resources
                .getIdentifier("ln_editorial", "id", ReaderApplication.packageName));
        // This view comes from the application, not from this layout. It is kept so that onDismiss
        // can restore its icon.
        logoImage = ReaderApplication.getInstance().getAboutButtonImage();
        poweredText.setText(AppConfig.poweredByText);

        sendMailButton.setOnClickListener(this);
        howToUseButton.setOnClickListener(this);
        termsButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        questionButton.setOnClickListener(this);
        advertiseButton.setOnClickListener(this);
        reportButton.setOnClickListener(this);
        privacyButton.setOnClickListener(this);
        editorialButton.setOnClickListener(this);

    }

    public void showHowToUse() {

        // Checking the tag first keeps repeated taps from stacking several how-to dialogs.
        if (getActivity().getSupportFragmentManager().findFragmentByTag("How to use app") == null) {
            new HowToUseDialogFragment().show(getActivity().getSupportFragmentManager(), "How to use app");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the DialogFragment places the returned view itself.
        View v = inflater.inflate(ReaderApplication.resources.getIdentifier(
                "about_us", "layout", ReaderApplication.packageName), container, false);

        bindViews(v);
        return v;
    }

    @Override
    public void dismiss() {

        super.dismiss();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Slide mode uses a full light Holo theme with no action bar. Otherwise theme 0 leaves the
        // DialogFragment's default theme in place.
        if (ReaderApplication.getInstance().isSlideMode()) {
            setStyle(STYLE_NO_TITLE,
                    android.R.style.Theme_Holo_Light_NoActionBar);
        } else {
            setStyle(STYLE_NO_TITLE,
                    0);

        }

    }

    /**
     * The type, "TAG_TERMS" or "TAG_PRIVACY", is passed to InfoDialogFragment under
     * "TAG_DATA_TYPE". The dialog shares the "How to use app" tag with showHowToUse, so it won't
     * open while that dialog or another info dialog is showing.
     */
    public void showInfoDialog(String type) {

        if (getActivity().getSupportFragmentManager().findFragmentByTag("How to use app") == null) {
            InfoDialogFragment dialog = new InfoDialogFragment();
            Bundle args = new Bundle();
            args.putString("TAG_DATA_TYPE", type);
            dialog.setArguments(args);
            dialog.show(getActivity().getSupportFragmentManager(), "How to use app");
        }

    }

    public void showMailDialog(String emailSubject, String emailMailTo,
            String sharedText) {

        // The "Send Mail" tag means a second tap does nothing while a mail dialog is open.
        if (getActivity().getSupportFragmentManager().findFragmentByTag("Send Mail") == null) {
            EmailDialogFragment emailDialogFragment = new EmailDialogFragment();
            Bundle args = new Bundle();
            // The three values travel as fragment arguments under fixed keys that
            // EmailDialogFragment reads.
            args.putString(
                    "TAG_EMAIL_SUBJECT",
                    emailSubject);
            args.putString(
                    "TAG_EMAIL_MAILTO",
                    emailMailTo);
            args.putString(
                    "TAG_SHARED_TEXT",
                    sharedText);
            emailDialogFragment.setArguments(args);
            emailDialogFragment.show(getActivity().getSupportFragmentManager(),
                    "Send Mail");
        }

    }

    @Override
    public void onStart() {

        super.onStart();

    }

    @Override
    public void onClick(View v) {
        // Views are matched by id in a fixed order, and the first match wins.
        if (v.getId() == cancelButton.getId()) {
            dismiss();
        } else if (v.getId() == sendMailButton.getId()) {

            // For example, if the formatted text is a""b""c, the split gives [a, b, c] and b is
            // shared. If there are no double quotes, extraText[1] throws, the catch swallows it,
            // and no dialog opens.
            try {
                // the shared text is the part between the first pair of double quotes
                String[] extraText = String.format(tellFriendText,
                        AppConfig.appName, AppConfig.appName,
                        AppConfig.appLink).split("\"\"");

                // The formatted download text becomes the subject, and the recipient is left
                // empty.
                showMailDialog(downloadText, "", extraText[1]);

            } catch (Exception e) {
            }

        } else if (v.getId() == howToUseButton.getId()) {
            showHowToUse();

        } else if (v.getId() == termsButton.getId()) {

            showInfoDialog("TAG_TERMS");

        } else if (v.getId() == questionButton.getId()) {

            // The contact, advertising and editorial buttons each pair a subject string with its
            // configured address and send no extra text.
            showMailDialog(contactUsText, AppConfig.contactEmail, "");

        } else if (v.getId() == advertiseButton.getId()) {

            showMailDialog(advertisingText, AppConfig.advertisingEmail, "");

        } else if (v.getId() == reportButton.getId()) {

            com.helpshift.z.a(getActivity());

        } else if (v.getId() == privacyButton.getId()) {

            showInfoDialog("TAG_PRIVACY");

        } else if (v.getId() == editorialButton.getId()) {
            showMailDialog(editorialContactText, AppConfig.editorialEmail, "");

        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // When the application supplied no image, there is nothing to restore.
        if (logoImage != null) {
            logoImage.setImageResource(ReaderApplication.resources.getIdentifier(
                    "ic_about", "drawable", ReaderApplication.packageName));
        }

    }

}
