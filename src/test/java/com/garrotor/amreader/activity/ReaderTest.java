/*
 * Robolectric tests of the reader screen on issue 101, opened the way the app opens it. Every test
 * starts with openFromCard, which loads the issue through the data layer, lets the download
 * dispatcher fetch its pages and stories, waits until all have landed and marks the issue
 * downloaded. It then starts HomeActivity, presses the issue's card and builds IssueDetailActivity
 * from the intent the home screen started. The helpers tap the PDF view to show the bars, click
 * buttons found by the text of a string resource, pick rows in lists, and advance the main looper
 * by fixed times so posted work runs. The fields home, started, reader and pdfView are set by
 * openFromCard, and the helpers read them, so it must run first.
 */
package com.garrotor.amreader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.R;
import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.dispatch.DownloadDispatcher;
import com.garrotor.amreader.executor.ApiRequest;
import com.garrotor.amreader.executor.DataLayerTest;
import com.garrotor.amreader.fragment.BookmarkMenuFragment;
import com.garrotor.amreader.fragment.HyperlinkDialogFragment;
import com.garrotor.amreader.fragment.ReaderFragment;
import com.garrotor.amreader.model.DownloadItem;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.model.Page;
import com.garrotor.amreader.model.ResultGroup;
import com.garrotor.amreader.model.Story;
import com.garrotor.amreader.pager.ReaderPagerAdapter;
import com.garrotor.amreader.settings.SettingsStore;
import com.garrotor.amreader.util.DataUtil;
import com.garrotor.amreader.view.AMPDFView;
import com.garrotor.amreader.view.AMReaderView;
import com.garrotor.amreader.view.CustomWebview;
import com.garrotor.amreader.view.GalleryDialog;
import com.garrotor.amreader.view.SlidingMenuItems;
import com.garrotor.amreader.view.StoryChooserView;
import com.garrotor.amreader.view.VelocityViewPager;
import com.garrotor.amreader.view.issueitem.IssueItemView;
import com.garrotor.amreader.view.issuelist.IssueListCallback;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.backend.BackendServer;
import stub.backend.Endpoints;

