/*
 * Runs the app's home screen: a tabbed pager of store categories with a banner ad, an options menu
 * and several dialogs. On creation it loads the catalogue, reading the saved store.json when one
 * exists, and builds one CategoryFragment per category through SlidingTabAdapter. Then, based on
 * the launch extras, it either jumps straight to the last-read book or starts
 * CheckVersionAsyncTask. That task compares a remote version number with the loaded catalogue's
 * version, and on a mismatch it downloads a new store.json that onPostExecute reloads into fresh
 * pages. ReaderApplication holds the shared state: catalogue data, the book-downloaded flag, and
 * the rating and exit-popup counters.
 */
package com.sylanix.apps.tamil;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sylanix.apps.tamil.utils.IZipFileDownloader;
import com.sylanix.apps.tamil.utils.ZipFileDownloader;
import com.sylanix.apps.tamil.view.CategoryFragment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Welcome page can used as a launch page.
 */
public class LaunchActivity extends AppCompatActivity {

    /**
     * Shared application object that holds the catalogue (storeData) and the flags and counters
     * this screen reads and updates across launches.
     */
    private ReaderApplication application;
    /**
     * The wait dialog shown during the version check; kept in a field so onPostExecute and
     * onDestroy can both dismiss it.
     */
    private AlertDialog messageDialog;
    /**
     * Serves a single line holding an integer catalogue version, which doInBackground compares
     * with application.storeData.version.
     */
    private final String StoreVersionURL = "http://books.example/store/book_store_version.txt";
    /**
     * The full catalogue, fetched only when the versions differ and saved as store.json in the
     * app's files directory.
     */
    private final String StoreJSONURL = "http://books.example/store/books/store.json";
    /**
     * Built once in onCreate and reused; downloadAssets hands it to ZipFileDownloader, which
     * presumably drives its horizontal progress.
     */
    private ProgressDialog progressDialog;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Created on the first refreshViewPager call and kept, so later refreshes rebuild its pages
     * instead of replacing the adapter.
     */
    private SlidingTabAdapter tabAdapter;
    /**
     * Stays null when there was no network at startup, which is why onDestroy checks it before
     * cancelling.
     */
    private CheckVersionAsyncTask asyncTask;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The category pages are not restored: they are built anew with their data below.
        super.onCreate(null);
        // The layout must be set before initializeAds and the toolbar setup, since both look up
        // views in it.
        setContentView(R.layout.layout_launch);

