/*
 * Shows a web page for Twitter sign-in. onCreate inflates login_web_twitter and sets up the
 * WebView with TwitterWebViewClient, JavaScript on and password saving off. It also opens a
 * SettingsStore on the application context. On each onResume it asks the store for a Twitter
 * instance. Only when none comes back does it create one from TwitterFactory and start
 * TwitterLoginTask with this activity.
 */
package com.garrotor.amreader.settings;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.garrotor.amreader.ReaderApplication;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

@SuppressWarnings("unused")
public class LoginActivityTwitter extends Activity
{
    WebView webView;
    ProgressBar progressBar;
    SettingsStore helper;
    Twitter twitter;
    AccessToken accessToken;
    RequestToken requestToken;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(ReaderApplication.resources.getIdentifier(
                "login_web_twitter", "layout", ReaderApplication.packageName));
        this.webView = (WebView) this.findViewById(ReaderApplication.resources
                .getIdentifier("twitter_web", "id", ReaderApplication.packageName));
        this.progressBar = (ProgressBar) this
                .findViewById(ReaderApplication.resources.getIdentifier(
                        "twProgressBar", "id", ReaderApplication.packageName));
        // Passing true also removes the cached files on disk, so the page loads fresh.
        webView.clearCache(true);
        webView.setWebViewClient(new TwitterWebViewClient(
                this));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSavePassword(false);

        // The store is built on the application context rather than this activity.
        helper = new SettingsStore(ReaderApplication.getInstance()
                .getApplicationContext());

    }

    @Override
    protected void onResume()
    {

        super.onResume();

        // This runs on every resume, so coming back while no Twitter instance is stored starts
        // another login task.
        twitter = helper.getTwitter();

        if (twitter == null)
        {

            twitter = new TwitterFactory().getInstance();

            new TwitterLoginTask(this).execute();

        }

    }

}
