/*
 * Wraps the Appodeal SDK for banner and native ads behind one object whose initialized flag gates
 * the ad calls. initialize must run first and sets up the SDK only when GDPR consent is complete,
 * nothing is purchased, testing is off and ads are not blocked. Until then the banner and cache
 * calls do nothing and showNative hides its view. Native ads are cached on demand. When none is
 * ready, showNative swaps in PlacementNativeCallbacks so the view is retried once an ad loads,
 * after which the shared logging callbacks return.
 */
package com.meldaro.diaries.logic.ads

import android.app.Activity
import android.view.View
import com.appodeal.ads.Appodeal
import com.appodeal.ads.NativeAd
import com.appodeal.ads.NativeAdView
import com.appodeal.ads.NativeCallbacks
import com.appodeal.ads.native_ad.views.NativeAdViewContentStream
import com.appodeal.ads.native_ad.views.NativeAdViewNewsFeed
import com.appodeal.ads.utils.Log
import com.meldaro.diaries.R
import com.meldaro.diaries.badge.AppPreferences
import com.meldaro.diaries.badge.Logger.logDebug
import com.meldaro.diaries.badge.StringChecks
import com.meldaro.diaries.config.AppConfig
import com.meldaro.library.gdpr.GdprConsent

object AdManager {

    /**
     * Set at the end of a full initialize and cleared by destroy.
     */
    private var initialized = false
    /**
     * Each of these networks is disabled on every initialize before the SDK starts.
     */
    private val disabledNetworks = listOf<String>("adcolony", "avocarrot", "chartboost",
            "ogury", "mobvista", "tapjoy", "unity_ads", "vungle")
    /**
     * Read only by initialize and destroy; the show, hide, resume and cache calls look at
     * initialized alone.
     */
    private var adsBlocked = false
    /**
     * Kept as one shared instance so PlacementNativeCallbacks can restore it after a pending load.
     */
    private val nativeCallbacks = LoggingNativeCallbacks()

    fun initialize(activity: Activity) {
        logDebug("AdManager onCreate $initialized")
        // Any of these conditions skips setup and leaves initialized unchanged. initialized itself
        // is not checked here, so a second call runs setup again.
        if (!GdprConsent.isCompleted(activity) ||
                AppPreferences.isPurchased(activity) ||
                adsBlocked ||
                AppPreferences.isTesting(activity) ||
                StringChecks.isNullOrBlank("YOUR_APPODEAL_APP_KEY"))
            return

        Appodeal.disableLocationPermissionCheck()
        Appodeal.disableWriteExternalStoragePermissionCheck()

        disabledNetworks.forEach {
            Appodeal.disableNetwork(activity, it)
        }

        Appodeal.setBannerViewId(R.id.appodeal_banner_view)
        Appodeal.setTesting(AppConfig.isDebugBuild())
        Appodeal.setLogLevel(if (AppConfig.isDebugBuild()) Log.LogLevel.debug else Log.LogLevel.none)
        // Native ads are not cached automatically, so cacheNative must run before showNative can
        // find one.
        Appodeal.setAutoCache(Appodeal.NATIVE, false)
        // Registered before initialize so load events from the first cache are logged.
        Appodeal.setNativeCallbacks(nativeCallbacks)
        // The mask enables both banner view and native types; personalized ads are requested only
        // when consent allows them.
        Appodeal.initialize(activity, "YOUR_APPODEAL_APP_KEY", Appodeal.BANNER_VIEW or Appodeal.NATIVE, GdprConsent.isPersonalizedAllowed(activity))

        initialized = true
        logDebug("AdManager initialized")
    }

    fun setAdsBlocked(value: Boolean) {
        adsBlocked = value
    }

    fun resume(activity: Activity) {
        if (initialized) {
            Appodeal.onResume(activity, Appodeal.BANNER_VIEW)
        }
    }

