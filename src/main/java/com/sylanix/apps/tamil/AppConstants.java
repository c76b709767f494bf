/*
 * Holds the shared names and defaults that the reader screens use: the preference file name and
 * its keys, Intent extra names, switches for packaged content, default reading settings and a
 * connectivity check. The string constants are only key names. The values stored under them live
 * in the SharedPreferences file named by APP_PREF_KEY or travel as Intent extras.
 */
package com.sylanix.apps.tamil;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class AppConstants {

    /**
     * Name of the private SharedPreferences file that BookActivity opens when it appends to the
     * APP_PREF_ALL_READS record.
     */
    public static final String APP_PREF_KEY = "sylanix.tamil.shortstories";
    public static final String APP_PREF_BOOKMARKS = "APP_PREF_BOOKMARKS";
    /**
     * Key for one string of book records: records are joined by "~~" and each record's fields by
     * "~", starting with the book id. BookActivity.updateShelf appends a record to it.
     */
    public static final String APP_PREF_ALL_READS = "APP_PREF_ALL_READS";

    public static final String LAST_READ_BOOK = "book";
    public static final String LAST_READ_SECTION = "section";
    public static final String LAST_READ_CHAPTER = "chapter";
    public static final String LAST_READ_PAGE = "page";
    public static final String LAST_READ_FONT_SIZE = "font_size";
    public static final String LAST_READ_FONT_FACE = "font_face";
    public static final String LAST_READ_BACKGROUND = "background";
    public static final String LAST_READ_ORIENTATION = "orientation";

    public static final String USER_HAD_SHOWN_GESTURES_HELP = "USER_HAD_SHOWN_GESTURES_HELP";

    public static final String INTENT_BACKGROUND_ID = "BACKGROUND_ID";
    public static final String INTENT_SCREEN_ORIENTATION = "SCREEN_ORIENTATION";
    public static final String INTENT_FONT_FACE = "FONT_FACE";
    public static final String INTENT_FONT_SIZE = "FONT_SIZE";

    public static final String INTENT_PAGE_ID = "PAGE_ID";
    public static final String INTENT_CHAPTER_ID = "CHAPTER_ID";
    public static final String INTENT_SECTION_ID = "SECTION_ID";

    public static final String INTENT_BOOK_ID = "BOOK_ID";

    /**
     * A book with this id is read from the APK assets instead of the files directory, as
     * BookSearchActivity.searchFile checks.
     */
    public static final int PACKAGED_BOOK_ID = 1013;
    public static final boolean PACKAGED_BGS = false;
    public static final boolean PACKAGED_FONTS = true;

    public static final int DEFAULT_FONT_SIZE_INDEX = 2;
    public static final int DEFAULT_FONT_FACE_INDEX = 0;
    public static final int DEFAULT_READ_MODE_INDEX = 1;
    public static final boolean DEFAULT_SCREEN_ORIENTAION = false;

    public static final String FCM_BASE_URL = "http://203.0.113.10:8080/";

    // Rate us preferences
    public static String RATEUS_HAS_USER_RATED = "RATEUS_HAS_USER_RATED";
    public static String RATEUS_HAS_USER_DENIED = "RATEUS_HAS_USER_DENIED";
    public static String RATEUS_TOTAL_TIMES_OPENED = "RATEUS_TOTAL_TIMES_OPENED";
    public static String RATEUS_APP_CURRENT_VERSION_NO = "APP_CURRENT_VERSION_NO";

    public static String EXIT_POPUP_SHOWN_INDEX = "EXIT_POPUP_SHOWN_INDEX";

    /**
     * Returns true only when there is an active network that is connected or still connecting. It
     * returns false when getActiveNetworkInfo gives null.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
}
