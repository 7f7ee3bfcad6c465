/*
 * Groups one issue's matching stories under its id and title. The title is set once and read back
 * under two names, getIssueName and getName.
 */
package com.garrotor.amreader.model;

import java.util.ArrayList;

/**
 * Search results of one issue: the issue and its matching stories.
 */
public class ResultGroup {

	private String issueId;
	private String issueTitle;
	/**
	 * Starts as an empty list rather than null, so a group with no matches still gives a list
	 * until setStories replaces it.
	 */
	private ArrayList<Story> stories = new ArrayList<Story>();

	public String getIssueId() {
		return issueId;
	}

	public void setIssueId(String issueId) {
		this.issueId = issueId;
	}

	public void setIssueTitle(String issueTitle) {
		this.issueTitle = issueTitle;
	}

	public String getIssueName() {
		return issueTitle;
	}

	public String getName() {
		return issueTitle;
	}

	public ArrayList<Story> getStories() {
		return stories;
	}

	public void setStories(ArrayList<Story> stories) {
		this.stories = stories;
	}
}
