// Stands in for Firebase Cloud Messaging's service base class
// (com.google.firebase.messaging.FirebaseMessagingService), which is not served here. It is a
// plain Service: nothing sends pushes, so onMessageReceived is only called by whoever (a test)
// calls it directly; binding returns no binder.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
