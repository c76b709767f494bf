/*
 * Draws one page by handing its canvas, with the page count and page number, to
 * PageRenderingEngine.renderPage. Callers set the engine, the page and the numbering through
 * setters. None of the setters requests a redraw, so new values show only on the next draw, for
 * instance after invalidate().
 */
package com.sylanix.apps.tamil.reader.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.sylanix.apps.tamil.reader.data.PageVO;
import com.sylanix.apps.tamil.reader.engine.PageRenderingEngine;

/**
 * Shows one page. Nothing is drawn until both the rendering engine and the page are set.
 */
public class PaperView extends View {

    private PageRenderingEngine renderingEngine;

    private PageVO pageVO;

    private int totalPages;

    private int currentPage;

    public PaperView(Context context) {
        super(context);
    }

    public PaperView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRenderingEngine(PageRenderingEngine renderingEngine) {
        this.renderingEngine = renderingEngine;
    }

    public void setPageVO(PageVO pageVO) {
        this.pageVO = pageVO;
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

    /**
     * One-based page number.
     */
    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Until both are set, only what View itself draws appears, such as the background.
        if (renderingEngine != null && pageVO != null)
            renderingEngine.renderPage(pageVO, canvas, getContext(), totalPages, currentPage);
    }
}
