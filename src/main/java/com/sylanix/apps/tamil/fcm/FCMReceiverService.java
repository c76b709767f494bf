/*
 * Turns incoming Firebase data messages into a system notification. A message needs both
 * messageTitle and messageSummary, its optional image is downloaded synchronously, and tapping the
 * notification opens FCMLocalMessageHandlerActivity with the link and message id. Every
 * notification uses id 0, so each new one replaces the one shown before.
 */
package com.sylanix.apps.tamil.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.sylanix.apps.tamil.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

public class FCMReceiverService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Map<String, String> data = remoteMessage.getData();
        if(data.containsKey("messageTitle") && data.containsKey("messageSummary")) {
            sendNotification(data.get("messageTitle"), data.get("messageSummary"), data.get("messageImageUrl"), data.get("messageGooglePlayLink"), data.get("messageId"));
        }
    }

    /**
     * The image url, link and id may each be null, since they come from Map.get on keys that were
     * not checked.
     */
    private void sendNotification(String messageTitle, String messageSummary, String messageImageUrl, String messageGooglePlayLink, String messageId) {
        Bitmap iconBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        Bitmap imageBitmap = null;
        try {
            // A null or malformed url throws MalformedURLException, a subclass of IOException, so
            // it is caught here and no picture is used; decodeStream also returns null for data it
            // cannot decode.
            URL url = new URL(messageImageUrl);
            InputStream imageStream = url.openConnection().getInputStream();
            imageBitmap = BitmapFactory.decodeStream(imageStream);
            imageStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(this, FCMLocalMessageHandlerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("googlePlayLink", messageGooglePlayLink);
        intent.putExtra("messageId", messageId);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
        // extras, so a tap always carries the latest message's link and id.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // The big picture style uses the platform builder from API 16 on; without a picture, or on
        // older devices, the support builder shows only the title, summary and launcher icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && imageBitmap != null) {
            Notification n  = new Notification.Builder(getBaseContext())
                    .setContentTitle(messageTitle)
                    .setSubText(messageSummary)
                    .setContentIntent(pIntent)
                    .setSmallIcon(android.R.drawable.ic_input_add)
                    .setLargeIcon(iconBitmap)
                    .setStyle(new Notification.BigPictureStyle().bigPicture(imageBitmap))
                    .setAutoCancel(true)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .build();
            notificationManager.notify(0, n);
        } else {
            Notification n = new NotificationCompat.Builder(getBaseContext())
                    .setContentTitle(messageTitle)
                    .setSubText(messageSummary)
                    .setContentIntent(pIntent)
                    .setSmallIcon(android.R.drawable.ic_input_add)
                    .setLargeIcon(iconBitmap)
                    .setAutoCancel(true)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .build();
            notificationManager.notify(0, n);
        }
    }
}
