/*
 * Routes integer events either to registered Android handlers or to download work run through
 * IssueDownloader, and loads stored issues by parsing their raw JSON from the application
 * database. handleEvent is the entry point: most events are re-posted unchanged, one is posted as
 * its negation with no payload, and the rest start an IssueDownloader, after resetting the reader
 * and detail-activity flags or after saving settings. The most recently constructed dispatcher
 * sits in a static field for getInstance until clear resets it. Each download call builds a fresh
 * IssueDownloader and passes this dispatcher to it.
 */
package com.garrotor.amreader.dispatch;

import android.content.Context;
import android.util.Log;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.activity.IssueDetailActivity;
import com.garrotor.amreader.download.IssueDownloader;
import com.garrotor.amreader.executor.DataParser;
import com.garrotor.amreader.fragment.ReaderFragment;
import com.garrotor.amreader.model.DownloadItem;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.model.Story;
import com.garrotor.amreader.settings.SettingsStore;

import java.util.ArrayList;

public class DownloadDispatcher extends HandlerDispatcher {
    private static final String TAG = DownloadDispatcher.class.getSimpleName();
    /**
     * Every constructor call overwrites this, so it holds the latest instance; after clear sets it
     * to null, getInstance returns null until another dispatcher is built.
     */
    private static DownloadDispatcher instance;
    /**
     * Passed to every IssueDownloader and SettingsStore this class creates.
     */
    private Context context;

    public DownloadDispatcher(Context context) {
        instance = this;
        this.context = context;
    }

    public static DownloadDispatcher getInstance() {
        return instance;

    }

    /**
     * Returns null when the file yields no data or when reading or parsing throws. Exceptions are
     * logged.
     */
    public Issue loadBook(String issueId) {
        Issue currIssue = null;
        try {
            String data = ReaderApplication.database.getIssueRawData(issueId);
            DataParser dataParser = new DataParser();
            if (data != null) {
                // Parsing runs only when the database returned data, so a missing record leaves
                // currIssue null without going through the catch block.
                dataParser.setJson(data, true);
                currIssue = dataParser.parseIssue();
            }
        } catch (Exception e) {
            Log.e(TAG, "loadBook " + issueId, e);
        }
        return currIssue;

    }

    @Override
    public void clear() {
        super.clear();
        instance = null;
    }

    @Override
    public boolean handleEvent(final int event, String issueId, Object obj) {
        // Every branch ends by returning false. Events -7, 14, 22, 27 and 28 are handled exactly
        // like the default branch: posted to all handlers with arg1 and arg2 of -1 and obj
        // unchanged, while issueId is dropped.
        switch (event) {
            case -7:
                dispatchMessage(-7, -1, -1, obj);
                break;
            case 14:
                dispatchMessage(14, -1, -1, obj);
                break;
            case 22:
                dispatchMessage(22, -1, -1, obj);
                break;
            case 27:
                dispatchMessage(27, -1, -1, obj);
                break;

            case 0:
                // obj must be an Issue or null here; any other type throws ClassCastException
                // before the download starts.
                openReader((Issue) obj);
                break;
            case 1:
                startDownload(issueId, (Story) obj);
                break;

            case 21:
                // Posted as -21 with a null payload; the incoming obj and issueId are not passed
                // on.
                dispatchMessage(-21, -1, -1, null);
                break;
            case 29:
                new IssueDownloader(context, this).startDownload((Issue) obj, null, null, null);
                break;
            case 30:
                // obj is cast to ArrayList<DownloadItem> without a check. A list of the wrong
                // element type fails only when its elements are read.
                new IssueDownloader(context, this).startDownload(null, null, (ArrayList<DownloadItem>) obj, issueId);
                break;
            case 32:
                // The current settings are written to the store before the issue is opened from
                // the start, so the save is finished before the downloader is created.
                SettingsStore store = new SettingsStore(context);
                store.save(ReaderApplication.getInstance().getSettings());
                openBookFromStart((Issue) obj);
                break;
            case 28:
                dispatchMessage(28, -1, -1, obj);
                break;
            default:
                dispatchMessage(event, -1, -1, obj);
                break;
        }
        return false;
    }

    public boolean openReader(Issue currIssue) {
        // Both static flags are cleared before downloadIssue runs. The method always returns true.
        ReaderFragment.isOpen = false;
        IssueDetailActivity.isActive = false;
        new IssueDownloader(context, this).downloadIssue(currIssue);
        return true;
    }

    public boolean startDownload(String issueId, Story story) {

        // A null story starts nothing, and the method still returns true.
        if (story != null) {
            // issueId keys the download items. The story is downloaded only when a matching item
            // exists, and that item is marked queued first. Its status is logged but does not
            // affect the outcome.
            ArrayList<DownloadItem> downloadItems = ReaderApplication.getInstance().getDownloadItems().get(issueId);
            DownloadItem downloadItem = ReaderApplication.getInstance().findDownloadItem(downloadItems, story.getId());
            if (downloadItem != null) {
                Log.d(TAG, "StoryDownload : " + downloadItem.getStatus());
                downloadItem.setQueued(true);
                if (downloadItem.getStatus().equals(DownloadItem.COMPLETED)) {
                }
                new IssueDownloader(context, this).startDownload(null, story, null, null);
            }
        }
        return true;
    }

    public boolean openBookFromStart(Issue currIssue) {
        // Same flag reset as openReader, but the issue goes through startDownload as its only
        // non-null argument, the same call that event 29 makes.
        ReaderFragment.isOpen = false;
        IssueDetailActivity.isActive = false;
        new IssueDownloader(context, this).startDownload(currIssue, null, null, null);
        return true;
    }
}
