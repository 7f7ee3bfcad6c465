/*
 * Static helpers that search, filter, flatten and sort the Issue, Section and Story model. Lookups
 * scan lists in order and return null or an empty string when nothing matches. Sorting reorders
 * the caller's list in place with this package's comparators, which compare order strings parsed
 * as integers.
 */
package com.garrotor.amreader.util;

import android.util.Log;

import com.garrotor.amreader.model.Article;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.model.IssueList;
import com.garrotor.amreader.model.Section;
import com.garrotor.amreader.model.Story;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DataUtil {

    /**
     * Takes the first section whose toc id equals the article's, then a story in it whose id
     * equals the article's story id; an invalid article or a failed match gives null.
     */
    public static Story findStory(Issue issue, Article article) {
        Section section = null;
        for (int y = 0; y < issue.getSections().size(); y++) {
            Log.d("DataUtil", "getStoryByIssue, lopping section=" + issue.getSections().get(y).getTocId() + "\n curTocID=" + article.getTocId());
            if (article.isValid() && issue.getSections().get(y).getTocId().equals(article.getTocId())) {
                section = issue.getSections().get(y);
                break;
            }
        }

        // the last matching story in the section wins
        Story tempStory = null;
        if (section != null) {
            for (int j = 0; j < section.getStories().size(); j++) {
                if (article.isValid() && section.getStories().get(j).getId().equals(article.getStoryId())) {
                    tempStory = section.getStories().get(j);
                }
            }
        }
        return tempStory;
    }

    /**
     * Returns the first section with the given toc id, or null when none matches.
     */
    public static Section findSection(Issue issue, String curTocID) {
        for (Section section : issue.getSections()) {
            if (section.getTocId().equals(curTocID)) {
                return section;
            }
        }
        return null;
    }

    /**
     * Gives the property of the first issue whose global id matches, or an empty string when none
     * does.
     */
    public static String lookupIssueProperty(String globalId, IssueList issueList) {
        for (int i = 0; i < issueList.getIssues().size(); i++) {
            if (issueList.getIssues().get(i).getGlobalId().equals(globalId)) {
                return issueList.getIssues().get(i).getProperty();
            }
        }
        return "";
    }

    /**
     * Builds a new list, leaving the input untouched, of sections that are not hidden and whose
     * type is not "brief"; a null type counts as visible.
     */
    public static ArrayList<Section> filterVisibleSections(ArrayList<Section> sections) {
        ArrayList<Section> visibleSections = new ArrayList<Section>();
        for (Section section : sections) {
            if (!section.isHidden()) {
                if (section.getType() != null) {
                    if (!section.getType().equals("brief")) {
                        visibleSections.add(section);
                    }
                } else {
                    visibleSections.add(section);
                }
            }
        }
        return visibleSections;
    }

    public static ArrayList<Story> flattenArticles(List<Section> sections) {
        ArrayList<Story> articles = new ArrayList<Story>();
        if (articles.size() > 0) {
            articles.clear();
        }
        for (Section section : sections) {
            articles.addAll(section.getStories());
        }
        // Stories are joined in section order before normalizing.
        return Story.normalizeList(articles);
    }

    public static ArrayList<Section> sortSections(ArrayList<Section> sections) {
        // Returns the same list it was given, now reordered.
        Collections.sort(sections, new SectionOrderComparator());
        return sections;
    }

    public static ArrayList<Story> sortArticles(ArrayList<Story> articles) {
        // Orders "3", "1", "2" end up as 1, 2, 3; a non-numeric order throws
        // NumberFormatException.
        Collections.sort(articles, new ArticleOrderComparator());
        return articles;
    }
}
