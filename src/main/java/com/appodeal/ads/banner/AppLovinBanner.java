/*
 * Loads one banner through the AppLovin SDK and wraps its ad view in a horizontally centered
 * FrameLayout. load gets the SDK instance for the key from params, applies the user's consent,
 * picks the leader or banner size by the tablet check, and asks the ad service for the next ad, by
 * zone id or by size. The load listener later calls renderAd, which draws the received ad on the
 * UI thread and reports the load to the controller. getView returns the wrapper container, not the
 * ad view itself.
 */
package com.appodeal.ads.banner;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.adview.AppLovinAdView;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.appodeal.ads.BannerController;
import com.appodeal.ads.BannerRequest;
import com.appodeal.ads.BaseAd;
import com.appodeal.ads.ConsentManager;
import com.appodeal.ads.TrackerUtils;
import com.appodeal.ads.networks.AppLovinNetwork;

import org.json.JSONException;

public class AppLovinBanner extends BaseAd<AppLovinNetwork> {
    private AppLovinAdView appLovinAdView;
    private ViewGroup container;

    public AppLovinBanner(AppLovinNetwork network) {
        super(network);
        setTimeout(18);
    }

    @Override
    public void load(Activity activity, BannerRequest request, int adSize) throws JSONException {
        String sdkKey = getParams().getString("applovin_key");
        // optString gives an empty string when zone_id is absent, and that empty value makes the
        // request go by size instead of by zone.
        String zoneId = getParams().optString("zone_id");
        AppLovinSdkSettings settings = new AppLovinSdkSettings();
        final AppLovinSdk appLovinSdk = AppLovinSdk.getInstance(sdkKey, settings, activity);
        appLovinSdk.initializeSdk();
        // Consent is applied on every load, so a change in ConsentManager takes effect on the next
        // banner.
        AppLovinPrivacySettings.setHasUserConsent(ConsentManager.hasConsent(), activity);

        AppLovinAdSize appLovinAdSize;
        AppLovinBannerListener loadListener = new AppLovinBannerListener(request,this);
        FrameLayout.LayoutParams layoutParams;
        if (BannerController.isTablet()) {
            appLovinAdSize = AppLovinAdSize.LEADER;
            // Pixel sizes are the dp width and the size's height multiplied by the TrackerUtils
            // density and rounded: at density 2.0 a leader is 1456 wide.
            layoutParams = new FrameLayout.LayoutParams(
                    Math.round(728 * TrackerUtils.getDensity(activity)),
                    Math.round(appLovinAdSize.getHeight() * TrackerUtils.getDensity(activity))
            );
            if (!TextUtils.isEmpty(zoneId)) {
                // The request starts before the ad view is created below; renderAd draws only when
                // the view field is set.
                appLovinSdk.getAdService().loadNextAdForZoneId(zoneId, loadListener);
            } else {
                appLovinSdk.getAdService().loadNextAd(appLovinAdSize, loadListener);
            }
        } else {
            appLovinAdSize = AppLovinAdSize.BANNER;
            layoutParams = new FrameLayout.LayoutParams(
                    Math.round(320 * TrackerUtils.getDensity(activity)),
                    Math.round(appLovinAdSize.getHeight() * TrackerUtils.getDensity(activity))
            );
            if (!TextUtils.isEmpty(zoneId)) {
                appLovinSdk.getAdService().loadNextAdForZoneId(zoneId, loadListener);
            } else {
                appLovinSdk.getAdService().loadNextAd(appLovinAdSize, loadListener);
            }
        }
        // The stored height is the size's own height without the density factor, unlike the layout
        // params above.
        height = appLovinAdSize.getHeight();
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        appLovinAdView = new AppLovinAdView(appLovinSdk, appLovinAdSize, activity);
        container = new FrameLayout(activity);
        container.setLayoutParams(layoutParams);
        // The same params serve both the container and the child, so both get the scaled size and
        // centered gravity.
        container.addView(appLovinAdView, layoutParams);
    }

    @Override
    protected void onDestroy(Context context) {
        if (appLovinAdView != null) {
            appLovinAdView.destroy();
            appLovinAdView = null;
        }
        // The container is dropped as well, so getView returns null after destroy.
        container = null;
    }

    @Override
    public ViewGroup getView() {
        return container;
    }

    void renderAd(final BannerRequest request, final AppLovinAd ad, final AppLovinAdClickListener listener) {
        // Work on the view is posted to the UI thread, as Android views require.
        TrackerUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If onDestroy has already run, the view is null, and neither the render nor
                // onLoaded happens.
                if (appLovinAdView != null) {
                    appLovinAdView.setAdClickListener(listener);
                    // With auto-destroy off, the view is destroyed only by onDestroy.
                    appLovinAdView.setAutoDestroy(false);
                    appLovinAdView.renderAd(ad);
                    // onLoaded is sent only after renderAd has been called on the view.
                    BannerController.getInstance().onLoaded(request, AppLovinBanner.this);
                }
            }
        });
    }
}