        application = (ReaderApplication) getApplication();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);


        initializeAds();

        Toolbar toolbar = findViewById(R.id.app_toolbar);
        toolbar.setTitle("முகப்பு");
        Drawable overflow = toolbar.getOverflowIcon();
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorPrimary));
        // The default overflow icon is tinted in place with SRC_ATOP so the three-dot menu matches
        // the title colour; the tinted drawable is then set back on the toolbar.
        overflow.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
        toolbar.setOverflowIcon(overflow);
        setSupportActionBar(toolbar);

        progressDialog = new ProgressDialog(this,R.style.DialogTheme);
        progressDialog.setMessage("பதிவிறக்கம் செய்யப்படுகிறது...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Not cancelable, so the user cannot dismiss it while a zip download is still reporting
        // into it.
        progressDialog.setCancelable(false);

        // Runs before the catalogue is loaded and the pager is built.
        application.addPackagedBookToShelf();

        // The boolean passed to loadStoreJSON is true only when no store.json exists yet in the
        // files directory, such as on first launch or before any catalogue download has succeeded.
        if (application.hasLocalAssetFile(this.getFilesDir().getAbsolutePath(), "store.json")) {
            application.loadStoreJSON(this, false);
        } else {
            application.loadStoreJSON(this, true);
        }
        // The pager is filled from whatever catalogue is loaded now; a newer one fetched by the
        // version check replaces these pages later.
        refreshViewPager();

        // With a last_read extra the screen goes straight to the reader, skipping the version
        // check, the rating popup and the other extras.
        if (getIntent().getStringExtra("last_read") != null) {
            openLastReadPage();
        }else  {

            checkForStoreJSONUpdate();
            if (application.canRatingNowShown()) showRateNowPopup();

            if (getIntent().getStringExtra("open_store") != null) {
                ViewPager viewPager = findViewById(R.id.view_pager_store);
                // Page index 1 is the second category tab; open_store takes priority over
                // book_marks when both extras are present.
                viewPager.setCurrentItem(1);
            } else if (getIntent().getStringExtra("book_marks") != null) {
                Intent intent = new Intent(this, BookmarksActivity.class);
                startActivity(intent);
            }
        }
    }

    /**
     * Builds the banner in code and appends it to the ad_banner container; the SDK is initialised
     * before the first ad request is made.
     */
    private void initializeAds() {
        MobileAds.initialize(getApplicationContext(), "YOUR_ADMOB_APP_ID");
        LinearLayout adLayout = findViewById(R.id.ad_banner);

        AdView adView = new AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId("YOUR_ADMOB_BANNER_UNIT_ID");
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        adLayout.addView(adView);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // hasBookDownloaded is a public flag on the application object; clearing it before
        // rebuilding means each download refreshes the shelf and pages once, not on every resume.
        if (application.hasBookDownloaded) {
            application.hasBookDownloaded = false;
            application.refreshShelfCategory();
            refreshViewPager();
        }
    }

    @Override
    protected void onDestroy() {
        // A version check still running ends here; the screen that replaces this one checks again.
        if (asyncTask != null)
            asyncTask.cancel(false);
        // Dismissed here so the non-cancelable wait dialog does not outlive its window when the
        // activity is destroyed mid-check.
        if (messageDialog != null)
            messageDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The stored index wraps modulo 22, so 0..21 map to themselves and a stored 23 picks
        // message 1.
        final int exitPopupIndex = application.getExitPopupIndex() % 22;
        String[] exitPopups = getResources().getStringArray(R.array.exit_popups);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        builder.setIcon(R.drawable.ic_square);
        builder.setTitle(getResources().getString(R.string.app_name_tamil));
        // The chosen message is followed by a fixed question asking whether the user wants to
        // leave.
        builder.setMessage(exitPopups[exitPopupIndex] + "\n\nஇந்த செயலில் இருந்து தாங்கள் வெளியேற விரும்புகின்றீர்களா?\n");
        builder.setPositiveButton("இல்லை", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // The positive button keeps the user in the app and logs the cancel event; the
                // index is left unchanged, so the same message appears on the next back press.
                sendFirebaseEvent("cancelled_on_exit_call");
            }
        });
        builder.setNegativeButton("ஆம்", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // The index advances only when the user confirms leaving, so the next launch shows
                // the following message; finish() then returns RESULT_OK through the override
                // below.
                application.setExitPopupIndex(exitPopupIndex + 1);
                finish();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Every analytics call in this class goes through here as a SELECT_CONTENT event, and the
     * contentType string is the only varying parameter.
     */
    private void sendFirebaseEvent(String contentType) {

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * Shown from onCreate only when application.canRatingNowShown() allows it; each button records
     * a different choice on the application object and logs its own event.
     */
    private void showRateNowPopup() {
      AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this,R.style.DialogTheme);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.layout_dialog_rate_us, null);
        dialogBuilder.setView(dialogView);

      // Fires only on back or outside touch; the three buttons dismiss the dialog themselves, and
      // dismissing does not trigger onCancel.
      dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                      sendFirebaseEvent("RATENOW_CANCEL");
                    }
                });

        // The dialog is created before the button listeners are set because each listener captures
        // it in order to dismiss it.
        final AlertDialog alertDialog = dialogBuilder.create();

        TextView rateNowButton = dialogView.findViewById(R.id.btn_dialog_rate_now);
        rateNowButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        sendFirebaseEvent("RATENOW_RATE");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + getPackageName()));
        startActivity(intent);
        // The user is marked as rated as soon as the store page is opened; whether a rating was
        // actually left is not checked.
        application.setUserRated();
        alertDialog.dismiss();
      }
    });

        TextView rateLaterButton = dialogView.findViewById(R.id.btn_dialog_rate_later);
        rateLaterButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            sendFirebaseEvent("RATENOW_LATER");
            // Resetting the open count makes "later" postpone the popup rather than suppress it,
            // which setUserDenied does for the not-interested button.
            application.resetTotalTimesOpened();
            alertDialog.dismiss();
          }
        });


      TextView notInterestedButton = dialogView.findViewById(R.id.btn_dialog_not_interested);
      notInterestedButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          sendFirebaseEvent("RATENOW_NO");
          application.setUserDenied();
          alertDialog.dismiss();
        }
      });
      alertDialog.show();
  }

    /**
     * The first call attaches a new adapter; later calls rebuild its fragment list from the
     * current storeData and notify the pager, which then replaces every page.
     */
    private void refreshViewPager() {
        ViewPager viewPager = findViewById(R.id.view_pager_store);
        if (tabAdapter == null) {
            tabAdapter = new SlidingTabAdapter(getSupportFragmentManager());
            tabAdapter.init();
            viewPager.setAdapter(tabAdapter);
        } else {
            tabAdapter.init();
            tabAdapter.notifyDataSetChanged();
        }
    }


    @Override
    public void finish() {
        // Every exit through finish(), whether from the back dialog or an alert, reports RESULT_OK
        // with an empty intent to any caller that started this screen for a result.
        Intent resultantIntent = new Intent();
        setResult(Activity.RESULT_OK, resultantIntent);
        super.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_bar_menus, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each case opens a dialog or starts another activity; all of them fall through to super,
        // so the result comes from the base class.
        switch (item.getItemId()){
            case R.id.action_help:
                AlertDialog.Builder helpDialogBuilder = new AlertDialog.Builder(this,R.style.DialogTheme);
                helpDialogBuilder.setTitle("உங்கள் மேலான உதவி!");
                helpDialogBuilder.setMessage("தாங்கள் தயவுகூர்ந்து கீழ்கண்ட வழிகளில் எனக்கு உதவி செய்யவும். எனது செயலிக்கு 5 நட்சத்திர மதிப்பிடலாம், அல்லது தங்கள் கருத்துக்களை மின்னஞ்சல் மூலம் தெரிவிக்கலாம், அல்லது எனது பிற செயலிகளை பதிவிறக்கம் செய்து உபயோகிக்கலாம்.");
                helpDialogBuilder.setPositiveButton("செயலியை மதிப்பிடுங்கள்", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                        startActivity(intent);
                    }
                });

                helpDialogBuilder.setNeutralButton("கருத்துக்களை அனுப்புங்கள்", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // SENDTO with a mailto URI limits the choice of handlers to email apps;
                        // the subject is built from the app_name string resource.
                        final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "arun.kumaran@mail.example", null));
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Reg: " + getResources().getString(R.string.app_name) + " - Suggestions");
                        intent.putExtra(Intent.EXTRA_TEXT, "Hi Arun, \n");

                        startActivity(intent);
                    }
                });

                helpDialogBuilder.setNegativeButton("எமது பிற செயலிகள்", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://search?q=pub:Arun+Kumaran"));
                        startActivity(intent);
                    }
                });

                // This cancel listener takes no action, so cancelling the help dialog just closes
                // it.
                helpDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        return;
                    }
                });

                AlertDialog helpDialog = helpDialogBuilder.create();
                helpDialog.show();
                break;
            case R.id.action_bookmark:
                Intent bookmarkIntent = new Intent(this, BookmarksActivity.class);
                startActivity(bookmarkIntent);
                break;
            case R.id.action_last_read:
                openLastReadPage();
                break;
            case R.id.action_search:
                askUserForSearchTerm();
                break;
            case R.id.action_mail:
                final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "arun.kumaran@mail.example", null));
                intent.putExtra(Intent.EXTRA_SUBJECT, "Reg: " + getResources().getString(R.string.app_name) + " - Suggestions");
                intent.putExtra(Intent.EXTRA_TEXT, "Hi Arun, \n");

                startActivity(intent);
                break;
            case R.id.action_facebook:
                // Picks the installed app's own URI form for the page when it is available,
                // otherwise a plain web view intent (see newFacebookIntent).
                Intent fbIntent = newFacebookIntent(getPackageManager(), "https://www.facebook.com/exampletamilbooks");
                startActivity(fbIntent);
                break;
            case R.id.action_rate_app:
                final Intent rateIntent = new Intent(Intent.ACTION_VIEW);
                rateIntent.setData(Uri.parse("market://details?id=" + getPackageName()));
                startActivity(rateIntent);
                break;
            case R.id.action_more_apps:
                final Intent moreIntent = new Intent(Intent.ACTION_VIEW);
                moreIntent.setData(Uri.parse("market://search?q=pub:Arun+Kumaran"));
                startActivity(moreIntent);
                break;
            default:
                break;
        }

       return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the reader's full state from preferences; a book id of -1 means nothing has been
     * saved yet.
     */
    private void openLastReadPage() {
        SharedPreferences sharedPreferences = getSharedPreferences(AppConstants.APP_PREF_KEY, Context.MODE_PRIVATE);
        int bookId = sharedPreferences.getInt(AppConstants.LAST_READ_BOOK, -1);

        if (bookId == -1)
            alertUser("No last read page", "தங்கள் கடைசியாக எந்த புத்தகமும் இந்த செயலியில் படிக்கவில்லை.", false);
        else {
            // The application is told which book is opening before the reader activity starts.
            application.setBookData(bookId);
            Intent intent = new Intent(this, ReaderActivity.class);
            intent.putExtra(AppConstants.INTENT_BOOK_ID, bookId);
            // Missing values fall back to section 1, chapter 1, page 0, background 0, and the
            // AppConstants defaults for font size, face and orientation.
            intent.putExtra(AppConstants.INTENT_SECTION_ID, sharedPreferences.getInt(AppConstants.LAST_READ_SECTION, 1));
            intent.putExtra(AppConstants.INTENT_CHAPTER_ID, sharedPreferences.getInt(AppConstants.LAST_READ_CHAPTER, 1));
            intent.putExtra(AppConstants.INTENT_PAGE_ID, sharedPreferences.getInt(AppConstants.LAST_READ_PAGE, 0));
            intent.putExtra(AppConstants.INTENT_FONT_SIZE, sharedPreferences.getInt(AppConstants.LAST_READ_FONT_SIZE, AppConstants.DEFAULT_FONT_SIZE_INDEX));
            intent.putExtra(AppConstants.INTENT_FONT_FACE, sharedPreferences.getInt(AppConstants.LAST_READ_FONT_FACE, AppConstants.DEFAULT_FONT_FACE_INDEX));
            intent.putExtra(AppConstants.INTENT_BACKGROUND_ID, sharedPreferences.getInt(AppConstants.LAST_READ_BACKGROUND, 0));
            intent.putExtra(AppConstants.INTENT_SCREEN_ORIENTATION, sharedPreferences.getBoolean(AppConstants.LAST_READ_ORIENTATION, AppConstants.DEFAULT_SCREEN_ORIENTAION));
            startActivity(intent);
        }
    }

    /**
     * If the package checked below is installed and enabled, the URL is wrapped in that app's own
     * URI scheme; if it is missing, NameNotFoundException is swallowed and the plain web URI is
     * used.
     */
    public static Intent newFacebookIntent(PackageManager pm, String url) {
        Uri uri = Uri.parse(url);
        try
        {
            ApplicationInfo applicationInfo = pm.getApplicationInfo("com.facebook.katana", 0);
            if (applicationInfo.enabled) {
                uri = Uri.parse("fb://facewebmodal/f?href=" + url);
            }
        }
        catch (PackageManager.NameNotFoundException ignored) {
        }
            return new Intent(Intent.ACTION_VIEW, uri);
    }

    /**
     * The search term is read only when the positive button is pressed; any other dismissal
     * discards the typed text.
     */
    private void askUserForSearchTerm() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this,R.style.DialogTheme);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_search_term, null);
        dialogBuilder.setView(dialogView);
        final EditText etxtSearchTerm = dialogView.findViewById(R.id.edt_txt_search_term);

        dialogBuilder.setTitle("புத்தக தேடல்");
        dialogBuilder.setMessage("தங்கள் தேடலை ஆங்கிலம் மற்றும் தமிழில் தொடரலாம்.");
        dialogBuilder.setPositiveButton("தேடு", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                startSearch(etxtSearchTerm.getText().toString());
            }
        });

        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    private void startSearch(String keyword) {
        // length() counts Java chars, so a term of 3 chars is rejected and a term of 4 passes; for
        // Tamil text a single visible letter can take more than one char.
        if (keyword == null || keyword.length() < 4)
            alertUser("தேடல் சரியில்லை", "குறைந்தபட்சம் நான்கு எழுத்துக்களாவது (தமிழ் அல்லது ஆங்கிலம்) தரவும்.", false);
        else {
            Intent intent = new Intent(this, SearchActivity.class);
            intent.putExtra("KEYWORD", keyword);
            startActivity(intent);
        }
    }

    /**
     * Chooses between the fonts and backgrounds archives and passes a different size figure for
     * each (143360 for fonts, 1730000 for backgrounds) along with the shared progress dialog.
     */
    private void downloadAssets(boolean isFontFile) {

        ZipFileDownloader zipFileDownloader = new ZipFileDownloader(this, isFontFile? "fonts.zip":"bg.zip",
                isFontFile? 140*1024 : 1730000, "", progressDialog, new IZipFileDownloader() {
            @Override
            public void zipFileDownloadCompleted() {
                // Both success and failure dismiss the progress dialog, so it never stays stuck
                // after a download ends.
                progressDialog.dismiss();
            }

            @Override
            public void zipFileFailed() {
                progressDialog.dismiss();
            }
        });

        if (isFontFile) {
            zipFileDownloader.execute("http://books.example/store/books/fonts.zip");
        } else {
            zipFileDownloader.execute("http://books.example/store/books/bg.zip");
        }

        // The dialog is shown after execute, but the background work cannot report into it before
        // the main thread returns from this method.
        progressDialog.show();
    }

    /**
     * When isAction is true, pressing OK also finishes the activity; both callers in this class
     * pass false, so OK only closes the dialog.
     */
    private void alertUser(String title, String message, final boolean isAction) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this,R.style.DialogTheme);
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton("சரி", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                if (isAction) finish();
            }
        });

        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    private void checkForStoreJSONUpdate() {

        // Without a network no dialog appears and no task starts, so the catalogue already loaded
        // stays in use and asyncTask stays null.
        if (application.hasConnectedToNetwork(this)) {

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.DialogTheme);
            dialogBuilder.setTitle("சற்று காத்திருக்கவும்");
            dialogBuilder.setMessage("புதிய புத்தகங்கள் ஏதேனும் உள்ளதா என்று பார்க்கிறோம்..");
            // The wait dialog can't be cancelled; it closes only in onPostExecute or onDestroy, so
            // the user waits until the check finishes.
            dialogBuilder.setCancelable(false);
            messageDialog = dialogBuilder.create();
            messageDialog.show();

            asyncTask = new CheckVersionAsyncTask();
            asyncTask.execute();
        }
    }

    private void registerForLocalNotificationService() {

        Intent myIntent = new Intent(getApplicationContext(), NotificationService.class);
        // FLAG_UPDATE_CURRENT with a fixed request code means repeated registration reuses the
        // same PendingIntent, so the alarm is replaced rather than added again.
        PendingIntent pendingIntent = PendingIntent.getService(this, 125541, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // 43200000 ms is 12 hours: the first run is 12 hours from now, then it repeats roughly
        // every 12 hours on elapsed time and can wake the device.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() +
                        43200000L, 43200000L, pendingIntent);
    }

    /**
     * Returns one of three strings: SUCCESS when versions match, REFRESH when a new store.json was
     * written, FAILURE on any exception. Only REFRESH makes onPostExecute reload.
     */
    private class CheckVersionAsyncTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {

            // Stays FAILURE whenever an exception skips the assignments below, such as a timeout
            // or a non-numeric version line (NumberFormatException).
            String result = "FAILURE";

            HttpURLConnection connection = null;
            InputStream inputStream = null;
            InputStreamReader inputStreamReader = null;
            BufferedReader reader = null;
            FileWriter fileWriter = null;
            BufferedWriter bufferedWriter = null;

            try {
                URL url = new URL(StoreVersionURL);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(6000);
                connection.setReadTimeout(6000);
                connection.connect();

                inputStream = connection.getInputStream();
                inputStreamReader  = new InputStreamReader(inputStream);
                reader = new BufferedReader(inputStreamReader);
                String line;
                int serverVersion = -1;

                // An empty response leaves serverVersion at -1, which counts as a mismatch and
                // triggers a download unless the local version is also -1.
                if ((line = reader.readLine()) != null) {
                    serverVersion = Integer.parseInt(line);
                }

                if (serverVersion == application.storeData.version) {
                    // Returning from inside try still runs the finally block, so the first
                    // connection's reader and stream are closed.
                    return "SUCCESS";
                }else {
                    // The first response is closed before its variables are reused for the
                    // catalogue request; otherwise finally would close only the second connection.
                    reader.close();
                    connection.disconnect();

                    url = new URL(StoreJSONURL);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.connect();

                    // save the new store catalogue locally
                    inputStream = connection.getInputStream();
                    inputStreamReader  = new InputStreamReader(inputStream);
                    reader =  new BufferedReader(inputStreamReader);

                    // written beside the old copy, which it replaces only once complete
                    File storeFile = new File(LaunchActivity.this.getFilesDir().getAbsolutePath() + "/store.json");
                    File partFile = new File(storeFile.getPath() + ".part");
                    fileWriter = new FileWriter(partFile);
                    bufferedWriter = new BufferedWriter(fileWriter);

                    while ((line = reader.readLine()) != null) {
                        // readLine strips line endings, so each line is written back with the
                        // platform separator; the file's content is preserved apart from its line
                        // breaks.
                        bufferedWriter.write(line + System.getProperty("line.separator"));
                    }
                    // The writer must be closed, which flushes the buffer, before the rename, or
                    // store.json could get a truncated file.
                    bufferedWriter.close();
                    partFile.renameTo(storeFile);
                    result = "REFRESH";

                }
            } catch (Exception e) {
                Log.e("WHILOGS", "EXCEPTION", e);
            } finally {
                try {
                    if (reader != null)
                        reader.close();
                    if (inputStreamReader != null)
                        inputStreamReader.close();
                    if (inputStream != null)
                        inputStream.close();
                    if (connection != null)
                        connection.disconnect();
                    if (bufferedWriter != null)
                        bufferedWriter.close();
                    if (fileWriter != null)
                        fileWriter.close();
                }
                catch (Exception e){ /* ignore */ }
            }

            return result;
        }


        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread whatever the result, so the wait dialog always closes; after
            // cancel() in onDestroy the framework calls onCancelled instead, so this never touches
            // a destroyed activity.
            messageDialog.dismiss();
            if ("REFRESH".equals(result)) {
                // Reloads from the file just written, with false because store.json now exists
                // locally, then rebuilds the pages from the new categories.
                application.loadStoreJSON(LaunchActivity.this, false);
                refreshViewPager();
            }
        }
    }

    /**
     * One CategoryFragment per catalogue category, built eagerly in init; getCount, getItem and
     * getPageTitle all index the same storeData.categories order.
     */
    private class SlidingTabAdapter extends FragmentPagerAdapter {

        /**
         * Replaced with a new list on every init, never modified in place, so the old list still
         * describes the pages shown until notifyDataSetChanged.
         */
        private List<CategoryFragment> fragments;
        // Each init gives its pages new ids, so the pager adds them in place of the old ones.
        private long firstItemId;

        public SlidingTabAdapter(FragmentManager fm) {

            super(fm);
        }

        private void init() {
            // With 3 categories the first init uses ids 0, 1, 2; the next init adds 3 to
            // firstItemId, giving ids 3, 4, 5, so none match a fragment the manager already holds.
            if (fragments != null)
                firstItemId += fragments.size();
            fragments = new ArrayList<>();
            for (int i = 0 ; i < application.storeData.categories.size(); i++) {
                final CategoryFragment fragment = new CategoryFragment();
                fragment.setCategoryData(application.storeData.categories.get(i));
                fragments.add(fragment);
            }
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public long getItemId(int position) {
            // FragmentPagerAdapter builds each fragment's tag from this id; reusing an old id
            // would reattach the stale fragment instead of calling getItem.
            return firstItemId + position;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as gone makes notifyDataSetChanged destroy and recreate all
            // pages, which combined with the new ids installs the freshly built fragments.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The title comes from storeData directly, not from the fragment, so it stays correct
            // only while the categories list matches the one init was built from.
            return application.storeData.categories.get(position).title;
        }
    }
}
