/*
 * Drives the book page against the stub store: opening a book from a store row or from search, the
 * details shown, download and unpacking, failure and retry, opening the reader, and the bookmarks
 * screen. Helpers find a book by scanning home-screen tabs, press DOWNLOAD and wait until its
 * progress dialog closes, and read the all-reads string from shared preferences. Tests compare
 * that string before and after to show that a failure changed nothing.
 */
package com.sylanix.apps.tamil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.sylanix.apps.tamil.reader.view.PaperView;
import com.sylanix.apps.tamil.stubs.StoreServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

public class BookPageTest extends AppTest {

    /**
     * Kept across helper calls so a test can build the home screen first, or restart it later to
     * see the shelf.
     */
    private ActivityController<LaunchActivity> home;
    /**
     * The intent captured from the store row click; reused to build a second book page.
     */
    private Intent bookPage;
    /**
     * The book whose files lie in stubs/store/books/2001.
     */
    private static final String RIVER_FRIENDS = "ஆற்றங்கரை நண்பர்கள்";

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private BookActivity openFromStoreRow(String title) throws Exception {
        // Builds the home screen only if the test has not already done so.
        if (home == null) {
            home = Robolectric.buildActivity(LaunchActivity.class).setup();
        }
        waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ViewPager pager = home.get().findViewById(R.id.view_pager_store);
        // Starts at tab 1 and stops before the last tab, skipping the shelf and the apps category.
        for (int tab = 1; tab < pager.getAdapter().getCount() - 1; tab++) {
            ListView list = tab(home.get(), tab);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Rows are built through the adapter with no recycled view, so every row is
                // reachable whatever is on screen.
                View row = list.getAdapter().getView(i, null, list);
                if (title.equals(text(row, R.id.txt_book_title))) {
                    list.performItemClick(row, i, i);
                    bookPage = shadowOf(home.get()).getNextStartedActivity();
                    assertEquals(BookActivity.class.getName(), bookPage.getComponent().getClassName());
                    // The home screen is paused and stopped, as it would be under the book page;
                    // the download test later restarts it.
                    home.pause().stop();
                    return Robolectric.buildActivity(BookActivity.class, bookPage).setup().get();
                }
            }
        }
        throw new AssertionError("no row for " + title);
    }

    private Button download(BookActivity book) throws Exception {
        Button button = book.findViewById(R.id.btn_download);
        // Checking the label first catches a book already downloaded, which would show OPEN.
        assertEquals("DOWNLOAD", button.getText().toString());
        button.performClick();
        // The download runs in the background behind a progress dialog; once no progress dialog is
        // showing, it has finished or failed.
        waitFor(() -> ShadowDialog.getShownDialogs().stream()
                .noneMatch(dialog -> dialog instanceof ProgressDialog && dialog.isShowing()));
        return button;
    }

    private String allReads() {
        return app.getSharedPreferences(AppConstants.APP_PREF_KEY, Context.MODE_PRIVATE)
                .getString(AppConstants.APP_PREF_ALL_READS, null);
    }

    @Test
    public void bookPageShowsTheStoreRowsBook() throws Exception {
        home = Robolectric.buildActivity(LaunchActivity.class).setup();
        // Pausing the image loader holds back the thumbnail load so the drawable can be captured
        // before it changes.
        ImageLoader.getInstance().pause();
        BookActivity book = openFromStoreRow(RIVER_FRIENDS);
        View page = book.getWindow().getDecorView();
        assertEquals(RIVER_FRIENDS, text(page, R.id.txt_book_title));
        assertEquals("மலர்விழி", text(page, R.id.txt_book_author));
        assertEquals("பதிவு 2019", text(page, R.id.txt_book_published));
        assertTrue(text(page, R.id.txt_book_desc).contains("(river)"));
        assertEquals("32 KB", text(page, R.id.txt_download_size));
        assertEquals("சிறுகதை, நட்பு", text(page, R.id.txt_tags));
        assertEquals("\"நெகிழ வைக்கும் கதை.\"", text(page, R.id.txt_book_comments_1));
        assertEquals("\"வேலனின் துணிச்சல் மிகவும் பிடித்தது.\"", text(page, R.id.txt_book_comments_2));
        // The stub book has two comments, so the third field stays empty.
        assertEquals("", text(page, R.id.txt_book_comments_3));

        ImageView thumbnail = book.findViewById(R.id.img_book_thumbnail);
        Drawable before = thumbnail.getDrawable();
        ImageLoader.getInstance().resume();
        // After resume, the test waits for a different drawable and expects the no_image
        // placeholder resource.
        waitFor(() -> thumbnail.getDrawable() != before);
        assertEquals(R.drawable.no_image, shadowOf(thumbnail.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void bookPageFromSearchShowsAtMostFiveComments() throws Exception {
        // In the stub store this keyword matches exactly one book, id 1013.
        Intent search = new Intent(app, SearchActivity.class).putExtra("KEYWORD", "மழைக்கால");
        SearchActivity results = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
        ListView list = results.findViewById(R.id.lst_book_search);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent intent = shadowOf(results).getNextStartedActivity();
        BookActivity book = Robolectric.buildActivity(BookActivity.class, intent).setup().get();

        assertEquals(1013, app.bookData.id);
        int[] ids = {R.id.txt_book_comments_1, R.id.txt_book_comments_2, R.id.txt_book_comments_3,
                R.id.txt_book_comments_4, R.id.txt_book_comments_5};
        for (int i = 0; i < ids.length; i++) {
            // Each shown comment is wrapped in double quotes; only the first five appear although
            // the book has six.
            assertEquals("\"" + app.bookData.comments[i] + "\"", text(book.getWindow().getDecorView(), ids[i]));
        }
        assertEquals(6, app.bookData.comments.length);

        // Changing the application's book and rebuilding from the same intent shows that the page
        // reads the application; an empty tags array gives empty tags text.
        app.bookData.tags = new String[0];
        book = Robolectric.buildActivity(BookActivity.class, intent).setup().get();
        assertEquals("", text(book.getWindow().getDecorView(), R.id.txt_tags));
    }

    @Test
    public void downloadUnpacksTheBookAndPutsItOnTheShelfOnce() throws Exception {
        BookActivity book = openFromStoreRow(RIVER_FRIENDS);
        Button button = download(book);

        // Success turns the button into OPEN.
        assertEquals("OPEN", button.getText().toString());
        File dir = new File(book.getFilesDir(), "2001");
        // Every file of the stub book folder must appear unpacked under files/2001.
        for (String name : new File("stubs/store/books/2001").list()) {
            assertTrue(name, new File(dir, name).isFile());
        }
        // Records are separated by "~~" and begin with the book id; the new book's record follows
        // the existing one for 1013.
        assertEquals("1013~1~1~0~0~2~0~false~~2001~1~1~0~0~2~0~false", allReads());

        book.finish();
        // Restarting the home screen reloads the shelf, whose second row is now the downloaded
        // book.
        home.restart().resume();
        ListView shelf = tab(home.get(), 0);
        assertEquals(2, shelf.getAdapter().getCount());
        assertEquals(RIVER_FRIENDS, text(shelf.getAdapter().getView(1, null, shelf), R.id.txt_book_title));
    }

    @Test
    public void downloadOfABookTheServerLacksAlertsAndChangesNothing() throws Exception {
        // This title is listed by the store, but the server has no book for it.
        BookActivity book = openFromStoreRow("கடலோரக் காற்று");
        String before = allReads();
        Button button = download(book);

        waitFor(() -> "பதிவிறக்கம் தோல்வியடைந்தது !".equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("DOWNLOAD", button.getText().toString());
        // No record is added, no folder is created and hasBookDownloaded stays false.
        assertEquals(before, allReads());
        assertFalse(new File(book.getFilesDir(), "2002").exists());
        assertFalse(app.hasBookDownloaded);
    }

    @Test
    public void aFailedUnpackChangesNothingAndRetryDownloadsAgainOnceTheServerIsBack() throws Exception {
        BookActivity book = openFromStoreRow(RIVER_FRIENDS);
        String before = allReads();
        File inTheWay = new File(book.getFilesDir(), "2001");
        // A plain file named 2001 takes the place where the book folder would go, so the unpack
        // fails after the download.
        assertTrue(inTheWay.createNewFile());
        Button button = download(book);
        assertEquals("DOWNLOAD", button.getText().toString());
        assertEquals(before, allReads());
        assertFalse(app.hasBookDownloaded);

        // With the blocker gone and the server stopped, the next attempt fails at download time
        // and raises the failure alert.
        assertTrue(inTheWay.delete());
        store.stop();
        download(book);
        waitFor(() -> "பதிவிறக்கம் தோல்வியடைந்தது !".equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        // The server is back before the alert's positive button is pressed; that press retries the
        // download, which now succeeds.
        store = new StoreServer(new File("stubs/store"));
        store.route();
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> "OPEN".equals(button.getText().toString()));
        // The retry appends the same record that a first successful download adds.
        assertEquals(before + "~~2001~1~1~0~0~2~0~false", allReads());
    }

    @Test
    public void openStartsTheReaderOnTheDownloadedBooksFirstPage() throws Exception {
        download(openFromStoreRow(RIVER_FRIENDS));
        // A fresh book page built from the same intent now finds the book downloaded.
        BookActivity again = Robolectric.buildActivity(BookActivity.class, bookPage).setup().get();
        Button open = again.findViewById(R.id.btn_download);
        assertEquals("OPEN", open.getText().toString());
        open.performClick();
        Intent intent = shadowOf(again).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2001, intent.getIntExtra(AppConstants.INTENT_BOOK_ID, -1));

        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
        PaperView left = reader.findViewById(R.id.left_page);
        // The left page's private fields are read by reflection; pageVO turns non-null once the
        // reader has set a page on it.
        waitFor(() -> ReflectionHelpers.getField(left, "pageVO") != null);
        assertTrue(ShadowDialog.getShownDialogs().stream()
                .noneMatch(dialog -> dialog instanceof ProgressDialog && dialog.isShowing()));
        // Page numbers are one-based, so the first page is 1.
        assertEquals(1, (int) ReflectionHelpers.getField(left, "currentPage"));
    }

    @Test
    public void bookmarksScreenListsBookmarksAndOpensTheReaderThere() throws Exception {
        // Each record begins with "~~" and the book id. The test reads the second record back as
        // its chapter title, its last field as content, and the reader extras checked below.
        app.getSharedPreferences(AppConstants.APP_PREF_KEY, Context.MODE_PRIVATE).edit()
                .putString(AppConstants.APP_PREF_BOOKMARKS,
                        "~~1013~1~வீடும் ஊரும்~1~பாட்டியின் வீடு~1~3~2~0~false~மழை பெய்தது"
                                + "~~1013~2~பள்ளி நாட்கள்~2~ஆண்டு விழா~4~5~1~1~true~விழா தொடங்கியது")
                .commit();
        // The "book_marks" extra set to "true" makes the home screen start BookmarksActivity at
        // once.
        home = Robolectric.buildActivity(LaunchActivity.class,
                new Intent(app, LaunchActivity.class).putExtra("book_marks", "true")).setup();
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(BookmarksActivity.class.getName(), intent.getComponent().getClassName());
        BookmarksActivity marks = Robolectric.buildActivity(BookmarksActivity.class, intent).setup().get();

        ListView list = marks.findViewById(R.id.lst_book_search);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("ஆண்டு விழா", text(row, R.id.txt_chapter_title));
        assertEquals("விழா தொடங்கியது", text(row, R.id.txt_book_content));
        assertEquals("மழை பெய்தது", text(list.getAdapter().getView(0, null, list), R.id.txt_book_content));

        // Clicking row 1 must set the application's book to 1013 and pass that bookmark's values
        // as reader extras.
        list.performItemClick(row, 1, 1);
        Intent reader = shadowOf(marks).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(1013, app.bookData.id);
        String[] keys = {"BOOK_ID", "SECTION_ID", "CHAPTER_ID", "PAGE_ID", "BACKGROUND_ID", "FONT_SIZE", "FONT_FACE"};
        int[] values = {1013, 2, 2, 4, 5, 1, 1};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], values[i], reader.getIntExtra(keys[i], -1));
        }
        assertTrue(reader.getBooleanExtra("SCREEN_ORIENTATION", false));
    }

    @Test
    public void bookmarksScreenWithNoneShowsTheEmptyText() throws Exception {
        home = Robolectric.buildActivity(LaunchActivity.class).setup();
        // Opening from the home menu with no bookmarks stored must show the empty-list text that
        // BookmarksActivity sets.
        shadowOf(home.get()).clickMenuItem(R.id.action_bookmark);
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        BookmarksActivity marks = Robolectric.buildActivity(BookmarksActivity.class, intent).setup().get();

        TextView empty = marks.findViewById(R.id.txt_empty_list);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("புத்தகக்குறிகள் எதுவும் இல்லை.", empty.getText().toString());
    }
}