    fun showBanner(activity: Activity) {
        logDebug("AdManager showBanner $initialized")
        if (initialized) {
            Appodeal.show(activity, Appodeal.BANNER_VIEW)
        }
    }

    fun hideBanner(activity: Activity) {
        if (initialized) {
            Appodeal.hide(activity, Appodeal.BANNER_VIEW)
        }
    }

    fun destroy(activity: Activity) {
        logDebug("AdManager onDestroy $initialized")
        // When adsBlocked is set, nothing is destroyed and initialized stays true.
        if (initialized && !adsBlocked) {
            Appodeal.destroy(Appodeal.BANNER_VIEW)
            Appodeal.destroy(Appodeal.NATIVE)
            // After this reset, initialize must run again before any ad is shown.
            initialized = false
        }
    }

    fun cacheNative(activity: Activity) {
        logDebug("AdManager cacheNative $initialized")

        if (initialized) {
            Appodeal.cache(activity, Appodeal.NATIVE)
        }
    }

    /**
     * Fills the view with the first available native ad and hides the view when none is ready.
     */
    fun showNative(nativeView: NativeAdView, placement: String) {
        logDebug("AdManager showNative $initialized")
        if (!initialized) {
            nativeView.visibility = View.GONE
            return
        }

        // Requests at most one ad; only the first is used.
        val nativeAds = Appodeal.getNativeAds(1)
        if (nativeAds != null && nativeAds.any()) {
            nativeView.visibility = View.VISIBLE
            logDebug("AdManager: has native ads")
            // Only news feed and content stream views receive the ad; any other NativeAdView
            // subtype is made visible but left empty.
            if (nativeView is NativeAdViewNewsFeed) {
                nativeView.setPlacement(placement)
                nativeView.setNativeAd(nativeAds[0])
            } else if (nativeView is NativeAdViewContentStream) {
                nativeView.setPlacement(placement)
                nativeView.setNativeAd(nativeAds[0])
            }
        } else {
            logDebug("AdManager: no native ads")
            nativeView.visibility = View.GONE
            // Replaces the shared callbacks so the next load retries this view and placement. A
            // later call for another view replaces them again, so only the most recent waiting
            // view is filled.
            Appodeal.setNativeCallbacks(PlacementNativeCallbacks(nativeView, placement))
        }
    }

    /**
     * Default callbacks that only log each event.
     */
    class LoggingNativeCallbacks : NativeCallbacks {
        override fun onNativeExpired() {
            logDebug("AdManager: onNativeExpired")
        }

        override fun onNativeLoaded() {
            logDebug("AdManager: onNativeLoaded")
        }

        override fun onNativeFailedToLoad() {
            logDebug("AdManager: onNativeFailedToLoad")
        }

        override fun onNativeShown(nativeAd: NativeAd) {
            logDebug("AdManager: onNativeShown")
        }

        override fun onNativeClicked(nativeAd: NativeAd) {
            logDebug("AdManager: onNativeClicked")
        }
    }

    /**
     * Shows the native ad in the given view once one is loaded, then restores the default callbacks.
     */
    class PlacementNativeCallbacks(private val view: NativeAdView, private val placement: String) : NativeCallbacks {
        override fun onNativeExpired() {
            logDebug("AdManager: onNativeExpired")
        }

        override fun onNativeLoaded() {
            logDebug("AdManager: onNativeLoaded")
            // If this still finds no ad, showNative installs a new PlacementNativeCallbacks, which
            // the next line then overwrites with the logging callbacks.
            showNative(view, placement)
            Appodeal.setNativeCallbacks(nativeCallbacks)
        }

        override fun onNativeFailedToLoad() {
            logDebug("AdManager: onNativeFailedToLoad")
        }

        override fun onNativeShown(nativeAd: NativeAd) {
            logDebug("AdManager: onNativeShown")
        }

        override fun onNativeClicked(nativeAd: NativeAd) {
            logDebug("AdManager: onNativeClicked")
        }
    }


}
