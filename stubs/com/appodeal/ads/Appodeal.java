// Stands in for the Appodeal ads SDK entry point (com.appodeal.ads.Appodeal), which is not served
// here. No ad network is reached and no ad is ever loaded: initialize only writes its arguments to
// the local log with android.util.Log (tag "Appodeal"); cache reports "failed to load" (no fill) to
// the native callbacks at once when native ads are asked for; getNativeAds returns an empty list;
// show returns false; hide, destroy, onResume and the configuration calls do nothing. The ad type
// constants have the SDK's values.
package com.appodeal.ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.appodeal.ads.utils.Log.LogLevel;

import java.util.ArrayList;
import java.util.List;

public class Appodeal {

    public static final int BANNER_VIEW = 64;
    public static final int NATIVE = 512;

    private static NativeCallbacks nativeCallbacks;

    private Appodeal() {
    }

    public static void disableLocationPermissionCheck() {
    }

    public static void disableWriteExternalStoragePermissionCheck() {
    }

    public static void disableNetwork(Context context, String network) {
    }

    public static void setBannerViewId(int bannerViewId) {
    }

    public static void setTesting(boolean testing) {
    }

    public static void setLogLevel(LogLevel logLevel) {
    }

    public static void setAutoCache(int adTypes, boolean autoCache) {
    }

    public static void setNativeCallbacks(NativeCallbacks callbacks) {
        nativeCallbacks = callbacks;
    }

    public static void initialize(Activity activity, String appKey, int adTypes, boolean hasConsent) {
        Log.i("Appodeal", "initialize " + activity.getClass().getName() + " appKey=" + appKey
                + " adTypes=" + adTypes + " hasConsent=" + hasConsent);
    }

    public static void onResume(Activity activity, int adTypes) {
    }

    public static boolean show(Activity activity, int adTypes) {
        return false;
    }

    public static void hide(Activity activity, int adTypes) {
    }

    public static void destroy(int adTypes) {
    }

    public static void cache(Activity activity, int adTypes) {
        if ((adTypes & NATIVE) != 0 && nativeCallbacks != null) {
            // Reported synchronously, before cache returns, unlike the SDK, which reports after a
            // load attempt.
            nativeCallbacks.onNativeFailedToLoad();
        }
    }

    public static List<NativeAd> getNativeAds(int count) {
        return new ArrayList<>();
    }
}
