package com.garrotor.amreader.model;

/**
 * One page of the reader's page list: the cover, a story, an ad or the credits page, with how it
 * is shown (orientation, font size, view mode) and its place in the list.
 *
 * Several names reach the same value: the story id is also the article id and the article
 * folder; the section id is also the toc id; the title is also the name; the story's index in
 * its section is also the story order; the thumbnail is also the cover image; the page offset
 * within the story is the page index; the cover, story and credit page flags are read as
 * isCover, isStory and isThanks/isThanksPage.
 */
public class Article {

	private String issueId;
	private String storyId;
	private String sectionId;
	private String title;
	private String orientation;
	private boolean landscape;
	private int fontSize;
	private int viewMode;
	private String storyIndex;
	private int order;
	private int pageNumber;
	private int pageOffset;
	private int pageType;
	private String thumbnail;
	private String imageUrl;
	private boolean bookmarked;
	private boolean fromPdf;
	private int scrollPosition;
	private int cacheState;
	private boolean cached;
	private boolean coverPage;
	private boolean storyPage;
	private boolean creditPage;
	private boolean adPage;
	private Ad ad;
	private boolean multiPage;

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

	public String getArticleId() {
		return storyId;
	}

	public String getTocId() {
		return sectionId;
	}

	public void setSectionId(String sectionId) {
		this.sectionId = sectionId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getName() {
		return title;
	}

	public String getOrientation() {
		return orientation;
	}

	public void setOrientation(String orientation) {
		this.orientation = orientation;
	}

	public boolean isLandscape() {
		return landscape;
	}

	public void setLandscape(boolean landscape) {
		this.landscape = landscape;
	}

	public int getFontSize() {
		return fontSize;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public int getMode() {
		return viewMode;
	}

	public void setViewMode(int viewMode) {
		this.viewMode = viewMode;
	}

	public String getStoryOrder() {
		return storyIndex;
	}

	public void setStoryIndex(String storyIndex) {
		this.storyIndex = storyIndex;
	}

	public void setIndexInSection(String indexInSection) {
		this.storyIndex = indexInSection;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	public int getPageIndex() {
		return pageOffset;
	}

	public void setPageOffset(int pageOffset) {
		this.pageOffset = pageOffset;
	}

	public void setPageType(int pageType) {
		this.pageType = pageType;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getCoverImage() {
		return thumbnail;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setBookmarked(boolean bookmarked) {
		this.bookmarked = bookmarked;
	}

	public void setFromPdf(boolean fromPdf) {
		this.fromPdf = fromPdf;
	}

	public void setScrollPosition(int scrollPosition) {
		this.scrollPosition = scrollPosition;
	}

	public void setCacheState(int cacheState) {
		this.cacheState = cacheState;
	}

	public boolean isCached() {
		return cached;
	}

	public void setCached(boolean cached) {
		this.cached = cached;
	}

	/** Whether the page's HTML may be cached on disk; nothing turns it on, so false. */
	public boolean isCacheEnabled() {
		return false;
	}

	/** The page cache's folder for the issue: the issue id. */
	public String getIssueFolder() {
		return issueId;
	}

	/** The page cache's folder for the story: the story id. */
	public String getArticleFolder() {
		return storyId;
	}

	/** The page cache's folder when caching is off; nothing uses one, so null. */
	public String getAlternateFolder() {
		return null;
	}

	public boolean isCover() {
		return coverPage;
	}

	public void setCoverPage(boolean coverPage) {
		this.coverPage = coverPage;
	}

	public boolean isStory() {
		return storyPage;
	}

	public void setStoryPage(boolean storyPage) {
		this.storyPage = storyPage;
	}

	public boolean isThanks() {
		return creditPage;
	}

	public boolean isThanksPage() {
		return creditPage;
	}

	public void setCreditPage(boolean creditPage) {
		this.creditPage = creditPage;
	}

	public void setAdPage(boolean adPage) {
		this.adPage = adPage;
	}

	public void setAd(Ad ad) {
		this.ad = ad;
	}

	public void setMultiPage(boolean multiPage) {
		this.multiPage = multiPage;
	}

	/** A second cover page; the page list never builds one, so false. */
	public boolean isSecondaryCover() {
		return false;
	}

	/** An ad page is a link cover: the ad's image, linking to its click-through URL. */
	public boolean isLinkCover() {
		return adPage;
	}

	/** The cover banner of a cover page; the page list never gives one, so null. */
	public Banner getCover() {
		return null;
	}

	/** The ad a link cover shows and links to. */
	public Ad getCoverLink() {
		return ad;
	}

	/** Whether the page points at a story: it has both a story id and a section id. */
	public boolean isValid() {
		return storyId != null && sectionId != null;
	}

	/**
	 * The key the page's ads are stored under, before "_<position>": the ads' relative remote
	 * id, which is the id of the story they sit next to. A page without a story (the cover) uses
	 * the issue id.
	 */
	public String getPageKey() {
		return storyId != null ? storyId : issueId;
	}
}
