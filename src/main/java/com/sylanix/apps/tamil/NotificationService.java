/*
 * Posts the daily reminder each time the service is started, then stops itself; binding is not
 * offered.
 */
package com.sylanix.apps.tamil;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.sylanix.apps.tamil.notif.DailyNotificationJob;

/**
 * Started by the alarm that registerForLocalNotificationService sets: posts the daily reminder.
 */
public class NotificationService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DailyNotificationJob.notifyUser(this);
        // stopSelf(startId) stops only if no later start has arrived; START_NOT_STICKY keeps the
        // system from recreating the service after it is killed.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
