/*
 * Drives the app's settings, subscriptions, storage, about pages, account screens and social
 * sharing end to end under Robolectric, against a local backend server started once for the whole
 * class. Each test resets the server and the app's state, opens screens through small helpers that
 * keep every activity controller so they can all be closed afterwards, and then waits for the
 * outcome the user would see: a dialog message, a toast, a started intent or a request recorded by
 * the server. The helpers idle the main looper after clicks so that fragment transactions and
 * dialogs are in place before they are looked up by tag. The reader helper loads issue 101 and
 * stores its first story in a field, which the sharing tests later check posts against.
 */
package com.garrotor.amreader.settings;

import static com.garrotor.amreader.executor.DataLayerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.activity.HomeActivity;
import com.garrotor.amreader.activity.IssueDetailActivity;
import com.garrotor.amreader.billing.PurchaseTest;
import com.garrotor.amreader.database.ReaderDatabase;
import com.garrotor.amreader.executor.ApiRequest;
import com.garrotor.amreader.executor.RequestResult;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.model.Story;
import com.garrotor.amreader.util.AppUtils;
import com.garrotor.amreader.view.ShareToolbarMenu;
import com.garrotor.amreader.view.SlidingMenuItems;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.backend.BackendServer;

/**
 * The settings screen and what it leads to (account, storage, subscriptions), the about dialog
 * with its pages, and signing in to Facebook and Twitter from a story's share bar to share to them.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static final String EMAIL = "reader@example.org";
    private static final String SUBSCRIBER = "subscriber@example.org";
    /**
     * Shared by every test and started only once; per-test isolation comes from reset() in
     * freshState, not from restarting the server.
     */
    private static BackendServer server;
    /**
     * Every controller made by start() is added here so that closeScreens can close all of them,
     * even when a test fails halfway through.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * Set by reader() to the first story of the issue's first section; the Facebook test compares
     * the posted picture against it.
     */
    private Story story;

    @BeforeClass
    public static void startServer() {
        // Serves its responses from the backend-data directory for the whole class run.
        server = BackendServer.start(new File("stubs/backend-data"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void freshState() throws Exception {
        // The server is reset first and the app is then pointed at its URL, so no test starts with
        // requests or billing data left over from an earlier one.
        server.reset();
        AppConfig.setServer(server.url());
        PurchaseTest.freshApp();
        // Reassigns the static database after freshApp(), so the tests that save downloads and the
        // screens that read them go through the same instance.
        ReaderApplication.database = ReaderDatabase.getInstance(ReaderApplication.getInstance());
    }

    @After
    public void closeScreens() throws Exception {
        PurchaseTest.close(screens);
        // Runs freshApp() after closing the screens as well as before each test, so static login
        // and cache state does not leak into the next class.
        PurchaseTest.freshApp();
    }

    /**
     * Builds the activity with the given intent (null gives the launcher-style start) and runs
     * setup(), which takes it through create, start, resume and visible before the instance is
     * returned.
     */
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent);
        screens.add(screen);
        return screen.setup().get();
    }

    /** The home screen, started as Android does, with its issue list loaded. */
    private HomeActivity home() {
        HomeActivity activity = start(HomeActivity.class, null);
        // The home screen fills this cache entry once its issue list has loaded; later steps that
        // read issues depend on it being there.
        waitFor(() -> ReaderApplication.getInstance().getCache("issue.list.key") != null);
        return activity;
    }

    /** Opens a screen from the home screen's side menu and gives its view. */
    private static View menu(HomeActivity activity, String tag) {
        activity.findViewById(AppUtils.getResourceId("sliding_menu", "id")).findViewWithTag(tag).performClick();
        // The click only commits a fragment transaction, so the looper must be idled or
        // findFragmentByTag would still return null and getView() would throw.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private static Fragment shown(FragmentActivity activity, String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Returns null for a fragment that was added but is hidden or detached, so the tests can
        // assert which screen is actually on top.
        return fragment != null && fragment.isVisible() ? fragment : null;
    }

    private static View view(View root, String id) {
        return root.findViewById(AppUtils.getResourceId(id, "id"));
    }

    private static void click(View root, String id) {
        view(root, id).performClick();
    }

    private static void type(View root, String id, String text) {
        ((EditText) view(root, id)).setText(text);
    }

    private static String text(View root, String id) {
        return ((TextView) view(root, id)).getText().toString();
    }

    /** The message of the last dialog opened. */
    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no alert dialog has been shown yet, which lets waitFor loops poll this
        // until a message appears.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Presses Send on the dialog open under tag (a mail or a post). */
    private static void send(FragmentActivity activity, String tag) {
        // Idles first so the dialog fragment opened by the previous click has been added; idles
        // again after Send so the handler's follow-up work has run before the caller checks
        // results.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends the mail dialog opened: the mail handed to the mail apps. */
    private static Intent sendMail(FragmentActivity activity) {
        send(activity, "Send Mail");
        // The started intent wraps the mail in its EXTRA_INTENT extra, so the address, subject and
        // body are read from that inner intent.
        return shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The account screen, opened from the settings screen. */
    private AccountSettingsActivity account(HomeActivity home) {
        // Under Robolectric the click only records the intent; the test then starts
        // AccountSettingsActivity itself with that same intent, so the activity sees the extras
        // the settings screen set.
        click(menu(home, SlidingMenuItems.SETTINGS), "account_settings");
        return start(AccountSettingsActivity.class, shadowOf(home).getNextStartedActivity());
    }

    private static void register(View screen, String email, String password) {
        // The register form has to be opened before its fields can be typed into; the confirmation
        // field gets the same password, so validation passes.
        click(screen, "btn_open_register");
        type(screen, "edit_register_email", email);
        type(screen, "edit_register_password", password);
        type(screen, "edit_register_confirm", password);
        click(screen, "btn_register");
        // Registration finishes with this dialog, which is the only signal the test has that the
        // server call returned.
        waitFor(() -> "Your account is ready. Please sign in.".equals(message()));
    }

    private static void signIn(View screen, String password) {
        type(screen, "edit_login_password", password);
        click(screen, "btn_login");
    }

    private static boolean showsUser(View screen) {
        // The signed-in state shows up as the user panel becoming visible, so tests poll this
        // rather than a flag.
        return view(screen, "ln_account_user").getVisibility() == View.VISIBLE;
    }

    /**
     * The reader on issue 101 (loaded from the backend and cached as the issue list does), opened
     * as the list opens it, with its share bar on the issue's first story.
     */
    private IssueDetailActivity reader() {
        AtomicReference<RequestResult> loaded = new AtomicReference<>();
        // The callback runs off the test thread, so the result is passed back through an
        // AtomicReference and polled.
        new ApiRequest((r, result) -> loaded.set(result)).loadIssue("101");
        waitFor(() -> loaded.get() != null);
        Issue issue = (Issue) loaded.get().getData();
        // Puts the issue under the cache key the reader looks up for id 101, standing in for what
        // the issue list would have stored before opening it.
        ReaderApplication.getInstance().putCache("issue101", issue);
        IssueDetailActivity reader = start(IssueDetailActivity.class, new Intent(ReaderApplication.getInstance(),
                IssueDetailActivity.class).putExtra("issueId", "101").putExtra("PdfIndex", 1));
        ShareToolbarMenu bar = reader.findViewById(AppUtils.getResourceId("share_toolbar_view", "id"));
        story = issue.getSections().get(0).getStories().get(0);
        // The share bar builds its posts from whichever story is set here, so the expected texts
        // in the sharing tests follow from this story and issue.
        bar.setStory(story);
        return reader;
    }

    /** Taps the share bar's button of a network. */
    private static void share(IssueDetailActivity reader, String network) {
        ViewGroup bar = reader.findViewById(AppUtils.getResourceId("share_toolbar_view", "id"));
        // Every child of the bar is cast to TextView, so the bar must hold only text buttons; each
        // child whose text matches is clicked.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (((TextView) bar.getChildAt(i)).getText().toString().equals(network)) {
                bar.getChildAt(i).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsOpenAccountStorageAndSubscriptions() {
        HomeActivity activity = home();
        View settings = menu(activity, SlidingMenuItems.SETTINGS);

        click(settings, "account_settings");
        assertEquals(AccountSettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(settings, "manage_storage");
        assertNotNull(shown(activity, SlidingMenuItems.STORAGE));
        // Storage replaced settings, so settings is brought back through the menu before its
        // subscriptions item can be clicked.
        menu(activity, SlidingMenuItems.SETTINGS);
        click(settings, "ln_subscribe_magement");
        assertNotNull(shown(activity, SlidingMenuItems.SUBSCRIPTIONS));
        // Opening subscriptions hides settings, so shown() gives null for it.
        assertNull(shown(activity, SlidingMenuItems.SETTINGS));
    }

    @Test
    public void subscriptionsListWithPricesAndSubscribingEndsUnpaid() {
        server.billing().addSubscription("sub_1", "1 month", "Every issue for a month", 4.99, 1);
        server.billing().addSubscription("sub_12", "12 months", "Every issue for a year", 39.99, 12);
        PurchaseTest.signIn(server, SUBSCRIBER);
        HomeActivity activity = home();
        click(menu(activity, SlidingMenuItems.SETTINGS), "ln_subscribe_magement");
        View screen = shown(activity, SlidingMenuItems.SUBSCRIPTIONS).getView();
        ViewGroup rows = (ViewGroup) view(screen, "ln_container");
        // Two subscriptions were added above, so the list is loaded once it holds two rows.
        waitFor(() -> rows.getChildCount() == 2);
        // Counts the entitlement requests made up to the moment the list is ready; the final
        // assertion uses it to show that the purchase flow itself makes no further entitlement
        // reads.
        long entitlementReads = entitlementReads();
        List<String> shownRows = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            shownRows.add(text(row, "subscribe_title") + " " + text(row, "subscribe_price") + " " + text(row, "tv_month"));
        }
        // Each row joins title, price and unit: 4.99 is shown as $4.99 with "month" for the
        // 1-month plan, and 39.99 as $39.99 with "months" for the 12-month one.
        assertEquals(List.of("1 month $4.99 month", "12 months $39.99 months"), shownRows);
        assertEquals(View.GONE, view(screen, "waiting_login").getVisibility());

        click(rows.getChildAt(0), "ln_subscription_item");
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.PAYMENT) != null);
        View form = activity.getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.PAYMENT).getView();
        assertEquals("You are subscribing to 1 month for $4.99.", text(form, "tv_bought_subscription"));
        PurchaseTest.fill(form, "Ada", "Reader", "4111111111111111", "123");
        click(form, "btn_purchase_payment");
        PurchaseTest.confirm();
        // The server declines the card, and the dialog message carries that reason.
        waitFor(() -> message() != null && message().contains("The card was declined."));
        // The first billing transaction sent must name only the chosen product code, sub_1.
        assertTrue(server.billing().transactions().get(0).body.contains("\"productCodes\":[\"sub_1\"]"));
        assertEquals(entitlementReads, entitlementReads());
    }

    private static long entitlementReads() {
        return server.requests().stream().filter(r -> r.contains("/entitlements/")).count();
    }

    @Test
    public void aCustomerWithAFreeTrialIsToldSoAndCanEndIt() {
        server.billing().addSubscription("sub_1", "1 month", "Every issue for a month", 4.99, 1);
        String user = PurchaseTest.signIn(server, SUBSCRIBER);
        // A stored customer with a card, together with the free trial on sub_1, is what makes the
        // app treat this user as already subscribed.
        server.billing().addCustomer(user, "Ada", "Reader", SUBSCRIBER, "4111111111111111", "12", "2099");
        server.billing().addFreeTrial(user, "trial-1", "sub_1");
        HomeActivity activity = home();
        click(menu(activity, SlidingMenuItems.SETTINGS), "ln_subscribe_magement");
        View screen = shown(activity, SlidingMenuItems.SUBSCRIPTIONS).getView();
        ViewGroup rows = (ViewGroup) view(screen, "ln_container");
        ViewGroup trials = (ViewGroup) view(screen, "ln_trials");
        waitFor(() -> rows.getChildCount() == 1);
        // Only the fixed start of the title is checked, because it ends with the trial's end date.
        assertTrue(text(trials.getChildAt(0), "trial_title").startsWith("Free trial of 1 month until "));

        click(rows.getChildAt(0), "ln_subscription_item");
        // No wait is needed: the refusal is shown straight away and no payment screen is opened.
        assertEquals("You already have a subscription or a free trial.", message());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.PAYMENT));

        click(trials.getChildAt(0), "trial_cancel");
        waitFor(() -> trials.getChildCount() == 0);
        // Cancelling has to reach the server at this exact path, built from the tenant, the user
        // id and the trial id.
        assertTrue(server.requests().contains("POST /api/v1/tenants/amreader/customers/" + user + "/subscriptions/trial-1/cancelFreeTrial"));
    }

    @Test
    public void storageListsTheDownloadedIssuesWithTheirSizes() throws Exception {
        HomeActivity activity = home();
        ReaderApplication app = ReaderApplication.getInstance();
        for (String[] issue : new String[][] { { "101", "1500" }, { "102", "2500" } }) {
            // Each issue gets one page file under its directory's pdfs folder, and the file size
            // is what the storage screen adds up.
            File pages = new File(app.getIssueDirectory(issue[0]), "pdfs");
            pages.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(pages, "1.pdf"))) {
                // Writes that many zero bytes, so issue 101 is 1500 bytes on disk and issue 102 is
                // 2500 bytes.
                out.write(new byte[Integer.parseInt(issue[1])]);
            }
            // The files alone are not enough; the storage list also depends on the database
            // marking the issue as downloaded.
            ReaderApplication.database.saveDownloadedIssue(issue[0]);
        }
        click(menu(activity, SlidingMenuItems.SETTINGS), "manage_storage");
        View storage = shown(activity, SlidingMenuItems.STORAGE).getView();
        ListView list = (ListView) view(storage, "storage_list");
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built straight from the adapter, so no layout pass is needed to read them.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, "storage_issue_name") + " " + text(row, "storage_issue_size"));
        }
        // Sizes are shown in kilobytes of 1000 bytes with two decimals: 1500 bytes gives 1.50 kB
        // and 2500 bytes gives 2.50 kB.
        assertEquals(List.of("Spring 2024 1.50 kB", "Summer 2024 2.50 kB"), rows);
        // The total is the sum of both files: 1500 + 2500 = 4000 bytes, shown as 4.00 kB.
        assertEquals("4.00 kB", text(storage, "storage_total_size"));
    }

    @Test
    public void aboutDialogMailsReportsAndShowsHowTo() {
        HomeActivity activity = home();
        View about = menu(activity, SlidingMenuItems.ABOUT);

        click(about, "ln_question");
        Intent sent = sendMail(activity);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The contact mail goes to exactly one address, the one set in AppConfig.
        assertEquals(List.of(AppConfig.contactEmail), List.of(sent.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertEquals("Contact us", sent.getStringExtra(Intent.EXTRA_SUBJECT));

        // tell a friend: the text between the "" marks of textTellToFriend
        click(about, "send_mail");
        sent = sendMail(activity);
        assertEquals("Download AM Reader", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I'm reading AM Reader and I think you'll like it too. Get it here: https://example.org/amreader",
                sent.getStringExtra(Intent.EXTRA_TEXT));

        click(about, "ln_report");
        assertEquals(List.of(activity), com.helpshift.z.conversations());

        // How to use opens as a fragment tagged "How to use app"; its reading section must be
        // visible.
        click(about, "how_to_use");
        shadowOf(Looper.getMainLooper()).idle();
        View howTo = activity.getSupportFragmentManager().findFragmentByTag("How to use app").getView();
        assertEquals(View.VISIBLE, view(howTo, "reading_layout").getVisibility());
    }

    @Test
    public void termsAndPrivacyPagesShow() {
        HomeActivity activity = home();
        View about = menu(activity, SlidingMenuItems.ABOUT);
        for (String[] page : new String[][] { { "term_and_condition", "Terms of service" }, { "privacy", "Privacy policy" } }) {
            click(about, page[0]);
            shadowOf(Looper.getMainLooper()).idle();
            // Terms and privacy open under the same "How to use app" tag as the how-to page, so
            // the same lookup finds either one.
            View info = activity.getSupportFragmentManager().findFragmentByTag("How to use app").getView();
            WebView web = (WebView) view(info, "webview_term");
            // The page is handed to the WebView as data with a base URL, so the test waits until
            // that call has happened before reading the HTML.
            waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
            String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
            assertEquals(page[1], text(info, "txtName"));
            // the whole page, from its first line, with the special quote turned into &quot;
            assertTrue(html.startsWith("<!DOCTYPE html>") && html.contains("<h2>" + page[1] + "</h2>"));
            assertTrue(html.contains("&quot;") && !html.contains("{quote}"));
            // its mail link opens mail
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:help@example.com"));
            Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(List.of("help@example.com"), List.of(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
            // Closing the page before the loop's next step means the second click opens a fresh
            // page, so the title and HTML checked belong to that page.
            click(info, "info_close");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void accountRegisterSignInChangePasswordAndSignOut() {
        HomeActivity home = home();
        AccountSettingsActivity account = account(home);
        View screen = account.getWindow().getDecorView();
        register(screen, EMAIL, "first-pw");
        assertTrue(server.accounts().hasAccount(EMAIL));
        // After registering, the sign-in form is prefilled with the new address.
        assertEquals(EMAIL, text(screen, "edit_login_email"));

        signIn(screen, "first-pw");
        waitFor(() -> showsUser(screen));
        assertEquals(EMAIL, text(screen, "tv_account_email"));
        assertTrue(ReaderApplication.loggedIn);
        assertNotNull(ReaderApplication.userId);

        click(screen, "btn_open_change_password");
        type(screen, "edit_old_password", "first-pw");
        type(screen, "edit_new_password", "second-pw");
        type(screen, "edit_confirm_password", "second-pw");
        click(screen, "btn_change_password");
        waitFor(() -> "Your password was changed.".equals(message()));
        // Changing the password keeps the user signed in.
        assertTrue(showsUser(screen));

        click(screen, "btn_signout");
        PurchaseTest.confirm();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ReaderApplication.loggedIn);
        // Signing out clears the stored auth token as well as the static logged-in flag.
        assertNull(new SettingsStore(account).getAuthToken());
        // Sign-out finishes both the account screen and the home screen beneath it, then starts
        // home again, as the next assertion shows.
        assertTrue(account.isFinishing() && home.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndAForgottenOneIsMailed() {
        AccountSettingsActivity account = account(home());
        View screen = account.getWindow().getDecorView();
        // the server keeps its accounts for the whole run
        String email = "forgetful@example.org";
        register(screen, email, "first-pw");
        signIn(screen, "not-my-pw");
        waitFor(() -> "The e-mail address or the password is wrong.".equals(message()));
        // A wrong password leaves the app signed out, and the message shown is the text that comes
        // from the server.
        assertFalse(ReaderApplication.loggedIn);

        click(screen, "btn_open_forgot");
        click(screen, "btn_send_password");
        waitFor(() -> ("A new password was sent to " + email + ".").equals(message()));
        // The password the server mailed in reply to the forgot request must be accepted by
        // sign-in.
        signIn(screen, server.accounts().mailedPassword(email));
        waitFor(() -> showsUser(screen));
        assertTrue(ReaderApplication.loggedIn);
    }

    @Test
    public void signInToFacebookFromAStorysShareButtonThenShare() {
        IssueDetailActivity reader = reader();
        share(reader, "Facebook");
        ShadowActivity.IntentForResult login = shadowOf(reader).getNextStartedActivityForResult();
        // Facebook sign-in is started for a result with request code 1, while Twitter's uses 0.
        assertEquals(1, login.requestCode);
        // Robolectric only records the started activity, so the login activity is run here by hand
        // with the intent the reader sent.
        LoginActivityFacebook facebook = start(LoginActivityFacebook.class, login.intent);
        waitFor(() -> ("Signed in to Facebook as " + com.facebook.android.Facebook.USER_NAME).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(facebook.isFinishing());
        // A successful sign-in leaves a Facebook session in the settings store, which the next tap
        // on the share button relies on.
        assertNotNull(new SettingsStore(reader).getFacebookSession());

        // Recording how many posts exist first means the new post's index equals this count,
        // whatever earlier tests posted.
        int posts = com.facebook.android.Facebook.posts().size();
        share(reader, "Facebook");
        send(reader, "Sharing Facebook Dialog");
        waitFor(() -> com.facebook.android.Facebook.posts().size() > posts);
        Bundle post = com.facebook.android.Facebook.posts().get(posts);
        // The post is "Reading" followed by the full story title, the issue name and the app name
        // in quotes, and the link.
        assertEquals("Reading The Long Way Round \"Spring 2024\" \"AM Reader\" https://example.org/amreader",
                post.getString("message"));
        assertEquals(story.getImageUrl(), post.getString("picture"));
        waitFor(() -> "Posted to Facebook".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void signInToTwitterFromAStorysShareButtonThenShare() {
        IssueDetailActivity reader = reader();
        share(reader, "Twitter");
        ShadowActivity.IntentForResult login = shadowOf(reader).getNextStartedActivityForResult();
        assertEquals(0, login.requestCode);
        LoginActivityTwitter twitter = start(LoginActivityTwitter.class, login.intent);
        WebView page = twitter.findViewById(AppUtils.getResourceId("twitter_web", "id"));
        // the sign-in page opens; the user lets the app in, and the page goes to the app's callback
        waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        // The sign-in page's URL carries the request token that the server has to approve.
        String token = Uri.parse(shadowOf(page).getLastLoadedUrl()).getQueryParameter("oauth_token");
        // approveTwitter gives the callback URL the page would go to next; the client must claim
        // it by returning true, which ends sign-in.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, server.accounts().approveTwitter(token)));
        waitFor(twitter::isFinishing);
        // After the callback the Twitter token is saved in the settings store, so the next share
        // skips sign-in.
        assertNotNull(new SettingsStore(reader).getTwitterToken());

        share(reader, "Twitter");
        send(reader, "Sharing Twitter Dialog");
        // The tweet is sent to the local server, so the test waits for it to be recorded there.
        waitFor(() -> !server.accounts().tweets().isEmpty());
        // at most 15 characters of the title
        assertEquals("Reading The Long Way Ro \"Spring 2024\" \"AM Reader\" https://example.org/amreader",
                server.accounts().tweets().get(0).text);
        // The toast confirms the post only after the server has taken the tweet.
        waitFor(() -> "Posted to Twitter".equals(ShadowToast.getTextOfLatestToast()));
    }
}
