/*
 * Maps job tags to job instances for the job library; only DailyNotificationJob.TAG produces a
 * job, and any other tag yields null, so this creator supplies no job for it.
 */
package com.sylanix.apps.tamil.notif;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class DailyNotificationJobCreator implements JobCreator {

    @Override
    @Nullable
    public Job create(@NonNull String tag) {
        Log.d("WHILOGS", "DailyNotificationJobCreator create called");
        switch (tag) {

            case DailyNotificationJob.TAG:
                Log.d("WHILOGS", "DailyNotificationJobCreator returning daily notification..");
                return new DailyNotificationJob();
            default:
                return null;
        }
    }
}
