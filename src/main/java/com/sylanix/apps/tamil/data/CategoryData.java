/*
 * Plain holder for one store category: texts, its books and two kind flags.
 */
package com.sylanix.apps.tamil.data;

import java.util.List;

public class CategoryData {
    public String title;
    public String desc;
    public List<BookData> books;
    public boolean isShelf;
    public boolean isAppsCategory;
}
