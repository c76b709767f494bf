/*
 * Robolectric tests of the reminder and push notification paths. Two sources post the daily
 * reminder: a periodic job and the alarm-started NotificationService. On the push side,
 * FCMReceiverService turns push data into a notification, FCMLocalMessageHandlerActivity acts on
 * its tap, and FCMConnection posts the acknowledgement and broadcasts the reply. Notifications are
 * read back from the shadow NotificationManager, and a tap is simulated by launching the intent
 * saved in the notification's PendingIntent. Acknowledgements go to the inherited store; its
 * recorded bodies and its stop() let tests see both a served reply and an unreachable one.
 */
package com.sylanix.apps.tamil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.evernote.android.job.v21.PlatformJobService;
import com.google.firebase.messaging.RemoteMessage;
import com.sylanix.apps.tamil.fcm.FCMConnection;
import com.sylanix.apps.tamil.fcm.FCMLocalMessageHandlerActivity;
import com.sylanix.apps.tamil.fcm.FCMReceiverService;
import com.sylanix.apps.tamil.notif.DailyNotificationJob;
import com.sylanix.apps.tamil.notif.DailyNotificationJobCreator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class NotificationsTest extends AppTest {

    /**
     * Every notification the shadow manager holds so far in this test.
     */
    private List<Notification> posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * The intent a tap would send, read from the PendingIntent without sending it.
     */
    private Intent tap(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    /**
     * The title, text, ticker and tap target that every reminder shares. The "open_now" value
     * under "last_read" is what makes LaunchActivity jump to the saved page.
     */
    private void assertReminder(Notification n) {
        assertEquals(app.getString(R.string.notif_title), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.notif_message), n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app.getString(R.string.notif_ticker), n.tickerText.toString());
        Intent tap = tap(n);
        assertEquals(LaunchActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("open_now", tap.getStringExtra("last_read"));
    }

    @Test
    public void dailyReminderIsScheduledOnceEvery12HoursAndItsTapOpensTheLastReadPage() throws Exception {
        // One request already exists before the test schedules anything, so scheduling again must
        // not add a second.
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag(DailyNotificationJob.TAG).size());
        DailyNotificationJob.scheduleJob();
        Set<JobRequest> requests = JobManager.instance().getAllJobRequestsForTag(DailyNotificationJob.TAG);
        assertEquals(1, requests.size());
        JobRequest request = requests.iterator().next();
        assertTrue(request.isPeriodic());
        assertEquals(TimeUnit.HOURS.toMillis(12), request.getIntervalMs());
        // The creator returns a job only for its own tag.
        assertNull(new DailyNotificationJobCreator().create("OTHER_TAG"));

        // Runs the job synchronously through the library's platform proxy for the scheduled
        // request's id, instead of waiting for the scheduler.
        JobProxy.Common platform = new JobProxy.Common(Robolectric.setupService(PlatformJobService.class),
                new JobCat(getClass()), request.getJobId());
        assertEquals(Job.Result.SUCCESS, platform.executeJobRequest(platform.getPendingRequest(true, false), null));
        assertEquals(1, posted().size());
        assertReminder(posted().get(0));

        // A saved place written straight into the preferences file, so the reminder's tap must
        // open the reader there: book 1013, section 2, page 1.
        app.getSharedPreferences("sylanix.tamil.shortstories", Context.MODE_PRIVATE).edit()
                .putInt("book", 1013).putInt("section", 2).putInt("chapter", 1).putInt("page", 1).commit();
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, tap(posted().get(0))).setup().get();
        Intent reader = shadowOf(launch).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(1013, reader.getIntExtra("BOOK_ID", 0));
        assertEquals(2, reader.getIntExtra("SECTION_ID", 0));
        assertEquals(1, reader.getIntExtra("PAGE_ID", 0));
    }

    @Test
    public void alarmStartedNotificationServicePostsTheReminderAndNothingReadGivesAlert() throws Exception {
        // Starts the service as an alarm would, with start id 1; the reminder it posts must match
        // the job's.
        Robolectric.buildService(NotificationService.class, new Intent(app, NotificationService.class)).create().startCommand(0, 1);
        assertEquals(1, posted().size());
        assertReminder(posted().get(0));

        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, tap(posted().get(0))).setup().get();
        // With no saved place, the tap starts nothing and only shows the "No last read page"
        // dialog.
        assertNull(shadowOf(launch).getNextStartedActivity());
        assertEquals("No last read page", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /**
     * Arguments alternate key and value, so an odd count throws. The bundle reaches the receiver
     * service wrapped in a RemoteMessage.
     */
    private void receive(String... keyValues) {
        Bundle data = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) {
            data.putString(keyValues[i], keyValues[i + 1]);
        }
        Robolectric.setupService(FCMReceiverService.class).onMessageReceived(new RemoteMessage(data));
    }

    /**
     * Replies broadcast under "pushServerResponse", in arrival order. JUnit creates a new test
     * instance for each test, so this list and the connection start empty every time.
     */
    private final List<Intent> replies = new ArrayList<>();
    private FCMConnection connection;

    /** Hands the request to one FCMConnection, the same for each call of a test, and returns its reply. */
    private Intent acknowledge(Intent connect) throws Exception {
        // The handler must have targeted the connection service explicitly.
        assertEquals(FCMConnection.class.getName(), connect.getComponent().getClassName());
        if (connection == null) {
            // The receiver and the service are set up together, once, so later calls neither
            // register a second receiver nor create a second service.
            app.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    replies.add(intent);
                }
            }, new IntentFilter("pushServerResponse"));
            connection = Robolectric.buildService(FCMConnection.class, connect).create().get();
        }
        // Remembers the reply count, passes it plus one as the start id, and returns the first
        // reply that arrives after that point.
        int count = replies.size();
        connection.onStartCommand(connect, 0, count + 1);
        waitFor(() -> replies.size() > count);
        return replies.get(count);
    }

    @Test
    public void pushMessagePostsBigPictureWhoseTapAcknowledgesAndOpensThePlayLink() throws Exception {
        receive("messageTitle", "புதிய கதை", "messageSummary", "இன்று படியுங்கள்", "messageId", "m-42",
                "messageGooglePlayLink", "com.example.tamil.quotes",
                "messageImageUrl", "http://books.example/store/books/bg/bg_green.png");
        // An image URL that loads gives a big-picture notification, with the summary as sub text.
        // Its tap goes to the handler and carries the message id.
        Notification n = posted().get(0);
        assertEquals("புதிய கதை", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("இன்று படியுங்கள்", n.extras.getString(Notification.EXTRA_SUB_TEXT));
        assertEquals(Notification.BigPictureStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
        Intent tap = tap(n);
        assertEquals(FCMLocalMessageHandlerActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("m-42", tap.getStringExtra("messageId"));

        FCMLocalMessageHandlerActivity handler = Robolectric.buildActivity(FCMLocalMessageHandlerActivity.class, tap).setup().get();
        Intent connect = shadowOf(handler).getNextStartedService();
        Intent response = acknowledge(connect);
        // The store must have received exactly one acknowledgement body, holding the message id
        // and this app's package as receiver.
        assertEquals(1, store.pushBodies.size());
        assertEquals("{\"messageId\":\"m-42\",\"receiverAppId\":\"com.sylanix.apps.tamil\"}", store.pushBodies.get(0));
        assertEquals(200, response.getIntExtra("responseCode", 0));
        assertTrue(response.getStringExtra("response").contains("received"));
        assertEquals("receive-ack-message", response.getStringExtra("action"));
        // With the store down, the connection still broadcasts a reply, with response code 0.
        store.stop();
        assertEquals(0, acknowledge(connect).getIntExtra("responseCode", -1));
        // The handler also opened the market link built from the play_store_direct_url string and
        // the package.
        assertEquals(app.getString(R.string.play_store_direct_url) + "com.example.tamil.quotes",
                shadowOf(handler).getNextStartedActivity().getDataString());
    }

    @Test
    public void pushMessageWithoutImageIsPlainAndWithoutSummaryIsDropped() throws Exception {
        // A message with no summary posts nothing. One whose image fails to load still posts, but
        // as a plain notification with no template.
        receive("messageTitle", "t");
        assertEquals(0, posted().size());
        receive("messageTitle", "t", "messageSummary", "s", "messageImageUrl", "http://books.example/store/books/bg/missing.png");
        assertEquals(1, posted().size());
        assertNull(posted().get(0).extras.getString(Notification.EXTRA_TEMPLATE));
        // No messageId was sent, so none reaches the tap intent.
        assertNull(tap(posted().get(0)).getStringExtra("messageId"));
    }

    @Test
    public void handlerOpensHttpLinksAsTheyAreAndTheAppWithoutLinkAndConnectionBroadcastsRejections() throws Exception {
        // A link starting with https is opened as it is, and no acknowledgement service starts.
        Intent http = new Intent(app, FCMLocalMessageHandlerActivity.class).putExtra("googlePlayLink", "https://example.com/app");
        FCMLocalMessageHandlerActivity handler = Robolectric.buildActivity(FCMLocalMessageHandlerActivity.class, http).setup().get();
        assertNull(shadowOf(handler).getNextStartedService());
        assertEquals("https://example.com/app", shadowOf(handler).getNextStartedActivity().getDataString());

        // With only a message id and no link, the handler starts LaunchActivity and still starts
        // the connection service.
        Intent none = new Intent(app, FCMLocalMessageHandlerActivity.class).putExtra("messageId", "m-7");
        handler = Robolectric.buildActivity(FCMLocalMessageHandlerActivity.class, none).setup().get();
        assertEquals(LaunchActivity.class.getName(), shadowOf(handler).getNextStartedActivity().getComponent().getClassName());

        // Replacing the request's pushInformation with an empty JSON object gets a 400 reply
        // containing "error", and the store records no body.
        Intent rejected = acknowledge(shadowOf(handler).getNextStartedService().putExtra("pushInformation", "{}"));
        assertEquals(400, rejected.getIntExtra("responseCode", 0));
        assertTrue(rejected.getStringExtra("response").contains("error"));
        assertTrue(store.pushBodies.isEmpty());
    }
}
