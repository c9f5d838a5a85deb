/*
 * Loads an AppLovin MREC ad and shows it inside a FrameLayout sized to the MREC in pixels. load
 * gets an SDK instance for the key, applies consent, and asks the ad service for an ad, by zone or
 * by size; the view and container are built right after the request is sent. The ad arrives
 * through AppLovinAdListener, which calls renderAd to draw it on the UI thread and only then
 * report onLoaded. getView returns the container, not the ad view.
 */
package com.appodeal.ads.banner2;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.adview.AppLovinAdView;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.appodeal.ads.AdManager;
import com.appodeal.ads.BaseAd;
import com.appodeal.ads.ConsentManager;
import com.appodeal.ads.Request;
import com.appodeal.ads.TrackerUtils;
import com.appodeal.ads.networks.AppLovinNetwork;

import org.json.JSONException;

public class AppLovinBanner extends BaseAd<AppLovinNetwork> {

    private AppLovinAdView adView;
    private ViewGroup container;

    public AppLovinBanner(AppLovinNetwork network) {
        super(network);
        // Passes 18 to the base class refresh setting, so this banner uses its own rate rather
        // than the default.
        setRefreshRate(18);
    }

    @Override
    public void load(Activity activity, Request request, int requestId) throws JSONException {
        String sdk_key = getParams().getString("applovin_key");
        String zoneId = getParams().optString("zone_id");
        AppLovinSdkSettings appLovinSdkSettings = new AppLovinSdkSettings();
        final AppLovinSdk sdk = AppLovinSdk.getInstance(
                sdk_key,
                appLovinSdkSettings,
                activity
        );

        sdk.initializeSdk();

        // Consent is pushed to AppLovin on every load, so a change in ConsentManager applies from
        // the next request.
        AppLovinPrivacySettings.setHasUserConsent(ConsentManager.hasConsent(), activity);

        AppLovinAdListener appLovinAdListener = new AppLovinAdListener(request, this);

        // optString yields an empty string for a missing zone_id, which selects the size-based
        // request.
        if (TextUtils.isEmpty(zoneId)) {
            sdk.getAdService().loadNextAd(AppLovinAdSize.MREC, appLovinAdListener);
        } else {
            sdk.getAdService().loadNextAdForZoneId(zoneId, appLovinAdListener);
        }
        // Pixel size is the MREC size in dp times screen density, rounded; for example a 300 dp
        // width at density 1.5 gives 450 px.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                Math.round(AppLovinAdSize.MREC.getWidth() * TrackerUtils.getDensity(activity)),
                Math.round(AppLovinAdSize.MREC.getHeight() * TrackerUtils.getDensity(activity)));
        // The view is created after the request is issued; renderAd checks it for null because the
        // response arrives later.
        adView = new AppLovinAdView(sdk, AppLovinAdSize.MREC, activity);

        container = new FrameLayout(activity);
        container.setLayoutParams(layoutParams);
        container.addView(adView, layoutParams);
    }

    @Override
    protected void destroy(Context context) {
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
    }

    void renderAd(final Request request, final AppLovinAd ad, final AppLovinAdClickListener clickListener) {
        TrackerUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If destroy ran before the ad arrived, the ad is dropped and onLoaded is never
                // reported.
                if (adView != null) {
                    adView.setAdClickListener(clickListener);
                    // Auto-destroy is off so the view lives until this banner's destroy releases
                    // it.
                    adView.setAutoDestroy(false);
                    adView.renderAd(ad);
                    AdManager.getCallback().onLoaded(request, AppLovinBanner.this);
                }
            }
        });
    }

    @Override
    public ViewGroup getView() {
        return container;
    }

}
