/*
 * Static helpers that check connectivity and open links through ACTION_VIEW intents.
 */
package com.meldaro.library.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.net.URL;

public final class NetworkUtils {

    /**
     * Check if there is any connectivity
     *
     * @return is Connected
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivityManager == null) {
            // A missing connectivity service is treated as a configuration error rather than as
            // offline.
            throw new IllegalStateException("You need ACCESS_NETWORK_STATE permission in manifest");
        }

        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info == null) {
            return false;
        }
        // A network that is still connecting also counts as available.
        return info.isConnectedOrConnecting();
    }

    public static boolean isUrlAvailable(String url) {
        try
        {
            // This setting is static on HttpURLConnection, so it applies to every later connection
            // in the process.
            HttpURLConnection.setFollowRedirects(false);
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("HEAD");
            // Only a 200 reply to HEAD counts; redirects, errors and any exception, including one
            // from a call on the Android main thread, give false.
            return (connection.getResponseCode() == 200);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    public static void openStoreListing(Context context) {
        try {
            // Tries the store app link, then the store web page, then a fixed web address; each
            // failure to start an activity moves on to the next, and a failure of the last is
            // ignored.
            openLink(context, "market://details?id=" + context.getPackageName());
        } catch (Exception e1) {
            try {
                openLink(context, "https://play.google.com/store/apps/details?id=" + context.getPackageName());
            } catch (Exception e2) {
                try{
                    openLink(context, "https://www.app-maker.example");
                } catch (Exception e3) {

                }
            }
        }
    }

    public static void openLink(Context context, String link) throws IllegalArgumentException {
        if(TextUtils.isEmpty(link)){
            throw new IllegalArgumentException("Link should not be null or empty");
        }
        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
        marketIntent.setData(Uri.parse(link));
        context.startActivity(marketIntent);
    }
}
