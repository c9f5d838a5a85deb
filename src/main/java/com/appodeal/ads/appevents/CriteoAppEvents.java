/*
 * Reports app lifecycle events (launch, active, inactive) to a remote app-event service as HTTPS
 * GET requests. onLaunch must run first: it stores the sender id from the init result and the
 * device user agent, and canSend drops every event until both are non-empty. Each event is sent on
 * the shared tracker executor. A 200 reply may carry throttleSec, which sets throttleUntil and
 * suppresses later events until that time passes. The error text of a 400 reply is logged.
 */
package com.appodeal.ads.appevents;

import android.content.Context;
import android.text.TextUtils;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.ConsentManager;
import com.appodeal.ads.TrackerUtils;
import com.appodeal.ads.AppEventTracker;
import com.appodeal.ads.AppEventTrackerFactory;
import com.appodeal.ads.utils.TrackerConfig;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class CriteoAppEvents implements AppEventTracker {

    /**
     * Set only by onLaunch; while null or empty, canSend blocks all events.
     */
    private String senderId;
    private String userAgent;

    /**
     * Absolute wall-clock milliseconds until which events are suppressed; 0 means no throttle.
     * Volatile because it is written on the executor thread and read on the caller's thread in
     * canSend.
     */
    private volatile long throttleUntil;

    @Override
    public void onActive(Context context) {
        sendEvent("Active");
    }

    @Override
    public void onLaunch(Context context, JSONObject initResult) {
        try {
            // If this throws because the key is missing, userAgent is never assigned, canSend
            // fails, and the Launch event below is dropped.
            senderId = initResult.getString("sender_id");
            userAgent = TrackerUtils.getUserAgent(context);
        } catch (Exception exception) {
            Appodeal.logException(exception);
        }
        sendEvent("Launch");
    }

    @Override
    public void onInactive(Context context) {
        sendEvent("Inactive");
    }

    private URL buildUrl(Context context, String eventType) throws MalformedURLException {
        // Example: with limit ad tracking enabled the query carries limitedAdTracking=1, otherwise
        // 0.
        int limitedAdTracking = ConsentManager.isLimitAdTrackingEnabled() ? 1 : 0;
        return new URL(String.format(Locale.ENGLISH, "https://gum.criteo.com/appevent/v1/%s?gaid=%s&appId=%s&eventType=%s&limitedAdTracking=%d", senderId, ConsentManager.getAdvertisingId(), context.getPackageName(), eventType, limitedAdTracking));
    }

    /**
     * Reads the whole stream as text and parses it as one JSON object. After logging, it returns
     * null on any read or parse failure, including an empty body, which JSONObject rejects.
     */
    private JSONObject parseResponse(InputStream inputStream) {
        BufferedReader reader = null;
        try {
            StringBuilder text = new StringBuilder(inputStream.available());
            reader = new BufferedReader(new InputStreamReader(inputStream));

            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            if (text.length() > 0) {
                // Drops the newline appended after the last line, so "{...}\n" becomes "{...}"; it
                // is skipped for an empty body.
                text.setLength(text.length() - 1);
            }
            return new JSONObject(text.toString());
        } catch (Exception exception) {
            Appodeal.logException(exception);
        } finally {
            TrackerUtils.closeQuietly(reader);
        }
        return null;
    }

    /**
     * The throttle is checked here, before the request is queued, so events queued before a
     * throttling reply arrives are still sent.
     */
    private void sendEvent(final String eventType) {
        if (!canSend()) {
            return;
        }
        TrackerConfig.executor.execute(new Runnable() {
            @Override
            public void run() {
                HttpsURLConnection urlConnection = null;
                InputStream inputStream = null;
                try {
                    urlConnection = (HttpsURLConnection) buildUrl(Appodeal.applicationContext, eventType).openConnection();
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setRequestProperty("User-Agent", userAgent);
                    urlConnection.setConnectTimeout(10000);
                    urlConnection.setReadTimeout(10000);

                    int responseCode = urlConnection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        inputStream = urlConnection.getInputStream();
                        JSONObject response = parseResponse(inputStream);
                        // A 200 reply without throttleSec resets throttleUntil to 0, which clears
                        // any earlier throttle.
                        long throttleMs = 0;
                        if (response != null && response.has("throttleSec")) {
                            int throttleSec = response.getInt("throttleSec");
                            // Example: throttleSec 60 received at time T gives throttleUntil = T +
                            // 60000, and canSend rejects events until the clock passes that value.
                            throttleMs = System.currentTimeMillis() + throttleSec * 1000;
                        }
                        throttleUntil = throttleMs;
                    } else if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                        inputStream = urlConnection.getErrorStream();
                        JSONObject response = parseResponse(inputStream);
                        if (response != null && response.has("error")) {
                            Appodeal.log(String.format(Locale.ENGLISH, "%s: %s", "Criteo", response.getString("error")));
                        }
                    }
                } catch (Exception exception) {
                    Appodeal.logException(exception);
                } finally {
                    // The disconnect and the stream close run whether the request succeeded,
                    // returned another code, or threw.
                    if (urlConnection != null) {
                        try {
                            urlConnection.disconnect();
                        } catch (Exception exception) {
                            Appodeal.logException(exception);
                        }
                    }
                    TrackerUtils.closeQuietly(inputStream);
                }
            }
        });
    }

    // Events are sent only when configured and outside the server-requested throttle window
    private boolean canSend() {
        // True when no throttle is set, or when the current time is strictly past throttleUntil.
        boolean canSendByThrottle = (throttleUntil != 0 && System.currentTimeMillis() > throttleUntil)
                || throttleUntil == 0;

        return !TextUtils.isEmpty(senderId)
                && !TextUtils.isEmpty(userAgent)
                && canSendByThrottle;
    }

    /**
     * Registered under the name "criteo". Each createAdapter call returns a fresh tracker with no
     * sender id, so onLaunch must be called on it before any event goes out.
     */
    public static class CriteoFactory extends AppEventTrackerFactory {
        @Override
        public String getName() {
            return "criteo";
        }

        @Override
        public AppEventTracker createAdapter() {
            return new CriteoAppEvents();
        }
    }
}
