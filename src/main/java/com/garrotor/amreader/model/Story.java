package com.garrotor.amreader.model;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * A story (article) of an issue: its texts, images and videos, its section and its PDF pages.
 *
 * Several names reach the same value: the id is also the story id and the article id; the
 * section id is also the toc id and the main section id; the thumbnail is also the thumb; the
 * order is also the sequence; the PDF page index is also the page indexes, a comma list whose
 * first entry is the page id the story is grouped under.
 */
public class Story {

	private String rawJson;
	private String id;
	private String issueId;
	private String title;
	private String strapline;
	private String intro;
	private String subTitle;
	private String body;
	private String type;
	private String order;
	private String pdfIndex;
	private String color;
	private String sectionId;
	private String sectionName;
	private String sectionTitleColor;
	private String thumbnail;
	private String folios;
	private ArrayList<Author> authors;
	private ArrayList<EventSender> images;
	private ArrayList<EventSender> relatedImages;
	private ArrayList<EventSender> galleryImages;
	private ArrayList<EventSender> videos;

	public void setRawJson(String rawJson) {
		this.rawJson = rawJson;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getStoryId() {
		return id;
	}

	public void setStoryId(String storyId) {
		this.id = storyId;
	}

	public String getArticleId() {
		return id;
	}

	public String getIssueId() {
		return issueId;
	}

	public void setIssueId(String issueId) {
		this.issueId = issueId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/** The title, as bookmarks store it. */
	public String getHeadline() {
		return title;
	}

	/** The title, as the search results list it. */
	public String getDisplayName() {
		return title;
	}

	/** The title, as the search results list it. */
	public String getText() {
		return title;
	}

	public String getStrapline() {
		return strapline;
	}

	public void setStrapLine(String strapLine) {
		this.strapline = strapLine;
	}

	public String getIntro() {
		return intro;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	/** The intro, as bookmarks store it. */
	public String getSummary() {
		return intro;
	}

	public String getSubTitle() {
		return subTitle;
	}

	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	/** The story's HTML, written as story.html into its folder: its body. */
	public String getHtml() {
		return body;
	}

	public String getStoryType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getOrder() {
		return order;
	}

	public void setOrder(String order) {
		this.order = order;
	}

	public String getSequence() {
		return order;
	}

	public String getPdfIndex() {
		return pdfIndex;
	}

	public void setPdfIndex(String pdfIndex) {
		this.pdfIndex = pdfIndex;
	}

	public void setPdfPageIndex(String pdfPageIndex) {
		this.pdfIndex = pdfPageIndex;
	}

	public String getPageIndexes() {
		return pdfIndex;
	}

	/** The page the story starts on: the first of its page indexes, matching Page.getId(). */
	public String getPageId() {
		if (pdfIndex == null) {
			return null;
		}
		int comma = pdfIndex.indexOf(',');
		return (comma < 0 ? pdfIndex : pdfIndex.substring(0, comma)).trim();
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getSectionId() {
		return sectionId;
	}

	public void setMainSectionId(String mainSectionId) {
		this.sectionId = mainSectionId;
	}

	public void setTocId(String tocId) {
		this.sectionId = tocId;
	}

	public void setStoryTocId(String storyTocId) {
		this.sectionId = storyTocId;
	}

	public String getSectionName() {
		return sectionName;
	}

	public void setSectionName(String sectionName) {
		this.sectionName = sectionName;
	}

	public void setTocName(String tocName) {
		this.sectionName = tocName;
	}

	public void setSectionTitleColor(String sectionTitleColor) {
		this.sectionTitleColor = sectionTitleColor;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getThumb() {
		return thumbnail;
	}

	public void setThumb(String thumb) {
		this.thumbnail = thumb;
	}

	public String getThumbnailUrl() {
		return thumbnail;
	}

	public String getFolios() {
		return folios;
	}

	public void setFolioNumbers(String folioNumbers) {
		this.folios = folioNumbers;
	}

	public void setAuthors(ArrayList<Author> authors) {
		this.authors = authors;
	}

	/** The name of the default author, or of the first one when none is marked default. */
	public String getAuthor() {
		if (authors == null || authors.isEmpty()) {
			return null;
		}
		for (Author author : authors) {
			if (author.isDefault()) {
				return author.getName();
			}
		}
		return authors.get(0).getName();
	}

	public ArrayList<EventSender> getImages() {
		return images;
	}

	public void setImages(ArrayList<EventSender> images) {
		this.images = images;
	}

	/** The story's picture: its default image, else its first image, else its thumbnail. */
	public String getImageUrl() {
		if (images != null && !images.isEmpty()) {
			for (EventSender image : images) {
				if (image.isDefault()) {
					return image.getImageUrl();
				}
			}
			return images.get(0).getImageUrl();
		}
		return thumbnail;
	}

	public void setRelatedImages(ArrayList<EventSender> relatedImages) {
		this.relatedImages = relatedImages;
	}

	public void setGalleryImages(ArrayList<EventSender> galleryImages) {
		this.galleryImages = galleryImages;
	}

	public ArrayList<EventSender> getVideos() {
		return videos;
	}

	public void setVideos(ArrayList<Video> videos) {
		this.videos = videos == null ? null : new ArrayList<EventSender>(videos);
	}

	/** The story's audio files; no response lists any, so null. */
	public ArrayList<EventSender> getAudios() {
		return null;
	}

	/**
	 * The story's main downloadable file; no response gives one, so "" (the downloader reads it
	 * without a null check and skips empty URLs).
	 */
	public String getMainResourceUrl() {
		return "";
	}

	/** The text put into a shared mail; no response gives one, so null. */
	public String getShareText() {
		return null;
	}

	/** No response gives a publish date, so null. */
	public String getPublishDate() {
		return null;
	}

	/** No response gives a URL alias, so null. */
	public String getUrlAlias() {
		return null;
	}

	/** Whether the story is the issue's cover; no response marks one, so false. */
	public boolean isCover() {
		return false;
	}

	/**
	 * The stories without nulls and without repeats: a story listed in several sections is kept
	 * once, where it first appears. Returns a new list.
	 */
	public static ArrayList<Story> normalizeList(ArrayList<Story> stories) {
		ArrayList<Story> result = new ArrayList<Story>();
		HashSet<String> seen = new HashSet<String>();
		for (Story story : stories) {
			if (story != null && (story.id == null || seen.add(story.id))) {
				result.add(story);
			}
		}
		return result;
	}
}
