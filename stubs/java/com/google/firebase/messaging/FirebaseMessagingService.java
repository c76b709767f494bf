// Stand-in for Firebase Cloud Messaging's service (a hosted Google service): the FCM host delivers
// messages to onMessageReceived; here the caller does the host's part.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
