package com.garrotor.amreader.model;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A section (table-of-contents entry) of an issue and its stories.
 *
 * Its id is also its toc id, and its section name its name. getContent returns the section JSON
 * built for the reader's templates, getRawData the section as the server sent it.
 */
public class Section {

	private String rawJson;
	private String id;
	private String sectionName;
	private String defaultIssue;
	private String landscapeView;
	private String portraitView;
	private String titleColor;
	private String description;
	private String defaultLandscape;
	private String defaultPortrait;
	private String type;
	private String parent;
	private String coverPortrait;
	private String coverLandscape;
	private String coverVideo;
	private int order;
	private ArrayList<Story> stories = new ArrayList<Story>();
	private ArrayList<Ad> ads;
	private ArrayList<String> childIds;
	private JSONObject sectionJson;

	public String getRawData() {
		return rawJson;
	}

	public void setRawJson(String rawJson) {
		this.rawJson = rawJson;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTocId() {
		return id;
	}

	public String getSectionName() {
		return sectionName;
	}

	public void setSectionName(String sectionName) {
		this.sectionName = sectionName;
	}

	public String getName() {
		return sectionName;
	}

	public String getDefaultIssue() {
		return defaultIssue;
	}

	public void setDefaultIssueSection(String defaultIssueSection) {
		this.defaultIssue = defaultIssueSection;
	}

	public String getLandscapeView() {
		return landscapeView;
	}

	public void setLandscapeView(String landscapeView) {
		this.landscapeView = landscapeView;
	}

	public String getPortraitView() {
		return portraitView;
	}

	public void setPortraitView(String portraitView) {
		this.portraitView = portraitView;
	}

	public String getTitleColor() {
		return titleColor;
	}

	public void setTitleColor(String titleColor) {
		this.titleColor = titleColor;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDefaultLandscape() {
		return defaultLandscape;
	}

	public void setDefaultLandscape(String defaultLandscape) {
		this.defaultLandscape = defaultLandscape;
	}

	public String getDefaultPortrait() {
		return defaultPortrait;
	}

	public void setDefaultPortrait(String defaultPortrait) {
		this.defaultPortrait = defaultPortrait;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getParent() {
		return parent;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}

	public void setCoverPortrait(String coverPortrait) {
		this.coverPortrait = coverPortrait;
	}

	public void setCoverLandscape(String coverLandscape) {
		this.coverLandscape = coverLandscape;
	}

	public void setCoverVideo(String coverVideo) {
		this.coverVideo = coverVideo;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public ArrayList<Story> getStories() {
		return stories;
	}

	public void setStories(ArrayList<Story> stories) {
		this.stories = stories;
	}

	public void setAds(ArrayList<Ad> ads) {
		this.ads = ads;
	}

	public void setChildIds(ArrayList<String> childIds) {
		this.childIds = childIds;
	}

	public JSONObject getContent() {
		return sectionJson;
	}

	public void setSectionJson(JSONObject sectionJson) {
		this.sectionJson = sectionJson;
	}

	/** Whether the section is left out of the reader; no response marks one, so false. */
	public boolean isHidden() {
		return false;
	}

	/** A link that replaces the section's pages; no response gives one, so null. */
	public String getLink() {
		return null;
	}

	/** Whether this is the issue's cover section; no response marks one, so false. */
	public boolean isCoverSection() {
		return false;
	}
}
