// Stands in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics), which is not
// served here. Nothing is sent anywhere: while collection is enabled (the default), each event,
// screen and user property is written to the local log with android.util.Log (tag
// "FirebaseAnalytics"); while it is disabled, calls are dropped.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private volatile boolean collectionEnabled = true;

    private FirebaseAnalytics() {
    }

    /**
     * The context is ignored in this stub; the real getInstance takes the app from it.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
        Log.i(TAG, "setAnalyticsCollectionEnabled " + enabled);
    }

    public void logEvent(String name, Bundle params) {
        if (collectionEnabled) {
            Log.i(TAG, "logEvent " + name + " " + params);
        }
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        if (collectionEnabled) {
            Log.i(TAG, "setCurrentScreen " + screenName + " " + screenClassOverride);
        }
    }

    public void setUserProperty(String name, String value) {
        if (collectionEnabled) {
            Log.i(TAG, "setUserProperty " + name + "=" + value);
        }
    }
}
