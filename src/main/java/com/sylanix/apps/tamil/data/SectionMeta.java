/*
 * Plain holder for one section: its id, title and chapter strings.
 */
package com.sylanix.apps.tamil.data;

public class SectionMeta {
    public int id;
    public String title;
    public String[] chapters;
}
