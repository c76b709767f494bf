/*
 * Holds one chapter while the parser fills it: title, description and page heading through
 * setters, and body tags by adding to the list that getContents returns. ChapterProcessingEngine
 * reads it back. Any of the three strings may stay null, which the engine treats as absent.
 */
package com.sylanix.apps.tamil.reader.data;

import java.util.ArrayList;
import java.util.List;

/**
 * One parsed chapter. Contents are kept in parse order and getContents returns the live list.
 */
public class BMLChapter {

    private int chapterId;

    private String title;

    private String description;

    private String pageHeading;

    private List<BMLTag> contents = new ArrayList<>();

    public BMLChapter(int chapterId) {
        this.chapterId = chapterId;
    }

    public List<BMLTag> getContents() {
        return contents;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPageHeading() {
        return pageHeading;
    }

    public void setPageHeading(String pageHeading) {
        this.pageHeading = pageHeading;
    }
}
