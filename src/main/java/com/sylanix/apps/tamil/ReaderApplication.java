/*
 * Holds app-wide state and helpers for a book reader: at start it schedules a daily notification
 * job, and it keeps launch counters and flags in shared preferences and parses store.json and
 * per-book JSON into data objects. loadStoreJSON fills storeData with an optional shelf category
 * first, then the store categories, then a promotions category, and setBookData and
 * refreshShelfCategory rely on that order. The shelf is a preference string of "~~"-separated
 * records whose first "~" field is a book id; addPackagedBookToShelf seeds it, and
 * getShelfBookIds, getShelfBooks and loadStoreJSON read it. The rating-prompt methods share a
 * launch counter and a stored version code.
 */
package com.sylanix.apps.tamil;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evernote.android.job.JobManager;
import com.sylanix.apps.tamil.data.BookData;
import com.sylanix.apps.tamil.data.BookMeta;
import com.sylanix.apps.tamil.data.BookmarkData;
import com.sylanix.apps.tamil.data.CategoryData;
import com.sylanix.apps.tamil.data.SectionMeta;
import com.sylanix.apps.tamil.data.StoreData;
import com.sylanix.apps.tamil.notif.DailyNotificationJob;
import com.sylanix.apps.tamil.notif.DailyNotificationJobCreator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Being the Application subclass, one instance lives for the whole process, so the public fields
 * below act as state shared by every screen.
 */
public class ReaderApplication extends Application {

    public boolean hasBookDownloaded = false;

    /**
     * Null until loadStoreJSON first runs; each call to it replaces this with a new object rather
     * than updating it.
     */
    public StoreData storeData;
    /**
     * The book picked by setBookData. It points at the same object held in storeData's category
     * lists, so changes through either reference are seen by both.
     */
    public BookData bookData;


    @Override
    public void onCreate() {
        super.onCreate();
        // The creator is registered before the job is scheduled, so the manager can build the job
        // from its tag when it fires.
        JobManager.create(this).addJobCreator(new DailyNotificationJobCreator());
        DailyNotificationJob.scheduleJob();
    }

