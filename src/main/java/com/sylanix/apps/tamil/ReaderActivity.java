/*
 * Shows one chapter of a book as turnable pages, using two PaperView pages inside a ViewAnimator:
 * the new page is drawn into the hidden child and then swapped in with a push animation. The
 * reading position (book, section, chapter, page) and display settings (font size, font face,
 * background theme, orientation) come from intent extras, fall back to SharedPreferences, and are
 * written back on pause and back press. Each chapter load runs in the BMLLoader background task,
 * which paginates a section file for the current screen size and font metrics, and may show an
 * interstitial ad before the page appears. Touches on the page area turn pages or toggle the top
 * menu bar. The drawer lists sections and chapters, and the settings dialog changes font and
 * theme; themes that need background images download them before they are applied.
 */
package com.sylanix.apps.tamil;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.sylanix.apps.tamil.data.BookMeta;
import com.sylanix.apps.tamil.data.SectionMeta;
import com.sylanix.apps.tamil.reader.data.ChapterVO;
import com.sylanix.apps.tamil.reader.data.CommandVO;
import com.sylanix.apps.tamil.reader.engine.PageRenderingEngine;
import com.sylanix.apps.tamil.reader.utils.BookMLReader;
import com.sylanix.apps.tamil.reader.view.PaperView;
import com.sylanix.apps.tamil.utils.ExpandableListAdapter;
import com.sylanix.apps.tamil.utils.IZipFileDownloader;
import com.sylanix.apps.tamil.utils.ZipFileDownloader;
import com.sylanix.apps.tamil.view.ReaderPageGuideDialog;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The activity is its own touch, spinner-selection and click listener. State lives in fields that
 * UI callbacks change. chapterVO is the exception: BMLLoader assigns it on a background thread and
 * it is read only after onPostExecute.
 */
