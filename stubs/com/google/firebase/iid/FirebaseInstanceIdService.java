// Stands in for Firebase Instance ID's service base class
// (com.google.firebase.iid.FirebaseInstanceIdService), which is not served here. It is a plain
// Service: no token is ever issued, so onTokenRefresh is only called by whoever (a test) calls it
// directly; binding returns no binder.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
