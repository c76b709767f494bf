/*
 * Feeds an ExpandableListView with section names as groups and chapter names as children. Group
 * counts and labels come from sections. Child counts and labels come from the chapters map, looked
 * up by group position, so the map needs an entry for every index from 0 to sections.size() - 1.
 * setSectionIndex and setChapterIndex move the highlight, which appears once rows are redrawn,
 * because the setters send no change notice.
 */
package com.sylanix.apps.tamil.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/**
 * Drawer list of sections and their chapters. The chapter map is keyed by zero-based group index,
 * while sectionIndex and chapterIndex are one-based. The current chapter is shown bold on a
 * highlight colour.
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {

    private static final int HIGHLIGHT_COLOR = 0xFFDDDDDD;

    private Context context;

    private List<String> sections;

    private HashMap<Integer, List<String>> chapters;

    private int sectionIndex;

    private int chapterIndex;

    public ExpandableListAdapter(Context context, List<String> sections, HashMap<Integer, List<String>> chapters,
                                 int sectionIndex, int chapterIndex) {
        this.context = context;
        this.sections = sections;
        this.chapters = chapters;
        this.sectionIndex = sectionIndex;
        this.chapterIndex = chapterIndex;
    }

    public void setSectionIndex(int sectionIndex) {
        this.sectionIndex = sectionIndex;
    }

    public void setChapterIndex(int chapterIndex) {
        this.chapterIndex = chapterIndex;
    }

    @Override
    public int getGroupCount() {
        return sections.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Requires a chapter list in the map for this group position.
        return chapters.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return sections.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return chapters.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions and hasStableIds is false, so the list does not rely on them
        // across data changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Both row kinds reuse a recycled view when given one and use the platform's one-line
        // layouts with text1.
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_expandable_list_item_1, parent, false);

        TextView textView = convertView.findViewById(android.R.id.text1);
        textView.setText((String) getGroup(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);

        TextView textView = convertView.findViewById(android.R.id.text1);
        textView.setText((String) getChild(groupPosition, childPosition));

        // Recycled rows are reset, so only the current chapter stays marked.
        if (groupPosition == sectionIndex - 1 && childPosition == chapterIndex - 1) {
            // Reached when the one-based indexes, less one, equal the positions: sectionIndex 2
            // and chapterIndex 3 mark group 1, child 2. An index of 0 matches no row.
            textView.setTypeface(Typeface.DEFAULT_BOLD);
            convertView.setBackgroundColor(HIGHLIGHT_COLOR);
        } else {
            textView.setTypeface(Typeface.DEFAULT);
            convertView.setBackgroundColor(Color.TRANSPARENT);
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every chapter row can be clicked, the current one included.
        return true;
    }
}
