/*
 * Stores a saved reading position with its display settings. setData rebuilds it from a
 * tilde-separated string, and setValuesToIntent hands it to another screen by copying the ids and
 * settings into Intent extras; the titles and content are not put into the intent.
 */
package com.sylanix.apps.tamil.data;

import android.content.Intent;

import com.sylanix.apps.tamil.AppConstants;

public class BookmarkData {
    public int bookId;
    public int sectionId;
    public String sectionTitle;
    public int chapterId;
    public String chapterTitle;
    public int pageId;
    public int backgroundId;
    public int fontSize;
    public int fontFace;
    public boolean orientation;
    public String content;

    public void setValuesToIntent(Intent intent) {
        intent.putExtra(AppConstants.INTENT_BOOK_ID, this.bookId);
        intent.putExtra(AppConstants.INTENT_SECTION_ID, this.sectionId);
        intent.putExtra(AppConstants.INTENT_CHAPTER_ID, this.chapterId);
        intent.putExtra(AppConstants.INTENT_PAGE_ID, this.pageId);
        intent.putExtra(AppConstants.INTENT_BACKGROUND_ID, this.backgroundId);
        intent.putExtra(AppConstants.INTENT_FONT_SIZE, this.fontSize);
        intent.putExtra(AppConstants.INTENT_FONT_FACE, this.fontFace);
        intent.putExtra(AppConstants.INTENT_SCREEN_ORIENTATION, this.orientation);
    }

    public void setData(String data) {
        // split drops trailing empty fields, so a record whose last field is empty yields fewer
        // parts than were written.
        String[] allSet = data.split("~");

        // Eleven parts is the long form with titles and content text, and eight parts is the short
        // form with ids and settings only, e.g. "3~1~2~5~0~18~1~true". Any other count leaves
        // every field unchanged, and a non-numeric id field throws NumberFormatException.
        if (allSet.length == 11) {
            this.bookId = Integer.parseInt(allSet[0]);
            this.sectionId = Integer.parseInt(allSet[1]);
            this.sectionTitle = allSet[2];
            this.chapterId = Integer.parseInt(allSet[3]);
            this.chapterTitle = allSet[4];
            this.pageId = Integer.parseInt(allSet[5]);
            this.backgroundId = Integer.parseInt(allSet[6]);
            this.fontSize = Integer.parseInt(allSet[7]);
            this.fontFace = Integer.parseInt(allSet[8]);
            // parseBoolean gives true only for "true" in any case; every other value gives false.
            this.orientation = Boolean.parseBoolean(allSet[9]);
            this.content = allSet[10];
        } else if (allSet.length == 8) {
            this.bookId = Integer.parseInt(allSet[0]);
            this.sectionId = Integer.parseInt(allSet[1]);
            this.chapterId = Integer.parseInt(allSet[2]);
            this.pageId = Integer.parseInt(allSet[3]);
            this.backgroundId = Integer.parseInt(allSet[4]);
            this.fontSize = Integer.parseInt(allSet[5]);
            this.fontFace = Integer.parseInt(allSet[6]);
            this.orientation = Boolean.parseBoolean(allSet[7]);
        }
    }
}
