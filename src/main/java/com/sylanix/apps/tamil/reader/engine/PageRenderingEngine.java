/*
 * Draws one page onto a Canvas by walking its commands in order while a vertical cursor moves down
 * the page. Each text command advances the cursor before drawing, because drawText places text on
 * its baseline. One caller-supplied Paint serves all drawing: each case changes size or color only
 * briefly and restores the paragraph size and font color. The setters affect later renderPage
 * calls.
 */
package com.sylanix.apps.tamil.reader.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.sylanix.apps.tamil.reader.data.CommandVO;
import com.sylanix.apps.tamil.reader.data.PageVO;

import java.io.InputStream;
import java.util.List;

public class PageRenderingEngine {

    private Paint paint;

    private float lineSpacing;

    private float titleFontSize;

    private float headerFontSize;

    private float paraFontSize;

    private float pageHeaderFontSize;

    private float pageWidth;

    private int fontColor;

    private int crFontColor;

    /**
     * Left edge of the content area; right-aligned text ends at pointX + pageWidth.
     */
    private float pointX;

    /**
     * originY is the fixed top of the page; pointY is the moving baseline cursor, reset to originY
     * by each renderPage.
     */
    private float originY;
    private float pointY;

    /**
     * When true, IMAGE scripts are decoded as file paths; otherwise the bundled placeholder from
     * assets is drawn.
     */
    private boolean hasImagesDownloaded;

    public PageRenderingEngine(Paint paint, float lineSpacing, float titleFontSize, float headerFontSize, float paraFontSize,
                               float pageHeaderFontSize, float pageWidth, int fontColor, int crFontColor, float pointX, float pointY, boolean hasImagesDownloaded) {

        this.paint = paint;
        this.lineSpacing = lineSpacing;
        this.titleFontSize = titleFontSize;
        this.headerFontSize = headerFontSize;
        this.paraFontSize = paraFontSize;
        this.pageHeaderFontSize = pageHeaderFontSize;
        this.pageWidth = pageWidth;
        this.fontColor = fontColor;
        this.crFontColor = crFontColor;
        this.pointX = pointX;
        this.originY = pointY;
        this.hasImagesDownloaded = hasImagesDownloaded;

        // Sets these on the caller's own Paint object, so the caller sees these settings too.
        this.paint.setAntiAlias(true);
        paint.setTextSize(this.paraFontSize);
        paint.setColor(this.fontColor);
    }