/**
 * The reader screen's jobs on a downloaded issue, opened from its card in the issue list as the
 * app does it. Issue 101 of the backend stand-in: pages 1 and 2 hold one story each ("The Long Way
 * Round", "Reading the Clouds"), page 3 three ("Bread Without Hurry", "Soup for a Week", "Green
 * Sauce").
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    private HomeActivity home;
    /**
     * The intent the home screen last started for the reader. clickCard replaces it on each press,
     * startReader builds the activity from it, and receiveResult matches the returned result
     * against it.
     */
    private Intent started;
    private IssueDetailActivity reader;
    private AMPDFView pdfView;

    /**
     * One backend server serves every test of the class: it starts before the first test and stops
     * after the last.
     */
    @BeforeClass
    public static void startServer() {
        DataLayerTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        DataLayerTest.stopServer();
    }

    /**
     * Issue 101 as a finished download leaves it: loaded from the backend (so stored as the parser
     * stores it), its pages and stories fetched by the downloader, marked downloaded. Then the home
     * screen starts and the issue's card opens the reader.
     */
    private void openFromCard() {
        openFromCard(null);
    }

    /** The same, with issue 101 and what follows from the given server when there is one. */
    private void openFromCard(BackendServer own) {
        DataLayerTest.request(ApiRequest::loadIssueList);
        Issue issue = (Issue) DataLayerTest.request(r -> {
            // The server is switched inside the request, so only the issue itself comes from own;
            // the list loaded above came from the default server. Nothing here switches it back,
            // so the downloads that follow also use own.
            if (own != null) {
                AppConfig.setServer(own.url());
            }
            r.loadIssue("101");
        }).getData();
        // The dispatcher fetches the issue's page files and stories in the background. The two
        // waits below poll until every one of them is on disk or marked done.
        new DownloadDispatcher(ReaderApplication.getInstance()).handleEvent(0, null, issue);
        DataLayerTest.waitFor(() -> issue.getPages().stream()
                .allMatch(p -> Page.fileExists("101", p.getFileName(), false)));
        ReaderApplication app = ReaderApplication.getInstance();
        // Each story of the flattened sections needs a download item with the downloaded status. A
        // null item, one not yet registered, keeps the wait going.
        DataLayerTest.waitFor(() -> DataUtil.flattenArticles(issue.getSections()).stream()
                .map(s -> app.findDownloadItem(app.getDownloadItems().get("101"), s.getId()))
                .allMatch(item -> item != null && DownloadItem.STATUS_DOWNLOADED.equals(item.getStatus())));
        // Recorded before HomeActivity starts, so the issue is stored as downloaded by the time
        // the home list loads.
        ReaderApplication.database.saveDownloadedIssue("101");

        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Cards are only looked for once the issue list has finished loading.
        DataLayerTest.waitFor(() -> !IssueListCallback.isLoading());
        clickCard();
        startReader();
    }

    /** The list shows the newest issue first: swipe on to 101, the last card, and press View. */
    private void clickCard() {
        // The card pager is the ViewPager whose parent is the IssueListCallback view, so any other
        // ViewPager in the home layout is passed over.
        ViewPager cards = find(home.getWindow().getDecorView(), ViewPager.class,
                p -> p.getParent() instanceof IssueListCallback);
        // With N cards this jumps straight to item N - 1, without a smooth scroll.
        cards.setCurrentItem(cards.getAdapter().getCount() - 1, false);
        Predicate<IssueItemView> card101 = c -> c.getData() != null && "101".equals(c.getData().getId());
        // The pager creates its pages lazily, so the test waits until a card bound to issue 101 is
        // among its children.
        DataLayerTest.waitFor(() -> find(cards, IssueItemView.class, card101) != null);
        find(cards, IssueItemView.class, card101).findViewById(R.id.issuelist_action).performClick();
        // The press must start IssueDetailActivity for a result; the started intent is kept for
        // startReader and for receiveResult.
        ShadowActivity.IntentForResult next = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(IssueDetailActivity.class.getName(), next.intent.getComponent().getClassName());
        // Only the low 16 bits are compared, so whatever the upper bits of the request code hold
        // does not affect the check.
        assertEquals(1, next.requestCode & 0xffff);
        started = shadowOf(home).getNextStartedActivity();
    }

    private void startReader() {
        // setup() takes the activity through create, start and resume with the card's intent.
        reader = Robolectric.buildActivity(IssueDetailActivity.class, started).setup().get();
        pdfView = reader.findViewById(R.id.pdfviewctrl);
        // Open once the document shows at its page and the preview strip is laid out under it.
        DataLayerTest.waitFor(() -> pdfView.getPageCount() == 3
                && pdfView.getCurrentPage() == started.getIntExtra("PdfIndex", 1) && reader.previewPager.getAdapter() != null);
        // A further 300 ms of looper time lets work posted after the document opens run before the
        // test acts.
        idle(300);
    }

    @Test
    public void downloadedIssueOpensFromItsCardTurnsPagesAndReturnsItsPage() {
        openFromCard();
        VelocityViewPager preview = reader.findViewById(R.id.vp_pdf_preview);
        assertEquals(0, preview.getCurrentItem());

        assertTrue(pdfView.gotoNextPage());
        // Page 2 moves the strip to item 1, the spread labelled "2 - 3". Its right thumbnail opens
        // page 3 and its left one page 2.
        DataLayerTest.waitFor(() -> preview.getCurrentItem() == 1);

        thumbnail("2 - 3", R.id.img_preview_right).performClick();
        idle(300);
        assertEquals(3, pdfView.getCurrentPage());
        thumbnail("2 - 3", R.id.img_preview_left).performClick();
        idle(300);
        assertEquals(2, pdfView.getCurrentPage());

        // Back finishes the reader with RESULT_OK and an intent carrying the issue id and the page
        // shown, here 2.
        reader.onBackPressed();
        assertTrue(reader.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
        Intent result = shadowOf(reader).getResultIntent();
        assertEquals("101", result.getStringExtra("issueId"));
        assertEquals(2, result.getIntExtra("PdfIndex", 0));
        // The list keeps the page: the card opens the issue there next time.
        shadowOf(home).receiveResult(started, Activity.RESULT_OK, result);
        // Pressing the card again records a fresh started intent, so its PdfIndex of 2 shows the
        // list kept the page the reader returned.
        clickCard();
        assertEquals(2, started.getIntExtra("PdfIndex", 0));
    }

    @Test
    public void textModeShowsTheStoryOfAOneStoryPageAndAsksFirstOnAPageOfSeveral() {
        openFromCard();
        tapPage();
        // Page 1 holds one story, so text mode opens it straight away, with no chooser.
        click("toolbar_view");
        assertStoryShown("10111");

        // In text mode, back hides the text pager and keeps the activity open instead of finishing
        // it.
        reader.onBackPressed();
        assertFalse(reader.isFinishing());
        assertEquals(View.GONE, reader.findViewById(R.id.issue_pager).getVisibility());
        // Page 3 holds three stories, so the same button now shows the chooser with three rows
        // first.
        pdfView.setCurrentPage(3);
        idle(300);
        tapPage();
        click("toolbar_view");
        StoryChooserView chooser = reader.findViewById(R.id.story_chooser_view);
        assertEquals(View.VISIBLE, chooser.getVisibility());
        ListView stories = find(chooser, ListView.class, l -> true);
        assertEquals(3, stories.getAdapter().getCount());
        pick(stories, "Soup for a Week");
        assertStoryShown("10122");
    }

    @Test
    public void contentsPanelJumpsToTheStorysPage() {
        openFromCard();
        tapPage();
        click("header_contents");
        ExpandableListView contents = panelList(ReaderFragment.TAG_CONTENT);
        // "Green Sauce" sits on page 3, so the jump is seen as the PDF moving from page 1 to 3.
        clickChild(contents, "Green Sauce");
        idle(300);
        assertEquals(3, pdfView.getCurrentPage());
    }

    /** A section with no stories yet leaves the contents in the issue's order. */
    @Test
    public void contentsKeepTheIssuesOrderAroundASectionWithoutStories() throws IOException, JSONException {
        // The stand-in's data, with an empty section between issue 101's two.
        Path from = Paths.get("stubs/backend-data");
        // The test edits a temporary copy of the data, so the files other tests read stay as they
        // were.
        Path data = Files.createTempDirectory("backend-data");
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk lists each directory before its contents. Each directory is therefore
            // created, empty, by Files.copy before its files are copied into it.
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, data.resolve(from.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        JSONObject catalogue = new JSONObject(Files.readString(data.resolve("issues.json")));
        JSONArray sections = catalogue.getJSONArray("issues").getJSONObject(0).getJSONArray("sections");
        // Sections start as [A, B]. Appending B gives [A, B, B], and overwriting index 1 below
        // gives [A, Letters, B], with an empty Letters section between the two.
        sections.put(sections.getJSONObject(1));
        sections.put(1, new JSONObject().put("id", "1013").put("section_name", "Letters").put("stories", new JSONArray()));
        Files.writeString(data.resolve("issues.json"), catalogue.toString());
        BackendServer own = BackendServer.start(data.toFile());

        openFromCard(own);
        tapPage();
        click("header_contents");
        List<String> titles = new ArrayList<>();
        // The assertion expects group 0 to hold all five stories in page order, with the empty
        // section adding none and splitting nothing.
        for (Object story : ((ResultGroup) panelList(ReaderFragment.TAG_CONTENT).getExpandableListAdapter().getGroup(0)).getStories()) {
            titles.add(((Story) story).getTitle());
        }
        own.stop();
        assertEquals(List.of("The Long Way Round", "Reading the Clouds", "Bread Without Hurry", "Soup for a Week", "Green Sauce"), titles);
    }

    @Test
    public void bookmarkedStoryShowsInTheBookmarkPanelJumpsThereAndIsRemoved() {
        openFromCard();
        tapPage();
        // Page 1 holds one story, so the bookmark button bookmarks 10111 without asking.
        click("toolbar_bookmark");
        assertTrue(BookmarkMenuFragment.hasBookmark("101", "10111"));

        // The jump back to page 1 only shows if the reader is somewhere else, so it moves to page
        // 3 first.
        pdfView.setCurrentPage(3);
        idle(300);
        tapPage();
        click("header_bookmarks");
        ExpandableListView bookmarks = panelList(ReaderFragment.TAG_BOOKMARK);
        // The bookmark list fills after the panel opens, so the test polls for the one child.
        DataLayerTest.waitFor(() -> childCount(bookmarks) == 1);
        clickChild(bookmarks, "The Long Way Round");
        idle(300);
        assertEquals(1, pdfView.getCurrentPage());

        // A second press of the header button closes the panel.
        tapPage();
        // The first press opens the panel after the tap; the second closes it again.
        click("header_bookmarks");
        click("header_bookmarks");
        assertFalse(fragment(ReaderFragment.TAG_BOOKMARK).isVisible());

        // A second press of the bookmark button on the same page removes the bookmark. Reopening
        // the panel then shows the list empty.
        click("toolbar_bookmark");
        assertFalse(BookmarkMenuFragment.hasBookmark("101", "10111"));
        click("header_bookmarks");
        DataLayerTest.waitFor(() -> childCount(bookmarks) == 0);
    }

    /** Back on the home screen, the side menu's Bookmarks opens the story in the home viewer. */
    @Test
    public void storyBookmarkedHereOpensFromTheHomeScreensBookmarks() {
        openFromCard();
        tapPage();
        click("toolbar_bookmark");
        // Back finishes the reader, which leaves the home screen on top.
        reader.onBackPressed();

        home.findViewById(R.id.home_menu).performClick();
        // The side menu's entries are found by their view tag, and the bookmarks list fragment by
        // the same tag.
        home.findViewById(R.id.sliding_menu).findViewWithTag(SlidingMenuItems.BOOKMARKS).performClick();
        Fragment list = home.getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.BOOKMARKS);
        ExpandableListView bookmarks = find(list.getView(), ExpandableListView.class, l -> true);
        DataLayerTest.waitFor(() -> childCount(bookmarks) > 0);
        clickChild(bookmarks, "The Long Way Round");
        // The viewer fragment is added after the click has been handled, so the test polls for it
        // by tag.
        DataLayerTest.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.VIEWER) != null);
        Fragment viewer = home.getSupportFragmentManager().findFragmentByTag(SlidingMenuItems.VIEWER);
        assertTrue(viewer.isVisible() && !list.isVisible());
        ViewPager pages = find(viewer.getView(), ViewPager.class, p -> true);
        // The story shown is the one at the pager's current item, read from the adapter's item
        // list.
        assertEquals("10111", ((ReaderPagerAdapter) pages.getAdapter()).getItems().get(pages.getCurrentItem()).getStoryId());
    }

    @Test
    public void onAPageOfSeveralStoriesTheBookmarkButtonAsksWhichStory() {
        openFromCard();
        pdfView.setCurrentPage(3);
        idle(300);
        tapPage();
        click("toolbar_bookmark");
        StoryChooserView chooser = reader.findViewById(R.id.story_chooser_view);
        // The chooser's prompt is the bookmark text. That tells it apart from the chooser text
        // mode shows on the same page.
        assertTrue(find(chooser, TextView.class, t -> t.getText().toString()
                .equals(reader.getString(R.string.story_chooser_bookmark_text))) != null);
        pick(find(chooser, ListView.class, l -> true), "Soup for a Week");
        assertTrue(BookmarkMenuFragment.hasBookmark("101", "10122"));
        // Only the picked story is bookmarked, not 10121, another story on the page.
        assertFalse(BookmarkMenuFragment.hasBookmark("101", "10121"));
    }

    @Test
    public void searchJumpsToAFoundStoryAndListsNothingForBlanksOrWithoutTheBackend() {
        openFromCard();
        tapPage();
        click("header_search");
        Fragment panel = fragment(ReaderFragment.TAG_SEARCH);
        ExpandableListView results = panelList(ReaderFragment.TAG_SEARCH);
        // The panel's first EditText is taken as the query box.
        EditText query = find(panel.getView(), EditText.class, e -> true);

        query.setText("bread");
        // Searching inside the panel presses the panel's own button with the header_search label,
        // not the one in the header bar.
        clickIn(panel.getView(), "header_search");
        DataLayerTest.waitFor(() -> childCount(results) > 0);
        clickChild(results, "Bread Without Hurry");
        idle(300);
        assertEquals(3, pdfView.getCurrentPage());

        tapPage();
        click("header_search");
        // A query of only spaces lists nothing.
        query.setText("  ");
        clickIn(panel.getView(), "header_search");
        idle(300);
        assertEquals(0, childCount(results));

        // With the backend out of reach the search says so and lists nothing.
        String server = AppConfig.baseUrl;
        AppConfig.setServer("http://127.0.0.1:1");
        query.setText("bread");
        clickIn(panel.getView(), "header_search");
        DataLayerTest.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // Restored before the assertions, so a failing assertion does not leave the tests that
        // follow pointed at the unreachable address.
        AppConfig.setServer(server);
        assertEquals(reader.getString(R.string.search_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(0, childCount(results));
    }

    /** Results of an issue without a title show no header; the next search's issue shows its own. */
    @Test
    public void searchShowsTheIssueHeaderAfterResultsOfAnUntitledIssue() {
        BackendServer untitled = BackendServer.start(new File("stubs/backend-data"));
        // The added endpoint answers /search with one hit whose issue_title is empty and returns
        // null for every other path.
        untitled.addEndpoints((method, path, query, form, body, headers) -> {
            try {
                JSONObject title = new JSONObject().put("content", "Bread Without Hurry");
                JSONObject hit = new JSONObject().put("id", "10121").put("issue_id", "101").put("issue_title", "")
                        .put("issuesection_title", "Kitchen").put("issuesection_color", "")
                        .put("image_attributes", new JSONArray()).put("data_map", new JSONObject().put("title", title));
                return path.equals("/search") ? new Endpoints.Answer(200, new JSONObject().put("stories", new JSONArray().put(hit)).toString()) : null;
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        });
        openFromCard();
        tapPage();
        click("header_search");
        Fragment panel = fragment(ReaderFragment.TAG_SEARCH);
        ExpandableListView results = panelList(ReaderFragment.TAG_SEARCH);
        EditText query = find(panel.getView(), EditText.class, e -> true);

        String server = AppConfig.baseUrl;
        // Only this first search goes to the untitled server. Restoring the base URL at 381 sends
        // the next search to the default server, whose results carry the issue's title.
        AppConfig.setServer(untitled.url());
        query.setText("bread");
        clickIn(panel.getView(), "header_search");
        DataLayerTest.waitFor(() -> childCount(results) > 0);
        AppConfig.setServer(server);
        untitled.stop();
        idle(300);
        // The group header row of the untitled result is hidden altogether.
        assertEquals(View.GONE, results.getChildAt(0).getVisibility());

        query.setText("bread");
        clickIn(panel.getView(), "header_search");
        // The test waits until group 0 carries the default server's issue name before it checks
        // that the header shows it.
        DataLayerTest.waitFor(() -> "Spring 2024".equals(((ResultGroup) results.getExpandableListAdapter().getGroup(0)).getIssueName()));
        idle(300);
        TextView header = (TextView) results.getChildAt(0).findViewById(R.id.tv_search_group_issue_name);
        assertEquals("Spring 2024", header.getText().toString());
        assertTrue(header.isShown());
    }

    @Test
    public void fontSizeChangedInTextModeIsKeptForTheNextStart() {
        openFromCard();
        tapPage();
        click("toolbar_view");
        // The bars in text mode come from a tap on the story's web view, not on the PDF view.
        tapStory();
        click("toolbar_font");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView sizes = dialog.getListView();
        // Large maps to size 3, and the story's URL is reloaded with that size as a parameter.
        pick(sizes, reader.getString(R.string.reader_font_large));
        assertEquals(3, AMReaderView.fontSize);
        assertTrue(shownUrl().contains("fontSize=3"));

        reader.finish();
        // The static size is reset to 2 before the restart. Only a value read back from the saved
        // settings can make it 3 again.
        AMReaderView.fontSize = 2;
        startReader();
        assertEquals(3, new SettingsStore(reader).getFontSize());
        assertEquals(3, AMReaderView.fontSize);
    }

    @Test
    public void storyReadInTextModeIsSharedByMail() {
        openFromCard();
        pdfView.setCurrentPage(3);
        idle(300);
        tapPage();
        click("toolbar_view");
        pick(find(reader.findViewById(R.id.story_chooser_view), ListView.class, l -> true), "Green Sauce");
        tapStory();
        click("toolbar_share");
        click("reader_share_mail");
        // The mail dialog is found by its fragment tag once the mail entry of the share menu is
        // pressed.
        DialogFragment mail = (DialogFragment) reader.getSupportFragmentManager()
                .findFragmentByTag("Sharing Email Dialog");
        assertNotNull(mail);
        ((AlertDialog) mail.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
        // The reader starts a chooser, and the ACTION_SEND intent travels inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(reader).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The story being read, not the page's first one.
        assertEquals("Green Sauce", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void linksInAStoryOpenTheHyperlinkDialogAndTheGallery() {
        openFromCard();
        tapPage();
        click("toolbar_view");
        CustomWebview page = storyPage();
        Fragment story = storyFragment();

        // For the app's hyperlink scheme the client returns true and handles the link itself. It
        // shows a dialog as a child fragment of the story fragment, loading the address after
        // "hyperlink/".
        assertTrue(shadowOf(page).getWebViewClient()
                .shouldOverrideUrlLoading(page, "amreader:hyperlink/http://127.0.0.1/about.html"));
        idle(300);
        HyperlinkDialogFragment link = (HyperlinkDialogFragment) story.getChildFragmentManager()
                .findFragmentByTag("HyperlinkDialog");
        assertTrue(link.getDialog().isShowing());
        assertEquals("http://127.0.0.1/about.html",
                shadowOf((CustomWebview) link.getView().findViewById(R.id.hyperlink_web_view)).getLastLoadedUrl());
        link.dismiss();

        // A gallery media link opens a GalleryDialog, which becomes the latest dialog.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "amreader:media/gallery:0");
        idle(300);
        Dialog gallery = ShadowDialog.getLatestDialog();
        assertTrue(gallery instanceof GalleryDialog);
        assertTrue(gallery.isShowing());
    }

    // Helpers.


    /** The text viewer shows the story: its page loads the issue's story layout for it. */
    private void assertStoryShown(String storyId) {
        assertEquals(View.VISIBLE, reader.findViewById(R.id.issue_pager).getVisibility());
        // The story's web view is created and loaded after text mode opens, so the test polls
        // before reading its URL.
        DataLayerTest.waitFor(() -> storyPage() != null && shownUrl() != null);
        assertTrue(shownUrl(), shownUrl().contains("storyID=" + storyId));
        // The loaded URL must point at a file on disk, the issue's downloaded story layout, with
        // the story id in its query.
        assertTrue(shownUrl(), new File(Uri.parse(shownUrl()).getPath()).isFile());
    }

    private String shownUrl() {
        return shadowOf(storyPage()).getLastLoadedUrl();
    }

    private CustomWebview storyPage() {
        // Finds the first CustomWebview under the text pager in depth-first order, or null while
        // none exists.
        return find(reader.findViewById(R.id.issue_pager), CustomWebview.class, w -> true);
    }

    private Fragment storyFragment() {
        // Returns the first fragment whose view holds a CustomWebview, or null when none does.
        for (Fragment f : reader.getSupportFragmentManager().getFragments()) {
            if (f != null && f.getView() != null && find(f.getView(), CustomWebview.class, w -> true) != null) {
                return f;
            }
        }
        return null;
    }

    private Fragment fragment(String tag) {
        return reader.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private ExpandableListView panelList(String tag) {
        // Idles first so the panel, just opened by a click, has created its view before the list
        // is looked up.
        idle(300);
        return find(fragment(tag).getView(), ExpandableListView.class, l -> true);
    }

    /** A tap on the PDF page, which shows or hides the bars. */
    private void tapPage() {
        // Sends a down and an up event 50 ms apart at the view's centre, then idles a full second
        // for the bars to show or hide.
        long down = SystemClock.uptimeMillis();
        touch(pdfView, down, MotionEvent.ACTION_DOWN);
        touch(pdfView, down + 50, MotionEvent.ACTION_UP);
        idle(1000);
    }

    /** A tap on the story in the text viewer, which shows the bars there. */
    private void tapStory() {
        long down = SystemClock.uptimeMillis();
        touch(storyPage(), down, MotionEvent.ACTION_DOWN);
        touch(storyPage(), down + 50, MotionEvent.ACTION_UP);
        idle(1000);
    }

    private static void touch(View view, long time, int action) {
        // For the up event the down time is moved back 50 ms: called with t + 50, it obtains (t, t
        // + 50), so both events share the gesture's down time t. The event is recycled after
        // dispatch.
        MotionEvent event = MotionEvent.obtain(time - (action == MotionEvent.ACTION_UP ? 50 : 0), time,
                action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Clicks the shown button labelled with that string of the reader screen. */
    private void click(String label) {
        clickIn(reader.getWindow().getDecorView(), label);
    }

    private void clickIn(View root, String label) {
        // The label is a string resource name. getIdentifier turns it into an id, and getString
        // throws if no such string exists.
        String text = reader.getString(reader.getResources().getIdentifier(label, "string", reader.getPackageName()));
        // The first view with that text that is actually shown, in depth-first order, so a hidden
        // button with the same label is passed over.
        TextView button = find(root, TextView.class, t -> text.equals(t.getText().toString()) && t.isShown());
        assertNotNull(label, button);
        assertTrue(label, button.performClick());
        idle(500);
    }

    private View thumbnail(String pages, int side) {
        VelocityViewPager preview = reader.findViewById(R.id.vp_pdf_preview);
        // Only the thumbnails the strip has laid out are children, so a spread far from the
        // current item may not be found.
        for (int i = 0; i < preview.getChildCount(); i++) {
            TextView label = preview.getChildAt(i).findViewById(R.id.tv_preview_filio_number);
            if (pages.equals(label.getText().toString())) {
                return preview.getChildAt(i).findViewById(side);
            }
        }
        throw new AssertionError("no thumbnails " + pages);
    }

    private static void pick(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh with no recycled view. A row that is not a TextView is
            // matched by its item's String.valueOf instead.
            View row = list.getAdapter().getView(i, null, list);
            String label = row instanceof TextView ? ((TextView) row).getText().toString()
                    : String.valueOf(list.getAdapter().getItem(i));
            if (text.equals(label)) {
                // Position and id are both the row index.
                list.performItemClick(row, i, i);
                idle(500);
                return;
            }
        }
        throw new AssertionError("no " + text);
    }

    private static int childCount(ExpandableListView list) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        int count = 0;
        // Sums the stories of all groups, giving 0 when the adapter has no groups.
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            count += adapter.getChildrenCount(g);
        }
        return count;
    }

    private static void clickChild(ExpandableListView list, String title) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                // Each group is read as a ResultGroup whose stories list lines up with the
                // adapter's children.
                Story story = (Story) ((ResultGroup) adapter.getGroup(g)).getStories().get(c);
                if (title.equals(story.getTitle())) {
                    // The flat position counts group and child rows as the list shows them. With
                    // group 0 expanded and holding two stories, child 0 of group 1 is at 4: group
                    // 0, its two stories, group 1, then that child.
                    int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    list.performItemClick(adapter.getChildView(g, c, false, null, list), flat, 0);
                    idle(300);
                    return;
                }
            }
        }
        throw new AssertionError("no " + title);
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs every task that falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * A depth-first search that tests the root before its children and returns the first match, or
     * null.
     */
    private static <T extends View> T find(View root, Class<T> type, Predicate<T> match) {
        if (type.isInstance(root) && match.test(type.cast(root))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
