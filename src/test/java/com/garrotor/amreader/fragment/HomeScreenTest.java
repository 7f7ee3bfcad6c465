/*
 * Drives HomeActivity under Robolectric against a local BackendServer and checks what the home
 * screen shows and starts: each issue card's state, downloads with their progress, retries and
 * cancels, deleting, opening, banners and the latest-news feed. A single endpoint hook installed
 * for the whole class reads static fields that each test sets, so a test can fail, hold back or
 * replace particular server answers. setUp clears those fields and the shared database tables
 * before every test. Most tests follow one order: sign in, grant entitlements, start the activity,
 * refresh the sign-in card, find a card, act on it, then poll with waitFor until the background
 * work is reflected on screen.
 */
package com.garrotor.amreader.fragment;

import static com.garrotor.amreader.executor.DataLayerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.R;
import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.ViewMode;
import com.garrotor.amreader.activity.HomeActivity;
import com.garrotor.amreader.activity.IssueDetailActivity;
import com.garrotor.amreader.activity.WebViewActivity;
import com.garrotor.amreader.dispatch.DownloadDispatcher;
import com.garrotor.amreader.model.Purchase;
import com.garrotor.amreader.pager.IssuePagerAdapter;
import com.garrotor.amreader.settings.AccountSettingsActivity;
import com.garrotor.amreader.settings.SettingsStore;
import com.garrotor.amreader.view.BannerView;
import com.garrotor.amreader.view.SlidingMenuItems;
import com.garrotor.amreader.view.issueitem.IssueItemView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import stub.backend.BackendServer;
import stub.backend.Endpoints;

