/*
 * Removes every stored trace of one issue in the background: its database rows for the downloaded
 * issue, stories, PDF, preview, display data, bookmarks and adverts, its folder under the issues
 * directory, its cached object and the download state of its items. The uid comes in as the first
 * execute argument. When the background step ends, onPostExecute notifies the optional callback on
 * the UI thread. The steps match DeleteIssuesTask.deleteIssue.
 */
package com.garrotor.amreader.issuecleanup;

import android.os.AsyncTask;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.executor.FileTransfer;
import com.garrotor.amreader.model.DownloadItem;
import com.garrotor.amreader.view.issueitem.DeleteFinishedCallback;

import java.io.File;
import java.util.ArrayList;

public class DeleteIssueNameTask extends AsyncTask<String, Void, Void>
{

    /**
     * Notified on the UI thread once the deletion has run; may be null.
     */
    DeleteFinishedCallback listener;

    public DeleteIssueNameTask(DeleteFinishedCallback listener)
    {
        this.listener = listener;
    }

    /**
     * Only uid[0] is read and later arguments are ignored. Calling execute with no argument throws
     * inside the try, so the exception is printed and nothing is deleted.
     */
    @Override
    protected Void doInBackground(String... uid)
    {

        try
        {
            // The lock is this task object, so it only orders work that runs on this same
            // instance.
            synchronized (this)
            {
                ReaderApplication.database.deleteDownloadedIssue(uid[0]);
                ReaderApplication.database.deleteStoriesByIssue(uid[0]);
                ReaderApplication.database.deletePdf(uid[0]);

                // The folder is the issues directory plus "/" plus the uid. For example, uid 123
                // gives <issuesDir>/123, which is removed along with everything in it.
                File dir = new File(ReaderApplication.getInstance().getIssuesDirectory() + "/" + uid[0]);

                if (dir != null)
                {
                    FileTransfer.deleteRecursively(dir);
                }
                ReaderApplication.database.deleteDownloadedPreview(uid[0]);
                ReaderApplication.database.deleteDisplayData(uid[0]);
                ReaderApplication.database.deleteBookmarksByIssue(uid[0]);

                ReaderApplication.database.deleteAdvertisesByIssue(uid[0]);

                // The cache key is "issue" followed by the uid, for example "issue123".
                if (ReaderApplication.getInstance().getCachedObject(
                        "issue" + uid[0]) != null)
                {
                    ReaderApplication.getInstance().removeCachedObject(
                            "issue" + uid[0]);
                }

                // Entries stay in the download-items map; each item of the issue is only marked as
                // not downloaded.
                ArrayList<DownloadItem> downloadItems = ReaderApplication
                        .getInstance().getDownloadItems().get(uid[0]);
                if (downloadItems != null)
                {
                    for (int i = 0; i < downloadItems.size(); i++)
                    {
                        downloadItems.get(i).setStatus(DownloadItem.STATUS_NOT_DOWNLOADED);
                    }
                }

            }
        }
        catch (Exception e)
        {
            // An exception skips the remaining steps, but onPostExecute still runs, so the
            // callback also fires after a partial delete.
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
        super.onPostExecute(result);

        if (listener != null)
        {
            listener.onDeleted();
        }
    }
}
