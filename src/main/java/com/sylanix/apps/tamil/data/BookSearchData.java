/*
 * Carries one search hit: the matched line plus the titles and indexes of the section and chapter
 * it was found in.
 */
package com.sylanix.apps.tamil.data;

public class BookSearchData {

    public String sectionTitle;
    public int sectionIndex;
    public String lineContent;
    public String chapterTitle;
    public int chapterIndex;

    public BookSearchData(String sectionTitle, String chapterTitle, String lineContent, int sectionIndex, int chapterIndex) {
        this.sectionTitle = sectionTitle;
        this.sectionIndex = sectionIndex;
        // A line longer than 128 characters keeps only its first 127, e.g. 200 characters become
        // 127; a null line throws.
        this.lineContent = (lineContent.length() > 128)?lineContent.substring(0, 127):lineContent;
        this.chapterTitle = chapterTitle;
        this.chapterIndex = chapterIndex;
    }
}
