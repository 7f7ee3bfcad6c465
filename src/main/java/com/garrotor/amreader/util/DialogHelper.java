/*
 * Builds and shows the app's modal dialogs. Most public helpers look up a title and message by
 * resource name and pass them to showDialog, which picks the buttons from a DialogMode and wires
 * each button to an action on the calling context. Button labels and several texts are resolved
 * through ReaderApplication.appResources.getIdentifier, so those string resources must exist in
 * the app package. Several modes cast the context or fragment inside a click handler, so the
 * caller must pass a matching type or the click throws ClassCastException.
 */
package com.garrotor.amreader.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.activity.HomeActivity;
import com.garrotor.amreader.fragment.BaseIssueListFragment;
import com.garrotor.amreader.listener.AcceptListener;
import com.garrotor.amreader.listener.SimpleCallback;
import com.garrotor.amreader.model.BraintreePurchase;
import com.garrotor.amreader.settings.AccountSettingsActivity;
import com.garrotor.amreader.view.issueitem.DeleteConfirmCallback;

public class DialogHelper {
	public static void showNoInternetDialog(Context ctx) {
		// NOINTERNET_MODE gives an OK button that only dismisses and a Settings button that opens
		// the Wi-Fi settings screen.
		showDialog(ctx, ctx.getString(AppUtils.getResourceId("no_internet_connection_title", "string")), ctx.getString(AppUtils.getResourceId("no_internet_connection","string")), null, null, DialogMode.NOINTERNET_MODE, null);
	}
	
