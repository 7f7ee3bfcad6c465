/*
 * Runs ApiRequest jobs and the issue-deletion tasks against a BackendServer started once per class
 * from stubs/backend-data. Each test checks both the RequestResult handed to the callback and what
 * ends up in ReaderApplication.database, on disk or in the analytics client. Results come back
 * asynchronously, so request() and waitFor() do the synchronising: request points AppConfig at the
 * server, starts one call whose callback stores its result, and polls until that result is set.
 * waitFor pumps the Robolectric main looper between polls and is public so PurchaseTest can reuse
 * it.
 */
package com.garrotor.amreader.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.billing.PurchaseTest;
import com.garrotor.amreader.issuecleanup.DeleteIssueNameTask;
import com.garrotor.amreader.issuecleanup.DeleteIssuesTask;
import com.garrotor.amreader.model.Ad;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.model.IssueList;
import com.garrotor.amreader.model.LatestNews;
import com.garrotor.amreader.model.Section;

import io.keen.client.android.KeenClient;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.backend.BackendServer;

/**
 * The data layer's jobs against the backend stand-in: list, issue, news, gzip answers, one request
 * reused, delete, analytics.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    /**
     * Shared by every test in the class, so the state it records, such as the request log, builds
     * up across tests.
     */
    private static BackendServer server;

    @BeforeClass
    public static void startServer() {
        server = BackendServer.start(new File("stubs/backend-data"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Runs one request the way the screens do and waits for its result on the main thread. */
    public static RequestResult request(Consumer<ApiRequest> call) {
        // Set on every call so the request goes to this class's server whatever an earlier test
        // left in AppConfig.
        AppConfig.setServer(server.url());
        AtomicReference<RequestResult> result = new AtomicReference<>();
        // The callback ignores its first argument, the request, and keeps only the result in the
        // AtomicReference that the polling loop reads.
        call.accept(new ApiRequest((request, r) -> result.set(r)));
        waitFor(() -> result.get() != null);
        return result.get();
    }

    public static void waitFor(BooleanSupplier done) {
        // The deadline is 20000 ms, so a condition still false after 20 s fails the test with
        // "timed out".
        long end = System.currentTimeMillis() + 20000;
        boolean met;
        while (!(met = done.getAsBoolean()) && System.currentTimeMillis() < end) {
            // Each pass advances the main looper's clock by 20 ms, then sleeps 5 ms of real time
            // so background threads can deliver their results. The condition is checked before
            // every pass.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Interruption is turned into an AssertionError, which fails the test without a
                // checked exception on every caller.
                throw new AssertionError(e);
            }
        }
        // Not asked again: a condition that held may no longer hold once more of the app has run.
        assertTrue("timed out", met);
    }

    private static List<String> ids(List<Issue> issues) {
        List<String> ids = new ArrayList<>();
        for (Issue issue : issues) {
            ids.add(issue.getId());
        }
        return ids;
    }

    @Test
    public void issueListLoadsIntoTheListAndTheDatabase() {
        RequestResult result = request(ApiRequest::loadIssueList);
        assertEquals(RequestAction.ActionGetListIssue, result.getAction());
        assertTrue(result.isSuccess());
        List<String> listed = ids(((IssueList) result.getData()).getIssues());
        // containsAll rather than equality, so issues in the fixture beyond 101, 102 and 103 don't
        // fail the test.
        assertTrue(listed.containsAll(List.of("101", "102", "103")));
        assertTrue(ids(ReaderApplication.database.getIssueList().getIssues()).containsAll(listed));
    }

    @Test
    public void failedRequestsEndInTheirCodeAndFreeTheRequest() {
        List<RequestResult> results = new ArrayList<>();
        ApiRequest request = new ApiRequest((r, res) -> results.add(res));
        // A single ApiRequest is reused against three targets in turn. A missing path on the
        // server should give Failed, loopback port 1 with no listener should give NetworkError,
        // and the real server should succeed. The final success shows that the earlier failures
        // left the request free for another call.
        String[] servers = {server.url() + "/nothing", "http://127.0.0.1:1", server.url()};
        for (int i = 0; i < servers.length; i++) {
            AppConfig.baseUrl = servers[i];
            request.loadIssueList();
            // A copy of i is taken because the lambda passed to waitFor needs an effectively final
            // value; it waits for the 1st, 2nd and then 3rd result.
            int expected = i + 1;
            waitFor(() -> results.size() == expected);
        }
        assertEquals(ResultCode.Failed, results.get(0).getResultCode());
        assertEquals(ResultCode.NetworkError, results.get(1).getResultCode());
        assertTrue(results.get(2).isSuccess());
    }

    @Test
    public void issueLoadsWithSectionsStoriesPagesAndAds() {
        RequestResult result = request(r -> r.loadIssue("101"));
        assertTrue(result.isSuccess());
        assertEquals("101", result.getId());
        Issue issue = (Issue) result.getData();
        assertFalse(issue.getSections().isEmpty());
        for (Section section : issue.getSections()) {
            assertFalse(section.getStories().isEmpty());
        }
        // The fixture issue 101 has exactly three pages. Unknown issue 999 at the end must come
        // back as Failed.
        assertEquals(3, issue.getPages().size());
        assertNotNull(issue.getContentInfo().getZipUrl());
        // every section's ads, the last one's too, are kept for the page list
        assertTrue(ReaderApplication.database.getAdvertisesByIssue("101", false).keySet()
                .containsAll(List.of("10111_before", "10112_after", "10121_after")));

        RequestResult ads = request(r -> r.loadAds("101"));
        assertFalse(((List<Ad>) ads.getData()).isEmpty());

        assertEquals(ResultCode.Failed, request(r -> r.loadIssue("999")).getResultCode());
    }

    @Test
    public void latestNewsFeedIsStored() {
        // The feed is loaded twice, so the size check against the database at 647 fails if a
        // second load adds duplicate rows.
        request(r -> r.loadLatestNewLists(server.url() + "/rss"));
        RequestResult result = request(r -> r.loadLatestNewLists(server.url() + "/rss"));
        List<LatestNews> news = (List<LatestNews>) result.getData();
        assertNotNull(news.get(0).getItemId());
        assertFalse(news.isEmpty());
        assertEquals(news.size(), ReaderApplication.database.getLatestNews().size());
        assertTrue(new File(ReaderApplication.getInstance().getStoragePath(), "rss.json").isFile());
        // without an enclosure the image is the description's, whose text has an apostrophe
        assertEquals(server.url() + "/files/covers/issue-101.png", news.get(2).getImageUrl());
    }

    @Test
    public void gzipAnswerIsUnpacked() {
        // The /gzip/ path serves the same three-item feed compressed, so a count of 3 shows it was
        // unpacked and parsed.
        RequestResult result = request(r -> r.loadLatestNewLists(server.url() + "/gzip/rss"));
        assertEquals(3, ((List<LatestNews>) result.getData()).size());
    }

    @Test
    public void oneRequestRunsItsCallsInTurnEachWithItsOwnMethod() {
        AppConfig.setServer(server.url());
        PurchaseTest.signIn(server, "reader@example.org");
        List<RequestResult> results = new ArrayList<>();
        ApiRequest request = new ApiRequest((r, res) -> results.add(res));

        // Two calls are issued back to back on one request, and the first result must be the
        // issue's, carrying id 101.
        request.loadIssue("101");
        request.loadAds("102");
        waitFor(() -> results.size() == 1);
        assertEquals(RequestAction.ActionGetIssue, results.get(0).getAction());
        assertEquals("101", results.get(0).getId());

        // This needs the sign-in at 662. The server's request log shows it went out as a PUT to a
        // /customers/ path.
        request.updateCustomerInfo("Ada", "Reader", "nonce");
        waitFor(() -> results.size() == 2);
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("PUT ") && r.contains("/customers/")));

        request.forgotPassword("reader@example.org");
        waitFor(() -> results.size() == 3);
        assertEquals(RequestAction.ActionForgotPassword, results.get(2).getAction());
        assertTrue(results.get(2).isSuccess());
    }

    @Test
    public void deleteOneIssueThenAllIssues() {
        ReaderApplication app = ReaderApplication.getInstance();
        for (String id : List.of("101", "102")) {
            // Seeds issues 101 and 102 as downloaded, with their pdfs folders, and caches issue101
            // so the single delete can be checked across database, disk and cache.
            ReaderApplication.database.saveDownloadedIssue(id);
            new File(app.getIssuesDirectory(), id + "/pdfs").mkdirs();
        }
        app.putCachedObject("issue101", new Issue());
        app.refreshIssues();

        AtomicBoolean deleted = new AtomicBoolean();
        new DeleteIssueNameTask(() -> deleted.set(true)).execute("101");
        waitFor(deleted::get);
        assertFalse(new File(app.getIssuesDirectory(), "101").exists());
        assertTrue(new File(app.getIssuesDirectory(), "102").exists());
        assertFalse(ReaderApplication.database.getDownloadedIssueIds().contains("101"));
        assertEquals(null, app.getCachedObject("issue101"));

        Issue issue = new Issue();
        issue.setId("102");
        IssueList all = new IssueList();
        all.setIssues(new ArrayList<>(List.of(issue)));
        // The flag is reset so the second wait can't pass on the first task's callback.
        deleted.set(false);
        // After the first delete only issue 102 is left, so the list passed in holds just that
        // issue. Afterwards the downloaded ids and the waiting issues must both be empty.
        new DeleteIssuesTask(() -> deleted.set(true)).execute(all);
        waitFor(deleted::get);
        assertFalse(new File(app.getIssuesDirectory(), "102").exists());
        assertTrue(ReaderApplication.database.getDownloadedIssueIds().isEmpty());
        assertTrue(app.getWaitingIssues().isEmpty());
    }

    @Test
    public void appLoadReachesAnalytics() {
        // No request is made here. The test relies on the app start Robolectric performs having
        // recorded an app_loads event whose device map id equals ReaderApplication.deviceId.
        assertTrue(KeenClient.client().getEvents().stream()
                .anyMatch(e -> e.getKey().equals("app_loads")
                        && ReaderApplication.deviceId.equals(((java.util.Map) e.getValue().get("device")).get("id"))));
    }
}
