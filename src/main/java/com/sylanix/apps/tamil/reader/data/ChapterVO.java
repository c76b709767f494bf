/*
 * An ordered, mutable list of pages for one chapter; getPages returns the live list, not a copy.
 */
package com.sylanix.apps.tamil.reader.data;

import java.util.ArrayList;
import java.util.List;

public class ChapterVO {

    private List<PageVO> pages = new ArrayList<>();

    public void addPage(PageVO page) {
        pages.add(page);
    }

    public List<PageVO> getPages() {
        return pages;
    }
}