    public void renderPage(PageVO pageVO, Canvas canvas, Context context, int totalPages, int pageNumber) {

        // Resetting the cursor and the paint makes each page independent of the last render and
        // applies any setter changes.
        pointY = originY;
        List<CommandVO> commands = pageVO.getCommands();

        paint.setTextSize(this.paraFontSize);
        paint.setColor(this.fontColor);
        CommandVO command;
        InputStream inputStream = null;
        for (int counter = 0; counter < commands.size(); counter++) {
            command = commands.get(counter);
            switch (command.commandType) {
                case PARAGRAPH:
                    // Example: originY 20, paraFontSize 16 and lineSpacing 4 put the first
                    // paragraph baseline at 40 and the next at 60.
                    pointY = pointY + paraFontSize + lineSpacing;
                    drawTextOnASpecifiedArea(command.script, canvas, paint, pageWidth, pointX, pointY);
                    break;
                case CHAPTER_TITLE:
                    pointY = pointY + titleFontSize + lineSpacing;
                    paint.setTextSize(titleFontSize);
                    canvas.drawText(command.script, pointX, pointY, paint);
                    paint.setTextSize(this.paraFontSize);
                    break;
                case CHAPTER_PAGE_HEADING:
                    pointY = pointY + pageHeaderFontSize + lineSpacing;
                    paint.setColor(this.crFontColor);
                    paint.setTextSize(this.pageHeaderFontSize);
                    // Measured after switching to the page-header size, so the heading ends at the
                    // right edge while the page counter starts at the left on the same baseline.
                    canvas.drawText(command.script, pointX + (pageWidth - paint.measureText(command.script)), pointY, paint);
                    canvas.drawText("Page " + pageNumber + " of " + totalPages, pointX, pointY, paint);
                    paint.setTextSize(this.paraFontSize);
                    paint.setColor(this.fontColor);
                    break;
                case IMAGE:
                    paint.setColor(this.fontColor);
                    try {
                        Bitmap bitmapImage;
                        if (hasImagesDownloaded) {
                            bitmapImage = BitmapFactory.decodeFile(command.script);
                        } else {
                            inputStream = context.getAssets().open("images/noimg.png");
                            bitmapImage = BitmapFactory.decodeStream(inputStream);
                        }
                        // Stretched into a box the full page width wide and half as tall, for
                        // example 600 by 300, from the cursor down; the cursor then moves below it
                        // with no line spacing. If loading or drawing throws, the image is skipped
                        // and the cursor stays put.
                        drawTheImageOnASpecifiedArea(bitmapImage, paint, canvas, pointX, pointY, pointX + pageWidth, pointY + (pageWidth * 0.5f));
                        pointY = pointY + (pageWidth * 0.5f);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            inputStream.close();
                            inputStream = null;
                        } catch (Exception e) {

                        }
                    }
                    break;
                case IMAGE_CR:
                    pointY = pointY + paraFontSize + lineSpacing;
                    paint.setColor(this.crFontColor);
                    canvas.drawText(command.script, pointX + (pageWidth - paint.measureText(command.script)), pointY, paint);
                    paint.setColor(this.fontColor);
                    break;
                case HEADER1:
                case HEADER2:
                case HEADER3:
                    pointY = pointY + headerFontSize + lineSpacing;
                    paint.setTextSize(headerFontSize);
                    canvas.drawText(command.script, pointX, pointY, paint);
                    paint.setTextSize(this.paraFontSize);
                    break;
                case NEW_LINE:
                    // Adds one blank paragraph line without drawing.
                    pointY = pointY + this.paraFontSize + lineSpacing;
                    break;
                case CHAPTER_DESC:
                    pointY = pointY + this.paraFontSize + lineSpacing;
                    paint.setColor(this.crFontColor);
                    drawTextOnASpecifiedArea(command.script, canvas, paint, pageWidth, pointX, pointY);
                    paint.setColor(this.fontColor);
                    break;

            }
        }
    }

    /**
     * Draws text on one line without wrapping. Above 95% of the width (570 for a width of 600),
     * the last word is pushed to the right edge. Shorter text, or text with no space after index
     * 0, is drawn left-aligned as it is.
     */
    private void drawTextOnASpecifiedArea(String text, Canvas canvas, Paint paint, float width, float pointX, float pointY) {


        float textWidth = paint.measureText(text);
        int spaceCharPoint = -1;
        String finalWord;
        float finalWordX;
        if (textWidth > (width * 0.95f)) {
            spaceCharPoint = text.lastIndexOf(' ');
            if (spaceCharPoint > 0) {

                // Keeps the leading space, and because it is measured with that space, its end
                // still lands on pointX + width.
                finalWord = text.substring(spaceCharPoint);

                canvas.drawText(text.substring(0, spaceCharPoint), pointX, pointY, paint);
                finalWordX = pointX + width - paint.measureText(finalWord);
                canvas.drawText(finalWord, finalWordX, pointY, paint);

            } else {
                canvas.drawText(text, pointX, pointY, paint);
            }
        } else {
            canvas.drawText(text, pointX, pointY, paint);
        }
    }

    private void drawTheImageOnASpecifiedArea(Bitmap bitmapImage, Paint paint, Canvas canvas, float left, float top, float right, float bottom) {

        // A null source rect draws the whole bitmap, scaled to fill the destination, whose
        // coordinates are truncated to int.
        canvas.drawBitmap(bitmapImage, null, new Rect((int) left, (int) top, (int) right, (int) bottom), paint);
    }


    /**
     * Takes effect on the next renderPage, which reapplies fontColor to the paint.
     */
    public void setFontColor(int fontColor, int crFontColor) {
        this.fontColor = fontColor;
        this.crFontColor = crFontColor;
    }

    public void setFontSizes(float titleFontSize, float headerFontSize, float paraFontSize, float pageHeaderFontSize) {
        this.titleFontSize = titleFontSize;
        this.headerFontSize = headerFontSize;
        this.paraFontSize = paraFontSize;
        this.pageHeaderFontSize = pageHeaderFontSize;
    }

    public void setLineSpacing(float lineSpacing) {
        this.lineSpacing = lineSpacing;
    }
}