    /**
     * Decides on each call whether to show the rating prompt, updating the stored counter as it
     * goes, so it should be called once per launch. After an upgrade (or on first run, when the
     * stored version is 0) the counters reset and the count becomes 1. Later calls raise it to 2,
     * and the call that then sees 2 returns true and resets it to 0, so the prompt comes back
     * every third call until the user rates or declines. Any exception, such as a failed package
     * lookup, leaves the result false.
     */
    public boolean canRatingNowShown() {
        boolean shouldShowRating = false;
        SharedPreferences sharedPref = this.getSharedPreferences(AppConstants.APP_PREF_KEY, Context.MODE_PRIVATE);

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int currentVersion = pInfo.versionCode;
            int existingVersion = sharedPref.getInt(AppConstants.RATEUS_APP_CURRENT_VERSION_NO, 0);
            if(currentVersion > existingVersion) {
                //App upgraded.
                resetRateusParams();
                // Written after resetRateusParams so that its 0 is replaced by 1, counting this
                // launch. Both edits are applied in call order, so the later value wins.
                setTotalTimesOpened(1);
            }
            else {
                boolean hasUserHadRated = sharedPref.getBoolean(AppConstants.RATEUS_HAS_USER_RATED, false);
                boolean hasUserHadDenied = sharedPref.getBoolean(AppConstants.RATEUS_HAS_USER_DENIED, false);
                int totalTimesOpened = sharedPref.getInt(AppConstants.RATEUS_TOTAL_TIMES_OPENED, 0);

                // The condition needs a count above 1, so the two launches right after a reset
                // never show the prompt.
                if(!hasUserHadRated && !hasUserHadDenied && totalTimesOpened > 1) {

                    // Zeroing the count here starts the next three-call cycle.
                    resetTotalTimesOpened();
                    shouldShowRating = true;
                }
                else
                    setTotalTimesOpened(sharedPref.getInt(AppConstants.RATEUS_TOTAL_TIMES_OPENED, 0)+1);
            }
        } catch (Exception e) {

        }
        return shouldShowRating;
    }

    /**
     * Only clears the launch counter; the rated and denied flags keep their values, so a user who
     * answered stays excluded.
     */
    public void resetTotalTimesOpened() {
        SharedPreferences sharedPref = this.getSharedPreferences(AppConstants.APP_PREF_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(AppConstants.RATEUS_TOTAL_TIMES_OPENED, 0);
        editor.apply();
    }

    /**
     * Once set, canRatingNowShown returns false until an app upgrade clears the flag in
     * resetRateusParams.
     */
    public void setUserRated() {
        SharedPreferences sharedPref = this.getSharedPreferences(AppConstants.APP_PREF_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(AppConstants.RATEUS_HAS_USER_RATED, true);
        editor.apply();
    }

    /**
     * Same as setUserRated: it blocks the prompt only until the next version upgrade.
     */
    public void setUserDenied() {
        SharedPreferences sharedPref = this.getSharedPreferences(AppConstants.APP_PREF_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(AppConstants.RATEUS_HAS_USER_DENIED, true);
        editor.apply();
    }

    public int getTotalTimesOpened() {
        SharedPreferences sharedPref = this.getSharedPreferences(AppConstants.APP_PREF_KEY, Context.MODE_PRIVATE);
        return sharedPref.getInt(AppConstants.RATEUS_TOTAL_TIMES_OPENED, 0);
    }

    public void setTotalTimesOpened(int totalTimesOpened) {
        SharedPreferences sharedPref = this.getSharedPreferences(AppConstants.APP_PREF_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(AppConstants.RATEUS_TOTAL_TIMES_OPENED, totalTimesOpened);
        editor.apply();
    }

    /**
     * Stores the current version code so canRatingNowShown sees no upgrade on the next call, then
     * clears both answer flags and the counter in one editor. If the version lookup fails, the
     * stored version is not updated, and the next call again takes the upgrade branch.
     */
    private void resetRateusParams() {
        SharedPreferences sharedPref = this.getSharedPreferences(AppConstants.APP_PREF_KEY, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            editor.putInt(AppConstants.RATEUS_APP_CURRENT_VERSION_NO, pInfo.versionCode);
        } catch (Exception e) {

        }
        editor.putBoolean(AppConstants.RATEUS_HAS_USER_RATED, false);
        editor.putBoolean(AppConstants.RATEUS_HAS_USER_DENIED, false);
        editor.putInt(AppConstants.RATEUS_TOTAL_TIMES_OPENED, 0);

        editor.apply();
    }

    public int getExitPopupIndex() {

        // This value lives in the "sylanix.tamil.calendar" file, separate from the other
        // preferences in this class.
        SharedPreferences sharedPref = this.getSharedPreferences("sylanix.tamil.calendar", Context.MODE_PRIVATE);
        return sharedPref.getInt(AppConstants.EXIT_POPUP_SHOWN_INDEX, 0);
    }

    public void setExitPopupIndex(int newValue) {

        SharedPreferences sharedPref = this.getSharedPreferences("sylanix.tamil.calendar", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putInt(AppConstants.EXIT_POPUP_SHOWN_INDEX, newValue);
        // commit writes to disk synchronously, unlike the apply calls elsewhere in this class; its
        // success result is ignored.
        editor.commit();
    }

    /**
     * Returns a value from startNo inclusive to endNo exclusive: getRandomNo(1, 4) gives 1, 2 or
     * 3. endNo must be greater than startNo, because Random.nextInt throws for a bound of zero or
     * less.
     */
    public int getRandomNo(int startNo, int endNo) {
        Random random = new Random();
        return random.nextInt(endNo - startNo) + startNo;
    }

    public boolean hasUserShownGestureHelp() {
        SharedPreferences sharedPref = this.getSharedPreferences(AppConstants.APP_PREF_KEY, Context.MODE_PRIVATE);
        return sharedPref.getBoolean(AppConstants.USER_HAD_SHOWN_GESTURES_HELP, false);
    }

    public void userHadShownGesturesHelp() {
        SharedPreferences sharedPref = this.getSharedPreferences(AppConstants.APP_PREF_KEY, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(AppConstants.USER_HAD_SHOWN_GESTURES_HELP, true);
        editor.apply();
    }

    public String getImageContentPath() {
        return "";
    }

    /**
     * Joins the folder and name with "/" and tests for existence only; a directory with that name
     * also counts.
     */
    public boolean hasLocalAssetFile(String appRootPath, String fileName) {
        String filePath = appRootPath + "/" + fileName;
        return new File(filePath).exists();
    }

    /**
     * Finds the first book with this id, scanning categories in list order. When the shelf
     * category exists it comes first, but it holds the same objects, so the result is the same. If
     * storeData is null or no book matches, bookData keeps its previous value.
     */
    public void setBookData(int bookId) {
        if (storeData != null) {
            outerloop:
            for (int i = 0; i < storeData.categories.size(); i++) {
                CategoryData categoryData = storeData.categories.get(i);
                for (int j = 0; j < categoryData.books.size(); j++) {
                    BookData bookData = categoryData.books.get(j);
                    if (bookData.id == bookId) {
                        this.bookData = bookData;
                        break outerloop;
                    }
                }
            }
        }
    }

    /**
     * Puts only the packaged book's record on the shelf, and only when the key has never been
     * written. Once any shelf string exists, even an empty one, this does nothing. The record uses
     * the same "~"-field layout that getShelfBookIds and BookmarkData read.
     */
    public void addPackagedBookToShelf() {
        SharedPreferences sharedPref = this.getSharedPreferences(AppConstants.APP_PREF_KEY, Context.MODE_PRIVATE);
        if(!sharedPref.contains(AppConstants.APP_PREF_ALL_READS)) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(AppConstants.APP_PREF_ALL_READS, AppConstants.PACKAGED_BOOK_ID + "~1~1~0~0~2~0~false");
            editor.apply();
        }
    }

    /**
     * Rebuilds the shelf list in place after the stored shelf changes. It assumes storeData is
     * loaded and has at least one category whenever the shelf is non-empty. It changes nothing if
     * the first category is not the shelf, which happens when storeData was loaded while the shelf
     * was empty.
     */
    public void refreshShelfCategory() {
        List<Integer> shelfBookIds = getShelfBookIds();
        if (shelfBookIds.size() > 0) {
            CategoryData shelfCategoryData = storeData.categories.get(0);
            if (shelfCategoryData.isShelf) {
                if (shelfCategoryData.books.size() > 0) {
                    // The current head entry is kept and every other entry is dropped. With stored
                    // ids [P, 12, 7] the list becomes [head, 7, 12], because the loop below walks
                    // the stored ids backwards.
                    BookData packagedStoryBook = shelfCategoryData.books.get(0);
                    shelfCategoryData.books.clear();
                    shelfCategoryData.books.add(packagedStoryBook);
                    for (int i = shelfBookIds.size() - 1; i >= 0; i--) {
                        int shelfBookId = shelfBookIds.get(i);
                        boolean isMatchedBookFound = false;
                        // Starts at 1 to skip the shelf category itself. The store categories from
                        // loadStoreJSON leave out PACKAGED_BOOK_ID, so that id finds no store
                        // entry here, and the kept head is not added a second time.
                        for (int j = 1; j < storeData.categories.size(); j++) {
                            CategoryData categoryData = storeData.categories.get(j);
                            for (int k = 0; k < categoryData.books.size(); k++) {
                                BookData book = categoryData.books.get(k);
                                if (book.id == shelfBookId) {
                                    shelfCategoryData.books.add(book);
                                    isMatchedBookFound = true;
                                    // Only the first copy of a book is added, even if the id
                                    // appears in several categories; the flag carries the break
                                    // out to the category loop.
                                    break;
                                }
                            }
                            if (isMatchedBookFound)
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds storeData from store.json, either the bundled asset or the copy in the app's files
     * directory. storeData is replaced before anything is read, so on an I/O or JSON error it
     * keeps only what was added before the failure. For example, a missing "Promotions" array
     * leaves the shelf and store categories but no promotions category.
     */
    public void loadStoreJSON(Context context, boolean fromAssets) {

        storeData = new StoreData();
        InputStream is = null;
        InputStreamReader inputReader = null;
        BufferedReader buffReader = null;

        try {
            if(fromAssets)
                is = context.getAssets().open("store.json");
            else {
                String filePath = context.getFilesDir().getAbsolutePath() + "/store.json";
                is = new FileInputStream(filePath);
            }

            inputReader = new InputStreamReader(is);
            buffReader = new BufferedReader(inputReader);
            String line;
            StringBuilder text = new StringBuilder();

            // Lines are joined without their line breaks. Valid JSON allows no raw line break
            // inside a string, so only whitespace between tokens is lost.
            while ((line = buffReader.readLine()) != null) {
                text.append(line);
            }

            try {
                JSONObject obj = new JSONObject(text.toString());
                storeData.version = obj.getInt("version");
                storeData.categories = new ArrayList<>();

                JSONArray bookArray = obj.getJSONArray("Books");
                List<BookData> books = new ArrayList<>();
                for (int i = 0; i < bookArray.length(); i++) {
                    BookData book = new BookData();
                    book.setData(bookArray.getJSONObject(i));
                    books.add(book);
                }

                // The shelf category is built only when the shelf is non-empty and is added first,
                // at index 0, where refreshShelfCategory looks for it.
                List<Integer> shelfBookIds = this.getShelfBookIds();
                if (shelfBookIds.size() > 0) {
                    CategoryData categoryData = new CategoryData();
                    categoryData.title = "தங்கள் லைப்ரரி";
                    categoryData.desc = "";
                    categoryData.books = new ArrayList<>();
                    categoryData.isShelf = true;
                    categoryData.isAppsCategory = false;
                    // Books are added in stored shelf order. Ids with no entry in "Books" are
                    // skipped, and an id that several entries share adds each of them.
                    for (int i = 0; i < shelfBookIds.size(); i++) {
                        for (int j = 0; j < books.size(); j++) {
                            if (shelfBookIds.get(i) == books.get(j).id)
                                categoryData.books.add(books.get(j));
                        }
                    }
                    storeData.categories.add(categoryData);
                }

                JSONArray catArray = obj.getJSONArray("Categories");
                for (int i = 0; i < catArray.length(); i++) {
                    CategoryData categoryData = new CategoryData();
                    // The category is added before it is filled; the list holds a reference, so
                    // the fields set below still appear in it.
                    storeData.categories.add(categoryData);

                    JSONObject catObj = catArray.getJSONObject(i);
                    categoryData.title = catObj.getString("name");
                    categoryData.desc = catObj.getString("desc");

                    categoryData.books = new ArrayList<>();
                    categoryData.isAppsCategory = false;
                    categoryData.isShelf = false;
                    JSONArray bookIds = catObj.getJSONArray("book_ids");
                    for (int j = 0; j < bookIds.length(); j++) {
                        int bookId = bookIds.getInt(j);

                        for (int k = 0; k < books.size(); k++) {
                            // The packaged book is kept out of every store category, so it appears
                            // only through the shelf.
                            if (books.get(k).id == bookId && books.get(k).id != AppConstants.PACKAGED_BOOK_ID)
                                categoryData.books.add(books.get(k));
                        }
                    }
                }

                //Promotions - other Apps
                JSONArray promotionArray = obj.getJSONArray("Promotions");
                // The promotions category always goes last and is marked isAppsCategory. Its
                // entries are filled by setAppData rather than setData.
                CategoryData categoryData = new CategoryData();
                categoryData.title = "எமது பிற செயலிகள்";
                categoryData.desc = "எமது பிற செயலிகள் தொகுப்பு";
                categoryData.books = new ArrayList<>();
                categoryData.isAppsCategory = true;
                categoryData.isShelf = false;
                for (int i = 0; i < promotionArray.length(); i++) {
                    JSONObject promotionObj = promotionArray.getJSONObject(i);
                    BookData book = new BookData();
                    book.setAppData(promotionObj);
                    categoryData.books.add(book);
                }
                storeData.categories.add(categoryData);


            } catch (JSONException e) {
                e.printStackTrace();
            }


        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the BufferedReader also closes the reader and stream it wraps, so the two
            // later close calls act on streams that are already closed.
            try {
                if (buffReader != null) {
                    buffReader.close();
                }
                if (inputReader != null) {
                    inputReader.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Returns new BookData objects parsed from the file, not the instances in storeData. An empty
     * word returns an empty list without reading anything, and a null word throws.
     */
    public List<BookData> searchStoreData(Context context, String searchWord) {
        List<BookData> searchBooks = new ArrayList<>();

        if(searchWord.length() > 0) {
            searchWord = searchWord.toLowerCase();

            InputStream is = null;
            InputStreamReader inputReader = null;
            BufferedReader buffReader = null;

            try {
                // Reads the same copy the home screen shows: a downloaded store.json, else the
                // bundled asset.
                if(!hasLocalAssetFile(context.getFilesDir().getAbsolutePath(), "store.json"))
                    is = context.getAssets().open("store.json");
                else {
                    String filePath = context.getFilesDir().getAbsolutePath() + "/store.json";
                    is = new FileInputStream(filePath);
                }

                inputReader = new InputStreamReader(is);
                buffReader = new BufferedReader(inputReader);
                String line;
                StringBuilder text = new StringBuilder();

                while ((line = buffReader.readLine()) != null) {
                    text.append(line);
                }
                try {
                    JSONObject obj = new JSONObject(text.toString());

                    JSONArray bookArray = obj.getJSONArray("Books");
                    for (int i = 0; i < bookArray.length(); i++) {
                        JSONObject bookObj = bookArray.getJSONObject(i);

                        // The match runs on each book object's whole JSON text, so field names
                        // match as well as values: a word found in a key matches every book that
                        // has that key.
                        if(bookObj.toString().toLowerCase().contains(searchWord)){
                            BookData book = new BookData();
                            book.setData(bookArray.getJSONObject(i));
                            searchBooks.add(book);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (buffReader != null) {
                        buffReader.close();
                    }
                    if (inputReader != null) {
                        inputReader.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return searchBooks;
    }

    /**
     * Returns the shelf ids in stored order; "5~...~~9~..." gives [5, 9]. The try wraps the whole
     * loop, so a record whose first field is not a number ends parsing and returns only the ids
     * read before it.
     */
    public List<Integer> getShelfBookIds() {

        List<Integer> allShelfBookIds = new ArrayList<>();
        try {

            SharedPreferences sharedPref = this.getSharedPreferences(AppConstants.APP_PREF_KEY, Context.MODE_PRIVATE);
            String combinedBookList = sharedPref.getString(AppConstants.APP_PREF_ALL_READS, "");
            if (combinedBookList.length() > 0) {
                String[] everyBookArr = combinedBookList.split("~~");
                for (String everyBook : everyBookArr) {
                    if (everyBook.length() > 0) {
                        String[] fields = everyBook.split("~");
                        allShelfBookIds.add(Integer.parseInt(fields[0]));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return allShelfBookIds;
    }

    /**
     * Splits the bookmark string the same way as the shelf string and lets BookmarkData parse each
     * record. As in getShelfBookIds, an exception stops the loop and returns only the records
     * parsed so far.
     */
    public List<BookmarkData> getBookmarks() {

        List<BookmarkData> allBookmarks = new ArrayList<>();
        try {

            SharedPreferences sharedPref = this.getSharedPreferences(AppConstants.APP_PREF_KEY, Context.MODE_PRIVATE);
            String combinedBookmarkList = sharedPref.getString(AppConstants.APP_PREF_BOOKMARKS, "");
            if (combinedBookmarkList.length() > 0) {
                String[] everyBookmarkArr = combinedBookmarkList.split("~~");
                for (String everyBookmark : everyBookmarkArr) {
                    if (everyBookmark.length() > 0) {
                        BookmarkData bookmark = new BookmarkData();
                        bookmark.setData(everyBookmark);
                        allBookmarks.add(bookmark);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return allBookmarks;
    }

    /**
     * Reads the shelf records into BookmarkData objects, the same type used for bookmarks, keeping
     * stored order. An error keeps the entries parsed before it.
     */
    public List<BookmarkData> getShelfBooks() {

        List<BookmarkData> allBooks = new ArrayList<>();
        try {

            SharedPreferences sharedPref = this.getSharedPreferences(AppConstants.APP_PREF_KEY, Context.MODE_PRIVATE);
            String combinedBookList = sharedPref.getString(AppConstants.APP_PREF_ALL_READS, "");
            if (combinedBookList.length() > 0) {
                String[] everyBookArr = combinedBookList.split("~~");
                for (String everyBook : everyBookArr) {
                    if (everyBook.length() > 0) {
                        BookmarkData book = new BookmarkData();
                        book.setData(everyBook);
                        allBooks.add(book);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return allBooks;
    }

    /**
     * Loads a book's menu: the packaged book from the asset "<id>.json", any other from
     * files/<id>/<id>.json, so id 42 reads files/42/42.json. On a read or parse error the returned
     * BookMeta holds only the fields set before the failure.
     */
    public BookMeta loadMenuData(Context context, int bookId) {

        BookMeta menuData = new BookMeta();

        InputStream is = null;
        InputStreamReader inputReader = null;
        BufferedReader buffReader = null;
        try {

            if(bookId == AppConstants.PACKAGED_BOOK_ID)
                is = context.getAssets().open(bookId+".json");
            else
                is = new FileInputStream(context.getFilesDir().getAbsolutePath()+"/"+bookId+"/"+bookId+".json");


            inputReader = new InputStreamReader(is);
            buffReader = new BufferedReader(inputReader);
            String line;
            StringBuilder text = new StringBuilder();

            while ((line = buffReader.readLine()) != null) {
                text.append(line);
            }

            try {
                JSONObject obj = new JSONObject(text.toString());
                menuData.id = obj.getInt("book_id");
                menuData.title = obj.getString("title");
                menuData.hasImages = obj.getBoolean("has_images");

                JSONArray sectionArray = obj.getJSONArray("sections");
                // The array is sized before its entries are filled, so a parse error partway
                // through leaves the later slots null.
                menuData.sections = new SectionMeta[sectionArray.length()];
                for(int i=0; i< menuData.sections.length; i++) {
                    JSONObject objSection = sectionArray.getJSONObject(i);
                    menuData.sections[i] = new SectionMeta();
                    menuData.sections[i].id = objSection.getInt("id");
                    menuData.sections[i].title = objSection.getString("title");

                    JSONArray chapArray = objSection.getJSONArray("chapters");
                    menuData.sections[i].chapters = new String[chapArray.length()];
                    for(int j=0; j< menuData.sections[i].chapters.length; j++)
                        menuData.sections[i].chapters[j] = chapArray.getString(j);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (buffReader != null) {
                    buffReader.close();
                }
                if (inputReader != null) {
                    inputReader.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return menuData;
    }

    /**
     * Returns true as soon as any network reports CONNECTED. It returns false when the service or
     * the network list is missing, or when none is connected.
     */
    public boolean hasConnectedToNetwork(Context context) {
        ConnectivityManager cmgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cmgr != null) {
            NetworkInfo[] allnetinfo = cmgr.getAllNetworkInfo();

            if (allnetinfo != null) {
                for (NetworkInfo netinfo : allnetinfo) {

                    if (netinfo.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Moves the present time to the next hour of the day: 14:20 gives 15:20, 23:20 gives 00:20 the
     * next day.
     */
    public long getNextHourOfDayInMillis() {
        Calendar calendar = Calendar.getInstance();

        /// Set time based on real world.
        calendar.setTime(new Date());

        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);

        int scheduleStartHour = currentHour + 1;
        // Calendar is lenient by default, so hour 24 carries into the next day instead of being
        // rejected. Minutes, seconds and milliseconds stay as they were at the call.
        calendar.set(Calendar.HOUR_OF_DAY, scheduleStartHour);

        return calendar.getTimeInMillis();
    }
}
