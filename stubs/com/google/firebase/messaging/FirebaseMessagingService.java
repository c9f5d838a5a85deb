// Stands in for Firebase Cloud Messaging's service base class
// (com.google.firebase.messaging.FirebaseMessagingService), which is not served here. It does the
// library's part of a delivery: the messaging host starts the service with a MESSAGING_EVENT intent
// whose extras are the message; that becomes a RemoteMessage passed to onMessageReceived, then the
// service stops itself. It runs on the main thread (the library uses a worker), which the app's
// handler, posting a notification, allows. Binding returns no binder.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.google.firebase.MESSAGING_EVENT".equals(intent.getAction())) {
            onMessageReceived(new RemoteMessage(intent.getExtras() != null ? intent.getExtras() : new Bundle()));
        }
        stopSelf(startId);
        // Not restarted: a message is delivered once.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
