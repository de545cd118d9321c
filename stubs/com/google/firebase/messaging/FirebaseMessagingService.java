// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud Messaging; the
// served one is an AndroidX build a support-library app cannot take): a Service whose
// onMessageReceived whoever plays the messaging host calls with a RemoteMessage. Nothing in this
// process receives pushes by itself.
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
