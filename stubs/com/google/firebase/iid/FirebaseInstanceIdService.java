// Stands in for Firebase Instance ID's service base class
// (com.google.firebase.iid.FirebaseInstanceIdService), which is not served here. It does the
// library's part: started with an INSTANCE_ID_EVENT intent (a new token), it calls onTokenRefresh
// on the main thread, then stops itself. Binding returns no binder.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.google.firebase.INSTANCE_ID_EVENT".equals(intent.getAction())) {
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
