/*
 * Loads one chapter of the book set by init, which must be called first. BookMLParser feeds a
 * BookMLHandler that builds the BMLChapter model. That model, along with the paint, canvas size,
 * font sizes and line spacing, goes to ChapterProcessingEngine, which produces the returned
 * ChapterVO.
 */
package com.sylanix.apps.tamil.reader.utils;

import android.content.res.AssetManager;
import android.graphics.Paint;

import com.sylanix.apps.tamil.reader.data.ChapterVO;
import com.sylanix.apps.tamil.reader.engine.ChapterProcessingEngine;
import com.sylanix.apps.tamil.reader.handler.BookMLHandler;

import java.io.IOException;

public class BookMLReader {

    private String bookURI;

    public void init(String _bookURI) {
        bookURI = _bookURI;
    }

    // Opens the book and returns the chapter model
    public ChapterVO loadChapter(int chapterID, AssetManager assetManager, Paint paint, float canvasWidth, float canvasHeight, float fontSizeTitle, float fontSizeHeader, float fontSizePara, float fontSizePageHeader, float lineSpace, String imagesRootDir) throws IOException {
        // Parse Book and create the BML Chapter Model
        BookMLParser parser = new BookMLParser(bookURI, assetManager);
        // Both the handler and the parser get chapterID: the handler tags the model with it, and
        // the parser uses it to pick which lines to forward.
        BookMLHandler handler = new BookMLHandler(chapterID);
        parser.parse(handler, chapterID);

        // Process the BML Chapter Model and create ChapterVO
        ChapterProcessingEngine chapterProcessingEngine = new ChapterProcessingEngine(paint, canvasWidth, canvasHeight, fontSizeTitle, fontSizeHeader, fontSizePara, fontSizePageHeader, lineSpace);

        // By this point parse has filled handler.bmlChapter. An IOException from reading
        // propagates before any processing happens.
        return chapterProcessingEngine.processChapter(handler.bmlChapter, imagesRootDir);
    }

}
