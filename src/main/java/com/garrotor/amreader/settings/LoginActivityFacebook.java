/*
 * Runs Facebook sign-in as its own activity. onCreate builds a FacebookSession with the configured
 * app id and asks for three permissions. On success it saves the session through SettingsStore and
 * starts FacebookLoginTask. On an error, a Facebook error or a cancel, it just finishes.
 * loginPending links the success path to onResume, which closes the activity after a completed
 * login.
 */
package com.garrotor.amreader.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.settings.facebook.FacebookSession;

@SuppressWarnings("unused")
public class LoginActivityFacebook extends Activity
{
    FacebookSession session;
    private String[] permissions;
    /**
     * Set only in onComplete; onResume reads it to decide whether to finish.
     */
    boolean loginPending;
    SettingsStore helper;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        // Starts false so the first onResume after creation doesn't close the screen before the
        // login dialog returns.
        this.loginPending = false;
        permissions = new String[] { "publish_stream",
                "email", "publish_actions" };

        this.session = new FacebookSession(
                AppConfig.facebookAppId);

        this.session.authorize(this, permissions, new Facebook.DialogListener()
        {

            @Override
            public void onComplete(Bundle values)
            {
                // The flag is set before the task starts; the activity then closes on its next
                // onResume, not here.
                LoginActivityFacebook.this.loginPending = true;
                helper = new SettingsStore(LoginActivityFacebook.this);
                // The session is stored before FacebookLoginTask runs, with a store built on this
                // activity.
                helper.saveFacebookSession(session);

                new FacebookLoginTask(
                        LoginActivityFacebook.this,
                        session).execute();

            }

            @Override
            public void onError(DialogError e)
            {
                LoginActivityFacebook.this.finish();

            }

            @Override
            public void onFacebookError(FacebookError e)
            {
                LoginActivityFacebook.this.finish();

            }

            @Override
            public void onCancel()
            {
                LoginActivityFacebook.this.finish();

            }

        });

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The flag is cleared before finish, so it is acted on once.
        if (this.loginPending)
        {
            this.loginPending = false;
            finish();

        }
    }
}
