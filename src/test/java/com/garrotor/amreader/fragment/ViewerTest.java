package com.garrotor.amreader.fragment;

import static com.garrotor.amreader.executor.DataLayerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.R;
import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.ViewMode;
import com.garrotor.amreader.activity.HomeActivity;
import com.garrotor.amreader.activity.WebViewActivity;
import com.garrotor.amreader.billing.PurchaseTest;
import com.garrotor.amreader.dispatch.DownloadDispatcher;
import com.garrotor.amreader.listener.TextInputListener;
import com.garrotor.amreader.model.Article;
import com.garrotor.amreader.pager.IssuePagerAdapter;
import com.garrotor.amreader.view.CustomWebview;
import com.garrotor.amreader.view.SlidingMenuItems;
import com.garrotor.amreader.view.issuelist.IssueListCallback;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import stub.backend.BackendServer;

/**
 * HomeActivity's own reader (VIEWER): a downloaded issue's stories in text mode, its pages with
 * covers and link covers in page mode, and the way back to the issue list for an issue that can't
 * be opened. Issues are downloaded the way their card's download button does it, against the
 * backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {

    private static final String EMAIL = "reader@example.org";
    private static BackendServer server;

    @BeforeClass
    public static void startServer() {
        server = BackendServer.start(new File("stubs/backend-data"));
        server.grantEntitlement(server.accounts().addAccount(EMAIL, "secret"), "101");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * The database and the download dispatcher outlive an earlier test's app: each test starts as
     * a fresh install, signed in to an account that owns issue 101.
     */
    @Before
    public void prepare() {
        AppConfig.setServer(server.url());
        for (String table : List.of("DOWNLOADED_TABLE", "DOWNLOADED_PREVIEW_TABLE")) {
            ReaderApplication.database.deleteFromTable(table);
        }
        if (DownloadDispatcher.getInstance() != null) {
            DownloadDispatcher.getInstance().clear();
        }
        PurchaseTest.signIn(server, EMAIL);
    }

    @After
    public void pageMode() {
        AppConfig.viewMode = ViewMode.PDF_TEXT_MODE;
        AppConfig.previousViewMode = ViewMode.PDF_TEXT_MODE;
    }

    @Test
    public void textModeShowsTheStoryFromTheDesignPackSwipesOnAndEndsOnThanks() {
        AppConfig.viewMode = ViewMode.TEXT_MODE;
        HomeActivity activity = start(new Intent());
        download(activity, "101");
        PageViewerFragment viewer = pick(activity, "101", "10112", "2");
        assertTrue(viewer instanceof TextViewerFragment && viewer.isVisible());

        List<Article> pages = viewer.adapter.getItems();
        int position = viewer.pager.getCurrentItem();
        assertEquals("10112", pages.get(position).getStoryId());
        assertTrue(new File(ReaderApplication.getInstance().getIssueDirectory("101"), "designs/layouts/story-portrait-iphone.html").isFile());
        assertStoryShown(viewer, "10112");

        viewer.pager.setCurrentItem(position + 1, false);
        idle();
        assertTrue(pages.get(position + 1).isStory());
        assertStoryShown(viewer, pages.get(position + 1).getStoryId());

        viewer.pager.setCurrentItem(pages.size() - 1, false);
        idle();
        TextView thanks = currentPage(viewer.pager).findViewById(R.id.zinio_thanks_text);
        assertTrue(thanks.getText().toString().startsWith("Thank you for reading"));
    }

    /** Under the start's native graphics, where the cover is decoded from its file for real. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pageModeShowsCoverPagesAndLinkCoversThatFollowTheirLinks() {
        download(start(new Intent()), "101");
        // Opened by an intent that names the issue (BundleOpenTask).
        HomeActivity activity = start(new Intent().putExtra("data_issueId", "101").putExtra("data_pdfIndex", "1"));
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.VIEWER) != null);
        PageViewerFragment viewer = (PageViewerFragment) activity.getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.VIEWER);
        assertFalse(viewer instanceof TextViewerFragment);
        List<Article> pages = viewer.adapter.getItems();
        assertTrue(pages.get(0).isCover());
        ImageView cover = currentPage(viewer.pager).findViewById(R.id.cover_image);
        waitFor(() -> cover.getDrawable() != null);

        show(viewer, indexOf(pages, "https://example.org/maps"));
        currentPage(viewer.pager).findViewById(R.id.cover_image).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://example.org/maps", web.getStringExtra("url"));

        show(viewer, indexOf(pages, "10111"));
        assertStoryShown(viewer, "10111");

        show(viewer, indexOf(pages, "app://current_issue"));
        currentPage(viewer.pager).findViewById(R.id.cover_image).performClick();
        idle();
        assertFalse(viewer.isVisible());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.ISSUE_LIST).isVisible());
    }

    @Test
    public void anIssueNeitherDownloadedPurchasedNorPreviewGoesBackToTheListWithItSelected() {
        HomeActivity activity = start(new Intent());
        download(activity, "101");
        PageViewerFragment viewer = pick(activity, "101", "10111", "1");
        assertTrue(viewer.isVisible());

        pick(activity, "103", "10311", "1");
        assertFalse(activity.isFinishing());
        assertFalse(viewer.isVisible());
        assertSelected(activity, "103");
    }

    /** An issue opened with no viewer yet is kept by its name with the screen's state. */
    @Test
    public void anIssueOpenedInTheFirstViewerKeepsItsName() {
        ActivityController<HomeActivity> screen = Robolectric.buildActivity(HomeActivity.class).setup();
        waitFor(() -> !IssueListCallback.isLoading());
        idle();
        download(screen.get(), "101");
        pick(screen.get(), "101", "10111", "1");

        Bundle saved = new Bundle();
        screen.saveInstanceState(saved);
        assertEquals("Spring 2024", saved.getString("issueName"));
    }

    /** The issue list already shows, the viewer hidden behind it: the list stays, with the issue. */
    @Test
    public void fromTheListWithTheViewerHiddenTheAppStaysOpen() {
        HomeActivity activity = start(new Intent());
        download(activity, "101");
        pick(activity, "101", "10111", "1");
        activity.onBackPressed();

        pick(activity, "103", "10311", "1");
        assertFalse(activity.isFinishing());
        assertSelected(activity, "103");
    }

    /**
     * In text mode the pages load one after another: the current one, then its neighbours the
     * pager holds, and none it has let go.
     */
    @Test
    public void textPagesLoadInTurnWithoutThePagesLetGo() {
        AppConfig.viewMode = ViewMode.TEXT_MODE;
        HomeActivity activity = start(new Intent());
        download(activity, "101");
        PageViewerFragment viewer = pick(activity, "101", null, "1");
        show(viewer, 1);
        CustomWebview left = web(viewer.pager, 1);
        show(viewer, 4);
        left.loadUrl("about:blank");
        show(viewer, 3);
        for (int position : new int[] {3, 4, 2}) {
            CustomWebview web = web(viewer.pager, position);
            shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        }
        assertEquals("about:blank", shadowOf(left).getLastLoadedUrl());
    }

    /**
     * A preview that is not bought, downloaded from its card, opens from the card's Preview again
     * with no new download, and shows only its story, a one-page list.
     */
    @Test
    public void aPreviewShowsOnlyItsStory() {
        HomeActivity activity = start(new Intent());
        View preview = PurchaseTest.card(activity, "102").findViewById(R.id.issuelist_primary);
        preview.performClick();
        waitFor(() -> ReaderApplication.getInstance().getPreviewIssueIds().contains("102"));
        assertFalse(ReaderApplication.getInstance().isDownloaded("102"));
        int requests = server.requests().size();

        preview.performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.VIEWER) != null);
        idle();
        PageViewerFragment viewer = (PageViewerFragment) activity.getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.VIEWER);
        assertTrue(viewer.isVisible());
        assertEquals(1, viewer.adapter.getCount());
        assertStoryShown(viewer, "10211");
        assertEquals(requests, server.requests().size());
        assertFalse(PurchaseTest.card(activity, "102").findViewById(R.id.issuelist_downloading_panel).isShown());
    }

    private static HomeActivity start(Intent intent) {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        waitFor(() -> !IssueListCallback.isLoading());
        idle();
        return activity;
    }

    /** The download its card's Download button starts, until the app records the issue downloaded. */
    private static void download(HomeActivity activity, String issueId) {
        ViewPager cards = cards(activity);
        cards.setCurrentItem(((IssuePagerAdapter) cards.getAdapter()).indexOfIssue(issueId), false);
        waitFor(() -> PurchaseTest.card(activity, issueId) != null);
        PurchaseTest.card(activity, issueId).findViewById(R.id.issuelist_action).performClick();
        waitFor(() -> ReaderApplication.getInstance().isDownloaded(issueId));
    }

    /**
     * A story picked in the open side menu, as its contents, bookmark and search lists hand it on;
     * the menu closes once it is opened (or refused).
     */
    private static PageViewerFragment pick(HomeActivity activity, String issueId, String storyId, String page) {
        View menu = activity.findViewById(R.id.sliding_menu);
        activity.findViewById(R.id.home_menu).performClick();
        assertTrue(menu.isShown());
        ((TextInputListener) activity).onTextEntered(issueId, storyId, page);
        waitFor(() -> !menu.isShown());
        idle();
        return (PageViewerFragment) activity.getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.VIEWER);
    }

    private static int indexOf(List<Article> pages, String storyIdOrLink) {
        for (int i = 0; i < pages.size(); i++) {
            Article page = pages.get(i);
            if (storyIdOrLink.equals(page.isLinkCover() ? page.getCoverLink().getUrl() : page.getStoryId())) {
                return i;
            }
        }
        throw new AssertionError(storyIdOrLink + " not in the pages");
    }

    private static void show(PageViewerFragment viewer, int position) {
        viewer.pager.setCurrentItem(position, false);
        idle();
    }

    /** The page on screen loads the story's HTML from the issue's design pack. */
    private static void assertStoryShown(PageViewerFragment viewer, String storyId) {
        String url = shadowOf(web(viewer.pager, viewer.pager.getCurrentItem())).getLastLoadedUrl();
        String layout = "file://" + ReaderApplication.getInstance().getIssueDirectory(viewer.issueId) + "/designs/layouts/story-portrait-iphone.html#";
        assertTrue(url, url.startsWith(layout) && url.contains("&storyID=" + storyId + "&"));
    }

    private static View currentPage(ViewPager pager) {
        return page(pager, pager.getCurrentItem());
    }

    /** The page at the position once the pager has laid it out, a page width from its neighbours. */
    private static View page(ViewPager pager, int position) {
        View[] page = new View[1];
        waitFor(() -> {
            for (int i = 0; i < pager.getChildCount() && pager.getWidth() > 0; i++) {
                View child = pager.getChildAt(i);
                if (child.getLeft() - pager.getScrollX() == (position - pager.getCurrentItem()) * pager.getWidth()) {
                    page[0] = child;
                }
            }
            return page[0] != null;
        });
        return page[0];
    }

    private static CustomWebview web(ViewPager pager, int position) {
        return (CustomWebview) page(pager, position).findViewById(R.id.custom_web_view);
    }

    private static void assertSelected(HomeActivity activity, String issueId) {
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.ISSUE_LIST).isVisible());
        ViewPager cards = cards(activity);
        assertEquals(((IssuePagerAdapter) cards.getAdapter()).indexOfIssue(issueId), cards.getCurrentItem());
    }

    /** The issue list's pager of cards. */
    private static ViewPager cards(HomeActivity activity) {
        BaseIssueListFragment list = (BaseIssueListFragment) activity.getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.ISSUE_LIST);
        return (ViewPager) ((ViewGroup) list.issueListView).getChildAt(0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
