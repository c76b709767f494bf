/*
 * Runs a keyword search over the store data once in onCreate and lists the matching books. The
 * adapter and the click handler read the same results list, so a row's position is its index
 * there. A click stores the chosen book as the application's current book and then opens
 * BookActivity.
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

import com.sylanix.apps.tamil.data.BookData;

import java.util.List;

/**
 * Lists the store's books that contain the keyword given as the "KEYWORD" extra; a click opens the
 * book page.
 */
public class SearchActivity extends AppCompatActivity {

    private ReaderApplication application;
    private List<BookData> searchResults;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_book_search);

        application = (ReaderApplication) getApplication();
        // The results are complete when this returns; the list is never refreshed afterwards.
        searchResults = application.searchStoreData(this, getIntent().getStringExtra("KEYWORD"));

        Toolbar toolbar = findViewById(R.id.app_toolbar);
        toolbar.setTitle("தேடல் முடிவுகள்");

        final Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_material);
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorPrimary));
        upArrow.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(upArrow);

        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ListView listView = findViewById(R.id.lst_book_search);
        listView.setAdapter(new SearchResultsAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The intent carries no extras, so BookActivity has to take its book from the
                // application field set here.
                application.bookData = searchResults.get(position);
                startActivity(new Intent(SearchActivity.this, BookActivity.class));
            }
        });
        // The empty text keeps whatever the layout gives it; only BookmarksActivity sets a message
        // of its own.
        listView.setEmptyView(findViewById(R.id.txt_empty_list));
    }

    /**
     * Like the bookmarks adapter, it holds no items and reads searchResults directly.
     */
    private class SearchResultsAdapter extends ArrayAdapter<String> {

        public SearchResultsAdapter() {
            super(SearchActivity.this, R.layout.view_search_result);
        }

        @Override
        public int getCount() {
            return searchResults.size();
        }

        @NonNull
        @Override
        public View getView(int i, @Nullable View view, @NonNull ViewGroup viewGroup) {

            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.view_search_result, viewGroup, false);
            }

            // The shared row layout's section, chapter and content fields show the book's title,
            // author and description.
            BookData book = searchResults.get(i);
            ((TextView) view.findViewById(R.id.txt_section_title)).setText(book.title);
            ((TextView) view.findViewById(R.id.txt_chapter_title)).setText(book.author);
            ((TextView) view.findViewById(R.id.txt_book_content)).setText(book.desc);

            return view;
        }
    }
}
