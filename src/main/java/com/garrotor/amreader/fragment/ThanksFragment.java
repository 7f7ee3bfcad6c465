/*
 * Builds a thank-you page from layout and string resources looked up by name, inserts the
 * configured link colour and text into the page's HTML and renders it. In the light theme white
 * text colours are darkened, and tapping the contact row opens an email dialog prefilled with the
 * contact address.
 */
package com.garrotor.amreader.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.settings.EmailDialogFragment;
import com.garrotor.amreader.view.ViewStyles;

public class ThanksFragment extends Fragment{
	public static ThanksFragment newInstance() {
		ThanksFragment fragment = new ThanksFragment();
		return fragment;
	}
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		// Inflating with a null root leaves the layout's own root layout parameters unapplied.
		View view= inflater.inflate(ReaderApplication.resources.getIdentifier("zinio_thank_page","layout",
                ReaderApplication.packageName), null);
		// Replaces the "color=><" placeholder in the string resource. For example, a textColor of
		// ff0000 and a linkText of Visit produce color="#ff0000">Visit <.
		String link="color=\"#"+AppConfig.textColor +"\">"+ AppConfig.linkText+" <";
		TextView tvThanks = (TextView) view.findViewById(ReaderApplication.resources.getIdentifier("zinio_thanks_text","id",
                ReaderApplication.packageName));
		String text = getString(ReaderApplication.resources.getIdentifier("zinio_thanks_text","string",
                ReaderApplication.packageName));
		text= text.replace("color=><", link);
		if(AppConfig.themeStyle == AppConfig.styleLight)
		{
			// Every "#ffffff" is replaced, including one inserted from textColor.
			text= text.replace("#ffffff", "#333333");
		}
		// The text is rendered as HTML, so the inserted colour and link markup take effect.
		tvThanks.setText(Html.fromHtml(text));
		LinearLayout llContact = (LinearLayout)view.findViewById(ReaderApplication.resources.getIdentifier("zinio_contact_us","id",ReaderApplication.packageName));
		ViewStyles.applyViewBackground(llContact, true);
		ViewStyles.applyViewStyle((TextView)view.findViewById(ReaderApplication.resources.getIdentifier("tvContact","id",ReaderApplication.packageName)), false);
		llContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showContactMail("Question and Feedback", AppConfig.contactEmail, "");
			}
		});
		return view;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	public void showContactMail(String subject, String mailTo, String sharedText){
		// The tag check keeps a second mail dialog from opening while one is already shown.
		if(getActivity().getSupportFragmentManager().findFragmentByTag("Send Mail") == null){
			EmailDialogFragment emailDialogFragment = new EmailDialogFragment();
			Bundle args = new Bundle();
			args.putString("TAG_EMAIL_SUBJECT",subject);
			args.putString("TAG_EMAIL_MAILTO",mailTo);
			args.putString("TAG_SHARED_TEXT",sharedText);
			emailDialogFragment.setArguments(args);
			emailDialogFragment.show(getActivity().getSupportFragmentManager(), "Send Mail");
		}
    }
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
