package com.garrotor.amreader.model;

/**
 * An advert placed before or after a page of an issue.
 *
 * The server names the object it sits next to as its relative remote id, which is the story id
 * it is stored and looked up under, and that object's section as its relative object id, the toc
 * id. Ads are grouped by "<storyId>_<position>".
 */
public class Ad {

	private String id;
	private String issueId;
	private String storyId;
	private String tocId;
	private String position;
	private int priority;
	private String pageNumber;
	private String fileUrl;
	private String checksum;
	private String clickUrl;
	private boolean landscape;
	private byte adType;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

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

	public String getRelativeRemoteId() {
		return storyId;
	}

	public void setRelativeRemoteId(String relativeRemoteId) {
		this.storyId = relativeRemoteId;
	}

	public String getTocId() {
		return tocId;
	}

	public void setTocId(String tocId) {
		this.tocId = tocId;
	}

	public void setRelativeObjectId(String relativeObjectId) {
		this.tocId = relativeObjectId;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(String pageNumber) {
		this.pageNumber = pageNumber;
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}

	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	public String getClickUrl() {
		return clickUrl;
	}

	public void setClickUrl(String clickUrl) {
		this.clickUrl = clickUrl;
	}

	public void setClickthroughUrl(String clickthroughUrl) {
		this.clickUrl = clickthroughUrl;
	}

	public void setLandscape(boolean landscape) {
		this.landscape = landscape;
	}

	/** 0 for an in-house image ad, 1 for an ad unit served by the ad network. */
	public void setAdType(byte adType) {
		this.adType = adType;
	}

	/** The ad's image, shown as a link cover. */
	public String getImageUrl() {
		return fileUrl;
	}

	/** Where a tap on the ad leads. */
	public String getUrl() {
		return clickUrl;
	}
}
