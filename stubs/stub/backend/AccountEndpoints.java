// Part of the stand-in for the app's backend server (see BackendServer): the account endpoints
// (register, sign in by authorization code and login token, the user, forgotten and changed
// passwords) and a plain stand-in for the Twitter service the app signs in to and posts to (OAuth
// 1.0a request token, sign-in page, access token, and statuses/update). Accounts are only those
// that clients register while the server runs. Signatures aren't checked; tokens, codes and
// verifiers are. A wrong password is refused with a message for the user.
package stub.backend;

import com.sun.net.httpserver.Headers;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AccountEndpoints implements Endpoints {

    /** Where the authorization answer sends the app back to; the app reads only its parameters. */
    static final String LOGIN_REDIRECT = "amreader://oauth";
    /** The stand-in Twitter user every sign-in gets. */
    public static final String TWITTER_USER_ID = "2001";
    public static final String TWITTER_SCREEN_NAME = "amreader_user";

    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private static final class Account {
        final String userId;
        final String email;
        final String firstName;
        final String lastName;
        String password;

        Account(String userId, String email, String firstName, String lastName, String password) {
            this.userId = userId;
            this.email = email;
            this.firstName = firstName;
            this.lastName = lastName;
            this.password = password;
        }
    }

    /** A request token on its way to an access token. */
    private static final class TwitterGrant {
        final String secret;
        final String callback;
        String verifier;

        TwitterGrant(String secret, String callback) {
            this.secret = secret;
            this.callback = callback;
        }
    }

    /** A post made with an access token: the text as sent and the user it was posted as. */
    public static final class Tweet {
        public final long id;
        public final String screenName;
        public final String text;

        Tweet(long id, String screenName, String text) {
            this.id = id;
            this.screenName = screenName;
            this.text = text;
        }

        @Override public String toString() { return "@" + screenName + ": " + text; }
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    /** code -> e-mail and device of the sign-in it was given for; a code is used once. */
    private final Map<String, String[]> codes = new LinkedHashMap<>();
    private final Map<String, String> tokens = new LinkedHashMap<>();
    private final Map<String, String> mailedPasswords = new LinkedHashMap<>();
    private final Map<String, TwitterGrant> requestTokens = new LinkedHashMap<>();
    private final Map<String, String> accessTokens = new LinkedHashMap<>();
    private final List<Tweet> tweets = new ArrayList<>();

    public AccountEndpoints() {
    }

    // ---- test hooks ----

    /**
     * An account, as a client's registration makes one, for a test to sign in with; an address
     * already registered keeps its account. Gives the account's user id.
     */
    public synchronized String addAccount(String email, String password) {
        accounts.putIfAbsent(key(email), new Account("u" + (accounts.size() + 1), email, "", "", password));
        return accounts.get(key(email)).userId;
    }

    /** Whether a client registered this e-mail address. */
    public synchronized boolean hasAccount(String email) {
        return accounts.containsKey(key(email));
    }

    /** The password last sent by mail to this address after a forgotten-password request, or null. */
    public synchronized String mailedPassword(String email) {
        return mailedPasswords.get(key(email));
    }

    /**
     * What the Twitter sign-in page does when the user lets the app in: the callback address, with
     * the request token and its verifier, that the page then opens; null for an unknown token.
     */
    public synchronized String approveTwitter(String requestToken) {
        TwitterGrant grant = requestTokens.get(requestToken);
        if (grant == null)
            return null;
        if (grant.verifier == null)
            grant.verifier = newId();
        return grant.callback + (grant.callback.contains("?") ? "&" : "?") + "oauth_token=" + encode(requestToken)
                + "&oauth_verifier=" + encode(grant.verifier);
    }

    /** The Twitter posts received so far, in order. */
    public synchronized List<Tweet> tweets() {
        return new ArrayList<>(tweets);
    }

    // ---- HTTP ----

    @Override
    public synchronized Answer answer(String method, String path, Map<String, String> query, Map<String, String> form,
            String body, Headers headers) {
        boolean post = method.equals("POST");
        boolean get = method.equals("GET");
        try {
            if (post && path.equals("/account/register"))
                return register(form);
            if (post && path.equals("/auth/oauth/authorize"))
                return authorize(form);
            if (post && path.equals("/auth/oauth/token"))
                return token(form);
            if (post && path.equals("/account/user"))
                return user(form, headers);
            if (post && path.equals("/account/forgot"))
                return forgot(form);
            if (post && path.equals("/account/password"))
                return changePassword(form);
            if (post && path.equals("/twitter/oauth/request_token"))
                return requestToken(form, headers);
            if (get && (path.equals("/twitter/oauth/authenticate") || path.equals("/twitter/oauth/authorize")))
                return signInPage(query);
            if (post && path.equals("/twitter/oauth/access_token"))
                return accessToken(form, headers);
            if (post && path.equals("/twitter/1.1/statuses/update.json"))
                return updateStatus(form, headers);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return null;
    }

    /** Answers {"error_message": ""} when the account is made, else the reason. */
    private Answer register(Map<String, String> form) throws JSONException {
        String email = form.getOrDefault("attributes[user_account][email]", "").trim();
        String password = form.getOrDefault("attributes[user_account][password]", "");
        String confirm = form.getOrDefault("attributes[user_account][password_confirm]", "");
        String error = "";
        if (!email.matches("[^@\\s]+@[^@\\s]+"))
            error = "Please enter a valid e-mail address.";
        else if (accounts.containsKey(key(email)))
            error = "This e-mail address is already registered.";
        else if (password.isEmpty())
            error = "Please choose a password.";
        else if (!password.equals(confirm))
            error = "The passwords don't match.";
        if (error.isEmpty())
            accounts.put(key(email), new Account("u" + (accounts.size() + 1), email,
                    form.getOrDefault("attributes[first_name][data_text]", ""),
                    form.getOrDefault("attributes[last_name][data_text]", ""), password));
        return json(200, new JSONObject().put("error_message", error));
    }

    /**
     * Checks the e-mail and password and answers the address the app goes back to: with a one-time
     * code, or with error=access_denied and the reason.
     */
    private Answer authorize(Map<String, String> form) throws JSONException {
        Account account = accounts.get(key(form.get("login")));
        String uri;
        if (account == null || !account.password.equals(form.get("password"))) {
            uri = LOGIN_REDIRECT + "?error=access_denied&error_description="
                    + encode("The e-mail address or the password is wrong.");
        } else {
            String code = newId();
            codes.put(code, new String[] { account.email, form.get("device_id") });
            uri = LOGIN_REDIRECT + "?code=" + code;
        }
        return json(200, new JSONObject().put("authorize_uri", uri));
    }

    /** Trades a code, on the device it was given to, for a login token. */
    private Answer token(Map<String, String> form) throws JSONException {
        String[] grant = codes.remove(form.getOrDefault("code", ""));
        JSONObject result = new JSONObject();
        if (grant == null || (grant[1] != null && !grant[1].equals(form.get("device_id")))) {
            result.put("success", false).put("message", "The sign-in has expired. Please sign in again.")
                    .put("data", new JSONObject());
        } else {
            String token = newId();
            tokens.put(token, key(grant[0]));
            result.put("success", true).put("message", "").put("data", new JSONObject()
                    .put("access_token", token).put("refesh_token", newId()).put("expired_in", "3600"));
        }
        return json(200, new JSONObject().put("result", result));
    }

    /** The user of the login token, sent as "OAuth <token>" in a header or in a form field. */
    private Answer user(Map<String, String> form, Headers headers) throws JSONException {
        Account account = account(form.containsKey("Authorization") ? form.get("Authorization")
                : headers.getFirst("Authorization"));
        if (account == null)
            return json(401, new JSONObject().put("error", "invalid token"));
        return json(200, new JSONObject().put("userId", account.userId).put("userName", account.email)
                .put("firstName", account.firstName).put("lastName", account.lastName).put("email", account.email));
    }

    /** The account of an "OAuth <token>" authorization, or null. */
    private Account account(String authorization) {
        String token = authorization != null && authorization.startsWith("OAuth ")
                ? authorization.substring("OAuth ".length()).trim() : null;
        return token == null || !tokens.containsKey(token) ? null : accounts.get(tokens.get(token));
    }

    /** The user id of an "OAuth <token>" authorization, or null. */
    synchronized String userOf(String authorization) {
        Account account = account(authorization);
        return account == null ? null : account.userId;
    }

    /** Mails the account a new password (kept for mailedPassword) that replaces the old one. */
    private Answer forgot(Map<String, String> form) throws JSONException {
        Account account = accounts.get(key(form.get("email")));
        if (account == null)
            return result(false, "No account uses this e-mail address.");
        account.password = newId().substring(0, 8);
        mailedPasswords.put(key(account.email), account.password);
        return result(true, "A new password was sent to " + account.email + ".");
    }

    private Answer changePassword(Map<String, String> form) throws JSONException {
        Account account = null;
        for (Account a : accounts.values())
            if (a.userId.equals(form.get("user_id")))
                account = a;
        String newPassword = form.getOrDefault("new_password", "");
        if (account == null)
            return result(false, "Please sign in again.");
        if (!account.password.equals(form.get("old_password")))
            return result(false, "The current password is wrong.");
        if (newPassword.isEmpty())
            return result(false, "Please choose a new password.");
        if (!newPassword.equals(form.get("new_password_confirm")))
            return result(false, "The new passwords don't match.");
        account.password = newPassword;
        return result(true, "Your password was changed.");
    }

    // ---- Twitter ----

    private Answer requestToken(Map<String, String> form, Headers headers) {
        Map<String, String> oauth = oauthParams(form, headers);
        if (oauth.getOrDefault("oauth_consumer_key", "").isEmpty())
            return twitterError(401, 32, "Could not authenticate you.");
        String token = newId();
        String secret = newId();
        String callback = oauth.getOrDefault("oauth_callback", "oob");
        requestTokens.put(token, new TwitterGrant(secret, callback));
        return new Answer(200, "oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
    }

    /** The sign-in page: one link that lets the app in (see approveTwitter). */
    private Answer signInPage(Map<String, String> query) {
        String next = approveTwitter(query.getOrDefault("oauth_token", ""));
        if (next == null)
            return new Answer(404, "<html><body><p>This sign-in link is not valid.</p></body></html>");
        String link = next.replace("&", "&amp;").replace("\"", "&quot;");
        return new Answer(200, "<html><body><p>Let the app post for @" + TWITTER_SCREEN_NAME + "?</p>"
                + "<p><a href=\"" + link + "\">Authorize app</a></p></body></html>");
    }

    private Answer accessToken(Map<String, String> form, Headers headers) {
        Map<String, String> oauth = oauthParams(form, headers);
        TwitterGrant grant = requestTokens.get(oauth.getOrDefault("oauth_token", ""));
        if (grant == null || grant.verifier == null || !grant.verifier.equals(oauth.get("oauth_verifier")))
            return twitterError(401, 89, "Invalid or expired token.");
        requestTokens.remove(oauth.get("oauth_token"));
        String token = TWITTER_USER_ID + "-" + newId();
        String secret = newId();
        accessTokens.put(token, TWITTER_SCREEN_NAME);
        return new Answer(200, "oauth_token=" + token + "&oauth_token_secret=" + secret + "&user_id="
                + TWITTER_USER_ID + "&screen_name=" + TWITTER_SCREEN_NAME);
    }

    private Answer updateStatus(Map<String, String> form, Headers headers) throws JSONException {
        String screenName = accessTokens.get(oauthParams(form, headers).getOrDefault("oauth_token", ""));
        if (screenName == null)
            return twitterError(401, 89, "Invalid or expired token.");
        String text = form.getOrDefault("status", "");
        if (text.isEmpty())
            return twitterError(403, 170, "Missing required parameter: status.");
        Tweet tweet = new Tweet(tweets.size() + 1, screenName, text);
        tweets.add(tweet);
        String now = twitterDate(new Date());
        JSONObject user = new JSONObject().put("id", Long.parseLong(TWITTER_USER_ID)).put("id_str", TWITTER_USER_ID)
                .put("name", screenName).put("screen_name", screenName).put("created_at", now);
        return json(200, new JSONObject().put("id", tweet.id).put("id_str", String.valueOf(tweet.id))
                .put("text", text).put("created_at", now).put("source", "amreader").put("truncated", false)
                .put("favorited", false).put("retweeted", false).put("user", user));
    }

    /**
     * The oauth_* parameters of an "Authorization: OAuth k="v", ..." header, decoded, and those sent
     * in the form instead.
     */
    private static Map<String, String> oauthParams(Map<String, String> form, Headers headers) {
        Map<String, String> out = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : form.entrySet())
            if (e.getKey().startsWith("oauth_"))
                out.put(e.getKey(), e.getValue());
        String authorization = headers.getFirst("Authorization");
        if (authorization != null && authorization.startsWith("OAuth ")) {
            Matcher m = OAUTH_PARAM.matcher(authorization);
            while (m.find())
                out.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static Answer twitterError(int status, int code, String message) {
        try {
            return json(status, new JSONObject().put("errors",
                    new JSONArray().put(new JSONObject().put("code", code).put("message", message))));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String twitterDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static Answer result(boolean success, String message) throws JSONException {
        return json(200, new JSONObject().put("success", success).put("message", message));
    }

    private static Answer json(int status, JSONObject body) {
        return new Answer(status, body.toString());
    }

    private static String key(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    /** Query-parameter encoding, with spaces as %20 (older Uri parsers keep a '+'). */
    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
