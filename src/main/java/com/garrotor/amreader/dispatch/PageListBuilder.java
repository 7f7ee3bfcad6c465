/*
 * Builds the ordered list of Article pages that the reader shows for one issue. buildPageList runs
 * a fixed sequence: clear the list, add a cover plus one page per story from visible, unlinked
 * sections, sort by order, insert ad pages from the database around each page, then optionally
 * append a credits page. buildSinglePage instead fills the list with a single story page. Both
 * refill the same items object that getItems returns, so a caller's list reflects any later
 * rebuild.
 */
package com.garrotor.amreader.dispatch;

import android.util.Log;

import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.database.ReaderDatabase;
import com.garrotor.amreader.model.Ad;
import com.garrotor.amreader.model.Article;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.model.Section;
import com.garrotor.amreader.model.Story;
import com.garrotor.amreader.view.NewReaderView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class PageListBuilder {
    public boolean useSections = true;
    private ArrayList<Article> items = new ArrayList<>();

    /**
     * Returns the stories of the first section whose id equals id, or null when no section
     * matches.
     */
    private ArrayList<Story> findSection(Issue issue, String id) {
        ArrayList<Story> articles = null;
        for (int i = 0; i < issue.getSections().size(); i++) {
            if (issue.getSections().get(i).getId().equals(id)) {
                articles = issue.getSections().get(i).getStories();
                break;
            }
        }
        return articles;
    }


    /**
     * Adds the cover at order 0, then one story page for each story of every section that is not
     * hidden and has a null or empty link. All of these pages share the same landscape flag and
     * page number.
     */
    private void buildSection(Issue currIssue, boolean startLandscape, int pageNo) {
        if (currIssue != null) {
            Article cover = new Article();
            cover.setCoverPage(true);
            // The cover prefers the thumbnail for its orientation and falls back to the generic
            // one; if both are null, no thumbnail is set.
            if (startLandscape) {
                if (currIssue.getLandscapeThumbnail() != null) {
                    cover.setThumbnail(currIssue.getLandscapeThumbnail());
                } else if (currIssue.getThumbnail() != null) {
                    cover.setThumbnail(currIssue.getThumbnail());
                }
            } else {
                if (currIssue.getPortraitThumbnail() != null) {
                    cover.setThumbnail(currIssue.getPortraitThumbnail());
                } else if (currIssue.getThumbnail() != null) {
                    cover.setThumbnail(currIssue.getThumbnail());
                }
            }
            cover.setLandscape(startLandscape);
            cover.setOrder(0);
            cover.setPageNumber(pageNo);
            cover.setIssueId(currIssue.getId());
            cover.setTitle(currIssue.getTitle());
            items.add(cover);
            for (Section section : currIssue.getSections()) {
                if (section.isHidden() == false && (section.getLink() == null || section.getLink().isEmpty())) {
                    Log.d("Section to load", "is " + section.getId());
                    Article article;
                    ArrayList<Story> stories = section.getStories();
                    for (Story story : stories) {
                        article = new Article();
                        article.setStoryPage(true);
                        article.setLandscape(startLandscape);
                        article.setSectionId(section.getId());
                        article.setIssueId(currIssue.getId());
                        article.setStoryId(story.getId());
                        article.setViewMode(NewReaderView.viewMode);
                        article.setPageOffset(0);
                        article.setPageType(1);
                        article.setPageNumber(pageNo);
                        // indexOf finds the first element equal to story, so stories that compare
                        // equal share one index.
                        article.setStoryIndex("" + stories.indexOf(story));
                        // Order is the sequence times ten, so stories from different sections
                        // interleave. Section A with sequences 1 and 2 plus section B with
                        // sequence 1 give orders 10, 20 and 10, which sort to cover (0), A1, B1,
                        // A2. A non-numeric sequence throws NumberFormatException.
                        article.setOrder(Integer.parseInt(story.getSequence()) * 10);
                        article.setThumbnail(story.getThumbnail());
                        article.setTitle(story.getTitle());
                        items.add(article);
                    }
                }
            }
        }
    }





    private void sortItems() {
        // Collections.sort is stable, so pages with equal order keep their insertion order; this
        // keeps the cover first even when a story's order is also 0.
        Collections.sort(items, new Comparator<Article>() {
            @Override
            public int compare(Article o1, Article o2) {
                return (o1.getOrder() - o2.getOrder());
            }
        });
    }

    public ArrayList<Article> getItems() {
        return items;
    }

    public void addBeforeAfterItems(Issue currIssue) {
        // The loop walks a snapshot because ads are inserted into items while it runs.
        ArrayList<Article> originalItems = new ArrayList<>(items);
        ReaderDatabase database = ReaderDatabase.getInstance(null);
        HashMap<Object, ArrayList<Ad>> ads = database.getAdvertisesByIssue(currIssue.getId(), false);
        // index follows the current original page inside items. Before-ads are inserted at index
        // and push the page right, index++ steps past the page, and after-ads land right behind
        // it. For pages [A, B] with one ad before A and one after B, the first ad goes to 0,
        // giving [ad, A, B] with index 1 at A; stepping past A and then B brings index to 3, where
        // the second ad lands, giving [ad, A, B, ad].
        int index = 0;
        for (Article item : originalItems) {
            // Ads are looked up by the page key plus a _before or _after suffix; a key with no
            // entry adds nothing.
            ArrayList<Ad> adsBefore = ads.get(item.getPageKey() + "_before");
            if (adsBefore != null) {
                for (Ad ad : adsBefore) {
                    Article article = new Article();
                    article.setAdPage(true);
                    article.setLandscape(false);
                    article.setIssueId(currIssue.getId());
                    article.setTitle(currIssue.getTitle());
                    article.setAd(ad);
                    // An ad page's order is its list position at insertion time; orders are not
                    // renumbered and the list is not sorted again.
                    article.setOrder(index);
                    items.add(index, article);
                    index++;
                }
            }
            index++;
            ArrayList<Ad> adsAfter = ads.get(item.getPageKey() + "_after");
            if (adsAfter != null) {
                for (Ad ad : adsAfter) {
                    Article article = new Article();
                    article.setAdPage(true);
                    article.setLandscape(false);
                    article.setIssueId(currIssue.getId());
                    article.setTitle(currIssue.getTitle());
                    article.setAd(ad);
                    article.setOrder(index);
                    items.add(index, article);
                    index++;
                }
            }

        }
    }

    /**
     * pageNumber becomes the page number of the cover and of every story page. currIssue must be
     * non-null. Afterwards the list is never empty, because the cover page is always added.
     */
    public void buildPageList(Issue currIssue, boolean startLandscape, Story story, int pageNumber) {
        if (items != null && items.size() > 0)
            items.clear();
        buildSection(currIssue, startLandscape, pageNumber);
        sortItems();
        addBeforeAfterItems(currIssue);
        //add CreditArticle
        Article creditArticle = new Article();
        creditArticle.setCreditPage(true);
        // Landscape and page number come from the last page in the list, which can be an ad page.
        // The credit page's order is the list size before the credit page is added.
        creditArticle.setLandscape(items.get(items.size() - 1).isLandscape());
        creditArticle.setOrder(items.size());
        creditArticle.setPageNumber(items.get(items.size() - 1).getPageNumber());
        creditArticle.setIssueId(currIssue.getId());
        creditArticle.setTitle(currIssue.getTitle());

        // Only the exact text true, after trimming, adds the credits page; otherwise it is built
        // and then discarded.
        if (AppConfig.SHOW_CREDITS.trim().equals("true")) {
            items.add(creditArticle);
        }

    }

    /**
     * Replaces the list with one story page. story must be non-null, and its position within its
     * section becomes the story index.
     */
    public void buildSinglePage(Issue currIssue, boolean startLandscape, Story story, int pageNumber) {
        if (items != null && items.size() > 0)
            items.clear();
        // pos stays 0 when the section or the story is not found. The loop does not stop at a
        // match, so the last story with that id wins.
        int pos = 0;
        ArrayList<Story> articles = findSection(currIssue, story.getSectionId());
        if (articles != null) {
            for (int i = 0; i < articles.size(); i++) {
                if (articles.get(i).getId().equals(story.getId())) {
                    pos = i;
                }
            }
        }
        Article article = new Article();
        article.setIssueId(currIssue.getId());
        article.setStoryId(story.getId());
        article.setMultiPage(false);
        article.setPageNumber(pageNumber);
        article.setLandscape(startLandscape);
        // Unlike pages from buildPageList, this page gets an orientation string and multiPage
        // false, but no order, page type or page offset.
        article.setOrientation(startLandscape ? "landscape" : "portrait");
        article.setStoryPage(true);
        article.setStoryIndex("" + pos);
        article.setViewMode(NewReaderView.viewMode);
        article.setSectionId(story.getSectionId());
        article.setThumbnail(story.getThumbnail());
        article.setTitle(story.getTitle());
        items.add(article);
    }
}
