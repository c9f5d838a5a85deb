// Stands in for the Google ads consent library (com.google.ads.consent.ConsentInformation), which
// is not served here. The consent status is the one the app stored: setConsentStatus persists it
// in the SharedPreferences file "mobileads_consent", getConsentStatus reads it back (UNKNOWN until
// set). There is no consent server: requestConsentInfoUpdate posts the listener's
// onConsentInfoUpdated with the stored status to the main thread, and
// isRequestLocationInEeaOrUnknown() is true (the location is unknown). getInstance returns a fresh view
// of the stored status for the given context's application, so no stale context is kept.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {

    private static final String PREFERENCES_FILE = "mobileads_consent";
    private static final String KEY_CONSENT_STATUS = "consent_status";

    private final Context context;

    private ConsentInformation(Context context) {
        this.context = context.getApplicationContext();
    }

    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context);
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        preferences().edit().putString(KEY_CONSENT_STATUS, consentStatus.name()).apply();
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(preferences().getString(KEY_CONSENT_STATUS, ConsentStatus.UNKNOWN.name()));
    }

    /**
     * publisherIds is ignored here, while the real library sends them to its consent server.
     */
    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentInfoUpdated(getConsentStatus());
            }
        });
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }
}
