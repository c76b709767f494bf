/*
 * Collects parser callbacks into one BMLChapter model for the chapter id given at construction.
 * Header, para, line and image events each append a BMLTag to the chapter's contents list in
 * arrival order. Title, description and page heading set chapter fields instead, and an image
 * credit attaches to whatever entry was appended last. The document and chapter start and end
 * callbacks do nothing, so the caller reads the filled bmlChapter once parsing returns.
 */
package com.sylanix.apps.tamil.reader.handler;

import com.sylanix.apps.tamil.reader.data.BMLChapter;
import com.sylanix.apps.tamil.reader.data.BMLHeader;
import com.sylanix.apps.tamil.reader.data.BMLImg;
import com.sylanix.apps.tamil.reader.data.BMLPara;
import com.sylanix.apps.tamil.reader.data.BMLParaNewLine;
import com.sylanix.apps.tamil.reader.data.BMLTag;

public class BookMLHandler implements IBookMLHandler {

    /**
     * Public so the caller can take the finished model straight from the handler after the parser
     * returns.
     */
    public BMLChapter bmlChapter;

    public BookMLHandler(int chapterId) {
        bmlChapter = new BMLChapter(chapterId);
    }

    @Override
    public void startDocument(String bookName) {
    }

    @Override
    public void endDocument() {
    }

    @Override
    public void startChapter(String chapTitle) {
    }

    @Override
    public void endChapter() {
    }

    @Override
    public void onHeader1(String header1) {
        // All three header levels build the same BMLHeader from the text alone, so the level is
        // not kept in the model.
        BMLHeader bmlHeader = new BMLHeader(header1);
        bmlChapter.getContents().add(bmlHeader);
    }

    @Override
    public void onHeader2(String header2) {
        BMLHeader bmlHeader = new BMLHeader(header2);
        bmlChapter.getContents().add(bmlHeader);
    }

    @Override
    public void onHeader3(String header3) {
        BMLHeader bmlHeader = new BMLHeader(header3);
        bmlChapter.getContents().add(bmlHeader);
    }

    @Override
    public void onPara(String para) {
        BMLPara bmlPara = new BMLPara(para);
        bmlChapter.getContents().add(bmlPara);
    }

    @Override
    public void onParaLine(String para) {
        BMLParaNewLine newLine = new BMLParaNewLine(para);
        bmlChapter.getContents().add(newLine);
    }

    @Override
    public void onTitle(String title) {
        bmlChapter.setTitle(title);
    }

    @Override
    public void onDesc(String chapterDesc) {
        bmlChapter.setDescription(chapterDesc);
    }

    @Override
    public void onPageHeading(String pageHeading) {
        bmlChapter.setPageHeading(pageHeading);
    }

    @Override
    public void onImg(String imgUrl) {
        BMLImg bmlImg = new BMLImg(imgUrl);
        bmlChapter.getContents().add(bmlImg);
    }

    /**
     * The credit must arrive right after its image line: it only looks at the last appended entry,
     * and it is dropped when that entry is not an image.
     */
    @Override
    public void onImgCr(String imgCr) {
        // Get the last element from the list
        BMLTag bmlTag = bmlChapter.getContents().get(bmlChapter.getContents().size() - 1);
        if (bmlTag instanceof BMLImg) {
            BMLImg bmlImg = (BMLImg) bmlTag;
            bmlImg.setCopyRightReference(imgCr);
        }
    }
}
