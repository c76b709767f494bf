/*
 * Searches the text of the current book (ReaderApplication.bookData) for the lowercased KEYWORD
 * extra and lists the matches. onCreate shows a progress dialog and starts SearchTask. The task
 * loads the book's section and chapter titles, then scans each section's .bml file line by line in
 * the background and fills searchResults. When the task finishes, searchCompleted dismisses the
 * dialog and attaches SearchResultsAdapter, which reads that list directly. Tapping a row opens
 * ReaderActivity at that result's section and chapter.
 */
package com.sylanix.apps.tamil;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sylanix.apps.tamil.data.BookMeta;
import com.sylanix.apps.tamil.data.BookSearchData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class BookSearchActivity extends AppCompatActivity {

    private ReaderApplication application;
    private ProgressDialog progressDialog;
    /**
     * Filled only by SearchTask during the scan, then read by the adapter and chapterClicked. A
     * row position in the list view equals its index here.
     */
    private List<BookSearchData> searchResults;

    private String searchTerm;

    //region - Application Lifecycle

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_book_search);

        application = (ReaderApplication) getApplication();
        searchResults = new ArrayList<>();

        // The term is lowercased once here, and each content line is lowercased before the
        // contains check, so matching ignores case.
        searchTerm = getIntent().getStringExtra("KEYWORD").toLowerCase();

        progressDialog = new ProgressDialog(this, R.style.DialogTheme);
        progressDialog.setMessage("தேடல் செய்யப்படுகிறது, தயவு செய்து காத்திருக்கவும்...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);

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

        progressDialog.show();

        SearchTask searchTask = new SearchTask();
        searchTask.execute();
    }

    /**
     * Runs the scan off the UI thread. The String parameters are unused, and the result is always
     * the SUCCESS marker.
     */
    private class SearchTask extends AsyncTask<String, String, String> {

        private BookMeta bookMeta;

        @Override
        protected String doInBackground(String... strings) {

            // Section and chapter titles for the results come from this metadata. Section files
            // are numbered from 1, so loop index i reads section(i + 1).bml.
            bookMeta = application.loadMenuData(BookSearchActivity.this, application.bookData.id);

            for ( int i = 0; i < bookMeta.sections.length; i++) {

                searchFile(i + 1);
            }

            return "SUCCESS";
        }

        /**
         * Opens section<sectionIndex>.bml from the APK assets for the packaged book, or from
         * <filesDir>/<bookId>/ otherwise; for example, book 42 section 3 is files/42/section3.bml.
         * Any open, read or parse failure is logged and stops this section only, and results
         * already added are kept. Both streams are closed in finally, and errors while closing are
         * ignored.
         */
        private void searchFile(int sectionIndex) {

            InputStream inputStream = null;
            BufferedReader bufferedReader = null;

            try {

                if ( application.bookData.id == AppConstants.PACKAGED_BOOK_ID ) {

                    inputStream = getAssets().open("section" + sectionIndex  + ".bml");
                } else {

                    inputStream =  new FileInputStream(new File(getFilesDir().getAbsolutePath() + "/" + application.bookData.id + "/section" + sectionIndex  + ".bml"));
                }

                bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

                String currentLine;

                int chapterIndex = 0;
                boolean isResultAdded = false;

                try {

                    while ((currentLine = bufferedReader.readLine()) != null) {

                        // A chapter marker line is split on "~~", and element 2 holds the 1-based
                        // chapter number: "~~chapter~~4" splits into ["", "chapter", "4"], which
                        // gives 4. Resetting isResultAdded lets the new chapter add its own first
                        // match.
                        if ( currentLine.contains("~~chapter~~")) {

                            chapterIndex = Integer.parseInt(currentLine.split("~~")[2]);
                            isResultAdded = false;
                        }

                        // only the first matching line of each chapter is listed
                        if ( !isResultAdded && !currentLine.startsWith("~~") && currentLine.length() > 0 && currentLine.toLowerCase().contains(searchTerm)) {

                            isResultAdded = true;

                            // Section and chapter numbers in the files are 1-based, hence the -1
                            // when reading titles from bookMeta. The trimmed line becomes the
                            // preview text, and both numbers are stored so a tap can open that
                            // spot. Lines that start with "~~" and empty lines are never matched.
                            searchResults.add(new BookSearchData(bookMeta.sections[sectionIndex - 1].title,
                                    bookMeta.sections[sectionIndex - 1].chapters[chapterIndex - 1],
                                    currentLine.trim(), sectionIndex, chapterIndex));
                        }
                    }

                } catch (Exception e) {

                    Log.e("SYLANIX LOG", "Exception While Reading Content...", e);
                }

            } catch (Exception e) {

                Log.e("SYLANIX LOG", "Exception While Reading Content...", e);
            }
            finally {

                try {

                    if ( bufferedReader != null) {
                        bufferedReader.close();
                    }

                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (Exception ex) {
                }
            }
        }

        @Override
        protected void onPostExecute(String s) {

            // Reached after every section has been scanned. The result is always SUCCESS, because
            // failures are handled inside searchFile.
            BookSearchActivity.this.searchCompleted();
        }
    }

    /**
     * Attaches the adapter only after the scan has filled searchResults. The empty view is shown
     * when no line matched.
     */
    private void searchCompleted() {

        BookSearchActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                progressDialog.dismiss();

                ListView listView = findViewById(R.id.lst_book_search);
                SearchResultsAdapter adapter = new SearchResultsAdapter();

                listView.setAdapter(adapter);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                        BookSearchActivity.this.chapterClicked(position);
                    }
                });

                listView.setEmptyView(findViewById(R.id.txt_empty_list));
            }
        });
    }

    /**
     * adapterIndex indexes searchResults directly, because the adapter's getCount and getView read
     * that list. FLAG_ACTIVITY_CLEAR_TOP brings an existing ReaderActivity in the task to the
     * front and finishes the activities above it, instead of stacking a second reader.
     */
    private void chapterClicked(int adapterIndex) {

        Intent intent = new Intent(this, ReaderActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        BookSearchData searchData = searchResults.get(adapterIndex);

        intent.putExtra(AppConstants.INTENT_BOOK_ID, application.bookData.id);
        intent.putExtra(AppConstants.INTENT_SECTION_ID, searchData.sectionIndex);
        intent.putExtra(AppConstants.INTENT_CHAPTER_ID, searchData.chapterIndex);

        startActivity(intent);
    }

    //endregion -

    //region - Search Results Adapter

    private class SearchResultsAdapter extends ArrayAdapter<String> {

        /**
         * The ArrayAdapter's own item list stays empty, because getCount and getView are
         * overridden to read searchResults instead.
         */
        public SearchResultsAdapter() {
            super(BookSearchActivity.this, R.layout.view_search_result);
        }

        @Override
        public int getCount() {
            return searchResults.size();
        }

        @NonNull
        @Override
        public View getView(int i, @Nullable View view, @NonNull ViewGroup viewGroup) {

            BookSearchData searchData = searchResults.get(i);

            ViewHolder holder;

            // A row is inflated only when no recycled view is offered. Its three text views are
            // stored in a ViewHolder tag, so recycled rows skip the view lookups.
            if (view == null) {

                holder = new ViewHolder();

                view = getLayoutInflater().inflate(R.layout.view_search_result, viewGroup, false);

                holder.sectionTextView = view.findViewById(R.id.txt_section_title);
                holder.chapterTextView = view.findViewById(R.id.txt_chapter_title);
                holder.contentTextView = view.findViewById(R.id.txt_book_content);

                view.setTag(holder);

            } else {
                holder = (ViewHolder) view.getTag();
            }

            holder.sectionTextView.setText(searchData.sectionTitle);
            holder.chapterTextView.setText(searchData.chapterTitle);
            holder.contentTextView.setText(searchData.lineContent);

            return view;
        }
    }

    /**
     * Holds one row's three text views so that getView can rebind a recycled row without calling
     * findViewById.
     */
    private class ViewHolder {

        TextView sectionTextView;
        TextView chapterTextView;
        TextView contentTextView;
    }

    //endregion -
}
