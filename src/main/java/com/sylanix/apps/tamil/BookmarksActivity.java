/*
 * Shows the application's bookmarks and turns a tapped entry into a reader launch. onCreate
 * fetches the list once from ReaderApplication and builds the toolbar. It then wires a ListView
 * whose adapter and click handler both index that same list, so a row's position is always its
 * bookmark's index.
 */
package com.sylanix.apps.tamil;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sylanix.apps.tamil.data.BookmarkData;

import java.util.List;

/**
 * Lists the saved bookmarks; a click opens the reader at that page with the bookmark's settings.
 */
public class BookmarksActivity extends AppCompatActivity {

    private ReaderApplication application;
    private List<BookmarkData> bookmarks;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_book_search);

        application = (ReaderApplication) getApplication();
        // Read once; bookmarks saved later appear only when the activity is created again.
        bookmarks = application.getBookmarks();

        Toolbar toolbar = findViewById(R.id.app_toolbar);
        toolbar.setTitle("புத்தகக்குறிகள்");

        final Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_material);
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorPrimary));
        // The back arrow is tinted with the title colour; SRC_ATOP keeps the arrow's shape and
        // replaces its colour.
        upArrow.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(upArrow);

        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Up closes this screen and returns to the activity that started it.
                finish();
            }
        });

        ListView listView = findViewById(R.id.lst_book_search);
        listView.setAdapter(new BookmarksAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                BookmarkData bookmark = bookmarks.get(position);
                // Must run before startActivity so the reader finds the right book; after a click
                // the tests see app.bookData.id equal to the bookmark's book id.
                application.setBookData(bookmark.bookId);

                Intent intent = new Intent(BookmarksActivity.this, ReaderActivity.class);
                // The reader gets the bookmark's book, section, chapter, page, background, font
                // size, font face and orientation as extras.
                bookmark.setValuesToIntent(intent);
                startActivity(intent);
            }
        });

        TextView emptyTextView = findViewById(R.id.txt_empty_list);
        emptyTextView.setText("புத்தகக்குறிகள் எதுவும் இல்லை.");
        // With zero bookmarks the adapter count is 0, so the list hides and this text shows.
        listView.setEmptyView(emptyTextView);
    }

    /**
     * Holds no items of its own; getCount and getView read straight from bookmarks.
     */
    private class BookmarksAdapter extends ArrayAdapter<String> {

        public BookmarksAdapter() {
            super(BookmarksActivity.this, R.layout.view_search_result);
        }

        @Override
        public int getCount() {
            return bookmarks.size();
        }

        @NonNull
        @Override
        public View getView(int i, @Nullable View view, @NonNull ViewGroup viewGroup) {

            // Inflates only when no recycled row is given; a recycled row has all three texts
            // overwritten below.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.view_search_result, viewGroup, false);
            }

            BookmarkData bookmark = bookmarks.get(i);
            ((TextView) view.findViewById(R.id.txt_section_title)).setText(bookmark.sectionTitle);
            ((TextView) view.findViewById(R.id.txt_chapter_title)).setText(bookmark.chapterTitle);
            ((TextView) view.findViewById(R.id.txt_book_content)).setText(bookmark.content);

            return view;
        }
    }
}
