/*
 * Holds the arguments of the latest scheduled story read and, when the Handler runs it, passes
 * them to Analytics.sendStoryRead. Its fields change with every setArguments call, so a run uses
 * whatever arguments were set last.
 */
package com.garrotor.amreader.analytics;

import com.garrotor.amreader.model.Issue;

/**
 * Runnable class for story_reads event to be scheduled via Handler.
 */
class StoryReadTask implements Runnable {

    private Issue issue;
    private String pageId;
    private String pageNumber;
    private String pageTitle;

    public void setArguments(Issue issue, String pageId, String pageNumber, String pageTitle) {
        this.issue = issue;
        this.pageId = pageId;
        this.pageNumber = pageNumber;
        this.pageTitle = pageTitle;
    }

    @Override
    public void run() {
        Analytics.sendStoryRead(issue, pageId, pageNumber, pageTitle);
    }
}
