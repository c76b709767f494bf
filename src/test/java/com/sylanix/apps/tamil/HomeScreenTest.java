/*
 * Robolectric tests of the home screen that LaunchActivity builds. They cover its pager tabs of
 * shelf, store and app rows, the choice between the bundled catalogue and the one saved in the
 * files directory, the version check with its wait dialog, the rating prompt, the exit dialog, the
 * options menu, launch extras and SearchActivity. Each test builds fresh activities through home()
 * and reads the results back in one of two ways: as row text from the ListView a tab shows, or as
 * the next intent recorded by the activity's shadow, which started() or place() turns into a
 * string. The app, store, tab, press and waitFor members come from AppTest. Tests that must not
 * get a newer catalogue call store.stop() before the first activity is built.
 */
package com.sylanix.apps.tamil;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class HomeScreenTest extends AppTest {

    /**
     * Titles of books 1013, 2001 and 2003 as the rows show them. MARKET is how started() renders a
     * market VIEW intent: the action, a space, and the data URI up to the package name that each
     * test appends.
     */
    private static final String BOOK_1013 = "மழைக்கால நினைவுகள்", BOOK_2001 = "ஆற்றங்கரை நண்பர்கள்",
            BOOK_2003 = "நதியின் பாடல்", MARKET = "android.intent.action.VIEW market://details?id=";

    /**
     * Passing null builds a plain launch. Any other name is put on the intent as an extra with the
     * value "1", which is how the launch extras test asks for the last read page, the store tab or
     * bookmarks. setup() takes the activity through create, start and resume, so its views and
     * dialogs exist when this returns.
     */
    private LaunchActivity home(String extra) {
        Intent intent = new Intent(app, LaunchActivity.class);
        return Robolectric.buildActivity(LaunchActivity.class, extra == null ? intent : intent.putExtra(extra, "1"))
                .setup().get();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(AppConstants.APP_PREF_KEY, 0);
    }

    /**
     * Where a downloaded catalogue is kept; tests check whether it exists and what its bytes are
     * to tell whether a download replaced it.
     */
    private File filesStore() {
        return new File(app.getFilesDir(), "store.json");
    }

    /**
     * Copies a prepared catalogue into place before any activity is built, so the app reads it as
     * a downloaded one. Files.copy throws if the target already exists, so this can run at most
     * once per test.
     */
    private void serverCatalogueInFilesDir() throws Exception {
        Files.copy(Paths.get("stubs/store/books/store.json"), filesStore().toPath());
    }

    /**
     * Blocks through the inherited waitFor until the given dialog is dismissed; used to wait out
     * the catalogue check.
     */
    private void waitClosed(AlertDialog dialog) throws Exception {
        waitFor(() -> !dialog.isShowing());
    }

    /**
     * getChildAt counts only the row views the list has laid out, so row is a position among those
     * children, counted from the top.
     */
    private static String text(ListView list, int row, int viewId) {
        return ((TextView) list.getChildAt(row).findViewById(viewId)).getText().toString();
    }

    private static List<String> titles(ListView list, int viewId) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(text(list, i, viewId));
        }
        return titles;
    }

    /**
     * Passes the row as both position and id, which fires the list's item click listener the way a
     * real tap would.
     */
    private static void click(ListView list, int row) {
        list.performItemClick(list.getChildAt(row), row, row);
    }

    /**
     * Takes the next started intent off the shadow's queue, so each call sees a new one. An
     * explicit intent becomes its short class name, such as ".BookmarksActivity"; an implicit one
     * becomes its action, a space and its data string. If nothing was started, the intent is null
     * and the call fails the test.
     */
    private static String started(ShadowActivity activity) {
        Intent intent = activity.getNextStartedActivity();
        return intent.getComponent() != null ? intent.getComponent().getShortClassName()
                : intent.getAction() + " " + intent.getDataString();
    }

    /**
     * Flattens the reader extras into one line, with -1 for any missing number. For example, book
     * 1013, section 2, chapter 1, page 3, background 5, size 4, face 1 in landscape reads
     * ".ReaderActivity 1013/2/1/3 bg5 size4 face1 true".
     */
    private static String place(Intent intent) {
        return intent.getComponent().getShortClassName() + " " + intent.getIntExtra("BOOK_ID", -1) + "/"
                + intent.getIntExtra("SECTION_ID", -1) + "/" + intent.getIntExtra("CHAPTER_ID", -1) + "/"
                + intent.getIntExtra("PAGE_ID", -1) + " bg" + intent.getIntExtra("BACKGROUND_ID", -1) + " size"
                + intent.getIntExtra("FONT_SIZE", -1) + " face" + intent.getIntExtra("FONT_FACE", -1) + " "
                + intent.getBooleanExtra("SCREEN_ORIENTATION", false);
    }

    /**
     * Launches the book page from the intent a row click started and returns the title it shows,
     * which tells which book the click chose.
     */
    private String bookPageTitle(Intent intent) {
        BookActivity page = Robolectric.buildActivity(BookActivity.class, intent).setup().get();
        return ((TextView) page.findViewById(R.id.txt_book_title)).getText().toString();
    }

    @Test
    public void rowsShowAuthorAndDescriptionAndCategoriesLeaveTheShelfBookOut() {
        store.stop();
        LaunchActivity activity = home(null);

        // Tab 1 holds book 2001 and one more, but not 1013, which sits on the shelf tab instead.
        ListView stories = tab(activity, 1);
        assertEquals(asList(BOOK_2001, "கடலோரக் காற்று"), titles(stories, R.id.txt_book_title));
        assertEquals("மலர்விழி", text(stories, 0, R.id.txt_book_author));
        assertTrue(text(stories, 0, R.id.txt_book_desc).endsWith("(river) வாழ்க்கையின் அழகான சித்திரம்."));
        // Tab 2 lists book 2003 alone, and tab 3 lists other apps with a title and a description
        // each.
        assertEquals(asList(BOOK_2003), titles(tab(activity, 2), R.id.txt_book_title));
        ListView apps = tab(activity, 3);
        assertEquals("தமிழ் பொன்மொழிகள்", text(apps, 0, R.id.txt_app_title));
        assertEquals("தினம் ஒரு பொன்மொழி படிக்க உதவும் செயலி", text(apps, 0, R.id.txt_app_desc));
    }

    @Test
    public void catalogueInFilesDirIsShownInsteadOfTheBundledOne() throws Exception {
        serverCatalogueInFilesDir();

        LaunchActivity activity = home(null);

        ViewPager pager = activity.findViewById(R.id.view_pager_store);
        // The files-dir catalogue also renames tab 1, so both the tab's title and its rows come
        // from that file.
        assertEquals("புதியவை", pager.getAdapter().getPageTitle(1));
        assertEquals(asList("தாமரைக் குளம்", BOOK_2001), titles(tab(activity, 1), R.id.txt_book_title));
    }

    @Test
    public void newServerVersionIsDownloadedAndShownAtOnceAlsoAfterARotationDuringTheCheck() throws Exception {
        // Async tasks go to this paused executor instead of running, so the catalogue check
        // started during setup stays queued while the activity is recreated as it would be on a
        // rotation.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        tab(controller.get(), 1);
        controller.recreate();
        // The queued check runs only after recreate, then the test waits for the latest wait
        // dialog to close. The saved file and the recreated activity's tab 1 must both show the
        // newer catalogue.
        background.runAll();
        waitClosed(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(filesStore().exists());

        LaunchActivity activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.view_pager_store);
        assertEquals("புதியவை", pager.getAdapter().getPageTitle(1));
        assertEquals(asList("தாமரைக் குளம்", BOOK_2001), titles(tab(activity, 1), R.id.txt_book_title));
    }

    @Test
    public void sameVersionOrACutDownloadKeepsTheCatalogueAndNoServerStillClosesTheWait() throws Exception {
        // The bundled catalogue with its version field changed from 1 to 2. String.replace leaves
        // the text unchanged if the bundled file does not contain exactly that field text. Stored
        // as if already downloaded, it must survive an open while the store runs, byte for byte.
        String sameVersion = new String(Files.readAllBytes(Paths.get("src/main/assets/store.json")), "UTF-8")
                .replace("\"version\": 1", "\"version\": 2");
        Files.write(filesStore().toPath(), sameVersion.getBytes("UTF-8"));
        home(null);
        waitClosed(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(sameVersion, new String(Files.readAllBytes(filesStore().toPath()), "UTF-8"));

        // version 3, whose catalogue breaks off mid-way
        HttpServer cut = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Requests whose path ends in ".txt" get the one-byte body "3" as the version. Any other
        // request gets length 0, which HttpServer sends as a chunked body of unknown length; the
        // handler writes the opening of a catalogue and then throws, so that body never completes.
        cut.createContext("/", exchange -> {
            boolean version = exchange.getRequestURI().getPath().endsWith(".txt");
            exchange.sendResponseHeaders(200, version ? 1 : 0);
            exchange.getResponseBody().write((version ? "3" : "{\"version\": 3,\n").getBytes("UTF-8"));
            exchange.getResponseBody().flush();
            if (!version) {
                throw new IOException("cut");
            }
            exchange.close();
        });
        cut.start();
        // Pointing http.proxyPort at this server sends the next open's plain HTTP requests to it,
        // so the version check sees 3 and the catalogue download breaks off.
        System.setProperty("http.proxyPort", String.valueOf(cut.getAddress().getPort()));
        home(null);
        waitClosed(ShadowAlertDialog.getLatestAlertDialog());
        cut.stop(0);
        // After the cut server stops, the inherited store is routed again. The stored file must
        // still hold the version 2 text, which shows that a broken download does not replace it.
        store.route();
        assertEquals(sameVersion, new String(Files.readAllBytes(filesStore().toPath()), "UTF-8"));

        // With no server at all, the wait dialog must still close, and since the file was deleted
        // first, no catalogue gets written.
        store.stop();
        assertTrue(filesStore().delete());
        app.resetTotalTimesOpened(); // so this third open has no rating prompt
        home(null);
        waitClosed(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(filesStore().exists());
    }

    /** Script of opens: '-' no prompt, else the prompt shows and L(ater), N(ot interested) or R(ate) is clicked. */
    private void opens(String script) {
        // Each character of the script is one fresh LaunchActivity.
        for (char c : script.toCharArray()) {
            LaunchActivity activity = home(null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The prompt is told apart from other dialogs by whether the latest dialog has the
            // rate-now button.
            assertEquals(c != '-', dialog.findViewById(R.id.btn_dialog_rate_now) != null);
            if (c != '-') {
                dialog.findViewById(c == 'L' ? R.id.btn_dialog_rate_later
                        : c == 'N' ? R.id.btn_dialog_not_interested : R.id.btn_dialog_rate_now).performClick();
                assertFalse(dialog.isShowing());
            }
            // Only 'R' may start an activity, the market page of this app; every other character
            // must start nothing.
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(c == 'R' ? "market://details?id=" + app.getPackageName() : null,
                    next == null ? null : next.getDataString());
        }
    }

    /**
     * The prompt comes on every third open. "--L" shows it once, and Later sets the open count
     * back to 0. Not interested keeps it away for the next three opens and stores the denied flag.
     */
    @Test
    public void ratingPromptEveryThirdOpenUntilRatedOrDenied() {
        store.stop();
        opens("--L");
        assertEquals(0, app.getTotalTimesOpened());
        opens("--N---");
        assertTrue(prefs().getBoolean(AppConstants.RATEUS_HAS_USER_DENIED, false));

        // Setting the stored version number to 0 brings the prompt back despite the earlier
        // denial. After Rate it stays away and the rated flag is stored.
        prefs().edit().putInt(AppConstants.RATEUS_APP_CURRENT_VERSION_NO, 0).commit();
        opens("--R---");
        assertTrue(prefs().getBoolean(AppConstants.RATEUS_HAS_USER_RATED, false));
    }

    @Test
    public void backShowsRotatingExitMessageAndOnlyYesFinishes() {
        // A stored index of 43 shows entry 21 of exit_popups, so the activity maps the stored
        // index into the array rather than using it as it is. After the exit, the stored index is
        // 22.
        app.setExitPopupIndex(43);
        LaunchActivity activity = home(null);
        String message = activity.getResources().getStringArray(R.array.exit_popups)[21];

        activity.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(exit).getMessage().toString().startsWith(message));
        // The positive button keeps the activity open; on this dialog it is the negative button
        // that finishes it.
        press(exit, DialogInterface.BUTTON_POSITIVE);
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertEquals(22, app.getExitPopupIndex());
    }

    private AlertDialog menu(ShadowActivity activity, int itemId) {
        activity.clickMenuItem(itemId);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Returns the started activity's short class name and KEYWORD extra. When the term is refused
     * and nothing starts, it returns the title of the dialog shown instead. "riv" is refused and
     * "river" is accepted.
     */
    private String search(ShadowActivity activity, String term) {
        AlertDialog dialog = menu(activity, R.id.action_search);
        ((EditText) dialog.findViewById(R.id.edt_txt_search_term)).setText(term);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent intent = activity.getNextStartedActivity();
        return intent == null ? shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()
                : intent.getComponent().getShortClassName() + " " + intent.getStringExtra("KEYWORD");
    }

    @Test
    public void optionsMenuItemsDoWhatTheySay() {
        store.stop();
        ShadowActivity activity = shadowOf(home(null));
        String mail = "android.intent.action.SENDTO mailto:arun.kumaran%40mail.example";
        String moreApps = "android.intent.action.VIEW market://search?q=pub:Arun+Kumaran";

        // The help dialog's positive, neutral and negative buttons lead to this app's market page,
        // to mail, and to more apps, in that order.
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE};
        String[] helpIntents = {MARKET + app.getPackageName(), mail, moreApps};
        for (int i = 0; i < 3; i++) {
            press(menu(activity, R.id.action_help), buttons[i]);
            assertEquals(helpIntents[i], started(activity));
        }
        activity.clickMenuItem(R.id.action_bookmark);
        assertEquals(".BookmarksActivity", started(activity));
        // With no saved place, the last read item only shows a dialog with this title.
        assertEquals("No last read page", shadowOf(menu(activity, R.id.action_last_read)).getTitle());
        assertEquals("தேடல் சரியில்லை", search(activity, "riv"));
        assertEquals(".SearchActivity river", search(activity, "river"));
        activity.clickMenuItem(R.id.action_mail);
        assertEquals(mail, started(activity));
        activity.clickMenuItem(R.id.action_facebook);
        assertEquals("android.intent.action.VIEW https://www.facebook.com/exampletamilbooks", started(activity));
        activity.clickMenuItem(R.id.action_rate_app);
        assertEquals(MARKET + app.getPackageName(), started(activity));
        activity.clickMenuItem(R.id.action_more_apps);
        assertEquals(moreApps, started(activity));
    }

    @Test
    public void launchExtrasOpenLastReadStoreTabAndBookmarks() {
        store.stop();
        // The single-value keys LaunchActivity reads for the last read place. The "last_read"
        // extra turns them into a ReaderActivity intent and also selects book 1013 in
        // app.bookData.
        prefs().edit().putInt("book", 1013).putInt("section", 2).putInt("chapter", 1).putInt("page", 3)
                .putInt("font_size", 4).putInt("font_face", 1).putInt("background", 5)
                .putBoolean("orientation", true).commit();

        assertEquals(".ReaderActivity 1013/2/1/3 bg5 size4 face1 true",
                place(shadowOf(home("last_read")).getNextStartedActivity()));
        assertEquals(1013, app.bookData.id);
        // "open_store" selects pager item 1, and "book_marks" starts BookmarksActivity.
        assertEquals(1, ((ViewPager) home("open_store").findViewById(R.id.view_pager_store)).getCurrentItem());
        assertEquals(".BookmarksActivity", started(shadowOf(home("book_marks"))));
    }

    @Test
    public void rowClicksOpenMarketReaderAtSavedPlaceAndBookPage() {
        store.stop();
        // A saved-read record splits on '~' into book, section, chapter, page, background, font
        // size, font face and orientation, as the expected place string below shows:
        // "1013~2~1~3~5~4~1~true" gives bg5, size4 and face1.
        prefs().edit().putString(AppConstants.APP_PREF_ALL_READS, "1013~2~1~3~5~4~1~true").commit();
        LaunchActivity activity = home(null);

        // Row 0 of the shelf tab reopens book 1013 at that saved place.
        click(tab(activity, 0), 0);
        assertEquals(".ReaderActivity 1013/2/1/3 bg5 size4 face1 true",
                place(shadowOf(activity).getNextStartedActivity()));
        // A store row selects its book in app.bookData and starts the book page. Row 1 of the apps
        // tab opens the market page of that app's package.
        click(tab(activity, 2), 0);
        Intent bookPage = shadowOf(activity).getNextStartedActivity();
        assertEquals(2003, app.bookData.id);
        assertEquals(BOOK_2003, bookPageTitle(bookPage));
        click(tab(activity, 3), 1);
        assertEquals(MARKET + "com.example.tamil.proverbs", started(shadowOf(activity)));
    }

    /**
     * Builds a SearchActivity for a keyword passed in the KEYWORD extra, the same way the home
     * screen's search passes it.
     */
    private SearchActivity search(String keyword) {
        return Robolectric.buildActivity(SearchActivity.class,
                new Intent(app, SearchActivity.class).putExtra("KEYWORD", keyword)).setup().get();
    }

    @Test
    public void storeSearchListsMatchingBooksOpensTheirPageOrShowsEmptyText() {
        // Both matching books are listed and the empty text is hidden; clicking row 1 opens book
        // 2003's page. A keyword with no match leaves the adapter empty and shows the empty text.
        SearchActivity found = search("river");
        ListView results = found.findViewById(R.id.lst_book_search);
        assertEquals(asList(BOOK_2001, BOOK_2003), titles(results, R.id.txt_section_title));
        assertEquals(View.GONE, found.findViewById(R.id.txt_empty_list).getVisibility());
        click(results, 1);
        assertEquals(BOOK_2003, bookPageTitle(shadowOf(found).getNextStartedActivity()));

        SearchActivity none = search("xyzzy");
        assertEquals(0, ((ListView) none.findViewById(R.id.lst_book_search)).getAdapter().getCount());
        assertEquals(View.VISIBLE, none.findViewById(R.id.txt_empty_list).getVisibility());
    }

    @Test
    public void storeSearchReadsTheCatalogueInFilesDir() throws Exception {
        serverCatalogueInFilesDir();
        // SearchActivity also reads the files-dir catalogue, so a title that exists only in that
        // file is found.
        ListView results = search("lotus").findViewById(R.id.lst_book_search);
        assertEquals(asList("தாமரைக் குளம்"), titles(results, R.id.txt_section_title));
    }

    @Test
    public void downloadedBookJoinsTheOnlyShelfTabOnResume() {
        store.stop();
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        // Pausing and stopping first means the later restart runs the resume path that picks up
        // the downloaded book.
        controller.pause().stop();
        // Appends a record for book 2001 after the existing ones, using "~~" as the record
        // separator and the same field order as the record above.
        prefs().edit().putString(AppConstants.APP_PREF_ALL_READS,
                prefs().getString(AppConstants.APP_PREF_ALL_READS, "") + "~~2001~1~1~0~0~2~0~false").commit();
        // With the downloaded flag set, resuming must add the book to the existing shelf tab: the
        // pager still has four pages, and tab 0 lists 1013 and 2001.
        app.hasBookDownloaded = true;
        controller.restart().start().resume();

        LaunchActivity activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.view_pager_store);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(asList(BOOK_1013, BOOK_2001), titles(tab(activity, 0), R.id.txt_book_title));
    }
}
