package com.garrotor.amreader.model;

/**
 * One file to download for an issue: a PDF page, or a resource of a story.
 *
 * The status is one of the STATUS_* strings, compared with equals. The names the downloader
 * writes and the names the screens check share values: not started and not downloaded are one
 * state, started and downloading another, finished, downloaded and completed a third.
 * A story's resources carry a position: STORY_START on the first, STORY_END on the last, "" on
 * any other.
 */
public class DownloadItem {

	public static final String STATUS_NOT_STARTED = "not_started";
	public static final String STATUS_NOT_DOWNLOADED = STATUS_NOT_STARTED;
	public static final String STATUS_QUEUED = "queued";
	public static final String STATUS_DOWNLOADING = "downloading";
	public static final String STATUS_STARTED = STATUS_DOWNLOADING;
	public static final String STATUS_DOWNLOADED = "downloaded";
	public static final String STATUS_FINISHED = STATUS_DOWNLOADED;
	public static final String COMPLETED = STATUS_DOWNLOADED;

	public static final String STORY_START = "story_start";
	public static final String STORY_END = "story_end";

	private String issueId;
	private String storyId;
	private String targetDir;
	private String url;
	private String position = "";
	private String status = STATUS_NOT_STARTED;
	private Page page;
	private boolean pageItem;
	private Story story;
	private boolean storyItem;
	private boolean openWhenDone;
	private boolean priority;
	private boolean pendingRefresh;

	public String getIssueId() {
		return issueId;
	}

	public void setIssueId(String issueId) {
		this.issueId = issueId;
	}

	public String getStoryId() {
		return storyId;
	}

	public void setStoryId(String storyId) {
		this.storyId = storyId;
	}

	public String getTargetDir() {
		return targetDir;
	}

	public void setTargetDir(String targetDir) {
		this.targetDir = targetDir;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/** Queuing sets the status to STATUS_QUEUED; unqueuing a queued item makes it not started. */
	public void setQueued(boolean queued) {
		if (queued) {
			status = STATUS_QUEUED;
		} else if (STATUS_QUEUED.equals(status)) {
			status = STATUS_NOT_STARTED;
		}
	}

	public Page getPage() {
		return page;
	}

	public void setPage(Page page) {
		this.page = page;
	}

	public boolean isPageItem() {
		return pageItem;
	}

	public void setPageItem(boolean pageItem) {
		this.pageItem = pageItem;
	}

	public Story getStory() {
		return story;
	}

	public void setStory(Story story) {
		this.story = story;
	}

	public boolean isStoryItem() {
		return storyItem;
	}

	public void setStoryItem(boolean storyItem) {
		this.storyItem = storyItem;
	}

	public void setOpenWhenDone(boolean openWhenDone) {
		this.openWhenDone = openWhenDone;
	}

	public void setPriority(boolean priority) {
		this.priority = priority;
	}

	public boolean isPendingRefresh() {
		return pendingRefresh;
	}

	public void setPendingRefresh(boolean pendingRefresh) {
		this.pendingRefresh = pendingRefresh;
	}

	/**
	 * Whether a screen waits for this story: one that asked to open it when done, to hurry it or
	 * to refresh when it arrives. Then its end is announced.
	 */
	public boolean isNotifyOnFinish() {
		return openWhenDone || priority || pendingRefresh;
	}
}
