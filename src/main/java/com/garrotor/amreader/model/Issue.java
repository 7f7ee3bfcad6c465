package com.garrotor.amreader.model;

import java.util.ArrayList;

/**
 * An issue of the magazine: its store data (name, dates, price, covers, purchase state) and,
 * once loaded, its sections and PDF pages.
 *
 * Several names reach the same value: the id is also the issue id, the uid, the global id and
 * the current issue; the name is also the issue name and the title, and is the property the
 * issue list looks up by global id; the detail is the description; the default issue is the
 * default id; the product id is the product code; the cover video is the video URL. The covers
 * are set as cover thumbnail/portrait/landscape or cover image thumb/portrait/landscape and read
 * under those names, as the thumbnails and as the cover URL (portrait) and thumbnail URL. The
 * design pack is the content the downloader unzips into the issue folder.
 */
public class Issue {

	private String id;
	private String name;
	private String mainId;
	private String rawData;
	private String detail;
	private String publishedDate;
	private String coverDate;
	private String price;
	private String discount;
	private String channel;
	private String defaultId;
	private String coverThumbnail;
	private String coverPortrait;
	private String coverLandscape;
	private String videoUrl;
	private String productId;
	private boolean hasPreview;
	private boolean special;
	private boolean published;
	private boolean purchased;
	private boolean downloaded;
	private DesignPack designPack;
	private ArrayList<Section> sections = new ArrayList<Section>();
	private ArrayList<Page> pages;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getIssueId() {
		return id;
	}

	public void setIssueId(String issueId) {
		this.id = issueId;
	}

	public String getUid() {
		return id;
	}

	public String getGlobalId() {
		return id;
	}

	/** The issue's id, as the gallery dialog takes it. */
	public String getCurrentIssue() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIssueName() {
		return name;
	}

	public void setIssueName(String issueName) {
		this.name = issueName;
	}

	public String getTitle() {
		return name;
	}

	public void setTitle(String title) {
		this.name = title;
	}

	public String getProperty() {
		return name;
	}

	public String getMainId() {
		return mainId;
	}

	public void setMainId(String mainId) {
		this.mainId = mainId;
	}

	public void setRawData(String rawData) {
		this.rawData = rawData;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getDescription() {
		return detail;
	}

	public String getPublishedDate() {
		return publishedDate;
	}

	public void setPublishedDate(String publishedDate) {
		this.publishedDate = publishedDate;
	}

	public String getCoverDate() {
		return coverDate;
	}

	public void setCoverDate(String coverDate) {
		this.coverDate = coverDate;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getDiscount() {
		return discount;
	}

	public void setDiscount(String discount) {
		this.discount = discount;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getDefaultId() {
		return defaultId;
	}

	public void setDefaultId(String defaultId) {
		this.defaultId = defaultId;
	}

	public void setDefaultIssue(String defaultIssue) {
		this.defaultId = defaultIssue;
	}

	public void setDefaultIssueId(String defaultIssueId) {
		this.defaultId = defaultIssueId;
	}

	public String getCoverImageThumb() {
		return coverThumbnail;
	}

	public void setCoverImageThumb(String coverImageThumb) {
		this.coverThumbnail = coverImageThumb;
	}

	public void setCoverThumbnail(String coverThumbnail) {
		this.coverThumbnail = coverThumbnail;
	}

	public String getThumbnail() {
		return coverThumbnail;
	}

	public String getThumbnailUrl() {
		return coverThumbnail;
	}

	public String getCoverImagePortrait() {
		return coverPortrait;
	}

	public void setCoverImagePortrait(String coverImagePortrait) {
		this.coverPortrait = coverImagePortrait;
	}

	public void setCoverPortrait(String coverPortrait) {
		this.coverPortrait = coverPortrait;
	}

	public String getPortraitThumbnail() {
		return coverPortrait;
	}

	public String getCoverUrl() {
		return coverPortrait;
	}

	public String getCoverImageLandscape() {
		return coverLandscape;
	}

	public void setCoverImageLandscape(String coverImageLandscape) {
		this.coverLandscape = coverImageLandscape;
	}

	public void setCoverLandscape(String coverLandscape) {
		this.coverLandscape = coverLandscape;
	}

	public String getLandscapeThumbnail() {
		return coverLandscape;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}

	public void setCoverVideoUrl(String coverVideoUrl) {
		this.videoUrl = coverVideoUrl;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getProductCode() {
		return productId;
	}

	public boolean hasPreview() {
		return hasPreview;
	}

	public void setHasPreview(boolean hasPreview) {
		this.hasPreview = hasPreview;
	}

	public void setHasPreviews(boolean hasPreviews) {
		this.hasPreview = hasPreviews;
	}

	public boolean isSpecial() {
		return special;
	}

	public void setSpecial(boolean special) {
		this.special = special;
	}

	public boolean isPublished() {
		return published;
	}

	public void setPublished(boolean published) {
		this.published = published;
	}

	public boolean isPurchased() {
		return purchased;
	}

	public void setPurchased(boolean purchased) {
		this.purchased = purchased;
	}

	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}

	public void setDesignPack(DesignPack designPack) {
		this.designPack = designPack;
	}

	/** What the downloader fetches and unzips into the issue folder: the design pack. */
	public DesignPack getContentInfo() {
		return designPack;
	}

	public ArrayList<Section> getSections() {
		return sections;
	}

	public void setSections(ArrayList<Section> sections) {
		this.sections = sections;
	}

	public ArrayList<Page> getPages() {
		return pages;
	}

	public void setPages(ArrayList<Page> pages) {
		this.pages = pages;
	}

	/**
	 * The banner image to download with the covers; no response gives one, so "" (the
	 * downloader reads it without a null check and skips empty URLs).
	 */
	public String getBannerUrl() {
		return "";
	}

	/** No response gives a subtitle, so null. */
	public String getSubtitle() {
		return null;
	}

	/**
	 * The issue's pricing type ("always_free", "sponsored", "promotional" make it free); no
	 * response gives one, so "" (the issue card reads it without a null check).
	 */
	public String getType() {
		return "";
	}

	/** The store's purchase status; no response gives one, so null. */
	public String getStatus() {
		return null;
	}

	/** A published issue can be opened. */
	public boolean isViewable() {
		return published;
	}

	/** An issue the user owns (or has just bought) downloads without a purchase. */
	public boolean isDownloadable() {
		return purchased || downloaded;
	}
}
