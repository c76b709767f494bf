/*
 * Plain holder for a book's id, title, image flag and sections.
 */
package com.sylanix.apps.tamil.data;

public class BookMeta {
    public int id;
    public String title;
    public boolean hasImages;
    public SectionMeta[] sections;
}
