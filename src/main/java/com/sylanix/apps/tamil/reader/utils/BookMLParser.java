/*
 * Reads a line-based book file, from app assets or the file system, and streams one chapter's
 * content to an IBookMLHandler. Lines starting with "~~" are markers, split into a tag name and an
 * argument. Other lines are content. Content and chapter markers reach the handler only after the
 * chapter marker that matches chapterID, and reading stops at the next chapter marker. A "para"
 * marker sends the next content line to onPara, while other content lines go to onParaLine.
 */
package com.sylanix.apps.tamil.reader.utils;

import android.content.res.AssetManager;

import com.sylanix.apps.tamil.reader.handler.IBookMLHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class BookMLParser {

    private AssetManager assetManager;
    private String filePath;

    public BookMLParser(String filePath, AssetManager assetManager) {
        this.filePath = filePath;
        this.assetManager = assetManager;
    }

    public void parse(IBookMLHandler handler, int chapterID) throws IOException {

        InputStream inputStream;
        // A non-null AssetManager means filePath is an asset name; with null it is opened as a
        // file system path.
        if (assetManager != null)
            inputStream  = assetManager.open(filePath);
        else
            inputStream = new FileInputStream(new File(filePath));
        // No charset is given, so the platform default decodes the book text.
        InputStreamReader iReader = new InputStreamReader(inputStream);
        BufferedReader bReader = new BufferedReader(iReader);

        String strLine;
        boolean isInsideChapter = false;
        boolean isInsidePara = false;
        try {
            while ((strLine = bReader.readLine()) != null) {
                // Content lines before the chosen chapter marker are read and dropped.
                if (!strLine.startsWith("~~")) {
                    //content
                    if (isInsideChapter) {
                        // The para flag covers exactly one line and is then cleared. For example,
                        // "~~para~~" followed by "A" and "B" gives onPara("A") and then
                        // onParaLine("B").
                        if (isInsidePara) {
                            handler.onPara(strLine);
                            isInsidePara = false;
                            continue;
                        } else
                            handler.onParaLine(strLine);
                    }
                } else {
                    // "~~title~~Intro" splits into ["", "title", "Intro"], so index 1 is the tag
                    // and index 2 its argument. "~~para~~" yields only ["", "para"] because
                    // trailing empty strings are dropped, so every tag except para needs a
                    // non-empty argument.
                    String []strings = strLine.split("~~");

                    if (strings[1].equals("book")) {
                        if (!isInsideChapter)
                            handler.startDocument(strings[2]);
                    } else if (strings[1].equals("chapter")) {
                        // The argument is compared as decimal text, so chapterID 3 matches
                        // "~~chapter~~3".
                        if (strings[2].equals(""+chapterID)) {
                            isInsideChapter = true;
                            handler.startChapter(strings[2]);
                        } else {
                            // Stop Parsing Other Chapters
                            if (isInsideChapter) {  // If chapter done
                                // A different chapter marker seen before the match is ignored.
                                // When the chosen chapter is the last one in the file, endChapter
                                // is never called.
                                handler.endChapter();
                                break;  // No Need to parse other chapters
                            }
                        }
                    } else if (strings[1].equals("header1")) {
                        if (isInsideChapter)
                            handler.onHeader1(strings[2]);
                    } else if (strings[1].equals("header2")) {
                        if (isInsideChapter)
                            handler.onHeader2(strings[2]);
                    } else if (strings[1].equals("header3")) {
                        if (isInsideChapter)
                            handler.onHeader3(strings[2]);
                    } else if (strings[1].equals("title")) {
                        if (isInsideChapter)
                            handler.onTitle(strings[2]);
                    } else if (strings[1].equals("desc")) {
                        if (isInsideChapter)
                            handler.onDesc(strings[2]);
                    } else if (strings[1].equals("page_heading")) {
                        if (isInsideChapter)
                            handler.onPageHeading(strings[2]);
                    } else if (strings[1].equals("img")) {
                        if (isInsideChapter)
                            handler.onImg(strings[2]);
                    } else if (strings[1].equals("imgcr")) {
                        if (isInsideChapter)
                            handler.onImgCr(strings[2]);
                    } else if (strings[1].equals("para")) {
                        // The flag is set even outside the chosen chapter, but it only takes
                        // effect once a content line is inside it.
                        isInsidePara = true;
                    }
                }
            }
        } finally {
            // Streams close even when reading throws, but endDocument is only reached when reading
            // completes.
            bReader.close();
            iReader.close();
            inputStream.close();
        }
        handler.endDocument();
    }
}
