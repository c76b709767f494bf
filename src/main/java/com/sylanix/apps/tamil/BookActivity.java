/*
 * Shows the detail page for the book held in ReaderApplication.bookData and lets the user download
 * it or open it in ReaderActivity. onCreate checks whether the book's JSON file is already in the
 * files directory, fills the text fields and cover image, and then setDownloadButton wires the
 * single button according to isBookAvailable. downloadBook runs a ZipFileDownloader that shares
 * progressDialog. Its callbacks switch to the UI thread. On success they set isBookAvailable,
 * rebuild the button, append a shelf record to preferences and set the application's
 * hasBookDownloaded flag.
 */
package com.sylanix.apps.tamil;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.sylanix.apps.tamil.data.BookData;
import com.sylanix.apps.tamil.utils.IZipFileDownloader;
import com.sylanix.apps.tamil.utils.ZipFileDownloader;

public class BookActivity extends AppCompatActivity {

    private ReaderApplication application;

    private FirebaseAnalytics firebaseAnalytics;

    private ProgressDialog progressDialog;
    /**
     * True once the book's JSON is found locally in onCreate or after a download completes.
     * setDownloadButton reads it to choose between OPEN and DOWNLOAD.
     */
    private boolean isBookAvailable;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_book);

        application = (ReaderApplication) getApplication();

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Built once and reused by every download attempt. It is not cancelable, so it stays on
        // screen until a downloader callback dismisses it.
        progressDialog = new ProgressDialog(this, R.style.DialogTheme);
        progressDialog.setMessage("பதிவிறக்கம் செய்யப்படுகிறது...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);

        // Checks for <filesDir>/<id>/<id>.json. For example, book 42 checks files/42/42.json. The
        // result decides which button setDownloadButton builds at the end of onCreate.
        isBookAvailable = application.hasLocalAssetFile(getFilesDir().getAbsolutePath() + "/" + application.bookData.id,
                application.bookData.id + ".json");

        Toolbar toolbar = findViewById(R.id.app_toolbar);

        toolbar.setTitle("");

        // The stock back arrow is tinted with the same primary colour as the title text. Tapping
        // it only finishes this activity.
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

        loadBookThumbnail();

        TextView bookTitleTextView = findViewById(R.id.txt_book_title);
        bookTitleTextView.setText(application.bookData.title);

        TextView bookAuthorTextView = findViewById(R.id.txt_book_author);
        bookAuthorTextView.setText(application.bookData.author);

        TextView publishedTextView = findViewById(R.id.txt_book_published);
        publishedTextView.setText("பதிவு " + application.bookData.published);

        TextView bookDescTextView = findViewById(R.id.txt_book_desc);
        bookDescTextView.setText(application.bookData.desc);

        TextView downloadTextView = findViewById(R.id.txt_download_size);
        downloadTextView.setText(application.bookData.downloadSize + " KB");

        // Each tag is prefixed with ", ", so the joined text starts with a spare separator that
        // substring(2) removes below. For example, tags {a, b} build ", a, b" and display "a, b".
        // With no tags the field is set to an empty string.
        StringBuffer buffer = new StringBuffer();
        for ( String tag : application.bookData.tags) {
            buffer.append(", ").append(tag);
        }

        // The layout has exactly five comment slots. Comments past the fifth are skipped by the
        // bounds check in the loop below, and slots without a comment are not touched.
        int[] commentsTextViews = new int[] {
                R.id.txt_book_comments_1,
                R.id.txt_book_comments_2,
                R.id.txt_book_comments_3,
                R.id.txt_book_comments_4,
                R.id.txt_book_comments_5
        };

        TextView tagsTextView = findViewById(R.id.txt_tags);
        tagsTextView.setText(buffer.length() > 0 ? buffer.substring(2) : "");

        for ( int i = 0; i < application.bookData.comments.length; i++ ) {

            if ( i < commentsTextViews.length) {
                TextView commentTextView = findViewById(commentsTextViews[i]);
                commentTextView.setText("\"" + application.bookData.comments[i] + "\"");
            }
        }

        setDownloadButton();
    }

    /**
     * Calls init only when the global ImageLoader is not yet initialised, so later visits reuse
     * the existing configuration. It then loads the cover by book id, caches it in memory and on
     * disk, and shows no_image if loading fails.
     */
    private void loadBookThumbnail() {

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();
        ImageLoader imageLoader = ImageLoader.getInstance();

        if (!imageLoader.isInited()) {
            imageLoader.init(config);
        }

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .showImageOnFail(R.drawable.no_image)
                .build();

        imageLoader.displayImage("http://books.example/store/books/" + application.bookData.id  + ".png",
                (ImageView) findViewById(R.id.img_book_thumbnail), options);
    }

    /**
     * Logs a SELECT_CONTENT analytics event with the given name as its content type, for example
     * BOOK_DOWNLOAD_42 after a download of book 42.
     */
    private void sendFirebaseEvent(String downloadName) {

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, downloadName);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * Rewires the same button on each call and replaces its previous listener. It runs from
     * onCreate and again after a successful download, so DOWNLOAD turns into OPEN without
     * recreating the activity.
     */
    private void setDownloadButton() {

        Button button = findViewById(R.id.btn_download);

        if (isBookAvailable) {

            button.setText("OPEN");

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Only the book id is passed, so ReaderActivity gets no section or chapter
                    // extras from this screen.
                    Intent intent = new Intent(BookActivity.this, ReaderActivity.class);
                    intent.putExtra(AppConstants.INTENT_BOOK_ID, application.bookData.id);
                    startActivity(intent);
                }
            });

        } else {

            button.setText("DOWNLOAD");

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    downloadBook(application.bookData);
                }
            });
        }
    }

    /**
     * The expected size is passed in bytes as downloadSize (in KB) times 1024, so 350 KB becomes
     * 358400. The book id as a string and the zip name <id>.zip are passed as well. Both callbacks
     * are posted to the UI thread because they touch views, the dialog and activity fields.
     */
    private void downloadBook(final BookData bookData) {

        ZipFileDownloader downloader = new ZipFileDownloader(this, bookData.id + ".zip",
                bookData.downloadSize * 1024, String.valueOf(bookData.id), progressDialog, new IZipFileDownloader() {
            @Override
            public void zipFileDownloadCompleted() {

                BookActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        sendFirebaseEvent("BOOK_DOWNLOAD_" + bookData.id);

                        progressDialog.dismiss();
                        // The flag must be set before setDownloadButton so that the rebuilt button
                        // shows OPEN.
                        isBookAvailable = true;
                        setDownloadButton();

                        updateShelf(bookData);
                        application.hasBookDownloaded = true;
                    }
                });
            }

            @Override
            public void zipFileFailed() {

                BookActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        progressDialog.dismiss();
                        alertUser("இணையம் வேலை செய்யவில்லை", "தயவு செய்து தங்கள் மொபைலில் இணையத்தை சரிபார்த்து மீண்டும் முயற்சிக்கவும்.", false);
                    }
                });
            }
        });

        // The dialog is shown right after the task starts. Either callback dismisses it, and
        // because it cannot be cancelled the user waits for one of them.
        downloader.execute("http://books.example/store/books/" + bookData.id + ".zip");
        progressDialog.show();
    }

    /**
     * Appends a record for the book to the APP_PREF_ALL_READS string and adds the "~~" separator
     * only when records already exist. For example, with "7~1~1~0~0~2~0~false" stored, book 42
     * gives "7~1~1~0~0~2~0~false~~42~1~1~0~0~2~0~false". The stored string is not checked for the
     * same id, so calling this twice adds two records.
     */
    private void updateShelf(BookData bookData) {

        SharedPreferences sharedPreferences = getSharedPreferences(AppConstants.APP_PREF_KEY, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String allBooks = sharedPreferences.getString(AppConstants.APP_PREF_ALL_READS, "");

        if (allBooks.length() > 0) {
            allBooks += "~~" + bookData.id + "~1~1~0~0~2~0~false";
        } else {
            allBooks += bookData.id + "~1~1~0~0~2~0~false";
        }
        editor.putString(AppConstants.APP_PREF_ALL_READS, allBooks);
        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();
    }

    /**
     * Shows a dialog with one button. When exit is true, pressing it also finishes the activity.
     * The download failure path passes false, so the user stays on this page and can press
     * DOWNLOAD again.
     */
    private void alertUser(String title, String message, final boolean exit) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("சரி", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

                if ( exit ) {
                    finish();
                }
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
