/*
 * Stops issue downloading, then wipes the issues of a given list that are in any download state,
 * in the background. doInBackground shuts down both download executors and cancels each
 * downloading issue. It then removes matching issues through deleteIssue, clears the downloading
 * and queued sets, and asks the application to refresh its issues. onPostExecute then notifies the
 * optional callback on the UI thread. The per-issue steps are the same as in DeleteIssueNameTask.
 */
package com.garrotor.amreader.issuecleanup;

import android.os.AsyncTask;
import android.util.Log;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.download.DownloadTaskManager;
import com.garrotor.amreader.executor.FileTransfer;
import com.garrotor.amreader.model.DownloadItem;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.model.IssueList;
import com.garrotor.amreader.view.issueitem.DeleteFinishedCallback;

import java.io.File;
import java.util.ArrayList;

public class DeleteIssuesTask extends AsyncTask<IssueList, Void, Void>
{
    /**
     * Class.toString adds a "class " prefix, so the tag reads "class
     * com.garrotor.amreader.issuecleanup.DeleteIssuesTask".
     */
    private static String logTag = DeleteIssuesTask.class.toString();
    DeleteFinishedCallback listener;

    public DeleteIssuesTask(DeleteFinishedCallback listener)
    {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(IssueList... issueLists)
    {

        try
        {
            synchronized (this)
            {

                // Both executors are shut down before the deletion loop, so downloads are halted
                // before their files and rows are removed.
                DownloadTaskManager.shutdownSecondaryExecutor();
                DownloadTaskManager.shutdownMainExecutor();

                // This reads the downloading set while it is still full; the set is only cleared
                // after the deletion loop.
                for (String name : ReaderApplication.getInstance().getDownloadingIssues())
                {
                    DownloadTaskManager.cancelTask(name);
                }

                // only issues that are downloading or listed in one of the issue lists are deleted
                for (Issue issue : issueLists[0].getIssues())
                {
                    // Only issueLists[0] is examined. An issue found in any one of the four sets
                    // is deleted; for example, an issue that is only paused is removed, while one
                    // that is in no set is kept.
                    if (ReaderApplication.getInstance().getDownloadingIssues().contains(issue.getUid())
                            || ReaderApplication.getInstance().getQueuedIssues().contains(
                                    issue.getUid())
                            || ReaderApplication.getInstance().getPausedIssues().contains(
                                    issue.getUid())
                            || ReaderApplication.getInstance().getWaitingIssues().contains(
                                    issue.getUid()))
                    {
                        Log.d(logTag, "Delete issue : " + issue.getUid());
                        deleteIssue(issue.getUid());
                    }
                }

                // Only the downloading and queued sets are emptied. The paused and waiting sets
                // keep their entries, including uids that were just deleted.
                ReaderApplication.getInstance().clearDownloadingIssues();
                ReaderApplication.getInstance().clearQueuedIssues();
                ReaderApplication.getInstance().refreshIssues();

            }
        }
        catch (Exception e)
        {
            // An exception ends the run early, so refreshIssues may be skipped, but the callback
            // in onPostExecute still fires.
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Runs on the caller's thread. Rows go first, then the issue folder, then the remaining rows,
     * the cached "issue"+uid object, and finally the item statuses.
     */
    public void deleteIssue(String issueUid)
    {
        ReaderApplication.database.deleteDownloadedIssue(issueUid);
        ReaderApplication.database.deleteStoriesByIssue(issueUid);
        ReaderApplication.database.deletePdf(issueUid);

        File dir = new File(ReaderApplication.getInstance().getIssuesDirectory() + "/" + issueUid);

        if (dir != null)
        {
            FileTransfer.deleteRecursively(dir);
        }
        ReaderApplication.database.deleteDownloadedPreview(issueUid);
        ReaderApplication.database.deleteDisplayData(issueUid);
        ReaderApplication.database.deleteBookmarksByIssue(issueUid);

        ReaderApplication.database.deleteAdvertisesByIssue(issueUid);

        if (ReaderApplication.getInstance().getCachedObject(
                "issue" + issueUid) != null)
            ReaderApplication.getInstance().removeCachedObject(
                    "issue" + issueUid);

        // Items stay in the map and are only reset to STATUS_NOT_DOWNLOADED.
        ArrayList<DownloadItem> downloadItems = ReaderApplication
                .getInstance().getDownloadItems().get(issueUid);
        if (downloadItems != null)
            for (int i = 0; i < downloadItems.size(); i++)
                downloadItems.get(i).setStatus(DownloadItem.STATUS_NOT_DOWNLOADED);

    }

    @Override
    protected void onPostExecute(Void result)
    {
        super.onPostExecute(result);

        // The listener is optional; a null one is simply skipped.
        if (listener != null)
        {
            listener.onDeleted();
        }
    }
}