/**
 * The home screen's jobs through HomeActivity as the app starts it, against the backend stand-in:
 * the issue cards in their states, downloading, opening and deleting issues from their cards,
 * banners and the latest news.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * The account id the saved session names and the server grants entitlements to, so the two
     * agree.
     */
    private static final String USER = "user-1";
    private static BackendServer server;
    private ActivityController<HomeActivity> screen;
    private HomeActivity home;

    // What a test changes in the stand-in's answers: its own storefront banners, a file that is
    // missing, a file missing at its first request only, a file held back until the test lets it go.
    private static volatile JSONArray banners;
    private static volatile String missing;
    private static volatile String failsOnce;
    private static volatile String held;
    private static volatile CountDownLatch release;
    // The issue list the stand-in answers instead of its own.
    private static volatile String issueList;

    /**
     * Runs once for the class, so the server and its hook are shared by every test; only the
     * fields the hook reads change between tests.
     */
    @BeforeClass
    public static void startServer() {
        server = BackendServer.start(new File("stubs/backend-data"));
        // The hook runs on the server's request threads, which is why the fields it reads are
        // volatile.
        server.addEndpoints((method, path, query, form, body, headers) -> {
            try {
                // Checked first, so a held path blocks here until the latch is counted down and is
                // then still subject to the checks below.
                if (path.equals(held)) {
                    release.await();
                }
                // Fails on every request for as long as the field names the path, so a download
                // cannot succeed until the test clears it.
                if (path.equals(missing)) {
                    return new Endpoints.Answer(404, "{}");
                }
                // Clearing the field before answering means only the first request fails; a retry
                // of the same path falls through to the normal answer.
                if (path.equals(failsOnce)) {
                    failsOnce = null;
                    return new Endpoints.Answer(404, "{}");
                }
                // The pattern covers four list paths: v1 or v2/mobile, each with or without the
                // auth- prefix, so signed-in and signed-out lists both get the replacement.
                if (issueList != null && path.matches("/amm/(v1|v2/mobile)/(auth-)?issues")) {
                    return new Endpoints.Answer(200, issueList);
                }
                // Any other path gets null, so these overrides only touch the paths matched above.
                return banners != null && path.startsWith("/amm/v1/storefront/banners/")
                        ? new Endpoints.Answer(200, new JSONObject().put("banners", banners).toString()) : null;
            } catch (JSONException | InterruptedException e) {
                // Both checked exceptions, from the latch wait and from building the JSON, become
                // assertion failures.
                throw new AssertionError(e);
            }
        });
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        // Drops whatever entitlements, purchases and recorded requests an earlier test left on the
        // shared server.
        server.reset();
        banners = null;
        missing = null;
        failsOnce = null;
        held = null;
        issueList = null;
        // A fresh latch per test; the previous one may already have been counted down and could
        // not hold a request again.
        release = new CountDownLatch(1);
        // The app's server address is static configuration, so it is pointed at this server again
        // before each test.
        AppConfig.setServer(server.url());
        // The database and the dispatcher are singletons that outlive an earlier test's app: each
        // test starts as a fresh install.
        for (String table : List.of("DOWNLOADED_TABLE", "DOWNLOADED_PREVIEW_TABLE", "PURCHASED_TABLE", "PURCHASED_ITEM_TABLE")) {
            // Clearing the download, preview and purchase tables makes cards start with no
            // downloaded or purchased issue.
            ReaderApplication.database.deleteFromTable(table);
        }
        ReaderApplication.getInstance().setEntitlements(null);
        // The dispatcher may not exist yet in the first test, so it is only cleared when present.
        if (DownloadDispatcher.getInstance() != null) {
            DownloadDispatcher.getInstance().clear();
        }
    }

    @After
    public void tearDown() {
        // viewMode is static and some tests switch it to text mode; resetting it keeps later tests
        // in page mode.
        AppConfig.viewMode = ViewMode.PDF_TEXT_MODE;
        // Frees any server thread still waiting on a held path, so it cannot stay blocked after
        // the test ends.
        release.countDown();
        if (screen != null) {
            // Takes the activity through its remaining lifecycle so its listeners and handlers do
            // not carry into the next test.
            screen.pause().stop().destroy();
        }
    }

    /** The session a sign-in leaves behind. */
    private static void signIn() {
        // Saving the session directly lets a test start already signed in without going through
        // the sign-in screen.
        new SettingsStore(ReaderApplication.getInstance()).saveSession("token-1", USER, "Reader");
    }

    /** Starts the launcher activity and waits for the cards of the server's issues. */
    private void start() {
        // setup() runs create, start and resume, so the issue list begins loading at once.
        screen = Robolectric.buildActivity(HomeActivity.class).setup();
        home = screen.get();
        // Position 0 is the sign-in card, so an index above 0 means issue 101's card is in the
        // adapter and the server list has arrived.
        waitFor(() -> pagerAdapter() != null && pagerAdapter().indexOfIssue("101") > 0);
    }

    private IssueListFragment list() {
        // The list fragment is looked up by tag each call because the activity may replace or
        // recreate it.
        return (IssueListFragment) home.getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.ISSUE_LIST);
    }

    private ViewPager pager() {
        // Returns null until the list's first child is a ViewPager: it may be empty while loading,
        // or a GridView in landscape.
        return list().issueListView.getChildCount() > 0 && list().issueListView.getChildAt(0) instanceof ViewPager
                ? (ViewPager) list().issueListView.getChildAt(0) : null;
    }

    private IssuePagerAdapter pagerAdapter() {
        // Null while the pager does not exist, which lets start() poll without a
        // NullPointerException.
        return pager() == null ? null : (IssuePagerAdapter) pager().getAdapter();
    }

    /** Swipes the list to the issue's card (the sign-in card is "-1") and returns it. */
    private IssueItemView card(String issueId) {
        // The sign-in card is always at position 0; other issues come from the adapter. Jumping
        // without animation avoids waiting for a scroll.
        pager().setCurrentItem(issueId.equals("-1") ? 0 : pagerAdapter().indexOfIssue(issueId), false);
        IssueItemView[] found = new IssueItemView[1];
        // The pager only keeps cards near the current item and its child order need not follow
        // positions, so children are scanned by the issue id their data carries.
        waitFor(() -> {
            for (int i = 0; i < pager().getChildCount(); i++) {
                IssueItemView card = (IssueItemView) pager().getChildAt(i);
                if (card.getData() != null && card.getData().getId().equals(issueId)) {
                    found[0] = card;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static String actionText(IssueItemView card) {
        return ((Button) card.findViewById(R.id.issuelist_action)).getText().toString();
    }

    /** The sign-in card's "Refresh my issues": the entitlements, then the list again. */
    private void refreshMyIssues() {
        // Counting requests first lets the wait look only at requests made after the tap, not at
        // the product request an earlier start made.
        int requests = server.requests().size();
        card("-1").findViewById(R.id.issuelist_action).performClick();
        // Both conditions are needed: the entitlements request proves the refresh reached the
        // server, and the closed progress dialog proves the reloaded list has been applied.
        waitFor(() -> server.requests().subList(requests, server.requests().size()).stream()
                .anyMatch(r -> r.contains("/product")) && !list().progressDialog.isShowing());
    }

    /** An issue a download left on the device: its row in the database and its folder. */
    private static File downloaded(String issueId) {
        // A row alone is not enough for a downloaded issue; the folder with its pdfs subfolder is
        // created too, so deleting can be checked against a real directory.
        ReaderApplication.database.saveDownloadedIssue(issueId);
        File issue = new File(ReaderApplication.getInstance().getIssueDirectory(issueId));
        new File(issue, "pdfs").mkdirs();
        return issue;
    }

    private static JSONObject banner(String image, String link) {
        try {
            // The image URL serves as both index and file, which is also the tag bannerImage later
            // matches against.
            return new JSONObject().put("index", image).put("file", image).put("clickthrough_url", link);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The banner page that shows the image. */
    private static View bannerImage(BannerView bannerView, String image) {
        for (int i = 0; i < bannerView.getChildCount(); i++) {
            // Banner pages are matched by their tag instead of by position, since the view's child
            // order is not asserted.
            if (image.equals(bannerView.getChildAt(i).getTag())) {
                return bannerView.getChildAt(i);
            }
        }
        throw new AssertionError("no banner " + image);
    }

    @Test
    public void startShowsEachCardInItsState() {
        signIn();
        // Three cases in one list: 101 owned but not on the device, 102 neither owned nor
        // downloaded, 103 downloaded without an entitlement.
        server.grantEntitlement(USER, "101");
        downloaded("103");
        start();
        refreshMyIssues();

        // Owned but not downloaded shows Download; not owned shows the buy text; a downloaded
        // issue shows View whether or not it is owned.
        assertEquals(home.getString(R.string.DownloadText), actionText(card("101")));
        assertEquals(home.getString(R.string.buyissueText), actionText(card("102")));
        assertEquals(home.getString(R.string.ViewText), actionText(card("103")));
    }

    @Test
    public void purchaseLeftByAnEarlierRunIsVerifiedAtStart() {
        signIn();
        // With purchases accepted, verifying the saved purchase records it on the server with
        // status success.
        server.acceptPurchases(true);
        Purchase pending = new Purchase();
        pending.setIssueId("102");
        pending.setProductId("issue_102");
        pending.setUserId(USER);
        pending.setBilling("{\"mItemId\":\"issue_102\"}");
        pending.setReceiptTypeId("0");
        pending.setStoreType("3");
        // A purchase row left in the database before start is what the app picks up and sends for
        // verification on launch.
        ReaderApplication.database.savePurchasedItem(pending);
        start();

        // Waiting for the card to turn to Download as well shows the verified purchase has made
        // issue 102 owned in the list.
        waitFor(() -> !server.purchases().isEmpty() && !list().progressDialog.isShowing()
                && home.getString(R.string.DownloadText).equals(actionText(card("102"))));
        assertEquals("success", server.purchases().get(0).status);
        // A successful verification removes the pending row, so the purchase is not sent again at
        // the next start.
        assertTrue(ReaderApplication.database.getPurchasedItems().isEmpty());
    }

    @Test
    public void downloadFromItsCardShowsProgressThenDownloaded() throws InterruptedException {
        signIn();
        server.grantEntitlement(USER, "101");
        start();
        refreshMyIssues();
        IssueItemView card = card("101");
        ProgressBar progress = card.findViewById(R.id.issuelist_unpack_progress);
        View panel = card.findViewById(R.id.issuelist_downloading_panel);
        // The owned issue's button style, which the card keeps once the download ends.
        Button primary = card.findViewById(R.id.issuelist_primary);
        int ownedStyle = primary.getCurrentTextColor();
        card.findViewById(R.id.issuelist_action).performClick();
        // What the card shows after each task of the main thread, as it changes (-1: no bar). The
        // download's threads send their events at once; the list takes each in a task of its own.
        List<Integer> shown = new ArrayList<>();
        // Twenty seconds of wall-clock time caps the loop in case the card never reaches state 2,
        // the state a finished download leaves.
        long end = System.currentTimeMillis() + 20000;
        while (card.getCurrentState() != 2 && System.currentTimeMillis() < end) {
            // When the main looper has nothing queued, the clock is advanced and the thread sleeps
            // briefly so the download threads can post their next events.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(20));
                Thread.sleep(5);
                continue;
            }
            // Running exactly one task at a time, instead of idling, is what lets every step of
            // the bar be recorded rather than only its final value.
            shadowOf(Looper.getMainLooper()).runOneTask();
            int now = panel.getVisibility() == View.VISIBLE ? progress.getProgress() : -1;
            // Only changes are recorded, so several tasks that leave the bar unchanged add one
            // entry.
            if (shown.isEmpty() || shown.get(shown.size() - 1) != now) {
                shown.add(now);
            }
        }

        // No bar before the download starts; then one event per item (3 pages, 5 stories): the
        // card's bar shows and rises with each until the last one ends the download and the bar goes.
        assertEquals(List.of(-1, 0, 1, 2, 3, 4, 5, 6, 7, -1), shown);
        // Eight items give a maximum of 8; the bar is last seen at 7 because the eighth event ends
        // the download and hides the panel.
        assertEquals(8, progress.getMax());
        File issue = new File(ReaderApplication.getInstance().getIssueDirectory("101"));
        assertTrue(new File(issue, "designs/layouts/story-portrait.html").isFile());
        for (int page = 1; page <= 3; page++) {
            assertTrue(new File(issue, "pdfs/101-" + page + ".pdf").isFile());
        }
        // Story 10122's HTML in its own folder shows stories are saved beside the pages and the
        // design pack.
        assertTrue(new File(issue, "10122/story.html").isFile());
        assertTrue(ReaderApplication.database.getDownloadedIssueIds().contains("101"));
        assertEquals(home.getString(R.string.ViewText), actionText(card));
        assertEquals(ownedStyle, primary.getCurrentTextColor());
    }

    /** A page that fails once is fetched again and counts once: the issue ends with all its items. */
    @Test
    public void aFileThatFailsOnceIsFetchedAgainAndCountedOnce() {
        signIn();
        server.grantEntitlement(USER, "101");
        start();
        refreshMyIssues();
        IssueItemView card = card("101");
        List<Integer> events = new ArrayList<>();
        // Registered before the tap so no event from the download can be missed; -1 and -2 are the
        // per-item events the comment below counts.
        DownloadDispatcher.getInstance().addHandler(new Handler(Looper.getMainLooper(), m -> {
            if (m.what == -1 || m.what == -2) {
                events.add(m.what);
            }
            return true;
        }));
        // Set after refreshing so the first failure falls on the download, not on anything the
        // list fetched earlier.
        failsOnce = "/files/pages/101-1.pdf";

        card.findViewById(R.id.issuelist_action).performClick();
        waitFor(() -> card.getCurrentState() == 2);

        // Null shows the failing path was requested, and its file being on disk shows it was
        // fetched again successfully.
        assertNull(failsOnce);
        assertTrue(new File(ReaderApplication.getInstance().getIssueDirectory("101"), "pdfs/101-1.pdf").isFile());
        // One event per item: 3 pages (-2) and 5 stories (-1).
        assertEquals(8, events.size());
        // Three page events, not four, show the failed first attempt added no extra event.
        assertEquals(3, Collections.frequency(events, -2));
    }

    /** A file that failed at the first download is fetched with the next: deleted and downloaded again, the issue ends downloaded. */
    @Test
    public void issueWhoseFileFailedDownloadsWholeAgainAfterItIsDeleted() {
        signIn();
        server.grantEntitlement(USER, "101");
        start();
        refreshMyIssues();
        IssueItemView card = card("101");
        // Page 2 fails on every attempt, yet the card still reaches state 2; the test then checks
        // the page arrives at the next download.
        missing = "/files/pages/101-2.pdf";
        card.findViewById(R.id.issuelist_action).performClick();
        waitFor(() -> card.getCurrentState() == 2);
        File issue = new File(ReaderApplication.getInstance().getIssueDirectory("101"));
        // Tapping the cover flips the card to its back, where the delete button lives.
        card.findViewById(R.id.issuelist_cover).performClick();
        waitFor(() -> card.backView.isShown());
        card.findViewById(R.id.issuelist_delete).performClick();
        // Delete asks for confirmation; pressing the positive button of the latest dialog confirms
        // it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The card must also leave state 2, otherwise the next tap on the action button would open
        // the issue instead of downloading it.
        waitFor(() -> !issue.exists() && card.getCurrentState() != 2);

        // Cleared before the second download so the page that failed is served this time.
        missing = null;
        card.findViewById(R.id.issuelist_action).performClick();
        waitFor(() -> card.getCurrentState() == 2);
        assertTrue(new File(issue, "pdfs/101-2.pdf").isFile());
        assertTrue(ReaderApplication.database.getDownloadedIssueIds().contains("101"));
    }

    /** Text mode queues no pages: the download ends with the stories, and the next start shows it. */
    @Test
    public void textModeDownloadEndsAndTheAppStartsAgain() {
        // Text mode queues no page files, so the download ends once the design pack and stories
        // are in.
        AppConfig.viewMode = ViewMode.TEXT_MODE;
        signIn();
        server.grantEntitlement(USER, "101");
        start();
        IssueItemView card = card("101");
        card.findViewById(R.id.issuelist_action).performClick();
        waitFor(() -> card.getCurrentState() == 2);
        assertEquals(home.getString(R.string.ViewText), actionText(card));

        // Destroying and starting a new activity checks that the downloaded state comes back from
        // storage, not from the old activity.
        screen.pause().stop().destroy();
        start();
        assertEquals(home.getString(R.string.ViewText), actionText(card("101")));
    }

    /** A preview's partial mark lasts for its own download: once the issue is owned, Download fetches it whole. */
    @Test
    public void previewedIssueOnceOwnedDownloadsWholeAndOpensInTheReader() {
        signIn();
        start();
        // The primary button of an unowned issue with previews starts a preview download, which
        // marks 102 as a preview.
        card("102").findViewById(R.id.issuelist_primary).performClick();
        waitFor(() -> ReaderApplication.getInstance().getPreviewIssueIds().contains("102"));
        File issue = new File(ReaderApplication.getInstance().getIssueDirectory("102"));
        // Page 2 missing shows the preview fetched only part of the issue.
        assertFalse(new File(issue, "pdfs/102-2.pdf").exists());

        server.grantEntitlement(USER, "102");
        refreshMyIssues();
        IssueItemView card = card("102");
        // The same card's action button, now Download after the refresh, must fetch every page
        // despite the earlier preview mark.
        card.findViewById(R.id.issuelist_action).performClick();
        waitFor(() -> card.getCurrentState() == 2);
        for (int page = 1; page <= 3; page++) {
            assertTrue(new File(issue, "pdfs/102-" + page + ".pdf").isFile());
        }
        assertTrue(ReaderApplication.database.getDownloadedIssueIds().contains("102"));

        // With the issue downloaded, the same button opens it in IssueDetailActivity.
        card.findViewById(R.id.issuelist_action).performClick();
        assertEquals(IssueDetailActivity.class.getName(), shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void designPackFailureOffersARetryThatDownloads() {
        signIn();
        server.grantEntitlement(USER, "101");
        start();
        refreshMyIssues();
        IssueItemView card = card("101");
        // Without the design pack the download cannot go on, and the app reports it in an alert
        // dialog.
        missing = "/designpack.zip";

        card.findViewById(R.id.issuelist_action).performClick();
        // The dialog's appearance marks the failure; the card is expected back at Download with
        // nothing recorded.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(home.getString(R.string.DownloadText), actionText(card));
        assertFalse(ReaderApplication.database.getDownloadedIssueIds().contains("101"));

        missing = null;
        // The dialog's positive button retries the download, which succeeds now that the design
        // pack is served.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> card.getCurrentState() == 2);
        assertTrue(ReaderApplication.database.getDownloadedIssueIds().contains("101"));
    }

    @Test
    public void cancelledDownloadStopsAndCanStartAgain() {
        signIn();
        server.grantEntitlement(USER, "101");
        start();
        refreshMyIssues();
        IssueItemView card = card("101");
        ProgressBar progress = card.findViewById(R.id.issuelist_unpack_progress);
        // Holding the last page lets all other items finish while one request stays open.
        held = "/files/pages/101-3.pdf";
        card.findViewById(R.id.issuelist_action).performClick();
        // Progress 7 of 8 means every item but the held page has completed.
        waitFor(() -> progress.getProgress() == 7);

        // Cancel turns the card back to Download at once, while the held request is still open.
        card.findViewById(R.id.issuelist_cancel).performClick();
        assertEquals(home.getString(R.string.DownloadText), actionText(card));
        // The page under way still lands; the issue stays not downloaded.
        release.countDown();
        File page = new File(ReaderApplication.getInstance().getIssueDirectory("101"), "pdfs/101-3.pdf");
        waitFor(page::isFile);
        // Idling lets any late events from the page that landed reach the card before its state is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // State 3 is the state a cancelled download leaves, and it must not become 2 even though
        // the held page arrived.
        assertEquals(3, card.getCurrentState());
        assertFalse(ReaderApplication.database.getDownloadedIssueIds().contains("101"));

        card.findViewById(R.id.issuelist_action).performClick();
        waitFor(() -> card.getCurrentState() == 2);
    }

    @Test
    public void twoDownloadsRunOneAfterTheOther() {
        signIn();
        server.grantEntitlement(USER, "101");
        server.grantEntitlement(USER, "102");
        start();
        refreshMyIssues();
        // The issue of each progress event, in order.
        List<String> events = new ArrayList<>();
        DownloadDispatcher.getInstance().addHandler(new Handler(Looper.getMainLooper(), m -> {
            if (m.what == -1 || m.what == -2) {
                events.add(((Bundle) m.obj).getString("issueId"));
            }
            return true;
        }));
        // Issue 102 is started first so the ordering check below has a known first download.
        IssueItemView first = card("102");
        first.findViewById(R.id.issuelist_action).performClick();
        IssueItemView second = card("101");
        second.findViewById(R.id.issuelist_action).performClick();

        waitFor(() -> first.getCurrentState() == 2 && second.getCurrentState() == 2);
        // The first 101 event coming right after the last 102 event means no 101 item was handled
        // before 102 finished, so the two did not interleave.
        assertEquals(events.indexOf("101"), events.lastIndexOf("102") + 1);
        assertTrue(ReaderApplication.database.getDownloadedIssueIds().containsAll(List.of("101", "102")));
    }

    /** In landscape the issues fill a grid whose cells are reused as it scrolls. */
    @Test
    public void gridScrolledDuringADownloadKeepsItsProgressOffOtherIssues() throws JSONException {
        // Eleven older issues, then issue 101, which the list shows first: more rows than the
        // screen shows.
        JSONArray issues = new JSONArray();
        String cover = server.url() + "/files/covers/issue-101.png";
        for (int i = 1; i <= 12; i++) {
            // Positions 1 to 11 get ids 201 to 211; the twelfth is 101 with the latest date, 2024,
            // so it sorts first in the grid.
            String id = i == 12 ? "101" : String.valueOf(200 + i);
            // Every issue shares issue 101's cover so each cell can load an image from the server.
            issues.put(new JSONObject().put("id", id).put("issue_name", "Issue " + id)
                    .put("published_date", (2012 + i) + "-03-01").put("channel", "mobile,tablet")
                    .put("published", true).put("has_previews", false)
                    .put("cover_image", new JSONObject().put("portrait", cover).put("landscape", cover).put("thumbnail", cover))
                    .put("digital_pricing", new JSONObject().put("product_id", "issue_" + id)));
        }
        // The replacement list is set before the activity starts, so the first list request
        // already receives it.
        issueList = new JSONObject().put("issues", issues).put("is_subcriber", false).toString();
        // The landscape qualifier makes the list lay out a GridView instead of the ViewPager.
        RuntimeEnvironment.setQualifiers("+land");
        signIn();
        server.grantEntitlement(USER, "101");
        // Holding the design pack keeps 101's download at its very start while the grid is
        // scrolled.
        held = "/designpack.zip";
        screen = Robolectric.buildActivity(HomeActivity.class).setup();
        home = screen.get();
        // This test cannot use start(), which waits for a ViewPager; it waits for a grid with
        // cells instead.
        waitFor(() -> list().issueListView.getChildAt(0) instanceof GridView
                && ((GridView) list().issueListView.getChildAt(0)).getChildCount() > 0);
        GridView grid = (GridView) list().issueListView.getChildAt(0);
        IssueItemView cell = (IssueItemView) grid.getChildAt(0);
        assertEquals("101", cell.getData().getId());
        waitFor(() -> home.getString(R.string.DownloadText).equals(actionText(cell)));
        cell.findViewById(R.id.issuelist_action).performClick();
        // The held request reaching the server proves the download has begun before scrolling.
        waitFor(() -> server.requests().stream().anyMatch(r -> r.contains(held)));

        // To the last row and back to the second: the first row's cells show the second's issues.
        for (int position : new int[] {11, 4}) {
            // Selecting position 11 scrolls to the last row; selecting 4 then brings the second
            // row to the top, so the views are reused.
            grid.setSelection(position);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The cell that started the download is still the grid's first child but now shows another
        // issue.
        assertEquals(0, grid.indexOfChild(cell));
        assertFalse("101".equals(cell.getData().getId()));
        release.countDown();
        waitFor(() -> new File(ReaderApplication.getInstance().getIssueDirectory("101"), "pdfs/101-3.pdf").isFile());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Once 101's download has run to its last page, the reused cell, now showing another
        // issue, still shows no progress.
        assertEquals(0, ((ProgressBar) cell.findViewById(R.id.issuelist_download_progress)).getProgress());
    }

    @Test
    public void downloadedIssueIsDeletedFromItsCard() {
        signIn();
        // A subscription granted to the device rather than the user, for issue 103 in this case.
        server.grantSubscription(ReaderApplication.deviceId);
        File issue = downloaded("103");
        start();
        IssueItemView card = card("103");
        // The cover tap flips the card to its back view, which holds the delete button.
        card.findViewById(R.id.issuelist_cover).performClick();
        waitFor(() -> card.backView.isShown());

        card.findViewById(R.id.issuelist_delete).performClick();
        // The positive button confirms the delete dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !issue.exists());

        // Folder removal and card update happen separately, so the card's state is awaited on its
        // own.
        waitFor(() -> card.getCurrentState() != 2);
        assertFalse(ReaderApplication.database.getDownloadedIssueIds().contains("103"));
        assertEquals(home.getString(R.string.buyissueText), actionText(card));
    }

    @Test
    public void signingOutDeletesAllIssues() {
        signIn();
        List<File> issues = List.of(downloaded("101"), downloaded("103"));
        start();

        // The account screen is built as its own activity; its sign-out button triggers the
        // confirmation dialog.
        Robolectric.buildActivity(AccountSettingsActivity.class).setup().get()
                .findViewById(R.id.btn_signout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> issues.stream().noneMatch(File::exists));
        assertTrue(ReaderApplication.database.getDownloadedIssueIds().isEmpty());
        waitFor(() -> !list().progressDialog.isShowing());
        // The sign-in card's title shows whether a session exists.
        TextView account = (TextView) card("-1").findViewById(R.id.issuelist_title);
        assertEquals(home.getString(R.string.issuelist_signed_out), account.getText().toString());
        assertEquals(home.getString(R.string.buyissueText), actionText(card("103")));
    }

    @Test
    public void downloadedIssueOpensFromItsCardInTheReader() {
        // Not signed in: a downloaded issue still opens from its card.
        downloaded("103");
        start();

        card("103").findViewById(R.id.issuelist_action).performClick();

        ShadowActivity.IntentForResult reader = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(IssueDetailActivity.class.getName(), reader.intent.getComponent().getClassName());
        // The support library can pack a fragment index above the low 16 bits of a request code;
        // masking leaves the code the caller passed.
        assertEquals(1, reader.requestCode & 0xffff);
        assertEquals("103", reader.intent.getStringExtra("issueId"));
        // A default of 0 means a 1 can only come from an extra the app set.
        assertEquals(1, reader.intent.getIntExtra("PdfIndex", 0));
    }

    @Test
    public void bannerTapOpensItsLink() {
        String appBanner = server.url() + "/files/banners/banner-1.png";
        String webBanner = server.url() + "/files/banners/banner-2.png";
        // One banner links inside the app, the other to a web page, so both paths of a banner tap
        // are covered.
        banners = new JSONArray()
                .put(banner(appBanner, "app://current_issue"))
                .put(banner(webBanner, "https://example.org/autumn"));
        start();
        BannerView bannerView = home.findViewById(R.id.banner_view);
        waitFor(() -> bannerView.getChildCount() == 2);

        bannerImage(bannerView, appBanner).performClick();
        // The in-app link moves the list's pager to position 1, the first issue after the sign-in
        // card.
        waitFor(() -> pager().getCurrentItem() == 1);
        // No activity starts for the in-app link; the next assertion shows only the web link
        // starts one.
        assertNull(shadowOf(home).getNextStartedActivity());

        bannerImage(bannerView, webBanner).performClick();
        Intent web = shadowOf(home).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://example.org/autumn", web.getStringExtra("url"));
    }

    @Test
    public void latestNewsListsTheFeedAndOpensAStory() {
        start();
        home.findViewById(R.id.home_menu).performClick();
        home.findViewById(R.id.sliding_menu).findViewWithTag(SlidingMenuItems.LATEST_NEWS).performClick();
        ListView news = home.findViewById(R.id.latest_news_list);
        // The feed has three items; the adapter is awaited since it is set after the feed loads.
        waitFor(() -> news.getAdapter() != null && news.getAdapter().getCount() == 3);
        // The row is built from the adapter directly rather than found on screen.
        View row = news.getAdapter().getView(0, null, news);
        assertEquals("Autumn issue on sale", ((TextView) row.findViewById(R.id.tv_title_latest_news)).getText().toString());
        // The feed's RFC 822 date, as the row shows it in the device's time zone.
        assertEquals(new SimpleDateFormat("MMMM dd yyyy").format(Date.from(Instant.parse("2024-09-15T08:00:00Z"))),
                ((TextView) row.findViewById(R.id.tv_pubDate)).getText().toString());

        news.performItemClick(row, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        WebView story = home.findViewById(R.id.webWiew);
        // The news story is shown with the design pack's iPhone portrait layout, which must exist
        // in the content folder.
        String page = "/designpack/layouts/story-portrait-iphone.html";
        assertTrue(new File(ReaderApplication.getInstance().getContentPath() + page).isFile());
        // The fragment carries the story's ids, with rss as the issue and news_1 as the story at
        // order 0.
        assertEquals(ReaderApplication.getInstance().getContentBasePath() + page
                + "#issueID=rss&storyID=news_1&storyOrder=0&tocID=content", shadowOf(story).getLastLoadedUrl());
    }

    /** A link tapped in a news story opens in the link dialog, https as http, and the story stays. */
    @Test
    public void linkInANewsStoryOpensInTheDialogAndTheStoryStays() {
        start();
        home.findViewById(R.id.home_menu).performClick();
        home.findViewById(R.id.sliding_menu).findViewWithTag(SlidingMenuItems.LATEST_NEWS).performClick();
        ListView news = home.findViewById(R.id.latest_news_list);
        waitFor(() -> news.getAdapter() != null && news.getAdapter().getCount() == 3);
        news.performItemClick(news.getAdapter().getView(0, null, news), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        WebView story = home.findViewById(R.id.webWiew);
        // True means the WebView does not load the link itself; the app handles it.
        assertTrue(shadowOf(story).getWebViewClient().shouldOverrideUrlLoading(story, "https://example.org/autumn"));
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog fragment is nested two levels down: the news fragment's child story fragment
        // owns it.
        Fragment newsStory = home.getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.LATEST_NEWS)
                .getChildFragmentManager().findFragmentById(R.id.latest_news_story);
        HyperlinkDialogFragment link = (HyperlinkDialogFragment) newsStory.getChildFragmentManager().findFragmentByTag("HyperlinkDialog");
        assertTrue(link.getDialog().isShowing());
    }
}
