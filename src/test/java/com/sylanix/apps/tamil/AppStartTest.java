/*
 * Launches the home screen under Robolectric and waits for its start-up dialog to close. It then
 * walks every tab, printing each category's books, and checks the shelf tab's title, its first
 * book and the apps flag of the last category.
 */
package com.sylanix.apps.tamil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.sylanix.apps.tamil.data.BookData;
import com.sylanix.apps.tamil.data.CategoryData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start: `mvn test -Dtest=AppStartTest` opens the home screen and prints what its tabs hold. */
public class AppStartTest extends AppTest {

    @Test
    public void startShowsShelfCategoriesAndPromotions() throws Exception {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // The home screen shows an alert dialog at start; the tabs are read only after it has
        // closed.
        waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());

        ViewPager pager = activity.findViewById(R.id.view_pager_store);
        int tabs = pager.getAdapter().getCount();
        StringBuilder screen = new StringBuilder("Home screen:\n");
        for (int i = 0; i < tabs; i++) {
            pager.setCurrentItem(i);
            // Relies on tab i showing category i of the store data.
            CategoryData category = app.storeData.categories.get(i);
            screen.append("[").append(pager.getAdapter().getPageTitle(i)).append("]\n");
            for (BookData book : category.books) {
                // Entries with no author, such as apps, print their appId instead.
                screen.append("    ").append(book.title).append(" - ")
                        .append(book.author == null ? book.appId : book.author).append('\n');
            }
        }
        System.out.print(screen);

        assertEquals("தங்கள் லைப்ரரி", pager.getAdapter().getPageTitle(0));
        // 1013 is the id of the first shelf book in the stub store.
        assertEquals(1013, app.storeData.categories.get(0).books.get(0).id);
        assertTrue(app.storeData.categories.get(tabs - 1).isAppsCategory);
        pager.setCurrentItem(0);
        ListView shelfList = activity.findViewById(R.id.lst_view_categ);
        // Row 0 is built through the adapter rather than taken from the list's laid-out children.
        TextView firstTitle = shelfList.getAdapter().getView(0, null, shelfList).findViewById(R.id.txt_book_title);
        assertEquals(app.storeData.categories.get(0).books.get(0).title, firstTitle.getText().toString());
    }
}
