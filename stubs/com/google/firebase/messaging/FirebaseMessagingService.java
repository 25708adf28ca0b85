/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: no message arrives from outside. A message is
 * delivered by starting the service with an Intent whose String extras are the message's data; onStartCommand
 * passes it to onMessageReceived on the calling thread and stops the service.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent.getExtras();
        // Runs on the main thread; Firebase calls onMessageReceived on a background thread.
        onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
