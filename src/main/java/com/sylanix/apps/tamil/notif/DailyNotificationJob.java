/*
 * Posts a reminder notification that opens LaunchActivity, either directly through notifyUser or
 * every twelve hours through the job library. scheduleJob registers the periodic request under
 * TAG. When the job runs, DailyNotificationJobCreator maps that tag back to this class, and
 * onRunJob calls notifyUser with the job's context.
 */
package com.sylanix.apps.tamil.notif;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.sylanix.apps.tamil.LaunchActivity;
import com.sylanix.apps.tamil.R;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DailyNotificationJob extends Job {

    /**
     * Tag shared by scheduleJob and DailyNotificationJobCreator; the two must match or the
     * scheduled job cannot be recreated.
     */
    public static final String TAG = "DAILY_NOTIF_JOB_TAG";

    public DailyNotificationJob() {
    }

    public static void scheduleJob() {
        // Interval of 720 minutes (12 hours) with a 60-minute flex, so each run falls in the last
        // hour of the period; setUpdateCurrent replaces an already scheduled job with this tag
        // instead of adding a second one.
        new JobRequest.Builder(TAG)
                .setPeriodic(TimeUnit.MINUTES.toMillis(720), TimeUnit.MINUTES.toMillis(60))
                .setUpdateCurrent(true)
                .build().schedule();
    }

    @NonNull
    @Override
    protected Result onRunJob(@NonNull Params params) {
        notifyUser(getContext());
        return Result.SUCCESS;
    }

    public static void notifyUser(Context context) {

        //Create intent to open the activity when the notification is tapped
        Intent notif = new Intent(context, LaunchActivity.class);

        //Set flag to last_read for identifying whether the activity is oppended from notification or not
        notif.putExtra("last_read", "open_now");

        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single pending intent and refreshes its
        // extras on each call, rather than creating one per notification.
        PendingIntent pi = PendingIntent.getActivity(context, 0, notif, PendingIntent.FLAG_UPDATE_CURRENT);


        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder;

        //For API Levels 26 and above push notification needs a channel as well
        //Hence create a channel and pass the id to NotificationCompat.Builder constructor

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "ID_TC_LAST_READ";
            CharSequence channelName = "TC_LAST_READ";

            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);

            // Creating a channel whose id already exists does not duplicate it, so this can run on
            // every notification.
            notificationManager.createNotificationChannel(notificationChannel);

            builder = new NotificationCompat.Builder(context, notificationChannel.getId());
        } else {
            builder = new NotificationCompat.Builder(context);
        }

        builder
                .setContentIntent(pi)
                .setSmallIcon(R.mipmap.ic_notif)
                .setColor(ContextCompat.getColor(context, R.color.colorPrimaryDark))
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_square))
                .setTicker(context.getResources().getString(R.string.notif_ticker))
                .setContentTitle(context.getResources().getString(R.string.notif_title))
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentText(context.getResources().getString(R.string.notif_message))
                .setWhen(System.currentTimeMillis());


        // The id is the current time in milliseconds truncated to int, so notifications posted at
        // different moments normally get different ids and stack rather than replace each other.
        notificationManager.notify((int) (new Date().getTime()), builder.build());

    }
}