	/**
	 * Offers to retry a failed issue download. The fragment must be a BaseIssueListFragment,
	 * because both buttons cast it when clicked, and issueName must be non-null because it is
	 * upper-cased into the message. For issueName "march" the message starts with "Download issue
	 * MARCH fail ." and continues with the no-connection text on a new line.
	 */
	public static void showDownloadRetryDialog(Context ctx, final Fragment fragment, final String issueOriginID, final String issueName){
		DialogBuilder dialogBuilder = new DialogBuilder(ctx);
		dialogBuilder.setMessage("Download issue "
				+ issueName.toUpperCase() + " fail .\n"
				+ ReaderApplication.appResources.getString(ReaderApplication.appResources.getIdentifier("no_internet_connection", "string", ReaderApplication.appPackageName)));
		dialogBuilder
				.setTitle(ReaderApplication.appResources.getIdentifier(
						"no_internet_connection_title", "string",
						ReaderApplication.appPackageName));
		dialogBuilder.setPositiveButton("Retry",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						((BaseIssueListFragment)fragment).openIssue(issueOriginID);
						dialog.dismiss();
					}
				});
		// Cancel asks the fragment to update the issue's list item instead of reopening the issue.
		dialogBuilder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						((BaseIssueListFragment)fragment).updateIssueItem(issueOriginID);
						dialog.dismiss();
					}
				});
		dialogBuilder.create().show();
	}
	/**
	 * Shows a no-connection alert with the app icon and one OK button, using the platform
	 * AlertDialog.Builder with resource IDs passed directly. The dialog closes itself after the
	 * button click, and a non-null callback runs first.
	 */
	public static void showSettingsDialog(Context context, final SimpleCallback callback){
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setMessage(ReaderApplication.appResources.getIdentifier("no_internet_connection", "string", ReaderApplication.appPackageName));
		b.setTitle(ReaderApplication.appResources.getIdentifier("no_internet_connection_title", "string", ReaderApplication.appPackageName));
		b.setIcon(ReaderApplication.appResources.getIdentifier("app_icon", "drawable", ReaderApplication.appPackageName));
		b.setPositiveButton(ReaderApplication.appResources.getIdentifier("com_facebook_dialogloginactivity_ok_button", "string", ReaderApplication.appPackageName), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	// Any exception thrown by the callback is caught and dropped, so a failing
		    	// callback cannot crash the click handler; a null callback is simply skipped.
		    	try{
		    		if(callback != null){
		    			callback.onDone();
		    		}
		    	}catch(Exception e){
		    		
		    	}
		    }});
		b.create().show();
	}
	
	/**
	 * UNAVAI_ISSUE_MODE gives a single OK button, and showDialog calls lockDialog on the builder
	 * for this mode.
	 */
	public static void showIssueUnavailableDialog(Context ctx, String issueID) {
		showDialog(ctx, ctx.getString(AppUtils.getResourceId("issue_unavaiable","string")), ctx.getString(AppUtils.getResourceId("issue_unavaiable_desc","string")), null, null,DialogMode.UNAVAI_ISSUE_MODE, null);
	}
	
	/**
	 * Reuses UNAVAI_ISSUE_MODE as the generic one-button mode, so the caller's title and message
	 * get the same OK button and lockDialog call.
	 */
	public static void showMessageDialog(Context ctx, String title, String message){
		showDialog(ctx, title, message, null, null,DialogMode.UNAVAI_ISSUE_MODE, null);
	}
	
	/**
	 * The issue title fills the placeholder of the confirm_delete_issue_msg template through
	 * String.format. Only OK reaches callback.onConfirmed, so callback must be non-null for that
	 * click; Cancel only dismisses.
	 */
	public static void showConfirmDeleteDialog(Context context, String issueTitle, final DeleteConfirmCallback callback){
		DialogBuilder dialogBuilder = new DialogBuilder(context);
		dialogBuilder.setTitle(ReaderApplication.appResources.getIdentifier("confirm_delete_issue_title", "string", ReaderApplication.appPackageName))
		.setMessage(String.format(context.getString(ReaderApplication.appResources.getIdentifier("confirm_delete_issue_msg", "string", ReaderApplication.appPackageName)), issueTitle))
			 .setPositiveButton(ReaderApplication.appResources.getIdentifier("OKText", "string", ReaderApplication.appPackageName), new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) {
					   callback.onConfirmed();
					   dialog.dismiss();
				   }
			   })
			 .setNegativeButton(ReaderApplication.appResources.getIdentifier("CancelText", "string", ReaderApplication.appPackageName), new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) {
					   dialog.dismiss();
				   }});
		dialogBuilder.create().show();
	}
	
	/**
	 * The issue title and price are passed as format arguments to getString for the
	 * decs_confirm_purchase template. The Buy button of CONFIRM_PURCHASE_BRAINTREE calls
	 * acceptListener.onAccept, so the listener must be non-null.
	 */
	public static void showConfirmPurchaseDialog(Context ctx, String titleIssue,
			String priceIssue, BraintreePurchase braintreePurchase, AcceptListener acceptListener) {
		showDialog(ctx, ctx.getString(AppUtils.getResourceId("confirm_buy_braintree_title_text",
				"string")),
				ctx.getString(AppUtils.getResourceId(
						"decs_confirm_purchase",
						"string"), titleIssue,
				priceIssue), null, null, DialogMode.CONFIRM_PURCHASE_BRAINTREE,
				acceptListener);
	}
	
	/**
	 * Sets the title and message, adds the buttons chosen by mode, then creates and shows the
	 * dialog. mode must be non-null, because a switch on null throws NullPointerException before
	 * any dialog exists. acceptListener is read only by CONFIRM_PURCHASE_BRAINTREE. ctx is
	 * captured by the click handlers and cast per mode, so its type must match the mode:
	 * FragmentActivity, LogoutListener, HomeActivity or AccountSettingsActivity.
	 */
	public static void showDialog(final Context ctx, String title, String content, String btn1, String btn2, DialogMode mode, final AcceptListener acceptListener) {
		DialogBuilder builder = new DialogBuilder(ctx);
		
		builder.setTitle(title).setMessage(content);

		switch (mode) {
			case ADD_ACC_GG_MODE:
				builder.setNegativeButton(ReaderApplication.appResources.getIdentifier("CancelText", "string", ReaderApplication.appPackageName), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				}).setPositiveButton(
								ReaderApplication.appResources.getIdentifier("action_add", "string", ReaderApplication.appPackageName),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {

										// Opens the system add-account screen, limited by
										// EXTRA_AUTHORITIES to account types that sync the
										// calendar provider's authority.
										Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
										intent.putExtra(Settings.EXTRA_AUTHORITIES, new String[]{CalendarContract.AUTHORITY});
										// When the application tracks account addition, it sets
										// the shared static addingAccount flag; otherwise the
										// settings activity gets
										// FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET. The result comes
										// back to the activity's onActivityResult with request
										// code 1003.
										if (ReaderApplication.getInstance().isTrackingAccountAdd())
											ReaderApplication.addingAccount = true;
										else
											intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
										((FragmentActivity)ctx).startActivityForResult(intent, 1003);
										dialog.dismiss();
									}
								});
				break;
			// The context must implement LogoutListener; OK calls onLogout before dismissing, and
			// Cancel only dismisses.
			case LOGOUT_MODE:
				builder.setPositiveButton(AppUtils.getResourceId("OKText", "string"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						((LogoutListener)ctx).onLogout();						
						dialog.dismiss();
					}
				}).setNegativeButton(AppUtils.getResourceId("CancelText", "string"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}});
			break;
			case WARNING_LOGIN_MODE:
				builder.setPositiveButton(AppUtils.getResourceId("OKText", "string"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				
				break;
			// The dialog is dismissed first, then refreshAfterPurchase is called on the context,
			// which must be a HomeActivity.
			case PURCHASE_BRAINTREE_SUCCESS:
				builder.setPositiveButton(AppUtils.getResourceId("OKText", "string"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						((HomeActivity)ctx).refreshAfterPurchase();
					}
				});
				break;
			// Cancel only dismisses; Buy calls acceptListener.onAccept first, then dismisses.
			case CONFIRM_PURCHASE_BRAINTREE:
				builder.setNegativeButton(ReaderApplication.appResources.getIdentifier("CancelText", "string", ReaderApplication.appPackageName), new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int id) {
							   dialog.dismiss();
					   }
				   })
					 .setPositiveButton(ReaderApplication.appResources.getIdentifier("buy_text", "string", ReaderApplication.appPackageName), new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int id) {
						   acceptListener.onAccept();
						   dialog.dismiss();
					   }
				   });
				break;
			// The Settings label sits on the negative button and opens the Wi-Fi settings screen
			// through the plain context; OK only dismisses.
			case NOINTERNET_MODE:
				builder.setPositiveButton(ReaderApplication.appResources.getIdentifier("com_facebook_dialogloginactivity_ok_button", "string", ReaderApplication.appPackageName), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				}).setNegativeButton(ReaderApplication.appResources.getIdentifier("SettingsText", "string", ReaderApplication.appPackageName), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						ctx.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
						dialog.dismiss();
					}});
			break;
			// Same two buttons and the same actions as NOINTERNET_MODE.
			case ERROR_DOWNLOADING_ISSUE_MODE:
				builder.setPositiveButton(ReaderApplication.appResources.getIdentifier("com_facebook_dialogloginactivity_ok_button", "string", ReaderApplication.appPackageName), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				}).setNegativeButton(ReaderApplication.appResources.getIdentifier("SettingsText", "string", ReaderApplication.appPackageName), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						ctx.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
						dialog.dismiss();
					}});
			break;
			case UNAVAI_ISSUE_MODE:
				builder.setPositiveButton(AppUtils.getResourceId("OKText", "string"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				break;
			// The Register button calls showRegistration on the context, which must be an
			// AccountSettingsActivity.
			case ADD_ACC_ON_APP:
				builder.setNegativeButton(ReaderApplication.appResources.getIdentifier("CancelText", "string", ReaderApplication.appPackageName), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				}).setPositiveButton(
							ReaderApplication.appResources.getIdentifier("btnRegister", "string", ReaderApplication.appPackageName),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									((AccountSettingsActivity)ctx).showRegistration();
									dialog.dismiss();
								}
							});
				break;
			case DIALOG_NOTIFY:
				builder.setPositiveButton(AppUtils.getResourceId("OKText", "string"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				break;
			// Reached by no current DialogMode value; such a value would produce a dialog with
			// only a title and a message and no buttons.
			default:
				break;
		}
		// Failures while creating or showing the dialog are printed and swallowed, so callers get
		// no signal that nothing appeared. Exceptions from the click handlers happen later and are
		// not caught here.
		try{
			Dialog dialog = builder.create();
			// The four single-OK modes call lockDialog on the builder after create and before
			// show.
			if (mode == DialogMode.WARNING_LOGIN_MODE || mode == DialogMode.UNAVAI_ISSUE_MODE
					|| mode == DialogMode.PURCHASE_BRAINTREE_SUCCESS || mode == DialogMode.DIALOG_NOTIFY){
				builder.lockDialog();
			}		
			dialog.show();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * With ADD_ACC_GG_MODE, Add starts the add-account screen through the context cast to
	 * FragmentActivity, so ctx must be one.
	 */
	public static void showNoGoogleAccountDialog(Context ctx) {
		showDialog(ctx, ctx.getString(AppUtils.getResourceId("no_account_google_title", "string")), ctx.getString(AppUtils.getResourceId("no_account_google", "string")), null, null, DialogMode.ADD_ACC_GG_MODE, null);
	}

	/**
	 * ADD_ACC_ON_APP needs an AccountSettingsActivity context for its Register button; the title
	 * comes from AppConfig.appTitle.
	 */
	public static void showNoAccountOnAppDialog(Context ctx) {
		showDialog(ctx, AppConfig.appTitle, ctx.getString(AppUtils.getResourceId("no_account_on_app", "string")), null, null, DialogMode.ADD_ACC_ON_APP, null);
	}

	public static void showDownloadErrorDialog(Context ctx) {
		showDialog(ctx, ctx.getString(AppUtils.getResourceId("no_internet_connection_title", "string")), ctx.getString(AppUtils.getResourceId("no_internet_connection", "string")), null, null, DialogMode.ERROR_DOWNLOADING_ISSUE_MODE, null);
	}

	public static void showPaymentSuccessDialog(Context ctx) {
		// showDialog already catches create and show failures, so this fallback runs only for
		// exceptions that escape earlier, for example while looking up the strings. In that case
		// the success message is shown as a long toast instead.
		try{
			showDialog(ctx, ctx.getString(AppUtils.getResourceId("payment_header", "string")), ctx.getString(AppUtils.getResourceId("dlg_msg_payment_success", "string")), null, null, DialogMode.PURCHASE_BRAINTREE_SUCCESS, null);
		}catch(Exception e){
      Toast.makeText(ctx, ctx.getString(AppUtils.getResourceId("dlg_msg_payment_success", "string")), Toast.LENGTH_LONG).show();
		}
	}
	
	public static void showEmailExistsDialog(Context ctx) {
		// Uses the AppConfig title and the one-button UNAVAI_ISSUE_MODE.
		showDialog(ctx, AppConfig.appTitle, ctx.getString(AppUtils.getResourceId("email_is_existed", "string")), null, null, DialogMode.UNAVAI_ISSUE_MODE, null);
	}

	/**
	 * LOGOUT_MODE requires ctx to implement LogoutListener.
	 */
	public static void showLogoutDialog(Context ctx) {
		showDialog(ctx, ctx.getString(AppUtils.getResourceId("btnSignout_issueList", "string")), ctx.getString(AppUtils.getResourceId("dialog_confirm_signout", "string")), null, null, DialogMode.LOGOUT_MODE, null);
	}
}
