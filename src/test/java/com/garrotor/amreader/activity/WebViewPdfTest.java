/*
 * Checks that a PDF link opened in WebViewActivity while the app counts as offline shows a
 * PDFViewCtrl holding a one-page document. Before building the activity, the test copies a fixture
 * PDF into the public Downloads directory and clears the shared
 * ReaderApplication.isNetworkAvailable flag. It then finds the PDF control by walking the
 * activity's view tree with findPdfView.
 */
package com.garrotor.amreader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.os.Environment;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.util.AppUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import soldebex.PDF.PDFViewCtrl;

/** The web viewer's PDF branch: a PDF link opens in the PDF view, from a saved copy when offline. */
@RunWith(RobolectricTestRunner.class)
public class WebViewPdfTest {

    @Test
    public void pdfLinkOpensTheSavedCopyOffline() throws Exception {
        String url = "http://example.org/files/pages/101-2.pdf";
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // The copy is named by AppUtils.getFileName(url), which ties it to this URL, and
        // REPLACE_EXISTING lets a rerun overwrite a file an earlier run left in Downloads.
        Files.copy(new File("stubs/backend-data/files/pages/101-2.pdf").toPath(),
                new File(downloads, AppUtils.getFileName(url)).toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The flag is a static shared across the application, so it has to be cleared before
        // setup() runs the activity's lifecycle, and it is set back to true at the end of the
        // test.
        ReaderApplication.isNetworkAvailable = false;

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("url", url);
        // setup() drives the activity through create, start and resume with the intent carrying
        // the "url" extra, so the PDF view exists by the time get() returns.
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();

        PDFViewCtrl pdf = findPdfView(activity.getWindow().getDecorView());
        assertNotNull(pdf);
        assertNotNull(pdf.getDoc());
        assertEquals(1, pdf.getPageCount());
        ReaderApplication.isNetworkAvailable = true;
    }

    /**
     * Searches depth-first in child order and returns the first PDFViewCtrl it meets, or null when
     * the tree holds none, which the assertNotNull at the call then reports.
     */
    private static PDFViewCtrl findPdfView(android.view.View view) {
        if (view instanceof PDFViewCtrl) {
            return (PDFViewCtrl) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                PDFViewCtrl found = findPdfView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
