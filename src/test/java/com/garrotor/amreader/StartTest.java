/*
 * Two Robolectric tests run HomeActivity through its full setup. The first starts a backend server
 * from a data directory and points AppConfig at it. It then waits for the issue list to finish
 * loading, saves the drawn screen as a PNG, and checks that the visible texts include the app name
 * and that the cached list holds 3 issues. The second checks that a local broadcast finishes the
 * activity. Both read the visible texts through collectTexts, which walks the view tree.
 */
package com.garrotor.amreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrotor.amreader.activity.HomeActivity;
import com.garrotor.amreader.executor.DataLayerTest;
import com.garrotor.amreader.model.IssueList;
import com.garrotor.amreader.view.issuelist.IssueListCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stub.backend.BackendServer;

/**
 * Starts the app the way Android does: the launcher activity under ReaderApplication, with the
 * backend stand-in serving the issues. Run alone (mvn test -Dtest=StartTest) it is the README's
 * start command: it writes a screenshot and prints the texts the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void launcherStartsAndShowsTheServersIssues() throws Exception {
        BackendServer server = BackendServer.start(new File("stubs/backend-data"));
        // The server must be running and its URL set before setup() runs the activity's lifecycle.
        // It is stopped only after loading has ended.
        AppConfig.setServer(server.url());
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(activity.getApplication() instanceof ReaderApplication);
        assertEquals(activity.getPackageName(), ReaderApplication.packageName);
        // Without this wait, the cache read below could find no list yet.
        DataLayerTest.waitFor(() -> !IssueListCallback.isLoading());
        server.stop();

        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws IllegalArgumentException when the laid-out root has a width
        // or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screenshots/home.png").getAbsoluteFile();
        // The return of mkdirs is ignored. If the directory can't be made, the FileOutputStream
        // below throws.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("Texts on screen: " + texts);
        assertTrue(texts.contains(activity.getString(R.string.app_name)));
        // A missing cache entry makes the size() call fail with NullPointerException instead of an
        // assertion error.
        IssueList shown = (IssueList) ReaderApplication.getInstance().getCache("issue.list.key");
        assertEquals(3, shown.getIssues().size());
    }

    @Test
    public void finishAllBroadcastClosesTheScreen() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        LocalBroadcastManager.getInstance(activity)
                .sendBroadcast(new Intent("FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION"));
        // LocalBroadcastManager delivers through the main looper, so the queued work must run
        // before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    private static void collectTexts(View view, List<String> texts) {
        // A view that is not VISIBLE is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        // Children are visited in index order, depth first, so the texts follow the tree's order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
