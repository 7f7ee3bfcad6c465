/*
 * Downloads an issue's content to a per-issue directory and then queues one file download per page
 * and per story resource on a thread pool kept for each issue, story or resource id. downloadIssue
 * runs unzipIssue on the main executor, which prepares the directory, fetches the cover images,
 * writes the section scripts and properties, downloads and unzips the content archive, and then
 * calls startDownload. startDownload builds the DownloadItem list and submits each item from the
 * saved downloaded count onward. Each item runs downloadItem, which retries, marks story start and
 * end on the item list kept in ReaderApplication, and reports through HandlerDispatcher message
 * codes. The issuePath field is shared state: resolveIssueDir and prepareIssueDir set it, and the
 * writing methods read it, so it must be set before they run.
 */
package com.garrotor.amreader.download;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.AppConstants;
import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.ViewMode;
import com.garrotor.amreader.dispatch.DownloadDispatcher;
import com.garrotor.amreader.dispatch.HandlerDispatcher;
import com.garrotor.amreader.model.DesignPack;
import com.garrotor.amreader.model.DownloadItem;
import com.garrotor.amreader.model.EventSender;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.model.Page;
import com.garrotor.amreader.model.Section;
import com.garrotor.amreader.model.Story;
import com.garrotor.amreader.executor.DownloadExecutor;
import com.garrotor.amreader.executor.FileHelper;
import com.garrotor.amreader.executor.FileTransfer;
import com.garrotor.amreader.executor.Unzipper;
import com.garrotor.amreader.settings.SettingsStore;
import com.garrotor.amreader.util.AppUtils;
import com.garrotor.amreader.util.DataUtil;
import com.garrotor.amreader.view.issuelist.IssueListCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class IssueDownloader {

    /**
     * Static, so each new IssueDownloader replaces the store used by every instance, including
     * trimCache running on pool threads.
     */
    static SettingsStore downloadStore;
    Context context;
    /**
     * The first trimCache run sets this to 1 under the class lock; while it is not 0, later
     * trimCache calls skip the cleanup.
     */
    public static int cleanupRunning = 0;
    private final String TAG = "IssueDownloader";
    /**
     * Scratch state for writeResources' loop; after the loop it holds the last section handled and
     * its name.
     */
    private Section currentResource;
    private String currentResourceName = null;
    int count = 0;
    /**
     * The directory of the issue being handled. It starts empty, is set by resolveIssueDir and
     * prepareIssueDir, and is read by copyIssueFiles, writeProperties, writeResources and
     * getStoryDir.
     */
    private String issuePath = "";
    private FileHelper fileHelper = new FileHelper();
    /**
     * Holds the list that findItem loaded most recently.
     */
    ArrayList<DownloadItem> currentItems;
    private HandlerDispatcher dispatcher;

    /**
     * Every status message this class produces goes through dispatcher.
     */
    public IssueDownloader(Context context, HandlerDispatcher dispatcher) {

        this.dispatcher = dispatcher;
        downloadStore = new SettingsStore(context);
        this.context = context;

    }

    /**
     * Returns fileHelper's directory named pageId under the story's issue directory. Each call
     * also overwrites issuePath as a side effect.
     */
    private String getStoryDir(Story story, String pageId) {

        if (fileHelper == null)
            fileHelper = new FileHelper();

        // issuePath is set again for the story's own issue, so a downloader that handled another
        // issue before writes no story under that issue's directory.
        resolveIssueDir(story.getIssueId());
        return fileHelper.getDir(issuePath, pageId);

    }

    /**
     * URLs are collected in a fixed order: the main resource, then videos, audios and images. An
     * entry is skipped when its url is empty or, once trimmed, is the literal text "null"; kept
     * URLs are added untrimmed. For example, a main url of "null" plus two images gives a list of
     * two.
     */
    private ArrayList<String> collectResourceUrls(Story story) {
        ArrayList<String> items = new ArrayList<String>();
        EventSender tmpResource = new EventSender();

        tmpResource.setUrl(story.getMainResourceUrl());
        // push the download url at first
        if (!tmpResource.getUrl().trim().equals("null") && !tmpResource.getUrl().isEmpty()) {
            items.add(tmpResource.getUrl());
        }

        ArrayList<EventSender> videoList = story.getVideos();
        if (videoList != null) {
            for (int i = 0; i < videoList.size(); i++) {
                tmpResource = videoList.get(i);
                if (!tmpResource.getUrl().trim().equals("null") &&
                        !tmpResource.getUrl().isEmpty()) {
                    items.add(tmpResource.getUrl());
                }
            }

        }

        ArrayList<EventSender> audioList = story.getAudios();
        if (audioList != null) {
            for (int i = 0; i < audioList.size(); i++) {
                tmpResource = audioList.get(i);
                if (!tmpResource.getUrl().trim().equals("null") &&
                        !tmpResource.getUrl().isEmpty()) {
                    items.add(tmpResource.getUrl());
                }
            }

        }


        ArrayList<EventSender> imageList = story.getImages();
        if (imageList != null) {
            for (int i = 0; i < imageList.size(); i++) {
                tmpResource = imageList.get(i);
                if (!tmpResource.getUrl().trim().equals("null") &&
                        !tmpResource.getUrl().isEmpty()) {
                    items.add(tmpResource.getUrl());
                }
            }

        }

        return items;
    }

    /**
     * Writes story.html into the story folder, then appends one DownloadItem per resource URL to
     * downloadItems. The positions mark the story's bounds: a single URL is STORY_END; with
     * several, the first is STORY_START, the last is STORY_END and the middle ones get no
     * position. For example, three URLs give START, none, END.
     */
    private void addStoryItems(Story story, ArrayList<DownloadItem> downloadItems, int downloadedCount) {
        DownloadItem downloadItem;
        String storyDir = getStoryDir(story, story.getStoryId());
        //writing story to the story folder
        fileHelper.writeFile(storyDir, "story.html", story.getHtml());

        //collecting all urls to be download
        ArrayList<String> items = collectResourceUrls(story);
        // writing only the story if there is no resource to be downloaded
        if (items.size() == 0) {
            // With no resources, one placeholder item at STORY_END carrying NO_RESOURCE_URL is
            // queued, so the story still reaches the finish step in downloadItem.
            downloadItem = new DownloadItem();
            downloadItem.setStoryItem(true);
            downloadItem.setPosition(DownloadItem.STORY_END);
            downloadItem.setStoryId(story.getStoryId());
            downloadItem.setIssueId(story.getIssueId());
            downloadItem.setTargetDir(getStoryDir(story, story.getStoryId()));
            downloadItem.setUrl(AppConstants.NO_RESOURCE_URL);
            downloadItem.setStory(story);
            downloadItems.add(downloadItem);

        }

        for (int i = 0; i < items.size(); i++) {
            downloadItem = new DownloadItem();
            downloadItem.setStoryItem(true);
            if (items.size() == 1) {
                downloadItem.setPosition(DownloadItem.STORY_END);
            } else {
                if (i == 0) {
                    downloadItem.setPosition(DownloadItem.STORY_START);
                } else if (i == items.size() - 1) {
                    downloadItem.setPosition(DownloadItem.STORY_END);
                }
            }
            // The new item's index equals the current list size, so this marks it finished when
            // its index is below the saved count. For example, with a count of 5 and 3 items
            // already listed, the item at index 3 is finished. startDownload also begins
            // submitting at that count, so these items are not run again.
            if (downloadedCount > downloadItems.size()) {
                downloadItem.setStatus(DownloadItem.STATUS_FINISHED);
            }

            downloadItem.setStoryId(story.getStoryId());
            downloadItem.setIssueId(story.getIssueId());
            downloadItem.setTargetDir(getStoryDir(story, story.getStoryId()));
            downloadItem.setUrl(items.get(i));

            downloadItem.setStory(story);
            downloadItems.add(downloadItem);
        }
    }

    /**
     * A null item is tolerated because findItem may find no stored item for the story.
     */
    private void markStarted(DownloadItem downloadItem) {

        if (downloadItem != null) {
            Log.d(TAG, "setStartDownloadItem at storyId = " + downloadItem.getStoryId());
            downloadItem.setStatus(DownloadItem.STATUS_STARTED);
        }
    }

    /**
     * Runs one item on a pool thread, with downloadTry starting at 1. Each RETRY result calls
     * again with downloadTry + 1, so attempts 1 to 3 download. A call with downloadTry 4 downloads
     * nothing, saves the item as failed and calls trimCache, then still goes through the marking
     * and message steps below.
     */
    private void downloadItem(DownloadItem item, int downloadTry, boolean isFromIssueDownload, boolean isFromPartialIssueDownload) {
        int status = 0;
        if (downloadTry > 3) {
            trimCache(item.getIssueId());
            downloadStore.saveFailedItem(item.getIssueId(), item);
        } else if (item != null) {


            // Page items use downloadPage with the page's pdf URL and size; other items use their
            // own URL. The file is named after the last segment of the URL, and placeholder items
            // download nothing and get status 4.
            if (item.isPageItem()) {
                status = FileTransfer.downloadPage(item.getTargetDir(), getFileName(item.getPage().getPdfUrl()), item.getPage().getPdfUrl(), item.getPage().getPdfSize());
            } else {
                if (!item.getUrl().equals(AppConstants.NO_RESOURCE_URL)) {
                    status = FileTransfer.download(item.getTargetDir(), getFileName(item.getUrl()), item.getUrl());
                } else {
                    status = 4;
                }
            }
            // retry, give up or finish depending on the download status

            if (status == FileTransfer.RETRY) {
                // The retry's own call runs the steps below once for the item.
                downloadItem(item, downloadTry + 1, isFromIssueDownload, isFromPartialIssueDownload);
                return;
            } else if (status == FileTransfer.FATAL) {
                trimCache(item.getIssueId());

            } else if (status == FileTransfer.DONE) {
                // For a missing-file run, a finished item is removed from the saved failed list,
                // and once removeFailedItem returns 0 the issue task is removed.
                if (isFromPartialIssueDownload) {
                    if (downloadStore.removeFailedItem(item.getIssueId(), item) == 0)
                        DownloadTaskManager.removeIssueTask();
                }
            }
        }


        // Story items update the stored item that findItem looks up by issue and story id, not
        // this item object: STORY_END marks it finished and may notify, and STORY_START marks it
        // started.
        if (item.isStoryItem()) {
            if (item.getPosition().equals(DownloadItem.STORY_END)) {
                markFinished(findItem(item.getIssueId(), item.getStoryId()), item.getIssueId(), item.getStory());
            } else if (item.getPosition().equals(DownloadItem.STORY_START)) {
                markStarted(findItem(item.getIssueId(), item.getStoryId()));
            }
        }

        // startDownload passes false here only for a single-story download, so missing-file runs
        // also send these issue messages. In an issue run, pages send the folio message (-2) with
        // a null folio and story items send -1; in a story run, the item at STORY_END removes the
        // story task.
        if (isFromIssueDownload) {
            if (item.isPageItem()) {
                sendFolioMessage(item.getIssueId(), null);
            } else sendIssueStart(item.getIssueId());
        } else if (item.getPosition().equals(DownloadItem.STORY_END) &&
                !isFromIssueDownload) {
            DownloadTaskManager.removeStoryTask();
        }
    }

    /**
     * The status is set first, and the view is notified only for items whose notifyOnFinish flag
     * is set.
     */
    private void markFinished(DownloadItem item, String issueId, Story story) {
        if (item != null) {
            Log.d(TAG, "handle_end_download at storyId = " + item.getStoryId());
            item.setStatus(DownloadItem.STATUS_FINISHED);
        }

        {
            if (item != null && item.isNotifyOnFinish()) {
                // the story is finished, notify the view.
                sendStoryEvent(issueId, story.getStoryId());
            }
        }
    }

    /**
     * Message -99 is sent only when no issue is still downloading and the device is connected;
     * otherwise trimCache runs. If reading the downloading set throws, resultSize stays 0.
     */
    private void sendIssueResult(String issueId, String issueName, boolean isdownloaded) {
        int resultSize = 0;
        try {
            resultSize = ReaderApplication.getInstance().getDownloadingIssues().size();
        } catch (Exception e) {
        }

        Bundle bundle = new Bundle();
        bundle.putString("issueId", issueId);
        bundle.putString("issueName", issueName);
        bundle.putBoolean("success", isdownloaded);
        if (resultSize == 0 && AppUtils.isConnected()) {
            dispatcher.dispatchMessage(-99, -1, -1, bundle);
        } else {
            trimCache(issueId);
        }

    }

    /**
     * Message -5 carries the issue id and whether unzipping succeeded.
     */
    private void sendDownloadStatus(String issueId, boolean issueStatus) {
        Bundle bundle = new Bundle();
        bundle.putString("issueId", issueId);
        bundle.putBoolean("success", issueStatus);
        dispatcher.dispatchMessage(-5, -1, -1, bundle);
    }

    /**
     * Returns an empty list when the issue has no sections; otherwise returns DataUtil's flattened
     * stories.
     */
    private ArrayList<Story> toStories(Issue issue) {

        ArrayList<Story> storyValue = new ArrayList<Story>();
        ArrayList<Section> resources = issue.getSections();
        if (resources != null) {
            storyValue = DataUtil.flattenArticles(resources);
        }
        return storyValue;
    }

    /**
     * currentItems is loaded on each call, for the issue given then.
     */
    private DownloadItem findItem(String issueID, String storyId) {
        currentItems = ReaderApplication.getInstance().getDownloadItems().get(issueID);

        return ReaderApplication.getInstance().findDownloadItem(currentItems, storyId);
    }

    // --------get given url file---------------//
    public static String getFileName(String url) {
        // Returns the text after the last '/'. Without a slash, lastIndexOf gives -1 and the whole
        // string is returned; "a/b/c.pdf" gives "c.pdf", and a trailing slash gives "".
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /**
     * Runs on the main executor thread, and startDownload is called from here after a successful
     * unzip.
     */
    private void unzipIssue(Issue selectedIssueInfo) {

        int fileFlag;
        Unzipper unzipFile;
        // This local issuePath is the zip subdirectory, while prepareIssueDir sets the field
        // issuePath to the issue directory. copyIssueFiles and writeResources use the field, and
        // the archive download and unzip use this local.
        String issuePath = prepareIssueDir(selectedIssueInfo);
        if (issuePath != null) {
            // downloading the issue images into the issue directory
            copyIssueFiles(selectedIssueInfo);

            // writing the resource js files into the issue directory

            writeResources(selectedIssueInfo);

            try {
                // The archive is downloaded into the zip directory, unzipped in place and then
                // deleted, so only the extracted files stay.
                fileFlag = FileTransfer.download(issuePath, getFileName(selectedIssueInfo.getContentInfo().getZipUrl()), selectedIssueInfo.getContentInfo().getZipUrl());
                File issueFile = new File(issuePath);
                if (fileFlag == FileTransfer.DONE) {
                    // success code
                    unzipFile = new Unzipper();
                    try {
                        String zippedFile = issuePath + "/" + getFileName(selectedIssueInfo.getContentInfo().getZipUrl());
                        boolean success = unzipFile.unzip(zippedFile, issuePath);
                        Log.d("StoreIssueDetailAction", "unzip done");
                        // On success, -5 is sent and any stale cache for an issue listed as
                        // outdated is dropped. startDownload then queues pages and stories with
                        // the issue's own id as the task key.
                        if (success) {
                            // success unziping
                            // now delete the zip file
                            File deleteFile = new File(issuePath + "/" + getFileName(selectedIssueInfo.getContentInfo().getZipUrl()));
                            deleteFile.delete();
                            sendDownloadStatus(selectedIssueInfo.getIssueId(), success);

                            if(ReaderApplication.getInstance().getOutdatedIssues().contains(selectedIssueInfo.getIssueId())) {
                                ReaderApplication.getInstance().deleteIssueCache(selectedIssueInfo.getIssueId());
                                ReaderApplication.getInstance().removeOutdatedIssue(selectedIssueInfo.getIssueId());
                            }
                            startDownload(selectedIssueInfo, null, null, null);

                        } else {
                            // unsuccess unziping
                            if (issueFile.isDirectory()) {
                                String[] children = issueFile.list();
                                for (int i = 0; i < children.length; i++) {
                                    new File(issueFile, children[i]).delete();
                                }
                            }
                            sendIssueResult(selectedIssueInfo.getIssueId(), selectedIssueInfo.getIssueName(), false);
                        }

                    } catch (Exception e) {
                        Log.d("StoreIssueDetailAction", "unzip fail");
                        if (issueFile.isDirectory()) {
                            String[] children = issueFile.list();
                            for (int i = 0; i < children.length; i++) {
                                new File(issueFile, children[i]).delete();
                            }
                        }
                        sendIssueResult(selectedIssueInfo.getIssueId(), selectedIssueInfo.getIssueName(), false);
                        e.printStackTrace();

                    }
                } else {
                    // failure code
                    if (DownloadTaskManager.mainExecutor != null)
                        sendIssueResult(selectedIssueInfo.getIssueId(), selectedIssueInfo.getIssueName(), false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }


    }

    /**
     * Sets the issuePath field to the issue's directory under the issues root and returns it.
     */
    private String resolveIssueDir(String downloadedIssueId) {
        String issuesRoot = ReaderApplication.getInstance().getIssuesPath();
        // generating the path at PathToIssue
        issuePath = fileHelper.getDir(issuesRoot, downloadedIssueId);
        return issuePath;
    }

    /**
     * Writes properties.js first, then one <name>.js per section with a non-null name and content.
     * An exception in one section is logged and the loop moves on to the next.
     */
    private void writeResources(Issue issue) {
        writeProperties(issue);

        // writing the js file of each section in given issue

        ArrayList<Section> resources = issue.getSections();
        int resourceSize = resources.size();

        for (int i = 0; i < resourceSize; i++) {
            try {
                currentResource = resources.get(i);
                currentResourceName = currentResource.getName();
                // issuePath is resolved here only if nothing set it earlier in this downloader.
                if (issuePath.isEmpty() || issuePath.equals("") || issuePath == null)
                    resolveIssueDir(issue.getIssueId());

                if (currentResourceName != null) {
                    if (currentResource.getContent() != null) {
                        fileHelper.writeFile(issuePath, currentResourceName + ".js", currentResource.getContent().toString());
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Returns the "pdfs" folder under the issue directory; like getStoryDir, it overwrites
     * issuePath on the way.
     */
    private String getPdfDir(String downloadedIssueId) {
        resolveIssueDir(downloadedIssueId);

        return fileHelper.getDir(issuePath, "pdfs");
    }


    /**
     * Downloads the cover, thumbnail and banner into issuePath, skipping any URL that is empty or
     * the text "null". Download results are ignored, so a failed image does not stop the issue.
     */
    private void copyIssueFiles(Issue issue) {
        ArrayList<String> imageUrl = new ArrayList<String>();

        if (!issue.getCoverUrl().equals("null") &&
                !issue.getCoverUrl().isEmpty())
            imageUrl.add(issue.getCoverUrl());
        if (!issue.getThumbnailUrl().equals("null") &&
                !issue.getThumbnailUrl().isEmpty())
            imageUrl.add(issue.getThumbnailUrl());

        if (!issue.getBannerUrl().equals("null") &&
                !issue.getBannerUrl().isEmpty())
            imageUrl.add(issue.getBannerUrl());

        for (String downUrl : imageUrl) {

            FileTransfer.download(
                    issuePath,
                    getFileName(downUrl), downUrl);

        }
    }

    // writing properties.js
    private void writeProperties(Issue issue) {
        // The raw properties text is run through AppUtils.parseProperties and its string form is
        // written; nothing is written when the text is null.
        String propertiesJs = issue.getContentInfo().getProperties();
        if (propertiesJs != null) {
            propertiesJs = AppUtils.parseProperties(propertiesJs).toString();
            fileHelper.writeFile(issuePath, "properties.js", propertiesJs);
        }
    }

    /**
     * Registers the issue as active, resets its progress and status, and stores the task count
     * that AppUtils derives from the issue.
     */
    private void updateIssueState(Issue selectedIssueInfo) {
        String downloadedIssueId = selectedIssueInfo.getIssueId();
        ReaderApplication.getInstance().addActiveIssue(downloadedIssueId);
        ReaderApplication.getInstance().resetIssueProgress(downloadedIssueId);
        ReaderApplication.getInstance().clearIssueStatus(downloadedIssueId);
        int taskCount = AppUtils.countDownloadTasks(selectedIssueInfo);

        ReaderApplication.getInstance().setTaskCount(selectedIssueInfo.getIssueId(), taskCount);
    }

    /**
     * Replaces fileHelper and sets the issuePath field to the issue directory, then returns the
     * ISSUE_ZIP_DIR folder inside it for the archive.
     */
    private String prepareIssueDir(Issue selectedIssueInfo) {
        String issuesRoot = ReaderApplication.getInstance().getIssuesPath();
        Log.d("exeDownloadIssue", "issuePath======>" + issuesRoot);
        fileHelper = new FileHelper();

        // generating the path at PathToIssue
        issuePath = fileHelper.getDir(issuesRoot, selectedIssueInfo.getIssueId());
        return fileHelper.getDir(issuePath, AppConstants.ISSUE_ZIP_DIR);

    }



    /**
     * Works like unzipIssue but for a design pack under the content path's DESIGN_DIR, reporting
     * with empty issue ids and queuing no further downloads. mkdir creates only the last folder
     * level, and on failure the children of the design folder itself are deleted.
     */
    public void unzipDownloaded(DesignPack designPack) {
        int fileFlag;
        Unzipper unzipFile;
        ReaderApplication readerApplication = ReaderApplication.getInstance();
        String designPath = readerApplication.getContentPath();
        designPath = designPath + "/" + AppConstants.DESIGN_DIR;
        File designDirectory = new File(designPath);
        if (!designDirectory.exists()) {
            designDirectory.mkdir();
        }

        if (designPath != null) {
            try {
                fileFlag = FileTransfer.download(designPath, getFileName(designPack.getUrl()), designPack.getUrl());
                File issueFile = new File(designPath);
                if (fileFlag == FileTransfer.DONE) {
                    // success code
                    unzipFile = new Unzipper();
                    try {
                        String zippedFile = designPath + "/" + getFileName(designPack.getUrl());
                        boolean success = unzipFile.unzip(zippedFile, designPath);
                        Log.d("StoreIssueDetailAction", "unzip done");
                        if (success) {
                            // success unziping
                            // now delete the zip file
                            File deleteFile = new File(designPath + "/" +
                                    getFileName(designPack.getUrl()));
                            deleteFile.delete();
                            sendDownloadStatus("", success);
                        } else {
                            // unsuccess unzipping
                            if (issueFile.isDirectory()) {
                                String[] children = issueFile.list();
                                for (int i = 0; i < children.length; i++) {
                                    new File(issueFile, children[i]).delete();
                                }
                            }
                            sendIssueResult("", "", false);
                        }

                    } catch (Exception e) {
                        Log.d("StoreIssueDetailAction", "unzip fail");
                        if (issueFile.isDirectory()) {
                            String[] children = issueFile.list();
                            for (int i = 0; i < children.length; i++) {
                                new File(issueFile, children[i]).delete();
                            }
                        }
                        sendIssueResult("", "", false);
                        e.printStackTrace();
                    }
                } else {
                    // failure code
                    if (DownloadTaskManager.mainExecutor != null)
                        sendIssueResult("", "", false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs the whole issue setup off the caller's thread, on the main executor.
     */
    public void downloadIssue(final Issue issue) {

        Runnable issueRunnable = new Runnable() {
            @Override
            public void run() {
                unzipIssue(issue);
            }
        };
        DownloadTaskManager.getMainExecutor().submit(issueRunnable);
    }

    /**
     * The mode is chosen in order by which argument is non-null: issue queues pages and stories,
     * story queues one story and pauses the running task, and resourceId queues the given items.
     * The executor key is the issue id, story id or resourceId respectively.
     */
    public void startDownload(Issue issue, Story story, ArrayList<DownloadItem> items, String resourceId) {
        boolean isStoryDownload = story != null;
        boolean isDownloadMissingFile = resourceId != null;

        try {
            String downloadedIssueId = "";
            boolean isPartialIssue = false;
            ArrayList<DownloadItem> downloadItems = new ArrayList<DownloadItem>();
            // A failing lookup, such as when issue is null, leaves isPartialIssue false.
            try {
                if (ReaderApplication.getInstance().getPartialIssues().contains(issue.getIssueId()))
                    isPartialIssue = true;
            } catch (Exception E) {

            }

            ArrayList<Story> articles = null;
            ArrayList<String> folios = new ArrayList<String>();

            if (issue != null) {

                downloadedIssueId = issue.getIssueId();
                String pdfDirectoryPath = getPdfDir(issue.getIssueId());

                if (issue.getPages() != null) {
                    if (AppConfig.viewMode != ViewMode.TEXT_MODE) {
                        for (Iterator<Page> iterator = issue.getPages().iterator(); iterator.hasNext(); ) {
                            Page pagesInfo = iterator.next();

                            DownloadItem downloadItem = new DownloadItem();

                            downloadItem.setPageItem(true);
                            downloadItem.setIssueId(issue.getIssueId());
                            downloadItem.setTargetDir(pdfDirectoryPath);
                            downloadItem.setPage(pagesInfo);
                            // A partial issue queues only preview pages and records their folios,
                            // which later pick the stories to include.
                            if (isPartialIssue) {
                                if (pagesInfo.isPreview()) {
                                    downloadItems.add(downloadItem);
                                    folios.add(String.valueOf(pagesInfo.getFolio()));
                                }
                            } else {
                                downloadItems.add(downloadItem);
                            }
                        }

                        // If nothing was queued, up to the first 10 pages are taken; an issue with
                        // 4 pages gives 4 items. This also applies to a non-partial issue with an
                        // empty page list, which then adds nothing.
                        if (downloadItems.size() == 0) {
                            // fall back to the first pages of the issue
                            for (int i = 0; i < 10 && i < issue.getPages().size(); i++) {
                                Page pageInfo = issue.getPages().get(i);

                                DownloadItem downloadItem = new DownloadItem();

                                downloadItem.setPageItem(true);
                                downloadItem.setIssueId(issue.getIssueId());
                                downloadItem.setTargetDir(pdfDirectoryPath);
                                downloadItem.setPage(pageInfo);

                                downloadItems.add(downloadItem);
                                folios.add(String.valueOf(pageInfo.getFolio()));
                            }
                        }
                    }
                }

                articles = toStories(issue);


            } else if (isStoryDownload) {
                // The story id becomes both the task key and storyTaskId, and whatever task is
                // running is paused.
                downloadedIssueId = story.getStoryId();
                articles = new ArrayList<Story>();
                articles.add(story);
                DownloadTaskManager.storyTaskId = downloadedIssueId;
                DownloadTaskManager.pauseRunningTask();
                Log.i("download Current story", story.getStoryId());
            } else if (isDownloadMissingFile) {
                for (DownloadItem item : items) {
                    downloadItems.add(item);
                }
                DownloadTaskManager.issueTaskId = resourceId;
                // Only another issue's download is paused: the issue's own task, under the same id,
                // would stay paused for good.
                if (DownloadTaskManager.getTask(resourceId) == null)
                    DownloadTaskManager.pauseRunningTask();
                downloadedIssueId = resourceId;
                Log.i("download Missing Files", downloadedIssueId);
            }

            DownloadExecutor task = null;
            // One executor per key, with POOL_SIZE core and maximum threads and an unbounded
            // queue, is created once and reused by later calls with the same key.
            if (DownloadTaskManager.getTask(downloadedIssueId) == null) {
                Log.d("IssueDownloader", "NUMBER OF CORE : " + DownloadTaskManager.POOL_SIZE);
                task = new DownloadExecutor(DownloadTaskManager.POOL_SIZE,
                        DownloadTaskManager.POOL_SIZE, 1L, DownloadTaskManager.KEEP_ALIVE_UNIT,
                        new LinkedBlockingQueue<Runnable>());

                DownloadTaskManager.putTask(downloadedIssueId, task);
            } else {
                task = DownloadTaskManager.getTask(downloadedIssueId);
            }

            // Items below this saved count were handled in an earlier run and are neither
            // re-marked by addStoryItems nor resubmitted below.
            int downloadedCount = downloadStore.getDownloadedCount(downloadedIssueId);


            Story currentArticle = null;
            Log.i("IssueDownloader", "Story Array :" + String.valueOf(articles.size()));
            if (articles != null) {
                for (Iterator<Story> iterator = articles.iterator(); iterator.hasNext(); ) {
                    currentArticle = iterator.next();
                    if (currentArticle.getStoryId() != null) {
                        if (isPartialIssue) {
                            for (String folio : folios) {
                                // A comma-separated folio list is matched by exact entry, a single
                                // folio value likewise. The break adds each story at most once even
                                // if several folios match.
                                if (currentArticle.getFolios().contains(",")) {
                                    String storyFolios[] = currentArticle.getFolios().split(",");
                                    List<String> folioList =
                                            new ArrayList<String>(Arrays.asList(storyFolios));
                                    if (folioList.contains(folio)) {
                                        addStoryItems(currentArticle, downloadItems, downloadedCount);
                                        break;
                                    }
                                } else {
                                    if (currentArticle.getFolios().equals(folio)) {
                                        addStoryItems(currentArticle, downloadItems, downloadedCount);
                                        break;
                                    }
                                }
                            }
                        } else {
                            addStoryItems(currentArticle, downloadItems, downloadedCount);
                        }
                    } else {
                        Log.i("IssueDownloader", "missing");
                    }
                }

                // Only issue runs store their list in ReaderApplication; findItem reads that list
                // when marking stories, including in story runs.
                if (issue != null) {
                    ReaderApplication.getInstance().getDownloadItems().put(downloadedIssueId, downloadItems);
                }
                // A partial issue's task count is the number of queued items, while a full issue
                // gets the count from updateIssueState.
                if (isPartialIssue) {
                    ReaderApplication.getInstance().setTaskCount(issue.getIssueId(), downloadItems.size());
                } else {
                    if (issue != null)
                        updateIssueState(issue);
                }
                if (issue != null) {
                    // The list takes the issue as downloading and shows it so (message 23)
                    // before the progress of its items comes in.
                    Bundle started = new Bundle();
                    started.putString("issueId", downloadedIssueId);
                    dispatcher.dispatchMessage(23, -1, -1, started);
                }

                // Submission starts at the saved count; with 12 items and a count of 5, items 5 to
                // 11 are submitted, 7 runnables. A missing-file run is passed on as a partial
                // download, so its finished items leave the failed list.
                for (int i = downloadedCount; i < downloadItems.size(); i++) {
                    final DownloadItem item = downloadItems.get(i);
                    if (item == null) continue;
                    Runnable issueRunnable = new Runnable() {
                        @Override
                        public void run() {
                            downloadItem(item, 1, !isStoryDownload, isDownloadMissingFile);
                        }
                    };
                    task.submit(issueRunnable);

                }


            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Message -1 with only the issue id.
     */
    protected void sendIssueStart(String issueId) {
        Bundle bundle = new Bundle();
        bundle.putString("issueId", issueId);
        dispatcher.dispatchMessage(-1, -1, -1, bundle);
    }

    /**
     * Uses the same code -1 as sendIssueStart, adding the progress value.
     */
    protected void sendProgress(String resourceId, int progress) {
        Bundle bundle = new Bundle();
        bundle.putString("issueId", resourceId);
        bundle.putInt("progress", progress);

        dispatcher.dispatchMessage(-1, -1, -1, bundle);
    }

    /**
     * Looks the issue up in the cache under "issue" plus its id, and on a miss loads it and caches
     * it under the loaded issue's own id. It then sets the task count and current issue, marks the
     * issue opened and calls the callback. Saved progress is sent only if above 0, and event 29
     * follows. Any exception is logged and ends the call.
     */
    public void loadIssue(String resourceId, IssueListCallback cb) {
        try {
            Issue issue = (Issue) ReaderApplication.getInstance().getCached("issue" + resourceId);
            if (issue == null) {
                issue = DownloadDispatcher.getInstance().loadBook(resourceId);
                ReaderApplication.getInstance().putCached("issue" + issue.getIssueId(), issue);
            }
            int taskCount = AppUtils.countDownloadTasks(issue);

            ReaderApplication.getInstance().setTaskCount(issue.getIssueId(), taskCount);
            ReaderApplication.getInstance().setCurrentIssue(issue);
            ReaderApplication.getInstance().setCurrentIssueId(resourceId);
            ReaderApplication.getInstance().markIssueOpened(resourceId);
            cb.onIssueSelected(resourceId);

            int downloadedCount = downloadStore.getDownloadedCount(resourceId);
            if (downloadedCount > 0) {
                sendProgress(resourceId, downloadedCount);
            }

            dispatcher.handleEvent(29, null, issue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The folio goes under the key "filio", which receivers must read as spelled.
     */
    protected void sendFolioMessage(String issueId, String folio) {
        Bundle bundle = new Bundle();
        bundle.putString("issueId", issueId);
        bundle.putString("filio", folio);

        dispatcher.dispatchMessage(-2, -1, -1, bundle);
    }

    public void trimCache(String issueId)
    {
        // Cleanup runs only when the app is in the background or offline, and cleanupRunning lets
        // it run once, also when several pool threads fail at the same time.
        if(!ReaderApplication.isForeground||!AppUtils.isConnected()) {
            synchronized (IssueDownloader.class) {
                if (cleanupRunning==0) {
                    cleanupRunning=1;
                    // For each downloading issue, the count from ReaderApplication is lowered by 3
                    // when above 3 and saved to the store; 10 becomes 7 and 3 stays 3. A resumed
                    // download therefore repeats up to the last three items.
                    for (String key : ReaderApplication.getInstance().getDownloadingIssues() ) {
                        int currentSize = ReaderApplication.getInstance().getDownloadedCount(key);
                        if (currentSize - 3 > 0) {
                            currentSize = currentSize - 3;
                        }
                        downloadStore.saveDownloadedCount(currentSize, key);
                    }

                    // All tasks are stopped, then -100 is sent with no bundle.
                    DownloadTaskManager.removeAllTasks();

                    dispatcher.dispatchMessage(-100, -1, -1, null);
                }
            }

        }
    }

    /**
     * Message -6 tells the view which story of which issue has finished.
     */
    protected void sendStoryEvent(String issueId,
                                  String storyId) {
        Bundle bundle = new Bundle();
        bundle.putString("issueId", issueId);
        bundle.putString("storyId", storyId);
        dispatcher.dispatchMessage(-6, -1, -1, bundle);
    }
}
