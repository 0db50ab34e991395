/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, which needs Google's servers and
 * Play services: the host calls onNewToken and onMessageReceived on the app's subclass itself.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // Null here; Firebase's service returns its own binder.
        return null;
    }

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
