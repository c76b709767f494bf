/*
 * Base for the app's Robolectric tests. Before each test it starts a stub store server over the
 * files in stubs/store and keeps the ReaderApplication; after each test it stops the server.
 * Helpers press dialog buttons, open a home-screen tab and poll a condition, each idling the main
 * looper so that posted work runs.
 */
package com.sylanix.apps.tamil;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.sylanix.apps.tamil.stubs.StoreServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Callable;

/** Runs each test with the app from the manifest and the stub store server reached through the proxy setting. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected StoreServer store;
    protected ReaderApplication app;

    @Before
    public void startStore() throws Exception {
        store = new StoreServer(new File("stubs/store"));
        // Must run before any activity contacts the store.
        store.route();
        app = (ReaderApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void stopStore() {
        store.stop();
    }

    protected static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs whatever the click posted to the main looper before the caller checks
        // results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shows the home screen's tab and returns its list. */
    protected static ListView tab(LaunchActivity activity, int index) {
        ViewPager pager = activity.findViewById(R.id.view_pager_store);
        pager.setCurrentItem(index);
        shadowOf(Looper.getMainLooper()).idle();
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(index).getView().findViewById(R.id.lst_view_categ);
    }

    /** Runs the main looper, where background tasks post their results, until the condition holds. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 15 seconds; on timeout fail throws an AssertionError, which ends the
        // loop.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // The 20 ms pause lets background threads make progress between checks.
            Thread.sleep(20);
        }
    }
}
