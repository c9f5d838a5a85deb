package com.meldaro.library.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class RateUtils {

    /**
     * Rating needs the network and an app that can open the store listing, either the store app
     * or the web page.
     */
    public static boolean canShowRate(Activity activity) {
        // The network is checked first, so no intent is resolved while offline. Both links use
        // this app's package name.
        return NetworkUtils.isNetworkAvailable(activity)
                && (canOpen(activity, "market://details?id=" + activity.getPackageName())
                || canOpen(activity, "https://play.google.com/store/apps/details?id=" + activity.getPackageName()));
    }

    public static void openRatePage(Activity activity) {
        // This does not check canShowRate; callers check it first.
        NetworkUtils.openStoreListing(activity);
    }

    private static boolean canOpen(Activity activity, String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link)).resolveActivity(activity.getPackageManager()) != null;
    }
}