public class ReaderActivity extends AppCompatActivity implements View.OnTouchListener,
        AdapterView.OnItemSelectedListener, View.OnClickListener {

    /**
     * Group index of the drawer section expanded most recently, or -1 before any expansion. The
     * expand listener uses it to collapse the old section so only one stays open.
     */
    private int lastExpandedPosition = -1;

    /**
     * Drawer adapter. After every navigation its section and chapter indices are set to the
     * 1-based sectionId and chapterId so the current chapter stays highlighted.
     */
    private ExpandableListAdapter listAdapter;

    /**
     * Tells the download-completion callback which theme asset to apply afterwards. NONE means a
     * plain download started from the drawer, with nothing applied. It is reset to NONE after
     * success or failure.
     */
    private DOWNLOADABLES downloadable = DOWNLOADABLES.NONE;

    private InterstitialAd interstitialAd;

    /**
     * True when the next chapter load should show an interstitial first. kickAdTimer clears it and
     * adTimerRunnable sets it again after a minute.
     */
    private boolean displayAd;

    private Handler adTimerHandler;

    private Runnable adTimerRunnable;

    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Logs a SELECT_CONTENT analytics event with the given value as its content type, for example
     * "READING_FONT_2" or "READING_MODE_NIGHT".
     */
    private void sendFirebaseEvent(String value) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, value);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }

    private ReaderApplication application;

    private View settingsView;

    private PaperView paperViewRight, paperViewLeft;

    private ViewAnimator viewAnimator;

    /**
     * Drawer-list and book identifier. sectionId and chapterId below are 1-based, and pageId is a
     * 0-based index into the loaded chapter's page list.
     */
    private int bookId;
    private int sectionId = 1;
    private int chapterId = 1;
    private int pageId = 0;

    private BookMeta bookMeta;

    /**
     * One Paint shared by the rendering engine and BookMLReader. setFontFace changes its typeface,
     * so a font change affects both how lines are measured into pages and how they are drawn.
     */
    private Paint paint;

    /**
     * Logical page width in pixels. In the landscape branches it is taken from the raw display
     * height, so it always describes the page as the user will hold it.
     */
    private float screenWidth;

    private float screenHeight;

    /**
     * Derived from physicalFontSize by setFontMetrics and passed to both the rendering engine and
     * the chapter loader.
     */
    private float lineSpacing;
    private float headerFontSize;
    private float titleFontSize;
    private float pageHeadingFontSize;
    private int physicalFontSize;

    /**
     * True means landscape, false means portrait.
     */
    private boolean currentOrientation;

    /**
     * Spinner index from 0 to 6, mapped in order onto the LAYOUT values by setReaderMode and
     * onItemSelected.
     */
    private int currentBackground;

    /**
     * Brightness from 0 to 255 taken from the seek bar. 0 means the user has not set it yet, so
     * the settings dialog seeds the bar from the system brightness instead.
     */
    private int brightnessProgress = 0;

    /**
     * Index from 0 to 4 into the font size resources; any other value falls back to medium in
     * setFontMetrics.
     */
    private int currentFontSize;

    /**
     * 0 selects the default typeface; n greater than 0 selects entry n-1 of the font_names array.
     */
    private int currentFontFace;

    private boolean isMenuShown;

    private PageRenderingEngine renderingEngine;

    /**
     * The paginated chapter. BMLLoader replaces it on each successful load, and page turns,
     * bookmarks and snippets read its page list.
     */
    private ChapterVO chapterVO;

    private AlertDialog readingToolsDialog;

    /**
     * Set when stepping back across a chapter boundary, so that once the previous chapter loads,
     * setPageToPaperView opens its last page instead of the first. It is cleared after use.
     */
    private boolean isSetCurrentPageToLastPage;

    /**
     * True only until the first chapter load after onCreate finishes, so that load keeps the
     * pageId from the intent. Every later load picks page 0 or the last page.
     */
    private boolean isPageInitiatedFromIntent;

    private ExpandableListView menuDataListView;

    private DrawerLayout drawer;

    private LinearLayout menuBarLayout;

    private ProgressDialog progressDialog;

    /**
     * Horizontal travel above which a touch counts as a swipe. It is set to 17% of screenWidth,
     * for example 183.6 px on a 1080 px wide page.
     */
    private float scrollThreshold = 0.0f;

    /**
     * Horizontal travel below which a touch counts as a tap that toggles the menu. It is 4% of
     * screenWidth, for example 43.2 px on a 1080 px wide page.
     */
    private float touchThreshold = 0.0f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_reader);

        application = (ReaderApplication) getApplication();

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");

        // Starts true so the very first chapter load is preceded by an interstitial.
        displayAd = true;

        progressDialog = new ProgressDialog(this);

        adTimerHandler = new Handler();
        // Re-arms the interstitial. kickAdTimer posts it one minute after each ad request.
        adTimerRunnable = new Runnable() {
            @Override
            public void run() {
                displayAd = true;
            }
        };

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        isMenuShown = false;
        isSetCurrentPageToLastPage = false;
        // Protects the intent's pageId from being reset by the first load; setPageToPaperView
        // clears the flag afterwards.
        isPageInitiatedFromIntent = true;
        viewAnimator = findViewById(R.id.page_view_animator);
        // The animator receives every touch on the page area, and onTouch consumes them all.
        viewAnimator.setOnTouchListener(this);

        menuBarLayout = findViewById(R.id.menu_bar);

        paperViewLeft = findViewById(R.id.left_page);
        paperViewRight = findViewById(R.id.right_page);

        // Must run before initPage, because the rendering engine and the chapter loader both size
        // pages from screenWidth and screenHeight.
        setDisplayMetrics();

        SharedPreferences sp = getSharedPreferences(AppConstants.APP_PREF_KEY, Context.MODE_PRIVATE);

        // Book id comes from the intent, then the last-read book, then the field's current value.
        // Section, chapter and page come only from the intent, defaulting to the first page of
        // section 1, chapter 1.
        this.bookId = getIntent().getIntExtra(AppConstants.INTENT_BOOK_ID, sp.getInt(AppConstants.LAST_READ_BOOK, bookId));
        this.sectionId = getIntent().getIntExtra(AppConstants.INTENT_SECTION_ID, 1);
        this.chapterId = getIntent().getIntExtra(AppConstants.INTENT_CHAPTER_ID, 1);
        this.pageId = getIntent().getIntExtra(AppConstants.INTENT_PAGE_ID, 0);

        paint = new Paint();
        paint.setAntiAlias(true);

        // Each display setting is resolved the same way: intent extra first, then the saved
        // last-read value, then the app default.
        this.currentBackground = getIntent().getIntExtra(AppConstants.INTENT_BACKGROUND_ID, sp.getInt(AppConstants.LAST_READ_BACKGROUND, AppConstants.DEFAULT_READ_MODE_INDEX));
        this.currentFontSize = getIntent().getIntExtra(AppConstants.INTENT_FONT_SIZE, sp.getInt(AppConstants.LAST_READ_FONT_SIZE, AppConstants.DEFAULT_FONT_SIZE_INDEX));
        this.currentFontFace = getIntent().getIntExtra(AppConstants.INTENT_FONT_FACE, sp.getInt(AppConstants.LAST_READ_FONT_FACE, AppConstants.DEFAULT_FONT_FACE_INDEX));
        // Replaces the value setDisplayMetrics read earlier, this time falling back to the saved
        // preference. The requested orientation and the screen dimensions were already chosen from
        // the intent alone.
        this.currentOrientation = getIntent().getBooleanExtra(AppConstants.INTENT_SCREEN_ORIENTATION, sp.getBoolean(AppConstants.LAST_READ_ORIENTATION, AppConstants.DEFAULT_SCREEN_ORIENTAION));

        // Saves at once, so the last-read keys and the all-reads list point at the book just
        // opened before any page turn.
        savePagePreferences();

        drawer = findViewById(R.id.drawer_layout);

        // ActionBarDrawerToggle ties together the proper interactions
        // between the sliding drawer and the action bar app icon
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                drawer,         /* DrawerLayout object */
                R.string.app_name,  /* "open drawer" description for accessibility */
                R.string.app_name  /* "close drawer" description for accessibility */
        );
        drawer.setDrawerListener(mDrawerToggle);

        // Users who have already seen the gesture tour get a brief look at the menu bar: it slides
        // in, then hides 750 ms after the slide finishes. First-time users get the tour from
        // hideProgress instead.
        if(application.hasUserShownGestureHelp()) {
            showMenu(0, true);
        }

        loadBannerThumbnail();

        // Builds the reader and starts the first chapter load.
        initPage();
    }

    /**
     * Order matters here. bookMeta must be loaded before the drawer and engine use it. Font
     * metrics and typeface must be set before the engine and the loader read them.
     * initializeChapter starts the asynchronous load, and the settings dialog and button listeners
     * are wired while it runs.
     */
    private void initPage() {

        bookMeta = application.loadMenuData(this, this.bookId);

        // Must precede initializeReaderEngine, which copies these sizes into the engine.
        setFontMetrics();
        setFontFace();

        setDrawerMenuData();

        initializeReaderEngine();
        initializeChapter();

        initSettingPopup();

        findViewById(R.id.btn_menu_navigation_drawer).setOnClickListener(this);
        findViewById(R.id.btn_menu_search).setOnClickListener(this);
        findViewById(R.id.btn_menu_bookmark).setOnClickListener(this);
        findViewById(R.id.btn_menu_rotate).setOnClickListener(this);
        findViewById(R.id.btn_menu_reading_tools).setOnClickListener(this);
        findViewById(R.id.btn_menu_navigation_home).setOnClickListener(this);
        findViewById(R.id.btn_menu_navigation_rate).setOnClickListener(this);
        findViewById(R.id.btn_menu_navigation_mail).setOnClickListener(this);
        findViewById(R.id.btn_menu_navigation_facebook).setOnClickListener(this);
        findViewById(R.id.btn_menu_navigation_more_apps).setOnClickListener(this);
        findViewById(R.id.btn_menu_navigation_download_fonts).setOnClickListener(this);
        findViewById(R.id.btn_menu_navigation_download_themes).setOnClickListener(this);
        findViewById(R.id.btn_menu_help).setOnClickListener(this);
        findViewById(R.id.btn_menu_reset_setting).setOnClickListener(this);
        findViewById(R.id.btn_menu_navigation_last_read).setOnClickListener(this);
        findViewById(R.id.btn_menu_navigation_bookmark).setOnClickListener(this);
    }

    /**
     * Inflates the settings view once. displayReadingToolsUI reuses it for every dialog, so the
     * spinners and seek bar keep their state between openings.
     */
    private void initSettingPopup() {

        settingsView = getLayoutInflater().inflate(R.layout.layout_dialog_menu, null);

        Spinner spinner = settingsView.findViewById(R.id.spinner_mode);

        // The spinner positions are the same indices stored in currentBackground, currentFontFace
        // and currentFontSize.
        spinner.setSelection(currentBackground, false);
        spinner.setOnItemSelectedListener(this);

        spinner = settingsView.findViewById(R.id.spinner_font_face);

        spinner.setSelection(currentFontFace, false);
        spinner.setOnItemSelectedListener(this);

        spinner = settingsView.findViewById(R.id.spinner_font_size);

        spinner.setSelection(currentFontSize, false);
        spinner.setOnItemSelectedListener(this);

        ((SeekBar)settingsView.findViewById(R.id.bar_dialog_menu_brightness)).setMax(255);

        // With no brightness chosen yet, the bar starts at the system brightness setting, or -1 if
        // that setting cannot be read.
        if(brightnessProgress == 0) {

            int currrentBrightnessValue = android.provider.Settings.System.getInt(
                    getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, -1);

            ((SeekBar)settingsView.findViewById(R.id.bar_dialog_menu_brightness)).setProgress(currrentBrightnessValue);
        } else {
            ((SeekBar)settingsView.findViewById(R.id.bar_dialog_menu_brightness)).setProgress(brightnessProgress);
        }

        ((SeekBar)settingsView.findViewById(R.id.bar_dialog_menu_brightness)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                // Only records the value. The window brightness is applied when the finger is
                // lifted.
                brightnessProgress = progresValue;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Applies brightnessProgress once dragging ends, or opens the system permission
                // screen if writing settings is not allowed.
                getBrightnessPermission();
            }
        });
    }

    /**
     * Chooses the orientation from the intent extra alone and derives page dimensions and gesture
     * thresholds from the display metrics. In landscape the raw width and height are swapped:
     * metrics of 1080x1920 give screenWidth 1920 and screenHeight 1080.
     */
    private void setDisplayMetrics() {

        DisplayMetrics metrics = new DisplayMetrics();

        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        this.currentOrientation = getIntent().getBooleanExtra(AppConstants.INTENT_SCREEN_ORIENTATION, AppConstants.DEFAULT_SCREEN_ORIENTAION);

        if(this.currentOrientation) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            this.screenHeight = metrics.widthPixels;
            this.screenWidth = metrics.heightPixels;
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            this.screenHeight = metrics.heightPixels;
            this.screenWidth = metrics.widthPixels;
        }

        // Both thresholds scale with page width, so gestures feel the same on any screen. On a
        // 1080 px page a swipe needs more than 183.6 px of travel and a tap less than 43.2 px.
        this.scrollThreshold = this.screenWidth * 0.17f;
        this.touchThreshold = this.screenWidth * 0.04f;
    }

    /**
     * Builds a new engine from the current font metrics. Text width is 94% of the page and the
     * left margin is 2%; on a 1080 px page that is 1015.2 px of text starting at 21.6 px. Both
     * paper views share this one engine, so later setFontSizes, setLineSpacing and setFontColor
     * calls reach both pages.
     */
    private void initializeReaderEngine() {

        this.renderingEngine = new PageRenderingEngine(paint, lineSpacing, this.titleFontSize, this.headerFontSize, this.physicalFontSize,
                this.pageHeadingFontSize, screenWidth * 0.94f, Color.BLACK, Color.GRAY, screenWidth * 0.02f, 0f,
                this.bookMeta.hasImages);

        this.paperViewLeft.setRenderingEngine(this.renderingEngine);
        this.paperViewRight.setRenderingEngine(this.renderingEngine);

        // Must come after the engine is assigned, because setMode calls
        // renderingEngine.setFontColor. Views are not refreshed here because a chapter load
        // follows.
        this.setReaderMode();
    }

    /**
     * Strips the title and makes the window background transparent, so only the tour bubble layout
     * shows, and pins the dialog to the top with the given horizontal gravity.
     * requestWindowFeature has to run before the dialog is shown.
     */
    private void setDialogPosition(AlertDialog dialog, int gravity) {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        wmlp.gravity = Gravity.TOP | gravity;
    }

    /**
     * First step of the gesture tour. Cancelling this dialog (back press or a touch outside) opens
     * the drawer guide, and cancelling that one opens ReaderPageGuideDialog. The menu bar is shown
     * without auto-hide so the buttons the bubble describes stay visible.
     */
    private void showMenuGuideScreen() {

        showMenu(0, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View helpView = getLayoutInflater().inflate(R.layout.layout_tour_dialog_right, null);

        builder.setView(helpView);

        TextView txt = helpView.findViewById(R.id.txt_tour_dialog);

        txt.setText("Change font size, font style, theme, brightness here.");

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                showDrawerGuideScreen();
            }
        });

        AlertDialog alertDialog = builder.create();

        setDialogPosition(alertDialog, Gravity.RIGHT);

        alertDialog.show();
    }

    /**
     * Second tour step. On cancel it hides the menu bar and shows the final page-gesture guide.
     */
    private void showDrawerGuideScreen() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View helpView = getLayoutInflater().inflate(R.layout.layout_tour_dialog_left, null);

        builder.setView(helpView);

        TextView txt = helpView.findViewById(R.id.txt_tour_dialog);

        txt.setText("Select Bookmarks, Reset Settings, Browse Chapters here.");

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                hideMenu(0);
                ReaderPageGuideDialog pageGuideDialog = new ReaderPageGuideDialog(ReaderActivity.this);
                pageGuideDialog.show();
            }
        });

        AlertDialog alertDialog = builder.create();

        setDialogPosition(alertDialog, Gravity.RIGHT);

        alertDialog.show();
    }

    /**
     * Used by the rotate button after currentOrientation has been flipped. It reads metrics still
     * laid out in the old orientation and swaps them: a portrait 1080x1920 display gives
     * screenWidth 1920 for the new landscape page. It then rebuilds the engine and reloads the
     * chapter. Because the first load has already happened, that reload opens the chapter at page
     * 0.
     */
    private void setScreenOrientation() {

        DisplayMetrics metrics = new DisplayMetrics();

        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        this.screenHeight = metrics.widthPixels;
        this.screenWidth = metrics.heightPixels;

        if(this.currentOrientation) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        initializeReaderEngine();
        initializeChapter();

        hideMenu(0);
    }

    /**
     * Leaves fullscreen so the status bar shows, then slides the bar back to its resting position
     * in 250 ms after the given delay. With autoHide, hideMenu is scheduled 750 ms after the slide
     * ends. isMenuShown is set at once, not when the animation finishes, so a tap during the slide
     * already counts as hiding.
     */
    private void showMenu(long delay, final boolean autoHide) {

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        ObjectAnimator animator = ObjectAnimator.ofFloat(menuBarLayout, View.TRANSLATION_Y, 0f);
        animator.setStartDelay(delay);
        animator.setDuration(250);
        animator.start();
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if(autoHide) {
                    hideMenu(750);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        isMenuShown = true;
    }

    /**
     * Slides the bar up by its own height in 250 ms and returns to fullscreen immediately, even
     * when a delay holds back the slide.
     */
    private void hideMenu(long delay) {

        ObjectAnimator animator = ObjectAnimator.ofFloat(menuBarLayout, View.TRANSLATION_Y, -menuBarLayout.getHeight());
        animator.setStartDelay(delay);
        animator.setDuration(250);
        animator.start();

        isMenuShown = false;

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    /**
     * On API 23 and above, with permission to write system settings, it sets only this window's
     * brightness as a fraction: progress 128 gives 128/255, about 0.50. Without that permission it
     * opens the system screen for granting it to this package. Below API 23 it does nothing.
     */
    private void getBrightnessPermission() {
        // Check if Android M or higher
        if (Build.VERSION.SDK_INT >= 23) {
            if (android.provider.Settings.System.canWrite(this)) {
                WindowManager.LayoutParams params = this.getWindow().getAttributes();
                params.screenBrightness = brightnessProgress / 255.0f;
                this.getWindow().setAttributes(params);
            } else {
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    /**
     * Applies the saved background index without a redraw. An index outside 0 to 6 leaves the
     * background as it is.
     */
    private void setReaderMode() {
        switch (this.currentBackground) {
            case 0:
                this.setMode(LAYOUT.DAY, false);
                break;
            case 1:
                this.setMode(LAYOUT.NIGHT, false);
                break;
            case 2:
                this.setMode(LAYOUT.SEPIA, false);
                break;
            case 3:
                this.setMode(LAYOUT.DARK_GREY, false);
                break;
            case 4:
                this.setMode(LAYOUT.LITE_GREY, false);
                break;
            case 5:
                this.setMode(LAYOUT.GREEN, false);
                break;
            case 6:
                this.setMode(LAYOUT.CLASSIC_PAPER, false);
                break;
        }
    }

    /**
     * Writes the last-read keys and keeps the all-reads list up to date. That list is a
     * "~~"-separated string of records, each "~"-separated as
     * bookId~section~chapter~page~background~fontSize~fontFace~orientation. If this book already
     * has a record it is replaced in place; otherwise a new record is appended. Example: stored
     * "3~1~2~0~0~2~0~false", with bookId 5 at section 2, chapter 1, page 4, becomes that string
     * plus "~~5~2~1~4~…".
     */
    private void savePagePreferences() {

        SharedPreferences sp = getSharedPreferences(AppConstants.APP_PREF_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(AppConstants.LAST_READ_BOOK, this.bookId);
        editor.putInt(AppConstants.LAST_READ_SECTION, this.sectionId);
        editor.putInt(AppConstants.LAST_READ_CHAPTER, this.chapterId);
        editor.putInt(AppConstants.LAST_READ_PAGE, this.pageId);
        editor.putInt(AppConstants.LAST_READ_FONT_SIZE, this.currentFontSize);
        editor.putInt(AppConstants.LAST_READ_FONT_FACE, this.currentFontFace);
        editor.putInt(AppConstants.LAST_READ_BACKGROUND, this.currentBackground);
        editor.putBoolean(AppConstants.LAST_READ_ORIENTATION, this.currentOrientation);

        // An empty preference splits into a single empty entry, which the length check below
        // skips.
        String[] books = sp.getString(AppConstants.APP_PREF_ALL_READS, "").split("~~");

        StringBuffer finalReadBuffer = new StringBuffer();

        boolean hasBookAlreadyRead = false;
        for(int i = 0; i < books.length; i++) {
            if(books[i].length() > 0) {
                String[] bookParts = books[i].split("~");
                // The record's first field is compared as an integer with the current book id.
                if(Integer.parseInt(bookParts[0]) == this.bookId) {
                    hasBookAlreadyRead = true;
                    books[i] = this.bookId + "~" + this.sectionId + "~" + this.chapterId + "~" + this.pageId + "~" + this.currentBackground + "~" + this.currentFontSize + "~" + this.currentFontFace + "~" + this.currentOrientation;
                }
                // The entry at index 0 is written without a leading separator; every later entry
                // gets "~~" before it.
                if(i == 0) {
                    finalReadBuffer.append(books[i]);
                } else {
                    finalReadBuffer.append("~~" + books[i]);
                }
            }
        }

        // The book had no record, so a new one is appended, with a separator only if the buffer
        // already has content.
        if(!hasBookAlreadyRead) {
            String newBook = this.bookId + "~" + this.sectionId + "~" + this.chapterId + "~" + this.pageId + "~" + this.currentBackground + "~" + this.currentFontSize + "~" + this.currentFontFace + "~" + this.currentOrientation;
            if(finalReadBuffer.toString().length() > 0) {
                finalReadBuffer.append("~~" + newBook);
            } else {
                finalReadBuffer.append(newBook);
            }
        }

        editor.putString(AppConstants.APP_PREF_ALL_READS, finalReadBuffer.toString());
        // apply() writes asynchronously. resetPreferences uses commit() instead because it reads
        // the values back at once.
        editor.apply();
    }

    @Override
    public void onBackPressed() {
        // Saves the position before the activity goes, in addition to the save in onPause.
        savePagePreferences();
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // Covers every way of leaving the reader, including launching search, bookmarks or another
        // ReaderActivity.
        savePagePreferences();
        super.onPause();
    }

    /**
     * Each call starts a new BMLLoader task. The page appears in onPostExecute, possibly after an
     * ad.
     */
    private void initializeChapter() {

        new BMLLoader(this).execute();
    }

    /**
     * Font sizes are stored as numeric string resources in dp and converted to pixels for this
     * display. Other sizes are fixed ratios of the body size. For example, 16 dp at density 2.0
     * gives a 32 px body, 16 px line spacing, 48 px title, 40 px header and 24 px page heading.
     */
    private void setFontMetrics() {

        int fontSize;

        switch (this.currentFontSize) {
            case 0:
                fontSize = Integer.parseInt(getResources().getString(R.string.font_size_vsmall));
                break;
            case 1:
                fontSize = Integer.parseInt(getResources().getString(R.string.font_size_small));
                break;
            case 2:
                fontSize = Integer.parseInt(getResources().getString(R.string.font_size_medium));
                break;
            case 3:
                fontSize = Integer.parseInt(getResources().getString(R.string.font_size_large));
                break;
            case 4:
                fontSize = Integer.parseInt(getResources().getString(R.string.font_size_xlarge));
                break;
            default:
                fontSize = Integer.parseInt(getResources().getString(R.string.font_size_medium));
                break;
        }

        // The cast to int truncates, so fractional densities round the body size down.
        this.physicalFontSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fontSize, getResources().getDisplayMetrics());
        this.lineSpacing = 0.5f * this.physicalFontSize;
        this.titleFontSize = 1.5f * this.physicalFontSize;
        this.headerFontSize = 1.25f * this.physicalFontSize;
        this.pageHeadingFontSize = 0.75f * this.physicalFontSize;
    }

    /**
     * Sets the shared Paint's typeface. Index 0 uses the platform default; index n loads
     * font_names[n-1] from the app assets, so index 2 loads the second array entry.
     */
    private void setFontFace() {

        if(this.currentFontFace > 0) {
            String[] fontFaces = getResources().getStringArray(R.array.font_names);
            paint.setTypeface(Typeface.createFromAsset(getAssets(), fontFaces[currentFontFace - 1]));
        } else {
            paint.setTypeface(Typeface.DEFAULT);
        }
    }

    /**
     * X position of the last ACTION_DOWN in the animator's coordinates. handleTouchEvent also uses
     * it to decide which half of the page was tapped.
     */
    private float mDownX = 1f;

    /**
     * diffInXSwipe is down x minus up x, so a positive value means the finger moved left. Travel
     * beyond scrollThreshold is a swipe: left goes to the next page, right to the previous one.
     * Travel below touchThreshold is a tap that toggles the menu bar, unless the drawer is open.
     * Anything in between counts as a tap on the half where the touch began. With a 1080 px page,
     * a diff of 200 turns forward, 20 toggles the menu, and 100 starting at x=300 turns back.
     */
    private void handleTouchEvent(float diffInXSwipe) {

        try {

            if (Math.abs(diffInXSwipe) > this.scrollThreshold) {
                if (diffInXSwipe > 0) {
                    performRightClick();
                } else {
                    performLeftClick();
                }
            } else if(Math.abs(diffInXSwipe) < this.touchThreshold) {
                if(!drawer.isDrawerOpen(Gravity.LEFT)) {
                    if(this.isMenuShown) {
                        this.hideMenu(0);
                    } else {
                        this.showMenu(0, false);
                    }
                }
            } else {
                // Integer division: on a 1080 px animator the left half runs up to and including
                // x=540.
                if(mDownX <= viewAnimator.getWidth()/2) {
                    performLeftClick();
                } else {
                    performRightClick();
                }
            }
        } catch (Exception e) {
            // Any exception from a page turn is logged and swallowed, so the reader keeps whatever
            // state it had reached when the exception was thrown.
            Log.e("BOOK READER V4", "ERROR", e);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        // Masking removes the pointer index bits, so multi-touch actions match the cases below.
        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mDownX = motionEvent.getX();
                break;
            // A cancelled gesture is handled like a lift, using the last reported x.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                float upX = motionEvent.getX();

                handleTouchEvent(mDownX - upX);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            case MotionEvent.ACTION_POINTER_UP:
                break;
            case MotionEvent.ACTION_MOVE:
                break;
        }

        // Consuming every event keeps the rest of the gesture, including ACTION_UP, coming to this
        // listener.
        return true;
    }

    /**
     * settingsView is reused across dialogs. A view can belong to only one parent, so it is
     * detached from the previous dialog's container before the new dialog is built.
     */
    private void displayReadingToolsUI() {

        if(settingsView.getParent() != null) {
            ((ViewGroup) settingsView.getParent()).removeAllViews();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        builder.setView(settingsView);
        readingToolsDialog = builder.create();
        readingToolsDialog.show();
    }

    /**
     * A font face or size change reflows the text, so the chapter is reloaded from page 0. A size
     * change also pushes the new metrics into the shared engine, because the engine only received
     * the old values when it was built. A theme change only recolours and redraws without
     * reloading. currentBackground is updated before setMode, so a theme that first needs a
     * download is still the one saved.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        switch (parent.getId()) {
            case R.id.spinner_font_face:
                this.currentFontFace = position;
                setFontFace();
                this.pageId = 0;
                initializeChapter();
                break;
            case R.id.spinner_font_size:
                this.currentFontSize = position;
                sendFirebaseEvent("READING_FONT_" + this.currentFontSize);
                setFontMetrics();
                renderingEngine.setFontSizes(this.titleFontSize, this.headerFontSize, this.physicalFontSize,
                        this.pageHeadingFontSize);
                renderingEngine.setLineSpacing(this.lineSpacing);
                this.pageId = 0;
                initializeChapter();
                break;
            case R.id.spinner_mode:
                this.currentBackground = position;
                switch (position) {
                    case 0:
                        this.setMode(LAYOUT.DAY, true);
                        sendFirebaseEvent("READING_MODE_DAY");
                        break;
                    case 1:
                        this.setMode(LAYOUT.NIGHT, true);
                        sendFirebaseEvent("READING_MODE_NIGHT");
                        break;
                    case 2:
                        this.setMode(LAYOUT.SEPIA, true);
                        sendFirebaseEvent("READING_MODE_SEPIA");
                        break;
                    case 3:
                        this.setMode(LAYOUT.DARK_GREY, true);
                        sendFirebaseEvent("READING_MODE_DARK_GREY");
                        break;
                    case 4:
                        this.setMode(LAYOUT.LITE_GREY, true);
                        sendFirebaseEvent("READING_MODE_LITE_GREY");
                        break;
                    case 5:
                        this.setMode(LAYOUT.GREEN, true);
                        sendFirebaseEvent("READING_MODE_GREEN");
                        break;
                    case 6:
                        this.setMode(LAYOUT.CLASSIC_PAPER, true);
                        sendFirebaseEvent("READING_MODE_CLASSIC_PAPER");
                        break;
                }
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Bound to forward page turns. The menu bar is hidden first so it does not cover the new page.
     * Exceptions propagate to handleTouchEvent.
     */
    public void performRightClick() throws Exception {

        if(this.isMenuShown) {
            this.hideMenu(0);
        }

        this.postMoveNextPage();
    }

    /**
     * Bound to backward page turns, hiding the menu bar first.
     */
    public void performLeftClick() throws Exception {

        if(this.isMenuShown) {
            this.hideMenu(0);
        }

        this.postMovePrevPage();
    }

    /**
     * Inside a chapter it steps pageId back, draws it into the hidden child and animates it in
     * from the left. The hidden child is (displayed+1)%2, which alternates 0 and 1 with two
     * children. At the first page of section 1, chapter 1 it only shows a toast. Otherwise it
     * moves to the previous chapter, or to the last chapter of the previous section, and sets the
     * flag that opens that chapter at its last page once it loads.
     */
    public void postMovePrevPage() {

        if (this.pageId > 0) {
            this.pageId--;
            // The page is set before the displayed child changes, so the incoming view already
            // holds the new content when the animation starts.
            setPage((PaperView) this.viewAnimator.getChildAt((this.viewAnimator.getDisplayedChild() + 1) % 2));
            this.viewAnimator.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));
            this.viewAnimator.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out));
            this.viewAnimator.setDisplayedChild((this.viewAnimator.getDisplayedChild() + 1) % 2);
        } else if (sectionId == 1 && chapterId == 1) {
            Toast.makeText(this, "You are at beginning of the book", Toast.LENGTH_SHORT).show();
        } else {

            if (this.chapterId == 1) {
                this.sectionId--;
                // For example, going back from section 3, chapter 1 lands on section 2, with
                // chapterId set to the chapter count of sections[1].
                this.chapterId = this.bookMeta.sections[this.sectionId - 1].chapters.length;
                this.pageId = 0;
                this.isSetCurrentPageToLastPage = true;
                initializeChapter();

                // Moves the drawer's expanded group to the new section. expandGroup also fires the
                // expand listener, which updates lastExpandedPosition.
                menuDataListView.collapseGroup(lastExpandedPosition);
                menuDataListView.expandGroup(this.sectionId - 1);
            } else {
                this.chapterId--;
                this.pageId = 0;
                this.isSetCurrentPageToLastPage = true;
                initializeChapter();
            }

            // Update Navigation drawer
            listAdapter.setSectionIndex(this.sectionId);
            // Keeps the drawer highlight on the chapter now being loaded.
            listAdapter.setChapterIndex(this.chapterId);
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Inside a chapter it steps pageId forward into the hidden child with a push-left animation.
     * At the last page of the last chapter of the last section it only shows a toast. Otherwise it
     * opens the next chapter of the section, or chapter 1 of the next section, at page 0.
     */
    public void postMoveNextPage() {

        // Forward is allowed while pageId is below the last index: with 12 pages, turns go up to
        // pageId 11.
        if (this.chapterVO.getPages().size() - 1 > this.pageId) {
            this.pageId++;
            setPage((PaperView) this.viewAnimator.getChildAt((this.viewAnimator.getDisplayedChild() + 1) % 2));
            this.viewAnimator.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
            this.viewAnimator.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
            this.viewAnimator.setDisplayedChild((this.viewAnimator.getDisplayedChild() + 1) % 2);
        } else if (this.sectionId == this.bookMeta.sections.length &&
                this.chapterId == this.bookMeta.sections[this.sectionId - 1].chapters.length){
            Toast.makeText(this, "You are at end of the book", Toast.LENGTH_SHORT).show();
        } else {
            if (this.chapterId < this.bookMeta.sections[this.sectionId - 1].chapters.length) {
                this.chapterId++;
                this.pageId = 0;
                initializeChapter();
            } else {
                this.sectionId++;
                this.chapterId = 1;
                this.pageId = 0;
                initializeChapter();

                // Crossing into a new section collapses the old drawer group and expands the new
                // one.
                menuDataListView.collapseGroup(lastExpandedPosition);
                menuDataListView.expandGroup(this.sectionId - 1);
            }

            // Update Navigation drawer
            listAdapter.setSectionIndex(this.sectionId);
            // Keeps the drawer highlight on the chapter now being loaded.
            listAdapter.setChapterIndex(this.chapterId);
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds the drawer from bookMeta. There is one group per section, and each group's chapter
     * titles are stored under the section's 0-based position. Tapping a chapter converts the
     * 0-based group and child positions to 1-based ids and reloads. pageId is not touched here,
     * because after the first load setPageToPaperView always opens a tapped chapter at page 0.
     */
    private void setDrawerMenuData() {

        List<String> sections = new ArrayList<>();
        HashMap<Integer, List<String>> chapters = new HashMap<Integer, List<String>>();

        List<String> chapterTitles;

        for (SectionMeta sectionMeta : this.bookMeta.sections) {
            sections.add(sectionMeta.title);
            chapterTitles = new ArrayList<String>();
            for (int i = 0; i < sectionMeta.chapters.length; i++) {
                chapterTitles.add(sectionMeta.chapters[i]);
            }
            chapters.put(sections.size() - 1, chapterTitles);
        }

        menuDataListView = findViewById(R.id.exp_list_view);

        listAdapter = new ExpandableListAdapter(this, sections, chapters, this.sectionId,  this.chapterId);

        menuDataListView.setAdapter(listAdapter);

        menuDataListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Group 0, child 2 becomes section 1, chapter 3.
                sectionId = groupPosition + 1;
                chapterId = childPosition + 1;
                initializeChapter();

                drawer.closeDrawers();

                listAdapter.setSectionIndex(sectionId);
                listAdapter.setChapterIndex(chapterId);

                listAdapter.notifyDataSetChanged();

                // Hides the menu bar after a chapter pick, but only once the gesture tour has been
                // seen.
                if(application.hasUserShownGestureHelp()) {
                    hideMenu(0);
                }

                // Returning false leaves the click unconsumed, so the list's default handling
                // still runs.
                return false;
            }
        });

        // Keep only one section expanded at a time
        menuDataListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            public void onGroupExpand(int groupPosition) {

                // Collapses the previously open section when a different one expands; re-expanding
                // the same group leaves it alone.
                if (lastExpandedPosition != -1
                        && groupPosition != lastExpandedPosition) {
                    menuDataListView.collapseGroup(lastExpandedPosition);
                }

                lastExpandedPosition = groupPosition;
            }
        });

        // Opens the current section on start, which also records it in lastExpandedPosition
        // through the listener above.
        menuDataListView.expandGroup(this.sectionId - 1);

        View headerView = getLayoutInflater().inflate(R.layout.menu_header_fragment, null);
        menuDataListView.addHeaderView(headerView);

        View footerView = getLayoutInflater().inflate(R.layout.menu_footer_fragment, null);
        menuDataListView.addFooterView(footerView);
    }

    /**
     * Dispatches the menu bar and drawer buttons. Downloads started from the drawer set
     * downloadable to NONE, so nothing is applied when they finish. Rotate flips the orientation
     * flag from the currently requested orientation and rebuilds the layout.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.btn_menu_bookmark:
                this.bookmarkPage();
                break;
            case R.id.btn_menu_help:

                // The help dialog offers the same three external actions as the drawer's rate,
                // mail and more-apps buttons.
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
                builder.setTitle("உங்கள் மேலான உதவி!");
                builder.setMessage("தாங்கள் தயவுகூர்ந்து கீழ்கண்ட வழிகளில் எனக்கு உதவி செய்யவும். எனது செயலிக்கு 5 நட்சத்திர மதிப்பிடலாம், அல்லது தங்கள் கருத்துக்களை மின்னஞ்சல் மூலம் தெரிவிக்கலாம், அல்லது எனது பிற செயலிகளை பதிவிறக்கம் செய்து உபயோகிக்கலாம்.");
                builder.setPositiveButton("செயலியை மதிப்பிடுங்கள்", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("market://details?id=" + getPackageName()));
                        startActivity(i);
                    }
                });
                builder.setNeutralButton("கருத்துக்களை அனுப்புங்கள்", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto","support@books.example", null));
                        i.putExtra(Intent.EXTRA_SUBJECT, "Reg: " + getResources().getString(R.string.app_name) + " - Suggestions");
                        i.putExtra(Intent.EXTRA_TEXT   , "Hi Author, \n");
                        startActivity(i);

                    }
                });
                builder.setNegativeButton("எமது பிற செயலிகள்", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("market://search?q=pub:Example+Publisher"));
                        startActivity(i);
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }
                });
                AlertDialog helpDialog = builder.create();
                helpDialog.show();
                break;
            case R.id.btn_menu_navigation_bookmark:
                Intent bookmarksIntent = new Intent(this, BookmarksActivity.class);
                startActivity(bookmarksIntent);
                break;
            case R.id.btn_menu_navigation_download_fonts:
                downloadable = DOWNLOADABLES.NONE;
                downloadAssets(true);
                break;
            case R.id.btn_menu_navigation_download_themes:
                downloadable = DOWNLOADABLES.NONE;
                downloadAssets(false);
                break;
            case R.id.btn_menu_navigation_drawer:
                if (drawer.isDrawerOpen(Gravity.LEFT)) {
                    drawer.closeDrawers();
                } else {
                    drawer.openDrawer(Gravity.LEFT);
                }
                break;
            case R.id.btn_menu_navigation_facebook:
                Intent facebookIntent = newFacebookIntent(getPackageManager(), "https://www.facebook.com/exampleapp");
                startActivity(facebookIntent);
                break;
            case R.id.btn_menu_navigation_home:
                Intent homeIntent = new Intent(this, LaunchActivity.class);
                // CLEAR_TOP returns to an existing LaunchActivity in the task instead of stacking
                // another one.
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(homeIntent);
                break;
            case R.id.btn_menu_navigation_last_read:
                this.openLastReadPage();
                break;
            case R.id.btn_menu_navigation_mail:
                Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto","support@books.example", null));
                mailIntent.putExtra(Intent.EXTRA_SUBJECT, "Reg: " + getResources().getString(R.string.app_name) + " - Suggestions");
                mailIntent.putExtra(Intent.EXTRA_TEXT   , "Hi Author, \n");
                startActivity(mailIntent);
                break;
            case R.id.btn_menu_navigation_more_apps:
                Intent moreAppsIntent = new Intent(Intent.ACTION_VIEW);
                moreAppsIntent.setData(Uri.parse("market://search?q=pub:Example+Publisher"));
                startActivity(moreAppsIntent);
                break;
            case R.id.btn_menu_navigation_rate:
                Intent rateIntent = new Intent(Intent.ACTION_VIEW);
                rateIntent.setData(Uri.parse("market://details?id=" + getPackageName()));
                startActivity(rateIntent);
                break;
            case R.id.btn_menu_reading_tools:
                displayReadingToolsUI();
                break;
            case R.id.btn_menu_reset_setting:
                resetPreferences();
                break;
            case R.id.btn_menu_rotate:

                // Any requested orientation other than landscape, including unspecified, switches
                // to landscape.
                if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    this.currentOrientation = false;
                } else {
                    this.currentOrientation = true;
                }

                setScreenOrientation();
                break;
            case R.id.btn_menu_search:
                askUserForSearchTerm();
                break;
        }
    }

    /**
     * Returns a VIEW intent for the page. If the Facebook app package is installed and enabled,
     * the URL is wrapped in that app's deep-link form so the app opens it. If the package is
     * missing, NameNotFoundException is ignored and the plain web URL is used.
     */
    public static Intent newFacebookIntent(PackageManager pm, String url) {
        Uri uri = Uri.parse(url);
        try {
            ApplicationInfo applicationInfo = pm.getApplicationInfo("com.facebook.katana", 0);
            if (applicationInfo.enabled) {
                uri = Uri.parse("fb://facewebmodal/f?href=" + url);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /**
     * Runs after each chapter load. It picks the page to open, draws it into paperViewLeft, makes
     * child 0 the displayed child, and redraws. If no chapter has ever loaded, nothing is drawn,
     * but the first-load flag is still cleared.
     */
    private void setPageToPaperView() {
        if(this.chapterVO != null) {

            // After the first load, the page is either the last one (when stepping backward into
            // this chapter) or 0. For a 12-page chapter the last page is pageId 11.
            if(!this.isPageInitiatedFromIntent) {
                if (isSetCurrentPageToLastPage) {
                    pageId = chapterVO.getPages().size() - 1;
                    isSetCurrentPageToLastPage = false;
                } else {
                    pageId = 0;
                }
            }

            setPage(paperViewLeft);

            // With two children, (1+1)%2 is 0, so this always returns to child 0 without an
            // animation choice.
            if (this.viewAnimator.getDisplayedChild() != 0) {
                this.viewAnimator.setDisplayedChild((this.viewAnimator.getDisplayedChild() + 1) % 2);
            }

            refreshViews();
        }

        if(this.isPageInitiatedFromIntent) {
            this.isPageInitiatedFromIntent = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen stays on while the reader is in the foreground; onStop clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Forces both pages to redraw, for example after the engine's colours change.
     */
    private void refreshViews() {

        this.paperViewLeft.invalidate();
        this.paperViewRight.invalidate();
    }

    /**
     * The page counter is 1-based for display: pageId 0 in a 12-page chapter shows as page 1 of
     * 12.
     */
    private void setPage(PaperView paperView) {

        paperView.setTotalPages(this.chapterVO.getPages().size());
        paperView.setCurrentPage(this.pageId + 1);
        paperView.setPageVO(this.chapterVO.getPages().get(this.pageId));
    }

    /**
     * Adds the current page to a "~~"-separated list of bookmarks. Each record is
     * bookId~sectionId~sectionTitle~chapterId~chapterTitle~pageId~background~fontSize~fontFace~orientation~snippet,
     * where the titles come from bookMeta and the snippet from getFirstTwoLinesInPageContent. At
     * most ten are kept: at ten or more entries the oldest is dropped by shifting left, and the
     * new record takes the last slot.
     */
    private void bookmarkPage() {

        SharedPreferences sp = getSharedPreferences(AppConstants.APP_PREF_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        String favoriteStr = sp.getString(AppConstants.APP_PREF_BOOKMARKS, "");
        String[] favorites = favoriteStr.split("~~");

        // Example: with ten stored, entries 1 to 9 move to slots 0 to 8, the new record goes in
        // slot 9, and the count stays ten.
        if(favorites.length >= 10) {
            for(int i = 0; i < favorites.length - 1; i++) {
                favorites[i] = favorites[i + 1];
            }
            favorites[favorites.length - 1] = this.bookId + "~" + this.sectionId + "~" + this.bookMeta.sections[this.sectionId-1].title + "~" + this.chapterId + "~" + this.bookMeta.sections[this.sectionId-1].chapters[this.chapterId-1] +
                    "~" + this.pageId + "~" + this.currentBackground + "~" + this.currentFontSize + "~" + this.currentFontFace + "~" + this.currentOrientation + "~" + this.getFirstTwoLinesInPageContent();

            favoriteStr = "";

            for(int i = 0; i < favorites.length; i++) {
                favoriteStr += "~~" + favorites[i];
            }

            // Each entry was prefixed with "~~" while joining, so the first two characters are
            // removed.
            favoriteStr = favoriteStr.substring(2);
        } else {
            // Below ten entries the new record is appended after a "~~" separator.
            favoriteStr += ("~~" + this.bookId + "~" + this.sectionId + "~" + this.bookMeta.sections[this.sectionId-1].title + "~" + this.chapterId + "~" + this.bookMeta.sections[this.sectionId-1].chapters[this.chapterId-1] +
                    "~" + this.pageId + "~" + this.currentBackground + "~" + this.currentFontSize + "~" + this.currentFontFace + "~" + this.currentOrientation + "~" + this.getFirstTwoLinesInPageContent());
        }

        editor.putString(AppConstants.APP_PREF_BOOKMARKS, favoriteStr);
        editor.apply();

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        builder.setTitle("Bookmarks");
        builder.setMessage("The page has been added to your favorites list.");
        builder.setPositiveButton("OK", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Restarts ReaderActivity with CLEAR_TOP, taking every extra from the saved last-read keys.
     * The book falls back to the current bookId and the position to section 1, chapter 1, page 0.
     * From a click handler runOnUiThread runs the body at once. The extras are read before this
     * activity's onPause saves again, so the new activity opens what was stored at click time.
     */
    private void openLastReadPage() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sp = getSharedPreferences(AppConstants.APP_PREF_KEY, Context.MODE_PRIVATE);

                Intent i = new Intent(ReaderActivity.this, ReaderActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                i.putExtra(AppConstants.INTENT_BOOK_ID, sp.getInt(AppConstants.LAST_READ_BOOK, bookId));
                i.putExtra(AppConstants.INTENT_SECTION_ID, sp.getInt(AppConstants.LAST_READ_SECTION, 1));
                i.putExtra(AppConstants.INTENT_CHAPTER_ID, sp.getInt(AppConstants.LAST_READ_CHAPTER, 1));
                i.putExtra(AppConstants.INTENT_PAGE_ID, sp.getInt(AppConstants.LAST_READ_PAGE, 0));
                i.putExtra(AppConstants.INTENT_FONT_SIZE, sp.getInt(AppConstants.LAST_READ_FONT_SIZE, AppConstants.DEFAULT_FONT_SIZE_INDEX));
                i.putExtra(AppConstants.INTENT_FONT_FACE, sp.getInt(AppConstants.LAST_READ_FONT_FACE, AppConstants.DEFAULT_FONT_FACE_INDEX));
                i.putExtra(AppConstants.INTENT_BACKGROUND_ID, sp.getInt(AppConstants.LAST_READ_BACKGROUND, AppConstants.DEFAULT_READ_MODE_INDEX));
                i.putExtra(AppConstants.INTENT_SCREEN_ORIENTATION, sp.getBoolean(AppConstants.LAST_READ_ORIENTATION, AppConstants.DEFAULT_SCREEN_ORIENTAION));
                startActivity(i);
            }
        });
    }

    /**
     * After confirmation it resets the saved chapter, page, font size, font face, background and
     * orientation to defaults; the saved book and section are kept. commit() writes synchronously,
     * so openLastReadPage, triggered from the confirmation OK, reads the defaults.
     */
    private void resetPreferences() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        builder.setTitle("Reset Page Settings");
        builder.setMessage("Do you want to reset the settings to default?");
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences sp = getSharedPreferences(AppConstants.APP_PREF_KEY, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt(AppConstants.LAST_READ_CHAPTER, 1);
                editor.putInt(AppConstants.LAST_READ_PAGE, 0);
                editor.putInt(AppConstants.LAST_READ_FONT_SIZE, AppConstants.DEFAULT_FONT_SIZE_INDEX);
                editor.putInt(AppConstants.LAST_READ_FONT_FACE, AppConstants.DEFAULT_FONT_FACE_INDEX);
                editor.putInt(AppConstants.LAST_READ_BACKGROUND, AppConstants.DEFAULT_READ_MODE_INDEX);
                editor.putBoolean(AppConstants.LAST_READ_ORIENTATION, AppConstants.DEFAULT_SCREEN_ORIENTAION);
                editor.commit();

                AlertDialog.Builder builder = new AlertDialog.Builder(ReaderActivity.this, R.style.DialogTheme);
                builder.setMessage("Settings have been successfully reset to default.");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Reopens the reader with the reset values.
                        openLastReadPage();
                    }
                }); AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });
        builder.setNegativeButton("NO", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Concatenates the text of the current page's paragraph commands in order and stops after the
     * paragraph that takes the total past 256 characters. The result can therefore be longer than
     * 256, and it is empty when the page has no paragraphs.
     */
    private String getFirstTwoLinesInPageContent() {

        List<CommandVO> commands = this.chapterVO.getPages().get(this.pageId).getCommands();

        String content = "";

        for (int i = 0; i < commands.size(); i++) {
            CommandVO command = commands.get(i);

            if (command.commandType == CommandVO.COMMAND_TYPE.PARAGRAPH) {
                content += command.script;

                if (content.length() > 256) {
                    break;
                }
            }
        }

        return content;
    }

    /**
     * Configures the single shared ProgressDialog on the UI thread: a horizontal bar with the
     * given message for downloads, or a spinner with a fixed wait message for chapter loads. It is
     * not cancelable, so it stays up until hideProgress. The same dialog is handed to
     * ZipFileDownloader.
     */
    private void showProgress(final boolean isDownload, final String downloadMessage) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isDownload) {
                    progressDialog.setMessage(downloadMessage);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                } else {
                    progressDialog.setMessage("சற்று காத்திருக்கவும்..");
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                }

                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        });
    }

    /**
     * Dismisses the shared progress dialog on the UI thread. It ignores IllegalArgumentException,
     * which dismiss can throw when the dialog's window is no longer attached.
     */
    private void hideProgress() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (IllegalArgumentException e) {

                }

                // hideProgress runs after every chapter load and download, so the first of these
                // to finish marks the tour as seen and starts it.
                boolean hasMenuHelpDialogShown = application.hasUserShownGestureHelp();

                if(!hasMenuHelpDialogShown) {
                    application.userHadShownGesturesHelp();
                    showMenuGuideScreen();
                }
            }
        });
    }

    /**
     * Loads and paginates one chapter off the UI thread, reading sectionId, chapterId, bookId and
     * the font metrics from the activity as they are when it runs.
     */
    private class BMLLoader extends AsyncTask<String, Void, Boolean> {

        private Context mContext;

        public BMLLoader(Context context){
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            // Shows the spinner-style wait dialog before the background work starts.
            showProgress(false, "");
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                BookMLReader bookMLReader = new BookMLReader();

                // The packaged book is read from the app assets as "section<N>.bml" through the
                // AssetManager. Any other book is read from "<filesDir>/<bookId>/section<N>.bml"
                // with no AssetManager. Either way the page area is 94% of the width by 96% of the
                // height, for example 1015.2 x 1843.2 px on 1080x1920.
                if (bookId == AppConstants.PACKAGED_BOOK_ID) {
                    bookMLReader.init("section" + sectionId + ".bml");

                    chapterVO = bookMLReader.loadChapter(chapterId, mContext.getAssets(),
                            paint, screenWidth * 0.94f,
                            screenHeight * 0.96f, ReaderActivity.this.titleFontSize,
                            ReaderActivity.this.headerFontSize, ReaderActivity.this.physicalFontSize,
                            ReaderActivity.this.pageHeadingFontSize, lineSpacing, application.getImageContentPath() + "/"
                    );
                } else {
                    bookMLReader.init(getFilesDir().getAbsolutePath() + "/" + bookId + "/section" + sectionId + ".bml");
                    chapterVO = bookMLReader.loadChapter(chapterId, null,
                            paint, screenWidth * 0.94f,
                            screenHeight * 0.96f,
                            ReaderActivity.this.titleFontSize, ReaderActivity.this.headerFontSize,
                            ReaderActivity.this.physicalFontSize,
                            ReaderActivity.this.pageHeadingFontSize, lineSpacing,
                            application.getImageContentPath() + "/"
                    );
                }
            } catch (Exception e) {
                // On failure chapterVO is not reassigned, so it still holds the previous chapter,
                // or null before the first load. The returned value is not used.
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {

            // When an ad is due, the progress dialog stays up and the page is shown only after the
            // ad fails to load or is closed. Otherwise the page appears at once.
            if(displayAd) {
                loadInterstitalAd();
            } else {
                hideProgress();
                setPageToPaperView();
            }
        }
    }

    /**
     * Replaces the listener on each request so the ad's outcome leads to the page display. A
     * loaded ad is shown immediately; a failed or closed ad dismisses the progress dialog and
     * shows the page. The ad timer starts when the request is made, not when the ad closes.
     */
    private void loadInterstitalAd() {

        AdRequest adRequest = new AdRequest.Builder()
                .build();

        this.interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                interstitialAd.show();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);

                hideProgress();
                setPageToPaperView();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();

                hideProgress();
                setPageToPaperView();
            }
        });

        this.interstitialAd.loadAd(adRequest);

        kickAdTimer();
    }

    /**
     * Suppresses interstitials for 60 000 ms. Removing any pending runnable first restarts the
     * full minute, so chapter loads within that minute skip the ad.
     */
    private void kickAdTimer() {
        displayAd = false;
        adTimerHandler.removeCallbacks(adTimerRunnable);
        adTimerHandler.postDelayed(adTimerRunnable, 1000 * 60);
    }

    /**
     * Tells assetDownloaded what to apply once a download finishes.
     */
    private enum DOWNLOADABLES {
        NONE,LAYOUT_DARK_GREY, LAYOUT_LITE_GREY, LAYOUT_GREEN, LAYOUT_CLASSIC_PAPER, FONT_1, FONT_2, FONT_3, FONT_4
    }

    /**
     * Declaration order matches the mode spinner's indices 0 to 6.
     */
    private enum LAYOUT {
        DAY, NIGHT, SEPIA, DARK_GREY, LITE_GREY, GREEN, CLASSIC_PAPER
    }

    /**
     * Day, night and sepia are plain colours. The other three themes use a downloaded background
     * image on API 16 and above, where View.setBackground exists, and a solid colour below that.
     * If the image is missing, the settings dialog is closed, the theme is recorded in
     * downloadable and its zip is downloaded; the method returns without recolouring, and
     * assetDownloaded applies the theme later. The classic paper theme uses the image file named
     * bg_sepia.png.
     */
    private void setMode(LAYOUT theme, boolean refreshViews) {

        RelativeLayout rootLayout = findViewById(R.id.root_layout);

        switch (theme) {
            case DAY:
                rootLayout.setBackgroundColor(Color.WHITE);
                renderingEngine.setFontColor(Color.BLACK, Color.GRAY);
                break;
            case NIGHT:
                rootLayout.setBackgroundColor(Color.BLACK);
                renderingEngine.setFontColor(Color.WHITE, Color.GRAY);
                break;
            case SEPIA:
                rootLayout.setBackgroundColor(Color.argb(255, 233, 216, 188));
                // The second colour passed to setFontColor differs per theme.
                renderingEngine.setFontColor(Color.argb(255, 89, 65, 43), Color.BLACK);
                break;
            case DARK_GREY:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    if(!application.hasLocalAssetFile(getFilesDir().getAbsolutePath(), "bg_dark_grey.png")) {
                        if(readingToolsDialog != null && readingToolsDialog.isShowing()) {
                            readingToolsDialog.dismiss();
                        }

                        downloadable = DOWNLOADABLES.LAYOUT_DARK_GREY;
                        downloadAssets(false);
                        return;
                    }

                    rootLayout.setBackground(getBgDrawable("bg_dark_grey.png"));
                } else {
                    rootLayout.setBackgroundColor(Color.argb(255, 51, 46, 43));
                }
                renderingEngine.setFontColor(Color.argb(255, 149, 147, 143), Color.argb(255, 113, 110, 106));
                break;
            case LITE_GREY:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    if(!application.hasLocalAssetFile(getFilesDir().getAbsolutePath(), "bg_lite_grey.png")) {
                        if(readingToolsDialog != null && readingToolsDialog.isShowing()) {
                            readingToolsDialog.dismiss();
                        }

                        downloadable = DOWNLOADABLES.LAYOUT_LITE_GREY;
                        downloadAssets(false);
                        return;
                    }

                    rootLayout.setBackground(getBgDrawable("bg_lite_grey.png"));
                } else {
                    rootLayout.setBackgroundColor(Color.argb(255, 204, 196, 190));
                }
                renderingEngine.setFontColor(Color.argb(255, 53, 47, 39), Color.argb(255, 119, 113, 105));
                break;
            case GREEN:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    if (!application.hasLocalAssetFile(getFilesDir().getAbsolutePath(), "bg_green.png")) {
                        if(readingToolsDialog != null && readingToolsDialog.isShowing()) {
                            readingToolsDialog.dismiss();
                        }

                        downloadable = DOWNLOADABLES.LAYOUT_GREEN;
                        downloadAssets(false);
                        return;
                    }

                    rootLayout.setBackground(getBgDrawable("bg_green.png"));
                } else {
                    rootLayout.setBackgroundColor(Color.argb(255, 199, 232, 199));
                }
                renderingEngine.setFontColor(Color.argb(255, 44, 42, 44), Color.argb(255, 122, 135, 122));
                break;
            case CLASSIC_PAPER:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    if (!application.hasLocalAssetFile(getFilesDir().getAbsolutePath(), "bg_sepia.png")) {
                        if(readingToolsDialog != null && readingToolsDialog.isShowing()) {
                            readingToolsDialog.dismiss();
                        }

                        downloadable = DOWNLOADABLES.LAYOUT_CLASSIC_PAPER;
                        downloadAssets(false);
                        return;
                    }

                    rootLayout.setBackground(getBgDrawable("bg_sepia.png"));
                } else {
                    rootLayout.setBackgroundColor(Color.argb(255, 212, 192, 157));
                }
                renderingEngine.setFontColor(Color.argb(255,69, 55, 50), Color.argb(255, 118, 108, 93));
                break;
            default:
                break;
        }

        // Redraws only when asked; setReaderMode passes false because a chapter load will draw the
        // pages anyway.
        if(refreshViews) {
            this.refreshViews();
        }
    }

    /**
     * Builds a drawable from the named file in the app's files directory. On any error it prints
     * the stack trace and returns null, which setBackground then receives.
     */
    private Drawable getBgDrawable(String imageName) {

        Drawable d = null;

        try {
            FileInputStream imageStream = new FileInputStream(new File(getFilesDir().getAbsolutePath() + "/" + imageName));
            d = Drawable.createFromStream(imageStream, null);
            imageStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return d;
    }

    /**
     * Without a connection it shows a message and nothing else. Otherwise it starts
     * ZipFileDownloader with the zip name, size value and shared progress dialog. The URL is the
     * fonts zip, the background zip matching downloadable, or the full background bundle when
     * downloadable is NONE. The progress dialog is shown right after the download starts.
     */
    private void downloadAssets(boolean isFonts) {

        if(AppConstants.isOnline(this)) {
            ZipFileDownloader dl = new ZipFileDownloader(this, isFonts ? "fonts.zip" : "bg.zip", isFonts ? 143360 : 1730000, "",
                    progressDialog, new IZipFileDownloader() {
                @Override
                public void zipFileDownloadCompleted() {
                    hideProgress();
                    showDialog("பதிவிறக்கம் முழுவதுமாக முடிவடைந்தது.");

                    // Only downloads started by a theme selection apply something afterwards;
                    // drawer-started downloads stop at the message.
                    if(downloadable != DOWNLOADABLES.NONE) {
                        assetDownloaded();
                        downloadable = DOWNLOADABLES.NONE;
                    }
                }

                @Override
                public void zipFileFailed() {
                    hideProgress();
                    showDialog("தயவு செய்து தங்களது இன்டர்நெட்டை சரி பார்க்கவும்.");
                    // A failed download clears the pending theme, so nothing is applied later and
                    // the background stays unchanged.
                    downloadable = DOWNLOADABLES.NONE;
                }
            });

            if(isFonts) {
                dl.execute("https://books.example/store/books/fonts.zip");
                showProgress(true, "எழுத்துருக்கள் முதல் முறையாக பதிவிறக்கம் செய்யப்படுகிறது, சற்று காத்திருக்கவும்.");
            } else {
                if(downloadable == DOWNLOADABLES.LAYOUT_DARK_GREY) {
                    dl.execute("https://books.example/store/books/bg_dark_grey.zip");
                    showProgress(true, "Black Background முதல் முறையாக பதிவிறக்கம் செய்யப்படுகிறது, சற்று காத்திருக்கவும்.");
                } else if(downloadable == DOWNLOADABLES.LAYOUT_CLASSIC_PAPER) {
                    dl.execute("https://books.example/store/books/bg_sepia.zip");
                    showProgress(true, "Paper Background முதல் முறையாக பதிவிறக்கம் செய்யப்படுகிறது, சற்று காத்திருக்கவும்.");
                } else if(downloadable == DOWNLOADABLES.LAYOUT_GREEN) {
                    dl.execute("https://books.example/store/books/bg_green.zip");
                    showProgress(true, "Green Background முதல் முறையாக பதிவிறக்கம் செய்யப்படுகிறது, சற்று காத்திருக்கவும்.");
                } else if(downloadable == DOWNLOADABLES.LAYOUT_LITE_GREY) {
                    dl.execute("https://books.example/store/books/bg_lite_grey.zip");
                    showProgress(true, "Grey Background முதல் முறையாக பதிவிறக்கம் செய்யப்படுகிறது, சற்று காத்திருக்கவும்.");
                } else {
                    dl.execute("https://books.example/store/books/bg.zip");
                    showProgress(true, "Backgrounds பதிவிறக்கம் செய்யப்படுகிறது, சற்று காத்திருக்கவும்.");
                }
            }

        } else {
            showDialog("தயவு செய்து தங்களது இன்டர்நெட்டை சரி பார்க்கவும்.");
        }
    }

    /**
     * Applies what the finished download was for. Themes set the background image and text colours
     * that setMode would have set; the views are not invalidated here, so the new text colour
     * shows at the next redraw. The font cases re-typeface the Paint and reload the chapter from
     * page 0. NONE matches no case and does nothing.
     */
    private void assetDownloaded() {

        switch (downloadable) {
            case LAYOUT_CLASSIC_PAPER:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    findViewById(R.id.root_layout).setBackground(getBgDrawable("bg_sepia.png"));
                    renderingEngine.setFontColor(Color.argb(255, 69, 55, 50), Color.argb(255, 118, 108, 93));
                }
                break;
            case LAYOUT_DARK_GREY:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    findViewById(R.id.root_layout).setBackground(getBgDrawable("bg_dark_grey.png"));
                    renderingEngine.setFontColor(Color.argb(255, 149, 147, 143), Color.argb(255, 113, 110, 106));
                }
                break;
            case LAYOUT_GREEN:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    findViewById(R.id.root_layout).setBackground(getBgDrawable("bg_green.png"));
                    renderingEngine.setFontColor(Color.argb(255, 44, 42, 44), Color.argb(255, 122, 135, 122));
                }
                break;
            case LAYOUT_LITE_GREY:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    findViewById(R.id.root_layout).setBackground(getBgDrawable("bg_lite_grey.png"));
                    renderingEngine.setFontColor(Color.argb(255, 53, 47, 39), Color.argb(255, 119, 113, 105));
                }
                break;
            case FONT_1:
            case FONT_2:
            case FONT_3:
            case FONT_4:
                setFontFace();
                this.pageId = 0;
                initializeChapter();
                break;
        }
    }

    /**
     * Posts a single-button message dialog to the UI thread, so it can be called from download
     * callbacks as well as from UI code.
     */
    private void showDialog(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AlertDialog.Builder builder = new AlertDialog.Builder(ReaderActivity.this, R.style.DialogTheme);
                builder.setMessage(message);
                builder.setPositiveButton("Ok", null); AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });
    }

    /**
     * Initialises the process-wide ImageLoader only once, then loads the book's banner by bookId
     * with memory and disk caching, falling back to a placeholder image on failure. The title and
     * publication text come from the application's current book data.
     */
    private void loadBannerThumbnail() {

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(ReaderActivity.this).build();
        ImageLoader imageLoader = ImageLoader.getInstance();

        if(!imageLoader.isInited()) {
            imageLoader.init(config);
        }

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .showImageOnFail(R.drawable.no_image)
                .build();

        imageLoader.displayImage("https://books.example/store/books/" + this.bookId + ".png", (ImageView) findViewById(R.id.img_menu_banner), options);

        TextView titleView = findViewById(R.id.txt_book_title);
        titleView.setText(this.application.bookData.title);

        TextView yearView = findViewById(R.id.txt_book_year);
        yearView.setText(this.application.bookData.published);
    }

    /**
     * Asks for a search term. Only the positive button starts a search; dismissing the dialog does
     * nothing.
     */
    private void askUserForSearchTerm() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);

        View searchDialogView = getLayoutInflater().inflate(R.layout.dialog_search_term, null);
        builder.setView(searchDialogView);

        final EditText editText = searchDialogView.findViewById(R.id.edt_txt_search_term);

        builder.setTitle("புத்தக தேடல்");
        builder.setMessage("தங்கள் தேடலை ஆங்கிலம் மற்றும் தமிழில் தொடரலாம்.");
        builder.setPositiveButton("தேடு", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                startSearch(editText.getText().toString());
            }
        }); AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Needs at least four characters, counted as Java UTF-16 chars: "abc" is rejected with a
     * message, and "abcd" opens BookSearchActivity with the term in the "KEYWORD" extra. A Tamil
     * letter with a vowel sign counts as more than one char.
     */
    private void startSearch(String keyword) {

        if(keyword == null || keyword.length() < 4) {
            showDialog("குறைந்தபட்சம் நான்கு எழுத்துக்களாவது (தமிழ் அல்லது ஆங்கிலம்) தரவும்.");
        } else {
            Intent i = new Intent(ReaderActivity.this, BookSearchActivity.class);
            i.putExtra("KEYWORD", keyword);
            startActivity(i);
        }
    }
}
