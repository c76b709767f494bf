/*
 * Turns a BMLChapter into a ChapterVO of pages for a fixed canvas and set of font sizes.
 * processChapter resets the layout state, then feeds the title, the description and each body tag
 * to addCommand. addCommand adds up usedHeight and calls startNewPage once the next command would
 * pass canvasHeight. Paragraph text is first split into lines by addParagraphLines, using the
 * shared Paint. Since chapterVO, pageVO and usedHeight are fields, calls to processChapter on one
 * instance must not overlap.
 */
package com.sylanix.apps.tamil.reader.engine;

import android.graphics.Paint;

import com.sylanix.apps.tamil.reader.data.BMLChapter;
import com.sylanix.apps.tamil.reader.data.BMLHeader;
import com.sylanix.apps.tamil.reader.data.BMLImg;
import com.sylanix.apps.tamil.reader.data.BMLPara;
import com.sylanix.apps.tamil.reader.data.BMLParaNewLine;
import com.sylanix.apps.tamil.reader.data.BMLTag;
import com.sylanix.apps.tamil.reader.data.ChapterVO;
import com.sylanix.apps.tamil.reader.data.CommandVO;
import com.sylanix.apps.tamil.reader.data.CommandVO.COMMAND_TYPE;
import com.sylanix.apps.tamil.reader.data.PageVO;

/**
 * Lays a parsed chapter out into pages of drawing commands. The height counted for each command is
 * the amount PageRenderingEngine moves its baseline down for that command.
 */
public class ChapterProcessingEngine {

    private Paint paint;

    private float canvasWidth;

    private float canvasHeight;

    private float fontSizeTitle;

    private float fontSizeHeader;

    private float fontSizePara;

    private float fontSizePageHeader;

    private float lineSpace;

    private ChapterVO chapterVO;

    private PageVO pageVO;

    private float usedHeight;

    private String pageHeading;

    public ChapterProcessingEngine(Paint paint, float canvasWidth, float canvasHeight, float fontSizeTitle, float fontSizeHeader,
                                   float fontSizePara, float fontSizePageHeader, float lineSpace) {
        this.paint = paint;
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
        this.fontSizeTitle = fontSizeTitle;
        this.fontSizeHeader = fontSizeHeader;
        this.fontSizePara = fontSizePara;
        this.fontSizePageHeader = fontSizePageHeader;
        this.lineSpace = lineSpace;
    }

    public ChapterVO processChapter(BMLChapter bmlChapter, String imagesRootDir) {

        chapterVO = new ChapterVO();
        // A null heading becomes "", so every page still opens with a heading command.
        pageHeading = bmlChapter.getPageHeading() == null ? "" : bmlChapter.getPageHeading();
        float paraHeight = fontSizePara + lineSpace;

        startNewPage();

        if (bmlChapter.getTitle() != null)
            addCommand(bmlChapter.getTitle(), COMMAND_TYPE.CHAPTER_TITLE, fontSizeTitle + lineSpace);
        if (bmlChapter.getDescription() != null)
            addCommand(bmlChapter.getDescription(), COMMAND_TYPE.CHAPTER_DESC, paraHeight);

        // Set here so that addParagraphLines measures at paragraph size; the title and description
        // are never measured or wrapped, each goes in as one command.
        paint.setTextSize(fontSizePara);

        for (BMLTag tag : bmlChapter.getContents()) {
            // Tags of any other type add nothing. The BMLParaNewLine test comes before BMLPara, so
            // a tag matching both gets no blank line.
            if (tag instanceof BMLHeader) {
                addCommand(tag.getScript(), COMMAND_TYPE.HEADER1, fontSizeHeader + lineSpace);
            } else if (tag instanceof BMLImg) {
                BMLImg img = (BMLImg) tag;
                // An image is counted as half the canvas width in height, e.g. 400 for a width of
                // 800. The root and the script are joined as they are, so any separator must
                // already be in imagesRootDir.
                addCommand(imagesRootDir + img.getScript(), COMMAND_TYPE.IMAGE, canvasWidth * 0.5f);
                if (img.getCopyRightReference() != null)
                    addCommand(img.getCopyRightReference(), COMMAND_TYPE.IMAGE_CR, paraHeight);
            } else if (tag instanceof BMLParaNewLine) {
                // Same paragraph, next line: no blank line before it.
                addParagraphLines(tag.getScript(), paraHeight);
            } else if (tag instanceof BMLPara) {
                // This empty NEW_LINE costs one paragraph line of height, giving the gap between
                // paragraphs; it can itself cause a page break.
                addCommand("", COMMAND_TYPE.NEW_LINE, paraHeight);
                addParagraphLines(tag.getScript(), paraHeight);
            }
        }

        return chapterVO;
    }

    /**
     * Wraps the text at spaces so each line fits canvasWidth. A word wider than the width gets a
     * line of its own.
     */
    private void addParagraphLines(String text, float paraHeight) {

        // The -1 limit keeps trailing empty strings, and runs of spaces give empty words, so
        // spacing inside a line survives. Empty text still yields one empty PARAGRAPH line.
        String[] words = text.split(" ", -1);
        String line = words[0];
        String candidate;
        for (int counter = 1; counter < words.length; counter++) {
            candidate = line + " " + words[counter];
            // Example: with canvasWidth 100, if "a b" measures 90 and "a b c" measures 110, then
            // "a b" is emitted and "c" starts the next line.
            if (paint.measureText(candidate) <= canvasWidth) {
                line = candidate;
            } else {
                addCommand(line, COMMAND_TYPE.PARAGRAPH, paraHeight);
                line = words[counter];
            }
        }
        addCommand(line, COMMAND_TYPE.PARAGRAPH, paraHeight);
    }

    /**
     * Adds the command to the current page, or to a new page when it would not fit. A page that
     * holds only its heading keeps the command, so no page is left empty.
     */
    private void addCommand(String script, COMMAND_TYPE commandType, float height) {

        // size() > 1 means the page holds more than its heading. Example: page header 10,
        // lineSpace 5 and paragraph size 20 start a page at 15 with lines of 25. On a canvas of
        // height 100, three lines reach 90, so a fourth (115) moves to a new page, which then
        // stands at 40.
        if (usedHeight + height > canvasHeight && pageVO.getCommands().size() > 1)
            startNewPage();

        pageVO.addCommand(new CommandVO(script, commandType));
        usedHeight = usedHeight + height;
    }

    private void startNewPage() {

        pageVO = new PageVO();
        chapterVO.addPage(pageVO);
        pageVO.addCommand(new CommandVO(pageHeading, COMMAND_TYPE.CHAPTER_PAGE_HEADING));
        // The heading's height is counted up front, so the first body command starts below it.
        usedHeight = fontSizePageHeader + lineSpace;
    }
}
