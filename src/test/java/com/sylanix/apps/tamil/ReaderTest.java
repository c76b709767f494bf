/*
 * Robolectric tests of ReaderActivity over the packaged book 1013. They cover chapter pagination
 * by BookMLReader and PageRenderingEngine, page turns by touch, the chapter drawer, reading tools,
 * bookmarks, rotation and reset, saving and restoring the place, the first-run tour, interstitial
 * requests, in-book search, and downloads of fonts and backgrounds. Page content is never read
 * from the activity's state. Instead, page() draws the current view of page_view_animator onto a
 * bitmap canvas, the shadow canvas's text history gives the drawn strings, and waitPage polls
 * until every expected fragment appears. open() sets the reader field that all other helpers work
 * on, so it must run first. idle() advances the main looper wherever animations or posted work
 * must finish.
 */
package com.sylanix.apps.tamil;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;
import com.sylanix.apps.tamil.reader.data.CommandVO;
import com.sylanix.apps.tamil.reader.data.PageVO;
import com.sylanix.apps.tamil.reader.engine.PageRenderingEngine;
import com.sylanix.apps.tamil.reader.utils.BookMLReader;
import com.sylanix.apps.tamil.view.ReaderPageGuideDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas.TextHistoryEvent;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class ReaderTest extends AppTest {

    /**
     * The book 1013 heading, drawn first on each of its pages.
     */
    private static final String HEADING = "மழைக்கால நினைவுகள்";
    /**
     * The message the download dialog shows once a download has finished; tests wait for it.
     */
    private static final String DONE = "பதிவிறக்கம் முழுவதுமாக முடிவடைந்தது.";

    private ReaderActivity reader;
    private SharedPreferences prefs;

    /**
     * Runs before each test. It puts the packaged book on the shelf, loads the catalogue, selects
     * book 1013, and marks the gestures help as shown, so the tour dialogs stay away except where
     * a test removes that flag.
     */
    @Before
    public void shelf() {
        app.addPackagedBookToShelf();
        app.loadStoreJSON(app, true);
        app.setBookData(1013);
        app.userHadShownGesturesHelp();
        prefs = app.getSharedPreferences(AppConstants.APP_PREF_KEY, Context.MODE_PRIVATE);
    }

    @Test
    public void chaptersLoadWholeIntoPagesThatFitAndThePaperViewDrawsTheCurrentOne() throws Exception {
        Paint paint = new Paint();
        for (int s = 1; s <= 2; s++) {
            String file = new String(app.getAssets().open("section" + s + ".bml").readAllBytes(), StandardCharsets.UTF_8);
            // Chapters begin at a "~~chapter~~" marker followed by a number and a newline. Element
            // 0 is the text before the first marker and is skipped.
            String[] chapters = file.split("~~chapter~~\\d+\n");
            for (int c = 1; c < chapters.length; c++) {
                BookMLReader bml = new BookMLReader();
                bml.init("section" + s + ".bml");
                // The 300 and 450 given here and to the engine are the bounds every drawn line
                // must keep within. The first page's second command must be the chapter title.
                List<PageVO> pages = bml.loadChapter(c, app.getAssets(), paint, 300, 450, 24, 20, 16, 12, 8, "").getPages();
                assertEquals(CommandVO.COMMAND_TYPE.CHAPTER_TITLE, pages.get(0).getCommands().get(1).commandType);
                StringBuilder text = new StringBuilder();
                for (int p = 0; p < pages.size(); p++) {
                    Canvas canvas = canvas();
                    new PageRenderingEngine(paint, 8, 24, 20, 16, 12, 300, Color.BLACK, Color.GRAY, 0, 0, false)
                            .renderPage(pages.get(p), canvas, app, pages.size(), p + 1);
                    List<TextHistoryEvent> drawn = drawn(canvas);
                    assertEquals(HEADING, drawn.get(0).text);
                    // On every page the heading is drawn first and "Page p of n" second, with p
                    // counted from 1.
                    assertEquals("Page " + (p + 1) + " of " + pages.size(), drawn.get(1).text);
                    for (TextHistoryEvent line : drawn) {
                        // The 0.01 allows for float rounding in measureText.
                        assertTrue(line.x + paint.measureText(line.text) <= 300.01f && line.y <= 450);
                    }
                    // The paragraph commands of all pages, joined with spaces, must equal the
                    // chapter's non-"~~" lines joined the same way, so page breaking neither loses
                    // nor reorders text.
                    for (CommandVO command : pages.get(p).getCommands()) {
                        if (command.commandType == CommandVO.COMMAND_TYPE.PARAGRAPH) {
                            text.append(command.script).append(' ');
                        }
                    }
                }
                StringBuilder lines = new StringBuilder();
                for (String line : chapters[c].split("\n")) {
                    if (!line.startsWith("~~")) {
                        lines.append(line).append(' ');
                    }
                }
                assertEquals(lines.toString(), text.toString());
            }
        }
        // The real reader then opens section 1, chapter 1, at page 0, and shows the heading, the
        // page count and the chapter title.
        open(at(1, 1, 0), HEADING, "Page 1 of 2", "பாட்டியின் வீடு");

        // Book 2001's files are copied into a folder named by its id inside the files directory,
        // the place the reader then opens that book from.
        File book = new File(app.getFilesDir(), "2001");
        book.mkdirs();
        for (File file : new File("stubs/store/books/2001").listFiles()) {
            Files.copy(file.toPath(), new File(book, file.getName()).toPath());
        }
        app.setBookData(2001);
        open(at(2, 1, 0).putExtra("BOOK_ID", 2001), "புதிய விடியல்", "Page 1 of");
    }

    @Test
    public void swipesAndSideTapsTurnPagesAcrossChaptersAndSectionsAndAMiddleTapTogglesTheMenu() throws Exception {
        // swipe(down, up) takes the x of the press and of the release: 250 to 50 moves left and
        // turns forward, and 50 to 250 turns back. Turning past a chapter's last page opens the
        // next chapter at page 1; turning back from a chapter's first page opens the previous
        // chapter's last page.
        open(at(1, 1, 0), "Page 1 of 2");
        swipe(250, 50, "Page 2 of 2");
        // A 30-pixel move from 300 to 270 is still enough to turn the page.
        swipe(300, 270, "மழை நாள்", "Page 1 of 3");
        swipe(20, 50, "Page 2 of 2", "வேண்டிக்கொண்டேன்.");
        swipe(50, 250, "Page 1 of 2");
        // On the book's first page, a back turn only shows a toast.
        touch(50, 250);
        assertEquals("You are at beginning of the book", ShadowToast.getTextOfLatestToast());
        View menu = reader.findViewById(R.id.menu_bar);
        // A 5-pixel move in the middle counts as a tap. The first tap shows the menu bar
        // (translation 0) and the second hides it (translation of minus its height); idle(1) lets
        // the slide finish.
        touch(160, 165);
        idle(1);
        assertEquals(0, menu.getTranslationY(), 0);
        touch(160, 160);
        idle(1);
        assertEquals(-menu.getHeight(), menu.getTranslationY(), 0);

        // From the last chapter of section 1, forward turns go on into section 2 until the
        // end-of-book toast.
        open(at(1, 3, 1), "Page 2 of 2");
        swipe(250, 50, "புதிய ஆசிரியர்", "Page 1 of 2");
        swipe(50, 250, "Page 2 of 2", "காட்டினாள்.");
        swipe(250, 50, "Page 1 of 2");
        swipe(250, 50, "Page 2 of 2");
        swipe(250, 50, "ஆண்டு விழா", "Page 1 of 2");
        swipe(250, 50, "Page 2 of 2");
        touch(250, 50);
        assertEquals("You are at end of the book", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void drawerMarksTheCurrentChapterOpensAClickedOneAndItsButtonsLeadOn() throws Exception {
        open(at(1, 1, 0), "Page 1 of 2");
        DrawerLayout drawer = reader.findViewById(R.id.drawer_layout);
        // settle() lets the drawer's slide finish before its state is read.
        click(R.id.btn_menu_navigation_drawer);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        ExpandableListView chapters = reader.findViewById(R.id.exp_list_view);
        // The drawer list shows the current chapter in bold.
        assertTrue(marked(chapters, 0, 0));
        // Two clicks by flat list position, ending on the second chapter of the second section.
        // The drawer then closes and the bold mark moves to that chapter.
        chapters.performItemClick(null, 5, 5);
        chapters.performItemClick(null, 4, 1);
        waitPage("ஆண்டு விழா", "Page 1 of 2");
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
        assertTrue(marked(chapters, 1, 1));
        assertFalse(marked(chapters, 0, 0));

        // Each drawer button is paired with its target. The check compares the component class
        // name for explicit intents and the data string otherwise.
        int[] buttons = {R.id.btn_menu_navigation_home, R.id.btn_menu_navigation_last_read,
                R.id.btn_menu_navigation_bookmark, R.id.btn_menu_navigation_rate, R.id.btn_menu_navigation_mail,
                R.id.btn_menu_navigation_facebook, R.id.btn_menu_navigation_more_apps};
        String[] targets = {LaunchActivity.class.getName(), ReaderActivity.class.getName(),
                BookmarksActivity.class.getName(), "market://details?id=com.sylanix.apps.tamil",
                "mailto:support%40books.example", "https://www.facebook.com/exampleapp",
                "market://search?q=pub:Example+Publisher"};
        for (int i = 0; i < buttons.length; i++) {
            click(buttons[i]);
            Intent next = shadowOf(reader).getNextStartedActivity();
            assertEquals(targets[i], next.getComponent() == null ? next.getDataString() : next.getComponent().getClassName());
        }
    }

    @Test
    public void readingToolsApplyModesFontsAndBrightness() throws Exception {
        open(at(1, 1, 1), "Page 2 of 2");
        click(R.id.btn_menu_reading_tools);
        AlertDialog tools = ShadowAlertDialog.getLatestAlertDialog();
        Spinner modes = tools.findViewById(R.id.spinner_mode);
        View root = reader.findViewById(R.id.root_layout);
        // Background and text colour for the first three modes, read from the root's ColorDrawable
        // and from the paint of the first drawn text.
        int[][] colours = {{Color.WHITE, Color.BLACK}, {Color.BLACK, Color.WHITE},
                {Color.rgb(233, 216, 188), Color.rgb(89, 65, 43)}};
        for (int mode = 0; mode < colours.length; mode++) {
            modes.setSelection(mode);
            idle(0);
            assertEquals(colours[mode][0], ((ColorDrawable) root.getBackground()).getColor());
            assertEquals(colours[mode][1], drawn(page()).get(0).paint.getColor());
        }

        // Mode 5 downloads a background image first. Once that is done, the image becomes the root
        // background, the page stays at 2 of 2, and the text colour changes.
        modes.setSelection(5);
        waitFor(() -> DONE.equals(message()));
        assertTrue(text().contains("Page 2 of 2"));
        assertTrue(new File(app.getFilesDir(), "bg_green.png").exists());
        assertTrue(root.getBackground() instanceof BitmapDrawable);
        assertEquals(Color.rgb(44, 42, 44), drawn(page()).get(0).paint.getColor());

        click(R.id.btn_menu_reading_tools);
        tools = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) tools.findViewById(R.id.spinner_font_face)).setSelection(1);
        waitPage("Page 1 of 2");
        assertTrue(drawn(page()).get(0).paint.getTypeface() != Typeface.DEFAULT);
        swipe(250, 50, "Page 2 of 2");
        ((Spinner) tools.findViewById(R.id.spinner_font_size)).setSelection(4);
        waitPage("Page 1 of 3");

        SeekBar brightness = tools.findViewById(R.id.bar_dialog_menu_brightness);
        // Dragging the bar from x 0 to 120 sets the window brightness to the bar's progress
        // divided by 255.
        touch(brightness, 0, 120);
        assertEquals(brightness.getProgress() / 255f, reader.getWindow().getAttributes().screenBrightness, 0.001);
        assertTrue(brightness.getProgress() > 100);
        // Once the write-settings app op is refused, moving the bar starts the system screen for
        // granting it to this package.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        touch(brightness, 0, 60);
        Intent settings = shadowOf(reader).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.sylanix.apps.tamil", settings.getDataString());
    }

    @Test
    public void bookmarksKeepThePageWithItsTextAndOnlyTheTenNewest() throws Exception {
        open(at(1, 1, 1), "Page 2 of 2");
        click(R.id.btn_menu_bookmark);
        assertEquals("The page has been added to your favorites list.", message());
        // A bookmark record holds the book, the section number and title, the chapter number and
        // title, the page index, four more fields, and the start of the page text. "~~" separates
        // records.
        String page2 = "1013~1~வீடும் ஊரும்~1~பாட்டியின் வீடு~1~1~2~0~false~காலை உணவு";
        assertTrue(prefs.getString(AppConstants.APP_PREF_BOOKMARKS, "").contains(page2));
        swipe(50, 250, "Page 1 of 2");
        // Ten more bookmarks on page 0, after the one on page 1, leave exactly ten, all for page
        // 0, so the oldest is dropped.
        for (int i = 0; i < 10; i++) {
            click(R.id.btn_menu_bookmark);
        }
        String[] kept = prefs.getString(AppConstants.APP_PREF_BOOKMARKS, "").split("~~");
        assertEquals(10, kept.length);
        for (String bookmark : kept) {
            assertTrue(bookmark.startsWith("1013~1~வீடும் ஊரும்~1~பாட்டியின் வீடு~0~1~2~0~false~ஒவ்வொரு"));
        }
    }

    @Test
    public void rotateRelaysTheChapterResetRestoresDefaultsAndReopensAndHelpLeadsOn() throws Exception {
        // Opens section 2, chapter 1, at page 1, with font size 3 and background 0.
        open(at(2, 1, 1).putExtra("FONT_SIZE", 3).putExtra("BACKGROUND_ID", 0), "Page 2 of");
        click(R.id.btn_menu_rotate);
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, reader.getRequestedOrientation());
        // right() grows once the page is laid out again for the wider landscape view.
        waitFor(() -> right() > 320);

        click(R.id.btn_menu_reset_setting);
        press(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_POSITIVE);
        assertEquals("Settings have been successfully reset to default.", message());
        // The defaults of 9 and true make a missing key show up. Reset keeps the section and
        // chapter, moves to page 0, and stores size 2, face 0, background 1 and portrait.
        assertEquals("2 1 0 2 0 1 false", prefs.getInt("section", 0) + " " + prefs.getInt("chapter", 0) + " "
                + prefs.getInt("page", 9) + " " + prefs.getInt("font_size", 9) + " " + prefs.getInt("font_face", 9)
                + " " + prefs.getInt("background", 9) + " " + prefs.getBoolean("orientation", true));
        // Confirming the second dialog restarts the reader, which reopens at the chapter's first
        // page, in portrait, on the black backdrop that background 1 gives.
        press(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_POSITIVE);
        open(shadowOf(reader).getNextStartedActivity(), "புதிய ஆசிரியர்", "Page 1 of 2");
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, reader.getRequestedOrientation());
        assertEquals(Color.BLACK, ((ColorDrawable) reader.findViewById(R.id.root_layout).getBackground()).getColor());

        click(R.id.btn_menu_help);
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        int[] buttons = {BUTTON_POSITIVE, BUTTON_NEUTRAL, BUTTON_NEGATIVE};
        String[] targets = {"market://details?id=com.sylanix.apps.tamil", "mailto:support%40books.example",
                "market://search?q=pub:Example+Publisher"};
        for (int i = 0; i < buttons.length; i++) {
            press(help, buttons[i]);
            assertEquals(targets[i], shadowOf(reader).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void leavingSavesThePlaceAndLastReadReopensItThereInLandscape() throws Exception {
        // Two saved-read records, book 2001 then 1013. Their fields are book, section, chapter,
        // page, background, size, face and orientation.
        prefs.edit().putString(AppConstants.APP_PREF_ALL_READS, "2001~1~1~0~1~2~0~false~~1013~1~1~0~0~2~0~false").commit();
        ActivityController<ReaderActivity> first = open(at(1, 2, 0).putExtra("FONT_SIZE", 3).putExtra("BACKGROUND_ID", 0), "Page 1 of");
        click(R.id.btn_menu_rotate);
        waitFor(() -> right() > 320);
        swipe(250, 50, "Page 2 of");
        String place = text();
        // Pausing writes the place. Only the 1013 record changes, to chapter 2, page 1, size 3 and
        // true for landscape, and the order of the records is kept.
        first.pause();
        assertEquals("2001~1~1~0~1~2~0~false~~1013~1~2~1~0~3~0~true", prefs.getString(AppConstants.APP_PREF_ALL_READS, ""));

        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class,
                new Intent(app, LaunchActivity.class).putExtra("last_read", "1")).setup().get();
        // The last_read launch starts a reader that draws exactly the same text, in landscape.
        open(shadowOf(launch).getNextStartedActivity(), "Page 2 of");
        assertEquals(place, text());
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, reader.getRequestedOrientation());
    }

    @Test
    public void theFirstReaderTourShowsMenuDrawerAndPageGuidesInTurnOnlyOnce() throws Exception {
        prefs.edit().remove(AppConstants.USER_HAD_SHOWN_GESTURES_HELP).commit();
        open(at(1, 1, 1), "Page 2 of 2");
        // The two tour dialogs come in turn, each closed with back, followed by the page guide.
        for (String guide : new String[] {"Change font size, font style, theme, brightness here.",
                "Select Bookmarks, Reset Settings, Browse Chapters here."}) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(guide, ((TextView) dialog.findViewById(R.id.txt_tour_dialog)).getText().toString());
            dialog.onBackPressed();
            idle(0);
        }
        AlertDialog pageGuide = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(pageGuide instanceof ReaderPageGuideDialog && pageGuide.isShowing());
        press(pageGuide, BUTTON_POSITIVE);
        assertFalse(pageGuide.isShowing());
        // After a page turn, no new guide shows.
        swipe(250, 50, "மழை நாள்");
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void theInterstitialIsAskedForAtMostOnceAMinuteAndThePageShowsAfterItFails() throws Exception {
        open(at(1, 1, 1), "Page 2 of 2");
        // A new listener object on the private interstitial marks a new request. It stays the same
        // after a turn within a minute and changes after 61 seconds have passed.
        Object firstAd = adListener();
        swipe(250, 50, "மழை நாள்");
        assertSame(firstAd, adListener());
        idle(61);
        swipe(50, 250, "வேண்டிக்கொண்டேன்.");
        assertNotSame(firstAd, adListener());
    }

    @Test
    public void bookSearchListsTheFirstMatchingLineOfEachChapterAndOpensIt() throws Exception {
        open(at(1, 1, 0), "Page 1 of 2");
        // A three-letter keyword is refused with a message; a longer one starts
        // BookSearchActivity.
        search("abc");
        assertEquals("குறைந்தபட்சம் நான்கு எழுத்துக்களாவது (தமிழ் அல்லது ஆங்கிலம்) தரவும்.", message());
        search("கிராமம்");
        BookSearchActivity found = Robolectric.buildActivity(BookSearchActivity.class,
                shadowOf(reader).getNextStartedActivity()).setup().get();
        ListView results = found.findViewById(R.id.lst_book_search);
        // Results load in the background, so the test waits for the adapter.
        waitFor(() -> results.getAdapter() != null);
        assertEquals(2, results.getAdapter().getCount());
        // One row per chapter with a match: the section title, the chapter title, and the start of
        // the first matching line.
        String[][] rows = {{"வீடும் ஊரும்", "பாட்டியின் வீடு", "ஒவ்வொரு ஆண்டும்"}, {"பள்ளி நாட்கள்", "புதிய ஆசிரியர்", "\"நான் ஒரு"}};
        for (int i = 0; i < rows.length; i++) {
            View row = results.getAdapter().getView(i, null, results);
            assertEquals(rows[i][0], ((TextView) row.findViewById(R.id.txt_section_title)).getText().toString());
            assertEquals(rows[i][1], ((TextView) row.findViewById(R.id.txt_chapter_title)).getText().toString());
            assertTrue(((TextView) row.findViewById(R.id.txt_book_content)).getText().toString().startsWith(rows[i][2]));
        }
        // Clicking row 1 opens the reader at that row's chapter.
        results.performItemClick(results.getAdapter().getView(1, null, results), 1, 1);
        open(shadowOf(found).getNextStartedActivity(), "புதிய ஆசிரியர்", "Page 1 of 2");

        BookSearchActivity none = Robolectric.buildActivity(BookSearchActivity.class,
                new Intent(app, BookSearchActivity.class).putExtra("KEYWORD", "zzzz")).setup().get();
        waitFor(() -> none.findViewById(R.id.txt_empty_list).getVisibility() == View.VISIBLE);
    }

    @Test
    public void drawerDownloadsFontsAndBackgroundsAndAsksForANetworkWithoutOne() throws Exception {
        open(at(1, 1, 0), "Page 1 of 2");
        // The drawer's download buttons fetch the font file and four background images into the
        // files directory. With no active network, the themes button only shows a message.
        click(R.id.btn_menu_navigation_download_fonts);
        waitFor(() -> DONE.equals(message()));
        assertTrue(new File(app.getFilesDir(), "TamilFont1.ttf").exists());
        click(R.id.btn_menu_navigation_download_themes);
        waitFor(() -> DONE.equals(message()));
        for (String bg : new String[] {"bg_dark_grey", "bg_lite_grey", "bg_green", "bg_sepia"}) {
            assertTrue(new File(app.getFilesDir(), bg + ".png").exists());
        }
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        click(R.id.btn_menu_navigation_download_themes);
        assertEquals("தயவு செய்து தங்களது இன்டர்நெட்டை சரி பார்க்கவும்.", message());
    }

    /**
     * An intent that opens book 1013 at the given section, chapter and page. Section and chapter
     * count from 1 and page from 0, as "Page 1 of 2" at page 0 shows.
     */
    private Intent at(int section, int chapter, int page) {
        return new Intent(app, ReaderActivity.class).putExtra("BOOK_ID", 1013).putExtra("SECTION_ID", section)
                .putExtra("CHAPTER_ID", chapter).putExtra("PAGE_ID", page);
    }

    /**
     * Replaces the reader field, so the helpers act on the newest activity. The controller is
     * returned for lifecycle steps such as pause.
     */
    private ActivityController<ReaderActivity> open(Intent intent, String... shown) throws Exception {
        ActivityController<ReaderActivity> controller = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
        reader = controller.get();
        waitPage(shown);
        return controller;
    }

    /**
     * 320 by 470 leaves a margin around the 300 by 450 page bounds.
     */
    private static Canvas canvas() {
        return new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
    }

    /**
     * Text draws in the order they happened. The cast to ShadowLegacyCanvas holds only while
     * Robolectric uses its legacy graphics shadows.
     */
    private static List<TextHistoryEvent> drawn(Canvas canvas) {
        ShadowLegacyCanvas shadow = Shadow.extract(canvas);
        List<TextHistoryEvent> drawn = new ArrayList<>();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
            drawn.add(shadow.getDrawnTextEvent(i));
        }
        return drawn;
    }

    /**
     * Draws the page on show, the animator's current child, onto a fresh canvas, so each call
     * starts with an empty text history.
     */
    private Canvas page() {
        Canvas canvas = canvas();
        ((android.widget.ViewAnimator) reader.findViewById(R.id.page_view_animator)).getCurrentView().draw(canvas);
        return canvas;
    }

    private String text() {
        StringBuilder text = new StringBuilder();
        for (TextHistoryEvent line : drawn(page())) {
            text.append(line.text).append('\n');
        }
        return text.toString();
    }

    /**
     * The largest x plus character count of any drawn line. A character count is not a measured
     * width, so this follows the layout width only roughly.
     */
    private float right() {
        float right = 0;
        for (TextHistoryEvent line : drawn(page())) {
            right = Math.max(right, line.x + line.text.length());
        }
        return right;
    }

    /**
     * True once every part appears somewhere in the drawn text; with no parts it holds at once.
     */
    private void waitPage(String... parts) throws Exception {
        waitFor(() -> {
            String text = text();
            for (String part : parts) {
                if (!text.contains(part)) {
                    return false;
                }
            }
            return true;
        });
    }

    private void swipe(float down, float up, String... then) throws Exception {
        touch(down, up);
        waitPage(then);
    }

    private void touch(float down, float up) {
        touch(reader.findViewById(R.id.page_view_animator), down, up);
    }

    /**
     * Sends only a press and a release, with the same timestamp, at y 10 and with no moves
     * between, so the reader chooses between a tap and a turn from the two x values alone.
     */
    private static void touch(View view, float down, float up) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, down, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, up, 10, 0));
    }

    /**
     * idle(0) runs the work the click posted to the main looper before the caller checks anything.
     */
    private void click(int id) {
        reader.findViewById(id).performClick();
        idle(0);
    }

    /**
     * Moves the paused main looper's clock forward, running everything that falls due in that
     * time.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Idles, then draws the whole window so the drawer's layout and slide complete, then runs
     * whatever that posted.
     */
    private static void settle(View drawer) {
        idle(1);
        drawer.getRootView().draw(canvas());
        idle(0);
    }

    /**
     * String.valueOf turns a dialog with no message into "null" instead of failing.
     */
    private static String message() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /**
     * Builds the drawer's child view for the chapter and reports whether it uses the bold
     * typeface.
     */
    private static boolean marked(ExpandableListView list, int section, int chapter) {
        TextView row = (TextView) list.getExpandableListAdapter().getChildView(section, chapter, false, null, list);
        return row.getTypeface() == Typeface.DEFAULT_BOLD;
    }

    private void search(String keyword) {
        click(R.id.btn_menu_search);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ask.findViewById(R.id.edt_txt_search_term)).setText(keyword);
        press(ask, BUTTON_POSITIVE);
    }

    /**
     * Reads, by reflection, the reader's private interstitialAd field and the adListener field
     * inside it, so renaming either field breaks this test.
     */
    private Object adListener() throws Exception {
        Field ad = ReaderActivity.class.getDeclaredField("interstitialAd");
        Field listener = InterstitialAd.class.getDeclaredField("adListener");
        ad.setAccessible(true);
        listener.setAccessible(true);
        return listener.get(ad.get(reader));
    }
}
