// Stand-in for the old Facebook Android SDK's Facebook class, under the SDK's own names. Facebook
// is a sign-in service, not rebuilt here: authorize completes at once for a stand-in user with a
// new access token, and request answers the Graph API calls the app makes ("me", and posting to
// "me/feed", which is kept so that a run can read it). Nothing leaves the machine.
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {

    /** How the sign-in ended. */
    public interface DialogListener {

        /** Signed in; values holds access_token and expires_in (seconds). */
        void onComplete(Bundle values);

        /** Facebook refused the sign-in. */
        void onFacebookError(FacebookError error);

        /** The sign-in dialog failed. */
        void onError(DialogError error);

        /** The user closed the sign-in. */
        void onCancel();
    }

    /** The stand-in's signed-in user. */
    public static final String USER_ID = "100001";
    public static final String USER_NAME = "Facebook Reader";

    private static final long TOKEN_LIFETIME_SECONDS = 60L * 24 * 60 * 60;
    private static final List<Bundle> posts = new ArrayList<>();
    private static int tokens;

    private final String appId;
    private String accessToken;
    private long accessExpires;

    public Facebook(String appId) {
        if (appId == null) {
            throw new IllegalArgumentException("You must specify your application ID when instantiating a Facebook object.");
        }
        this.appId = appId;
    }

    /** Signs in with the given permissions and reports to the listener, here at once. */
    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        String token;
        synchronized (Facebook.class) {
            token = "fb-" + appId + "-" + (++tokens);
        }
        setAccessToken(token);
        setAccessExpires(System.currentTimeMillis() + TOKEN_LIFETIME_SECONDS * 1000);
        Bundle values = new Bundle();
        values.putString("access_token", token);
        values.putString("expires_in", String.valueOf(TOKEN_LIFETIME_SECONDS));
        listener.onComplete(values);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    /** When the token expires, in milliseconds since the epoch; 0 = never. */
    public long getAccessExpires() {
        return accessExpires;
    }

    public void setAccessExpires(long time) {
        accessExpires = time;
    }

    public boolean isSessionValid() {
        return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
    }

    /**
     * A Graph API request; returns the answer's JSON text. Without a valid session the answer is
     * Graph's OAuthException error.
     */
    public String request(String graphPath, Bundle params, String httpMethod) throws IOException {
        try {
            if (!isSessionValid()) {
                return error("An active access token must be used to query information about the current user.");
            }
            boolean post = "POST".equalsIgnoreCase(httpMethod);
            if (!post && "me".equals(graphPath)) {
                return new JSONObject().put("id", USER_ID).put("name", USER_NAME).toString();
            }
            if (post && "me/feed".equals(graphPath)) {
                String message = params == null ? null : params.getString("message");
                if (message == null || message.isEmpty()) {
                    return error("(#100) Missing message or attachment");
                }
                Bundle kept = new Bundle(params);
                kept.putString("access_token", accessToken);
                int id;
                synchronized (Facebook.class) {
                    posts.add(kept);
                    id = posts.size();
                }
                return new JSONObject().put("id", USER_ID + "_" + id).toString();
            }
            return error("Unknown path components: /" + graphPath);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** The posts made to "me/feed" so far, in order: their parameters plus access_token. */
    public static synchronized List<Bundle> posts() {
        return new ArrayList<>(posts);
    }

    private static String error(String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("message", message).put("type", "OAuthException"))
                .toString();
    }
}
