/*
 * Robolectric tests of WebViewActivity, which each test starts with the link as its "url" extra;
 * the tests then inspect the content views it inflated. A BackendServer over the local data serves
 * the image and PDF files for the whole class. network() fakes a connection change through the
 * shadow ConnectivityManager and a connectivity broadcast. After each test,
 * ReaderApplication.isNetworkAvailable is set back to true, so a test that cut the network leaves
 * the next one connected.
 */
package com.garrotor.amreader.activity;

import static com.garrotor.amreader.executor.DataLayerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrotor.amreader.R;
import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.view.ZoomableGallery;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import soldebex.PDF.PDFViewCtrl;
import stub.backend.BackendServer;

/**
 * The in-app viewer of a link, as a banner tap starts it: a web page, an image, a PDF, no network.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    private static BackendServer server;

    @BeforeClass
    public static void startServer() {
        server = BackendServer.start(new File("stubs/backend-data"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void networkBack() {
        ReaderApplication.isNetworkAvailable = true;
    }

    private static WebViewActivity open(String url) {
        Intent intent = new Intent(ReaderApplication.getInstance(), WebViewActivity.class).putExtra("url", url);
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    /** The content view the viewer inflated for its link, or null. */
    private static <T extends View> T find(WebViewActivity viewer, Class<T> type) {
        // Searches from the activity's content root, so only views the viewer added there are
        // found.
        return find(viewer.findViewById(android.R.id.content), type);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // Only ViewGroups have children, so any other view ends the search at itself.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The connection changes as Android reports it to the app. */
    private static void network(boolean connected) {
        ReaderApplication app = ReaderApplication.getInstance();
        // Connected sets an active Wi-Fi network that is available and connected, and disconnected
        // sets none. The broadcast tells the app, and idling lets its receivers run.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(connected ? ShadowNetworkInfo
                .newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true) : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void webPageLoadsWithItsAddressShown() {
        String url = "https://example.org/subscribe";
        WebViewActivity viewer = open(url);

        assertEquals(url, shadowOf(find(viewer, WebView.class)).getLastLoadedUrl());
        assertEquals(url, ((TextView) viewer.findViewById(R.id.tv_wv_banner)).getText().toString());
        // A web page shows no download button, while an image does, as the next test checks.
        assertFalse(viewer.findViewById(R.id.btn_download_file_webpage).isShown());
    }

    @Test
    public void imageShowsInTheGallery() {
        WebViewActivity viewer = open(server.url() + "/files/banners/banner-1.png");
        ZoomableGallery gallery = find(viewer, ZoomableGallery.class);
        // The image loads after the activity opens, so the test waits for one child holding a
        // decoded bitmap.
        waitFor(() -> gallery.getChildCount() == 1
                && ((ImageView) gallery.getChildAt(0)).getDrawable() instanceof BitmapDrawable);

        assertTrue(viewer.findViewById(R.id.btn_download_file_webpage).isShown());
    }

    /**
     * The engine fetches the document through the view's downloader, with no request headers: its
     * pages are counted and shown.
     */
    @Test
    public void pdfLinkOpensOnlineInThePdfView() {
        PDFViewCtrl pdf = find(open(server.url() + "/files/pages/103-4.pdf"), PDFViewCtrl.class);
        // The document is fetched and opened in the background, so the test waits for it before
        // counting pages.
        waitFor(() -> pdf.getDoc() != null);
        assertEquals(1, pdf.getPageCount());
    }

    @Test
    public void withoutNetworkItSaysSoAndLoadsOnATapOnceBack() {
        String url = "https://example.org/autumn";
        network(false);
        WebViewActivity viewer = open(url);
        TextView noNetwork = viewer.findViewById(R.id.tv_no_network_webpage);
        assertEquals(View.VISIBLE, noNetwork.getVisibility());
        // Offline, the viewer shows only the message and inflates no WebView.
        assertNull(find(viewer, WebView.class));

        network(true);
        // With the network back, a tap on the message makes it load the same link; the 500 ms idle
        // lets the load start.
        noNetwork.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertEquals(View.GONE, noNetwork.getVisibility());
        assertEquals(url, shadowOf(find(viewer, WebView.class)).getLastLoadedUrl());
    }
}
