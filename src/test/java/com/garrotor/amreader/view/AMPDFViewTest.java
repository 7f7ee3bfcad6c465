/*
 * Robolectric tests that drive AMPDFView on small PDFs written to a temporary folder, checking
 * page count, current page, zoom, visible pages, touch handling and error paths. setUp builds an
 * activity, attaches the view and records each page-change callback in changes, so tests can
 * assert on the order and number of notifications. Each test loads a document with setDoc and runs
 * the main looper with idle or runFor before reading state, because layout and callbacks are
 * delivered as main-looper tasks. writePdf produces the files, and swipe and touch feed synthetic
 * MotionEvents.
 */
package com.garrotor.amreader.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.garrotor.amreader.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import soldebex.Common.PDFNetException;
import soldebex.PDF.PDFDoc;
import soldebex.PDF.PDFNet;
import soldebex.PDF.PDFViewCtrl;

/**
 * The issue reader's PDF view on a local PDF: pages and sizes from the file, page turns and their
 * notification, the portrait and landscape modes, and the error paths for bad files.
 */
@RunWith(RobolectricTestRunner.class)
public class AMPDFViewTest {

    /**
     * Each test gets a fresh directory that is deleted afterwards, so files from writePdf never
     * carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity activity;
    private AMPDFView view;
    /**
     * One {oldPage, newPage, state} entry per onPageChange call, in arrival order; tests index
     * into it, so an extra or missing callback shifts every later assertion.
     */
    private final List<int[]> changes = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The test requires initialize to throw PDFNetException; if it returns normally, fail ends
        // setUp. The view is only constructed after this call.
        try {
            PDFNet.initialize(activity, R.raw.pdfnet, "YOUR_PDFNET_LICENSE_KEY");
            fail("the engine stand-in takes no licence key");
        } catch (PDFNetException expected) {
            // The app's own catch goes on the same way.
        }
        // Built in code with a null attribute set and made the content view, so layout gives it
        // the non-zero width and height the zoom checks divide.
        view = new AMPDFView(activity, null);
        activity.setContentView(view);
        view.setPageChangeListener(new PDFViewCtrl.PageChangeListener() {
            @Override
            public void onPageChange(int oldPage, int newPage, int state) {
                changes.add(new int[] {oldPage, newPage, state});
            }
        });
        // Runs the first layout pass before any test touches the view.
        idle();
    }

    @Test
    public void opensALocalPdfWithThePageCountAndPageSizesOfItsFile() throws Exception {
        view.setPagePresentationMode(PDFViewCtrl.PAGE_PRESENTATION_SINGLE);
        view.setDoc(new PDFDoc(writePdf(5, 400, 600)));
        idle();

        assertEquals(5, view.getPageCount());
        assertEquals(1, view.getCurrentPage());
        // After a five-page document loads, cachedPage, read directly as a field, holds the page
        // count.
        assertEquals(5, view.cachedPage);
        // Fit page: the 400 x 600 pt page fills the view's width or height.
        double zoom = Math.min(view.getWidth() / 400.0, view.getHeight() / 600.0);
        assertEquals(zoom, view.getZoom(), 1e-9);
    }

    @Test
    public void openPageShowsPageNAndReportsThePageChange() throws Exception {
        view.setPagePresentationMode(PDFViewCtrl.PAGE_PRESENTATION_SINGLE);
        view.setDoc(new PDFDoc(writePdf(6, 400, 600)));
        // As the issue reader does it: on a worker thread, before the document is laid out.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                // Both calls run off the main thread; join makes sure they have returned before
                // idle delivers what they posted, giving the single change 1 to 4.
                view.updatePageLayout();
                view.openPage(4);
            }
        });
        worker.start();
        worker.join();
        idle();
        assertEquals(4, view.getCurrentPage());
        assertArrayEquals(new int[] {1, 4, PDFViewCtrl.PAGE_CHANGE_END}, changes.get(0));

        view.setCurrentPage(2);
        // Page 7 is past the end of the six-page document, so the call returns false and posts
        // nothing: changes then holds only the openPage entry and the one for page 2.
        assertFalse(view.setCurrentPage(7));
        idle();
        assertEquals(2, view.getCurrentPage());
        assertEquals(2, changes.size());
        assertArrayEquals(new int[] {4, 2, PDFViewCtrl.PAGE_CHANGE_END}, changes.get(1));
    }

    @Test
    public void landscapeShowsFacingPages() throws Exception {
        // The renderer has the view's own default mode until the app sets one.
        assertEquals(PDFViewCtrl.PAGE_PRESENTATION_SINGLE_CONT, view.getPagePresentationMode());
        view.setPagePresentationMode(PDFViewCtrl.PAGE_PRESENTATION_FACING);
        view.setDoc(new PDFDoc(writePdf(5, 400, 600)));
        idle();

        assertEquals(PDFViewCtrl.PAGE_PRESENTATION_FACING, view.getPagePresentationMode());
        // Facing mode pairs pages 1-2, 3-4 and leaves 5 alone; gotoNextPage jumps to 3, the first
        // page of the next spread, as the {1, 3, END} entry shows.
        assertArrayEquals(new int[] {1, 2}, view.getVisiblePages());
        // The spread of two pages, 800 x 600 pt, is fitted.
        double zoom = Math.min(view.getWidth() / 800.0, view.getHeight() / 600.0);
        assertEquals(zoom, view.getZoom(), 1e-9);

        assertTrue(view.gotoNextPage());
        idle();
        assertArrayEquals(new int[] {3, 4}, view.getVisiblePages());
        assertArrayEquals(new int[] {1, 3, PDFViewCtrl.PAGE_CHANGE_END}, changes.get(0));

        // Back to portrait: single pages again.
        view.setPagePresentationMode(PDFViewCtrl.PAGE_PRESENTATION_SINGLE);
        // The current page, 3, is kept across the mode change and is then shown by itself.
        view.refreshPresentation();
        idle();
        assertArrayEquals(new int[] {3}, view.getVisiblePages());
    }

    @Test
    public void swipeTurnsToTheNextPageOrSnapsBack() throws Exception {
        view.setPagePresentationMode(PDFViewCtrl.PAGE_PRESENTATION_SINGLE);
        view.setDoc(new PDFDoc(writePdf(3, 400, 600)));
        idle();

        // A drag of 15% of the width, 0.9 to 0.75, snaps back with no callback; the next drag, 0.9
        // to 0.1, covers 80% and turns to page 2.
        swipe(0.9f, 0.75f);
        assertEquals(1, view.getCurrentPage());
        assertTrue(changes.isEmpty());

        swipe(0.9f, 0.1f);
        assertEquals(2, view.getCurrentPage());
        assertArrayEquals(new int[] {1, 2, PDFViewCtrl.PAGE_CHANGE_END}, changes.get(0));
    }

    @Test
    public void singleTapReachesTheListener() throws Exception {
        final int[] taps = {0};
        view.setOnSingleTapConfirmed(new OnSingleTapConfirmedListener() {
            @Override
            public void onPostSingleTapConfirmed() {
                taps[0]++;
            }
        });
        view.setDoc(new PDFDoc(writePdf(1, 400, 600)));
        idle();

        // Down and up 50 ms apart at one point make a tap; runFor then moves the clock forward so
        // any delayed tap handling gets to run.
        long down = SystemClock.uptimeMillis();
        touch(down, down, MotionEvent.ACTION_DOWN, 50, 50);
        touch(down, down + 50, MotionEvent.ACTION_UP, 50, 50);
        runFor(1000);
        assertEquals(1, taps[0]);
    }

    @Test
    public void missingOrUnreadableFileEndsInPDFNetException() throws Exception {
        File notPdf = folder.newFile("notes.pdf");
        java.nio.file.Files.write(notPdf.toPath(), "no pdf here".getBytes(StandardCharsets.UTF_8));
        // A path that doesn't exist, a text file named .pdf, and a directory. fail throws
        // AssertionError, which the catch doesn't take, so a path that opens ends the test.
        String[] bad = {new File(folder.getRoot(), "missing.pdf").getPath(), notPdf.getPath(),
                folder.getRoot().getPath()};
        for (String path : bad) {
            try {
                view.setDoc(new PDFDoc(path));
                fail("opened " + path);
            } catch (PDFNetException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(path));
            }
        }
        // With no document loaded, openPage changes nothing: no document, current page 0 and no
        // callbacks.
        view.openPage(2);
        idle();
        assertNull(view.getDoc());
        assertEquals(0, view.getCurrentPage());
        assertTrue(changes.isEmpty());
    }

    @Test
    public void closedDocumentIsRefusedBySetDoc() throws Exception {
        PDFDoc doc = new PDFDoc(writePdf(2, 400, 600));
        view.setDoc(doc);
        idle();
        assertSame(doc, view.getDoc());

        // The view lets go of the document before it is closed; setting the closed document must
        // throw and leave the view empty.
        view.closeDoc();
        doc.close();
        try {
            view.setDoc(doc);
            fail("set a closed document");
        } catch (PDFNetException expected) {
        }
        idle();
        assertNull(view.getDoc());
        assertEquals(0, view.getCurrentPage());
    }

    /** Drags a finger across the middle of the view, from and to fractions of its width. */
    private void swipe(float from, float to) {
        // Five points at 40 ms steps: from 0.9 to 0.1, x runs 0.9, 0.7, 0.5, 0.3 and 0.1 of the
        // width, and the finger lifts at 200 ms on the end point.
        long down = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        for (int i = 0; i <= 4; i++) {
            float x = view.getWidth() * (from + (to - from) * i / 4);
            touch(down, down + 40 * i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
                    x, y);
        }
        touch(down, down + 200, MotionEvent.ACTION_UP, view.getWidth() * to, y);
        // Two seconds of stepped clock let the turn or snap-back animation finish before the
        // caller asserts.
        runFor(2000);
    }

    private void touch(long downTime, long time, int action, float x, float y) {
        // The event goes back to the pool with recycle once the view has handled it.
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void idle() {
        // Runs the tasks due within the next 100 ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Runs the main looper's tasks one at a time while the clock moves on 10 ms per task. The page
     * swipe animation posts its next step at once and reads the clock for its progress, so idling
     * at a fixed time would never end.
     */
    private static void runFor(long ms) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + ms;
        // Each pass moves the clock 10 ms and runs one task, so runFor(1000) makes 100 passes.
        while (SystemClock.uptimeMillis() < end) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            looper.runOneTask();
        }
    }

    /** Writes a PDF of the given number of pages, each width x height points. */
    private String writePdf(int pages, int width, int height) throws IOException {
        // Object 1 is the catalog, 2 the page tree and 3 to pages+2 the pages; for two pages kids
        // reads "3 0 R 4 0 R ".
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages; i++) {
            kids.append(3 + i).append(" 0 R ");
        }
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        // The MediaBox sits on the page tree and is inherited by every page, since the pages
        // declare none.
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages
                + " /MediaBox [0 0 " + width + " " + height + "] >>");
        for (int i = 0; i < pages; i++) {
            objects.add("<< /Type /Page /Parent 2 0 R >>");
        }
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            // Each offset is where "n 0 obj" starts; the text is ASCII written as ISO-8859-1, so
            // character counts equal byte counts.
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = pdf.length();
        // The section starts at object 0 with size+1 entries, the first being the head of the free
        // list; each entry is a fixed 20 bytes.
        pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        // /Size counts object 0 as well, and startxref gives the byte position of the xref
        // keyword.
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1)
                .append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
        }
        return file.getPath();
    }
}
