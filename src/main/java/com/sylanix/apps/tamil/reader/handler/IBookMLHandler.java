/*
 * Each callback carries the text of one element. Headers arrive in three separate levels, and a
 * new paragraph and a paragraph's further line are distinct events.
 */
package com.sylanix.apps.tamil.reader.handler;

/**
 * Callbacks that BookMLParser reports while it reads one chapter of a book file.
 */
public interface IBookMLHandler {

    void startDocument(String bookName);

    void endDocument();

    void startChapter(String chapTitle);

    void endChapter();

    void onHeader1(String header1);

    void onHeader2(String header2);

    void onHeader3(String header3);

    void onPara(String para);

    void onParaLine(String para);

    void onTitle(String title);

    void onDesc(String chapterDesc);

    void onPageHeading(String pageHeading);

    void onImg(String imgUrl);

    void onImgCr(String imgCr);
}
