package com.garrotor.amreader.model;

import java.util.ArrayList;

/**
 * The issues of the store, and whether the user is a subscriber.
 */
public class IssueList {

	private ArrayList<Issue> issues = new ArrayList<Issue>();
	private boolean subscriber;

	public ArrayList<Issue> getIssues() {
		return issues;
	}

	public void setIssues(ArrayList<Issue> issues) {
		this.issues = issues;
	}

	public boolean isSubscriber() {
		return subscriber;
	}

	public void setSubscriber(boolean subscriber) {
		this.subscriber = subscriber;
	}
}
